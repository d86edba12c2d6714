/*
 * Static helpers read the OS release, manufacturer and model from Build and classify the screen
 * size; Type carries the integer code for each class.
 */
package by.pellevan.med.privacy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Facts about the device sent in the player data.
 */
public final class Device {
    /**
     * Private constructor: only the static helpers are meant to be used.
     */
    private Device() {
    }

    public enum Type {
        Phone(1),
        Tablet(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A device whose smallest screen side is at least 600 dp counts as a tablet.
     */
    public static Type getType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp ignores rotation, so the answer is the same in portrait and
        // landscape.
        return configuration.smallestScreenWidthDp >= 600 ? Type.Tablet : Type.Phone;
    }
}
