package com.beltabex.bookplayer.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * simple class to pad numbers in text so natural order can be achieved
 */
public class NaturalOrder {
    final static Pattern DIGITS = Pattern.compile("\\d+");

    public static int compare(String s1, String s2) {
        // Case is ignored after padding, so names differing only in case compare equal.
        return padNumbers(s1).compareToIgnoreCase(padNumbers(s2));
    }

    /**
     * Replaces each digit run with a 20-digit zero-padded form so text comparison orders numbers
     * by value, e.g. "ch2" becomes "ch00000000000000000002", placed before "ch10".
     */
    private static String padNumbers(String input) {
        Matcher matcher = DIGITS.matcher(input);
        int index = 0;
        StringBuilder res = new StringBuilder(200);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            res.append(input.substring(index, start));
            index = end;
            // Padded as text, so a run longer than a long can hold (a temp folder's name) cannot throw.
            res.append(String.format("%20s", input.substring(start, end)).replace(' ', '0'));
        }
        if (index < input.length()) {
            res.append(input.substring(index));
        }
        return res.toString();
    }
}
