/*
 * Exposes TinyDB's storage under shorter method names; every method here only forwards to the
 * matching TinyDB getter or putter, so a value written under one name is read back under the
 * other. The overloaded get and put pick the stored type from the argument types.
 */
package com.renneza.mglibrary;

import android.content.Context;

import com.renneza.microguard.TinyDB;

import java.util.ArrayList;

/**
 * The old generation's name for TinyDB: the same default SharedPreferences and list encoding, so
 * both generations read each other's keys. Adds the short names the old screens call.
 */
public class PreferenceStore extends TinyDB {

    /**
     * Takes the same Context TinyDB needs to reach the shared preferences.
     */
    public PreferenceStore(Context context) {
        super(context);
    }

    public ArrayList<Integer> getIntList(String key) {
        return getListInt(key);
    }

    public ArrayList<String> getStringList(String key) {
        return getListString(key);
    }

    public void putStringList(String key, ArrayList<String> list) {
        putListString(key, list);
    }

    public ArrayList<Object> getList(String key, Class<?> mClass) {
        return getListObject(key, mClass);
    }

    public void putList(String key, ArrayList<Object> list) {
        putListObject(key, list);
    }

    /**
     * Overload resolution picks the type: get("k", true) reaches getBoolean, get("k", 5) reaches
     * getInt, and get("k", "x") reaches getString.
     */
    public boolean get(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    /**
     * With no default given, the key is read as a string list, the same as getStringList.
     */
    public ArrayList<String> get(String key) {
        return getListString(key);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    /**
     * Takes the same path as putStringList, so either name writes the same entry.
     */
    public void put(String key, ArrayList<String> list) {
        putListString(key, list);
    }
}
