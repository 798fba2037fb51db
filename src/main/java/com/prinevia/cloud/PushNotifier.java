package com.prinevia.cloud;

import android.content.Context;

import com.prinevia.logging.Logger;
import com.prinevia.ProtoZcloud.EventCategory;
import com.prinevia.ProtoZcloud.EventMessage;
import com.prinevia.ProtoZcloud.EventPayload;
import com.prinevia.ProtoZcloud.EventSubtype;
import com.prinevia.ProtoZcloud.NotificationEnvelope;
import com.prinevia.ProtoZcloud.PushTokenInfo;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Builds the protobuf messages that tell Zcloud about push events.
 */
public class PushNotifier {
    /**
     * The token travels in the payload, while the event carries only a category and subtype. A
     * receiver must read both parts of the envelope. The debug line is logged before the
     * notification is sent.
     */
    public static void notifyFcmToken(Context c, String fcmToken) {
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Notified backend of FCM token.");

        PushTokenInfo.Builder tokenInfo = PushTokenInfo.newBuilder();
        tokenInfo.setToken(fcmToken);
        tokenInfo.setPackageName(c.getPackageName());
        tokenInfo.setType(PushTokenInfo.PushTokenType.ANDROID_PUSH_TOKEN);
        PushTokenInfo pti = tokenInfo.build();

        EventPayload.Builder epb = EventPayload.newBuilder();
        epb.setPushTokenInfo(pti);
        EventPayload payload = epb.build();

        EventMessage.Builder eventBuilder = EventMessage.newBuilder();
        eventBuilder.setCategory(EventCategory.GENERIC_EVENT);
        eventBuilder.setSubtype(EventSubtype.EVENT_PUSH_TOKEN);

        EventMessage event = eventBuilder.build();

        NotificationEnvelope.Builder messageBuilder = NotificationEnvelope.newBuilder();
        messageBuilder.setEvent(event);
        messageBuilder.setPayload(payload);

        NotificationEnvelope notification = messageBuilder.build();

        Zcloud.notifyEventObj(notification);
    }

    /**
     * Wraps the commands URL in a push-notification command. The timestamp is the time this method
     * runs.
     */
    public static void notifyCommandsUrl(String url) {
        Logger.logInfo("Alerting zcloud to fetch commands", "url", url);
        ZipsInternal.zCommandPushNotification data = ZipsInternal.zCommandPushNotification.newBuilder()
                .setCommandsUrl(url)
                .setTimestamp(System.currentTimeMillis())
                .build();
        ZipsInternal.zIPSCommand cmd = ZipsInternal.zIPSCommand.newBuilder()
                .setResponsePushNotification(data)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_PUSH_NOTIFICATION, cmd);
    }
}
