/*
 * Tests the third tab of ActivityMain, which lists stored dates with the time since or until each
 * one, plus a ticking clock line. Each test pins the default time zone to UTC, moves Robolectric's
 * clock to a minute before NOW, seeds days_all through insert when it needs rows, and opens the
 * tab. Tests that check differences call waitForTick, which moves the clock to NOW and waits in
 * real time for the tab to refill its clock line, so rows reflect that instant. Add, edit and
 * delete go through ActivityDialogs and, for dates and times, the calendar dialog, each result
 * handed back by hand; assertions then read days_all with table and count, and the list with rows.
 */
package ru.NorneNia.mention.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.birthday.DateDifferenceFragment;

/**
 * The third tab (date differences), driven from ActivityMain. The tab reads its "now"
 * from Robolectric's clock (the birthday package is instrumented), pinned at 15.03.2023 12:00:00.5
 * UTC when a tick is awaited, so a row "until" a whole minute shows hh:mm:59.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.NorneNia.mention.birthday", qualifiers = "w360dp-h1600dp")
public class DateDifferencesTest {

    /**
     * Name of the setting that, stored as 1, makes the first test's titles include the time.
     */
    private static final String SHOW_MINUTES = "Показ минут";
    /**
     * 15.03.2023 12:00 UTC in epoch milliseconds plus half a second; the shown differences drop
     * that half second, so "until" rows end in :59 and "since" rows in :00.
     */
    private static final long NOW = LocalDateTime.of(2023, 3, 15, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() + 500;

    /**
     * Application context for the database helper, the settings and key decoding.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default zone saved in setUp and restored in tearDown, since setting UTC changes it for the
     * whole JVM.
     */
    private TimeZone zone;
    private ActivityController<ActivityMain> main;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // UTC makes stored dates and NOW agree, so expected day counts and clock times do not
        // depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // advanceBy only moves forward, so max(0, …) leaves the clock alone if it is already past
        // the target; the target is one minute before NOW, and waitForTick covers the last minute.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, NOW - 60000 - SystemClock.uptimeMillis())));
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Destroys the activity so its ticks stop before the next test; the tick test destroys
            // it itself and clears main.
            main.pause().stop().destroy();
        }
        TimeZone.setDefault(zone);
    }

    @Test
    public void listShowsEachRowWithItsDifferenceAndTheClock() {
        // Stores 1 under the minutes setting so titles show the time; the other tests leave it
        // unset and their titles show the date alone.
        new AppHelper(context).setSettingNumber(SHOW_MINUTES, 1);
        insert("2023-03-01", "10:30", 1, "Start");
        insert("2024-05-10", "00:00", 2, "Trip");
        openTab();
        waitForTick();
        // Trip: 15.03.2023 00:00 to 10.05.2024 00:00 is 422 days, less 12:00:00.5 shows as 421
        // days 11:59:59; Start: since 01.03.2023 10:30 is 14 days 01:30:00. The until row is
        // listed first.
        assertEquals("[[Осталось до 10.05.2024 00:00, Trip, 421 дня 11:59:59\n[1 год, 1 месяц и 25 дня]], "
                + "[Прошло с 01.03.2023 10:30, Start, 14 дня 01:30:00]]", rows(3).toString());
        // The clock line must have the form dd.MM.yyyy HH:mm:ss; its value is not checked.
        assertTrue(clock().getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(0, count("error_all"));
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    @Test
    public void addTakesDateAndTimeFromTheCalendarAndSaves() {
        openTab();
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_record);
        ShadowActivity.IntentForResult add = shadowOf(main.get()).getNextStartedActivityForResult();
        // Add from this tab's menu uses code 104.
        assertEquals(104, add.intent.getIntExtra(key(115), 0));
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, add.intent).setup().get();

        // Clicking the date field starts the calendar in mode 0; pick with no values selects
        // whatever the calendar first shows.
        dialog.findViewById(R.id.value_edit_dat).performClick();
        // Formatted from new Date(), the date this test class sees as today; pick must return the
        // same text.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, pick(dialog, 0, R.id.value_edit_dat));
        dialog.findViewById(R.id.value_edit_time).performClick();
        // The time field starts mode 2; tapping "02" then "01" yields "02:01".
        assertEquals("02:01", pick(dialog, 2, R.id.value_edit_time, "02", "01"));

        ((EditText) dialog.findViewById(R.id.value_edit_text)).setText(" Holiday ");
        ((RadioButton) dialog.findViewById(R.id.date_type_start)).setChecked(true);
        // The description must be saved trimmed, and the start radio stores type 1.
        dialog.findViewById(R.id.card_button_save).performClick();
        assertTrue(dialog.isFinishing());
        // The stored date is today rebuilt as yyyy-MM-dd: "15.03.2023" becomes "2023-03-15".
        assertEquals("[" + today.substring(6) + "-" + today.substring(3, 5) + "-" + today.substring(0, 2)
                + "|02:01|1|Holiday]", table());

        // handBack pauses and resumes main around the result; the added-record text and the new
        // row are checked after it.
        handBack(add, dialog);
        assertTrue(shown("Запись добавлена"));
        assertEquals("[[Прошло с " + today + ", Holiday]]", rows(2).toString());
    }

    @Test
    public void editLoadsTheRowAndSavesItsChanges() {
        insert("2024-05-31", "08:15", 2, "Trip");
        openTab();
        // The single row is opened for edit from its card menu; popup returns the request it
        // started.
        ShadowActivity.IntentForResult edit = popup(0, R.id.menu_edit);
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, edit.intent).setup().get();
        assertEquals("31.05.2024", text(dialog, R.id.value_edit_dat));
        assertEquals("08:15", text(dialog, R.id.value_edit_time));
        assertEquals("Trip", text(dialog, R.id.value_edit_text));
        // A stored type 2 shows as the end radio checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.date_type_end)).isChecked());
        dialog.findViewById(R.id.value_edit_dat).performClick();
        // Picking June keeps the day where it can, but June has no 31st, so 31.05.2024 becomes
        // 30.06.2024.
        assertEquals("30.06.2024", pick(dialog, 0, R.id.value_edit_dat, "Июнь"));

        ((EditText) dialog.findViewById(R.id.value_edit_text)).setText("Tom's trip");
        ((RadioButton) dialog.findViewById(R.id.date_type_start)).setChecked(true);
        dialog.findViewById(R.id.card_button_save).performClick();
        // Date, description and type changed; the time 08:15 is kept.
        assertEquals("[2024-06-30|08:15|1|Tom's trip]", table());

        handBack(edit, dialog);
        assertTrue(shown("Запись сохранена"));
        assertEquals("[[Прошло с 30.06.2024, Tom's trip]]", rows(2).toString());
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        insert("2024-05-10", "00:00", 2, "Trip");
        insert("2020-05-20", "00:00", 1, "Work");
        openTab();
        // Trip, an until row, is listed before Work, so Work is row 1.
        ShadowActivity.IntentForResult delete = popup(1, R.id.menu_delete);
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, delete.intent).setup().get();
        assertEquals("Удалить 20.05.2020 Work?", text(dialog, R.id.question_text));
        dialog.findViewById(R.id.card_button_delete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The row leaves the table as soon as delete is pressed.
        assertEquals("[2024-05-10|00:00|2|Trip]", table());

        // Here the result goes through receiveResult while main stays resumed, with this one
        // request pending for main.
        shadowOf(main.get()).receiveResult(delete.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle();
        assertTrue(shown("Запись удалена"));
        // Work's row leaves the list and the deleted-record text shows.
        assertEquals("[[Осталось до 10.05.2024, Trip]]", rows(2).toString());
    }

    /** Ticks stop while a row's menu is open and come back when it closes; a pause stops them. */
    @Test
    public void ticksStopWhileTheMenuIsOpenOrTheTabPauses() {
        insert("2024-05-10", "00:00", 2, "Trip");
        openTab();
        waitForTick();
        // Opening the card's popup menu must stop the ticks.
        row(0).findViewById(R.id.card_menu).performClick();
        // 1.5 s of real time with no refill counts as stopped.
        assertFalse(ticksWithin(1500, true));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // Once the popup is dismissed a tick must arrive within 5 s.
        assertTrue(ticksWithin(5000, false));
        main.pause();
        assertFalse(ticksWithin(1500, true));
        // Destroyed here and main cleared so tearDown skips it.
        main.stop().destroy();
        main = null;
    }

    /** An empty date shows its error and saves nothing; an empty time is saved as 00:00. */
    @Test
    public void emptyDateIsRefusedAndEmptyTimeTakesTheDefault() {
        openTab();
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_record);
        Intent add = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, add).setup().get();
        // Saving with every field empty must show the missing-date error, keep the dialog open and
        // write nothing.
        dialog.findViewById(R.id.card_button_save).performClick();
        TextView error = dialog.findViewById(R.id.text_err);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Не указана дата", error.getText().toString());
        assertFalse(dialog.isFinishing());
        assertEquals(0, count("days_all"));

        ((EditText) dialog.findViewById(R.id.value_edit_dat)).setText("20.05.2020");
        // With a date typed in and no time, the save hides the error and stores 00:00, type 2 when
        // no radio was chosen, and an empty description.
        dialog.findViewById(R.id.card_button_save).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("[2020-05-20|00:00|2|]", table());
    }

    /**
     * Now is 15.03.2023 12:00. Under a month: days and clock only. Since 20.05.2020: 2 years
     * 9 months, and the borrowed February of 2023 has 28 days, so 23 days. Until 10.05.2024: the
     * later date is the target, 1 year 1 month and 25 days (April borrowed). A "since" date ahead
     * and an "until" date passed give their warnings. A day equal to the later date's day
     * completes the month: since 15.12.2022 is 3 months, since 15.03.2022 a year, and since
     * 20.03.2022, a year less 5 days, 11 months and 23 days.
     */
    @Test
    public void differenceTextCountsDaysClockAndYearsMonthsDays() {
        insert("2023-03-01", "10:30", 1, "a");
        insert("2020-05-20", "00:00", 1, "b");
        insert("2023-04-01", "00:00", 1, "c");
        insert("2024-05-10", "00:00", 2, "d");
        insert("2023-03-01", "00:00", 2, "e");
        insert("2022-12-15", "12:00", 1, "f");
        insert("2022-03-15", "12:00", 1, "g");
        insert("2022-03-20", "12:00", 1, "h");
        openTab();
        // The clock is pinned at NOW, so every difference below is computed from 15.03.2023
        // 12:00:00.5.
        waitForTick();
        // The expected order puts every type 2 row before every type 1 row, each group by
        // ascending date. Worked for b: 20.05.2020 to 20.05.2022 is 730 days and on to 15.03.2023
        // 299 more, so 1029 days and 12:00:00.
        assertEquals("[[Осталось до 01.03.2023, e, Дата уже прошла], "
                + "[Осталось до 10.05.2024, d, 421 дня 11:59:59\n[1 год, 1 месяц и 25 дня]], "
                + "[Прошло с 20.05.2020, b, 1029 дня 12:00:00\n[2 года, 9 месяца и 23 дня]], "
                + "[Прошло с 15.03.2022, g, 365 дня 00:00:00\n[1 год и 0 дня]], "
                + "[Прошло с 20.03.2022, h, 360 дня 00:00:00\n[11 месяца и 23 дня]], "
                + "[Прошло с 15.12.2022, f, 90 дня 00:00:00\n[3 месяца и 0 дня]], "
                + "[Прошло с 01.03.2023, a, 14 дня 01:30:00], "
                + "[Прошло с 01.04.2023, c, Дата ещё не наступила]]", rows(3).toString());
        assertEquals(0, count("error_all"));
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    private void openTab() {
        // setup brings the activity to resumed; setCurrentItem with false moves to page 2 without
        // animation, and idle runs the work it queued.
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        ((ViewPager) main.get().findViewById(R.id.main_viewpager)).setCurrentItem(2, false);
        idle();
    }

    private DateDifferenceFragment tab() {
        // The first DateDifferenceFragment among the main activity's fragments, or an
        // AssertionError.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DateDifferenceFragment) {
                return (DateDifferenceFragment) f;
            }
        }
        throw new AssertionError("no DateDifferenceFragment");
    }

    private TextView clock() {
        // The clock line the tab refills on each tick.
        return tab().getView().findViewById(R.id.difference_date);
    }

    private void waitForTick() {
        // Moves the clock to NOW, or leaves it if already past, then fails the test when no tick
        // fills the clock line within 5 s of real time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, NOW - SystemClock.uptimeMillis())));
        assertTrue("no tick", ticksWithin(5000, false));
    }

    /**
     * Clears the clock line and tells whether a tick fills it again within the given time; after
     * a stop, first lets a tick already on its way land.
     */
    private boolean ticksWithin(long ms, boolean afterStop) {
        if (afterStop) {
            sleep(100);
            idle();
        }
        TextView clock = clock();
        // Clearing the line first means any text found afterwards came from a new tick.
        clock.setText("");
        long end = System.currentTimeMillis() + ms;
        // Polls in real time, idling the main looper every 20 ms so posted updates run, until text
        // appears or the time is up.
        while (clock.getText().length() == 0 && System.currentTimeMillis() < end) {
            sleep(20);
            idle();
        }
        return clock.getText().length() > 0;
    }

    /** Opens the row's popup menu and picks the item; returns the dialog it started. */
    private ShadowActivity.IntentForResult popup(int position, int itemId) {
        row(position).findViewById(R.id.card_menu).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first ListView inside the popup's content holds the menu items.
        ListView items = find(window.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // Passes the position as the id; items are matched by menu item id, so their order
                // does not matter.
                items.performItemClick(null, i, i);
            }
        }
        idle();
        // The request the clicked item started, or null if it started none.
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    /**
     * Hands the dialog's result back to the tab the way Android does: while it is paused. By its
     * request code, since Robolectric's receiveResult matches intents without their extras.
     */
    private void handBack(ShadowActivity.IntentForResult request, Activity dialog) {
        main.pause();
        shadowOf(main.get()).callOnActivityResult(request.requestCode, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        main.resume();
        idle();
    }

    /**
     * Builds the calendar (105) that the editor started in the given mode, taps the given list
     * values (a month name first opens the month list), selects, and hands the result back;
     * returns the editor field it filled.
     */
    private String pick(Activity dialog, int mode, int field, String... values) {
        // The editor's pending request must be the calendar, code 105, with the mode under string
        // 3.
        ShadowActivity.IntentForResult request = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(105, request.intent.getIntExtra(key(115), 0));
        assertEquals(mode, request.intent.getIntExtra(key(3), 0));
        Activity calendar = Robolectric.buildActivity(ActivityDialogs.class, request.intent).setup().get();
        idle();
        // A first value that is not all digits is taken as a month name: the month list opens and
        // is laid out large enough to create its entries before the taps.
        if (values.length > 0 && !values[0].matches("\\d+")) {
            calendar.findViewById(R.id.calendar_mm_value).performClick();
            View list = calendar.findViewById(R.id.recycler_list);
            // measure(0, 0) passes UNSPECIFIED specs of size 0, so the list takes the size its
            // content wants.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 100000);
        }
        for (String value : values) {
            clickText(calendar, value);
        }
        calendar.findViewById(R.id.card_button_select).performClick();
        // The calendar's result goes straight to the editor, which is not paused for it.
        shadowOf(dialog).receiveResult(request.intent, shadowOf(calendar).getResultCode(),
                shadowOf(calendar).getResultIntent());
        return text(dialog, field);
    }

    private static void clickText(Activity activity, String value) {
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        // Clicks the first TextView in the list, depth-first, whose text equals the value; none
        // raises an AssertionError naming the value.
        for (TextView view : all(list, TextView.class, new ArrayList<>())) {
            if (value.contentEquals(view.getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    private View row(int position) {
        RecyclerView list = tab().getView().findViewById(R.id.recycler_main);
        // The child at that position, or null when the list has fewer children.
        return list.getChildAt(position);
    }

    /** The first n shown texts of each row: title, description, difference. */
    private List<List<String>> rows(int n) {
        // Idles first so pending updates reach the rows; hidden texts are skipped and each row is
        // cut to its first n visible texts, so rows(2) drops the difference.
        idle();
        RecyclerView list = tab().getView().findViewById(R.id.recycler_main);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (TextView view : all(list.getChildAt(i), TextView.class, new ArrayList<>())) {
                if (view.getVisibility() == View.VISIBLE) {
                    texts.add(view.getText().toString());
                }
            }
            rows.add(texts.subList(0, Math.min(n, texts.size())));
        }
        return rows;
    }

    private boolean shown(String text) {
        // Exact-text search over every TextView in the main window, such as the message after a
        // save.
        for (TextView view : all(main.get().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (text.contentEquals(view.getText())) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> all(View view, Class<T> type, List<T> into) {
        // A matching view is collected and its children are not searched; other ViewGroups are
        // walked depth-first in child order.
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
    }

    private static <T> T find(View view, Class<T> type) {
        // The first match in that order; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        return all(view, type, new ArrayList<>()).get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String key(int n) {
        // Builds a new decoder with the context on each call and returns its string at index n.
        return new SignedStringDecoder(context).getString(n);
    }

    /**
     * Writes one days_all row directly: date as yyyy-MM-dd, time as HH:mm, type 1 for the start
     * radio and 2 for the end radio, as the add and edit tests show.
     */
    private void insert(String date, String time, int type, String text) {
        ContentValues values = new ContentValues();
        values.put("dat", date);
        values.put("tim", time);
        values.put("type", type);
        values.put("descr", text);
        MentionDbHelper helper = new MentionDbHelper(context);
        helper.getWritableDatabase().insert("days_all", null, values);
        helper.close();
    }

    private String table() {
        MentionDbHelper helper = new MentionDbHelper(context);
        Cursor cursor = helper.getReadableDatabase().rawQuery("select dat, tim, type, descr from days_all", null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row as date|time|type|description; a NULL text column would print as "null"
            // through string concatenation.
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getInt(2) + "|" + cursor.getString(3));
        }
        cursor.close();
        helper.close();
        return rows.toString();
    }

    private int count(String table) {
        MentionDbHelper helper = new MentionDbHelper(context);
        Cursor cursor = helper.getReadableDatabase().rawQuery("select count(*) from " + table, null);
        // count(*) always returns exactly one row, so moveToFirst succeeds even for an empty
        // table.
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        helper.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test with an AssertionError wrapping the
            // interruption.
            throw new AssertionError(e);
        }
    }
}
