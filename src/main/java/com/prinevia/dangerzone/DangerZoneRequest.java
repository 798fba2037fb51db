/*
 * Fetches danger-zone wifi points from a server on a background thread and reports them to a
 * DangerZoneRequestListener. The caller creates the task with a request type and filter mode, sets
 * the inputs that type needs (setRegion, setNearPoint or setNetwork), then executes it.
 * doInBackground builds the URL with buildUrl, sends an authorized HTTPS GET through the pinned
 * certificate store, turns the JSON array into DangerZoneWifiPoint objects and keeps only the
 * dangerous ones. The failed flag and the zones list carry the outcome from the background thread
 * to onPostExecute, which calls either onRequestError or onRequestComplete.
 */
package com.prinevia.dangerzone;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.JsonArray;
import com.prinevia.JsonException;
import com.prinevia.JsonObject;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener.DZ_REQUEST_TYPE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

class DangerZoneRequest extends AsyncTask<Void, Void, Void> {
    private DangerZoneRequestListener listener;
    private DZ_REQUEST_TYPE requestType;
    /**
     * Filled only by doInBackground and handed as-is to onRequestComplete; holds only points
     * marked dangerous.
     */
    private List<DangerZonePoint> zones = new ArrayList<>();
    /**
     * Set on any exception or non-200 response, so a partly filled zones list is never reported as
     * a success.
     */
    private boolean failed = false;
    private String ssid = "", bssid = "";
    private DangerZoneLocation regionStart, regionEnd;
    private FilterMode mode;
    private double nearLatitude, nearLongitude;
    private String baseUrl;

    public DangerZoneRequest(DZ_REQUEST_TYPE type, FilterMode mode, DangerZoneRequestListener listener) {
        this.listener = listener;
        this.mode = mode;
        this.requestType = type;
        baseUrl = ZDetectionUrls.getUrl("STAT_DANGERZONE_URL");
        // With no URL the task cancels itself before it runs, so doInBackground returns at once
        // and AsyncTask calls onCancelled instead of onPostExecute, and the listener gets no
        // callback.
        if (TextUtils.isEmpty(baseUrl)) {
            log("No url yet..");
            cancel(true);
        }
    }

