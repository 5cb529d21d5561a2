/*
 * String helpers for comparing text: accent stripping for a fixed set of Hungarian vowels, and a
 * case-insensitive comparison that tolerates null.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

public class ShipmentCounter {

    public static String lowerCaseUnaccent(String in) {
        if (in == null) return null;
        // Only the listed lowercase vowels change and nothing is lower-cased, e.g. "Győr" becomes
        // "Gyor" while "Ő" stays as it is.
        return in.replaceAll("ö", "o")
                .replaceAll("ü", "u")
                .replaceAll("ó", "o")
                .replaceAll("ő", "o")
                .replaceAll("ú", "u")
                .replaceAll("é", "e")
                .replaceAll("á", "a")
                .replaceAll("ű", "u")
                .replaceAll("í", "i");
    }

    public static int compareToIgnoreCase(String str1, String str2) {
        // null sorts before any string, and two nulls compare as equal.
        if (str1 == null && str2 == null) return 0;
        if (str1 == null) return -1;
        if (str2 == null) return 1;
        return str1.compareToIgnoreCase(str2);
    }

}
