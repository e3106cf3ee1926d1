/*
 * Drives the app's alarm and notification paths end to end under Robolectric. Each test seeds the
 * SQLite tables directly: mention_all gets one mention_details row per mention, and dr_all holds
 * birthdays. It then starts the app, the receiver or ServiceSettings, drains the main looper, and
 * checks the AlarmManager shadow, the alarm_all table, posted notifications and dialog screens.
 * Extra keys are read from SignedStringDecoder by index. assertNoErrors requires an empty
 * error_all table and no log lines tagged Mention.
 */
package ru.NorneNia.mention.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.receivers.ReceiverAllMentions;
import ru.NorneNia.mention.services.ServiceSettings;

/**
 * Alarms and notifications. The app package is instrumented so that its
 * System.currentTimeMillis() reads Robolectric's clock, set to Wednesday 12.06.2024 10:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.NorneNia.mention")
public class AlarmsTest {
    /**
     * All four are rebuilt in setUp before every test, so each test works on its own application,
     * database and settings.
     */
    private Application app;
    private SignedStringDecoder keys;
    private SQLiteDatabase db;
    private AppHelper settings;

    /** A local time in June 2024 (no daylight saving change in the ten days looked at). */
    private static long at(int day, int hour, int minute) {
        // Month 5 is June because GregorianCalendar counts months from 0, and the time is local to
        // the default zone; at(12, 10, 0) is the fixed "now".
        return new GregorianCalendar(2024, 5, day, hour, minute, 0).getTimeInMillis();
    }

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // Runnable::run executes each AsyncTask on the calling thread, so a started service
        // finishes its work inside the idle() call that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemClock.setCurrentTimeMillis(at(12, 10, 0));
        app = RuntimeEnvironment.getApplication();
        keys = new SignedStringDecoder(app);
        db = new MentionDbHelper(app).getWritableDatabase();
        settings = new AppHelper(app);
    }

    /**
     * Inserts an enabled or disabled mention with one details row and returns the mention's row
     * id. That id is what alarm_all.mention_id and the notification ids are compared against. A
     * non-null updateTim is the millis the mention is deferred until: a deferral writes that
     * column, and a future value yields an alarm at that moment.
     */
    private long mention(int enabled, String name, String dates, String times, Long updateTim) {
        ContentValues v = new ContentValues();
        v.put("enabled", enabled);
        v.put("name", name);
        v.put("comment", name + " text");
        v.put("update_tim", updateTim);
        long id = db.insert("mention_all", null, v);
        v = new ContentValues();
        v.put("mention_id", id);
        v.put("date_value", dates);
        v.put("time_value", times);
        db.insert("mention_details", null, v);
        return id;
    }

    /**
     * ddmm is "dd.mm"; yyyy may be empty or "0", and the birthday texts then show no age, as Bob
     * and Cid show in the tests below.
     */
    private void birthday(String ddmm, String yyyy, String name) {
        ContentValues v = new ContentValues();
        v.put("dr_ddmm", ddmm);
        v.put("dr_yyyy", yyyy);
        v.put("dr_name", name);
        db.insert("dr_all", null, v);
    }

    /** Runs the service for the intent the app started, until its tasks are done. */
    private ServiceSettings run(Intent started) {
        assertEquals(ServiceSettings.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the app started, so it reads the extras the
        // app put there; startCommand passes flags 0 and start id 1.
        ServiceController<ServiceSettings> c = Robolectric.buildService(ServiceSettings.class, started).create().startCommand(0, 1);
        idle();
        return c.get();
    }

    private ServiceSettings rebuild() {
        // Starts the job the app is seen starting after launch, after an alarm and after a
        // broadcast, so tests can rebuild alarms without going through those triggers.
        return run(new Intent(app, ServiceSettings.class).putExtra(keys.getString(3), 3));
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : alarms()) times.add(a.getTriggerAtMs());
        // Sorted so that comparisons do not depend on the order in which the app scheduled the
        // alarms.
        Collections.sort(times);
        return times;
    }

    /**
     * Only the first column is read, as a long, so callers must select a single numeric value
     * first; rows also reads a NULL value as 0.
     */
    private List<Long> rows(String sql) {
        List<Long> result = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) result.add(c.getLong(0));
        c.close();
        return result;
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * String.valueOf turns a missing extra into "null", so assertEquals reports a mismatch instead
     * of throwing a NullPointerException.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private void assertNoErrors() {
        assertEquals(Collections.emptyList(), rows("select _id from error_all"));
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    // ---- jobs ----

    @Test
    public void appStartRebuildsAlarmsForTenDays() {
        // No birthdays are inserted, yet the expected list has a 09:30 alarm on each day from the
        // 13th to the 21st; today's 09:30 is already past at 10:00.
        settings.setSettingText("Время ДР", "09:30");
        // [1:WED] with 09:00 and 11:00 gives today's 11:00 (09:00 is past), plus 09:00 and 11:00
        // on the 19th; the 26th is outside the ten days.
        mention(1, "Wed", "[1:WED]", "[09:00],[11:00]", null);
        // The 2020 date never matches, but the future update_tim gives this mention one alarm at
        // 10:05.
        long deferred = mention(1, "Late", "[0:01.01.2020]", "[08:00]", at(12, 10, 5));
        // Day 12 matches, but enabled 0 keeps this mention out of the schedule.
        mention(0, "Off", "[2:12]", "[11:00]", null);
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Launching the main activity starts two service intents in this order, with 1 and then 3
        // under the same key; only the second is run below.
        assertEquals(1, nextService().getIntExtra(keys.getString(3), 0));
        Intent job3 = nextService();
        assertEquals(3, job3.getIntExtra(keys.getString(3), 0));

        List<Runnable> work = new ArrayList<>();
        // Collecting the runnables instead of running them shows the service while its work is
        // pending: it is already in the foreground on the minimum-importance channel and has not
        // stopped.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        ServiceSettings service = Robolectric.buildService(ServiceSettings.class, job3).create().startCommand(0, 1).get();
        Notification working = shadowOf(service).getLastForegroundNotification();
        assertEquals("mention_channel_settings", working.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN,
                notifications().getNotificationChannel("mention_channel_settings").getImportance());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(1, work.size());
        // Running the single queued task and draining the looper must end with the service
        // stopping itself and leaving the foreground.
        work.get(0).run();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        List<Long> expected = new ArrayList<>();
        expected.add(at(12, 10, 5));
        expected.add(at(12, 11, 0));
        expected.add(at(19, 9, 0));
        expected.add(at(19, 11, 0));
        for (int day = 13; day <= 21; day++) expected.add(at(day, 9, 30));
        Collections.sort(expected);
        assertEquals(expected, alarmTimes());
        assertEquals(expected, rows("select millis from alarm_all order by millis"));
        // Only the deferred mention owns the 10:05 row, which shows that alarm rows carry the id
        // of their mention.
        assertEquals(Collections.singletonList(deferred), rows("select mention_id from alarm_all where millis = " + at(12, 10, 5)));
        // Each PendingIntent targets ReceiverAllMentions and carries, under keys.getString(4), the
        // _id of the alarm_all row with the same trigger time.
        for (ScheduledAlarm a : alarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            assertEquals(ReceiverAllMentions.class.getName(), fired.getComponent().getClassName());
            assertEquals(Collections.singletonList((long) fired.getIntExtra(keys.getString(4), -1)),
                    rows("select _id from alarm_all where millis = " + a.getTriggerAtMs()));
        }

        // A second rebuild must leave exactly the same times, so rebuilding neither duplicates nor
        // drops alarms.
        rebuild();
        assertEquals(expected, alarmTimes());
        assertNoErrors();
    }

    @Test
    public void alarmPostsMentionAndBirthdayNotifications() {
        // These two settings add a tomorrow section and the birth dates to the birthday text, as
        // the expected string at the assertion below shows.
        settings.setSettingNumber("За день", 1);
        settings.setSettingNumber("Показ даты в ДР", 1);
        // Later matches only the 13th, so it must not fire today. Call fires at 11:00. Ann is born
        // today in 1990, which makes her 34. Bob is tomorrow with no year, and Cid's 14th is not
        // listed.
        mention(1, "Later", "[2:13]", "[11:00]", null);
        long id = mention(1, "Call", "[2:12]", "[11:00]", null);
        birthday("12.06", "1990", "Ann");
        birthday("13.06", "", "Bob");
        birthday("14.06", "1980", "Cid");
        rebuild();
        // The clock moves to 12:00 and only alarms due by then are fired, as AlarmManager would do
        // after that wait.
        SystemClock.setCurrentTimeMillis(at(12, 12, 0));
        for (ScheduledAlarm a : alarms()) {
            if (a.getTriggerAtMs() <= at(12, 12, 0)) shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(a);
        }
        idle();

        // A mention's notification id is 35000 plus its id, and the birthday summary uses 35000
        // itself; exactly two are posted.
        Notification n = shadowOf(notifications()).getNotification(35000 + (int) id);
        assertEquals("Call", text(n, Notification.EXTRA_TITLE));
        assertEquals("Call text", text(n, Notification.EXTRA_TEXT));
        Notification b = shadowOf(notifications()).getNotification(35000);
        assertEquals("Дни рождения", text(b, Notification.EXTRA_TITLE));
        assertEquals("Сегодня 12.06.1990 Ann (34 года)\nЗавтра\n13.06 Bob", text(b, Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(notifications()).size());
        // Fired alarm rows are removed, and nine birthday rows (type 2) remain, one for each day
        // from the 13th to the 21st.
        assertEquals(Collections.emptyList(), rows("select _id from alarm_all where millis <= " + at(12, 12, 0)));
        assertEquals(9, rows("select _id from alarm_all where type = 2").size());
        // Handling the alarms restarts the rebuild job, and running it must not repost or add
        // notifications: there are still two.
        Intent started = nextService();
        assertEquals(3, started.getIntExtra(keys.getString(3), 0));
        run(started);
        assertEquals("Call", text(shadowOf(notifications()).getNotification(35000 + (int) id), Notification.EXTRA_TITLE));
        assertEquals(2, shadowOf(notifications()).size());
        assertNoErrors();
    }

    @Test
    public void notificationScreenDefersTheMention() {
        // An alarm_all row due a minute ago is inserted by hand and the receiver is called
        // directly, so AlarmManager is bypassed; the service intent it starts is discarded.
        long id = mention(1, "Call", "[2:12]", "[10:00]", null);
        SystemClock.setCurrentTimeMillis(at(12, 10, 1));
        ContentValues v = new ContentValues();
        v.put("mention_id", id);
        v.put("type", 1);
        v.put("millis", at(12, 10, 0));
        db.insert("alarm_all", null, v);
        new ReceiverAllMentions().onReceive(app, new Intent("ru.example.mention.ProcessingMentions"));
        nextService();
        // The saved content intent is what a tap on the notification opens: the dialog for this
        // mention.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(35000 + (int) id).contentIntent).getSavedIntent();

        ActivityDialogs dialog = Robolectric.buildActivity(ActivityDialogs.class, tap).setup().get();
        assertEquals("Call", ((TextView) dialog.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Call text", ((TextView) dialog.findViewById(R.id.notification_text)).getText().toString());
        Spinner defer = dialog.findViewById(R.id.notification_defer_value);
        assertEquals(16, defer.getCount());
        defer.setSelection(1);
        idle();
        Button close = dialog.findViewById(R.id.card_button_close);
        assertEquals("Отложить и закрыть", close.getText().toString());
        // Choosing position 1 must defer by five minutes from the clock. The same value must land
        // in update_tim and in the toast text, and after the rebuild it must be the first alarm.
        long until = SystemClock.uptimeMillis() + 5 * 60000;
        close.performClick();

        assertEquals(Collections.singletonList(until), rows("select update_tim from mention_all"));
        assertEquals("Напоминание отложено до " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(until),
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
        run(nextService());
        assertEquals(until, (long) alarmTimes().get(0));
        assertNoErrors();
    }

    @Test
    public void checkActionAndBootRebuildTheAlarms() {
        // The app's check action and BOOT_COMPLETED each start the rebuild job once, and nothing
        // else is started.
        for (String action : new String[]{"ru.example.mention.ProcessingCheckMentions", Intent.ACTION_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            idle();
            Intent started = nextService();
            assertNotNull(action, started);
            assertEquals(3, started.getIntExtra(keys.getString(3), 0));
        }
        assertNull(nextService());
    }

    @Test
    public void appStartAsksForPermissionsNotGranted() {
        // With only the boot permission granted, the main activity first asks about battery
        // optimization and then opens the storage permission dialog; this second intent is reused
        // for each button below.
        shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(1, battery.getIntExtra(keys.getString(124), 0));
        assertEquals("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getStringExtra(keys.getString(122) + 0));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(100, ask.getIntExtra(keys.getString(115), 0));
        assertEquals(0, ask.getIntExtra(keys.getString(124), -1));
        assertEquals(1, ask.getIntExtra(keys.getString(121), 0));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", ask.getStringExtra(keys.getString(122) + 0));

        String[] buttons = {"settings", "request", "close"};
        // Each pass builds a fresh dialog from the same intent and presses one button. Settings
        // opens this package's details screen, and request asks for storage with code 10000. Close
        // finishes with neither.
        for (int i = 0; i < 3; i++) {
            ActivityDialogs dialog = Robolectric.buildActivity(ActivityDialogs.class, ask).setup().get();
            if (i == 0) {
                assertEquals("Начиная с Android 6, разрешите приложению доступ к памяти и работу без оптимизации батареи.",
                        ((TextView) dialog.findViewById(R.id.card_permission_text)).getText().toString());
                assertEquals("Нажмите Разрешить, чтобы выдать разрешения, или Настройки, чтобы включить их вручную.",
                        ((TextView) dialog.findViewById(R.id.card_permission_button)).getText().toString());
            }
            int[] ids = {R.id.permission_button_setting, R.id.card_button_permission, R.id.card_button_close};
            dialog.findViewById(ids[i]).performClick();
            assertTrue(buttons[i], dialog.isFinishing());
            ShadowActivity shadow = shadowOf(dialog);
            if (i == 0) {
                Intent settingsScreen = shadow.getNextStartedActivity();
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());
                assertEquals("package:" + app.getPackageName(), settingsScreen.getDataString());
            } else if (i == 1) {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                assertEquals(10000, request.requestCode);
                assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
                shadow.getNextStartedActivity();
            } else {
                assertNull(shadow.getNextStartedActivity());
                assertNull(shadow.getLastRequestedPermission());
            }
        }
        assertNoErrors();
    }

    // ---- rules ----

    private List<Long> alarmsOf(long mentionId) {
        return rows("select millis from alarm_all where mention_id = " + mentionId + " order by millis");
    }

    private static List<Long> times(long... millis) {
        List<Long> result = new ArrayList<>();
        for (long m : millis) result.add(m);
        return result;
    }

    @Test
    public void eachKindOfDayMatchesItsDays() {
        // Birthday alarms are off, so only the mentions count; the window runs from the 12th to
        // the 21st, and every 20:00 time is still ahead.
        settings.setSettingNumber("Показ ДР", 0);
        // Kind 0 is one calendar date, so 14.06.2024 gives one alarm. The 2023 date and day 11 in
        // "Other" match no day in the window.
        long date = mention(1, "Date", "[0:14.06.2024]", "[20:00]", null);
        // Kind 1 lists weekdays: Fridays give the 14th and 21st, and Monday gives the 17th.
        long weekdays = mention(1, "Weekdays", "[1:FRI],[1:MON]", "[20:00]", null);
        // Kind 2 is a day of the month, so the 15th gives one alarm.
        long monthDay = mention(1, "Day", "[2:15]", "[20:00]", null);
        // Kind 3 is a start in millis and a step in days. From the 10th every 3 days gives the
        // 13th, 16th and 19th. From the 15th it gives the 15th, 18th and 21st, and no days before
        // the start.
        long startedBefore = mention(1, "Every3", "[3:" + at(10, 0, 0) + "_3]", "[20:00]", null);
        long startsLater = mention(1, "Every3Later", "[3:" + at(15, 0, 0) + "_3]", "[20:00]", null);
        // Day 1 is outside the window; Wednesdays give today and the 19th, since today's 20:00 is
        // still ahead.
        long today = mention(1, "Today", "[2:1],[1:WED]", "[20:00]", null);
        long off = mention(0, "Off", "[1:WED]", "[20:00]", null);
        long other = mention(1, "Other", "[0:12.06.2023],[2:11]", "[20:00]", null);
        rebuild();
        assertEquals(times(at(14, 20, 0)), alarmsOf(date));
        assertEquals(times(at(14, 20, 0), at(17, 20, 0), at(21, 20, 0)), alarmsOf(weekdays));
        assertEquals(times(at(15, 20, 0)), alarmsOf(monthDay));
        assertEquals(times(at(13, 20, 0), at(16, 20, 0), at(19, 20, 0)), alarmsOf(startedBefore));
        assertEquals(times(at(15, 20, 0), at(18, 20, 0), at(21, 20, 0)), alarmsOf(startsLater));
        assertEquals(times(at(12, 20, 0), at(19, 20, 0)), alarmsOf(today));
        assertEquals(times(), alarmsOf(off));
        assertEquals(times(), alarmsOf(other));
        // 1 + 3 + 1 + 3 + 3 + 2 = 13 alarms, with none from the disabled or non-matching mentions.
        assertEquals(13, alarms().size());
        assertNoErrors();
    }

    @Test
    public void everyNDaysKeepsItsDaysAcrossTheClockChange() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Berlin's spring clock change falls between the 27 March and 3 April alarms (month 2
            // is March). The every-7-days count from 20 March must still land on 3 April at 20:00
            // local time. The finally block restores the default zone for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, 2, 27, 10, 0).getTimeInMillis());
            settings.setSettingNumber("Показ ДР", 0);
            mention(1, "Weekly", "[3:" + new GregorianCalendar(2025, 2, 20).getTimeInMillis() + "_7]", "[20:00]", null);
            rebuild();
            assertEquals(times(new GregorianCalendar(2025, 2, 27, 20, 0).getTimeInMillis(),
                    new GregorianCalendar(2025, 3, 3, 20, 0).getTimeInMillis()), alarmTimes());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void timesAlreadyPastAreSkipped() {
        // The birthday time 09:59 is past today, so birthday alarms start on the 13th; the
        // mention's 09:59 is past, but 10:01 is still ahead.
        settings.setSettingText("Время ДР", "09:59");
        long wed = mention(1, "Wed", "[1:WED]", "[09:59],[10:01]", null);
        // A deferral already past gives no alarm at all, because the mention's 2020 date never
        // matches.
        long pastDefer = mention(1, "Past", "[0:01.01.2020]", "[08:00]", at(12, 9, 0));
        // While deferred to the 14th, the mention's own 08:00 is also scheduled on each day up to
        // that day. That gives the 13th and the 14th, since today's 08:00 is past.
        long laterDefer = mention(1, "Later", "[0:01.01.2020]", "[08:00]", at(14, 10, 30));
        long defer = mention(1, "Defer", "[0:01.01.2020]", "[08:00]", at(12, 10, 30));
        rebuild();
        assertEquals(times(at(12, 10, 1), at(19, 9, 59), at(19, 10, 1)), alarmsOf(wed));
        assertEquals(times(), alarmsOf(pastDefer));
        assertEquals(times(at(12, 10, 30)), alarmsOf(defer));
        assertEquals(times(at(13, 8, 0), at(14, 8, 0), at(14, 10, 30)), alarmsOf(laterDefer));
        assertEquals(9, rows("select millis from alarm_all where type = 2 and millis > " + at(13, 0, 0)).size());
        // 3 + 0 + 1 + 3 = 7 mention alarms plus the 9 birthday alarms make 16; with birthdays
        // turned off below, 7 remain.
        assertEquals(16, alarms().size());

        settings.setSettingNumber("Показ ДР", 0);
        rebuild();
        assertEquals(7, alarms().size());
        assertNoErrors();
    }

    /**
     * Inserts a birthday row due now and calls the receiver directly; the row is consumed each
     * time, so alarm_all ends empty.
     */
    private Notification fireBirthdayAlarm() {
        ContentValues v = new ContentValues();
        v.put("type", 2);
        v.put("millis", at(12, 10, 0));
        db.insert("alarm_all", null, v);
        new ReceiverAllMentions().onReceive(app, new Intent("ru.example.mention.ProcessingMentions"));
        return shadowOf(notifications()).getNotification(35000);
    }

    @Test
    public void birthdayTextListsTodayAndTomorrowWithAges() {
        // Bob (2023) turns 1 today, Cid's year "0" gives no age, and Dan's birthday was yesterday,
        // so he is never listed; Ann is listed before Bob although Bob's row was inserted first.
        birthday("12.06", "2023", "Bob");
        birthday("12.06", "1990", "Ann");
        birthday("13.06", "0", "Cid");
        birthday("11.06", "1990", "Dan");
        assertEquals("Сегодня Ann (34 года)\nBob (1 год)", text(fireBirthdayAlarm(), Notification.EXTRA_TEXT));

        settings.setSettingNumber("За день", 1);
        settings.setSettingNumber("Показ даты в ДР", 1);
        Notification n = fireBirthdayAlarm();
        assertEquals("Сегодня 12.06.1990 Ann (34 года)\n12.06.2023 Bob (1 год)\nЗавтра\n13.06 Cid",
                text(n, Notification.EXTRA_TEXT));

        ActivityDialogs screen = Robolectric.buildActivity(ActivityDialogs.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Дни рождения", ((TextView) screen.findViewById(R.id.notification_title)).getText().toString());
        // The screen text differs from the notification: each heading is on its own line, a blank
        // line separates the sections, and the defer spinner is hidden.
        assertEquals("Сегодня\n12.06.1990 Ann (34 года)\n12.06.2023 Bob (1 год)\n\nЗавтра\n13.06 Cid",
                ((TextView) screen.findViewById(R.id.notification_text)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.notification_defer_value).getVisibility());

        // With no birthday today, only the tomorrow line is left.
        db.delete("dr_all", "dr_ddmm = '12.06'", null);
        assertEquals("Завтра 13.06 Cid", text(fireBirthdayAlarm(), Notification.EXTRA_TEXT));
        assertEquals(Collections.emptyList(), rows("select _id from alarm_all"));
        assertNoErrors();
    }

    @Test
    public void closeWithoutDeferChangesNothing() {
        long id = mention(1, "Call", "[2:12]", "[10:00]", null);
        // The tap intent is built by hand with the mention id under keys.getString(4); closing
        // without a defer choice must write no deferral, show no toast and start no service.
        Intent tap = new Intent(app, ActivityDialogs.class).putExtra(keys.getString(115), 111).putExtra(keys.getString(4), (int) id);
        ActivityDialogs dialog = Robolectric.buildActivity(ActivityDialogs.class, tap).setup().get();
        dialog.findViewById(R.id.card_button_close).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Collections.singletonList(0L), rows("select update_tim from mention_all"));
        assertNull(ShadowToast.getLatestToast());
        assertNull(nextService());
    }

    @Test
    public void serviceStopsAtOnceForAnUnknownJob() {
        // An intent with no extras makes the service stop itself without a foreground notification
        // (id 0) and schedule nothing.
        ServiceSettings service = run(new Intent(app, ServiceSettings.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(0, alarms().size());
    }
}
