/*
 * Runs the app's user-facing jobs through HostRun, which plays Android's part. Each test posts
 * notifications, taps actions or sends intents, then checks what Robolectric's shadows recorded:
 * the posted notifications, their channels, vibration, tones, spoken text and stored preferences.
 * The tests expect notification ids 1001 for the status, 2001 for a payment alert and 2999 for a
 * trust confirmation. JUnit builds a new JobsTest for each test, so every test starts with a fresh
 * HostRun, which start() binds before anything is posted.
 */
package com.velsavik.qrvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/** The jobs of JOBS.md, run through HostRun as Android joins the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The dots in 12.345 group thousands, so this amount is 12345, and SPOKEN is toWords(12345)
     * followed by "rupiah".
     */
    private static final String PAYMENT = "Rp 12.345 berhasil diterima";
    private static final String SPOKEN =
        "Pembayaran sukses sebesar dua belas ribu tiga ratus empat puluh lima rupiah";

    /**
     * Package-private members of HostRun (post, tap, send, news, lastStartResult) are used
     * directly, with no events file.
     */
    private final HostRun host = new HostRun();
    private Context app;
    private NotificationManager nm;

    @Before
    public void start() {
        host.start();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void j1_paymentIsAnnounced() {
        host.post("com.gojek.merchant", "Pembayaran QRIS", PAYMENT);

        Notification alert = shadowOf(nm).getNotification(2001);
        assertEquals("Pembayaran diterima", title(alert));
        assertEquals("Rp 12.345", text(alert));
        // The end of the big text joins the source label to the posted title and text, with one
        // space between the title and the text.
        assertTrue(bigText(alert).endsWith("Terbaca dari: gopay | Pembayaran QRIS " + PAYMENT));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // One payment is expected to give a 400 ms vibration, exactly one tone and one spoken
        // sentence.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(List.of(SPOKEN), spoken());
    }

    @Test
    public void j2_whatIsNoPaymentIsNotAnnounced() {
        // Another app, the system UI and the app's own package all post a valid QRIS payment. None
        // of them may be announced.
        for (String pkg : List.of("com.whatsapp", "com.android.systemui", app.getPackageName())) {
            host.post(pkg, "Pembayaran QRIS", PAYMENT);
        }
        // The post is rejected for a promo word, for no QRIS keyword, and for a QRIS title with no
        // amount and no status word.
        host.post("com.gojek.merchant", "Promo QRIS", "Bonus cashback Rp 5.000");
        host.post("com.gojek.merchant", "Saldo masuk", "Rp 5.000");
        host.post("com.gojek.merchant", "Pembayaran QRIS", "Menunggu konfirmasi");
        // Forwarded with amount 0, and dropped by the service
        host.post("com.gojek.merchant", "Pembayaran QRIS", "Pembayaran berhasil");

        // Id 2001 is expected to stay empty after all of these posts.
        assertNull(shadowOf(nm).getNotification(2001));
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void j3_aPaymentIsSaidOnce() {
        // HostRun derives the id from the title and the text, so the second identical post reaches
        // the listener with the same id and key. It is expected not to be spoken again.
        host.post("com.gojek.merchant", "Pembayaran QRIS", PAYMENT);
        host.post("com.gojek.merchant", "Pembayaran QRIS", PAYMENT);
        assertEquals(1, spoken().size());

        // Another notification, so another key, with the same amount is a new payment
        host.post("com.gojek.merchant", "Pembayaran QRIS", "Rp 12.345 diterima");
        assertEquals(2, spoken().size());
    }

    @Test
    public void j4_statusNotificationOnItsChannel() {
        // The status notification exists only once a post has started PaymentAlertService.
        startService();

        Notification status = shadowOf(nm).getNotification(1001);
        assertEquals("QRIS Voice aktif • v3.0", title(status));
        assertEquals("Memantau pembayaran QRIS", text(status));
        assertEquals(List.of("Tes Suara", "Tangkap: OFF"), actions(status));
        // The channel importances are those that Notif.ensureChannels creates.
        assertEquals("qris_status_v2", status.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("qris_status_v2").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("qris_alert").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("qris_capture").getImportance());
    }

    @Test
    public void j5_testTheVoice() {
        startService();
        // The voice test is expected to announce the same 12345 payment as j1. It gives the same
        // alert text and the same sentence.
        assertTrue(host.tap("Tes Suara"));

        assertEquals("Rp 12.345", text(shadowOf(nm).getNotification(2001)));
        assertEquals(List.of(SPOKEN), spoken());
    }

    @Test
    public void j6_captureModeOnAndOff() {
        startService();

        // The capture action's label shows the current state, so the OFF label is tapped to turn
        // capture on.
        assertTrue(host.tap("Tangkap: OFF"));
        assertTrue(prefs().getBoolean(PaymentAlertService.PREF_CAPTURE, false));
        Notification status = shadowOf(nm).getNotification(1001);
        assertEquals("Memantau pembayaran • Mode Tangkap AKTIF", text(status));
        assertEquals(List.of("Tes Suara", "Tangkap: ON"), actions(status));

        assertTrue(host.tap("Tangkap: ON"));
        assertFalse(prefs().getBoolean(PaymentAlertService.PREF_CAPTURE, true));
        assertEquals("Memantau pembayaran QRIS", text(shadowOf(nm).getNotification(1001)));
    }

    @Test
    public void j7_captureShowsEveryQrisNotification() {
        // commit() writes synchronously, so the setting is stored before the service reads it on
        // the first post.
        prefs().edit().putBoolean(PaymentAlertService.PREF_CAPTURE, true).commit();
        host.post("com.gojek.merchant", "Pembayaran QRIS", "Rp 12.345 dari pelanggan");
        host.post("com.gojek.merchant", "Promo QRIS", "Cashback Rp 5.000");

        List<Notification> captures = captures();
        // Both the payment and the promo are expected as capture notifications.
        assertEquals(2, captures.size());
        Notification payment = captures.get(0);
        // Capture notifications group thousands with a comma (Rp 12,345), unlike the alert's Rp
        // 12.345. Three big-text lines follow: the source, the amount, then the posted title and
        // text.
        assertEquals("Rp 12,345", text(payment));
        assertEquals("Source: GOPAY | Pembayaran QRIS\nAmount: Rp 12,345\nPembayaran QRIS Rp 12.345 dari pelanggan",
            bigText(payment));
        assertEquals(List.of("Trust: com.gojek.merchant"), actions(payment));
        // The promo is captured but not announced
        assertEquals(1, spoken().size());
    }

    @Test
    public void j8_trustAPackage() {
        prefs().edit().putBoolean(PaymentAlertService.PREF_CAPTURE, true).commit();
        host.post("com.gojek.merchant", "Pembayaran QRIS", PAYMENT);
        // The trust action's label names the package that posted the captured notification.
        assertTrue(host.tap("Trust: com.gojek.merchant"));

        // The package is expected in the stored set of payment packages.
        assertTrue(prefs().getStringSet(PaymentAlertService.PREF_PACKAGES, null).contains("com.gojek.merchant"));
        Notification confirmed = shadowOf(nm).getNotification(2999);
        assertEquals("Sumber pembayaran diset", title(confirmed));
        assertEquals("com.gojek.merchant kini dipercaya sebagai aplikasi pembayaran", text(confirmed));
    }

    @Test
    public void j9_stopTheService() {
        startService();
        host.send("STOP");

        // HostRun destroys the service once it has stopped itself, and news() then reports the
        // stop.
        assertEquals(Service.START_NOT_STICKY, host.lastStartResult);
        assertTrue(host.news().contains("service stopped"));
    }

    @Test
    public void packagesMatchExactlyOrAsDottedSubPackagesAndGetTheirSourceLabel() {
        // The same title and text give every post here the same id, but each comes from a
        // different package. The first two are expected to be announced with their own source
        // labels.
        host.post("com.grabtaxi.merchant", "Pembayaran QRIS", PAYMENT);
        assertTrue(bigText(shadowOf(nm).getNotification(2001)).contains("Terbaca dari: grab |"));

        host.post("id.dana.bisnis", "Pembayaran QRIS", PAYMENT);
        assertTrue(bigText(shadowOf(nm).getNotification(2001)).contains("Terbaca dari: dana |"));

        // com.grabber only shares a prefix with a grab package, so it is expected not to be
        // announced, and the count stays at 2.
        host.post("com.grabber", "Pembayaran QRIS", PAYMENT);
        assertEquals(2, spoken().size());
    }

    // ── Helpers ────────────────────────────────────────────────────

    // A success without an amount starts the service and announces nothing.
    private void startService() {
        // The text has a success word but no amount. It is forwarded with amount 0 and dropped, as
        // j2 states.
        host.post("com.gojek.merchant", "Pembayaran QRIS", "Pembayaran berhasil");
    }

    private SharedPreferences prefs() {
        // The file name comes from PaymentAlertService.PREFS, so the test reads and writes the
        // same preferences as the service.
        return app.getSharedPreferences(PaymentAlertService.PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> spoken() {
        // No TextToSpeech exists until the service has been created, which gives an empty list.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    // Capture notifications by their title, in the order posted
    private List<Notification> captures() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only the GOPAY title is matched, since every capture in these tests comes from
            // com.gojek.merchant.
            if (title(n).equals("QRIS Tertangkap: GOPAY")) out.add(n);
        }
        return out;
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing extra into "null", so an assertion fails on a mismatch
        // rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String bigText(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    private static List<String> actions(Notification n) {
        List<String> labels = new ArrayList<>();
        // Expects the notification to have actions, because a null actions array would throw here.
        for (Notification.Action a : n.actions) labels.add(a.title.toString());
        return labels;
    }
}
