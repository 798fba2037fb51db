/*
 * Builds a zIPSEvent protobuf that reports one traffic-tampering threat from the flagged host, the
 * flagged URL and optional file bytes.
 */
package com.prinevia.zips.internal.internalevent;

import com.google.protobuf.ByteString;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class EventHelper {

  public static ZipsZcloud.zIPSEvent getZIPSEvent(
      byte[] tamperedFile, String flaggedHost, String flaggedUrl) {

    ZipsZcloud.zEventThreatDetected.Builder threatDetected =
        ZipsZcloud.zEventThreatDetected.newBuilder()
            .setType(ZipsZcloud.threat_type.TRAFFIC_TAMPERING)
            .setTamperedUrl(flaggedHost)
            .setTamperedContent(flaggedUrl);

    // A null file leaves tamperedFile unset; ByteString.copyFrom copies the array, so later
    // changes to it do not reach the event.
    if (tamperedFile != null) {
      threatDetected.setTamperedFile(ByteString.copyFrom(tamperedFile));
    }

    ZipsZcloud.zEventThreatDetected detected = threatDetected.build();
    ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(detected).build();
    return event;
  }
}