    /**
     * Appends a path and query for the type, then the mode. For REGION from (1.0, 2.0) to (3.0,
     * 4.0) this gives baseUrl + "grid/?lat1=1.0&lon1=2.0&lat2=3.0&lon2=4.0&mode=" + mode.
     */
    private String buildUrl(DZ_REQUEST_TYPE type) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        if (type == DZ_REQUEST_TYPE.REGION) {
            // Requires setRegion first; a null region throws here, inside doInBackground's try, so
            // the request ends as an error.
            sb.append("grid/?lat1=").append(regionStart.getLatitude());
            sb.append("&lon1=").append(regionStart.getLongitude());
            sb.append("&lat2=").append(regionEnd.getLatitude());
            sb.append("&lon2=").append(regionEnd.getLongitude());
        } else if (type == DZ_REQUEST_TYPE.CURRENT) {
            sb.append("current/?bssid=").append(bssid);
        } else if (type == DZ_REQUEST_TYPE.NEAR) {
            sb.append("near/?lat1=").append(nearLatitude);
            sb.append("&lon1=").append(nearLongitude);
        } else {
            // Any other type gets the bare base URL, with no query and no mode parameter.
            return baseUrl;
        }
        sb.append("&mode=").append(mode.toString());
        return sb.toString();
    }

    /**
     * Background task to retrieve the spot infections
     */
    @Override
    protected Void doInBackground(Void... args) {
        log("\tDangerZoneRequest:doInBackground()");
        if (isCancelled()) {
            return null;
        }
        // The token comes from the "zcloud" preferences and is sent below as "Token <value>".
        SharedPreferences prefs = ZDetection2.getAppContext().getSharedPreferences("zcloud", 0);
        String auth = prefs.getString("AUTH_TOKEN", null);
        HttpsURLConnection con = null;
        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            String sURL = buildUrl(requestType);
            log("\turl:" + sURL);
            URL url = new URL(sURL);
            con = (HttpsURLConnection) url.openConnection();
            // set the pins for cert pinning
            con.setSSLSocketFactory(certStore.getSslContext().getSocketFactory());
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Token " + auth);
            con.connect();
            int responseCode = con.getResponseCode();
            Exception ex;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line = null;
                // Lines are joined without separators, which leaves the JSON text valid.
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
                // Cleared before parsing so the list reflects only this response.
                zones.clear();
                String json = builder.toString();
                log("\tResponse: " + json);
                JsonArray results = new JsonArray(json);
                for (int x = 0; x < results.length(); x++) {
                    JsonObject item = results.getJsonObject(x);
                    // A missing latitude or longitude becomes "0.0", because getDouble returns 0.
                    DangerZoneWifiPoint point = new DangerZoneWifiPoint(getString("ssid", item),
                            getString("bssid", item),
                            getString("capabilities", item),
                            getString("id", item),
                            Double.toString(getDouble("gpsLatitude", item)),
                            Double.toString(getDouble("gpsLongitude", item)),
                            getBoolean("isOpen", item));
                    // Only CURRENT reads a server status; for REGION the point keeps whatever
                    // danger flag the constructor gave it.
                    if (requestType == DZ_REQUEST_TYPE.CURRENT) {
                        point.setDangerous(getBoolean("status", item));
                    } else if (requestType == DZ_REQUEST_TYPE.NEAR) {
                        // all coming back should be dangerous
                        point.setDangerous(true);
                    }
                    if (item.has("groupDetails")) {
                        // A bad groupDetails entry is only logged; the point is still kept, with
                        // the sightings recorded before the error.
                        try {
                            JsonArray groupDetails = item.getJsonArray("groupDetails");
                            for (int i = 0; i < groupDetails.length(); i++) {
                                JsonObject detail = groupDetails.getJsonObject(i);
                                // getInt returns -1 for a missing count, so the clamp records 0
                                // instead.
                                point.recordSighting(Math.max(0, getInt("count", detail)),
                                        getString("time", detail),
                                        getString("threat", detail),
                                        getInt("threatId", detail));
                            }
                        } catch (Exception exx) {
                            log("\tException: " + exx);
                        }
                    }
                    // Points that are not dangerous are dropped, so a CURRENT response whose
                    // status is false yields an empty list.
                    if (point.isDangerous()) {
                        // just show the dangerous zones
                        zones.add(point);
                    }
                }
                return null;
            } else {
                ex = new Exception("Invalid server response code - " + responseCode);
            }
            // Only the non-200 path reaches this throw; it sends the error into the catch below,
            // so it is reported like any other failure.
            throw ex;
        } catch (Exception ex) {
            log("Exception: " + ex);
            failed = true;
            return null;
        } finally {
            // Runs on both success and failure, releasing the connection after the early return
            // too.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void log(String msg) {
        Logger.logInfo("DangerZoneRequest: " + msg);
    }

    /**
     * Used only by NEAR requests; if never called, both coordinates stay 0.0.
     */
    public void setNearPoint(double latitude, double longitude) {
        this.nearLatitude = latitude;
        this.nearLongitude = longitude;
    }

    /**
     * Required before executing a REGION request.
     */
    public void setRegion(DangerZoneLocation locStart, DangerZoneLocation locEnd) {
        this.regionStart = locStart;
        this.regionEnd = locEnd;
    }

    /**
     * Only the bssid reaches the URL, and only for CURRENT requests.
     */
    public void setNetwork(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    @Override
    protected void onCancelled() {
        log("onCancelled");
    }

    @Override
    protected void onPostExecute(Void results) {
        log("onPostExecute: type=" + requestType);
        // Runs on the UI thread after doInBackground and reads the fields it left.
        if (failed) {
            listener.onRequestError(requestType);
        } else {
            listener.onRequestComplete(requestType, zones);
        }
    }

    /**
     * This and the next three helpers return a default ("", false, 0 or -1) when the key is
     * missing or has the wrong type, logging the parse error instead of failing the whole item.
     */
    private String getString(String key, JsonObject obj) {
        String results = "";
        try {
            if (obj.has(key)) {
                results = obj.getString(key);
            }
        } catch (JsonException ex) {
            log("\tException: " + ex);
        }
        return results;
    }

    private boolean getBoolean(String key, JsonObject obj) {
        boolean results = false;
        try {
            if (obj.has(key)) {
                results = obj.getBoolean(key);
            }
        } catch (JsonException ex) {
            log("\tException: " + ex);
        }
        return results;
    }

    private double getDouble(String key, JsonObject obj) {
        double results = 0;
        try {
            if (obj.has(key)) {
                results = obj.getDouble(key);
            }
        } catch (JsonException ex) {
            log("\tException: " + ex);
        }
        return results;
    }

    private int getInt(String key, JsonObject obj) {
        int results = -1;
        try {
            if (obj.has(key)) {
                results = obj.getInt(key);
            }
        } catch (JsonException ex) {
            log("\tException: " + ex);
        }
        return results;
    }

}
