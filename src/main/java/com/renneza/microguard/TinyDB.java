/*
 * Stores typed values and lists in the app's default SharedPreferences, and every write is
 * committed through apply(). Booleans, ints and longs use the native preference types. Doubles and
 * Gson-serialized objects are kept as strings. Each list is flattened into one string by joining
 * its items' text with a fixed separator, and it is split on that separator when read. The Boolean
 * and Object list getters go through getListString, so each list must be read with the getter that
 * matches its put method. Every writer rejects a null key with NullPointerException before
 * touching storage.
 */
package com.renneza.microguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Throws a bare NullPointerException for a null key. Every put method calls it first, while
     * the getters, clear and removeKey do not.
     */
    public void checkForNullKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    public void checkForNullValue(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Removes every key in the default preferences file, not only the keys written through this
     * class.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * putDouble stores doubles as strings, so the default is turned into text, read back and
     * parsed. A stored value that does not parse, such as "abc", yields defaultValue.
     */
    public double getDouble(String key, double defaultValue) {
        String number = getString(key, String.valueOf(defaultValue));
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Only the exact text "true" becomes true. Any other entry, including "TRUE" or an empty
     * piece, becomes false.
     */
    public ArrayList<Boolean> getListBoolean(String key) {
        ArrayList<String> myList = getListString(key);
        ArrayList<Boolean> newList = new ArrayList<>();

        for (String item : myList) {
            if (item.equals("true")) {
                newList.add(true);
            } else {
                newList.add(false);
            }
        }

        return newList;
    }

    /**
     * A missing key reads as an empty string, which splits into no pieces and gives an empty list.
     * Any piece that is not a number throws NumberFormatException.
     */
    public ArrayList<Double> getListDouble(String key) {
        String[] myList = TextUtils.split(preferences.getString(key, ""), "‚‗‚");
        ArrayList<String> arrayToList = new ArrayList<>(Arrays.asList(myList));
        ArrayList<Double> newList = new ArrayList<>();

        for (String item : arrayToList) {
            newList.add(Double.parseDouble(item));
        }
        return newList;
    }

    /**
     * Works like getListDouble but with Integer.parseInt, so the stored pieces "3" and "-7" give
     * [3, -7].
     */
    public ArrayList<Integer> getListInt(String key) {

        String[] myList = TextUtils.split(preferences.getString(key, ""), "‚‗‚");
        ArrayList<String> arrayToList = new ArrayList<>(Arrays.asList(myList));
        ArrayList<Integer> newList = new ArrayList<>();

        for (String item : arrayToList) {
            newList.add(Integer.parseInt(item));
        }

        return newList;
    }

    public ArrayList<Long> getListLong(String key) {
        String[] myList = TextUtils.split(preferences.getString(key, ""), "‚‗‚");
        ArrayList<Long> newList = new ArrayList<>();
        for (String item : myList) {
            newList.add(Long.parseLong(item));
        }
        return newList;
    }

    /**
     * Each stored piece is one JSON text written by putListObject and is decoded as mClass.
     * Elements come back typed Object, so callers cast them.
     */
    public ArrayList<Object> getListObject(String key, Class<?> mClass) {
        Gson gson = new Gson();
        ArrayList<String> objStrings = getListString(key);
        ArrayList<Object> objects = new ArrayList<>();
        for (String jObj : objStrings) {
            Object value = gson.fromJson(jObj, mClass);
            objects.add(value);
        }
        return objects;
    }

    public ArrayList<String> getListString(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), "‚‗‚")));
    }

    /**
     * Unlike the one-argument form, a missing key falls back to defValue split on the separator,
     * and the method returns null when defValue is null.
     */
    public ArrayList<String> getListString(String key, String defValue) {
        String jsonPrefs = preferences.getString(key, defValue);
        if (jsonPrefs == null) {
            return null;
        } else {
            return new ArrayList<>(Arrays.asList(TextUtils.split(jsonPrefs, "‚‗‚")));
        }
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Reads the JSON text written by putObject. When Gson yields null, the method throws
     * NullPointerException instead of returning it.
     */
    public Object getObject(String key, Class<?> mClass) {
        String json = getString(key, "");
        Gson gson = new Gson();
        Object value = gson.fromJson(json, mClass);
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        checkForNullKey(key);
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putDouble(String key, double value) {
        checkForNullKey(key);
        putString(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        checkForNullKey(key);
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Writes "true" or "false" text so that getListBoolean can read it back. A null element throws
     * NullPointerException when it is unboxed.
     */
    public void putListBoolean(String key, ArrayList<Boolean> mArray) {
        checkForNullKey(key);
        ArrayList<String> newArray = new ArrayList<>();

        for (Boolean item : mArray) {
            if (item) {
                newArray.add("true");
            } else {
                newArray.add("false");
            }
        }

        putListString(key, newArray);
    }

    /**
     * Joins each element's text with the separator into one preference string, so [1.5, 2.0] is
     * stored as "1.5", the separator, then "2.0".
     */
    public void putListDouble(String key, ArrayList<Double> mArray) {
        checkForNullKey(key);
        Double[] myDoubleArray = mArray.toArray(new Double[mArray.size()]);
        preferences.edit().putString(key, TextUtils.join("‚‗‚", myDoubleArray)).apply();
    }

    public void putListInt(String key, ArrayList<Integer> mArray) {
        checkForNullKey(key);
        Integer[] myIntArray = mArray.toArray(new Integer[mArray.size()]);
        preferences.edit().putString(key, TextUtils.join("‚‗‚", myIntArray)).apply();
    }

    public void putListLong(String key, ArrayList<Long> mArray) {
        checkForNullKey(key);
        // TextUtils.join accepts the list as an Iterable here, so no array copy is made.
        preferences.edit().putString(key, TextUtils.join("‚‗‚", mArray)).apply();
    }

    /**
     * Serializes each element to JSON and stores the texts as a string list. Read it back with
     * getListObject and the element class.
     */
    public void putListObject(String key, ArrayList<?> mArray) {
        checkForNullKey(key);
        Gson gson = new Gson();
        ArrayList<String> objStrings = new ArrayList<>();
        for (Object obj : mArray) {
            objStrings.add(gson.toJson(obj));
        }
        putListString(key, objStrings);
    }

    /**
     * Items must not contain the separator text, or reading will split them into extra entries.
     */
    public void putListString(String key, ArrayList<String> stringList) {
        checkForNullKey(key);
        String[] myStringList = stringList.toArray(new String[stringList.size()]);
        preferences.edit().putString(key, TextUtils.join("‚‗‚", myStringList)).apply();
    }

    public void putLong(String key, long value) {
        checkForNullKey(key);
        preferences.edit().putLong(key, value).apply();
    }

    public void putObject(String key, Object obj) {
        checkForNullKey(key);
        Gson gson = new Gson();
        putString(key, gson.toJson(obj));
    }

    /**
     * Both key and value must be non-null. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void putString(String key, String value) {
        checkForNullKey(key);
        checkForNullValue(value);
        preferences.edit().putString(key, value).apply();
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
