/*
 * Runs at start-up to match the game's audio state to the phone's ringer mode, through the shared
 * AudioController.
 */
package audio;

import android.content.Context;

import com.welnora.findthedifferences.AudioController;

/**
 * Audio set-up at app start: a phone in silent or vibrate mode turns music and sound off.
 */
public class AudioInitializer {

    public static void init(Context context) {
        AudioController.getInstance().checkSilenceMode(context);
    }
}
