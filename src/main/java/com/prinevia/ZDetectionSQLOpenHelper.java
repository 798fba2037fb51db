/*
 * Opens the zdetection.db SQLite database at schema version 7, over models registered with
 * InstanceHolder in a static block. On first creation it builds the registered tables, adds a
 * unique bssid index on WifiWhitelist and seeds six default configs. On upgrade it upgrades the
 * tables and adds two unique indexes when the old version is below 3. A downgrade throws; both
 * database getters catch that SQLiteException, delete the file and open again, so a file from a
 * higher version is replaced by a fresh one. A corruption handler deletes a damaged file and
 * resets related stats.
 */
package com.prinevia;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.cloud.CloudManager;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.SelfSignedCertAddress;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ZDetectionSQLOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing databases. A stored version above it reaches
     * onDowngrade, which throws.
     */
    private static final int VERSION = 7;
    private static final String DATABASE_NAME = "zdetection.db";

    // Deletes the database file when it is reported as corrupted
    private static final CorruptionHandler corruptionHandler = new CorruptionHandler();

    /**
     * Set in the constructor from the context. Both getters delete this file after an open
     * failure.
     */
    private File databaseFile;

    static {
        // Runs once when the class is initialised, before a constructor or ensureLoaded call
        // completes, so the models are registered before onCreate calls createTables.
        InstanceHolder.getInstance().register(WifiWhitelist.class);
        InstanceHolder.getInstance().register(ZConfig.class);
        InstanceHolder.getInstance().register(Threat.class);
        InstanceHolder.getInstance().register(WifiConnection.class);
        InstanceHolder.getInstance().register(SelfSignedCertAddress.class);
    }

    public ZDetectionSQLOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, VERSION, corruptionHandler);

        databaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    // Calling this only forces class initialization, which registers the models.
    public static void ensureLoaded() {
    }

    private static void log(final String s) {
        Logger.logInfo("ZDetectionSQLOpenHelper: " + s);
    }

    /**
     * Each put uses InstanceHolder bound to the given db. This matters inside onCreate, where
     * calling the helper's own getters again would fail as a recursive open.
     */
    public void seedDefaultConfigs(SQLiteDatabase db){
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_MODIFIED_FROM, 0));
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_ENGINE_STATE, 1));
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_DETAIL, 0));
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.POLLING_INTERVAL, 1800));
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.REMOTE_EVENT_SEVERITY, 1));
        InstanceHolder.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_SEVERITY, 1));
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        log("getReadableDatabase()");
        // Any SQLiteException is handled this way, not only the one onDowngrade throws. The file
        // is deleted and opened once more, and a second failure propagates to the caller.
        try {
            return super.getReadableDatabase();
        } catch(SQLiteException e) {
            log("\tCaught: " + e);
            log("\tFile: " + databaseFile.getAbsolutePath());
            log("\tDeleted the DB due to the db downgrade: " + databaseFile.delete());
        }
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        log("getWritableDatabase()");
        try {
            // Same recovery as getReadableDatabase: delete the file on SQLiteException and retry
            // once, with no catch around the retry.
            return super.getWritableDatabase();
        } catch(SQLiteException e) {
            log("\tCaught: " + e);
            log("\tFile: " + databaseFile.getAbsolutePath());
            log("\tDeleted the DB due to the onDownGradeFailedException(): "+databaseFile.delete());
        }
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        InstanceHolder.getInstance().withDatabase(db).createTables();
        // onUpgrade builds the same index for databases older than version 3, so both paths leave
        // bssid unique in WifiWhitelist.
        db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
        // Create default configurations
        seedDefaultConfigs(db);

        log("Created database tables");
    }

    @Override
    public final void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        log("onDowngrade(" + oldVersion + "," + newVersion + ")");
        // This throw leaves the open call and reaches the catch in getReadableDatabase or
        // getWritableDatabase, which deletes the file.
        throw new SQLiteException("Downgrade Exception");
    }
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        log("Upgrading database from:" + oldVersion + "to: " + newVersion);
        // Tables are upgraded on every upgrade. For example, 2 to 7 also adds both indexes, while
        // 4 to 7 only upgrades tables.
        InstanceHolder.getInstance().withDatabase(db).upgradeTables();
        if(oldVersion < 3){
            db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
            db.execSQL("create unique index unique_app on AppWhitelist(packagename);");
        }
    }

    private static class CorruptionHandler implements DatabaseErrorHandler {

        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            // A null database is only logged; no file is deleted and no stats change.
            log("onCorruption("+(dbObj != null ? dbObj.getPath() : "")+")");
            if (dbObj != null) {
                // A failed close is ignored, so the delete below is still attempted.
                try {
                    // Try to close the database
                    dbObj.close();
                } catch (SQLiteException ignore) {
                    // Ignore
                }
                // Delete the corrupted database to start over.
                boolean deleted = new File(dbObj.getPath()).delete();
                // Only a successful delete resets the two malware stats to 0 and asks CloudManager
                // to schedule a stop 60 seconds (60000 ms) later.
                if (deleted) {
                    StatsStore.setLongStat("STAT_MALWARE_DATE", 0L);
                    StatsStore.setLongStat("STAT_MALWARE_START", 0L);
                    CloudManager.getInstance().scheduleStop(TimeUnit.SECONDS.toMillis(60L));
                }
                log("\tdeleted="+deleted);
            }
        }
    }

}
