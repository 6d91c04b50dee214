package com.renneza.mglibrary;

import com.renneza.microguard.DeviceStatus;

import java.util.ArrayList;

/**
 * PreferenceStore for callers without a Context: it uses the Application's.
 */
public class Prefs {

    public static ArrayList<Object> getList(String key, Class<?> mClass) {
        return new PreferenceStore(DeviceStatus.getInstance()).getList(key, mClass);
    }

    public static void putList(String key, ArrayList<Object> list) {
        new PreferenceStore(DeviceStatus.getInstance()).putList(key, list);
    }
}
