/*
 * Carries one profile's state between the listener and the requester. The Context constructor
 * snapshots the local profile, cloud and engine state, and adds the token and IDs only when
 * enrolled personally. toMessage writes that snapshot as JSON for ListenTask to send. On the
 * requester side, fromMessage rebuilds an instance from the reply using the same keys and
 * substitutes defaults for anything missing or unreadable.
 */
package com.prinevia.ziap.profile;

import android.content.Context;

import com.prinevia.JsonObject;
import com.prinevia.license.ConfigController;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;

/**
 * This is a simple object returned by ZIAP Work profiles.
 */
public class ZiapProfile {

    /**
     * These defaults stay in place when CloudManager has no detection state or a received message
     * lacks the value.
     */
    private ZCloudState cloudState  = ZCloudState.NOT_RUNNING;
    private ZEngineState engineState = ZEngineState.NOT_DETECTING;

    private String activationToken = "";
    private boolean enrollPersonal = false;
    private String acceptor = "";

    /**
     * Prinevia Device ID value.
     */
    private String deviceId = "";

    /**
     * MDM ID value.
     */
    private String mdmId = "";

    /**
     * Tenant ID value.
     */
    private String tenantId = "";

    /**
     * Profile calling Ziap.
     * <p>
     * If calling from your PERSONAL profile the value will be 'PERSONAL'. If calling from your WORK
     * profile the value will be 'WORK'.
     */
    private String profile;

    /**
     * Package name sent by the requester and returned by the ZIAP app
     */
    private String packageName;

    /**
     * Used only by fromMessage, which assigns every field itself.
     */
    private ZiapProfile() {

    }


    ZiapProfile(Context context) {
        this.profile = ZDetection2.isWorkProfile() ? "WORK" : "PERSONAL";
        this.packageName = context.getPackageName();

        // Each line asks CloudManager for the detection state again; a null state leaves both enum
        // defaults untouched.
        if (CloudManager.getInstance().getDetectionState() != null) {
            this.cloudState = CloudManager.getInstance().getDetectionState().cloudState;
            this.engineState = CloudManager.getInstance().getDetectionState().engineState;
        }

        this.enrollPersonal = ZDetection2.isPersonalEnrolled();

        //other info is only filled in when enrolled personally
        if (this.enrollPersonal) {
            this.activationToken = ConfigController.getJwt();
            this.deviceId = ZDetection2.getDeviceId(context);
            this.mdmId = ZDetection2.getMdmId(context);
            this.tenantId = ZDetection2.getTenantId(context);
            this.acceptor = ZDetection2.getAcceptor(context);
        }
    }


    static ZiapProfile fromMessage(JsonObject message) {
        ZiapProfile profile = new ZiapProfile();
        profile.profile = readString(message, "profile");
        profile.packageName = readString(message, "package");
        try {
            // A missing key gives an empty string, on which valueOf throws, so the catch falls
            // back to NOT_RUNNING. For example, the empty JsonObject that ProfileRequestTask
            // parses on failure yields NOT_RUNNING, NOT_DETECTING, false and empty strings
            // throughout.
            String state = readString(message, "zcloud");
            profile.cloudState = ZCloudState.valueOf(state);
        } catch (Exception ex) {
            log("Exception: " + ex);
            profile.cloudState = ZCloudState.NOT_RUNNING;
        }
        try {
            String state = readString(message, "zengine");
            profile.engineState = ZEngineState.valueOf(state);
        } catch (Exception ex) {
            log("Exception: " + ex);
            profile.engineState = ZEngineState.NOT_DETECTING;
        }


        try {
            profile.enrollPersonal = message.getBoolean("enroll_personal");
        } catch (Exception ex) {
            log("Exception: " + ex);
            profile.enrollPersonal = false;
        }


        profile.activationToken = readString(message, "activation_token");
        profile.mdmId = readString(message, "mdm_id");
        profile.tenantId = readString(message, "tenant_id");
        profile.deviceId = readString(message, "device_id");
        profile.acceptor = readString(message, "acceptor");

        return profile;
    }

    /**
     * Returns an empty string when the key is absent or reading it throws, so a missing field
     * never raises out of fromMessage.
     */
    private static String readString(JsonObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getString(key);
            }
        } catch (Exception ex) {
            log("Exception: " + ex);
        }
        return "";
    }


    protected static void log(String str, Object... args) {
        Logger.logInfo("ZiapProfile:" + str, args);
    }

    /**
     * The keys match those read by fromMessage. An exception while filling is swallowed, so the
     * result holds whatever was put before it.
     */
    JsonObject toMessage() {
        JsonObject message = new JsonObject();
        try {
            message.put("zcloud", this.cloudState);
            message.put("profile", (Object) this.profile);
            message.put("package", (Object) this.packageName);
            message.put("zengine", this.engineState);
            message.put("enroll_personal", this.enrollPersonal);
            message.put("activation_token", (Object) this.activationToken);
            message.put("device_id", (Object) this.deviceId);
            message.put("mdm_id", (Object) this.mdmId);
            message.put("tenant_id", (Object) this.tenantId);
            message.put("acceptor", (Object) this.acceptor);
        } catch (Exception ex) {
        }
        return message;
    }

    public String getAcceptor() {
        return this.acceptor;
    }

    public boolean isEnrollPersonal() {
        return this.enrollPersonal;
    }

    public String getActivationToken() {
        return this.activationToken;
    }

    public ZEngineState getEngineState() {
        return this.engineState;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getMdmId() {
        return this.mdmId;
    }

    public String getTenantId() {
        return this.tenantId;
    }
}
