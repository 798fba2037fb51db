package com.prinevia.zdetection.db.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.cloud.ZDetection2;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Wi-Fi network the device connected to. The BSSID is stored encrypted, with a key made once
 * per install; the same BSSID always encrypts to the same text, so rows are looked up by it.
 */
public class WifiConnection {
    public Long _id;
    public String bssid;
    public String ssid;
    public String gw;
    public String dns1;
    public String dns2;
    public long connectTime;
    public long disconnectTime;
    public boolean wasAttacked;

    /** Rows read from the database hold the encrypted BSSID. */
    private transient boolean encrypted = true;

    public WifiConnection() {
    }

    public WifiConnection(String bssid, String ssid, String gw, String dns1, String dns2) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.gw = gw;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.connectTime = System.currentTimeMillis();
        this.encrypted = false;
    }

    /** Encrypts the BSSID unless it already is. */
    public void encrypt() {
        if (!encrypted) {
            bssid = crypt(Cipher.ENCRYPT_MODE, bssid);
            encrypted = true;
        }
    }

    /** Decrypts the BSSID unless it already is plain. */
    public void decrypt() {
        if (encrypted) {
            bssid = crypt(Cipher.DECRYPT_MODE, bssid);
            encrypted = false;
        }
    }

    public String getEncryptedBssid() {
        return encrypted ? bssid : crypt(Cipher.ENCRYPT_MODE, bssid);
    }

    private static String crypt(int mode, String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(getKey(), "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(value, Base64.URL_SAFE)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("BSSID " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
        }
    }

    /** The context is taken before the class lock: ZDetection2's lock is never awaited while holding it. */
    private static byte[] getKey() {
        return getKey(ZDetection2.getAppContext().getSharedPreferences("wifi_connection", Context.MODE_PRIVATE));
    }

    private static synchronized byte[] getKey(SharedPreferences prefs) {
        String key = prefs.getString("key", null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString("key", key).commit();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "WifiConnection{_id=" + _id + ", bssid=" + bssid + ", ssid=" + ssid + ", gw=" + gw + ", dns1=" + dns1
                + ", dns2=" + dns2 + ", connectTime=" + connectTime + ", disconnectTime=" + disconnectTime
                + ", wasAttacked=" + wasAttacked + "}";
    }
}
