/*
 * Handles the message-list update command by picking, from the received localized strings, the
 * texts whose language tag matches the device's default three-letter language code. Each string is
 * logged with its tag whether or not it matches.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageListUpdateCommand implements Command {

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_UPDATE_MESSAGE_LIST;
    }

    @Override
    public void handle(Context context, ProtoZcloud.CommandMessage message, String jsonMessage) {
        Logger.logInfo("Running command: update message list, current language : " + Locale.getDefault().getISO3Language().toLowerCase(Locale.US));
        List<String> messages = new ArrayList<>();
        for (ProtoZcloud.LocalizedString localizedMessage : message.getMessageListUpdate().getMessagesList()) {
            String lang = localizedMessage.getLanguage().toLowerCase(Locale.US);
            Logger.logInfo("Got localized string (" + lang + ") : " + localizedMessage.getText());
            // Both sides are lowercased with Locale.US, so a tag "ENG" matches default "eng"; a
            // two-letter tag such as "en" never equals a three-letter code.
            if (lang.equals(Locale.getDefault().getISO3Language().toLowerCase(Locale.US))) {
                messages.add(localizedMessage.getText());
            }
        }
    }
}
