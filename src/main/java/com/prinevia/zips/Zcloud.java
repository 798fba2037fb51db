/*
 * Bridges Java and the native zcloud library. The static block loads the library and calls setApp
 * before anything else, and most methods are native calls for context setup, configuration, login
 * and the phishing database. Outgoing events and commands are built as protobuf objects,
 * serialized by ZEventHelper or ZCommandHelper and handed to the native notifyEvent or
 * notifyCommand. Incoming bytes given to cloudCommand and runnerEvent are parsed and routed to two
 * shared dispatchers, together with the app context from ZDetection2.
 */
package com.prinevia.zips;

import com.prinevia.cloud.CommandDispatcher;
import com.prinevia.cloud.EventDispatcher;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.ProtoZcloud.CommandPayload;
import com.prinevia.ProtoZcloud.CloudCommandType;
import com.prinevia.ProtoZcloud.EventCategory;
import com.prinevia.ProtoZcloud.EventMessage;
import com.prinevia.ProtoZcloud.NotificationEnvelope;
import com.prinevia.ProtoZcloud.ZCloudCommand;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.UnsupportedEncodingException;

public class Zcloud {

  static {
    Logger.logInfo("Zcloud", "loading zcloud");
    // loadLibrary throws UnsatisfiedLinkError if libzcloud cannot be found. The class then fails
    // to initialise, and later uses of Zcloud raise NoClassDefFoundError.
    System.loadLibrary("zcloud");
    // setApp is native, so it can only run after the library above has loaded.
    setApp(0);
  }

  // Main Context functions
  public native static void init();

  public native static void init_context_no_safe(String key);

  public native static void init2(String host, String port, String certs);

  public native static void terminate();

  public native static void destroy_context_no_safe();


  // Configuration functions
  public native static String readCerts();

  public native static String[] readPublicKeyHashes();

  public native static void setConnectionState(int state, String channel, String port);

  public native static void setAgentType(int agent);

  public native static void setTrackingIds(String uniqueDeviceId, String deviceIdentifier);

  public native static void setUniqueDeviceId(String uniqueDeviceId);

  public native static void setLocalPath(String localPath);

  public native static void setVersion(String version, String verMajor, String verMinor, String verRevision);

  public native static void setTenantId(String tenantId);

  public native static void setUniqueMdmId(String uniqueDeviceId);

  public native static void setApp(int app_enum);

  public native static void setCommunicationChannel(String uri);

  public native static void setSecureCommunicationChannel(String uri, String certpath);

  // Login functions

  public native static String loginWithActivationId(String activationId);

  public native static String loginWithSoftbank(String user, String tenantId, String mobileNumber, String certPath);

  public native static String loginForGood(String tenantId);

  public native static String loginWithIam(String accessKey, String secretKey, String stsToken, String certPath);

  public native static String loginWithInTune(String accessToken, String tenantId);

  public native static String loginWithJWT(String token);

  /**
   * There are two overloads, one taking a user and password and one taking a single token; like
   * the other login calls, both return the String produced by the native library.
   */
  public native static String login(String user, String password);
  public native static String login(String token);

  public native static void logout();

  public native static void setVerboseLevel(int level);

  public native static boolean setCert(String key);

  public native static void setSyncRate(int secs);

  public native static int resetPassword(String key);

  public native static void sendSync();

  /**
   * One dispatcher of each kind is held for the life of the class, so every call to cloudCommand
   * or runnerEvent uses the same instances.
   */
  private static CommandDispatcher commandInterpreter = new CommandDispatcher();
  private static EventDispatcher eventInterpreter = new EventDispatcher();

  public static void cloudCommand(byte[] data) {
    Logger.logInfo("[*] Received a command from the cloud", "bytes", data.length);
    try {
      // Any parse or dispatch failure, including a malformed protobuf, is caught below and only
      // logged, so the caller never sees an exception.
      CommandHelper commandHelper = CommandHelper.getCommandHelper(data);
      CloudCommandType type = commandHelper.getCommandType();

      // Only ZIPS_COMMAND and GENERIC_COMMAND are routed; any other type falls through with no log
      // line. A null type would throw and be logged by the catch.
      switch (type) {
        case ZIPS_COMMAND:
          Logger.logInfo("Received Zips Command", "type", commandHelper.getZipsCommand());
          commandInterpreter.dispatchZipsCommand(ZDetection2.getAppContext(), commandHelper.getZipsCommand(), commandHelper.getZipsCmd(), commandHelper.getCommandId());
          break;
        case GENERIC_COMMAND:
          Logger.logInfo("Received Generic Command", "type", commandHelper.getGenericType());
          commandInterpreter.dispatchNativeCommand(ZDetection2.getAppContext(), commandHelper.getGenericType(), commandHelper.getGeneralCmd());
          break;
      }
    } catch (Exception err) {
      Logger.logErrorException("[*] Data received is not a valid protobuf command", err);
    }
  }

  public static void runnerEvent(byte[] data) {
    Logger.logInfo("[*] Received an event", "bytes", data.length);
    try {
      ZEventHelper cmd = ZEventHelper.getEventHelper(data);
      Logger.logInfo("[*] " + cmd.getZipsInternalEvent());
      eventInterpreter.dispatchEvent(ZDetection2.getAppContext(), cmd.getZipsInternalEvent(), cmd.getZipsInternalEvent2());
    } catch (Exception err) {
      Logger.logErrorException("[*] Data received is not a valid protobuf command", err);
    }
  }

  public native static void notifyCommand(byte[] data);

