package com.velsavik.qrvoice;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared parsing logic for QRIS payment detection.
 * Extracts amount, payment status, and builds Indonesian voice announcements.
 */
public final class QrisPaymentParser {

    // Pattern for "Rp. x,xxx,xxx" or "Rp x.xxx.xxx"
    private static final Pattern RP_PATTERN = Pattern.compile(
        "rp\\.?\\s*([0-9]+(?:[.,][0-9]{3})*)",
        Pattern.CASE_INSENSITIVE
    );

    // Pattern for "x,xxx,xxx Rp." format
    private static final Pattern AMOUNT_RP_PATTERN = Pattern.compile(
        "([0-9]+(?:[.,][0-9]{3})*)\\s*rp\\.?",
        Pattern.CASE_INSENSITIVE
    );

    private static final List<String> SUCCESS_KEYWORDS = Arrays.asList(
        "berhasil", "sukses", "success", "berhasil!", "lunas", "diterima", "sukses!"
    );

    private static final List<String> FAIL_KEYWORDS = Arrays.asList(
        "gagal", "failed", "ditolak", "expired", "gagal!"
    );

    // Promo keywords - should be ignored
    private static final List<String> PROMO_KEYWORDS = Arrays.asList(
        "bonus", "promo", "diskon", "voucher", "cashback", "kupon", "hemat",
        "gratis", "free", "saldo kamu", "saldo anda", "top up", "topup", "isi saldo"
    );

    // QRIS payment keywords
    private static final List<String> QRIS_PAYMENT_KEYWORDS = Arrays.asList(
        "pembayaran", "pembayaran qris", "qris", "transfer", "bayar"
    );

    private QrisPaymentParser() {}

    // Normalize string by replacing non-breaking spaces and BOM with plain spaces
    private static String norm(String s) {
        if (s == null) return null;
        return s.replace('\u00a0', ' ')
                .replace('\u202f', ' ')
                .replace('\ufeff', ' ')
                .trim();
    }

    /**
     * Extract amount from text (e.g., "Rp. 6,300,000" -> 6300000)
     */
    public static long extractAmount(String text) {
        if (text == null || text.isEmpty()) return -1;

        String normalized = norm(text);

        // Try pattern: "Rp. amount" or "Rp amount"
        Matcher m1 = RP_PATTERN.matcher(normalized);
        // The first match wins. "Rp 12.345,00" yields 12345 because ",00" is not a three-digit
        // group.
        if (m1.find()) {
            // Both separators are stripped, so "Rp. 6,300,000" and "Rp 6.300.000" both give
            // 6300000.
            String amountStr = m1.group(1).replaceAll("[^0-9]", "");
            if (!amountStr.isEmpty()) {
                try {
                    long val = Long.parseLong(amountStr);
                    // Zero maps to -1, the "no amount" value. Digit strings too long for a long
                    // fall through to the second pattern.
                    return val > 0 ? val : -1;
                } catch (NumberFormatException ignored) {}
            }
        }

        // Try pattern: "amount Rp" or "amount rp"
        Matcher m2 = AMOUNT_RP_PATTERN.matcher(normalized);
        if (m2.find()) {
            String amountStr = m2.group(1).replaceAll("[^0-9]", "");
            if (!amountStr.isEmpty()) {
                try {
                    long val = Long.parseLong(amountStr);
                    return val > 0 ? val : -1;
                } catch (NumberFormatException ignored) {}
            }
        }

        return -1;
    }

    /**
     * Detect payment success/failure from text
     */
    public static Boolean detectSuccess(String text) {
        if (text == null || text.isEmpty()) return null;

        String lower = norm(text).toLowerCase();

        // Failure keywords are checked first, so text containing both "berhasil" and "gagal"
        // counts as failure. null means no status keyword at all.
        for (String kw : FAIL_KEYWORDS) {
            if (lower.contains(kw)) return false;
        }

        for (String kw : SUCCESS_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }

        return null;
    }

    /**
     * Check if text is a promo/bonus notification (should be ignored)
     */
    public static boolean isPromo(String text) {
        if (text == null || text.isEmpty()) return false;

        String lower = norm(text).toLowerCase();

        // Plain substring matching: a keyword anywhere, even inside a longer word, marks the text
        // as promo.
        for (String keyword : PROMO_KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if text is a QRIS payment notification
     */
    public static boolean isQrisPayment(String title, String body) {
        if (title == null && body == null) return false;

        String full = combine(title, body);
        String lower = norm(full).toLowerCase();

        if (lower.isEmpty()) return false;

        // Check for QRIS payment keywords
        for (String keyword : QRIS_PAYMENT_KEYWORDS) {
            // Returns at the first keyword found. The text must also hold a positive amount and
            // not be promo.
            if (lower.contains(keyword)) {
                // Must have an amount
                long amount = extractAmount(lower);
                if (amount > 0) {
                    // Must not be promo
                    return !isPromo(lower);
                }
            }
        }

        return false;
    }

    /**
     * Extract payment amount from notification source
     */
    public static long extractAmountForSource(String title, String body, String source) {
        String full = combine(title, body);
        // Only normalized, not lowercased. isPromo and extractAmount handle case themselves.
        String normalized = norm(full);

        if (normalized == null || normalized.isEmpty()) return -1;

        // Skip promo notifications
        if (isPromo(normalized)) return -1;

        return extractAmount(normalized);
    }

    /**
     * Get user-friendly source name
     */
    public static String getSourceDisplayName(String source) {
        if (source == null) return "QRIS";
        switch (source.toLowerCase()) {
            case "gopay": return "GoPay";
            case "ovo": return "OVO";
            case "dana": return "DANA";
            case "grab": return "Grab";
            case "shopeepay": return "ShopeePay";
            default: return "QRIS";
        }
    }

    /**
     * Build Indonesian voice announcement text
     */
    public static String buildAnnouncementText(String source, long amount, Boolean isSuccess) {
        String sourceName = getSourceDisplayName(source);

        // Status-only announcements
        if (isSuccess != null && !isSuccess) {
            // An explicit failure wins over any amount. null is returned when there is no amount
            // and no explicit success.
            return String.format("Pembayaran %s gagal", sourceName);
        }

        // Amount announcements
        if (amount > 0) {
            String amountWords = IndonesianNumberFormatter.toWords(amount);
            return String.format("Pembayaran %s sukses sebesar %s rupiah", sourceName, amountWords);
        }

        // Generic success
        if (isSuccess != null && isSuccess) {
            return String.format("Pembayaran %s sukses", sourceName);
        }

        return null;
    }

    // ── Private helpers ──────────────────────────────────────────────

    private static String combine(String title, String body) {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) sb.append(title);
        if (body != null && !body.isEmpty()) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(body);
        }
        return sb.toString();
    }
}
