package com.prinevia.zips;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.ProtoZcloud.CloudCommandType;
import com.prinevia.ProtoZcloud.CommandMessage;
import com.prinevia.ProtoZcloud.CommandType;
import com.prinevia.ProtoZcloud.ZCloudCommand;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Simple class that can be used to help access a ZCloudCommand.
 * zCloudCommand.getHeader().getCommandType() being performed many places can be ugly. This
 * class allows for a simple and clean way to access those methods
 */
public class CommandHelper {

   /**
    * Holds one parsed command. Every getter reads from it, mostly from its header.
    */
   private ZCloudCommand zCloudCommand;
   
   private CommandHelper(ZCloudCommand iCommand) {
      this.zCloudCommand = iCommand;
   }
   
   /**
    * The bytes are parsed once here, and the helper wraps the result. Errors from parseFrom reach
    * the caller.
    */
   public static CommandHelper getCommandHelper(byte[] iBytes) throws InvalidProtocolBufferException {
      ZCloudCommand aCmd = ZCloudCommand.parseFrom(iBytes);
      return new CommandHelper(aCmd);
   }
   
   public String getCommandId() {
      return this.zCloudCommand.getHeader().getCommandId();
   }
   
   /**
    * Gets the command type embedded in the command.
    */
   public CloudCommandType getCommandType() {
      return this.zCloudCommand.getHeader().getCommandType();
   }
   
   /**
    * Gets the CommandMessage embedded in the command.
    */
   public CommandMessage getGeneralCmd() {
      return this.zCloudCommand.getGeneralCmd();
   }
   
   /**
    * Gets the generic CommandType embedded in the command.
    */
   public CommandType getGenericType() {
      return this.zCloudCommand.getHeader().getGenericType();
   }
   
   /**
    * Returns the zIPS-specific payload, unlike getZipsCommand, which reads the command name from
    * the header.
    */
   public ZipsZcloud.zIPSCommand getZipsCmd() {
      return this.zCloudCommand.getZipsCmd();
   }
   
   /**
    * Gets the zips commands embedded in the command.
    */
   public ZipsZcloud.zips_command_names getZipsCommand() {
      return this.zCloudCommand.getHeader().getZipsCommand();
   }
}
