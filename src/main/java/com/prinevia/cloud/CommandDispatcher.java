package com.prinevia.cloud;

import android.content.Context;

import com.prinevia.Command;
import com.prinevia.CommunicationChannelChange;
import com.prinevia.ConfigReset;
import com.prinevia.LoginResponseCommand;
import com.prinevia.MessageListUpdateCommand;
import com.prinevia.ProtoZcloud;
import com.prinevia.SendMessageCommand;
import com.prinevia.ServerErrorCommand;
import com.prinevia.SubscriptionUpdateCommand;
import com.prinevia.UpdateCollectionPolicy;
import com.prinevia.ZipsCommandHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.internal.zipscmd.EnableKnoxFeaturesCommand;
import com.prinevia.zdetection.internal.zipscmd.LockCommand;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.SetWhitelistAccessPointsCommand;
import com.prinevia.zdetection.internal.zipscmd.SinkholeSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.SslStripCommand;
import com.prinevia.zdetection.internal.zipscmd.ThreatResponseCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdateAppSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdatePhishingPolicyCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableBlueBorneCommand;
import com.prinevia.zdetection.internal.zipscmd.WipeCommand;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the commands Zcloud receives from the console: generic commands to the Command of their
 * type, zIPS commands to the ZipsCommandHandler of their name.
 */
public class CommandDispatcher {
    private final Map<ProtoZcloud.CommandType, Command> commands = new HashMap<>();
    private final Map<ZipsZcloud.zips_command_names, ZipsCommandHandler> zipsHandlers = new HashMap<>();

    public CommandDispatcher() {
        for (Command c : new Command[]{new CommunicationChannelChange(), new LoginResponseCommand(),
                new ServerErrorCommand(), new UpdateCollectionPolicy(), new ConfigReset(),
                new SubscriptionUpdateCommand(), new MessageListUpdateCommand(), new SendMessageCommand()}) {
            commands.put(c.getType(), c);
        }
        for (ZipsCommandHandler h : new ZipsCommandHandler[]{new NonUpgradeableOsCommand(),
                new SinkholeSettingsCommand(), new SslStripCommand(), new LockCommand(),
                new VulnerableBlueBorneCommand(), new ThreatResponseCommand(), new UpdateAppSettingsCommand(),
                new UpdatePhishingPolicyCommand(), new EnableKnoxFeaturesCommand(),
                new SetWhitelistAccessPointsCommand(), new WipeCommand()}) {
            zipsHandlers.put(h.getCommandName(), h);
        }
    }

    public void dispatchZipsCommand(Context context, ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand command, String commandId) {
        ZipsCommandHandler handler = zipsHandlers.get(name);
        if (handler == null) {
            Logger.logWarning("No handler for zIPS command", "name", name);
            return;
        }
        handler.handleCommand(context, command, commandId);
    }

    public void dispatchNativeCommand(Context context, ProtoZcloud.CommandType type, ProtoZcloud.CommandMessage message) {
        Command command = commands.get(type);
        if (command == null) {
            Logger.logWarning("No handler for generic command", "type", type);
            return;
        }
        command.handle(context, message, "");
    }
}
