/*
 * A checked exception with no message or cause, signalling a missing level.
 */
package app.exceptions;

/**
 * No level with the asked id is in the level list.
 */
public class LevelNotFoundException extends Exception {

    public LevelNotFoundException() {
        super();
    }
}
