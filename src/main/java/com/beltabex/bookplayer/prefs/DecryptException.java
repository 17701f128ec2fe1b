/*
 * Checked exception declared by EncryptedPreferences' constructor and getters, optional message.
 */
package com.beltabex.bookplayer.prefs;

public class DecryptException extends Exception {
    public DecryptException() {
        super();
    }
    public DecryptException(String message) {
        super(message);
    }
}
