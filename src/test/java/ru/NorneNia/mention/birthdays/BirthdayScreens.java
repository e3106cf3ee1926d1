/*
 * Test helpers that drive the app's real birthday screens under Robolectric and read its SQLite
 * database directly. startMain opens ActivityMain on the birthdays tab and stores its controller
 * in main, which popup, rows, recycler and backToMain all read, so it must run first. A dialog is
 * reached by reading the next start-for-result of its caller, checking its screen code, building
 * ActivityDialogs from that intent with open, and returning its result through handBack. Each
 * acting helper ends with idle, so callers can assert straight after it, and every test fails if
 * the error table or the "Mention" log tag is not empty.
 */
package ru.NorneNia.mention.birthdays;

import static ru.NorneNia.mention.ViewTexts.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.birthday.BirthdayListFragment;

/** Drives the real screens of the birthday jobs; shared by the birthday test classes. */
abstract class BirthdayScreens {

    /**
     * Decodes intent extra names by index; code and pickMonth read extras under its strings 115
     * and 3.
     */
    final SignedStringDecoder keys = new SignedStringDecoder(null);
    Application app;
    /**
     * Set by startMain and null until then, so helpers that read it fail if called before it.
     */
    ActivityController<ActivityMain> main;

    @Before
    public void setUpApp() {
        // Runs AsyncTask background work at once on the calling thread, so no other thread is
        // involved; results posted to the main looper still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted, so code that checks the storage state before using
        // external files goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Grants both permissions up front so the app's checks for them succeed.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECEIVE_BOOT_COMPLETED");
        // Marks the app as exempt from battery optimizations, so queries of that state report
        // true.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void noErrorWasLogged() {
        // query returns a List, whose toString is "[]" only when no row exists; any recorded error
        // or any message logged under the "Mention" tag fails the test even when its own asserts
        // passed.
        assertEquals("[]", query("select cod_error from error_all").toString());
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    /** Starts the launcher activity and turns to the birthdays tab. */
    ActivityMain startMain() {
        // setup runs create, start and resume and makes the activity visible; pager page 1 is the
        // birthday list.
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        ((ViewPager) main.get().findViewById(R.id.main_viewpager)).setCurrentItem(1);
        idle();
        // Discards every activity the launch itself started, so later started-activity reads see
        // only what the test's clicks cause.
        while (shadowOf(main.get()).getNextStartedActivity() != null) { }
        return main.get();
    }

    /** The dialog with the add screen, opened by the main menu's Add item. */
    Activity openAdd() {
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_record);
        IntentForResult next = nextForResult(main.get());
        // Both the add path and the edit path in BirthdaysTest expect code 102 here.
        assertEquals(102, code(next));
        return open(next);
    }

    /** Clicks the row's card menu, then the popup item. */
    void popup(int row, int itemId) {
        // Lays the list out first; without it the RecyclerView has no child views and
        // getChildAt(row) returns null.
        rows();
        RecyclerView list = recycler();
        list.getChildAt(row).findViewById(R.id.card_menu).performClick();
        idle();
        // The card menu appears as a popup window whose content holds a ListView of menu items;
        // the first ListView found depth-first is used.
        ListView items = listView(shadowOf(app).getLatestPopupWindow().getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by menu item id, not position, so the order of the popup's items does not
            // matter; every matching item is clicked.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** The texts of each row of the birthday list, as it shows them. */
    List<List<String>> rows() {
        RecyclerView list = recycler();
        // RecyclerView creates and binds its row views only when laid out, so it is measured and
        // laid out at 720 by 4000 pixels, a tall area that lets several rows become children at
        // once.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<List<String>> rows = new ArrayList<>();
        // Rows come in on-screen order, each as the strings ViewTexts.texts collects; an empty
        // table yields one row holding the no-data text, as BirthdaysTest checks.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    RecyclerView recycler() {
        // Searches every fragment of the main activity; the first BirthdayListFragment supplies
        // the list, otherwise the test fails with an AssertionError.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BirthdayListFragment) {
                return fragment.getView().findViewById(R.id.recycler_main);
            }
        }
        throw new AssertionError("no birthday list");
    }

    /** Hands a finished dialog's result back to the main screen, which then resumes. */
    void backToMain(IntentForResult next, Activity dialog) {
        // The main activity is paused before the result arrives and resumed after it, the order
        // the platform uses when a started activity finishes.
        main.pause();
        handBack(main.get(), next, dialog);
        main.resume();
        idle();
    }

