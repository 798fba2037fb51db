/*
 * Keeps an in-memory table from threat number to ThreatResponseEntry, plus the set of numbers
 * whose entries are hidden, and answers severity and localized-string lookups. On construction it
 * loads the table, knoxKey and the commands URL from encrypted storage. If the table file cannot
 * be read, it fills every non-dummy threat type with defaults instead. applyUpdate merges a cloud
 * update under the lock and hands persistence to ThreatResponseSaver on a new thread; loadFromFile
 * reads that output back at the next start.
 */
package com.prinevia.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.SeverityConverter;
import com.prinevia.alerts.crypto.CipherHelper;
import com.prinevia.net.CipherUtil;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.license.ConfigController;
import com.prinevia.license.FeatureFlag;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;

public class ThreatResponseManager {
  
  /**
   * Static, but reassigned by each constructor; decrypt reads both, so they must be set before
   * loadFromFile runs.
   */
  private static String fallbackPassword = "";
  private static String keyAlias = "";
  
  /**
   * Package-private because ThreatResponseSaver reads it directly; when it is empty nothing is
   * saved for it.
   */
  String knoxKey = "";
  String commandsUrl = "";
  /**
   * Serializes applyUpdate and getOrCreateThreatResponse against each other.
   */
  private final Object lock = new Object();

  final Context context;

  /**
   * Keyed by threat proto number; ThreatResponseSaver iterates it directly.
   */
  SparseArray<ThreatResponseEntry> threatResponses = new SparseArray<>();
  /**
   * Kept in step with threatResponses by calling updateHiddenSet after every insert or change.
   */
  private HashSet<Integer> hiddenThreatTypes = new HashSet<>();
  
  /**
   * Null until the first createThreatResponse call caches the feature flag, so the flag is read at
   * most once per manager.
   */
  private Boolean consumerDefault = null;

  public ThreatResponseManager(Context context) {
    log("ThreatResponseManager()");
    this.context = context;
    fallbackPassword = ZIAPInterface.getSecret("ThreatResponseManager");
    keyAlias = ZIAPInterface.getSecret("ThreatResponseManager:s");
  
    if (loadFromFile()) {
      log("Created ThreatResponseManager from saved TRM file.");
    } else {
      initializeDefaults();
      log("Created ThreatResponseManager from defaulted values.");
    }
  }
  
  private ThreatResponseEntry getThreatResponse(int threatType) {
    return threatResponses.get(threatType);
  }
  
  /**
   * Derives the key anew on each call from the context and keyAlias; decrypt's first branch reads
   * the result back.
   */
  String encrypt(String value) {
      SecretKey key = CipherHelper.deriveKey(context, keyAlias);
      try {
        return CipherHelper.encrypt(key, value);
      }catch (Exception e){
          log("Error encrypting json:" + e);
          return value;
      }

  }

  private void putThreatResponse(int threatType, ThreatResponseEntry threatResponse){
    threatResponses.put(threatType, threatResponse);
  }

  /**
   * Both branches are needed because a severity update can move an entry into or out of HIDDEN.
   */
  private void updateHiddenSet(ThreatResponseEntry entry) {
    if(entry.isHidden()){
	  hiddenThreatTypes.add(entry.threatType.getNumber());
    } else {
	  hiddenThreatTypes.remove(entry.threatType.getNumber());
    }
  }

  static void log(String s) {
    Logger.logInfo("ThreatResponseManager: " + s);
  }


  /**
   * Reads in 4096-byte chunks until read returns -1; a 10000-byte stream might arrive as 4096,
   * 4096 and 1808 bytes. The stream is left open for the caller to close.
   */
  private byte[] readAll(InputStream is) throws IOException {
    final byte[] buffer = new byte[0x1000];
    ByteArrayOutputStream output = new ByteArrayOutputStream();

      while (true) {
        int bytesRead = is.read(buffer);
        if (bytesRead < 0) {
          break;
        }
        output.write(buffer, 0, bytesRead);
      }
      return output.toByteArray();
  }

  /**
   * First tries CipherHelper with the context-derived key. Any failure there switches to
   * CipherUtil with a key derived from fallbackPassword and keyAlias, and only an exception from
   * that second path reaches the caller.
   */
  private String decrypt(String encryptedValue) throws UnsupportedEncodingException, GeneralSecurityException {
    try {
      SecretKey key = CipherHelper.deriveKey(context, keyAlias);
      return CipherHelper.decrypt(key, encryptedValue);
    } catch (Exception e) {
      String keyPass = CipherUtil.deriveKey(fallbackPassword, keyAlias);
      CipherUtil.CipherMessage msg  = new CipherUtil.CipherMessage(encryptedValue);
      return CipherUtil.process(msg, keyPass);
    }
  }

