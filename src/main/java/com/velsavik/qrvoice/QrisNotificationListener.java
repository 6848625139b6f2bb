package com.velsavik.qrvoice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Auto-capture path: runs as a system-bound NotificationListenerService and listens to
 * every posted notification. Only forwards to the foreground alert service when:
 *   - notification's package matches one of the QRIS payment app patterns
 *   - title or body contains a QRIS keyword
 *   - the text is not a promo
 *   - an amount is found or the text reports success
 * In capture mode every matching notification is also shown as a capture notification.
 */
public class QrisNotificationListener extends NotificationListenerService {

    // ── Supported QRIS payment sources ───────────────────────────
    private static final List<String> QRIS_PACKAGE_PATTERNS = Arrays.asList(
        "com.gojek.merchant",
        "com.ovo.mobile",
        "id.dana",
        "com.shopeepay",
        "com.gopay",
        "com.grabtaxi.merchant",
        "com.grabtaxi",
        "com.grab"
    );

    // Keywords for QRIS payment notifications
    private static final List<String> QRIS_TITLE_KEYWORDS = Arrays.asList(
        "pembayaran qris",
        "qris payment",
        "transaksi qris",
        "qris",
        "qr is"
    );

    private static final List<String> QRIS_BODY_KEYWORDS = Arrays.asList(
        "pembayaran",
        "qris",
        "diterima",
        "berhasil",
        "sukses",
        "gagal"
    );

    private static final Set<String> IGNORE_PACKAGES = new HashSet<>();
    static {
        IGNORE_PACKAGES.add("android");
        IGNORE_PACKAGES.add("com.android.systemui");
    }

    private static final AtomicInteger captureCounter = new AtomicInteger(3000);

