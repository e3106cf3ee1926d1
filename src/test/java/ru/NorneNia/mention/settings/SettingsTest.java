/*
 * Drives the settings screen the way a user reaches it: setUp opens ActivityMain, clicks its
 * settings menu item, builds the ActivityNoTabs it started and takes the view of the fragment in
 * its container. It then drains every queued service and activity start, so each test sees only
 * its own. Tests click views, hand ActivityDialogs picker results back with receiveResult, and
 * check setting_all and the other tables through SQL helpers that open a new MentionDbHelper per
 * call. noErrorRow then requires an empty error_all and no log lines under the Mention tag, so a
 * test that writes errors on purpose must clear both.
 */
package ru.NorneNia.mention.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.activities.ActivityNoTabs;
import ru.NorneNia.mention.birthday.SettingsFragment;
import ru.NorneNia.mention.services.ServiceSettings;

/** Settings opened from ActivityMain's menu: options, export and import, share, rate, battery card. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Decodes the numbered strings that serve here as intent extra keys: 3, 115, 122, 124 and 125.
     */
    private SignedStringDecoder keys;
    private ActivityNoTabs screen;
    /**
     * View of the settings fragment that setUp found; every control is looked up from it.
     */
    private View root;

    @Before
    public void openSettings() {
        // Background work of AsyncTasks runs inline; anything posted back to the main looper still
        // waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        keys = new SignedStringDecoder(app);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The menu click only queues an activity start on the app; the settings screen is built
        // from that intent on the next lines.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent next = startedTo(ActivityNoTabs.class);
        screen = Robolectric.buildActivity(ActivityNoTabs.class, next).setup().get();
        // The settings fragment sits in fragment_win_container, and its view is the root for every
        // lookup.
        root = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container).getView();
        // These empty loops drain the queues, so later getNext calls return only the starts the
        // test itself causes.
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(main).getNextStartedActivityForResult() != null) { }
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void noErrorRow() {
        // Runs after every test, which is why tests that log errors on purpose delete the rows and
        // clear ShadowLog themselves.
        assertEquals(0, count("select count(*) from error_all"));
        assertEquals("[]", ShadowLog.getLogsForTag("Mention").toString());
    }

    @Test
    public void optionsShowAndSaveTheirSettingsAndTheTimeComesFromTheCalendar() {
        String about = ((TextView) root.findViewById(R.id.about_text)).getText().toString();
        assertTrue(about, about.contains("1.0 (1)"));
        Switch birthdays = root.findViewById(R.id.birthday_switch);
        // Birthdays start switched on with their block visible, since a new database stores 1 for
        // Показ ДР.
        assertTrue(birthdays.isChecked());
        assertEquals(View.VISIBLE, root.findViewById(R.id.birthday_block).getVisibility());
        // Switching birthdays off stores 0 and hides the block.
        birthdays.performClick();
        assertEquals("0", setting("Показ ДР"));
        assertEquals(View.GONE, root.findViewById(R.id.birthday_block).getVisibility());
        // performClick calls the click listener whatever the view's visibility is, so the switches
        // inside the hidden block still store their values of 1.
        root.findViewById(R.id.birthday_one_day_switch).performClick();
        root.findViewById(R.id.show_min_switch).performClick();
        root.findViewById(R.id.show_date_birthday).performClick();
        assertEquals("1", setting("За день"));
        assertEquals("1", setting("Показ минут"));
        assertEquals("1", setting("Показ даты в ДР"));

        TextView time = root.findViewById(R.id.value_edit_time);
        assertEquals("12:00", time.getText().toString());
        // Clicking the time field starts a picker for result, with 105 under key 115 and 2 under
        // key 3.
        time.performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(105, next.intent.getIntExtra(keys.getString(115), 0));
        assertEquals(2, next.intent.getIntExtra(keys.getString(3), 0));
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, next.intent).setup().get();
        RecyclerView list = dialog.findViewById(R.id.recycler_list);
        // The picker is clicked by row name, first the hour 07 and then the minute 45.
        clickRow(list, "07");
        clickRow(list, "45");
        dialog.findViewById(R.id.card_button_select).performClick();
        // The select button returns the chosen time as "07:45" under key 125.
        assertEquals("07:45", shadowOf(dialog).getResultIntent().getStringExtra(keys.getString(125)));
        // Handing the result back to the settings screen is what updates the field and the stored
        // setting.
        shadowOf(screen).receiveResult(next.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("07:45", time.getText().toString());
        // The time is stored as setting_text, not as a number.
        assertEquals("07:45", text("Время ДР"));
        // Saving the time also starts ServiceSettings, with 3 under key 3.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSettings.class.getName(), service.getComponent().getClassName());
        assertEquals(3, service.getIntExtra(keys.getString(3), 0));

        // A second settings screen, built straight from an intent, must read back every value the
        // clicks stored.
        SettingsFragment again = reopen();
        View view = again.getView();
        assertFalse(((Switch) view.findViewById(R.id.birthday_switch)).isChecked());
        assertEquals(View.GONE, view.findViewById(R.id.birthday_block).getVisibility());
        assertTrue(((Switch) view.findViewById(R.id.birthday_one_day_switch)).isChecked());
        assertTrue(((Switch) view.findViewById(R.id.show_min_switch)).isChecked());
        assertTrue(((Switch) view.findViewById(R.id.show_date_birthday)).isChecked());
    }

    @Test
    public void exportFieldChoosesAFolderAndExportWritesOneFileThere() throws Exception {
        TextInputLayout input = root.findViewById(R.id.value_input_export);
        TextView field = root.findViewById(R.id.value_edit_export);
        View export = root.findViewById(R.id.settings_button_export);
        // Export with an empty path only sets the error on the input layout.
        export.performClick();
        assertEquals(app.getString(R.string.settings_file_export_null), String.valueOf(input.getError()));
        // Before the write permission is granted, a field click starts one request with 100 under
        // key 115 and 0 under key 124, and no chooser follows it.
        field.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(100, asked.intent.getIntExtra(keys.getString(115), 0));
        assertEquals(0, asked.intent.getIntExtra(keys.getString(124), -1));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Backup");
        // Backup/Old makes Backup a folder that contains a subfolder; the sibling "Backup 2019"
        // shares its name prefix.
        assertTrue(new File(folder, "Old").mkdirs());
        assertTrue(new File(folder.getPath() + " 2019").mkdirs());
        field.performClick();
        // After the permission is granted, the same click opens the chooser, with 108 under key
        // 115 and 2 under key 3.
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(108, next.intent.getIntExtra(keys.getString(115), 0));
        assertEquals(2, next.intent.getIntExtra(keys.getString(3), 0));
        Activity chooser = Robolectric.buildActivity(ActivityDialogs.class, next.intent).setup().get();
        View choose = chooser.findViewById(R.id.value_selected_folder);
        // The select-folder button stays hidden until a folder has been entered.
        assertEquals(View.GONE, choose.getVisibility());
        clickRow(chooser.findViewById(R.id.recycler_list), "Backup/");
        assertEquals(View.VISIBLE, choose.getVisibility());
        choose.performClick();
        shadowOf(screen).receiveResult(next.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The field receives the chosen folder path with a trailing slash.
        assertEquals(folder.getPath() + "/", field.getText().toString());

        export.performClick();
        // A valid path clears the error, and both buttons and both path fields stay disabled with
        // progress showing until the export finishes.
        assertNull(input.getError());
        View[] controls = {export, root.findViewById(R.id.settings_button_import), field, root.findViewById(R.id.value_edit_import)};
        for (View v : controls) assertFalse(v.isEnabled());
        assertEquals(View.VISIBLE, root.findViewById(R.id.progress_export).getVisibility());
        // Idling delivers the export's completion, which enables the controls again and hides the
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : controls) assertTrue(v.isEnabled());
        assertEquals(View.GONE, root.findViewById(R.id.progress_export).getVisibility());
        // Only files are listed, so the Old folder is skipped; exactly one export file must appear
        // next to it.
        File[] files = folder.listFiles(File::isFile);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d\\d_\\d\\d_\\d{4}_\\d{4}\\.mnt"));
        String status = ((TextView) root.findViewById(R.id.setting_data_export_progress)).getText().toString();
        // The status line ends with the saved message and the full path of the new file.
        assertTrue(status, status.endsWith(app.getString(R.string.file_save) + " " + files[0].getPath()));
        String saved = read(files[0]);
        for (String tag : new String[]{"mentions", "details", "birthdays", "days", "settings"}) {
            assertTrue(tag, saved.contains("</" + tag + ">"));
        }
        // list() returns null for a missing folder, so this checks that MentionReserve exists and
        // is empty.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "MentionReserve").list().length);
    }

    @Test
    public void exportFileHoldsTheFiveTablesInTagsInLinesOf100() throws Exception {
        // One row in each of four tables, each with apostrophes, plus the default settings.
        seed();
        File file = new File(Environment.getExternalStorageDirectory(), "data.mnt");
        ((TextView) root.findViewById(R.id.value_edit_export)).setText(file.getPath());
        root.findViewById(R.id.settings_button_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Lines are split on CRLF with limit -1, so a trailing empty piece is kept.
        String[] lines = read(file).split("\r\n", -1);
        // Every line except the last is exactly 100 characters long; the last one may be shorter
        // or empty.
        for (int i = 0; i < lines.length - 1; i++) assertEquals(100, lines[i].length());
        // Joined again, the lines form one document: tables appear in the order mentions, details,
        // birthdays, days, settings, columns as c1..cN, and apostrophes are doubled. The name
        // Tom's day is written Tom''s day, and the update_tim value 5 is c5.
        assertEquals("<file><mentions><row><c1>1</c1><c2>1</c2><c3>Tom''s day</c3><c4>bring ''cake''</c4>"
                + "<c5>5</c5></row></mentions><details><row><c1>4</c1><c2>1</c2><c3>01.02.2025</c3>"
                + "<c4>10:00</c4></row></details><birthdays><row><c1>1</c1><c2>05.06</c2><c3>1990</c3>"
                + "<c4>O''Brien</c4></row></birthdays><days><row><c1>01.01.2020</c1><c2>08:00</c2><c3>1</c3>"
                + "<c4>It''s new</c4></row></days><settings><row><c1>Показ ДР</c1><c2></c2><c3>1</c3></row>"
                + "<row><c1>Время ДР</c1><c2>12:00</c2><c3></c3></row><row><c1>За день</c1><c2></c2>"
                + "<c3>0</c3></row></settings></file>", String.join("", lines));
    }

    @Test
    public void importFieldChoosesAnExportFileAndImportGivesBackTheExportedRows() throws Exception {
        seed();
        File file = new File(Environment.getExternalStorageDirectory(), "Backup/copy.mnt");
        file.getParentFile().mkdirs();
        // A second file in the same folder, next to the export.
        new File(file.getParentFile(), "notes.txt").createNewFile();
        ((TextView) root.findViewById(R.id.value_edit_export)).setText(file.getPath());
        root.findViewById(R.id.settings_button_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Snapshot of the exported state, for comparison after the import.
        List<String> exported = dump();
        // Three kinds of change that import must undo: a deleted mention, an added birthday and a
        // changed time.
        exec("delete from mention_all where _id = 1");
        exec("insert into dr_all (nom, dr_ddmm, dr_yyyy, dr_name) values (2, '01.01', '2000', 'New')");
        exec("update setting_all set setting_text = '09:30' where name = 'Время ДР'");

        TextInputLayout input = root.findViewById(R.id.value_input_import);
        TextView field = root.findViewById(R.id.value_edit_import);
        root.findViewById(R.id.settings_button_import).performClick();
        // Import with an empty path shows its own error on the import field.
        assertEquals(app.getString(R.string.settings_file_import_null), String.valueOf(input.getError()));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        field.performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(108, next.intent.getIntExtra(keys.getString(115), 0));
        // The import chooser is opened with 1 under key 3, where the export chooser used 2.
        assertEquals(1, next.intent.getIntExtra(keys.getString(3), 0));
        Activity chooser = Robolectric.buildActivity(ActivityDialogs.class, next.intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recycler_list);
        clickRow(list, "Backup/");
        // In this mode no select-folder button appears after entering Backup; a file row is
        // clicked instead.
        assertEquals(View.GONE, chooser.findViewById(R.id.value_selected_folder).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        clickRow(list, "copy.mnt");
        shadowOf(screen).receiveResult(next.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The field receives the chosen file's full path.
        assertEquals(file.getPath(), field.getText().toString());

        root.findViewById(R.id.settings_button_import).performClick();
        assertNull(input.getError());
        // While the import runs, the field stays disabled until idle delivers the completion.
        assertFalse(field.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field.isEnabled());
        // The tables match the snapshot exactly: the mention is back, the New birthday is gone,
        // and the time is back at 12:00.
        assertEquals(exported, dump());
        assertTrue(((TextView) root.findViewById(R.id.setting_data_export_progress)).getText().toString()
                .endsWith("Данные полностью загружены."));
    }

    @Test
    public void importOfSeveralRowsPerTableReplacesTheTablesAndResetsTheirSequences() throws Exception {
        seed();
        // Rows with ids 20 and 30 are not in the file, and the import must remove them.
        exec("insert into mention_all (_id, enabled, name) values (20, 1, 'Gone')");
        exec("insert into mention_details (_id, mention_id) values (30, 20)");
        String text = "<file><mentions>"
                + "<row><c1>2</c1><c2>1</c2><c3>A</c3><c4>a</c4><c5>1</c5></row>"
                + "<row><c1>5</c1><c2>0</c2><c3>B''s</c3><c4></c4><c5>2</c5></row>"
                + "<row><c1>9</c1><c2>1</c2><c3>C</c3><c4>c</c4><c5>3</c5></row></mentions><details>"
                + "<row><c1>3</c1><c2>2</c2><c3>01.01.2026</c3><c4>08:00</c4></row>"
                + "<row><c1>6</c1><c2>9</c2><c3>02.02.2026</c3><c4>09:15</c4></row></details><birthdays>"
                + "<row><c1>1</c1><c2>01.03</c2><c3>1980</c3><c4>D''Artagnan</c4></row>"
                + "<row><c1>2</c1><c2>10.11</c2><c3>1999</c3><c4>Eve</c4></row></birthdays><days>"
                + "<row><c1>01.05.2021</c1><c2>12:00</c2><c3>0</c3><c4>x</c4></row>"
                + "<row><c1>02.06.2022</c1><c2>13:00</c2><c3>1</c3><c4>y''z</c4></row></days><settings>"
                + "<row><c1>Показ ДР</c1><c2></c2><c3>0</c3></row>"
                + "<row><c1>Время ДР</c1><c2>18:30</c2><c3></c3></row></settings></file>";
        StringBuilder broken = new StringBuilder();
        // CRLF is inserted every 37 characters, cutting through tags and values, so the import
        // must join the lines before it parses them.
        for (int i = 0; i < text.length(); i += 37) broken.append(text, i, Math.min(text.length(), i + 37)).append("\r\n");
        File file = new File(Environment.getExternalStorageDirectory(), "several.mnt");
        Files.write(file.toPath(), broken.toString().getBytes());
        ((TextView) root.findViewById(R.id.value_edit_import)).setText(file.getPath());
        root.findViewById(R.id.settings_button_import).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the file's rows remain, and '' is read back as '. The default За день setting is
        // gone as well, so setting_all is replaced too; dump orders it by name, so Время ДР comes
        // first.
        assertEquals(Arrays.asList("mention_all:2|1|A|a|1", "mention_all:5|0|B's||2", "mention_all:9|1|C|c|3",
                "mention_details:3|2|01.01.2026|08:00", "mention_details:6|9|02.02.2026|09:15",
                "dr_all:1|01.03|1980|D'Artagnan", "dr_all:2|10.11|1999|Eve",
                "days_all:01.05.2021|12:00|0|x", "days_all:02.06.2022|13:00|1|y'z",
                "setting_all:Время ДР|18:30|", "setting_all:Показ ДР||0"), dump());
        // Sequences are reset to the imported maxima. After max 9 in mention_all the next id is
        // 10, and after max 6 in mention_details it is 7, not 21 and 31 as the deleted rows would
        // have given.
        exec("insert into mention_all (name) values ('next')");
        exec("insert into mention_details (mention_id) values (10)");
        assertEquals("10", query("select max(_id) from mention_all"));
        assertEquals("7", query("select max(_id) from mention_details"));
    }

    @Test
    public void importOfAMissingOrBrokenFileKeepsTheTablesAndSaysWhy() throws Exception {
        seed();
        List<String> before = dump();
        File file = new File(Environment.getExternalStorageDirectory(), "none.mnt");
        ((TextView) root.findViewById(R.id.value_edit_import)).setText(file.getPath());
        root.findViewById(R.id.settings_button_import).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, dump());
        String status = ((TextView) root.findViewById(R.id.setting_data_export_progress)).getText().toString();
        // For a missing file, the status ends with the access message followed by the path and a
        // closing parenthesis.
        assertTrue(status, status.endsWith(app.getString(R.string.dostup_null) + file.getPath() + ")"));
        assertTrue(root.findViewById(R.id.settings_button_import).isEnabled());
        // The failed read is logged as one error row.
        assertEquals(1, count("select count(*) from error_all"));

        // The second mention's c1 is x, which is not a number.
        Files.write(file.toPath(), ("<file><mentions><row><c1>7</c1><c2>1</c2><c3>A</c3><c4></c4><c5></c5></row>"
                + "<row><c1>x</c1><c2>1</c2><c3>B</c3><c4></c4><c5></c5></row></mentions></file>").getBytes());
        root.findViewById(R.id.settings_button_import).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even the valid first row is not applied, so the tables are left exactly as they were.
        assertEquals(before, dump());
        status = ((TextView) root.findViewById(R.id.setting_data_export_progress)).getText().toString();
        assertTrue(status, status.endsWith("java.lang.NumberFormatException: For input string: \"x\""));
        assertEquals(2, count("select count(*) from error_all"));
        // Both error rows and the logs are cleared, so noErrorRow passes.
        exec("delete from error_all");
        ShadowLog.clear();
    }

    @Test
    public void shareStartsAChooserWithTheLinkAndRateViewsTheAppAddress() {
        String url = app.getString(R.string.app_url);
        // Share starts a chooser that wraps a plain-text ACTION_SEND; its text is the link
        // template with the app address filled in.
        root.findViewById(R.id.settings_button_link).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(String.format(app.getString(R.string.settings_link_text), url), send.getStringExtra(Intent.EXTRA_TEXT));
        // Rate opens the same app address with ACTION_VIEW.
        root.findViewById(R.id.settings_button_evaluation).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void batteryCardOpensThePermissionScreenWhoseButtonsStartTheSystemScreensAndClose() {
        // The battery card is visible because the package is not yet ignoring battery
        // optimizations.
        assertEquals(View.VISIBLE, root.findViewById(R.id.card_android6).getVisibility());
        View button = root.findViewById(R.id.settings_button_permission);
        // Expected system action for each dialog button in turn; the close button starts nothing.
        String[] expected = {Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, null};
        int[] buttons = {R.id.permission_button_setting, R.id.card_button_permission, R.id.card_button_close};
        for (int i = 0; i < buttons.length; i++) {
            // Each pass clicks the settings button again, because the previous dialog has
            // finished.
            button.performClick();
            Intent intent = startedTo(ActivityDialogs.class);
            assertEquals(100, intent.getIntExtra(keys.getString(115), 0));
            assertEquals(1, intent.getIntExtra(keys.getString(124), 0));
            // The permission name is carried under decoded string 122 with index 0 appended.
            assertEquals(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getStringExtra(keys.getString(122) + 0));
            Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, intent).setup().get();
            assertTrue(((TextView) dialog.findViewById(R.id.card_permission_text)).getText().length() > 0);
            dialog.findViewById(buttons[i]).performClick();
            // The dialog finishes whichever button is pressed.
            assertTrue(dialog.isFinishing());
            Intent system = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[i], system == null ? null : system.getAction());
            // The request button targets this package through a package: URI.
            if (i == 1) assertEquals("package:" + app.getPackageName(), system.getDataString());
        }
        // Once the package ignores battery optimizations, the settings button starts nothing at
        // all.
        shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        button.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSystemScreenThatCannotOpenStopsTheBatteryQuestion() {
        root.findViewById(R.id.settings_button_permission).performClick();
        Intent intent = startedTo(ActivityDialogs.class);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the system screen cannot open.
        shadowOf(app).checkActivities(true);
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, intent).setup().get();
        dialog.findViewById(R.id.card_button_permission).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog still finishes, and check_batter is set to 1, which ends the question.
        assertEquals("1", setting("check_batter"));
    }


    // ---- helpers ----

    private SettingsFragment reopen() {
        // 107 under key 115 builds the settings screen directly, without going through the main
        // menu.
        Intent intent = new Intent(app, ActivityNoTabs.class).putExtra(keys.getString(115), 107);
        ActivityNoTabs other = Robolectric.buildActivity(ActivityNoTabs.class, intent).setup().get();
        return (SettingsFragment) other.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container);
    }

    private Intent startedTo(Class<?> type) {
        // Fails with a NullPointerException when no activity start is queued.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void clickRow(RecyclerView list, String name) {
        // Idling first lets the list's data arrive before layout.
        shadowOf(Looper.getMainLooper()).idle();
        // A measure of 0,0 is UNSPECIFIED, and the very tall layout box makes the list create a
        // child view for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.card_list_name);
            if (name.equals(row.getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row's card_list_name text equals the name exactly.
        throw new AssertionError("no row " + name);
    }

    private void seed() {
        // Apostrophes are doubled in the SQL literal so the stored value holds one, and fixed ids
        // 1 and 4 keep the export output predictable.
        exec("insert into mention_all (_id, enabled, name, comment, update_tim) values (1, 1, 'Tom''s day', 'bring ''cake''', 5)");
        exec("insert into mention_details (_id, mention_id, date_value, time_value) values (4, 1, '01.02.2025', '10:00')");
        exec("insert into dr_all (nom, dr_ddmm, dr_yyyy, dr_name) values (1, '05.06', '1990', 'O''Brien')");
        exec("insert into days_all (dat, tim, type, descr) values ('01.01.2020', '08:00', 1, 'It''s new')");
    }

    private List<String> dump() {
        List<String> rows = new ArrayList<>();
        // The five exported tables with their columns, each line prefixed by its table name; rows
        // are ordered by the first column, so two dumps are equal only when their contents are.
        String[] tables = {"mention_all:_id, enabled, name, comment, update_tim", "mention_details:_id, mention_id, date_value, time_value",
                "dr_all:nom, dr_ddmm, dr_yyyy, dr_name", "days_all:dat, tim, type, descr", "setting_all:name, setting_text, setting_number"};
        for (String table : tables) {
            String[] parts = table.split(":");
            for (String row : rows("select " + parts[1] + " from " + parts[0] + " order by 1")) rows.add(parts[0] + ":" + row);
        }
        return rows;
    }

    private void exec(String sql) {
        // Each statement opens its own helper and closes it afterwards.
        try (MentionDbHelper helper = new MentionDbHelper(app)) {
            helper.getWritableDatabase().execSQL(sql);
        }
    }

    private static String read(File file) throws Exception {
        // Reads with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private String setting(String name) {
        // Gives null when there is no such setting; a NULL value reads as an empty string.
        return query("select setting_number from setting_all where name = ?", name);
    }

    private String text(String name) {
        return query("select setting_text from setting_all where name = ?", name);
    }

    private int count(String sql) {
        return Integer.parseInt(query(sql));
    }

    private String query(String sql, String... args) {
        List<String> rows = rows(sql, args);
        // First row only, or null when the query returns nothing.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // The helper and the cursor are both closed when the query ends.
        try (MentionDbHelper helper = new MentionDbHelper(app); Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined by "|", with NULL turned into an empty string.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.isNull(i) ? "" : c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