  /**
   * notifyCommandObj and sendCommand do the same work: they serialize with ZCommandHelper and pass
   * the bytes to the native notifyCommand.
   */
  public static void notifyCommandObj(ZCloudCommand cmd) {
    notifyCommand(ZCommandHelper.toByteArray(cmd));
  }

  public static void sendCommand(ZCloudCommand cmd) {
    notifyCommand(ZCommandHelper.toByteArray(cmd));
  }

  public native static void notifyEvent(byte[] data);

  /**
   * notifyEventObj and sendEvent are likewise identical, serializing the envelope with
   * ZEventHelper for the native notifyEvent.
   */
  public static void notifyEventObj(NotificationEnvelope env) {
    notifyEvent(ZEventHelper.toByteArray(env));
  }

  public static void sendEvent(NotificationEnvelope env) {
    notifyEvent(ZEventHelper.toByteArray(env));
  }

  public static void notifyZipsEvent(ZipsZcloud.zips_event_names name, ZipsZcloud.zIPSEvent event) {
    // A threat-detected event is dropped when StatsStore says that threat type is not collected.
    // Every active threat of that type is then marked mitigated and deleted, and the method
    // returns without notifying native code. Other event names skip this check.
    if (name == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
      ThreatType type = ThreatType.getThreatType(event.getThreatDetected().getType().getNumber());
      if (!StatsStore.getInstance(ZDetection2.getAppContext()).isCollectEnabled(type)) {
        info("Shouldn't collect: "+type.name()+" not reporting.");
        for(Threat data : ThreatUtil.getActiveThreats(type)) {
          info("\tMitigating - "+data.getThreatUUID());
          data.setMitigated(ZDetection2.getAppContext());
          ThreatUtil.deleteThreat(ZDetection2.getAppContext(), data);
        }
        return;
      }
    }
    // The name and the payload travel in separate fields of one envelope: EventMessage holds the
    // category and event name, and the envelope holds the zIPS event itself.
    EventMessage.Builder eventbuilder = EventMessage.newBuilder();
    eventbuilder.setCategory(EventCategory.ZIPS_EVENT);
    eventbuilder.setZipsEventName(name);
    EventMessage event_msg = eventbuilder.build();

    NotificationEnvelope.Builder builder = NotificationEnvelope.newBuilder();
    builder.setEvent(event_msg);
    builder.setZipsEvent(event);
    notifyEventObj(builder.build());
  }

  /**
   * This uses the same envelope layout as the other overload, but it is tagged as an internal
   * event and is never filtered by collection settings.
   */
  public static void notifyZipsEvent(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
    EventMessage.Builder eventbuilder = EventMessage.newBuilder();
    eventbuilder.setCategory(EventCategory.ZIPS_INTERNAL_EVENT);
    eventbuilder.setZipsInternalEventName(name);
    EventMessage event_msg = eventbuilder.build();

    NotificationEnvelope.Builder builder = NotificationEnvelope.newBuilder();
    builder.setEvent(event_msg);
    builder.setZipsInternalEvent(event);
    notifyEventObj(builder.build());
  }

  public static void notifyZipsCommand(ZipsInternal.zips_command_names name, ZipsInternal.zIPSCommand command) {
    CommandPayload.Builder builder = CommandPayload.newBuilder();
    builder.setCommandType(CloudCommandType.ZIPS_INTERNAL_COMMAND);
    // The header's command id is empty for every command built here, unlike incoming zIPS
    // commands, which pass theirs to the dispatcher.
    builder.setCommandId("");
    builder.setZipsInternalCommandName(name);
    CommandPayload payload = builder.build();

    ZCloudCommand.Builder cmdBuilder = ZCloudCommand.newBuilder();
    cmdBuilder.setHeader(payload);
    cmdBuilder.setZipsInternalCommand(command);
    notifyCommandObj(cmdBuilder.build());
  }

  public static void notifyZcloudSubscriptionEnded() {
    // The payload has no fields set, so the event name carries the meaning. It goes through the
    // zIPS-event overload, whose threat filter does not apply to this name.
    ZipsZcloud.zEventSubscriptionEnded ended = ZipsZcloud.zEventSubscriptionEnded.newBuilder().build();
    ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setSubscriptionEnded(ended).build();
    notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_SUBSCRIPTION_ENDED, event);
  }

  public native static void updatePhishingDB();

  public native static long getPhishingDBDate();

  public native static String getPhishingDBRevisionNumber();

  public native static String getStringFromSiteInsightDB();

  public native static String getDefaultTRM();

  public native static boolean isCaptivePortal();

  public native static boolean isOSVulnerable(String sec_patch_level, String version_release);

  public native static void notifyScreenOff();

  public native static void notifyScreenOn();

  public native static void checkDefaultTRM();

  public native static void clearUserData();

  private static void info(String msg) {
    Logger.logInfo(Zcloud.class.getSimpleName(), msg);
  }

  // Calling this forces the class, and so libzcloud, to load.
  public static void no_op_load() {
    // The static block runs only once per class load, so repeated calls only log.
    Logger.logDebug("Loading libzcloud", "class", Zcloud.class.getName());
  }

  public static String getPkgPath(byte[] data){
    String appPath = null;
    try{
      // The bytes are decoded as UTF-8 to get the package name. On an encoding failure the method
      // returns null; otherwise it returns whatever FileUtil finds, and the result is logged
      // either way.
      String pkgName = new String(data, "UTF-8");
      appPath = FileUtil.getApkPath(pkgName);
    } catch (UnsupportedEncodingException e) {
      Logger.logError("getPkgName: can't get pkg path=" + e.getMessage());
      appPath = null;
    }

    Logger.logInfo("getPkgPath=" + appPath);
    return appPath;
  }

}
