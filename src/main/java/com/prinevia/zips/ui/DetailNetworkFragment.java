/*
 * Shows details of the current network connection and the worst recent unmitigated network threat,
 * and offers a button that disconnects Wi-Fi. onCreateView binds the views and fills them once
 * from WifiManager and NetworkUIHelper. After onResume registers with ZipsBus, sticky ThreatEvent
 * and WifiChangedEvent deliveries on the main thread refresh the threat panel and the connection
 * details, until onPause unregisters. fillWifiInfo chooses between three layouts (Wi-Fi connected,
 * mobile data only, or no connectivity) and ends by rebuilding the accessibility descriptions from
 * the text it just set.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsThreatClassification;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.NetworkUIHelper;
import com.prinevia.zips.ui.util.StatusUIHelper;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailNetworkFragment extends BaseFragment {

	/**
	 * Set in onCreateView from the application context; fillWifiInfo looks up its own WifiManager
	 * instead of reading this field.
	 */
	WifiManager wifiManager;

	private StatusUIHelper statusPanel;
	private TextView nameText;
	private TextView ipText;
	private TextView gatewayText;
	private TextView ssidText;
	private TextView bssidText;
	private TextView encryptionText;
	private ImageView statusImage;
	private TextView recommendationsText;
	/**
	 * Enabled with clickListener only while Wi-Fi is connected, and disabled with no listener in
	 * the other two connection states.
	 */
	View disconnectButton;
	private View recommendationContainer;

	/**
	 * Listener for the disconnect button.
	 */
	private final View.OnClickListener clickListener = new DisconnectWifiListener(this);

	/**
	 * Updates the network panel elements based on the active wi-fi connection.
	 *
	 * @param rootView the fragment's root view
	 */
	private void fillWifiInfo(View rootView) {
		log("  fillWifiInfo()");
		// The view fields are only written when a root view exists; getView() gives null when the
		// fragment has no view.
		if (rootView != null) {

			WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			String gatewayDisplay;
			// DhcpInfo.gateway is an int IP address and zero means no gateway, so the network
			// status text is shown instead. Formatter reads the int low byte first, so 0x0101A8C0
			// becomes 192.168.1.1.
			if (wifiMgr.getDhcpInfo() != null && wifiMgr.getDhcpInfo().gateway != 0) {
				gatewayDisplay = Formatter.formatIpAddress(wifiMgr.getDhcpInfo().gateway);//decimals not hex
			} else {
				gatewayDisplay = NetworkUIHelper.getNetworkStatusText();
			}

			// The gateway text is computed before this branch, but only the Wi-Fi case shows it;
			// the other two cases overwrite gatewayText with their own message.
			if (NetworkUIHelper.isWifiConnected()) {
				String ssidStr = NetworkUIHelper.getSsid();
				if (TextUtils.isEmpty(ssidStr) || TextUtils.equals(ssidStr, getString(R.string.unknown))) {
					nameText.setText(NetworkUIHelper.getIpAddress());
				} else {
					nameText.setText(ssidStr);
				}

				ssidText.setText(NetworkUIHelper.getSsid());
				bssidText.setText(NetworkUIHelper.getWifiAddress());

				bssidText.setText(NetworkUIHelper.getWifiAddress());
				ipText.setText(NetworkUIHelper.getIpAddress());

				gatewayText.setText(gatewayDisplay);

				// Cleared first so the length check after the scan can tell whether any matching
				// access point supplied its capabilities.
				encryptionText.setText(null);
				//get encryption setting from the scan result of the connected access point
				try {
					// Any exception from these Wi-Fi calls is only logged, and the field then
					// falls back to the unknown string below.
					List<ScanResult> list = wifiMgr.getScanResults();
					WifiInfo info = wifiMgr.getConnectionInfo();

					if (list != null && info != null && list.size() > 0) {
						String bssid = info.getBSSID();
						if (bssid != null) {
							// The loop does not break, so if several scan results share the
							// connected BSSID, the last one with non-empty capabilities is shown.
							for (ScanResult scanResult : list) {
								if (bssid.equals(scanResult.BSSID) && scanResult.capabilities != null && scanResult.capabilities.length() > 0) {
									encryptionText.setText(scanResult.capabilities);
								}
							}
						}
					}
				} catch (Exception e) {
					log("\tException: " + e);
				}
				// Still empty when there were no scan results, no BSSID, no matching entry or an
				// exception.
				if (encryptionText.getText().length() == 0) {
					encryptionText.setText(R.string.unknown);
				}

				// Attached again here because the non-Wi-Fi branches clear the listener on an
				// earlier call.
				disconnectButton.setOnClickListener(clickListener);
				disconnectButton.setEnabled(true);
			} else {
				// The mobile-only and no-connectivity cases differ only in the message; both
				// disable the disconnect button and drop its listener.
				if (NetworkUIHelper.isMobileConnected()) {
					nameText.setText(R.string.no_wifi_connection);

					ssidText.setText(R.string.no_wifi_connection);
					bssidText.setText(R.string.no_wifi_connection);
					ipText.setText(R.string.no_wifi_connection);
					gatewayText.setText(R.string.no_wifi_connection);
					encryptionText.setText(R.string.no_wifi_connection);

					disconnectButton.setOnClickListener(null);
					disconnectButton.setEnabled(false);
				} else {
					disconnectButton.setOnClickListener(null);
					disconnectButton.setEnabled(false);

					nameText.setText(R.string.no_connectivity);

					ssidText.setText(R.string.no_connectivity);
					bssidText.setText(R.string.no_connectivity);
					ipText.setText(R.string.no_connectivity);
					gatewayText.setText(R.string.no_connectivity);
					encryptionText.setText(R.string.no_connectivity);
				}
			}
		}

		// Runs after every text is set, since the descriptions are built from the current TextView
		// contents.
		setAccessibilityDescriptions(rootView);
	}

	/**
	 * Update the view based on the threat status. This updates the UI if there are wireless threats.
	 *
	 * @param threatStatus the current threat classification
	 */
	private void updateWifiThreatStatus(View rootView, ZipsThreatClassification threatStatus) {
		log("  updateWifiThreatStatus: " + threatStatus);

		// Only critical or elevated network threats open the recommendation panel; any other
		// classification takes the normal branch.
		if (threatStatus.getNetworkThreats().hasActiveCriticalThreat() || threatStatus.getNetworkThreats().hasActiveElevatedThreat()) {

			// The classification only says such a threat exists, so the threat to show is picked
			// from ThreatUtil's full list of network threats.
			List<Threat> activeThreats = ThreatUtil.getAllNetworkThreats();
			Threat mostRecent = null;
			for (Threat threat : activeThreats) {
				if (!threat.isMitigated()) {
					// Unmitigated threats are ranked by severity ordinal, higher winning, then by
					// later attack time. Example: an older threat with a higher ordinal beats a
					// newer one with a lower ordinal; with equal severities, attack time 200 beats
					// 100.
					if (mostRecent == null || (threat.getThreatSeverity().ordinal() > mostRecent.getThreatSeverity().ordinal()) || (threat.getThreatSeverity() == mostRecent.getThreatSeverity() && threat.getAttackTime() > mostRecent.getAttackTime())) {
						mostRecent = threat;
					}
				}
			}
			// When no unmitigated threat is found, the recommendation views keep whatever they
			// showed before.
			if (mostRecent != null) {
				recommendationContainer.setVisibility(View.VISIBLE);
				// The summary is treated as HTML markup and rendered through Html.fromHtml.
				recommendationsText.setText(Html.fromHtml(mostRecent.getHumanThreatSummary().toString()));
				statusPanel.setSeverity(mostRecent.getThreatSeverity());

				// Copies the rendered text so screen readers read the recommendation when the
				// container gets focus.
				recommendationContainer.setContentDescription(recommendationsText.getText());
			}
		} else {//normal
			// The normal state hides the panel, shows the normal network icon and clears both the
			// text and its click listener.
			recommendationContainer.setVisibility(View.GONE);
			statusImage.setImageResource(R.drawable.ic_network_normal);

			//clear the recommendation text
			recommendationsText.setText("");
			recommendationsText.setOnClickListener(null);
		}

		// Both branches end by refreshing the shared status panel for the network scope.
		statusPanel.updateStatus(StatusUIHelper.ThreatScope.NETWORK, threatStatus);
		statusPanel.updateStatusText(StatusUIHelper.ThreatScope.NETWORK, threatStatus);
	}

	public DetailNetworkFragment() {
	}

	@Override
	public CharSequence getTitle(Context context) {
		return context.getString(R.string.network_safety);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView()");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.detail_network, container, false);

		recommendationContainer = rootView.findViewById(R.id.network_recommendation_container);

		// StatusUIHelper wraps the status_container subtree; this screen also shows its icon.
		statusPanel = new StatusUIHelper(rootView.findViewById(R.id.status_container));
		statusPanel.setIconVisible(true);
		nameText = (TextView) rootView.findViewById(R.id.network_text_name);
		ipText = (TextView) rootView.findViewById(R.id.network_detail_ip);
		gatewayText = (TextView) rootView.findViewById(R.id.network_detail_gateway);
		ssidText = (TextView) rootView.findViewById(R.id.network_detail_ssid);
		bssidText = (TextView) rootView.findViewById(R.id.network_detail_bssid);
		encryptionText = (TextView) rootView.findViewById(R.id.network_detail_encryption);
		statusImage = (ImageView) rootView.findViewById(R.id.network_image);
		recommendationsText = (TextView) rootView.findViewById(R.id.network_detail_recommendations_text);
		disconnectButton = rootView.findViewById(R.id.network_disconnect_button);
		// fillWifiInfo later keeps or clears this listener depending on the connection type.
		disconnectButton.setOnClickListener(clickListener);

		wifiManager = (WifiManager) rootView.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Fills the connection details once at creation; later changes arrive through
		// WifiChangedEvent.
		fillWifiInfo(rootView);

		return rootView;
	}

	/**
	 * Updates the view with the new threat status.
	 */
	@Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
	public void onEvent(ThreatEvent event) {
		// Because the subscription is sticky, the latest ThreatEvent is delivered as soon as
		// onResume registers, so the panel is filled without waiting for a new event.
		log("onEvent:" + event.toString());
		updateWifiThreatStatus(getView(), event.getThreatStatus());
	}

	/**
	 * React to wi-fi settings changes.
	 */
	@Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
	public void onEvent(final WifiChangedEvent event) {
		log("onEvent:" + event.toString());

		// The threat status is read again from the sticky ThreatEvent so a Wi-Fi change also
		// refreshes the threat panel; that step is skipped if no ThreatEvent has been posted yet.
		ThreatEvent tevent = ZipsBus.getSticky(ThreatEvent.class);

		if (tevent != null) {
			updateWifiThreatStatus(getView(), tevent.getThreatStatus());
		}

		// Runs after the threat update so the connection details reflect the new Wi-Fi state.
		fillWifiInfo(getView());
	}

	/**
	 * Logs the change in visibility.
	 *
	 * @param hidden True iff the current view is no longer visible to the user.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		log("onHiddenChanged() hidden=" + hidden);
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		log("onPause()");
		super.onPause();
		// Events stop arriving while the fragment is paused; onResume registers again.
		ZipsBus.unregister(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");
		// Registering after super.onResume means the sticky events are delivered right away, after
		// onCreateView has bound the views.
		ZipsBus.register(this);
	}

	/**
	 * Updates the content description for accessibility.
	 *
	 * @param view the fragment's root view
	 */
	private void setAccessibilityDescriptions(View view) {
		//update content descriptions for accessibility
		View vw = view.findViewById(R.id.ip_container);
		// Each container is optional in the layout, and missing ones are skipped. A description
		// joins a label and a value, e.g. the ip string, three spaces, then the IP text.
		if (vw != null) {
			String contentDescription = getString(R.string.ip) + "   " + ipText.getText();
			vw.setContentDescription(contentDescription);
		}

		vw = view.findViewById(R.id.gateway_container);
		if (vw != null) {
			String contentDescription = getString(R.string.gateway) + "   " + gatewayText.getText();
			vw.setContentDescription(contentDescription);
		}

		vw = view.findViewById(R.id.ssid_container);
		if (vw != null) {
			String contentDescription = getString(R.string.ssid) + "  " + ssidText.getText();
			vw.setContentDescription(contentDescription);
		}

		vw = view.findViewById(R.id.bssid_container);
		if (vw != null) {
			String contentDescription = getString(R.string.bssid) + "  " + bssidText.getText();
			vw.setContentDescription(contentDescription);
		}

		vw = view.findViewById(R.id.encryption_container);
		if (vw != null) {
			String contentDescription = getString(R.string.encryption) + "  " + encryptionText.getText();
			vw.setContentDescription(contentDescription);
		}

		vw = view.findViewById(R.id.protection_enabled_container);
		if (vw != null) {
			// This is the only value read from a TextView that is not kept as a field, so it is
			// looked up on each call.
			TextView networkText = (TextView) view.findViewById(R.id.network_detail_protection_text);
			String contentDescription = getString(R.string.network_protection) + "   " + networkText.getText();
			vw.setContentDescription(contentDescription);
		}
	}

	static void log(final String message, final Object... args) {
		// Prefixes the class name and passes any format arguments on to Logger.logInfo.
		Logger.logInfo("DetailNetworkFragment: " + message, args);
	}
}
