/*
 * Stores preference values of several types in SharedPreferences as encrypted strings and reads
 * them back with defaults. Each put turns its value into text, adds random filler for numbers and
 * booleans, and encrypts it with the password through StringCipher. Each get decrypts and parses
 * that text. Writes go to one editor created up front and reach storage only on commit.
 */
package com.beltabex.bookplayer.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * simple wrapper around Shared Preferences that stores every value encrypted with a key
 * combined from an encoded key, the package name, the android id and a password.
 */
public class EncryptedPreferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private final String password;
    private final StringCipher cipher;
    // placeholder key
    private static byte[] key = {
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00 };

    public EncryptedPreferences(Context context, SharedPreferences prefs, String password) throws DecryptException {
        this.prefs = prefs;
        this.editor = prefs.edit();
        this.password = password;
        // Each byte i is copied to slot (i / 5) + ((i + 1) % 5), so byte 0 lands in slot 1 and
        // byte 4 in slot 0.
        byte[] scrambledKey = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            scrambledKey[(i / 5) + ((i + 1) % 5)] = key[i];
        }

        // The password is not given to the cipher here; it is passed on every encrypt and decrypt
        // call instead.
        cipher = new StringCipher(
                scrambledKey, context.getPackageName(), // this is always the same
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)
        );
    }

    public String getString(String key, String defValue) throws DecryptException {
        String result = defValue;
        // Reads go straight to prefs, so values put but not yet committed are not seen.
        if (prefs.contains(key)) {
            String encrypted = prefs.getString(key, "");
            String decrypted = cipher.decrypt(encrypted, this.password);
            result = decrypted;
        }
        return result;
    }

    public int getInt(String key, int defValue) throws DecryptException {
        int result = defValue;
        if (prefs.contains(key)) {
            String encrypted = prefs.getString(key, "");
            // Takes the text before the first underscore, so decrypted 42_k#Q gives 42. Unparsable
            // text leaves defValue.
            String decrypted = cipher.decrypt(encrypted, this.password).split("_")[0];
            try {
                result = Integer.parseInt(decrypted);
            } catch (NumberFormatException ex) {
                // assume default value
            }
        }
        return result;
    }

    public long getLong(String key, long defValue) throws DecryptException {
        long result = defValue;
        if (prefs.contains(key)) {
            String encrypted = prefs.getString(key, "");
            String decrypted = cipher.decrypt(encrypted, this.password).split("_")[0];
            try {
                result = Long.parseLong(decrypted);
            } catch (NumberFormatException ex) {
                // assume default value
            }
        }
        return result;
    }

    public boolean getBoolean(String key, boolean defValue) throws DecryptException {
        boolean result = defValue;
        if (prefs.contains(key)) {
            String encrypted = prefs.getString(key, "");
            String decrypted = cipher.decrypt(encrypted, this.password);
            // Only the first character counts; anything other than y or n leaves defValue.
            if (decrypted.charAt(0) == 'y' || decrypted.charAt(0) == 'n') {
                result = decrypted.charAt(0) == 'y';
            }
        }
        return result;
    }

    public void putString(String key, String value) {
        this.editor.putString(key, cipher.encrypt(value, this.password));
    }

    public void putInt(String key, int value) {
        // Three random characters make the stored text differ between writes of the same number.
        // getInt and getLong strip them at the underscore.
        this.putString(key, Integer.toString(value) + "_" + RandomStringUtils.randomAscii(3));
    }

    public void putLong(String key, long value) {
        this.putString(key, Long.toString(value) + "_" + RandomStringUtils.randomAscii(3));
    }

    public void putBoolean(String key, boolean value) {
        // There is no separator because getBoolean reads only the first character.
        this.putString(key, (value ? "y":"n") + RandomStringUtils.randomAscii(3));
    }

    public void remove(String key) {
        this.editor.remove(key);
    }

    public void commit() {
        // The synchronous commit blocks until the changes are written. Puts and removes take
        // effect only here.
        this.editor.commit();
    }
}
