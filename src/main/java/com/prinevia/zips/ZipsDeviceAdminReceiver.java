/*
 * Receives the system's device-admin callbacks for this app, logging each one and showing a toast
 * when admin rights are granted or removed. Enabling also sets the shared enabled flag and starts
 * license activation. All overridden callbacks except onDisableRequested end by calling the base
 * DeviceAdminReceiver.
 */
package com.prinevia.zips;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.knox.KnoxManager;

public class ZipsDeviceAdminReceiver extends DeviceAdminReceiver {
	/**
	 * Changed only by the onEnabled and onDisabled callbacks and false again in every new process.
	 * isAdminActive reads the actual admin state.
	 */
	public static boolean enabled = false;

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The system shows the returned text as a warning when the user asks to remove this app's
		// admin rights.
		Logger.error("zcoreDeviceAdminReceiver","type",  "onDisableRequested");
		return context
				.getString(R.string.zcore_device_administration_should_not_be_disabled);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Logger.warn("zcoreDeviceAdminReceiver","type", "onDisabled");
		Toast.makeText(context, R.string.zcore_device_admin_disabled, Toast.LENGTH_LONG).show();
		// Cleared before the base callback runs.
		ZipsDeviceAdminReceiver.enabled = false;

		super.onDisabled(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Logger.info("zcoreDeviceAdminReceiver","type",  "onEnabled");
		Toast.makeText(context, R.string.zcore_device_admin_enabled, Toast.LENGTH_LONG).show();
		// Set before license activation starts, and before the base callback runs.
		ZipsDeviceAdminReceiver.enabled = true;
		/* KNOX ACTIVATION */
		Logger.debug("ACTIVATE KNOX LICENSE UI");
		// License activation starts as soon as admin rights are granted.
		KnoxManager.activateLicense2(context);
		super.onEnabled(context, intent);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		// The password callbacks only log the event and defer to the base class.
		Logger.info("zcoreDeviceAdminReceiver","type",  "onPasswordChanged");
		super.onPasswordChanged(context, intent);
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		Logger.info("zcoreDeviceAdminReceiver","type",  "onPasswordFailed");
		super.onPasswordFailed(context, intent);
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		Logger.info("zcoreDeviceAdminReceiver","type",  "onPasswordSucceeded");
		super.onPasswordSucceeded(context, intent);
	}

}