  /**
   * Skips proto constants whose names begin with THREAT_DUMMY. Every other type gets its table
   * severity and one set of empty strings under the current ISO3 language, so lookups in that
   * language find an entry and return "".
   */
  private void initializeDefaults() {
    log("initializeDefaultValues()="+ZDetection2.getConfig());
    for(ZipsZcloud.threat_type threatType : ZipsZcloud.threat_type.values()){
      log("Threat Proto: name=" + threatType.name() + " ordinal=" + threatType.ordinal());
      if(threatType.name().startsWith("THREAT_DUMMY")){
        log("\tSkipping dummy threats..");
        continue;
      }
      ThreatResponseEntry newEntry = createThreatResponse(threatType.getNumber());
      newEntry.setLangStrings(Locale.getDefault().getISO3Language().toLowerCase(Locale.ENGLISH), "", "", "");
      updateHiddenSet(newEntry);
      log("Default: " + newEntry.toString());
      this.putThreatResponse(threatType.getNumber(), newEntry);
    }
  }

  /**
   * Returns ThreatDefaultSeverity when the DEFAULT_TRM_CONSUMER flag is on, otherwise a plain
   * entry; nothing is stored here.
   */
  private ThreatResponseEntry createThreatResponse(Integer threatType) {
    if (consumerDefault == null) {
      consumerDefault = ConfigController.isFeatureEnabled(FeatureFlag.DEFAULT_TRM_CONSUMER);
    }
    if (consumerDefault) {
      log("Using consumer default TRM.");
      return new ThreatDefaultSeverity(threatType);
    }
    return new ThreatResponseEntry(threatType);
  }

  private boolean loadFromFile() {
    boolean loadedFromFile = false;
    log("\tloadTRMFromFile(trm.dat):");
    // knoxKey and the commands URL load before the table and independently of it; a decrypt
    // failure blanks that one value without affecting the table load.
    SharedPreferences preferences = context.getSharedPreferences("knox", Context.MODE_PRIVATE);
    knoxKey = preferences.getString("key", "");
    if (!TextUtils.isEmpty(knoxKey)) {
      try {
        knoxKey = decrypt(knoxKey);
      } catch (Exception ignore) {
        knoxKey = "";
      }
    }

    log("\tLoaded Knox Key");
    preferences = context.getSharedPreferences("command", Context.MODE_PRIVATE);
    commandsUrl = preferences.getString("url", "");
    if (!TextUtils.isEmpty(commandsUrl)) {
      try {
        commandsUrl = decrypt(commandsUrl);
      } catch (Exception ignore) {
        commandsUrl = "";
      }
    }
    log("\tLoaded Command Url:" + commandsUrl);

    if (!context.getFileStreamPath("trm.dat").exists()) {
      log("\t\tTRM file does not exist -- using blank TRM");
    } else {
      FileInputStream iStream = null;

      try {
        log("\t\tLoading TRM from disk..");
        iStream = context.openFileInput("trm.dat");
        byte[] rawTrmContent = readAll(iStream);
        String stringTrmContent = new String(rawTrmContent);
        // The whole file is decrypted as one string; the plaintext must be a JSON array of objects
        // shaped as ThreatResponseEntry.toJson writes them.
        String trmContent = decrypt(stringTrmContent);

        // Now convert to entries.
        log("\tTRM: " + trmContent);
        JsonArray trmArry = new JsonArray(trmContent);

        for (int i = 0; i < trmArry.length(); i++) {
          JsonObject jTRM = trmArry.getJsonObject(i);

          ThreatResponseEntry entry = new ThreatResponseEntry(jTRM);
          updateHiddenSet(entry);
          this.putThreatResponse(entry.threatType.getNumber(), entry);
        }
        log("\tSuccessfully loaded.");
        loadedFromFile = true;
      } catch (Exception e) {
        log("\t Could not load TRM language file, may not be downloaded yet" + e);
        deleteTrmFile();
      } finally {
        if (iStream != null) {
          try {
            iStream.close();
          } catch (Exception ignore) {
          }
        }
      }

    }

    if (!loadedFromFile) {
      log("\tDid not load TRM from file.");
    }
    return loadedFromFile;
  }

  /**
   * On a miss it builds a default entry but does not store it. Repeated lookups of that type
   * rebuild it each time, and it never enters the hidden set.
   */
  private ThreatResponseEntry getOrCreateThreatResponse(Integer threatType) {
    synchronized (lock) {
      log("getThreatResponse(" + ZipsZcloud.threat_type.valueOf(threatType) + ")");
      ThreatResponseEntry entry = getThreatResponse(threatType);
      if (entry == null) {
        log("\tNo value yet. No value in map. Defaulting...");
        entry = createThreatResponse(threatType);
      }
      return entry;
    }
  }

