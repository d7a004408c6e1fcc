/*
 * Replays a script against the real MainActivity under Robolectric, one command per line. "wifi
 * available", "wifi lost" or any other argument call every registered network callback. "alarm"
 * fires the next alarm, "boot" sends BOOT_COMPLETED and lists the alarms, "read URI" plays another
 * app reading a shared file, and "wait MS" waits. Any other first word names a bridge method.
 * After each command, show() runs the main looper and prints what is new since the last pass,
 * using printed and notified as cursors.
 */
package fr.dradara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Le démarrage, hors de la suite de tests : mvn -q test -Dtest=Launch -Dscript=FICHIER.
 * Lance la vraie MainActivity sous Robolectric, qui tient lieu d'Android, du JavaScript de la
 * page et des gestes de l'utilisateur, et rejoue FICHIER ligne à ligne comme la page et le
 * système le feraient. Imprime chaque événement remis à la page, chaque notification et
 * chaque activité lancée.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, Page.Dns.class})
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager nm =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowConnectivityManager cm =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    private Page page;
    // Counts of page events and notifications already printed, so each one is printed once across
    // calls to show.
    private int printed, notified;

    @Test public void run() throws Exception {
        page = Page.open();
        // The system offers only the networks the script announces with "wifi available".
        cm.clearAllNetworks(); // le système n'offre que ce que le script annonce
        Network net = null;
        // The script system property must be set. Lines are read as UTF-8.
        for (String line : java.nio.file.Files.readAllLines(Paths.get(System.getProperty("script")), UTF_8)) {
            String[] w = line.trim().split(" ", 2);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "wifi":
                    // Each "available" makes a new network with id 100, and "lost" reports the
                    // last one made. Before any "available", that network is null. Any other
                    // argument calls onUnavailable.
                    if (arg.equals("available")) net = ShadowNetwork.newInstance(100);
                    for (ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks()) {
                        if (arg.equals("available")) cb.onAvailable(net);
                        else if (arg.equals("lost")) cb.onLost(net);
                        else cb.onUnavailable();
                    }
                    break;
                case "wait": break;
                case "alarm":
                    // Fires only the earliest scheduled alarm.
                    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                    if (next == null) System.out.println("aucune alarme");
                    else alarms.fireAlarm(next);
                    break;
                case "boot":
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    // Idling lets the boot receiver run before the alarms are listed. Date prints
                    // them in the JVM's local time zone.
                    shadowOf(Looper.getMainLooper()).idle();
                    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                        System.out.println("alarme à " + new java.util.Date(a.getTriggerAtMs()));
                    break;
                case "read": read(Uri.parse(arg)); break;
                default: call(w[0], arg);
            }
            // Only "wait" carries a duration, and it must parse as a long. Other commands get a
            // single pass.
            show(w[0].equals("wait") ? Long.parseLong(arg) : 0);
        }
    }

    /** Appelle la méthode du pont comme le JavaScript de la page : le dernier paramètre prend le reste. */
    private void call(String name, String arg) throws Exception {
        // getMethods includes inherited public methods, so the filter keeps only annotated bridge
        // methods; the first one with the name wins.
        for (Method m : MainActivity.Bridge.class.getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            // Limit set to the parameter count makes the last parameter take the rest. "schedule
            // r1 5000 Licence À renouveler" gives "r1", 5000, "Licence", "À renouveler". Missing
            // words become "", which fails for int and long parameters.
            String[] words = types.length == 0 ? new String[0] : arg.split(" ", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String s = i < words.length ? words[i] : "";
                values[i] = types[i] == int.class ? Integer.valueOf(s) : types[i] == long.class ? Long.valueOf(s) : s;
            }
            Object r = m.invoke(page.bridge(), values);
            // Only non-void methods, such as state, have their result printed.
            if (m.getReturnType() != void.class) System.out.println("= " + r);
            return;
        }
        System.out.println("pas de méthode " + name + " sur le pont");
    }

    /** Une autre app lit l'adresse partagée. */
    private void read(Uri uri) throws Exception {
        System.out.println("type : " + app.getContentResolver().getType(uri));
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // Columns are read by position, with the name taken from 0 and the size from 1. A null
            // cursor or an empty cursor prints nothing.
            if (c != null && c.moveToFirst())
                System.out.println("nom : " + c.getString(0) + ", taille : " + c.getLong(1));
        }
        // A missing or refused name makes openInputStream throw, which ends the run.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            System.out.println("contenu : " + new String(in.readAllBytes(), UTF_8));
        }
    }

    /** Pendant ms, le looper principal tourne ; imprime ce qui arrive à la page et à l'écran. */
    private void show(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // With ms at 0, the loop runs once.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Events can be added from other threads between passes, so an index cursor over the
            // list picks up only new ones.
            for (; printed < page.events.size(); printed++) {
                String e = page.events.get(printed);
                System.out.println("page < " + e);
                // Comme la page : le corps d'une réponse http, décodé du Base64.
                if (e.contains("\"ev\":\"http\""))
                    System.out.println("  corps : " + Page.response(e).split("\r\n\r\n", 2)[1]);
            }
            List<Notification> shown = nm.getAllNotifications();
            for (; notified < shown.size(); notified++) {
                Notification n = shown.get(notified);
                System.out.println("notification : " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            // Drains the queue of started activities. For a chooser, the nested ACTION_SEND and
            // its stream URI are printed too.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("activité : " + i.getAction() + (inner == null ? ""
                        : " " + inner.getAction() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
            }
            // A short pause between passes gives background threads time to work.
            if (ms > 0) Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
