/*
 * Keeps the app's data in one SQLite file through a single shared helper, with eleven tables built
 * in onCreate. Each public method opens the database through the helper and closes its own cursor
 * with try-with-resources. Most models are mapped to and from ContentValues one column at a time.
 * Events, drivers and carriers are also stored whole as Gson JSON in a data column. Some tables
 * are keyed by a local AUTOINCREMENT id. Others are keyed by an id from the model and written with
 * replace-on-conflict, so storing the same id again overwrites that row.
 */
package dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Asset;
import modelClasses.Driver;
import modelClasses.DriverAcum;
import modelClasses.HosClient;
import modelClasses.ELD;
import modelClasses.Notification;
import modelClasses.Schedule;
import modelClasses.Transfer;
import modelClasses.document.Document;
import modelClasses.event.Event;

/**
 * The app's local database.
 */
public class MySQLClass extends SQLiteOpenHelper {

    /**
     * The file name under the app's database directory; changing it makes the helper build a new,
     * empty database.
     */
    private static final String DATABASE_NAME = "hos.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a fresh file gets
     * onCreate, and a higher number on an existing file gets onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DOCUMENT = "table_document";
    private static final String TABLE_NOTIFICATION = "notification";
    private static final String TABLE_TRANSFER = "transfer";
    private static final String TABLE_ELD = "eld";
    private static final String TABLE_DRIVER_ACUM = "driver_acum";
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_HEADER = "header";
    private static final String TABLE_SCHEDULE = "schedule";
    private static final String TABLE_ASSET = "asset";
    private static final String TABLE_DRIVER = "driver";
    private static final String TABLE_HOS_CLIENT = "hos_client";

    /**
     * Set once by getInstance and then shared by every caller.
     */
    private static MySQLClass instance;

