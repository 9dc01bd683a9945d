/*
 * Checked, with no message or cause, so callers must catch or declare it.
 */
package exceptions;

/**
 * A level's data could not be read.
 */
public class LevelException extends Exception {

    public LevelException() {
        super();
    }
}
