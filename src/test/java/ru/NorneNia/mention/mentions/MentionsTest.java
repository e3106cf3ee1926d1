/*
 * Drives the first tab end to end under Robolectric. Rows are seeded straight into the database
 * and ActivityMain is started. Each screen it launches is rebuilt from its recorded intent by
 * open, and back returns it with the stored request code. Helpers nest the way the screens do: a
 * kind list stays open while its day table or calendar returns to it, so callers hand screens back
 * in reverse order. Each test ends by comparing database rows and list texts, and by checking that
 * no errors were recorded.
 */
package ru.NorneNia.mention.mentions;

import static ru.NorneNia.mention.ViewTexts.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.activities.ActivityNoTabs;
import ru.NorneNia.mention.services.ServiceSettings;

/**
 * The first tab's mentions: list, add, edit and delete, each driven from ActivityMain through the
 * screens the app opens, with every dialog built from the intent that started it and its result
 * handed back to the screen that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Maps each activity built by open to its starter and request code. back removes the entry, so
     * each opened screen is handed back once.
     */
    private final Map<Activity, Object[]> opened = new HashMap<>();
    /**
     * Kept so that formAndBack can step the main screen through pause, stop, restart and resume
     * around the form.
     */
    private ActivityController<ActivityMain> mainCtl;
    private ActivityMain main;

    @Before
    public void setUp() {
        // AsyncTask work runs inline on the calling thread, so any task a screen starts has
        // finished by the time the starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted UI work lands before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startMain() {
        mainCtl = Robolectric.buildActivity(ActivityMain.class).setup();
        main = mainCtl.get();
        idle();
        // Drops activities started during startup, so the next open sees only what a test action
        // started.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Builds the activity that {@code from} started last, from the very intent it started. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Takes the next pending start-for-result of from. It is null when from started nothing
        // for a result, which fails the assertion below.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        // The target is built from the recorded intent itself, so it sees exactly the extras its
        // starter put in.
        T to = Robolectric.buildActivity(cls, next.intent).setup().get();
        idle();
        // back needs both the starter and the request code to deliver the result.
        opened.put(to, new Object[]{from, next.requestCode});
        return to;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    private void back(Activity to) {
        // Only a screen that has called finish may be handed back; its result code and intent are
        // read from its shadow.
        assertTrue(to.isFinishing());
        // to must have been built by open. Otherwise the lookup yields null and the cast below
        // fails.
        Object[] o = opened.remove(to);
        shadowOf((Activity) o[0]).callOnActivityResult((Integer) o[1],
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }

    /** Leaves the main screen for the form and comes back with its result, as Android orders it. */
    private void formAndBack(Activity form, Runnable work) {
        // Main is paused and stopped while the form works, then restarted and started. It receives
        // the result and only then resumes, the order Android uses when an activity returns a
        // result.
        mainCtl.pause().stop();
        work.run();
        mainCtl.restart().start();
        back(form);
        mainCtl.resume();
        idle();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so this fails on a view with
        // no listener.
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    /** Taps row {@code pos} of a list as its adapter binds it. */
    private static void tapRow(Activity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.recycler_list);
        RecyclerView.Adapter ad = rv.getAdapter();
        // A fresh holder is created and bound for position pos, so the row need not be laid out;
        // pos must be a valid adapter position.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(pos));
        ad.bindViewHolder(h, pos);
        assertTrue(h.itemView.findViewById(R.id.card_list_name).performClick());
        idle();
    }

    private static void tapDay(Activity days, int row, int col) {
        // Cells are addressed by table row and column. In these tests cell (3,3) of the month-day
        // table saves 25 and cell (0,4) saves 5. Cell (0,2) of the weekday table saves WED.
        TableRow r = (TableRow) ((TableLayout) days.findViewById(R.id.table_days)).getChildAt(row);
        // There is no idle here; the save click that follows in days idles the looper.
        assertTrue(r.getChildAt(col).findViewById(R.id.block_value_day).performClick());
    }

    private static View card(Activity form, int i) {
        return ((ViewGroup) form.findViewById(R.id.block_for_param_dates)).getChildAt(i);
    }

    private static View row(View card, int block, int i) {
        return ((ViewGroup) card.findViewById(block)).getChildAt(i);
    }

    private static List<String> values(View card, int block) {
        List<String> out = new ArrayList<>();
        // One entry per child row of the block, read from its mention_datetime_value text in view
        // order.
        for (int i = 0; i < ((ViewGroup) card.findViewById(block)).getChildCount(); i++) {
            out.add(((TextView) row(card, block, i).findViewById(R.id.mention_datetime_value)).getText().toString());
        }
        return out;
    }

    /** Opens the kind list from the card's add-date button and picks kind {@code kind}. */
    private Activity kind(Activity form, View card, int kind) {
        // Row kind picks the date type. In these tests kinds 0 to 3 save entries prefixed [0:,
        // [1:, [2: and [3: respectively.
        click(card, R.id.card_button_add_date);
        Activity list = open(form, ActivityDialogs.class);
        tapRow(list, kind);
        // The list is left open; the caller finishes the nested choice and then hands the list
        // back.
        return list;
    }

    private void days(Activity from, int row, int col) {
        Activity days = open(from, ActivityDialogs.class);
        tapDay(days, row, col);
        click(root(days), R.id.mention_button_saved);
        back(days);
    }

    /** The calendar as the form opens it for a time: the hour list first, then the minutes. */
    private void time(Activity form, int hour, int minute) {
        // Row positions equal the values picked: hour 12 with minute 0 saves 12:00, and hour 8
        // with minute 30 saves 08:30.
        Activity cal = open(form, ActivityDialogs.class);
        tapRow(cal, hour);
        tapRow(cal, minute);
        click(root(cal), R.id.card_button_select);
        back(cal);
    }

    /**
     * Accepts the calendar's preset unchanged. In these tests that gives today's date, or today's
     * local midnight as the start of an every-N entry.
     */
    private void calendarAsIs(Activity from) {
        Activity cal = open(from, ActivityDialogs.class);
        click(root(cal), R.id.card_button_select);
        back(cal);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_main);
    }

    /** Clicks an item of the card's popup menu in row {@code row} of the list. */
    private void popup(int row, int item) {
        // The row must be a laid-out child of the main list; the menu opens as a popup window
        // whose content is a ListView of menu items.
        assertTrue(list().getChildAt(row).findViewById(R.id.card_menu).performClick());
        idle();
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by position. If none matches, nothing is clicked.
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == item) {
                lv.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private String db(String sql) {
        List<String> out = new ArrayList<>();
        // Both the helper and the cursor are closed. Columns are joined by | and rows by newlines,
        // so an empty result gives the empty string.
        try (MentionDbHelper h = new MentionDbHelper(ctx); Cursor c = h.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> r = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) r.add(c.getString(i));
                out.add(String.join("|", r));
            }
        }
        return String.join("\n", out);
    }

    /**
     * details are date_value/time_value pairs, one mention_details row per pair, and an odd count
     * fails on the missing time. Returns the new mention_all _id.
     */
    private long seed(int enabled, String name, String comment, String... details) {
        try (MentionDbHelper h = new MentionDbHelper(ctx)) {
            ContentValues v = new ContentValues();
            v.put("enabled", enabled);
            v.put("name", name);
            v.put("comment", comment);
            long id = h.getWritableDatabase().insert("mention_all", null, v);
            for (int i = 0; i < details.length; i += 2) {
                v = new ContentValues();
                v.put("mention_id", id);
                v.put("date_value", details[i]);
                v.put("time_value", details[i + 1]);
                h.getWritableDatabase().insert("mention_details", null, v);
            }
            return id;
        }
    }

    private void assertNoErrors() {
        // Passing needs an empty error_all table and nothing logged under the Mention tag.
        assertEquals("", db("select cod_error, text_error from error_all"));
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    private static long midnight(Calendar c) {
        // Local-time midnight of c's day in milliseconds, the value an every-N entry stores when
        // its start date is today.
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }

    @Test
    public void listShowsEachMentionWithItsScheduleAndItsSwitchFlipsEnabled() {
        seed(1, "Gym", "bag", "[0:16.12.2026],[1:MON],[1:FRI]", "[09:00],[18:30]", "[3:1797379200000_3]", "[07:15]");
        seed(0, "Tea", "green", "[2:5],[2:25]", "[17:00]");
        startMain();
        // A row's dates are joined by commas, followed by в and its times. Detail rows are split
        // by a blank line, and a [3:..._3] entry shows only its period, 3.
        assertEquals(asList("Gym", "bag", "16.12.2026, MON, FRI в 09:00, 18:30\n\nкаждые 3 дня в 07:15"), texts(list().getChildAt(0)));
        assertEquals(asList("Tea", "green", "5, 25 в 17:00"), texts(list().getChildAt(1)));
        assertTrue(((Switch) list().getChildAt(0).findViewById(R.id.mention_switch)).isChecked());
        assertFalse(((Switch) list().getChildAt(1).findViewById(R.id.mention_switch)).isChecked());
        // Cleared so that the next started service is the one the switch triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Flipping Tea writes enabled=1 and starts ServiceSettings with int extra 3 under the key
        // at index 3.
        list().getChildAt(1).findViewById(R.id.mention_switch).performClick();
        idle();

        assertEquals("1|Gym\n1|Tea", db("select enabled, name from mention_all order by _id"));
        assertTrue(((Switch) list().getChildAt(1).findViewById(R.id.mention_switch)).isChecked());
        Intent rebuild = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceSettings.class.getName(), rebuild.getComponent().getClassName());
        assertEquals(3, rebuild.getIntExtra(new SignedStringDecoder(ctx).getString(3), 0));
        assertNoErrors();
    }

    @Test
    public void withoutMentionsTheListShowsTheNoDataRow() {
        startMain();
        // With no rows, the adapter still holds one item, the no-data row.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(asList(ctx.getString(R.string.err_no_data)), texts(list().getChildAt(0)));
        assertNoErrors();
    }

    @Test
    public void addFromTheMenuSavesEveryDateKindAndTheListShowsIt() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_add_record);
        ActivityNoTabs form = open(main, ActivityNoTabs.class);
        // All form work happens while main is stopped; the form is handed back after main
        // restarts.
        formAndBack(form, () -> {
            ((EditText) form.findViewById(R.id.value_edit_name)).setText("Pills");
            ((EditText) form.findViewById(R.id.value_edit_description)).setText("after meal");
            View card = card(form, 0);
            // Card 0 collects today's date through kind 0 and WED through kind 1. Each kind list
            // is handed back after the dialog it opened.
            Activity list = kind(form, card, 0);
            calendarAsIs(list);
            back(list);
            list = kind(form, card, 1);
            days(list, 0, 2);
            back(list);
            click(card, R.id.card_button_add_time);
            time(form, 12, 0);

            // The second card's month day and every-N entry share one mention_details row with
            // that card's time.
            click(root(form), R.id.mention_button_add_param_date);
            card = card(form, 1);
            list = kind(form, card, 2);
            days(list, 3, 3);
            back(list);
            list = kind(form, card, 3);
            Activity every = open(list, ActivityDialogs.class);
            // The start-date field opens a calendar from the every-N dialog, and accepting it sets
            // today.
            click(root(every), R.id.select_every_n_edit_date);
            calendarAsIs(every);
            ((EditText) every.findViewById(R.id.select_every_n_edit_period)).setText("3");
            click(root(every), R.id.mention_button_saved);
            back(every);
            back(list);
            click(card, R.id.card_button_add_time);
            time(form, 8, 30);

            click(root(form), R.id.mention_button_saved);
            // Save must set RESULT_OK before formAndBack hands the form back.
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        });

        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(now.getTime());
        assertEquals("1|1|Pills|after meal", db("select _id, enabled, name, comment from mention_all"));
        // Each card becomes one mention_details row, with its entries joined by commas, in card
        // order.
        assertEquals("1|[0:" + today + "],[1:WED]|[12:00]\n1|[2:25],[3:" + midnight(now) + "_3]|[08:30]",
                db("select mention_id, date_value, time_value from mention_details order by _id"));
        assertEquals(asList("Pills", "after meal", today + ", WED в 12:00\n\n25, каждые 3 дня в 08:30"), texts(list().getChildAt(0)));
        assertTrue(texts(root(main)).contains(ctx.getString(R.string.mention_add)));
        assertNoErrors();
    }

    @Test
    public void saveNeedsANameAndADateAndATimeInEveryCardAndWritesNothingElse() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_add_record);
        ActivityNoTabs form = open(main, ActivityNoTabs.class);
        TextInputLayout name = form.findViewById(R.id.value_input_name);

        // With no name, only the name field is flagged.
        click(root(form), R.id.mention_button_saved);
        assertEquals(ctx.getString(R.string.mention_name_null), String.valueOf(name.getError()));

        ((EditText) form.findViewById(R.id.value_edit_name)).setText("Pills");
        Activity list = kind(form, card(form, 0), 0);
        calendarAsIs(list);
        back(list);
        click(root(form), R.id.mention_button_saved);
        // Once the mention is named, the check moves to the cards: card 0 has a date but no time,
        // so its err_info shows.
        assertEquals(null, name.getError());
        assertEquals(View.VISIBLE, card(form, 0).findViewById(R.id.err_info).getVisibility());

        click(card(form, 0), R.id.card_button_add_time);
        time(form, 12, 0);
        click(root(form), R.id.mention_button_add_param_date);
        click(card(form, 1), R.id.card_button_add_time);
        time(form, 9, 0);
        // Card 0 is now complete and hides err_info. Card 1 has a time but no date, so its
        // err_info stays visible.
        click(root(form), R.id.mention_button_saved);
        assertEquals(View.GONE, card(form, 0).findViewById(R.id.err_info).getVisibility());
        assertEquals(View.VISIBLE, card(form, 1).findViewById(R.id.err_info).getVisibility());

        // A failed check keeps the form open and writes no rows.
        assertFalse(form.isFinishing());
        assertEquals("0", db("select count(*) from mention_all"));
        assertEquals("0", db("select count(*) from mention_details"));
        assertNoErrors();
    }

    @Test
    public void everyNDaysNeedsAStartDateThenAPeriodBeforeItReturns() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_add_record);
        ActivityNoTabs form = open(main, ActivityNoTabs.class);
        Activity list = kind(form, card(form, 0), 3);
        Activity every = open(list, ActivityDialogs.class);
        TextInputLayout date = every.findViewById(R.id.select_every_n_input_date);
        TextInputLayout period = every.findViewById(R.id.select_every_n_input_period);

        // Without a start date, only the date field is flagged; the period is checked once a date
        // is set.
        click(root(every), R.id.mention_button_saved);
        assertEquals(ctx.getString(R.string.mention_date_null), String.valueOf(date.getError()));
        assertEquals(null, period.getError());
        click(root(every), R.id.select_every_n_edit_date);
        calendarAsIs(every);
        click(root(every), R.id.mention_button_saved);
        assertEquals(ctx.getString(R.string.mention_period_null), String.valueOf(period.getError()));

        // Neither failed save closes the dialog.
        assertFalse(every.isFinishing());
        assertNoErrors();
    }

    @Test
    public void editFromThePopupFillsTheFormAndSaveReplacesTheDetails() {
        long start = new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTimeInMillis();
        // Card 0 comes from the first pair, card 1 from the every-N pair with period 2, and card 2
        // from the month-day pair.
        seed(0, "Gym", "bag", "[0:16.12.2026],[0:24.12.2026],[1:MON],[1:FRI]", "[09:00],[18:30]",
                "[3:" + start + "_2]", "[07:15]", "[2:25]", "[20:00]");
        startMain();
        popup(0, R.id.menu_edit);
        ActivityNoTabs form = open(main, ActivityNoTabs.class);
        formAndBack(form, () -> {
            assertEquals("Gym", ((EditText) form.findViewById(R.id.value_edit_name)).getText().toString());
            assertEquals("bag", ((EditText) form.findViewById(R.id.value_edit_description)).getText().toString());
            // The seeded enabled=0 loads as an unchecked switch.
            assertFalse(((Switch) form.findViewById(R.id.mention_data_switch)).isChecked());
            View card = card(form, 0);
            // All weekday entries of a card share one row, while each single date gets its own
            // row.
            assertEquals(asList("16.12.2026", "24.12.2026", "MON, FRI"), values(card, R.id.block_for_date));
            assertEquals(asList("09:00", "18:30"), values(card, R.id.block_for_time));
            assertEquals(asList("каждые 2 дня"), values(card(form, 1), R.id.block_for_date));

            // Edit buttons replace a row in place, so time row 0 becomes 10:45.
            click(row(card, R.id.block_for_time, 0), R.id.mention_button_time_edit);
            time(form, 10, 45);
            click(row(card, R.id.block_for_date, 0), R.id.mention_button_time_edit);
            Activity cal = open(form, ActivityDialogs.class);
            // The month value switches the calendar to a month list. Row 2 is the third month, so
            // the first date keeps its day and year but moves to that month.
            click(root(cal), R.id.calendar_mm_value);
            tapRow(cal, 2);
            click(root(cal), R.id.card_button_select);
            back(cal);
            // Editing the weekday row adds WED to MON and FRI.
            click(row(card, R.id.block_for_date, 2), R.id.mention_button_time_edit);
            days(form, 0, 2);
            // Deletions come after the edits, so the indexes used above still point at the
            // intended rows.
            click(row(card, R.id.block_for_date, 1), R.id.mention_button_time_del);
            click(row(card, R.id.block_for_time, 1), R.id.mention_button_time_del);

            click(row(card(form, 1), R.id.block_for_date, 0), R.id.mention_button_time_edit);
            Activity every = open(form, ActivityDialogs.class);
            // The every-N dialog is prefilled from the entry, with its start date and period 2.
            assertEquals("16.12.2026", ((EditText) every.findViewById(R.id.select_every_n_edit_date)).getText().toString());
            assertEquals("2", ((EditText) every.findViewById(R.id.select_every_n_edit_period)).getText().toString());
            ((EditText) every.findViewById(R.id.select_every_n_edit_period)).setText("4");
            click(root(every), R.id.mention_button_saved);
            back(every);

            // Deleting card 2 lets the newly added card take index 2.
            click(card(form, 2), R.id.card_button_delete);
            click(root(form), R.id.mention_button_add_param_date);
            Activity list = kind(form, card(form, 2), 2);
            days(list, 0, 4);
            back(list);
            click(card(form, 2), R.id.card_button_add_time);
            time(form, 6, 0);
            click(root(form), R.id.mention_button_saved);
        });

        assertEquals("0|Gym|bag", db("select enabled, name, comment from mention_all"));
        // Saving replaces all earlier details: three rows remain, one per card, and the weekday
        // row is written back as separate [1:…] entries.
        assertEquals("[0:16.03.2026],[1:MON],[1:WED],[1:FRI]|[10:45]\n[3:" + start + "_4]|[07:15]\n[2:5]|[06:00]",
                db("select date_value, time_value from mention_details where mention_id = 1 order by _id"));
        assertEquals("3", db("select count(*) from mention_details"));
        assertEquals(asList("Gym", "bag", "16.03.2026, MON, WED, FRI в 10:45\n\nкаждые 4 дня в 07:15\n\n5 в 06:00"), texts(list().getChildAt(0)));
        assertTrue(texts(root(main)).contains(ctx.getString(R.string.mention_saved)));
        assertNoErrors();
    }

    @Test
    public void deleteFromThePopupAsksThenCancelKeepsAllAndDeleteRemovesTheMention() {
        seed(1, "Gym", "bag", "[0:16.12.2026]", "[09:00]");
        seed(1, "Tea", "green", "[2:5]", "[17:00]");
        startMain();
        popup(1, R.id.menu_delete);
        Activity ask = open(main, ActivityDialogs.class);
        // The question names the mention, with its comment in parentheses.
        assertEquals("Удалить Tea (green)?", ((TextView) ask.findViewById(R.id.question_text)).getText().toString());
        click(root(ask), R.id.card_button_cancel);
        back(ask);
        // Cancel keeps both mentions and both detail rows.
        assertEquals("2|2", db("select count(*), (select count(*) from mention_details) from mention_all"));
        assertEquals(2, list().getAdapter().getItemCount());

        popup(1, R.id.menu_delete);
        ask = open(main, ActivityDialogs.class);
        click(root(ask), R.id.card_button_delete);
        back(ask);

        assertEquals("1|Gym", db("select _id, name from mention_all"));
        // Only Tea's detail row is removed with it; Gym's row keeps mention_id 1.
        assertEquals("1", db("select mention_id from mention_details"));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(asList("Gym", "bag", "16.12.2026 в 09:00"), texts(list().getChildAt(0)));
        assertTrue(texts(root(main)).contains(ctx.getString(R.string.dialog_record_delete)));
        assertNoErrors();
    }
}
