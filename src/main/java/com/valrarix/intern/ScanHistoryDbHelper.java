/*
 * Keeps a per-user history of scan results in one SQLite table. Each row is keyed by an
 * auto-increment id and tied to a user UID. Inserts stamp the current time. getScans returns only
 * the given user's rows, newest first, as ScanItem objects. Deletes are always restricted by UID.
 * Schema version 2 added the image URI column: onCreate builds the full table for new installs,
 * while onUpgrade adds that column to version-1 databases.
 */
package com.valrarix.intern;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanHistoryDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "skelm_scans.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. A new column
     * must therefore be added in both onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_SCANS = "scans";

    private static final String COL_ID = "id";
    private static final String COL_USER_UID = "user_uid";
    private static final String COL_CONTENT = "content";
    private static final String COL_IMAGE_URI = "image_uri";
    private static final String COL_STATUS = "status";
    private static final String COL_RISK_SCORE = "risk_score";
    private static final String COL_CONFIDENCE = "confidence";
    private static final String COL_HEADLINE = "headline";
    private static final String COL_RECOMMENDATION = "recommendation";
    private static final String COL_CREATED_AT = "created_at";

    public ScanHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_SCANS + " (" +
                        COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_USER_UID + " TEXT NOT NULL, " +
                        COL_CONTENT + " TEXT, " +
                        COL_IMAGE_URI + " TEXT, " +
                        COL_STATUS + " TEXT, " +
                        COL_RISK_SCORE + " INTEGER DEFAULT 0, " +
                        COL_CONFIDENCE + " INTEGER DEFAULT 0, " +
                        COL_HEADLINE + " TEXT, " +
                        COL_RECOMMENDATION + " TEXT, " +
                        COL_CREATED_AT + " INTEGER NOT NULL" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any exception from the ALTER is ignored, so opening the database still succeeds, for
        // example when the column already exists.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_SCANS + " ADD COLUMN " + COL_IMAGE_URI + " TEXT");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. One way it fails is a null
     * userUid, which breaks the NOT NULL constraint. created_at is always set here, never taken
     * from the caller.
     */
    public long insertScan(
            String userUid,
            String content,
            String imageUri,
            String status,
            int riskScore,
            int confidence,
            String headline,
            String recommendation
    ) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_USER_UID, userUid);
        values.put(COL_CONTENT, content);
        values.put(COL_IMAGE_URI, imageUri);
        values.put(COL_STATUS, status);
        values.put(COL_RISK_SCORE, riskScore);
        values.put(COL_CONFIDENCE, confidence);
        values.put(COL_HEADLINE, headline);
        values.put(COL_RECOMMENDATION, recommendation);
        values.put(COL_CREATED_AT, System.currentTimeMillis());

        return db.insert(TABLE_SCANS, null, values);
    }

    /**
     * Overload for text-only scans; it stores a null image URI.
     */
    public long insertScan(
            String userUid,
            String content,
            String status,
            int riskScore,
            int confidence,
            String headline,
            String recommendation
    ) {
        return insertScan(
                userUid,
                content,
                null,
                status,
                riskScore,
                confidence,
                headline,
                recommendation
        );
    }

    public List<ScanItem> getScans(String userUid) {
        List<ScanItem> items = new ArrayList<>();

        // A null or blank UID returns an empty list without opening the database.
        if (userUid == null || userUid.trim().isEmpty()) {
            return items;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            // A null column list selects every column. Sorting by created_at DESC puts the newest
            // scan first.
            cursor = db.query(
                    TABLE_SCANS,
                    null,
                    COL_USER_UID + " = ?",
                    new String[]{userUid},
                    null,
                    null,
                    COL_CREATED_AT + " DESC"
            );

            // The id, score, confidence and time columns use getColumnIndexOrThrow, so a missing
            // column fails loudly. The text columns go through getNullableString, which returns
            // null instead.
            while (cursor.moveToNext()) {
                ScanItem item = new ScanItem();

                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
                item.setContent(getNullableString(cursor, COL_CONTENT));
                item.setImageUri(getNullableString(cursor, COL_IMAGE_URI));
                item.setStatus(getNullableString(cursor, COL_STATUS));
                item.setRiskScore(cursor.getInt(cursor.getColumnIndexOrThrow(COL_RISK_SCORE)));
                item.setConfidence(cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONFIDENCE)));
                item.setHeadline(getNullableString(cursor, COL_HEADLINE));
                item.setRecommendation(getNullableString(cursor, COL_RECOMMENDATION));
                item.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT)));

                items.add(item);
            }
        } finally {
            // Runs even if reading a row throws, so the cursor is never leaked.
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Both the id and the UID must match. It returns false when the scan belongs to another user
     * or is already gone.
     */
    public boolean deleteScan(long scanId, String userUid) {
        SQLiteDatabase db = getWritableDatabase();

        int deletedRows = db.delete(
                TABLE_SCANS,
                COL_ID + " = ? AND " + COL_USER_UID + " = ?",
                new String[]{String.valueOf(scanId), userUid}
        );

        return deletedRows > 0;
    }

    /**
     * Returns how many rows were removed, which is 0 when the user has no scans.
     */
    public int clearUserScans(String userUid) {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete(
                TABLE_SCANS,
                COL_USER_UID + " = ?",
                new String[]{userUid}
        );
    }

    /**
     * getColumnIndex returns -1 for an absent column, for example one an older schema lacks. That
     * case returns null, the same as an SQL NULL.
     */
    private String getNullableString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        if (index < 0 || cursor.isNull(index)) {
            return null;
        }

        return cursor.getString(index);
    }
}
