package com.velsavik.qrvoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Start of the app on its host. The app has no screen and no main: on a phone Android binds
 * QrisNotificationListener once notification access is granted, and the listener starts
 * PaymentAlertService. Here Robolectric stands in for Android, and this class does Android's part:
 * it binds the listener, posts notifications to it, delivers every service start to the one
 * PaymentAlertService, lets its text-to-speech engine start with the Indonesian voice, and sends
 * the PendingIntents of tapped actions.
 *
 * Run: mvn -q test -Dtest=HostRun -Devents=FILE, where FILE holds one event a line:
 *   post PACKAGE | TITLE | TEXT   a notification from PACKAGE reaches the listener
 *   tap LABEL                     the action with that label on a shown notification is tapped
 *   send ACTION                   an intent with com.velsavik.qrvoice.ACTION goes to the service
 * After each event it prints what a person would see and hear.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    private Application app;
    private NotificationManager notifications;
    private QrisNotificationListener listener;
    private ServiceController<PaymentAlertService> service;
    private int startId;
    /** What the service's onStartCommand returned last. */
    int lastStartResult;

    // What was reported already
    private final Map<Integer, String> shown = new HashMap<>();
    private TextToSpeech voice;
    private int said;
    private int chimes;
    private boolean stopped;

    @Test
    public void run() throws Exception {
        String events = System.getProperty("events");
        if (events == null) {
            System.out.println("HostRun: give the events file with -Devents=FILE");
            return;
        }
        start();
        for (String line : Files.readAllLines(Paths.get(events))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            String error = event(line.trim());
            if (error != null) System.out.println("  skipped: " + error);
            for (String seen : news()) System.out.println("  " + seen);
        }
    }

    // ── Android's part ─────────────────────────────────────────────

    /** Binds the listener, as Android does once the user grants notification access. */
    void start() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        listener = Robolectric.buildService(QrisNotificationListener.class).create().bind().get();
    }

    /** Runs one line of an events file; returns why it was skipped, or null. */
    String event(String line) {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "post":
                String[] parts = arg.split("\\|", 3);
                if (parts.length < 3) return "post needs PACKAGE | TITLE | TEXT";
                post(parts[0].trim(), parts[1].trim(), parts[2].trim());
                return null;
            case "tap":
                return tap(arg) ? null : "no notification shows " + arg;
            case "send":
                send(arg);
                return null;
            default:
                return "unknown event " + words[0];
        }
    }

    /** Android posts a notification from pkg; the same title and text give the same id and key. */
    void post(String pkg, String title, String text) {
        Notification n = new Notification.Builder(app, "posted")
            .setContentTitle(title)
            .setContentText(text)
            .build();
        int id = (title + "|" + text).hashCode();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 0, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis()));
        deliverStarts();
    }

    /** The user taps the action with this label; false when no shown notification has it. */
    boolean tap(String label) {
        for (StatusBarNotification sbn : notifications.getActiveNotifications()) {
            Notification.Action[] actions = sbn.getNotification().actions;
            if (actions == null) continue;
            for (Notification.Action a : actions) {
                if (label.contentEquals(a.title)) {
                    try {
                        a.actionIntent.send();
                    } catch (android.app.PendingIntent.CanceledException e) {
                        return false;
                    }
                    deliverStarts();
                    return true;
                }
            }
        }
        return false;
    }

    /** An intent with com.velsavik.qrvoice.ACTION is sent to PaymentAlertService. */
    void send(String action) {
        app.startService(new Intent(app, PaymentAlertService.class).setAction("com.velsavik.qrvoice." + action));
        deliverStarts();
    }

    // Every service start goes to the one PaymentAlertService, created on the first.
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PaymentAlertService.class, intent).create();
                // The phone has the Indonesian voice; the engine finishes starting.
                ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                    .onInit(TextToSpeech.SUCCESS);
            }
            lastStartResult = service.get().onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                stopped = true;
            }
        }
    }

    // ── What a person sees and hears ───────────────────────────────

    /** What is new since the last call: notifications, chimes, vibration, speech, a stop. */
    List<String> news() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification sbn : notifications.getActiveNotifications()) {
            String seen = describe(sbn.getId(), sbn.getNotification());
            if (!seen.equals(shown.put(sbn.getId(), seen))) out.add(seen);
        }
        for (; chimes < ShadowToneGenerator.getPlayedTones().size(); chimes++) out.add("chime");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).isVibrating()) out.add("vibrate " + shadowOf(vibrator).getMilliseconds() + " ms");
        if (voice != ShadowTextToSpeech.getLastTextToSpeechInstance()) {
            voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
            said = 0;
        }
        List<String> lines = voice != null ? shadowOf(voice).getSpokenTextList() : List.of();
        for (; said < lines.size(); said++) out.add("say \"" + lines.get(said) + "\"");
        if (stopped) out.add("service stopped");
        stopped = false;
        // Time passes until the next event: the vibration ends, delayed work runs.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return out;
    }

    private static String describe(int id, Notification n) {
        StringBuilder sb = new StringBuilder("notification " + id + ": ")
            .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
            .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (big != null) sb.append("\n    ").append(big.toString().replace("\n", "\n    "));
        if (n.actions != null) {
            for (Notification.Action a : n.actions) sb.append("\n    [").append(a.title).append("]");
        }
        return sb.toString();
    }
}
