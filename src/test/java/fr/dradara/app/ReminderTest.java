/*
 * Tests reminders through the bridge and through broadcasts, reading Reminder's SharedPreferences
 * and the shadow alarm and notification managers. The asserted stored form is "time\ttitle\tbody",
 * with tabs in the texts turned into spaces. Firing shows a notification and removes the entry,
 * and an entry without three fields is kept and does not notify. Boot and package replacement arm
 * stored entries again, with overdue ones set about a minute ahead. clearAll cancels the alarms
 * and empties the store.
 */
package fr.dradara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ReminderTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file Reminder uses, so tests can seed entries and inspect them
     * directly.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences(Reminder.PREFS, Context.MODE_PRIVATE);
    private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(am);
    private final ShadowNotificationManager nm =
            shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    private Page page;

    @Before public void open() { page = Page.open(); }

    @Test public void scheduledReminderFiresAsNotification() {
        // One hour ahead, so the alarm lies in the future.
        long t = System.currentTimeMillis() + 3_600_000;
        page.bridge().schedule("licence", t, "Licence", "À renouveler");
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(t, a.getTriggerAtMs());
        // RTC_WAKEUP means wall-clock milliseconds that wake the device.
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        alarms.fireAlarm(a);
        // Firing sends the alarm's pending broadcast, and idling runs the receiver before
        // notifications are checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = nm.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Licence", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("À renouveler", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(prefs.getString("licence", null));
    }

    @Test public void entryWithoutThreeFieldsIsKept() {
        // commit writes synchronously, so the entry is in place before onReceive reads it. This
        // value has only two tab-separated fields.
        prefs.edit().putString("x", "1000\tSeul").commit();
        // Calls the receiver directly with ACTION and the id, without any alarm.
        new Reminder().onReceive(ctx, new Intent(Reminder.ACTION).putExtra("id", "x"));
        assertTrue(nm.getAllNotifications().isEmpty());
        assertEquals("1000\tSeul", prefs.getString("x", null));
    }

    @Test public void tabsAreStoredAsSpaces() {
        page.bridge().schedule("c", 5000, "Certi\tficat", "à\tfaire");
        // The time 5000 is stored as given, even though it is long past.
        assertEquals("5000\tCerti ficat\tà faire", prefs.getString("c", null));
    }

    @Test public void bootAndUpdateArmStoredEntriesAgain() {
        long later = System.currentTimeMillis() + 3_600_000;
        // One entry is an hour ahead, and one is overdue at 1000 ms after the epoch.
        prefs.edit().putString("futur", later + "\tA\tB").putString("echu", "1000\tC\tD").commit();
        for (String action : new String[]{ Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            // Clears the alarms from the previous round, so each action is counted on its own.
            for (ScheduledAlarm a : alarms.getScheduledAlarms()) am.cancel(a.operation);
            long now = System.currentTimeMillis();
            ctx.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
            assertEquals(action, 2, armed.size());
            long overdue = Math.min(armed.get(0).getTriggerAtMs(), armed.get(1).getTriggerAtMs());
            // The overdue entry must land one minute after some moment during the broadcast: no
            // earlier than now+60000, no later than the current time plus 60000.
            assertTrue(overdue >= now + 60_000 && overdue <= System.currentTimeMillis() + 60_000);
            // The future entry keeps its exact time.
            assertEquals(later, Math.max(armed.get(0).getTriggerAtMs(), armed.get(1).getTriggerAtMs()));
        }
    }

    @Test public void clearAllCancelsAndEmpties() {
        // These past times still get stored and armed, so clearAll has something to cancel.
        page.bridge().schedule("a", 5000, "A", "a");
        page.bridge().schedule("b", 6000, "B", "b");
        page.bridge().clearAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }
}
