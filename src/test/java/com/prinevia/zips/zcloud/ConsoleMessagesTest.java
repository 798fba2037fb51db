package com.prinevia.zips.zcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.ProtoZcloud;
import com.prinevia.alerts.ThreatEventBuilder;
import com.prinevia.zips.CommandHelper;
import com.prinevia.zips.internal.ZipsInternal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConsoleMessagesTest {

    /** A console lock command, from its bytes to what Zcloud.cloudCommand and LockCommand read. */
    @Test
    public void consoleCommandReachesItsReaders() throws Exception {
        ProtoZcloud.ZCloudCommand sent = ProtoZcloud.ZCloudCommand.newBuilder()
                .setHeader(ProtoZcloud.CommandPayload.newBuilder()
                        .setCommandId("cmd-7")
                        .setCommandType(ProtoZcloud.CloudCommandType.ZIPS_COMMAND)
                        .setZipsCommand(ZipsZcloud.zips_command_names.COMMAND_LOCK))
                .setZipsCmd(ZipsZcloud.zIPSCommand.newBuilder()
                        .setLock(ZipsZcloud.zCommandLock.newBuilder().setUserMsg("Call IT").setPinCode("4711")))
                .build();

        CommandHelper helper = CommandHelper.getCommandHelper(ZCommandHelper.toByteArray(sent));

        assertEquals(ProtoZcloud.CloudCommandType.ZIPS_COMMAND, helper.getCommandType());
        assertEquals(ZipsZcloud.zips_command_names.COMMAND_LOCK, helper.getZipsCommand());
        assertEquals("cmd-7", helper.getCommandId());
        ZipsZcloud.zCommandLock lock = helper.getZipsCmd().getLock();
        assertEquals("Call IT", lock.getUserMsg());
        assertEquals("4711", lock.getPinCode());
    }

    /** Bytes that are no command throw, and Zcloud.cloudCommand logs them instead of dispatching. */
    @Test(expected = InvalidProtocolBufferException.class)
    public void malformedCommandBytesThrow() throws Exception {
        CommandHelper.getCommandHelper("not a command".getBytes(StandardCharsets.UTF_8));
    }

    /** An internal event enveloped as Zcloud.notifyZipsEvent does, read back as runnerEvent does. */
    @Test
    public void internalEventReachesItsReaders() throws Exception {
        ProtoZcloud.NotificationEnvelope envelope = ProtoZcloud.NotificationEnvelope.newBuilder()
                .setEvent(ProtoZcloud.EventMessage.newBuilder()
                        .setCategory(ProtoZcloud.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                                .setState(ZipsInternal.zEventUpdateNativeState.native_state.DETECTION_ENGINE_UPDATING)))
                .build();

        ZEventHelper helper = ZEventHelper.getEventHelper(ZEventHelper.toByteArray(envelope));

        assertEquals(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE, helper.getZipsInternalEvent());
        assertEquals(ZipsInternal.zEventUpdateNativeState.native_state.DETECTION_ENGINE_UPDATING,
                helper.getZipsInternalEvent2().getActionUpdateNativeState().getState());
    }

    /**
     * threat_type agrees with api.v1.ThreatType on every code, in numeric order (the code indexes
     * values() and uses ordinal() as the number). ThreatType's codes are read from its source,
     * since the class is still out of the build; each one goes through ThreatEventBuilder.
     */
    @Test
    public void threatTypeAgreesWithApiThreatType() throws Exception {
        String source = new String(Files.readAllBytes(Paths.get(
                "src/main/java/com/prinevia/zdetection/api/v1/ThreatType.java")), StandardCharsets.UTF_8);
        Map<Integer, String> codes = new LinkedHashMap<>();
        Matcher m = Pattern.compile("^\\s+([A-Z][A-Z0-9_]*)\\((\\d+)\\)[,;]", Pattern.MULTILINE).matcher(source);
        while (m.find()) {
            codes.put(Integer.parseInt(m.group(2)), m.group(1));
        }
        assertEquals(98, codes.size());

        for (Map.Entry<Integer, String> code : codes.entrySet()) {
            ZipsZcloud.threat_type type =
                    ThreatEventBuilder.buildThreatEvent(code.getKey()).getThreatDetected().getType();
            assertEquals(code.getValue(), type.name());
        }
        ZipsZcloud.threat_type[] all = ZipsZcloud.threat_type.values();
        for (ZipsZcloud.threat_type type : all) {
            assertEquals(type.getNumber(), type.ordinal());
            assertTrue(codes.containsKey(type.getNumber()) || type.name().startsWith("THREAT_DUMMY"));
        }
        assertEquals(101, all.length);
        assertNull(ZipsZcloud.threat_type.valueOf(101));
    }
}
