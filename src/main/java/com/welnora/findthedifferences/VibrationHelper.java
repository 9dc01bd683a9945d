/*
 * Vibrates the device in short, medium or long pulses of 25, 50 or 100 ms when a static enabled
 * flag allows it. The flag is false until loadVibrationSetting reads it from GameSettings or
 * setVibrationEnabled sets and stores it.
 */
package com.welnora.findthedifferences;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import logging.ErrorLogger;

@SuppressWarnings("Convert2Diamond")
public class VibrationHelper {


    private static boolean vibrationEnabled;

    public static void vibrateShort(Context c) {
        vibrate(c, 25);
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled, Context context) {
        vibrationEnabled = enabled;
        GameSettings.getInstance(context).setVibrationSetting(enabled, context);
    }

    public static void vibrateLong(Context c) {
        vibrate(c, 100);
    }

    public static void loadVibrationSetting(Context context) {
        vibrationEnabled =
                GameSettings.getInstance(context).getVibrationSetting(context);
    }

    public static void vibrateMedium(Context c) {
        vibrate(c, 50);
    }

    private static void vibrate(Context c, int ms) {

        try {
            // Nothing vibrates without the flag or a context, and any exception from the service
            // is reported and logged instead of being passed on.
            if (vibrationEnabled && c != null) {
                Vibrator vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(ms);
                }
            }
        } catch (Exception e) {
            ErrorLogger.report(e);
            Log.e("vibrate: ", "could not perform vibration");
        }

    }
}
