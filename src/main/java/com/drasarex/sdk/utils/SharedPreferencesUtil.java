package com.drasarex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Stores, per target id, the md5 of its resources followed by its tracing flag (one digit), the
 * form callers write with put(id, md5 + isTracing).
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil _instance = new SharedPreferencesUtil();
    private SharedPreferences sp;
    private Context context;

    public static SharedPreferencesUtil Instance() {
        return _instance;
    }

    public void init(Context c) {
        context = c.getApplicationContext();
        sp = context.getSharedPreferences("hiar_resource", Context.MODE_PRIVATE);
    }

    /**
     * The application context given to init, for SDK parts that read the app's resources.
     */
    public Context getContext() {
        return context;
    }

    public Set<String> getIds() {
        return sp.getAll().keySet();
    }

    /**
     * The md5 without the tracing digit; "" when the id is not stored.
     */
    public String getMd5(String id) {
        String value = sp.getString(id, "");
        return value.isEmpty() ? "" : value.substring(0, value.length() - 1);
    }

    /**
     * The tracing digit; 1 (tracked) when the id is not stored.
     */
    public int getIsTracing(String id) {
        String value = sp.getString(id, "");
        return value.isEmpty() ? 1 : Character.digit(value.charAt(value.length() - 1), 10);
    }

    public void put(String id, String md5PlusTracing) {
        sp.edit().putString(id, md5PlusTracing).commit();
    }

    public void remove(String id) {
        sp.edit().remove(id).commit();
    }

    public void clear() {
        sp.edit().clear().commit();
    }
}
