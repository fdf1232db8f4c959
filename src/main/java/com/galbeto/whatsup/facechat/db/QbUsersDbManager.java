/*
 * Caches QuickBlox users in a one-table SQLite database. A single shared instance owns one
 * SQLiteOpenHelper, and saveAllUsers writes the rows that getAllUsers later reads back. Tags are
 * flattened to one text column on save and split on commas when read.
 */
package com.galbeto.whatsup.facechat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the QuickBlox users of the member's room in a local SQLite table.
 */
public class QbUsersDbManager {
    private static final String DB_NAME = "qb_users.db";
    private static final String TABLE = "users";
    private static final String COLUMN_ID = "user_id";
    private static final String COLUMN_LOGIN = "login";
    private static final String COLUMN_FULL_NAME = "full_name";
    private static final String COLUMN_TAGS = "tags";

    private static QbUsersDbManager instance;
    private final DbHelper dbHelper;

    public static synchronized QbUsersDbManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so an Activity passed in
            // is not held by the singleton.
            instance = new QbUsersDbManager(context.getApplicationContext());
        }
        return instance;
    }

    private QbUsersDbManager(Context context) {
        dbHelper = new DbHelper(context);
    }

    public ArrayList<QBUser> getAllUsers() {
        ArrayList<QBUser> users = new ArrayList<>();
        // Rows come back sorted by user id, not in insertion order.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                QBUser user = new QBUser();
                user.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                user.setLogin(cursor.getString(cursor.getColumnIndex(COLUMN_LOGIN)));
                user.setFullName(cursor.getString(cursor.getColumnIndex(COLUMN_FULL_NAME)));
                String tags = cursor.getString(cursor.getColumnIndex(COLUMN_TAGS));
                // A null or empty tags column leaves the user's tags unset. For example, "a,b"
                // becomes the list [a, b].
                if (!TextUtils.isEmpty(tags)) {
                    user.setTags(new StringifyArrayList<String>(Arrays.asList(tags.split(","))));
                }
                users.add(user);
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * Inserts or replaces every given user, optionally clearing the table first, all in one
     * transaction.
     */
    public void saveAllUsers(ArrayList<QBUser> allUsers, boolean needRemoveOldData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls
        // everything back, including the delete, so the old rows survive.
        db.beginTransaction();
        try {
            if (needRemoveOldData) {
                db.delete(TABLE, null, null);
            }
            for (QBUser user : allUsers) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, user.getId());
                values.put(COLUMN_LOGIN, user.getLogin());
                values.put(COLUMN_FULL_NAME, user.getFullName());
                values.put(COLUMN_TAGS, user.getTags() == null ? null : user.getTags().getItemsAsString());
                // user_id is the primary key, so a user whose id already exists, or appears twice
                // in the list, replaces the earlier row and the last one wins.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Schema version 1. onUpgrade below does nothing, so raising this number would leave
            // the existing table unchanged.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_LOGIN + " TEXT, " + COLUMN_FULL_NAME + " TEXT, " + COLUMN_TAGS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