  private void deleteTrmFile() {
    log("deleteTrmFile: trm.dat");
    if (context.getFileStreamPath("trm.dat").exists()) {
      boolean isDeleted = context.getFileStreamPath("trm.dat").delete();
      log((isDeleted) ? "\tSuccessfully deleted" : "\tNot deleted");
    }
  }
  
  public String getCommandsUrl() {
    return commandsUrl;
  }
  
  public String getButtonLabel(Integer threatType) {
    ThreatResponseEntry entry = getOrCreateThreatResponse(threatType);
    return entry.getButtonLabel();
  }

  /**
   * Messages are merged before severities, so a type present in both ends up with the update's
   * severity and its new strings. Strings for other languages are kept, since setLangStrings
   * replaces only the same code. The commands URL and knoxKey are overwritten even when the update
   * carries empty values.
   */
  public void applyUpdate(ZipsZcloud.TRMUpdate update) {
    synchronized (lock) {
      log("updateTRM():");
      commandsUrl = update.getCommandsUrl();
      log("\tUpdating commands url: " + commandsUrl);
      log("\tInterval: " + update.getCommandsUrlPoolingInterval());
      knoxKey = update.getKnoxLicenseKey();
      log("\tUpdating Knox Key");

      List<ZipsZcloud.ThreatMessage> messages = update.getThreatMessagesList();
      log("\tMessageList from TRM: " + messages.size());

      for (ZipsZcloud.ThreatMessage tr : messages) {
        ZipsZcloud.threat_type threat = tr.getThreat();
        log("Threat Proto: name=" + threat.name() + " ordinal: " + threat.ordinal() + " number=" + threat.getNumber());
        ThreatResponseEntry currentThreatResponse = this.getThreatResponse(threat.getNumber());
        if(currentThreatResponse == null) {
          currentThreatResponse = createThreatResponse(threat.getNumber());
        }
        log("ThreatResponseEntry: " + currentThreatResponse.toString());

        List<ZipsZcloud.LocalizedString> msgs = tr.getMessagesList();
        for (ZipsZcloud.LocalizedString l : msgs) {
          log("LocalizedString: code="+l.getLanguageCode()+" text="+l.getLocalizedText());
          // Lowercased here and again in setLangStrings, matching the lowercased keys that
          // findLocalizedStrings looks up.
          currentThreatResponse.setLangStrings(l.getLanguageCode().toLowerCase(Locale.US), l.getLocalizedText(), l.getLocalizedLink(), l.getLocalizedButtonLabel());
        }
        this.putThreatResponse(threat.getNumber(), currentThreatResponse);
        updateHiddenSet(currentThreatResponse);
      }

      List<ZipsZcloud.ThreatSeverity> severities = update.getThreatSeverityList();
      log("\tSeverityList from TRM: " + severities.size());

      for (ZipsZcloud.ThreatSeverity ts : severities) {
        ZipsZcloud.threat_type threat = ts.getThreat();
        log("Threat Proto: name=" + threat.name() + " ordinal: " + threat.ordinal() + " number=" + threat.getNumber());
        ThreatResponseEntry currentThreatResponse = this.getThreatResponse(threat.getNumber());
        if(currentThreatResponse == null) {
          currentThreatResponse = createThreatResponse(threat.getNumber());
          this.putThreatResponse(threat.getNumber(), currentThreatResponse);
        }
        // If the converter returns null, setThreatSeverity falls back to the table default for
        // this type.
        currentThreatResponse.setThreatSeverity(SeverityConverter.convert(ts.getSeverity()));
        updateHiddenSet(currentThreatResponse);
      }
      // Persists on a separate thread, so applyUpdate returns without waiting for encryption or
      // disk writes.
      saveAsync();
    }
  }

  public String getMoreInfoLink(Integer threatType) {
    ThreatResponseEntry entry = getOrCreateThreatResponse(threatType);
    return entry.getMoreInfoLink();
  }

  public void saveAsync() {
    new Thread(new ThreatResponseSaver(this)).start();
  }

  public String getLocalizedText(Integer threatType) {
    ThreatResponseEntry entry = getOrCreateThreatResponse(threatType);
    return entry.getLocalizedText();
  }
  
  /**
   * Returns the manager's own set rather than a copy, so callers see later updates.
   */
  public Collection<Integer> getHiddenThreatTypeIds(){
    log("getHiddenThreatTypeIDs(): " + hiddenThreatTypes.size());
    return hiddenThreatTypes;
  }

  public ThreatSeverity getSeverity(Integer threatType) {
    ThreatResponseEntry entry = getOrCreateThreatResponse(threatType);
    return entry.getThreatSeverity();
  }
}
