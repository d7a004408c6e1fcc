/*
 * Stores reminders in SharedPreferences as "time\ttitle\tbody" under their id and arms an exact
 * AlarmManager broadcast back to this receiver for each. When the broadcast arrives the stored
 * entry is shown as a notification and removed, so each reminder fires once. On boot or app update
 * all stored entries are re-armed, with overdue ones moved to one minute later. clearAll() cancels
 * every alarm before wiping the entries.
 */
package fr.dradara.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Rappels/échéances planifiés (licence, certificat…).
 * Les rappels sont stockés dans des SharedPreferences (échéance, titre et texte séparés par
 * des tabulations) et déclenchés via AlarmManager ; ils sont réarmés après un redémarrage
 * ou une mise à jour.
 */
public class Reminder extends BroadcastReceiver {

    static final String PREFS = "rappels";
    static final String ACTION = "fr.dradara.app.RAPPEL";
    static final String CHANNEL = "rappels";

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        // Alarms do not survive a reboot or an update, so they are rebuilt from the stored
        // entries.
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            rescheduleAll(ctx);
        } else if (ACTION.equals(a)) {
            String id = intent.getStringExtra("id");
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String v = id != null ? p.getString(id, null) : null;
            if (v != null) {
                // The limit of 3 keeps any further text in the body; entries with fewer fields are
                // left stored and not shown.
                String[] parts = v.split("\t", 3); // t \t title \t body
                if (parts.length >= 3) {
                    show(ctx, id, parts[1], parts[2]);
                    p.edit().remove(id).apply();
                }
            }
        }
    }

    /**
     * The request code comes from the id, and FLAG_UPDATE_CURRENT reuses the same PendingIntent,
     * so arming an id again replaces its earlier alarm.
     */
    static PendingIntent pending(Context ctx, String id) {
        Intent i = new Intent(ctx, Reminder.class).setAction(ACTION).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void arm(Context ctx, String id, long t) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // RTC_WAKEUP uses wall-clock time and wakes the device; setAndAllowWhileIdle lets it fire
        // during Doze.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pending(ctx, id));
    }

    /** Mémorise un rappel (t = epoch ms) et le programme dans AlarmManager. */
    static void schedule(Context ctx, String id, long t, String title, String body) {
        // Les tabulations servent de séparateur dans la valeur stockée : on les neutralise.
        title = title.replace("\t", " ");
        body = body.replace("\t", " ");
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Stored as e.g. "5000\tTitle\tBody"; reusing an id overwrites both the entry and its
        // alarm.
        p.edit().putString(id, t + "\t" + title + "\t" + body).apply();
        arm(ctx, id, t);
    }

    static void clearAll(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Each alarm is cancelled through an equal PendingIntent rebuilt from its id, before the
        // entries are removed.
        for (String id : p.getAll().keySet()) if (am != null) am.cancel(pending(ctx, id));
        p.edit().clear().apply();
    }

    /** Après redémarrage/mise à jour : les alarmes sont perdues, on les rejoue depuis les prefs. */
    static void rescheduleAll(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            try {
                // Only the leading time field is parsed; entries that fail to parse are skipped
                // and left stored.
                long t = Long.parseLong(String.valueOf(e.getValue()).split("\t", 2)[0]);
                // Any time already past is pushed to now + 60,000 ms so overdue reminders still
                // fire shortly after boot.
                arm(ctx, e.getKey(), Math.max(t, now + 60_000)); // échus = dans 1 min
            } catch (Exception ignore) {}
        }
    }

    static void show(Context ctx, String id, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Created on every call; the notification needs this channel to exist before it is posted.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            "Échéances (licence, certificat…)", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens MainActivity in a new task and dismisses the
        // notification.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).build();
        // The id's hash is the notification id, so a reminder with the same id replaces the
        // previous notification.
        nm.notify(id.hashCode(), n);
    }
}
