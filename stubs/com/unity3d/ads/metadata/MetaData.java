/*
 * Stand-in for the Unity Ads SDK: metadata for the SDK. set() collects entries and commit() writes
 * them to the app's "unityads-metadata" shared preferences.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {

    private final Context context;
    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

    public MetaData(Context context) {
        this.context = context.getApplicationContext();
    }

    public void set(String key, Object value) {
        entries.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : entries.entrySet())
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        editor.apply();
    }
}
