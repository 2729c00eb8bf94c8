package com.landaza.generic.utils;

import java.text.Normalizer;

public class StringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * "Évènement" becomes "Evenement": accents are split from their letters, then dropped.
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
