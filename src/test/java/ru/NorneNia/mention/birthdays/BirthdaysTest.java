/*
 * Tests each birthday job end to end on the real screens and database, using the helpers it
 * inherits. A test seeds dr_all through insert or through the add screen, then moves through
 * ActivityMain, the dialog activities and the settings screens. It does so by reading each started
 * intent and building the next activity from it. It then checks both the stored rows, through
 * query, and the texts the list or a message shows. The inherited setup and after-checks wrap
 * every test, so a test also fails if anything lands in error_all or the "Mention" log.
 */
package ru.NorneNia.mention.birthdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileWriter;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.activities.ActivityNoTabs;
import ru.NorneNia.mention.services.ServiceSettings;

/** The birthday jobs, each through the real screens and database. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest extends BirthdayScreens {

    @Test
    public void listShowsTheNextTwelveMonthsSoonestFirstWithAgesAndTodayFlagged() {
        startMain();
        // With an empty table the list holds a single row carrying the no-data text.
        assertEquals(Collections.singletonList(Collections.singletonList(
                app.getString(R.string.err_no_data))), rows());

        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        LocalDate tomorrow = today.plusDays(1);
        // Tom has no year, so his row must show the bare day and month and no age.
        insert(1, ddmm(yesterday), "1990", "Yuri");
        insert(2, ddmm(tomorrow), null, "Tom");
        insert(3, ddmm(today), "2000", "Tanya");
        // The rows were written without the screens; pausing and resuming the main activity and
        // then idling makes the list show them.
        main.pause().resume();
        idle();

        // yesterday's birthday comes next year, and the age is counted against that year
        assertEquals(Arrays.asList(
                Arrays.asList(ddmm(today) + ".2000",
                        "Tanya (" + turns(today.getDayOfMonth(), today.getMonthValue(), 2000) + ")"),
                Arrays.asList(ddmm(tomorrow), "Tom"),
                Arrays.asList(ddmm(yesterday) + ".1990",
                        "Yuri (" + turns(yesterday.getDayOfMonth(), yesterday.getMonthValue(), 1990) + ")")),
                rows());
        // The expected order is today, tomorrow, then yesterday, whose next date falls a year
        // later.
        RecyclerView list = recycler();
        // Today's card takes one background colour and the other two cards share another.
        assertEquals(0xffffe082, card(list, 0));
        assertEquals(0xffbbdefb, card(list, 1));
        assertEquals(0xffbbdefb, card(list, 2));
    }

    @Test
    public void addFromTheMenuSavesTheRowStartsTheAlarmRebuildAndListsIt() {
        startMain();
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_record);
        IntentForResult next = nextForResult(main.get());
        assertEquals(102, code(next));
        Activity dialog = open(next);
        // Index 2 of the month array fills the month field with that month's name.
        pickMonth(dialog, 2);
        assertEquals("Март", ((EditText) dialog.findViewById(R.id.edit_birthday_edit_month)).getText().toString());
        // The name's leading and trailing spaces must be trimmed on save and the apostrophe kept,
        // as the stored row shows.
        fill(dialog, "5", "1985", " Ann O'Neil ");
        // Clearing earlier started services makes the next one read after saving the one the save
        // started.
        shadowOf(app).clearStartedServices();

        // An empty string means the screen showed no error.
        assertEquals("", save(dialog));
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Day "5" is stored padded, with March's number, as "05.03"; as the table's first row its
        // nom is 1.
        assertEquals(Collections.singletonList("1|05.03|1985|Ann O'Neil|"),
                query("select nom, dr_ddmm, dr_yyyy, dr_name from dr_all"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSettings.class.getName(), service.getComponent().getClassName());
        // The save must start ServiceSettings with the extra under string 3 set to 3.
        assertEquals(3, service.getIntExtra(keys.getString(3), 0));

        backToMain(next, dialog);
        // shows finds the added-record text anywhere in the main window once the result is handed
        // back.
        assertTrue(shows(main.get(), app.getString(R.string.dialog_record_add)));
        assertEquals(Collections.singletonList(Arrays.asList("05.03.1985",
                "Ann O'Neil (" + turns(5, 3, 1985) + ")")), rows());
    }

    @Test
    public void editFromTheCardMenuFillsTheFieldsAndUpdatesThatRow() {
        // Ann is nom 4 and Bob nom 7 with no year; the edit must keep Ann's nom and leave Bob
        // untouched.
        insert(4, "05.03", "1985", "Ann");
        insert(7, "06.03", null, "Bob");
        startMain();
        // Row 0 is Ann; popup lays out the list, opens her card menu and clicks the edit item.
        popup(0, R.id.menu_edit);
        IntentForResult next = nextForResult(main.get());
        assertEquals(102, code(next));
        Activity dialog = open(next);
        // The edit screen shows the stored day padded, the month as its name and the year as
        // stored.
        assertEquals(Arrays.asList("Ann", "05", "Март", "1985"), Arrays.asList(
                text(dialog, R.id.edit_birthday_edit_text), text(dialog, R.id.edit_birthday_edit_day),
                text(dialog, R.id.edit_birthday_edit_month), text(dialog, R.id.edit_birthday_edit_year)));

        // Month index 3 and day "7" combine into "07.04".
        pickMonth(dialog, 3);
        fill(dialog, "7", "1986", "Anna");
        assertEquals("", save(dialog));
        // Ordering by nom makes the two rows comparable; Bob's NULL year appears as an empty
        // column.
        assertEquals(Arrays.asList("4|07.04|1986|Anna|", "7|06.03||Bob|"),
                query("select nom, dr_ddmm, dr_yyyy, dr_name from dr_all order by nom"));

        backToMain(next, dialog);
        assertTrue(shows(main.get(), app.getString(R.string.dialog_record_save)));
        assertTrue(rows().contains(Arrays.asList("07.04.1986", "Anna (" + turns(7, 4, 1986) + ")")));
    }

    @Test
    public void deleteFromTheCardMenuAsksThenRemovesTheRowFromDatabaseAndList() {
        insert(1, "01.01", null, "Ann");
        insert(2, "01.01", null, "Bob");
        startMain();
        // Both rows share 01.01, so the list's second row is Bob, as the question text confirms.
        popup(1, R.id.menu_delete);
        IntentForResult next = nextForResult(main.get());
        // The delete question uses code 101, as does the delete-all question.
        assertEquals(101, code(next));
        Activity question = open(next);
        assertEquals("Удалить 01.01 Bob?", text(question, R.id.question_text));
        // Pressing delete removes the row from the table at once, before any result reaches the
        // main screen.
        question.findViewById(R.id.card_button_delete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        assertEquals(Collections.singletonList("Ann|"), query("select dr_name from dr_all"));

        main.pause();
        // Handing the result back while paused already drops the row from the adapter and shows
        // the deleted-record text; after the resume the list shows only Ann, with no year.
        handBack(main.get(), next, question);
        assertEquals(1, recycler().getAdapter().getItemCount());
        assertTrue(shows(main.get(), app.getString(R.string.dialog_record_delete)));
        main.resume();
        idle();
        assertEquals(Collections.singletonList(Arrays.asList("01.01", "Ann")), rows());
    }

    @Test
    public void deleteAllFromSettingsAsksThenEmptiesTheTable() {
        insert(1, "01.01", null, "Ann");
        insert(2, "02.02", "2001", "Bob");
        // Settings is reached through the main menu, so openSettings runs startMain itself.
        Activity settings = openSettings();
        settings.findViewById(R.id.settings_button_delete_birthday).performClick();
        IntentForResult next = nextForResult(settings);
        assertEquals(101, code(next));
        Activity question = open(next);
        assertEquals("Удалить все дни рождения?", text(question, R.id.question_text));
        question.findViewById(R.id.card_button_delete).performClick();
        // The table is empty right after the press, before settings receives the result.
        assertEquals(Collections.emptyList(), query("select * from dr_all"));

        handBack(settings, next, question);
        assertTrue(shows(settings, app.getString(R.string.dialog_record_delete_all_birthday)));
    }

    @Test
    public void loadFromATextFileAddsTheNewLinesAndReportsDuplicatesAndErrors() throws Exception {
        // Cid is already stored, so his line in the file must be reported as present rather than
        // added.
        insert(1, "05.06", null, "Cid");
        File folder = android.os.Environment.getExternalStorageDirectory();
        // An empty .mnt file sits beside the .txt file; the chooser must list only the .txt one.
        write(new File(folder, "notes.mnt"), "");
        File file = new File(folder, "birthdays.txt");
        // Four lines: a full date with year, a day and month only, Cid's duplicate, and a line
        // with a dash in place of the dot.
        write(file, "01.02.1990 Ann\n03.04 Bob\n05.06 Cid\n01-02 Dan\n");

        Activity settings = openSettings();
        settings.findViewById(R.id.settings_button_load_birthday).performClick();
        Intent loadIntent = shadowOf(settings).getNextStartedActivity();
        // The load screen opens with a plain start, not for result, carrying code 109.
        assertEquals(109, loadIntent.getIntExtra(keys.getString(115), 0));
        Activity load = Robolectric.buildActivity(ActivityNoTabs.class, loadIntent).setup().get();
        idle();

        // Pressing load before a file is chosen must set the import-null error on the file input
        // layout.
        load.findViewById(R.id.birthday_button_load).performClick();
        assertEquals(app.getString(R.string.settings_file_import_null),
                String.valueOf(((android.support.design.widget.TextInputLayout)
                        load.findViewById(R.id.value_input_file)).getError()));

        load.findViewById(R.id.value_edit_file).performClick();
        IntentForResult next = nextForResult(load);
        // The file field opens the chooser with code 108 and the extra under string 3 set to 3.
        assertEquals(108, code(next));
        assertEquals(3, next.intent.getIntExtra(keys.getString(3), 0));
        Activity chooser = open(next);
        assertTrue(shows(chooser, "birthdays.txt"));
        assertFalse(shows(chooser, "notes.mnt"));
        click(chooser, "birthdays.txt");
        handBack(load, next, chooser);
        // The chosen file's full path is written into the file field.
        assertEquals(file.getPath(), text(load, R.id.value_edit_file));

        load.findViewById(R.id.birthday_button_load).performClick();
        idle();
        // The report counts the two new lines, lists Cid as already present and shows the rejected
        // line with its reason.
        assertEquals("Добавлено дней рождения: 2\n\nУже есть в списке:\n05.06 Cid"
                        + "\n\nНе загружены строки с ошибками:\n01-02 Dan [неверный разделитель]\n",
                text(load, R.id.birthday_data_load_progress));
        // New rows take nom 2 and 3 after Cid's 1, in file order; Bob's line has no year, stored
        // as NULL.
        assertEquals(Arrays.asList("1|05.06||Cid|", "2|01.02|1990|Ann|", "3|03.04||Bob|"),
                query("select nom, dr_ddmm, dr_yyyy, dr_name from dr_all order by nom"));
    }

    private Activity openSettings() {
        // Settings opens with a plain start carrying code 107, on ActivityNoTabs like the load
        // screen.
        startMain();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(107, intent.getIntExtra(keys.getString(115), 0));
        Activity settings = Robolectric.buildActivity(ActivityNoTabs.class, intent).setup().get();
        idle();
        return settings;
    }

    private static int card(RecyclerView list, int row) {
        // Reads the default colour of the card's background colour list.
        return ((CardView) list.getChildAt(row)).getCardBackgroundColor().getDefaultColor();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void write(File file, String text) throws Exception {
        // FileWriter replaces any content the file already had.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
