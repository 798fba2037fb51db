package com.prinevia.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.prinevia.ProtoZcloud;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the native library hands to Zcloud reaches the command and event handlers. Zcloud loads
 * libzcloud in its static initializer: these run once the native stand-in's shadow is in place.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDispatchTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZDetection2.appContext = context;  // the process's one app (an earlier test's is kept otherwise)
    }

    /** The console moves the app to another acceptor: the channel is stored and used from then on. */
    @Test
    public void communicationChannelCommandChangesTheAcceptor() {
        byte[] command = ProtoZcloud.ZCloudCommand.newBuilder()
                .setHeader(ProtoZcloud.CommandPayload.newBuilder()
                        .setCommandId("cmd-1")
                        .setCommandType(ProtoZcloud.CloudCommandType.GENERIC_COMMAND)
                        .setGenericType(ProtoZcloud.CommandType.COMMAND_SET_COMUNICATION_CHANNEL))
                .setGeneralCmd(ProtoZcloud.CommandMessage.newBuilder()
                        .setEndpoint(ProtoZcloud.Endpoint.newBuilder().setHost("acceptor.test").setPort(8443)))
                .build().toByteArray();

        Zcloud.cloudCommand(command);

        assertEquals("https://acceptor.test:8443/srx",
                context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("COMMUNICATION_CHANNEL", ""));
        assertEquals("https://acceptor.test:8443/srx", CloudManager.getInstance().getAcceptor(context));
    }

    /** The engine reports it runs: the detection state follows. */
    @Test
    public void nativeStateEventReachesItsHandler() {
        CloudManager.getInstance().updateDetectionState(null, ZEngineState.NOT_DETECTING, null);
        byte[] event = ProtoZcloud.NotificationEnvelope.newBuilder()
                .setEvent(ProtoZcloud.EventMessage.newBuilder()
                        .setCategory(ProtoZcloud.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                                .setState(ZipsInternal.zEventUpdateNativeState.native_state.DETECTION_ENGINE_RUNNING)))
                .build().toByteArray();

        Zcloud.runnerEvent(event);

        assertEquals(ZEngineState.DETECTING, CloudManager.getInstance().getDetectionState().engineState);
    }
}