    /**
     * Package checks run before any extras are read. The capture notification is posted before the
     * promo and amount filters, so it also shows notifications that are never announced.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;

        String pkg = sbn.getPackageName();
        // This app's own alert and capture notifications are skipped so they never loop back in.
        if (pkg == null || pkg.equals(getPackageName())) return;
        if (IGNORE_PACKAGES.contains(pkg)) return;

        // Check if it's a QRIS-supporting package
        if (!isQrisPackage(pkg)) return;

        Notification n = sbn.getNotification();
        if (n == null) return;

        String title = norm(charSeq(n.extras, Notification.EXTRA_TITLE));
        String body  = norm(charSeq(n.extras, Notification.EXTRA_TEXT));
        String big   = norm(charSeq(n.extras, Notification.EXTRA_BIG_TEXT));
        // Title, text and big text are joined with single spaces. Big text often repeats the text,
        // which is harmless for keyword and amount searches.
        String full  = combine(title, body, big);

        // Check if it's a QRIS payment notification
        if (!isQrisNotification(title, full)) return;

        String source = detectQrisSource(pkg);
        long detectedAmount = QrisPaymentParser.extractAmount(full);
        // detectSuccess returns null when no status keyword is present
        boolean isSuccess = Boolean.TRUE.equals(QrisPaymentParser.detectSuccess(full));
        boolean isPromo = QrisPaymentParser.isPromo(full);

        // In capture mode, show all QRIS notifications for logging/configuration
        boolean captureMode = getSharedPreferences(PaymentAlertService.PREFS, MODE_PRIVATE)
            .getBoolean(PaymentAlertService.PREF_CAPTURE, false);
        if (captureMode) {
            showCapture(pkg, source, title, full, detectedAmount, isSuccess);
        }

        // Skip promo notifications
        if (isPromo) {
            android.util.Log.d("QrisNotification", "Ignoring promo notification from " + source);
            return;
        }

        // Amount is optional for success-only announcements
        if (detectedAmount <= 0 && !isSuccess) {
            // Success without an amount passes this check and is forwarded with amount 0.
            return;
        }

        // startForegroundService is used because the listener may be in the background. The
        // service calls startForeground first in onStartCommand, as required.
        ContextCompat.startForegroundService(this,
            new Intent(this, PaymentAlertService.class)
                .setAction(PaymentAlertService.ACTION_ANNOUNCE)
                .putExtra(PaymentAlertService.EXTRA_AMOUNT, detectedAmount > 0 ? detectedAmount : 0L)
                .putExtra(PaymentAlertService.EXTRA_ORDER_ID, sbn.getKey())
                .putExtra(PaymentAlertService.EXTRA_RAW, source + " | " + full));
    }

    /**
     * Check if package is a QRIS-supporting payment app
     */
    private boolean isQrisPackage(String packageName) {
        if (packageName == null) return false;
        String lower = packageName.toLowerCase();
        for (String pattern : QRIS_PACKAGE_PATTERNS) {
            String p = pattern.toLowerCase();
            // Matches the exact package or a dotted sub-package: "com.grab" matches "com.grab.x"
            // but not "com.grabber".
            if (lower.equals(p) || lower.startsWith(p + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if notification content is QRIS-related
     */
    private boolean isQrisNotification(String title, String body) {
        String t = title != null ? title.toLowerCase() : "";
        String b = body != null ? body.toLowerCase() : "";

        // Check title for QRIS keywords
        for (String kw : QRIS_TITLE_KEYWORDS) {
            if (t.contains(kw)) {
                return true;
            }
        }

        // Check body for QRIS keywords
        for (String kw : QRIS_BODY_KEYWORDS) {
            // The caller passes the combined text here, so body keywords also match words in the
            // title. "gagal" lets failure notices through.
            if (b.contains(kw)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Detect which QRIS source app this is from
     */
    private String detectQrisSource(String packageName) {
        if (packageName == null) return "unknown";
        String lower = packageName.toLowerCase();
        // Order matters because matching is by substring. The first rule that hits decides the
        // label.
        if (lower.contains("grab")) return "grab";
        if (lower.contains("gojek") || lower.contains("gopay")) return "gopay";
        if (lower.contains("ovo")) return "ovo";
        if (lower.contains("dana")) return "dana";
        if (lower.contains("shopeepay")) return "shopeepay";
        return "unknown";
    }

    // ── Capture-mode notification (clickable, one tap to trust the package) ─────
    private void showCapture(String pkg, String source, String title, String body, long amount, boolean isSuccess) {
        Intent setPkg = new Intent(this, PaymentAlertService.class)
            .setAction(PaymentAlertService.ACTION_SET_PACKAGE)
            .putExtra(PaymentAlertService.EXTRA_PACKAGE, pkg);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Extras don't count toward PendingIntent identity, so the request code keeps one tap
        // target per package.
        PendingIntent tap = PendingIntent.getService(this, pkg.hashCode(), setPkg, flags);

        // Format amount display
        String amountDisplay = isSuccess ? "✓ Sukses" : (amount > 0 ? "Rp " + formatAmount(amount)
            : Boolean.FALSE.equals(QrisPaymentParser.detectSuccess(body)) ? "Gagal" : "-");

        String text = String.format(
            "Source: %s | %s\nAmount: %s\n%s",
            source.toUpperCase(),
            title != null ? title : "",
            amountDisplay,
            body != null ? body : ""
        );

        Notification n = new NotificationCompat.Builder(this, "qris_capture")
            .setContentTitle("QRIS Tertangkap: " + source.toUpperCase())
            .setContentText(amountDisplay)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .addAction(0, "Trust: " + pkg, tap)
            .build();
        // Ids start at 3001 and increase, so capture notifications stack and stay clear of the
        // service's fixed ids.
        NotificationManagerCompat.from(this).notify(captureCounter.incrementAndGet(), n);
    }

    // ── Helpers ────────────────────────────────────────────────────
    private static String norm(String s) {
        if (s == null) return null;
        // Non-breaking, narrow non-breaking and BOM characters become plain spaces so trim and the
        // amount regexes treat them as whitespace.
        return s.replace('\u00a0', ' ')
                .replace('\u202f', ' ')
                .replace('\ufeff', ' ')
                .trim();
    }

    private static String charSeq(android.os.Bundle b, String key) {
        if (b == null) return null;
        CharSequence c = b.getCharSequence(key);
        return c != null ? c.toString() : null;
    }

    private static String combine(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Null and empty parts are skipped. If every part is null the result is "".
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    private static String formatAmount(long v) {
        // The grouping separator follows the default locale, e.g. "1,234" or "1.234".
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(v);
    }
}
