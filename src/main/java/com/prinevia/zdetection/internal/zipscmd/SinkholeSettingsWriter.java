/*
 * Runs on its own thread to save sinkhole settings. It converts the settings message to JSON and
 * caps the included and excluded address lists. It then stores the JSON string with an update time
 * in the private sinkhole_settings preferences and, if the VPN service is running, asks it to
 * reload them. Any exception is caught and logged, so a failure before the write stores nothing.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.JsonParser;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.zcloud.ZipsZcloud;

class SinkholeSettingsWriter extends Thread{

    /**
     * Supplies logInfo for this writer's messages.
     */
    final SinkholeSettingsCommand handler;
    final Context context;
    final ZipsZcloud.SinkholeSettings settings;

    SinkholeSettingsWriter(SinkholeSettingsCommand handler, Context context, ZipsZcloud.SinkholeSettings settings){
        this.handler = handler;
        this.context = context;
        this.settings = settings;
    }


    @Override
    public void run(){
        try
        {
            SharedPreferences.Editor edit = context.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE).edit();

            JsonObject json = JsonParser.toJson(settings);



            JsonArray included = json.getArray("SinkholeIncludedAddresses");
            // Lists of 1000 or fewer are stored untouched, including entries with an empty
            // Address. Above 1000, entries with an empty Address are dropped and every "default"
            // entry is kept whatever the count. Other entries are kept only while fewer than 1000
            // have been collected. Example: 1200 entries with "default" first keeps it plus the
            // next 999. A "default" found after the cap is still added, so the result can exceed
            // 1000.
            if (included.size() > 1000)
            {
                handler.logInfo("Sinkhole included bigger than 1000 entries, trimming");
                JsonArray temp = new JsonArray();
                for (int j =0; j< included.size(); j++)
                {
                    JsonObject o = included.getObject(j);
                    String i = o.getString("Address");
                    if (!TextUtils.isEmpty(i))
                    {
                        if (i.equalsIgnoreCase("default"))
                        {
                            temp.add(o);
                        }
                        else
                        {
                            if (temp.size() < 1000)
                            {
                                temp.add(o);
                            }
                        }
                    }
                }
                json.put("SinkholeIncludedAddresses", temp);
            }

            JsonArray excluded = json.getArray("SinkholeExcludedAddresses");
            // Same trimming rule as the included list.
            if (excluded.size() > 1000)
            {
                handler.logInfo("Sinkhole excluded bigger than 1000 entries, trimming");
                JsonArray temp = new JsonArray();
                for (int j = 0; j< excluded.size(); j++)
                {
                    JsonObject o = excluded.getObject(j);
                    String i = o.getString("Address");
                    if (!TextUtils.isEmpty(i))
                    {
                        if (i.equalsIgnoreCase("default"))
                        {
                            temp.add(o);
                        }
                        else
                        {
                            if (temp.size() < 1000)
                            {
                                temp.add(o);
                            }
                        }
                    }
                }
                json.put("SinkholeExcludedAddresses", temp);
            }


            edit.putString("SinkholeSettings", json.toString());
            edit.putLong("update_time", System.currentTimeMillis());
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so the reload below already sees the new string.
            edit.apply();




            handler.logInfo("handle()");
            // Logs the original message, not the trimmed JSON.
            handler.logInfo("\tjson=" + settings.toString());


            if (ZVpnService.IsRunning)
            {
                ZVpnService.runOnVpnService(context, new ZVpnService.VpnServiceAction()
                {
                    @Override
                    public void run(ZVpnService service)
                    {
                        service.reloadSinkholeSettings();
                    }
                });
            }
        }
        catch (Exception e)
        {
            Logger.logErrorException("Error creating sinkhole settings", e);
        }
    }





}
