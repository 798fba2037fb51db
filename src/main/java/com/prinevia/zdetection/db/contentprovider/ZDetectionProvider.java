package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.DatabaseCompartment;
import com.prinevia.InstanceHolder;
import com.prinevia.ZDetectionSQLOpenHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.net.ForensicJsonCodec;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public class ZDetectionProvider extends ContentProvider {

    static {
        ZDetectionSQLOpenHelper.ensureLoaded();
    }

    private static final int SETTINGS_URI = 1;
    private static final int SETTINGS_NAME_URI = 2;
    private static final int WIFI_WHITELIST_URI = 5;
    private static final int WIFI_WHITELIST_BSSID_URI = 6;
    private static final int THREATS_URI = 7;
    private static final int THREATS_ID_URI = 8;
    private static final int THREATS_UUID_URI = 9;
    private static final int SETTINGS_URI_INTERNAL_UPDATE = 10;
    private static final int THREATS_URI_NETWORK = 11;
    private static final int THREATS_URI_DEVICE = 12;
    private static final int THREATS_URI_APPS = 13;
    private static final int WIFI_CONNECTION_URI = 14;
    private static final int WIFI_CONNECTION_BSSID_URI = 15;
    private static final int THREATS_URI_TYPE = 16; // matches threats by their threatInternalId

    /**
     * Used by the {@link ZDetectionProvider} to convert from an {@link Uri} to a path name.
     */
    private UriMatcher uriMatcher;

    /**
     * Used to interface between the sqlite db and the {@link ZDetectionProvider}.
     */
    ZDetectionSQLOpenHelper dbHelper;

    /**
     * Deletes items from the db based on the query sent to the db.
     *
     * @param uri           Provides the criteria for deletion
     * @param selection     Only used when deleting from the {@link #WIFI_WHITELIST_URI}
     * @param selectionArgs Only used when deleting from the {@link #WIFI_WHITELIST_URI}
     * @return the number of items deleted
     */
    private long deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        log("start: deleteInternal: " + uri);
        int delete = 0;
        switch (uriMatcher.match(uri)) {
            case WIFI_WHITELIST_BSSID_URI:
                delete = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).delete(WifiWhitelist.class, "bssid = ?", uri.getPathSegments().get(1));
                break;
            case WIFI_WHITELIST_URI:
                delete = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).delete(WifiWhitelist.class, selection, selectionArgs);
                break;
            case THREATS_URI: {
                if (uri.getPathSegments().size() == 1) {
                    log("Deleting all threats...");
                    QueryResultIterable<Threat> it = null;
                    try {
                        it = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).query(Threat.class).query();
                        for (Threat threat : it) {
                            delete++;
                            InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).delete(threat);
                        }
                    } finally {
                        if (it != null) {
                            it.close();
                        }
                    }
                    log("Deleted: " + delete);
                } else {
                    throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");
                }
                break;
            }
            default:
                throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + uriMatcher.match(uri));
        }
        log("end: deleteInternal: " + uri);
        return delete;
    }

    /**
     * Finds all items from the db
     *
     * @param uri           Used to filter
     * @param projection    Not used
     * @param selection     Used to filter
     * @param selectionArgs Used to filter
     * @param sortOrder     Not used
     * @return a cursor of the data
     */
    public Cursor queryInternal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        log("start: internal_query: " + uri);

        int match = uriMatcher.match(uri);
        switch (match) {
            case SETTINGS_URI: {
                log("end: internal_query: " + uri);
                return InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class).getCursor();
            }
            case SETTINGS_NAME_URI: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class);
                query.withSelection("key = ?", uri.getPathSegments().get(1));
                return query.getCursor();
            }
            case WIFI_WHITELIST_URI: {
                log("end: internal_query: " + uri);
                return InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class).getCursor();
            }
            case WIFI_WHITELIST_BSSID_URI: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class);
                query.withSelection("bssid = ?", uri.getPathSegments().get(1));
                return query.getCursor();
            }
            case WIFI_CONNECTION_BSSID_URI: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(WifiConnection.class);
                query.withSelection("bssid = ?", uri.getPathSegments().get(2));
                query.orderBy("connectTime DESC");
                return query.getCursor();
            }
            case THREATS_URI: {
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                final Collection<Integer> trackingIds = ZDetection2.getConfigStore().getHiddenThreatTypeIds();
                boolean mustNegate = trackingIds.size() > 0;
                StringBuilder filter = new StringBuilder();
                if (mustNegate) {
                    final String excludeThreats = "threatInternalId NOT IN (" + TextUtils.join(",", trackingIds) + ")";
                    filter.append(excludeThreats);
                }
                if (!TextUtils.isEmpty(selection)) {
                    validateSelection(selection);
                    if (mustNegate) {
                        filter.append(" AND ");
                    }
                    filter.append("(").append(selection).append(")");
                }
                String filterString = filter.toString();
                if (!TextUtils.isEmpty(filterString)) {
                    query.withSelection(filterString, selectionArgs);
                }
                log("end: internal_query: " + uri);
                query.orderBy("mitigated, threatTime DESC");
                final Cursor cursor = query.getCursor();
                return new ForensicJsonCodec(cursor);
            }
            case THREATS_URI_APPS:
            case THREATS_URI_NETWORK:
            case THREATS_URI_DEVICE: {

                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                Set<Integer> mSet = new HashSet<>();
                for (ThreatType threatType : ThreatType.values()) {
                    boolean addIt = false;
                    if (match == THREATS_URI_NETWORK && threatType.getThreatCategory() == ThreatCategory.NETWORK) {
                        addIt = true;
                    }
                    if (match == THREATS_URI_APPS && threatType.getThreatCategory() == ThreatCategory.APPLICATION) {
                        addIt = true;
                    }
                    if (match == THREATS_URI_DEVICE && threatType.getThreatCategory() == ThreatCategory.DEVICE) {
                        addIt = true;
                    }
                    if (addIt) {
                        mSet.add(threatType.getValue());
                    }
                }
                mSet.removeAll(ZDetection2.getConfigStore().getHiddenThreatTypeIds());

                StringBuilder filter = new StringBuilder();
                String excludeThreats = "threatInternalId  IN (" + TextUtils.join(",", mSet) + ")";
                filter.append(excludeThreats);

                if (!TextUtils.isEmpty(selection)) {
                    validateSelection(selection);
                    filter.append(" AND ");
                    filter.append("(").append(selection).append(")");
                }
                log("\t6");
                query.withSelection(filter.toString(), selectionArgs);
                log("end: internal_query: " + uri);
                query.orderBy("mitigated, threatTime DESC");
                Cursor curs = query.getCursor();
                return new ForensicJsonCodec(curs);
            }
            case THREATS_ID_URI: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                query.withSelection("_id = ?", uri.getPathSegments().get(2));
                final Cursor cursor = query.getCursor();
                return new ForensicJsonCodec(cursor);
            }
            case THREATS_UUID_URI: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                query.withSelection("threatUUID = ?", uri.getPathSegments().get(2));
                final Cursor cursor = query.getCursor();
                return new ForensicJsonCodec(cursor);
            }
            case THREATS_URI_TYPE: {
                log("end: internal_query: " + uri);
                DatabaseCompartment.QueryBuilder query = InstanceHolder.getInstance().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                query.withSelection("threatInternalId = ?", uri.getPathSegments().get(2));
                final Cursor cursor = query.getCursor();
                return new ForensicJsonCodec(cursor);
            }
            default:
                throw new RuntimeException("Unknown URI");
        }
    }

    /**
     * Insert an item into the db.
     *
     * @param uri   Indicates what type to insert into.
     * @param value The data to add to the db.
     * @return The {@link Uri} for the item added.
     */
    private Uri insertInternal(Uri uri, ContentValues value) {
        log("start: insertInternal");
        long id;
        switch (uriMatcher.match(uri)) {
            case WIFI_WHITELIST_URI:
            case WIFI_WHITELIST_BSSID_URI:
                id = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).put(WifiWhitelist.class, value);
                log("end: insertInternal");
                return Uri.parse(getWifiWhitelistUri(getContext()) + "/" + value.getAsString("bssid"));
            case THREATS_URI:
            case THREATS_ID_URI:
            case THREATS_UUID_URI:
            case THREATS_URI_TYPE:
                String forensicJSON = value.getAsString("threatForensicJSON");
                forensicJSON = ForensicJsonCodec.encode(forensicJSON);
                value.put("threatForensicJSON", forensicJSON);
                id = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).put(Threat.class, value);
                log("end: insertInternal");
                return Uri.parse(getThreatsUri(getContext()) + "/id/" + id);
            case SETTINGS_URI_INTERNAL_UPDATE:
                // nothing is written here; listeners are notified through the returned Uri
                log("end: insertInternal");
                return getSettingsUpdateUri(getContext());
            case WIFI_CONNECTION_URI:
                InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).put(WifiConnection.class, value);
                log("end: insertInternal");
                return Uri.parse(getWifiUri(getContext()) + "/bssid/" + value.getAsString("bssid"));
            default:
                throw new RuntimeException("Uri " + uri + " does not allow inserts");
        }
    }

    /**
     * Update the db based on the given parameters.
     *
     * @param uri           Used to determine what to update.
     * @param values        The data to update.
     * @param selection     Which rows to update if using {@link #WIFI_WHITELIST_BSSID_URI} or {@link #WIFI_CONNECTION_URI}.
     * @param selectionArgs Which rows to update if using {@link #WIFI_WHITELIST_BSSID_URI} or {@link #WIFI_CONNECTION_URI}.
     * @return The rows affected.
     */
    private long updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        log("start: updateInternal: " + uri);
        int update = 0;
        switch (uriMatcher.match(uri)) {
            case SETTINGS_NAME_URI: {
                log("updateInternal: pathsegment" + uri.getPathSegments().get(1));
                checkSettingValue((uri.getPathSegments().get(1)), values.getAsInteger("value"));

                // Special case the engine state
                if (uri.getPathSegments().get(1).equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
                    ContentValues modified = new ContentValues();
                    modified.put("value", 1);
                    log("Update detection modified from rows" + InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, modified, "key = ?", ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()));
                }

                log("end: updateInternal: " + uri);
                update = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, values, "key = ?", uri.getPathSegments().get(1));
                break;
            }
            case WIFI_WHITELIST_BSSID_URI: {
                log("end: updateInternal: " + uri);
                update = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).update(WifiWhitelist.class, values, selection, selectionArgs);
                break;
            }
            case THREATS_UUID_URI: {
                log("end: updateInternal: " + uri);
                String uuid = uri.getPathSegments().get(2);
                update = dbHelper.getWritableDatabase().update("Threat", values, "threatUUID = ?", new String[]{uuid});
                break;
            }
            case WIFI_CONNECTION_URI: {
                log("end: updateInternal: " + uri);
                update = InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).update(WifiConnection.class, values, selection, selectionArgs);
                break;
            }
            default:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
        }
        return update;
    }

    /**
     * Fails when the given setting is the one being checked and its value could not be parsed.
     *
     * @param confByName The setting being updated.
     * @param value      The setting this check applies to.
     * @param actual     The parsed value, null if the value is invalid.
     */
    private void validateSettingPair(ZConfigs confByName, ZConfigs value, Enum<?> actual) {
        if (confByName == value && actual == null) {
            throw new RuntimeException("Invalid settings value for key:" + confByName);
        }
    }

    /**
     * Ensures the given selection is a complete expression on its own, so it can be combined
     * with the provider's own filter without changing how that filter is applied.
     *
     * @param selection The selection supplied with the query.
     */
    private void validateSelection(String selection) {
        dbHelper.getReadableDatabase().compileStatement("SELECT 1 FROM Threat WHERE " + selection).close();
    }

    /**
     * Get which directory to get content from based on the given {@link Uri}.
     *
     * @param uri The uri to find the path for.
     * @return The {@link Uri} to notify listeners about.
     */
    private Uri getNotifyUri(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case WIFI_WHITELIST_URI:
            case WIFI_WHITELIST_BSSID_URI:
                return getWifiWhitelistUri(getContext());
            case SETTINGS_URI_INTERNAL_UPDATE:
            case SETTINGS_NAME_URI:
            case SETTINGS_URI:
                return getSettingsUri(getContext());
            case THREATS_URI:
            case THREATS_ID_URI:
            case THREATS_UUID_URI:
            case THREATS_URI_TYPE:
                return getThreatsUri(getContext());
            case WIFI_CONNECTION_BSSID_URI:
            case WIFI_CONNECTION_URI:
                return getWifiUri(getContext());
            default:
                return getBaseUri(getContext());
        }
    }

    /**
     * Returns the authority of the content provider.
     */
    public static String getAuthority(Context context) {
        try {
            return context.getPackageName() + ".zdetection.provider";
        } catch (Exception e) {
            Logger.logInfoException("Can't get current package name", e);
            return "com.prinevia.zdetection.zdetection.provider";
        }
    }

    private void touch() {
    }

    void log(final String str) {
        Logger.logInfo("ZDetectionProvider(" + Thread.currentThread().getName() + "): " + str);
    }

    /**
     * Deletes all the items from the db that match the selection if using {@link #WIFI_WHITELIST_URI}.
     *
     * @param uri           The {@link Uri} used to filter.
     * @param selection     Used to filter if using {@link #WIFI_WHITELIST_URI}
     * @param selectionArgs used to filter if using {@link #WIFI_WHITELIST_URI}
     * @return number of rows affected
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        touch();
        log("start: delete: " + uri);
        int ret = (int) deleteInternal(uri, selection, selectionArgs);
        notifyListeners(getNotifyUri(uri));
        log("end: delete: " + uri);
        return ret;
    }

    /**
     * Get the type for each corresponding {@link Uri}
     *
     * @param uri The {@link Uri} to get the type of.
     * @return the MIME type of the uri supplied in {@link #uriMatcher}s path name.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SETTINGS_URI:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.settings";
            case SETTINGS_NAME_URI:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.settings";
            case SETTINGS_URI_INTERNAL_UPDATE:
                break;
            case WIFI_WHITELIST_URI:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case WIFI_WHITELIST_BSSID_URI:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case THREATS_URI:
            case THREATS_URI_TYPE:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case THREATS_ID_URI:
            case THREATS_UUID_URI:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
            case WIFI_CONNECTION_BSSID_URI:
            case WIFI_CONNECTION_URI:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
            default:
                break;
        }
        return null;
    }

    /**
     * Inserts the value into the db based on the {@link Uri}.
     *
     * @param uri   Used to find the type to insert.
     * @param value The data ot insert.
     * @return The {@link Uri} for the item added.
     */
    @Override
    public Uri insert(Uri uri, ContentValues value) {
        log("start: insert: " + uri);
        touch();
        try {
            Uri ret = insertInternal(uri, value);
            notifyListeners(getNotifyUri(uri));
            log("end: insert: " + uri);
            return ret;
        } catch (SQLiteConstraintException sqe) {
            Logger.logInfoException("Error trying to insert duplicate, ignoring...", sqe);
        }
        log("end: insert: " + uri);
        return null;
    }

    /**
     * Sets up the {@link Uri} matching and the db helper of the {@link ZDetectionProvider}.
     *
     * @return always true.
     */
    @Override
    public boolean onCreate() {
        log("start: onCreate");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(getContext()), "settings", SETTINGS_URI);
        uriMatcher.addURI(getAuthority(getContext()), "settings/*", SETTINGS_NAME_URI);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist", WIFI_WHITELIST_URI);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist/*", WIFI_WHITELIST_BSSID_URI);
        uriMatcher.addURI(getAuthority(getContext()), "threats", THREATS_URI);
        uriMatcher.addURI(getAuthority(getContext()), "threats/id/*", THREATS_ID_URI);
        uriMatcher.addURI(getAuthority(getContext()), "threats/uuid/*", THREATS_UUID_URI);
        uriMatcher.addURI(getAuthority(getContext()), "threats/type/*", THREATS_URI_TYPE);
        uriMatcher.addURI(getAuthority(getContext()), "settings_update_internal", SETTINGS_URI_INTERNAL_UPDATE);
        uriMatcher.addURI(getAuthority(getContext()), "threats/network", THREATS_URI_NETWORK);
        uriMatcher.addURI(getAuthority(getContext()), "threats/apps", THREATS_URI_APPS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/device", THREATS_URI_DEVICE);
        uriMatcher.addURI(getAuthority(getContext()), "wifi", WIFI_CONNECTION_URI);
        uriMatcher.addURI(getAuthority(getContext()), "wifi/bssid/*", WIFI_CONNECTION_BSSID_URI);

        dbHelper = new ZDetectionSQLOpenHelper(getContext());
        log("end: onCreate");
        return true;
    }


    /**
     * Query the db with the given parameters.
     *
     * @param uri           The {@link Uri} used to filter.
     * @param projection    Not used.
     * @param selection     Used to filter
     * @param selectionArgs Used to filter
     * @param sortOrder     Not used.
     * @return The {@link Cursor} used to navigate through the result if any.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        log("start: query: " + uri);
        touch();
        Cursor ret = queryInternal(uri, projection, selection, selectionArgs, sortOrder);
        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), getNotifyUri(uri));
        }
        log("end: query: " + uri);
        return ret;
    }

    /**
     * Update the db based on the given parameters
     *
     * @param uri           The {@link Uri} used to filter
     * @param values        The data to update
     * @param selection     Used to filter
     * @param selectionArgs Used to filter
     * @return the number of affected rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        touch();
        log("start: update: " + uri);
        int ret = (int) updateInternal(uri, values, selection, selectionArgs);
        notifyListeners(getNotifyUri(uri));
        log("end: update: " + uri);
        return ret;
    }

    /**
     * Validate the value set on the {@link ZConfig}
     *
     * @param key   The get to validate against
     * @param value The actual wrapped value
     */
    private void checkSettingValue(String key, int value) {
        ZConfigs confByName = null;
        for (ZConfigs conf : ZConfigs.values()) {
            if (conf.getTextKey().equals(key)) {
                confByName = conf;
            }
        }
        if (confByName == null) {
            throw new RuntimeException("Invalid settings key: " + key);
        }

        validateSettingPair(confByName, ZConfigs.DETECTION_ENGINE_STATE, ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(value));
        validateSettingPair(confByName, ZConfigs.DETECTION_MODIFIED_FROM, ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(value));
        validateSettingPair(confByName, ZConfigs.LOCAL_EVENT_DETAIL, ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(value));
        validateSettingPair(confByName, ZConfigs.LOCAL_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
        validateSettingPair(confByName, ZConfigs.REMOTE_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
    }

    /**
     * @param context The context to get the package for.
     * @return Returns a {@link Uri} based on the {@link #getAuthority(Context)}.
     */
    public static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + getAuthority(context));
    }

    /**
     * Sends the current settings to ZIPS native on a new thread.
     */
    private void sendSettingsToNative() {
        new Thread(new AppSettingsPusher(this)).start();
    }

    /**
     * Notify the listeners that there is a change of content.
     *
     * @param notifyUri the Uri of the change.
     */
    private void notifyListeners(Uri notifyUri) {
        log("Start: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
        getContext().getContentResolver().notifyChange(notifyUri, null);
        if (notifyUri.equals(getSettingsUri(getContext())) || notifyUri.equals(getAppWhitelistUri(getContext())) || notifyUri.equals(getWifiWhitelistUri(getContext()))) {
            try {
                sendSettingsToNative();
            } catch (Exception e) {
                Logger.logErrorException("Error sending content settings to native - invalid setting has been set in content provider", e);
                Logger.logWarning("Resetting content provider to default settings");
                // clear all settings
                InstanceHolder.getInstance().withDatabase(dbHelper.getWritableDatabase()).delete(ZConfig.class, null);
                dbHelper.seedDefaultConfigs(dbHelper.getWritableDatabase());
                try {
                    sendSettingsToNative();
                } catch (Exception e2) {
                    Logger.logErrorException("Error sending content settings to native - reset settings failed", e2);
                }
            }
        }
        log("End: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #SETTINGS_URI}.
     */
    public static Uri getSettingsUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/settings");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #SETTINGS_URI_INTERNAL_UPDATE}.
     */
    public static Uri getSettingsUpdateUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/settings_update_internal");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #THREATS_URI}.
     */
    public static Uri getThreatsUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #THREATS_URI_APPS}.
     */
    public static Uri getThreatAppsUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/apps");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #THREATS_URI_TYPE}.
     */
    public static Uri getThreatTypeUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/type");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #THREATS_URI_DEVICE}.
     */
    public static Uri getThreatDeviceUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/device");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} based on the {@link #THREATS_URI_NETWORK}.
     */
    public static Uri getThreatNetworkUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/network");
    }

    /**
     * @param context The context for getting the package.
     * @return A {@link Uri} for the app whitelist.
     */
    public static Uri getAppWhitelistUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/appwhitelist");
    }

    /**
     * @param context The {@link Context} used to retrieve the app's name.
     * @return A {@link Uri} based on the {@link #WIFI_WHITELIST_URI}.
     */
    public static Uri getWifiWhitelistUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/wifiwhitelist");
    }

    /**
     * @param context The {@link Context} used to retrieve the application name.
     * @return A {@link Uri} based on the {@link #WIFI_CONNECTION_URI}.
     */
    public static Uri getWifiUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/wifi");
    }
}
