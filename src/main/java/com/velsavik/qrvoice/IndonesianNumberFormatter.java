package com.velsavik.qrvoice;

/**
 * Spells out amounts in Indonesian words, as a person says them
 * (e.g. 12345 -> "dua belas ribu tiga ratus empat puluh lima").
 */
public final class IndonesianNumberFormatter {

    private static final String[] DIGITS = {
        "", "satu", "dua", "tiga", "empat", "lima", "enam", "tujuh", "delapan", "sembilan"
    };

    // Names of the groups of three digits, lowest first
    private static final String[] SCALES = {
        "", "ribu", "juta", "miliar", "triliun", "kuadriliun", "kuintiliun"
    };

    private IndonesianNumberFormatter() {}

    /**
     * Words for a positive amount, joined by single spaces. A group of zeros is skipped, and a
     * leading one becomes se- in seribu but stays satu from juta on.
     */
    public static String toWords(long value) {
        String words = "";
        int scale = 0;
        for (long rest = value; rest > 0; rest /= 1000, scale++) {
            int group = (int) (rest % 1000);
            if (group == 0) continue;
            String part = (group == 1 && scale == 1) ? "seribu" : join(groupWords(group), SCALES[scale]);
            words = join(part, words);
        }
        return words;
    }

    // ── Private helpers ──────────────────────────────────────────────

    // Words for 1..999
    private static String groupWords(int n) {
        int hundreds = n / 100;
        int tens = n % 100;
        String h = hundreds == 0 ? "" : hundreds == 1 ? "seratus" : DIGITS[hundreds] + " ratus";
        String t;
        if (tens < 10) t = DIGITS[tens];
        else if (tens == 10) t = "sepuluh";
        else if (tens == 11) t = "sebelas";
        else if (tens < 20) t = DIGITS[tens % 10] + " belas";
        else t = join(DIGITS[tens / 10] + " puluh", DIGITS[tens % 10]);
        return join(h, t);
    }

    private static String join(String a, String b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " " + b;
    }
}
