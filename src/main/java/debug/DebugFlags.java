/*
 * One mutable static flag, shared across the process; tests set and reset it.
 */
package debug;

/**
 * The hidden debug switch: the settings screen turns it on, the game and the dialogs read it.
 */
public final class DebugFlags {

    public static boolean enabled = false;

    private DebugFlags() {
    }
}
