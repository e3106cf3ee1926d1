/*
 * Tests the checks of the birthday add dialog and the per-line checks of the file loader, using
 * the inherited helpers app, keys, insert, fill, save, pickMonth, query and idle. query returns
 * each row as its columns, each followed by "|", with NULL shown as empty.
 */
package ru.NorneNia.mention.birthdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityNoTabs;

/** The rules under the birthday jobs: the add screen's checks and the loader's. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayRulesTest extends BirthdayScreens {

    @Test
    public void saveShowsEveryMissingFieldAndAShortYearAtOnce() {
        Activity dialog = addScreen();
        fill(dialog, "", "99", "");
        assertEquals(String.join("\n", app.getString(R.string.dialog_birthday_day_null),
                app.getString(R.string.dialog_birthday_month_null),
                app.getString(R.string.dialog_birthday_text_null),
                app.getString(R.string.dialog_birthday_year_err)), save(dialog));

        // With day, year and name filled, only the month error is left, because no month has been
        // picked yet.
        fill(dialog, "3", "1999", "Ann");
        assertEquals(app.getString(R.string.dialog_birthday_month_null), save(dialog));
        assertFalse(dialog.isFinishing());
        assertEquals(Collections.emptyList(), query("select * from dr_all"));
    }

    @Test
    public void saveRejectsADayOutsideItsMonthThenASecondRowOfTheSameDateAndName() {
        insert(1, "31.01", null, "Ann");
        Activity dialog = addScreen();
        String dayError = app.getString(R.string.dialog_birthday_day_err);
        // Month indexes start at 0. April (3) rejects 31, February (1) rejects 30, and January (0)
        // rejects both 0 and 32.
        pickMonth(dialog, 3);
        fill(dialog, "31", "", "Ann");
        assertEquals(dayError, save(dialog));
        pickMonth(dialog, 1);
        fill(dialog, "30", "", "Ann");
        assertEquals(dayError, save(dialog));
        pickMonth(dialog, 0);
        fill(dialog, "0", "", "Ann");
        assertEquals(dayError, save(dialog));
        fill(dialog, "32", "", "Ann");
        assertEquals(dayError, save(dialog));

        pickMonth(dialog, 0);
        // The name is trimmed before the duplicate check, and the check looks only at date and
        // name: " Ann " on 31.01 matches the stored row even though a year is given.
        fill(dialog, "31", "1990", " Ann ");
        assertEquals("Запись «Ann» на 31.01 уже есть", save(dialog));
        assertFalse(dialog.isFinishing());
        assertEquals(Collections.singletonList("1|31.01||Ann|"),
                query("select nom, dr_ddmm, dr_yyyy, dr_name from dr_all"));
    }

    @Test
    public void loaderChecksEachLineAndNumbersTheNewRowsOnFromTheLargest() throws Exception {
        insert(7, "09.09", null, "Pre");
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "list.txt");
        // Blank lines are skipped, and "02.03.2001   O'Hara  " is stored with its name trimmed and
        // its year kept. The new rows take nom 8 and 9, following the largest existing value, 7.
        BirthdaysTest.write(file, "x01.02 Eve\n02.03.2001   O'Hara  \n\n01.02 Eve\n01.0b Gus\n"
                + "01.02.99 Hal\n01.02.19x9 Ida\n1a.0b.123 Max\n0a-02 Jon\nZed\nKim 01.02\n1.02 Lee\n");
        Intent intent = new Intent(app, ActivityNoTabs.class).putExtra(keys.getString(115), 109);
        Activity load = Robolectric.buildActivity(ActivityNoTabs.class, intent).setup().get();
        ((EditText) load.findViewById(R.id.value_edit_file)).setText(file.getPath());
        load.findViewById(R.id.birthday_button_load).performClick();
        idle();

        // Day, separator and month are checked at fixed places: the first two characters, the
        // third, and the next two. For "1.02 Lee", "1." is not a day, "0" is not a dot and "2 " is
        // not a month, so all three errors appear. The year must have four digits, so "99" fails.
        assertEquals("Добавлено дней рождения: 2\n\nУже есть в списке:\n01.02 Eve"
                + "\n\nНе загружены строки с ошибками:\n"
                + "01.0b Gus [неверный месяц]\n"
                + "01.02.99 Hal [неверный год]\n"
                + "01.02.19x9 Ida [неверный год]\n"
                + "1a.0b.123 Max [неверный день, неверный месяц, неверный год]\n"
                + "0a-02 Jon [неверный разделитель, неверный день]\n"
                + "Zed [неверный разделитель]\n"
                + "Kim 01.02 [неверный разделитель, неверный день, неверный месяц]\n"
                + "1.02 Lee [неверный разделитель, неверный день, неверный месяц]\n",
                ((TextView) load.findViewById(R.id.birthday_data_load_progress)).getText().toString());
        assertEquals(Arrays.asList("7|09.09||Pre|", "8|01.02||Eve|", "9|02.03|2001|O'Hara|"),
                query("select nom, dr_ddmm, dr_yyyy, dr_name from dr_all order by nom"));
    }

    private Activity addScreen() {
        Intent intent = new Intent(app, ActivityDialogs.class)
                .putExtra(keys.getString(115), 102).putExtra(keys.getString(3), 1);
        Activity dialog = Robolectric.buildActivity(ActivityDialogs.class, intent).setup().get();
        idle();
        return dialog;
    }
}
