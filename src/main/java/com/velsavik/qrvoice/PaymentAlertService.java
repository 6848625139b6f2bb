/*
 * Runs a foreground service that turns start intents into spoken, vibrated and chimed payment
 * alerts, and handles the buttons on its own notifications. onStartCommand re-posts the status
 * notification on every start, then dispatches on the action: announce, test, flip the capture
 * preference, add a package to the stored set, or stop. announce filters repeated order ids, takes
 * a partial wake lock capped at 15 s, posts the alert, vibrates, chimes and queues Indonesian
 * speech. The wake lock is released when the utterance finishes or fails, or after 4 s when speech
 * is unavailable. The capture flag lives in shared preferences and is also read by the
 * notification listener.
 */
package com.velsavik.qrvoice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Foreground service that owns:
 *   - persistent status / capture-mode notification
 *   - one-shot payment-alert notification
 *   - TextToSpeech output
 *   - vibration pulse
 *   - audio chime
 *
 * Announcements arrive through the ACTION_ANNOUNCE Intent (e.g. from
 * QrisNotificationListener), so a single code path de-dupes, wakes the CPU, and announces.
 */
public class PaymentAlertService extends Service {

    // ── Actions / extras ────────────────────────────────────────────
    public static final String ACTION_ANNOUNCE = "com.velsavik.qrvoice.ANNOUNCE";
    public static final String ACTION_STOP     = "com.velsavik.qrvoice.STOP";
    public static final String ACTION_TEST     = "com.velsavik.qrvoice.TEST";
    public static final String ACTION_TOGGLE_CAPTURE = "com.velsavik.qrvoice.TOGGLE_CAPTURE";
    public static final String ACTION_SET_PACKAGE   = "com.velsavik.qrvoice.SET_PACKAGE";

    public static final String EXTRA_AMOUNT   = "amount";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_RAW      = "raw";
    public static final String EXTRA_PACKAGE  = "package";

    /** App version — shown in the status notification. */
    public static final String APP_VERSION = "v3.0";

    /**
     * SharedPreferences (capture toggle + trusted packages list).
     */
    public static final String PREFS             = "qris_prefs";
    public static final String PREF_CAPTURE      = "capture_mode";
    /** Set of packages trusted as payment sources. */
    public static final String PREF_PACKAGES     = "gopay_packages";

    /**
     * Each repeat refreshes the stored time, so a steady stream stays suppressed: the same id at 0
     * s, 50 s and 100 s is announced only once, because each gap is under 60 s.
     */
    private static final long DEDUP_TTL_MS = 60_000L; // suppress duplicate order ids within 1 min
    private static final String WAKE_TAG = "qrisvoice:announce";

    private TextToSpeech tts;
    /**
     * Set only from the TextToSpeech init callback. It stays false until init succeeds and the
     * id-ID language is usable, and announce falls back to a timed wake-lock release while it is
     * false.
     */
    private boolean      ttsReady = false;
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Maps order id to the last time it was seen, in milliseconds; it is read and written only
     * inside isDuplicate.
     */
    private final Map<String,Long>   recent   = new HashMap<>();
    /**
     * Only one lock is kept; acquireWakeLock replaces it only when it is no longer held.
     */
    private PowerManager.WakeLock    wakeLock;