    /**
     * Synchronized so two threads calling at once cannot build two helpers on the same file; the
     * application context keeps the helper from holding on to an Activity.
     */
    public static synchronized MySQLClass getInstance(Context context) {
        if (instance == null) {
            instance = new MySQLClass(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so the only way in is getInstance.
     */
    private MySQLClass(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; tables added here later reach only new
     * installs, since existing files go through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DOCUMENT + " (documentId INTEGER PRIMARY KEY AUTOINCREMENT, hosDocumentId INTEGER,"
                + " hosDriverId INTEGER, description TEXT, filePath TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " (notificationId INTEGER PRIMARY KEY AUTOINCREMENT, hosDriverId INTEGER,"
                + " title TEXT, message TEXT, date TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_TRANSFER + " (transferId INTEGER PRIMARY KEY AUTOINCREMENT, hosDriverId INTEGER,"
                + " data TEXT, task INTEGER, motive INTEGER, mobileId TEXT, version TEXT, timestamp INTEGER)");
        // eldId has no AUTOINCREMENT because AddEld always writes id 1, which keeps this table to
        // one row.
        db.execSQL("CREATE TABLE " + TABLE_ELD + " (eldId INTEGER PRIMARY KEY, deviceAddress TEXT, deviceName TEXT,"
                + " forceECMLinkConnection INTEGER, configured INTEGER, lastSequenceId INTEGER, language TEXT)");
        // One row per driver, keyed by the driver's id, so AddDriverAcum overwrites that driver's
        // earlier value.
        db.execSQL("CREATE TABLE " + TABLE_DRIVER_ACUM + " (hosDriverId INTEGER PRIMARY KEY, cycleStartTimestamp INTEGER)");
        // The typed columns serve selection and sorting in GetEvents; the data column holds the
        // whole event as JSON.
        db.execSQL("CREATE TABLE " + TABLE_EVENT + " (eventId INTEGER PRIMARY KEY AUTOINCREMENT, hosDriverId INTEGER,"
                + " mobileId TEXT, timestamp INTEGER, eventType INTEGER, eventCode INTEGER, malfunctionDiagnosticCode TEXT,"
                + " origin INTEGER, status INTEGER, newDriverStatus TEXT, tractorNumber TEXT, vin TEXT, data TEXT)");
        // Keyed by the carrier's id, so AddHosClient replaces rather than duplicates.
        db.execSQL("CREATE TABLE " + TABLE_HOS_CLIENT + " (hosClientId INTEGER PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_HEADER + " (hosHeaderId INTEGER PRIMARY KEY, hosDriverId INTEGER, type INTEGER,"
                + " timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE + " (scheduleId INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " status INTEGER, startTimestamp INTEGER, lastTimestamp INTEGER, data TEXT, description TEXT)");
        // Keyed by the driver's id; AddDriver replaces an existing row with the same id.
        db.execSQL("CREATE TABLE " + TABLE_DRIVER + " (hosDriverId INTEGER PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ASSET + " (hosAssetId INTEGER PRIMARY KEY, hosHomeBaseId INTEGER,"
                + " tractorNumber TEXT, ecmAddress TEXT, timestamp INTEGER)");
    }

    /**
     * Empty, so a raised DATABASE_VERSION leaves the existing tables and columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Removes every row but keeps the table and its schema; a name that is not a table makes
     * SQLite throw.
     */
    public void DeleteTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    //region Documents

    private static ContentValues documentValues(Document document) {
        // documentId is left out, so an insert gets a new AUTOINCREMENT id and an update keeps the
        // row's own id.
        ContentValues values = new ContentValues();
        values.put("hosDocumentId", document.getHosDocumentId());
        values.put("hosDriverId", document.getHosDriverId());
        values.put("description", document.getDescription());
        values.put("filePath", document.getFilePath());
        values.put("timestamp", document.getTimestamp());
        return values;
    }

    /**
     * Reads the row the cursor is on; getColumnIndexOrThrow throws IllegalArgumentException if a
     * column is missing.
     */
    private static Document readDocument(Cursor cursor) {
        Document document = new Document();
        document.setDocumentId(cursor.getInt(cursor.getColumnIndexOrThrow("documentId")));
        document.setHosDocumentId(cursor.getInt(cursor.getColumnIndexOrThrow("hosDocumentId")));
        document.setHosDriverId(cursor.getInt(cursor.getColumnIndexOrThrow("hosDriverId")));
        document.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        document.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
        document.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        return document;
    }

    /**
     * A null selection returns all rows and a null limit returns them all; the cursor is closed
     * even if reading a row throws.
     */
    private List<Document> queryDocuments(String selection, String[] args, String orderBy, String limit) {
        List<Document> documents = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_DOCUMENT, null, selection, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                documents.add(readDocument(cursor));
            }
        }
        return documents;
    }

    /**
     * The limit "1" fetches at most one row; returns null when nothing matches.
     */
    private Document queryDocument(String selection, String[] args, String orderBy) {
        List<Document> documents = queryDocuments(selection, args, orderBy, "1");
        return documents.isEmpty() ? null : documents.get(0);
    }

    /** Returns the new document's local id. */
    public int AddDocument(Document document) {
        // insertOrThrow throws on failure instead of returning -1; the long row id is cast to int.
        return (int) getWritableDatabase().insertOrThrow(TABLE_DOCUMENT, null, documentValues(document));
    }

    public void DeleteDocument(int hosDocumentId) {
        // Removes every row with that id; no match deletes nothing and does not throw.
        getWritableDatabase().delete(TABLE_DOCUMENT, "hosDocumentId = ?", new String[]{String.valueOf(hosDocumentId)});
    }

    public void DeleteDocumentByLocalId(int documentId) {
        getWritableDatabase().delete(TABLE_DOCUMENT, "documentId = ?", new String[]{String.valueOf(documentId)});
    }

    public void DeleteDocumentByDriverId(int hosDriverId) {
        getWritableDatabase().delete(TABLE_DOCUMENT, "hosDriverId = ?", new String[]{String.valueOf(hosDriverId)});
    }

    /**
     * hosDocumentId is not unique in the schema, so with duplicates this returns whichever row
     * SQLite yields first.
     */
    public Document GetDocumentById(int hosDocumentId) {
        return queryDocument("hosDocumentId = ?", new String[]{String.valueOf(hosDocumentId)}, null);
    }

    public Document GetDocumentByLocalId(int documentId) {
        return queryDocument("documentId = ?", new String[]{String.valueOf(documentId)}, null);
    }

    /**
     * Anything but exactly "DESC" gives ascending, e.g. "desc" or null both sort ASC; only these
     * two fixed strings reach the SQL.
     */
    private static String byDate(String order) {
        return "timestamp " + ("DESC".equals(order) ? "DESC" : "ASC");
    }

    /** All documents by date, in the given order ("ASC" or "DESC"). */
    public List<Document> GetDocuments(String order) {
        return queryDocuments(null, null, byDate(order), null);
    }

    public List<Document> GetDocumentsByDriver(int hosDriverId, String order) {
        return queryDocuments("hosDriverId = ?", new String[]{String.valueOf(hosDriverId)},
                byDate(order), null);
    }

    /** The document added last. */
    public Document GetLastDocument() {
        // AUTOINCREMENT ids only grow, so the highest documentId is the most recent insert.
        return queryDocument(null, null, "documentId DESC");
    }

    /** Updates the document with the same local id. */
    public void UpdateDocument(Document document) {
        // A document whose local id is in no row updates nothing.
        getWritableDatabase().update(TABLE_DOCUMENT, documentValues(document), "documentId = ?",
                new String[]{String.valueOf(document.getDocumentId())});
    }

    /** Updates the document with the same HOS id. */
    public void UpdateDocumentByHOSDocumentId(Document document) {
        // Every row with this hosDocumentId receives the same values.
        getWritableDatabase().update(TABLE_DOCUMENT, documentValues(document), "hosDocumentId = ?",
                new String[]{String.valueOf(document.getHosDocumentId())});
    }

    //endregion

    //region Notifications

    public void AddNotification(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("hosDriverId", notification.getHosDriverId());
        values.put("title", notification.getTitle());
        values.put("message", notification.getMessage());
        values.put("date", notification.getDate());
        // Throws on a failed insert; the new row id is not returned.
        getWritableDatabase().insertOrThrow(TABLE_NOTIFICATION, null, values);
    }

    public void DeleteNotificationsByDiverId(int hosDriverId) {
        // Removes all of that driver's notifications.
        getWritableDatabase().delete(TABLE_NOTIFICATION, "hosDriverId = ?", new String[]{String.valueOf(hosDriverId)});
    }

    /** The driver's notifications, newest first. */
    public List<Notification> GetNotifications(int hosDriverId) {
        List<Notification> notifications = new ArrayList<>();
        // date is TEXT, so it sorts as a string; notifications with the same date fall back to the
        // most recently inserted first.
        try (Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATION, null, "hosDriverId = ?",
                new String[]{String.valueOf(hosDriverId)}, null, null, "date DESC, notificationId DESC")) {
            while (cursor.moveToNext()) {
                Notification notification = new Notification();
                notification.setHosDriverId(cursor.getInt(cursor.getColumnIndexOrThrow("hosDriverId")));
                notification.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                notification.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
                notification.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /** How many notifications the driver got on the day ("yyyy-MM-dd"). */
    public int GetNotificationsCount(int hosDriverId, String date) {
        // substr keeps the first ten characters, so a stored date with a time after the day
        // matches the day alone.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NOTIFICATION
                + " WHERE hosDriverId = ? AND substr(date, 1, 10) = ?", new String[]{String.valueOf(hosDriverId), date})) {
            // COUNT(*) yields exactly one row; the 0 fallback covers only a cursor with no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    //endregion

    public void AddTransfer(Transfer transfer) {
        ContentValues values = new ContentValues();
        values.put("hosDriverId", transfer.getHosDriverId());
        values.put("data", transfer.getData());
        values.put("task", transfer.getTask());
        values.put("motive", transfer.getMotive());
        values.put("mobileId", transfer.getMobileId());
        values.put("version", transfer.getVersion());
        values.put("timestamp", transfer.getTimestamp());
        // Throws on a failed insert; transferId comes from AUTOINCREMENT.
        getWritableDatabase().insertOrThrow(TABLE_TRANSFER, null, values);
    }

    /** The queued transfers, oldest first. */
    public List<Transfer> GetTransfers() {
        List<Transfer> transfers = new ArrayList<>();
        // Sorting by the AUTOINCREMENT key gives insertion order.
        try (Cursor cursor = getReadableDatabase().query(TABLE_TRANSFER, null, null, null, null, null, "transferId")) {
            while (cursor.moveToNext()) {
                Transfer transfer = new Transfer();
                transfer.setTransferId(cursor.getInt(cursor.getColumnIndexOrThrow("transferId")));
                transfer.setHosDriverId(cursor.getInt(cursor.getColumnIndexOrThrow("hosDriverId")));
                transfer.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                transfer.setTask(cursor.getInt(cursor.getColumnIndexOrThrow("task")));
                transfer.setMotive(cursor.getInt(cursor.getColumnIndexOrThrow("motive")));
                transfer.setMobileId(cursor.getString(cursor.getColumnIndexOrThrow("mobileId")));
                transfer.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
                transfer.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                transfers.add(transfer);
            }
        }
        return transfers;
    }

    public void DeleteTransfer(int transferId) {
        // Removes one queued transfer by its local key; an unknown id deletes nothing.
        getWritableDatabase().delete(TABLE_TRANSFER, "transferId = ?", new String[]{String.valueOf(transferId)});
    }

    //region Events: the columns the queries use, and the whole event in JSON

    private static ContentValues eventValues(Event event) {
        ContentValues values = new ContentValues();
        values.put("hosDriverId", event.getHosDriverId());
        values.put("mobileId", event.getMobileId());
        values.put("timestamp", event.getTimestamp());
        values.put("eventType", event.getEventType());
        values.put("eventCode", event.getEventCode());
        values.put("malfunctionDiagnosticCode", event.getMalfunctionDiagnosticCode());
        values.put("origin", event.getOrigin());
        values.put("status", event.getStatus());
        values.put("newDriverStatus", event.getNewDriverStatus());
        values.put("tractorNumber", event.getTractorNumber());
        values.put("vin", event.getVin());
        // Serializes the whole event, including the fields copied into columns above, so GetEvents
        // can rebuild it from this column alone.
        values.put("data", new Gson().toJson(event));
        return values;
    }

    /** Returns the new event's local id. */
    public int AddEvent(Event event) {
        // Throws on a failed insert; the long row id is cast to int.
        return (int) getWritableDatabase().insertOrThrow(TABLE_EVENT, null, eventValues(event));
    }

    public void UpdateEvent(Event event) {
        // Rewrites both the columns and the JSON, so the two stay in step for the row with this
        // eventId.
        getWritableDatabase().update(TABLE_EVENT, eventValues(event), "eventId = ?", new String[]{String.valueOf(event.getEventId())});
    }

    /**
     * selection, args, orderBy and limit go straight to SQLiteDatabase.query; null for any of them
     * means no filter, order or limit.
     */
    public List<Event> GetEvents(String selection, String[] args, String orderBy, String limit) {
        List<Event> events = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_EVENT, null, selection, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                // Only the JSON is read back; the typed columns play no part in the returned
                // object.
                Event event = new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("data")), Event.class);
                // The JSON was written before the insert assigned a key, so the row's eventId
                // overrides whatever id it carries.
                event.setEventId(cursor.getInt(cursor.getColumnIndexOrThrow("eventId")));
                events.add(event);
            }
        }
        return events;
    }

    //endregion

    public void AddSchedule(Schedule schedule) {
        ContentValues values = new ContentValues();
        values.put("type", schedule.getType());
        values.put("status", schedule.getStatus());
        values.put("startTimestamp", schedule.getStartTimestamp());
        values.put("lastTimestamp", schedule.getLastTimestamp());
        values.put("data", schedule.getData());
        values.put("description", schedule.getDescription());
        // Throws on a failed insert; scheduleId comes from AUTOINCREMENT.
        getWritableDatabase().insertOrThrow(TABLE_SCHEDULE, null, values);
    }

    public List<Asset> GetAssets(String selection, String[] args, String orderBy) {
        List<Asset> assets = new ArrayList<>();
        // With a null orderBy, rows come back in whatever order SQLite returns them.
        try (Cursor cursor = getReadableDatabase().query(TABLE_ASSET, null, selection, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                Asset asset = new Asset();
                asset.setHosAssetId(cursor.getInt(cursor.getColumnIndexOrThrow("hosAssetId")));
                asset.setHosHomeBaseId(cursor.getInt(cursor.getColumnIndexOrThrow("hosHomeBaseId")));
                asset.setTractorNumber(cursor.getString(cursor.getColumnIndexOrThrow("tractorNumber")));
                asset.setEcmAddress(cursor.getString(cursor.getColumnIndexOrThrow("ecmAddress")));
                asset.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                assets.add(asset);
            }
        }
        return assets;
    }

    /** This device has one ELD record: it replaces the stored one. */
    public void AddEld(ELD eld) {
        ContentValues values = new ContentValues();
        // The fixed key makes every call hit the same row.
        values.put("eldId", 1);
        values.put("deviceAddress", eld.getDeviceAddress());
        values.put("deviceName", eld.getDeviceName());
        values.put("forceECMLinkConnection", eld.getForceECMLinkConnection());
        values.put("configured", eld.getConfigured());
        values.put("lastSequenceId", eld.getLastSequenceId());
        values.put("language", eld.getLanguage());
        // CONFLICT_REPLACE deletes the existing row with eldId 1 and inserts this one, so columns
        // not given here come back null.
        getWritableDatabase().insertWithOnConflict(TABLE_ELD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ELD GetEld() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_ELD, null, null, null, null, null, null)) {
            // Returns null until AddEld has run once.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ELD eld = new ELD();
            eld.setDeviceAddress(cursor.getString(cursor.getColumnIndexOrThrow("deviceAddress")));
            eld.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("deviceName")));
            eld.setForceECMLinkConnection(cursor.getInt(cursor.getColumnIndexOrThrow("forceECMLinkConnection")));
            eld.setConfigured(cursor.getInt(cursor.getColumnIndexOrThrow("configured")));
            // lastSequenceId is read as an int.
            eld.setLastSequenceId(cursor.getInt(cursor.getColumnIndexOrThrow("lastSequenceId")));
            eld.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("language")));
            return eld;
        }
    }

    public DriverAcum GetDriverAcum(int hosDriverId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_DRIVER_ACUM, null, "hosDriverId = ?",
                new String[]{String.valueOf(hosDriverId)}, null, null, null)) {
            // Returns null when the driver has no stored row.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DriverAcum driverAcum = new DriverAcum();
            // Taken from the argument, which matches the selected row's key.
            driverAcum.setHosDriverId(hosDriverId);
            driverAcum.setCycleStartTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("cycleStartTimestamp")));
            return driverAcum;
        }
    }

    /** Stores the driver, replacing the stored one with its HOS id. */
    public void AddDriver(Driver driver) {
        ContentValues values = new ContentValues();
        values.put("hosDriverId", driver.getHosDriverId());
        // The whole driver goes into JSON; hosDriverId is also its own column so the conflict
        // check can find it.
        values.put("data", new Gson().toJson(driver));
        getWritableDatabase().insertWithOnConflict(TABLE_DRIVER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void AddDriverAcum(DriverAcum driverAcum) {
        ContentValues values = new ContentValues();
        values.put("hosDriverId", driverAcum.getHosDriverId());
        values.put("cycleStartTimestamp", driverAcum.getCycleStartTimestamp());
        // Replaces the driver's earlier cycle start, if any.
        getWritableDatabase().insertWithOnConflict(TABLE_DRIVER_ACUM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the carrier, replacing the stored one with its HOS id. */
    public void AddHosClient(HosClient hosClient) {
        ContentValues values = new ContentValues();
        values.put("hosClientId", hosClient.getHosClientId());
        // The whole carrier goes into JSON; hosClientId is also its own column so the conflict
        // check can find it.
        values.put("data", new Gson().toJson(hosClient));
        getWritableDatabase().insertWithOnConflict(TABLE_HOS_CLIENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
