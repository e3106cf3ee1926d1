/*
 * Checks Mention.db through MentionDbHelper in three states: a new database at version 31, a
 * hand-built version-15 database that starting ActivityMain upgrades, and a version-28 one in
 * which one upgrade step fails. Query results are read by rows() as pipe-joined strings, so each
 * expectation is a single literal list. The upgrade test also lays out the main screen to check
 * that the carried mentions appear in its list.
 */
package ru.NorneNia.mention.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.activities.ActivityMain;

/**
 * Mention.db made new, and an old one (before version 18) upgraded to 31 when the app
 * starts on it, its schedules carried into mention_all and mention_details.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionDatabaseTest {
    /**
     * Tables every new or upgraded database must contain; containsAll lets other tables exist as
     * well.
     */
    private static final String[] TABLES = {"alarm_all", "date_time_all", "date_time_all_new",
            "days_all", "dr_all", "error_all", "graf_all", "graf_all_new", "id_notif",
            "mention_all", "mention_details", "setting_all"};
    private Application app;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work of AsyncTasks runs inline, so the screens' loaders finish within setup
        // and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newDatabaseHasEveryTableAndTheDefaultSettings() {
        SQLiteDatabase db = new MentionDbHelper(app).getReadableDatabase();
        assertEquals(31, db.getVersion());
        assertTrue(tables(db).containsAll(java.util.Arrays.asList(TABLES)));
        // Three default settings; rows() shows NULL as an empty field, so "За день||0" has no
        // text, either NULL or empty, and the number 0.
        assertEquals("[Время ДР|12:00|, За день||0, Показ ДР||1]",
                rows(db, "select name, setting_text, setting_number from setting_all order by name").toString());
        assertEquals(0, rows(db, "select * from error_all").size());
    }

    @Test
    public void oldDatabaseIsUpgradedAtStartWithItsSchedulesCarried() {
        File path = app.getDatabasePath("Mention.db");
        // The app's database folder may not exist yet, so it is created before the file is opened
        // directly.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table graf_all(_id integer primary key autoincrement, nom number, activ varchar(1), descr varchar(100), comment varchar(100), status varchar(20))");
        old.execSQL("create table date_all(_id integer primary key autoincrement, nom number, dat varchar(100), dni varchar(100), status varchar(20), nom_povtor number)");
        old.execSQL("create table time_all(_id integer primary key autoincrement, nom number, tim varchar(15), update_tim varchar(50), status varchar(20), nom_povtor number)");
        old.execSQL("create table id_notif(_id integer primary key autoincrement, nom number, iddat number)");
        // Mention 1 is active, 2 is inactive and 3 has status УДАЛЕНО; only the first two may
        // survive the upgrade.
        old.execSQL("insert into graf_all (nom, activ, descr, comment, status) values (1, 'Y', 'Pills', 'after food', 'НОРМА'), (2, 'N', 'Gym', 'bag', 'НОРМА'), (3, 'Y', 'Gone', '', 'УДАЛЕНО')");
        // Old schedules are either comma-joined yyyy-MM-dd dates or comma-joined weekday names.
        old.execSQL("insert into date_all (nom, dat, dni, status, nom_povtor) values (1, '2016-01-05,2016-02-07', '', 'НОРМА', 0), (2, '', 'MON,WED', 'НОРМА', 0), (3, '2016-03-01', '', 'УДАЛЕНО', 0)");
        // Mention 1 has three times, one of them without a leading zero; mention 3's deleted time
        // must not be carried.
        old.execSQL("insert into time_all (nom, tim, update_tim, status, nom_povtor) values (1, '12:00', null, 'НОРМА', 0), (1, '18:30', null, 'НОРМА', 0), (1, '8:30', null, 'НОРМА', 0), (2, '07:00', null, 'НОРМА', 0), (3, '08:00', null, 'УДАЛЕНО', 0)");
        old.setVersion(15);
        // Closing the file is required so the helper opens it again, sees version 15 and runs
        // onUpgrade.
        old.close();

        // Starting the main screen opens the database and so triggers the upgrade.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = new MentionDbHelper(app).getReadableDatabase();
        assertEquals(31, db.getVersion());
        assertTrue(tables(db).containsAll(java.util.Arrays.asList(TABLES)));
        // Traced result: activ "Y"/"N" becomes enabled 1/0; 2016-01-05 becomes [0:05.01.2016];
        // weekday MON becomes [1:MON]; each time is bracketed and comma-joined, with 8:30 kept as
        // written; mention 3 is gone.
        assertEquals("[1|Pills|after food|[0:05.01.2016],[0:07.02.2016]|[12:00],[18:30],[8:30], 0|Gym|bag|[1:MON],[1:WED]|[07:00]]",
                rows(db, "select m.enabled, m.name, m.comment, d.date_value, d.time_value from mention_all m, mention_details d where d.mention_id = m._id order by m._id").toString());
        // The upgrade leaves four settings, one more than the three a new database gets.
        assertEquals(4, rows(db, "select * from setting_all").size());
        assertEquals(0, rows(db, "select * from error_all").size());

        View decor = main.getWindow().getDecorView();
        // A fixed 720x1280 measure and layout make the RecyclerView create its child rows, which
        // it has none of before layout.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        RecyclerView list = main.findViewById(R.id.recycler_main);
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("Pills", "after food")));
        assertTrue(texts(list.getChildAt(1)).containsAll(java.util.Arrays.asList("Gym", "bag")));
    }

    @Test
    public void aFailingStepIsKeptAsAnErrorAndTheUpgradeGoesOn() {
        MentionDbHelper helper = new MentionDbHelper(app);
        // The helper creates the current schema; old-format rows are then inserted and the version
        // set back to 28, so the next open runs the steps from 28 to 31.
        SQLiteDatabase old = helper.getWritableDatabase();
        old.execSQL("insert into graf_all (nom, activ, descr, comment) values (1, 'Y', 'Pills', ''), (2, 'Y', 'Bad', '')");
        // "2016-1" is a date the upgrade cannot convert, so mention 2 breaks one step.
        old.execSQL("insert into date_time_all (nom_graf, dat, dni, tim, nom_povtor, nom_group) values (1, '2016-01-05', '', '12:00', 0, 1), (2, '2016-1', '', '08:00', 0, 1)");
        old.setVersion(28);
        helper.close();

        Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The file is opened directly and read-only, so checking it does not go through the
        // helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Mention.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(31, db.getVersion());
        // Only Pills is carried into mention_all and mention_details; Bad's rows are lost with the
        // failed step.
        assertEquals("[Pills|[0:05.01.2016]|[12:00]]", rows(db, "select m.name, d.date_value, d.time_value from mention_all m, mention_details d where d.mention_id = m._id").toString());
        // The single error row's code names both versions and the failing step, 29.15.
        assertEquals("[onUpgrade. oldVersion=28, newVersion=31, Код=29.15]", rows(db, "select cod_error from error_all").toString());
        // The upgrade went on after the failure, as the set_update_channel row shows.
        assertEquals(1, rows(db, "select * from setting_all where name = 'set_update_channel'").size());
        db.close();
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        // sqlite_master lists every table in the file; the TreeSet sorts the names and drops
        // duplicates.
        for (String row : rows(db, "select name from sqlite_master where type = 'table'")) names.add(row);
        return names;
    }

    /**
     * Each row becomes its columns joined by "|", with NULL turned into an empty string, so NULL
     * and "" read the same.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(c.isNull(i) ? "" : c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /**
     * Texts of every TextView under the view, collected depth-first in child order.
     */
    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
