/*
 * Checked exception with an optional message, adding nothing to Exception.
 */
package com.beltabex.bookplayer.prefs;

public class CipherException extends Exception {
    public CipherException() {
        super();
    }
    public CipherException(String message) {super(message);}
}