    /**
     * Returning null means clients can only start the service, never bind to it.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Notif.ensureChannels(this);
        initTts();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Always render the status notification — Android throws if startForeground
        // isn't called promptly after startForegroundService().
        startAsForeground();

        // A null intent, as a START_STICKY restart delivers, gives a null action and matches no
        // branch, leaving only the status notification.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_ANNOUNCE.equals(action)) {
            long   amt   = intent.getLongExtra(EXTRA_AMOUNT, 0L);
            String oid   = intent.getStringExtra(EXTRA_ORDER_ID);
            String raw   = intent.getStringExtra(EXTRA_RAW);
            // A missing amount extra reads as 0, so only positive amounts reach announce.
            if (amt > 0) announce(amt, oid, raw);
        } else if (ACTION_TEST.equals(action)) {
            // Quick TTS test from the status notification action
            announce(12345, "test-" + System.currentTimeMillis(), "TES: contoh Rp12.345");
        } else if (ACTION_TOGGLE_CAPTURE.equals(action)) {
            // Flip the capture toggle from the notification action button.
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            boolean next = !prefs.getBoolean(PREF_CAPTURE, false);
            prefs.edit().putBoolean(PREF_CAPTURE, next).apply();
            // Rebuilding the foreground notification refreshes the body text and the "Tangkap"
            // button label. apply has already updated the in-memory preferences that
            // buildStatusNotification reads.
            startAsForeground();
        } else if (ACTION_SET_PACKAGE.equals(action)) {
            // Capture mode: one tap from the capture notification adds the source package to the
            // trusted-packages list.
            String pkg = intent.getStringExtra(EXTRA_PACKAGE);
            if (pkg != null && !pkg.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                // The set returned by getStringSet must not be modified in place, so a copy is
                // edited and written back; adding an existing package leaves the set unchanged.
                java.util.Set<String> current = new java.util.HashSet<>(
                    prefs.getStringSet(PREF_PACKAGES, new java.util.HashSet<>()));
                current.add(pkg);
                prefs.edit().putStringSet(PREF_PACKAGES, current).apply();
                announceConfigured(pkg);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after an explicit stop;
            // every other path asks for a sticky restart.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private void initTts() {
        // The callback can fire after onDestroy has nulled tts, which the null check guards
        // against.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                int r = tts.setLanguage(new Locale("id", "ID"));
                ttsReady = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED);
            } else {
                ttsReady = false;
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Both completion paths release the lock so the CPU can sleep once speech ends.
            @Override public void onDone (String id) { releaseWakeLock(); }
            @Override public void onError(String id) { releaseWakeLock(); }
        });
    }

    // ── Announce ────────────────────────────────────────────────────
    private void announce(long amount, String orderId, String raw) {
        // Duplicates return before the wake lock is taken, so they leave nothing to release.
        if (isDuplicate(orderId)) return;

        acquireWakeLock();
        showAlertNotification(amount, raw);
        vibrate();
        playChime();

        // Natural Indonesian phrasing handled by IndonesianNumberFormatter.
        String text = "Pembayaran sukses sebesar "
                + IndonesianNumberFormatter.toWords(amount)
                + " rupiah";

        if (ttsReady && tts != null) {
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            // QUEUE_ADD speaks back-to-back payments in order. The utterance id falls back to the
            // amount when there is no order id, e.g. "utt-12345".
            tts.speak(text, TextToSpeech.QUEUE_ADD, params, "utt-" + (orderId != null ? orderId : amount));
        } else {
            // No TTS → at least release the wake lock so the device can sleep.
            handler.postDelayed(this::releaseWakeLock, 4000);
        }
    }

    private boolean isDuplicate(String orderId) {
        // Without an order id there is no key, so such announcements are never suppressed.
        if (orderId == null) return false;
        long now = System.currentTimeMillis();
        recent.values().removeAll(Collections.singleton(null));
        Long last = recent.get(orderId);
        recent.put(orderId, now);
        // Caps memory: once a 201st id arrives, every other id is forgotten and only the current
        // one is kept.
        if (recent.size() > 200) { recent.clear(); recent.put(orderId, now); }
        return last != null && now - last < DEDUP_TTL_MS;
    }

    private void playChime() {
        try {
            // Volume 90 on ToneGenerator's 0–100 scale. Failures to create or play the tone are
            // swallowed so the rest of the alert still runs.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            // TONE_PROP_BEEP2 is short + crisp — feels like a soft notification not an alarm.
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 350);
            // Releasing after 600 ms lets the 350 ms tone finish first.
            handler.postDelayed(tg::release, 600);
        } catch (RuntimeException ignored) {}
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // VibrationEffect exists from API 26; older devices use the deprecated long overload, also
        // for 400 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //noinspection deprecation
            v.vibrate(400);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // Overlapping announcements share the held lock, so the 15 s timeout from the first
            // acquisition still bounds them all.
            if (wakeLock == null || !wakeLock.isHeld()) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
                wakeLock.acquire(15_000); // hard cap
            }
        } catch (RuntimeException ignored) {}
    }

    private void releaseWakeLock() {
        // Checking isHeld avoids the exception release throws on a lock whose timeout has already
        // freed it.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
        catch (RuntimeException ignored) {}
    }

    // ── Notifications ───────────────────────────────────────────────
    private void startAsForeground() {
        Notification n = buildStatusNotification();
        // Reusing id 1001 updates the existing status notification. From Q the three-argument form
        // declares the media-playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1001, n);
        }
    }

    private Notification buildStatusNotification() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean cap = prefs.getBoolean(PREF_CAPTURE, false);

        String body = cap
            ? "Memantau pembayaran • Mode Tangkap AKTIF"
            : "Memantau pembayaran QRIS";

        // The two actions use request codes 11 and 12, so each button gets its own PendingIntent
        // back into this service.
        return new NotificationCompat.Builder(this, "qris_status_v2")
            .setContentTitle("QRIS Voice aktif • " + APP_VERSION)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setOngoing(true)                 // can't be swiped away
            .setPriority(NotificationCompat.PRIORITY_LOW) // stay quiet
            .setShowWhen(false)
            .addAction(0, "Tes Suara",  servicePending(ACTION_TEST, 11))
            .addAction(0, cap ? "Tangkap: ON" : "Tangkap: OFF",
                       servicePending(ACTION_TOGGLE_CAPTURE, 12))
            .build();
    }

    private void showAlertNotification(long amount, String raw) {
        // Locale.US fixes comma grouping before the swap to dots, e.g. 6300000 becomes
        // "6,300,000", then "Rp 6.300.000".
        String pretty = "Rp " + String.format(Locale.US, "%,d", amount).replace(',', '.');

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "qris_alert")
            .setContentTitle("Pembayaran diterima")
            .setContentText(pretty)
            .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true);

        // The raw source text appears only in the expanded view, and only when it is not blank.
        if (raw != null && !raw.trim().isEmpty()) {
            b.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(pretty + "\n\nTerbaca dari: " + raw.trim()));
        }
        // Fixed id 2001 means each new payment alert replaces the previous one instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(2001, b.build());
    }

    private void announceConfigured(String pkg) {
        Notification n = new NotificationCompat.Builder(this, "qris_capture")
            .setContentTitle("Sumber pembayaran diset")
            .setContentText(pkg + " kini dipercaya sebagai aplikasi pembayaran")
            .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();
        // Fixed id 2999, so successive confirmations replace one another.
        NotificationManagerCompat.from(this).notify(2999, n);
    }

    private PendingIntent servicePending(String action, int reqCode) {
        Intent i = new Intent(this, PaymentAlertService.class).setAction(action);
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with the same request code and
        // intent instead of keeping stale extras.
        return PendingIntent.getService(this, reqCode, i, piFlags());
    }

    private static int piFlags() {
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // Nulling tts after shutdown makes a late init callback fall into its null check and do
        // nothing.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        super.onDestroy();
    }
}
