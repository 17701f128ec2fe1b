/*
 * Doubles every single quote, so it's becomes it''s inside SQL literals.
 */
package com.beltabex.bookplayer.text;

public class SqlEscaper {

    public static String escape(String s) {
            return s.replaceAll("'", "''");
    }
}
