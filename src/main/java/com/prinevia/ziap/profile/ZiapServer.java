/*
 * Hosts the cross-profile profile exchange for one package name. The constructor counts the user's
 * profiles and resolves this process's user handle. When any profile is found, it starts a
 * ListenTask thread that serves requests, while requestProfile runs a ProfileRequestTask that
 * queries the other side. Both sides go through encrypt and decrypt with keys from getSocketKeys,
 * which are derived from the package name, so the peers must share that name.
 */
package com.prinevia.ziap.profile;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.net.CipherUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zips.ZIAPInterface;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class ZiapServer {

    //the thread that listens for profile requests
    private Thread listenThread;
    /**
     * The ListenTask thread reads this on each loop pass; it is volatile so that a stop() call
     * from another thread is seen.
     */
    volatile boolean listening = false;
    Context context;
    /**
     * Written by the ListenTask thread and closed by stop() from another thread, hence volatile.
     */
    volatile DatagramSocket socket;

    /**
     * -1 marks the handle as unresolved; resolveUserHandle fills it once and returns the cached
     * value afterwards.
     */
    private int userHandle = -1; //cache the value
    private int handleId;
    private int profileCount = 1;

    String packageName;


    //packageName is the supported partner application package name
    public ZiapServer(Context context, String packageName) {
        this.context = context;

        //the profiles for the user where the app is running
        List<UserHandle> profiles = new ArrayList<>();

        // Before Lollipop the list stays empty, so profileCount is 0 and no listener starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

            if (um != null) {
                profiles.addAll(um.getUserProfiles());
            }
        }

        handleId = resolveUserHandle();
        profileCount = profiles.size();

        log("WorkManager():");
        log("\tmyHandle=" + this.handleId);
        log("\tprofiles=" + this.profileCount);
        log("\tpackageName=" + packageName);
        this.packageName = packageName;

        // An empty or null name falls back to this app's own package, which then also feeds the
        // socket keys and the package check in ListenTask.
        if (TextUtils.isEmpty(packageName)) {
            log("\tdefaulting to package name... ");
            this.packageName = context.getPackageName();
        }

        if (this.profileCount > 0) {
            startListening();
        }
    }


    void log(String str, Object... objsToLog) {
        Logger.logInfo("WorkManager(" + (handleId == 0 ? "PERSONAL" : "WORK") + "):" + str, objsToLog);
    }

    private void startListening() {
        log("\tstarting listen thread");
        listening = true;
        // The thread field is never cleared, so one instance creates at most one listen thread.
        if (this.listenThread == null) {
            this.listenThread = new Thread(new ListenTask(this));
            this.listenThread.start();
        }
    }


    private int resolveUserHandle() {
        if (userHandle != -1) {
            return userHandle;
        }
        // The handle stays 0 on older SDKs or when the reflective read of the handle field fails;
        // isWork treats any value above 0 as a work profile.
        userHandle = 0; //default to personal profile (which is user 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                UserHandle handle = android.os.Process.myUserHandle();
                Class handleClass = handle.getClass();
                Field handleField = handleClass.getDeclaredField("mHandle");
                handleField.setAccessible(true);

                userHandle = handleField.getInt(handle);
                log("\tUser handle: " + handle);
            } catch (Exception exc) {
                log("\tException: " + exc);
            }
        }
        return userHandle;
    }

    private String getKeyAlias() {

        return ZIAPInterface.getKeyAlias("WorkManager");
    }


    public String getPackageName() {
        return packageName;
    }


    //keys derived from the package name, created on first use
    private CipherUtil.CipherKeys socketKeys;

    /**
     * On a decode or cipher failure the error is logged and the input string is returned as it
     * came in; encrypt behaves the same way.
     */
    String decrypt(String msg, CipherUtil.CipherKeys keys) {
        try {
            CipherUtil.CipherMessage cipherMessage = new CipherUtil.CipherMessage(msg);
            msg = CipherUtil.decrypt(cipherMessage, keys);
        } catch (UnsupportedEncodingException | GeneralSecurityException exc) {
            Logger.logErrorException("Error decrypting message", exc);
        }
        return msg;
    }

    public void requestProfile(ProfileCallback callback) {
        ProfileRequestTask task = new ProfileRequestTask(this, callback);
        task.execute();
    }


    String encrypt(String msg, CipherUtil.CipherKeys keys) {
        try {
            CipherUtil.CipherMessage cipherMessage = CipherUtil.encrypt(msg, keys);
            msg = cipherMessage.toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException exc) {
            Logger.logErrorException("Error encrypting message", exc);
        }
        return msg;
    }


    public boolean isAfwConfigured() {

        // A device with a work profile reports two profiles, so a count of one or zero gives
        // false.
        log("isAfwConfigured(): " + (this.profileCount > 1));
        //profiles > 1 because  Work Profile => "2" profiles  (personal & work))
        return this.profileCount > 1;
    }

    public void stop() {
        // Clearing the flag first and then closing the socket unblocks a pending receive, which
        // throws and lets the ListenTask loop exit.
        listening = false;
        if (this.socket != null) {
            try {
                socket.close();
            } catch (Exception exc) {
                //eat it
            }
        }
        if (this.listenThread != null) {
            this.listenThread.interrupt();
        }
    }


    public boolean isWork() {
        return resolveUserHandle() > 0;
    }

    public boolean isPersonal() {
        return resolveUserHandle() == 0;
    }


    CipherUtil.CipherKeys getSocketKeys() {

        // If key creation throws, socketKeys stays null and the next call tries again; meanwhile
        // callers pass the null keys on to encrypt and decrypt.
        if (this.socketKeys == null) {
            log("getSocketKeys(): " + this.packageName);
            try {
                //the package name is used as key material
                byte[] encodedPackage = Base64.encode(packageName.getBytes(), 0);
                socketKeys = CipherUtil.createKeys(getKeyAlias(), encodedPackage);
            } catch (Exception e) {
                log("\tException with keys: " + e);

            }
        }
        return this.socketKeys;
    }


}
