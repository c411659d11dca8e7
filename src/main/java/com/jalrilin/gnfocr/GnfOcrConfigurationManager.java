/*
 * Reads OCR tuning values from the application's own manifest meta-data. Each public getter
 * fetches the meta-data bundle afresh through PackageManager with GET_META_DATA and reads one key
 * with a fixed default. The reads go through typed helpers that widen int results to float.
 */
package com.jalrilin.gnfocr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

public class GnfOcrConfigurationManager {

    private static String TAG = "GnfOcrConfigurationManager";

    /**
     * Bundle returns the default 0.75 when the key is absent or holds a value that is not a float.
     */
    public static float getMinAverageConfidence(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getFloat(aiBundle, "min_average_confidence", 0.75F);
    }

    /**
     * Read as an int with default 4 and then returned as a float, so 4 comes back as 4.0.
     */
    public static float getMinFramesWithReading(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getInt(aiBundle, "min_frames_with_reading", 4);
    }

    public static float getRatioVoting(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getFloat(aiBundle,"ratio_voting", 0.7F);
    }

    /**
     * Read as a float with default 5; a value stored as an int is not converted, and the default
     * 5.0 is returned instead.
     */
    public static float getVotingThresold(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getFloat(aiBundle, "voting_thresold", 5);
    }

    public static float getBoredomThresold(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getInt(aiBundle, "boredom_thresold", 50);
    }

    public static boolean getChecked(Context context) {
        Bundle aiBundle = getMetadataBundle(context);
        return getBoolean(aiBundle, "checked", false);
    }

    @Nullable
    private static Bundle getMetadataBundle(Context context) {
        try {
            ApplicationInfo aiPlugin = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return aiPlugin.metaData;
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetadataBundle: Unable to load meta-data: " + e.getMessage());
            // Returns null when the package name cannot be resolved.
            return null;
        }
    }

    private static float getInt(Bundle bundle, String key, int defaultValue) { return bundle.getInt(key, defaultValue); }

    private static float getFloat(Bundle bundle, String key, float defaultValue) { return bundle.getFloat(key, defaultValue); }

    private static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) { return bundle.getBoolean(key, defaultValue); }
}
