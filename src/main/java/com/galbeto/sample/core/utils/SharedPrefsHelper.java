/*
 * Wraps the private "qb" preferences file behind a process-wide instance that App.onCreate creates
 * through init. Values are written with asynchronous apply and read back from getAll with an
 * unchecked cast, so a wrong type parameter fails with ClassCastException at the caller's
 * assignment, not here. The QuickBlox user is spread over six keys, and it counts as stored only
 * while both its login and password keys exist.
 */
package com.galbeto.sample.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.util.Arrays;

/**
 * The app's one SharedPreferences file: plain values and the signed-in QuickBlox user.
 */
public class SharedPrefsHelper {
    private static final String SHARED_PREFS_NAME = "qb";

    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_USER_PHONE = "qb_user_phone";
    private static final String QB_USER_TAGS = "qb_user_tags";

    /**
     * Stays null until init runs, so getInstance returns null before App.onCreate.
     */
    private static SharedPrefsHelper instance;

    private SharedPreferences sharedPreferences;

    public static synchronized void init(Context context) {
        instance = new SharedPrefsHelper(context);
    }

    public static synchronized SharedPrefsHelper getInstance() {
        return instance;
    }

    private SharedPrefsHelper(Context context) {
        // Holds the application context rather than the caller's, so an activity passed to init is
        // not kept alive.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void delete(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * Accepts only the five SharedPreferences scalar types. A null value puts nothing, so any
     * earlier value under the key stays in place; use delete to clear a key.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value != null) {
            // Thrown before apply, so nothing from this call is written.
            throw new IllegalArgumentException("Unsupported preference type: " + value.getClass());
        }
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // getAll builds a fresh map on every call; a missing key gives null.
        return (T) sharedPreferences.getAll().get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue) {
        Object value = sharedPreferences.getAll().get(key);
        // Returns defValue only when the key is absent, because the map never holds null for a
        // present key.
        return value == null ? defValue : (T) value;
    }

    public boolean has(String key) {
        return sharedPreferences.contains(key);
    }

    public void saveQbUser(QBUser qbUser) {
        // getId is an Integer; if it is null, save stores nothing and any earlier id remains.
        save(QB_USER_ID, qbUser.getId());
        save(QB_USER_LOGIN, qbUser.getLogin());
        save(QB_USER_PASSWORD, qbUser.getPassword());
        save(QB_USER_FULL_NAME, qbUser.getFullName());
        save(QB_USER_PHONE, qbUser.getPhone());
        // Without tags, any previously saved tags key is left as it was.
        if (qbUser.getTags() != null) {
            save(QB_USER_TAGS, qbUser.getTags().getItemsAsString());
        }
    }

    public boolean hasQbUser() {
        // Checks only login and password, so a user saved with a null id still counts as present,
        // but reading it back fails when the null Integer is unboxed by setId.
        return has(QB_USER_LOGIN) && has(QB_USER_PASSWORD);
    }

    public QBUser getQbUser() {
        if (!hasQbUser()) {
            return null;
        }
        // Both keys are known to exist here, because hasQbUser was checked just above.
        QBUser user = new QBUser(this.<String>get(QB_USER_LOGIN), this.<String>get(QB_USER_PASSWORD));
        user.setId(this.<Integer>get(QB_USER_ID));
        user.setFullName(this.<String>get(QB_USER_FULL_NAME));
        user.setPhone(this.<String>get(QB_USER_PHONE));
        String tags = get(QB_USER_TAGS);
        if (!TextUtils.isEmpty(tags)) {
            // The stored text is split on commas, so "a,b" becomes the two tags a and b.
            user.setTags(new StringifyArrayList<String>(Arrays.asList(tags.split(","))));
        }
        return user;
    }
}
