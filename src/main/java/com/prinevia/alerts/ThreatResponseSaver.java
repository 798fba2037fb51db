/*
 * When run, writes a ThreatResponseManager's state to storage. knoxKey and the commands URL go
 * encrypted into their own shared preferences. The whole threat table goes as one encrypted JSON
 * array into trm.dat, the layout loadFromFile reads back.
 */
package com.prinevia.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.JsonArray;
import com.prinevia.logging.Logger;

import java.io.FileOutputStream;

class ThreatResponseSaver implements Runnable {

	final ThreatResponseManager manager;

	ThreatResponseSaver(ThreatResponseManager manager) {
		this.manager = manager;
	}

	public void run() {
		ThreatResponseManager.log("\tsaveToFile(trm.dat):");
		FileOutputStream outputStream = null;
		// Empty values are skipped, so a blank key or URL leaves the previously saved value in
		// place.
		if (!TextUtils.isEmpty(manager.knoxKey)) {
			ThreatResponseManager.log("\tSaving Knox Key");
			SharedPreferences preferences = manager.context.getSharedPreferences("knox", Context.MODE_PRIVATE);
			preferences.edit().putString("key", manager.encrypt(manager.knoxKey)).apply();
		}
		if (!TextUtils.isEmpty(manager.commandsUrl)) {
			ThreatResponseManager.log("\tSaving Command Url: " + manager.commandsUrl);
			SharedPreferences preferences = manager.context.getSharedPreferences("command", Context.MODE_PRIVATE);
			preferences.edit().putString("url", manager.encrypt(manager.commandsUrl)).apply();
		}
		try {
			JsonArray jTRMarr = new JsonArray();
			for (int i = 0; i < manager.threatResponses.size(); i++) {
				ThreatResponseEntry entry = manager.threatResponses.valueAt(i);
				jTRMarr.put(entry.toJson());
			}
			// Entries are written in SparseArray order; each carries its own threatType, so
			// loading does not depend on position.
			byte[] bytes = manager.encrypt(jTRMarr.toString()).getBytes();
			outputStream = manager.context.openFileOutput("trm.dat", Context.MODE_PRIVATE);
			outputStream.write(bytes);
		} catch (Exception e) {
			Logger.logErrorException("\t\tCould not save TRM", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
