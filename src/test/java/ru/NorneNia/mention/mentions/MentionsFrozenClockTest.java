/*
 * Seeds one mention with three detail rows straight into the database, opens the edit form on it
 * and checks that the delete buttons of a loaded time row and of a loaded card each remove their
 * own view. The test fails if either button removes a neighbour instead.
 */
package ru.NorneNia.mention.mentions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityNoTabs;

/**
 * The edit form tags each loaded card and row so its delete button finds it again. On a device the
 * loading loop makes several of them within one millisecond; here the form's clock is Robolectric's
 * paused clock, so they are all made in one instant too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.NorneNia.mention.birthday")
public class MentionsFrozenClockTest {

    @Test
    public void deleteButtonsOfLoadedRowsAndCardsRemoveTheirOwn() {
        long id;
        // The helper is closed before the form starts, and the inserts have already been written
        // by then; the returned _id links each mention_details row to the mention_all row.
        try (MentionDbHelper h = new MentionDbHelper(RuntimeEnvironment.getApplication())) {
            SQLiteDatabase db = h.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("enabled", 1);
            v.put("name", "Gym");
            id = db.insert("mention_all", null, v);
            // Each pair is date_value then time_value. Card 0 gets two times so that one can be
            // deleted beside a survivor, and three cards let deleting the middle one be told apart
            // from deleting the last.
            String[][] details = {{"[1:MON]", "[09:00],[18:30]"}, {"[2:5]", "[07:15]"}, {"[2:25]", "[20:00]"}};
            for (String[] d : details) {
                v = new ContentValues();
                v.put("mention_id", id);
                v.put("date_value", d[0]);
                v.put("time_value", d[1]);
                db.insert("mention_details", null, v);
            }
        }
        SignedStringDecoder keys = new SignedStringDecoder(RuntimeEnvironment.getApplication());
        // Extra keys are read from SignedStringDecoder by index, and the new row's id is narrowed
        // to int for the third extra.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityNoTabs.class)
                .putExtra(keys.getString(115), 106).putExtra(keys.getString(3), 0)
                .putExtra(keys.getString(4), (int) id);
        ActivityNoTabs form = Robolectric.buildActivity(ActivityNoTabs.class, edit).setup().get();
        // Runs the queued main-looper work so that all cards and rows are in place before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup cards = form.findViewById(R.id.block_for_param_dates);
        ViewGroup times = cards.getChildAt(0).findViewById(R.id.block_for_time);

        // Removes the second time of card 0 (18:30), then the middle card ([2:5]).
        times.getChildAt(1).findViewById(R.id.mention_button_time_del).performClick();
        cards.getChildAt(1).findViewById(R.id.card_button_delete).performClick();

        // If a button found the wrong view, 18:30 would remain or the card showing 25 would be
        // gone.
        assertEquals(1, times.getChildCount());
        assertEquals("09:00", ((TextView) times.getChildAt(0).findViewById(R.id.mention_datetime_value)).getText().toString());
        assertEquals(2, cards.getChildCount());
        assertEquals("25", ((TextView) cards.getChildAt(1).findViewById(R.id.mention_datetime_value)).getText().toString());
    }
}
