/*
 * Contract for a cloud command: its type and its handler.
 */
package com.prinevia;

import android.content.Context;

public interface Command {
        ProtoZcloud.CommandType getType();

        void handle(Context context, ProtoZcloud.CommandMessage message, String jsonMessage);
    }
