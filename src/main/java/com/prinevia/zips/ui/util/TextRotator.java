package com.prinevia.zips.ui.util;

/**
 * The two character shifts zips:// links are written with. Characters other than letters
 * (rotateLetters) or digits (flipDigits) are left as they are.
 */
public class TextRotator {

    /**
     * Shifts a-z and A-Z by n places within their alphabet.
     */
    public static String rotateLetters(String text, int n) {
        StringBuilder out = new StringBuilder(text.length());
        int shift = ((n % 26) + 26) % 26;
        for (char c : text.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + shift) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + shift) % 26);
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Maps each digit d to 9 - d; applying it twice gives the text back.
     */
    public static String flipDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            out.append(c >= '0' && c <= '9' ? (char) ('9' - (c - '0')) : c);
        }
        return out.toString();
    }
}