    IntentForResult nextForResult(Activity caller) {
        // Pops the oldest pending start-for-result from the caller's shadow and fails if there is
        // none.
        IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    int code(IntentForResult next) {
        // Reads the int extra stored under decoded string 115; 0 when the intent lacks it.
        return next.intent.getIntExtra(keys.getString(115), 0);
    }

    Activity open(IntentForResult next) {
        // ActivityDialogs is built from the very intent the caller started, so it sees the same
        // extras, the screen code included.
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, next.intent).setup().get();
        idle();
        return dialog;
    }

    /** Picks the month through the month list that the add screen opens. */
    void pickMonth(Activity dialog, int index) {
        dialog.findViewById(R.id.edit_birthday_edit_month).performClick();
        IntentForResult next = nextForResult(dialog);
        // Clicking the month field must start the month list with code 103 and the extra under
        // string 3 set to 10003.
        assertEquals(103, code(next));
        assertEquals(10003, next.intent.getIntExtra(keys.getString(3), 0));
        Activity months = open(next);
        // Clicks the view showing the mm_array entry at that index; index 2 gives "Март", as the
        // add test checks.
        click(months, app.getResources().getStringArray(R.array.mm_array)[index]);
        handBack(dialog, next, months);
    }

    /**
     * Gives the caller the finished activity's result under the request code it was started with
     * (receiveResult would match intents without their extras, so two ActivityDialogs intents
     * could take each other's code).
     */
    void handBack(Activity caller, IntentForResult next, Activity done) {
        // Only a finishing activity has its final result, so a dialog that is still open is
        // refused.
        assertTrue(done.isFinishing());
        shadowOf(caller).callOnActivityResult(next.requestCode, shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        idle();
    }

    /**
     * Sets the three typed fields directly; the month is not typed but chosen with pickMonth.
     */
    void fill(Activity dialog, String day, String year, String name) {
        ((EditText) dialog.findViewById(R.id.edit_birthday_edit_day)).setText(day);
        ((EditText) dialog.findViewById(R.id.edit_birthday_edit_year)).setText(year);
        ((EditText) dialog.findViewById(R.id.edit_birthday_edit_text)).setText(name);
    }

    /** Presses Save and returns the error text the screen shows ("" when none). */
    String save(Activity dialog) {
        dialog.findViewById(R.id.card_button_save).performClick();
        idle();
        TextView error = dialog.findViewById(R.id.text_birthday_err);
        // INVISIBLE and GONE both count as no error, so only a shown error text is returned.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    void click(Activity activity, String text) {
        // Lays out the whole window first so list-backed screens create their item views before
        // the search.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 4000);
        View view = find(decor, text);
        // The searched text doubles as the failure message when no view carries it.
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    boolean shows(Activity activity, String text) {
        // No layout step here, so only views the window already holds are searched.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Writes one dr_all row straight to the database, bypassing the screens; a null yyyy is stored
     * as NULL, and the helper is closed after each insert.
     */
    void insert(int nom, String ddmm, String yyyy, String name) {
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("dr_ddmm", ddmm);
        values.put("dr_yyyy", yyyy);
        values.put("dr_name", name);
        MentionDbHelper helper = new MentionDbHelper(app);
        helper.getWritableDatabase().insert("dr_all", null, values);
        helper.close();
    }

    /** Each row as its columns joined by "|" (null as ""), then a closing "|". */
    List<String> query(String sql) {
        MentionDbHelper helper = new MentionDbHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Worked: a row 7, "06.03", NULL, "Bob" read through four columns becomes "7|06.03||Bob|".
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(cursor.isNull(i) ? "" : cursor.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
        }
        helper.close();
        return rows;
    }

    static String ddmm(LocalDate date) {
        // Day and month padded to two digits, day first: 5 March gives "05.03".
        return String.format("%02d.%02d", date.getDayOfMonth(), date.getMonthValue());
    }

    /** The age a person born in that year turns at the next such day, today included. */
    String turns(int day, int month, int year) {
        // Worked: today 10.06.2024 with day 5, month 3, year 1985: 05.03.2024 is before today, so
        // next becomes 05.03.2025 and the age is 40; on the day itself next equals today and is
        // kept. LocalDate.of throws for 29 February when the current year is not a leap year.
        LocalDate today = LocalDate.now();
        LocalDate next = LocalDate.of(today.getYear(), month, day);
        if (next.isBefore(today)) next = next.plusYears(1);
        int age = next.getYear() - year;
        // The age selects the plural form and is also its format argument.
        return app.getResources().getQuantityString(R.plurals.count_year, age, age);
    }

    static void idle() {
        // Runs every task queued on the main looper up to the current time; posted work does not
        // run until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first TextView whose text matches exactly, or null when
        // none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView listView(View view) {
        // Same depth-first walk, returning the first ListView met, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
