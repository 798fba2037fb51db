package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.InstanceHolder;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionProviderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZDetection2.setAppContext(context);
        ZDetection2.resetConfigStore(context);  // this install's policy (none yet), not an earlier test's
        Robolectric.setupContentProvider(ZDetectionProvider.class, ZDetectionProvider.getAuthority(context));
    }

    @Test
    public void storedThreatReadsBackAndLeavesActiveListWhenMitigated() {
        ZipsInternal.zEventReportAttack report = ZipsInternal.zEventReportAttack.newBuilder()
                .setExternalThreat(ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ARP_MITM)
                        .setNetworkThreat(ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder().setAttackerIp("10.0.0.9")))
                .build();
        Threat threat = Threat.create(context, report);
        InstanceHolder.getInstance().withContext(context).put(ZDetectionProvider.getThreatsUri(context), threat);

        Threat stored = ThreatUtil.getThreat(context, threat.getThreatUUID());
        assertEquals(ThreatType.ARP_MITM, stored.getThreatType());
        assertEquals(ThreatSeverity.CRITICAL, stored.getThreatSeverity());
        assertEquals(ThreatCategory.NETWORK, stored.getThreatCategory());
        assertEquals("10.0.0.9", stored.getAttackerIP());
        assertFalse(TextUtils.isEmpty(stored.getHumanThreatSummary()));
        assertEquals(1, ThreatUtil.getAllActiveThreats().size());

        stored.setMitigated(context);
        assertTrue(ThreatUtil.getAllActiveThreats().isEmpty());
        assertTrue(ThreatUtil.getThreat(context, threat.getThreatUUID()).isMitigated());
    }

    @Test
    public void settingsRefuseAValueTheEngineDoesNotKnow() {
        Uri uri = ZDetectionProvider.getSettingsUri(context).buildUpon().appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()).build();
        ContentValues values = new ContentValues();
        values.put("value", 99);
        try {
            context.getContentResolver().update(uri, values, null, null);
            fail("an unknown engine state was accepted");
        } catch (RuntimeException expected) {
            // refused
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("value")));
        }
    }
}
