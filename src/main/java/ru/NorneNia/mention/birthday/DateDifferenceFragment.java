/*
 * Shows the rows of the days_all table in a list and, once a second, rewrites for each one how far
 * it lies from the current moment. The gap is given as days plus hh:mm:ss and, where it applies,
 * as years, months and days. onResume starts LoadRecordsTask, which runs queryRecords off the UI
 * thread and then showRecords, and also starts a one-second Timer whose TickTask posts
 * refreshDifferences to the UI thread. refreshDifferences calls formatDifference for each record.
 * The fields records, noRecords, hasRecords and active are shared by the load and the tick, and
 * they decide when the tick may touch the list; menu actions open ActivityDialogs, and
 * onActivityResult handles what those dialogs return.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.adapter.DateDifferenceAdapter;
import ru.NorneNia.mention.model.DateDifference;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.util.Utils;

public class DateDifferenceFragment extends Fragment implements DateDifferenceAdapter.OnPopupStateListener, MenuListener {
    private Context context;
    private Resources resources;
    private RecyclerView recyclerView;
    private DateDifferenceAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Replaced by a new list on every query on the background thread; the same list object reaches
     * the adapter through onPostExecute, so refreshDifferences edits exactly the objects the
     * adapter shows.
     */
    private List<DateDifference> records = new ArrayList<>();
    /**
     * Set by onMenuAction before a dialog opens, and read back in onActivityResult when a delete
     * is confirmed, so the adapter can drop that row.
     */
    private DateDifference selectedRecord;
    private SignedStringDecoder strings;
    private AppHelper logger;
    private TextView differenceText;
    private RelativeLayout rootLayout;
    /**
     * Cancelled in onPause and onDestroyView and replaced in onResume and onPopupStateChanged; a
     * cancelled Timer cannot be scheduled again, so each restart creates a new one.
     */
    private Timer timer;

    /**
     * onResume starts ticking only while this is true; onDestroyView clears it.
     */
    private boolean resumed = true;
    /**
     * False from onPreExecute until onPostExecute has built the adapter, so a tick during a load
     * skips the loop and notifyDataSetChanged and never uses a half-built list or a missing
     * adapter.
     */
    private boolean hasRecords = false;
    private boolean noRecords = true;
    /**
     * Cleared by onDestroyView; queryRecords and onPostExecute check it so a load that ends after
     * the view is gone does nothing.
     */
    private boolean active = true;

    /**
     * Prefix of every TAG passed to sendErrorReport; stays empty until onCreateView fills it from
     * the string decoder.
     */
    private String tagPrefix = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_difference, null);

        // The context taken from the inflated view is later used for intents, the database helper
        // and the layout manager.
        context = view.getContext();

        Activity activity = (Activity) context;

        String subId = null;

        // Each method keeps the last step reached in subId, so the error report names where the
        // exception happened.
        try {
            subId = "1";

            active = true;
            strings = new SignedStringDecoder(context);
            logger = new AppHelper(context);
            resources = getResources();
            subId = "2";

            tagPrefix = strings.getString(134);

            subId = "3";

            progressBar = (ProgressBar) view.findViewById(R.id.progress_main);

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);

            rootLayout = (RelativeLayout) view.findViewById(R.id.fragment_date_difference_id);

            differenceText = (TextView) view.findViewById(R.id.difference_date);

            resumed = true;

        } catch (Exception e) {
            logger.sendErrorReport("008", subId, e);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Needed for onOptionsItemSelected to receive the add-record menu item.
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String subId = "";

        String TAG = tagPrefix + strings.getString(58);

        subId = "1";

        try {

            super.onActivityResult(requestCode, resultCode, data);

            subId = "2";

            String KEY_RESULT = strings.getString(125);

            // A null Intent ends the method before either request code is handled, so a delete is
            // removed from the list only when the dialog returns data.
            if (data == null) {
                return;
            }
            Bundle bundle;

            String result = "";

            subId = "3";

            bundle = data.getExtras();

            if (bundle != null) {
                result = bundle.getString(KEY_RESULT);
            }

            subId = "4";

            // 10005 is the code onMenuAction uses for the delete dialog; on OK the row is removed
            // from the adapter directly, with no reload.
            if (requestCode == 10005) {
                subId = "4.1";
                if (resultCode == Activity.RESULT_OK) {
                    subId = "4.2";

                    logger.showSnackbar(rootLayout, resources.getString(R.string.dialog_record_delete), 1);

                    subId = "4.3";

                    adapter.removeItem(selectedRecord);
                }
            }

            subId = "5";

            // 10004 is shared by edit and add; on OK the text returned under KEY_RESULT is shown,
            // but only if it is not empty.
            if (requestCode == 10004) {
                if (resultCode == Activity.RESULT_OK) {
                    subId = "5.1";

                    if (Utils.hasText(result)) {
                        subId = "5.2";

                        logger.showSnackbar(rootLayout, result, 1);
                    }
                }
            }

        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }
    }

    @Override
    public void onResume() {
        String subId = "";

        String TAG = tagPrefix + strings.getString(98);

        try {

            subId = "1";
            super.onResume();

            subId = "2";
            // Reloads on every resume, so rows added or edited in the dialogs appear.
            loadRecords();

            subId = "3";
            if (resumed) {
                // The old timer is cancelled first so only one tick runs; the new one fires at
                // once (delay 0) and then every 1000 ms.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                TickTask tickTask = new TickTask();
                timer.schedule(tickTask, 0, 1000);
            }

        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops ticks while the fragment is not in front; onResume creates a fresh Timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With active false, a pending queryRecords returns at once and onPostExecute leaves the
        // views alone.
        active = false;

        resumed = false;

        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        String subId = "";

        String TAG = tagPrefix + strings.getString(248);

        String message = "";
        int id;

        try {
            subId = "1";
            // position indexes records, the list the adapter shows; the record is kept for
            // onActivityResult.
            selectedRecord = records.get(position);
            id = selectedRecord.getNumber();
            String subMessage = selectedRecord.getTitle() + " " + selectedRecord.getText();

            // The question shows the record's title (its date text) and description inserted into
            // dialog_delete_question.
            message = String.format(resources.getString(R.string.dialog_delete_question), subMessage);
        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
            return;
        }

        String KEY_TEXT;
        String KEY_ID;
        String KEY_MODE;
        String KEY_REQUEST;

        int REQUEST_CODE;

        try {
            KEY_TEXT = strings.getString(14);
            KEY_ID = strings.getString(4);
            KEY_MODE = strings.getString(115);
            KEY_REQUEST = strings.getString(3);

        } catch (Exception e) {
            // If a key cannot be decoded the failure is reported with subId 2 and no dialog opens.
            subId = "2";
            logger.sendErrorReport(TAG, subId, e);
            return;
        }

        try {
            switch (item.getItemId()) {
                // The delete dialog gets mode 101, the question, the record id and 10005 as an
                // extra, matching the request code checked in onActivityResult.
                case R.id.menu_delete: {
                    subId = "5.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_MODE, 101);
                    intent.putExtra(KEY_TEXT, message);
                    intent.putExtra(KEY_ID, id);
                    intent.putExtra(KEY_REQUEST, 10005);
                    REQUEST_CODE = 10005;

                    subId = "5.2";
                    startActivityForResult(intent, REQUEST_CODE);

                }
                break;
                // The edit dialog gets mode 104, request extra 0 and the record id; its result
                // returns as 10004.
                case R.id.menu_edit: {

                    subId = "4.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_MODE, 104);
                    intent.putExtra(KEY_REQUEST, 0);
                    intent.putExtra(KEY_ID, id);

                    subId = "4.2";

                    REQUEST_CODE = 10004;
                    startActivityForResult(intent, REQUEST_CODE);

                }
                break;
            }

        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }
    }

    @Override
    public void onPositionSelected(int position) {
    }

    @Override
    public void onPopupStateChanged(int visibility) {
        // An opened popup (View.VISIBLE), or having no loaded rows, stops the ticks. Any other
        // value starts a new one-second timer.
        if ((visibility == View.VISIBLE) || (noRecords)) {
            if (timer != null) {
                timer.cancel();
            }
        } else {
            timer = new Timer();
            TickTask tickTask = new TickTask();
            timer.schedule(tickTask, 0, 1000);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String subId = "";

        String TAG = tagPrefix + strings.getString(145);

        try {

            subId = "1";

            String KEY_MODE = strings.getString(115);
            String KEY_REQUEST = strings.getString(3);

            subId = "2";
            switch (item.getItemId()) {
                case R.id.menu_add_record: {

                    subId = "2.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    // Same mode and request code as edit, but request extra 1 and no record id.
                    intent.putExtra(KEY_MODE, 104);
                    intent.putExtra(KEY_REQUEST, 1);

                    int REQUEST_CODE = 10004;

                    subId = "2.2";

                    startActivityForResult(intent, REQUEST_CODE);

                }

                break;
            }
        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }
        // Returns true for every item, handled or not.
        return true;
    }

    private void showRecords(List<DateDifference> list) {
        String subId = null;

        String TAG = tagPrefix + strings.getString(131);

        try {

            subId = "1";

            // A fresh adapter is built on each load over the list refreshDifferences later edits,
            // and this fragment is registered for popup state changes.
            adapter = new DateDifferenceAdapter(list,this, logger, strings);

            adapter.setPopupStateListener(this);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            subId = "2";

            recyclerView.setAdapter(adapter);

            subId = "3";

            recyclerView.setLayoutManager(linearLayoutManager);

            subId = "4";

            recyclerView.setItemAnimator(itemAnimator);

        } catch (final Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }
    }

    /**
     * Runs on the AsyncTask background thread; the list it returns is passed to showRecords.
     */
    private List<DateDifference> queryRecords () {
        String TAG = tagPrefix + strings.getString(40);

        String subId = "1";

        records = new ArrayList<>();
        MentionDbHelper dbHelper = null;
        SQLiteDatabase database = null;

        try {

            // noRecords stays true until at least one row is read. refreshDifferences and
            // onPopupStateChanged use it to skip work when there is nothing to show.
            noRecords = true;

            // With active false the empty list comes back, and noRecords has already been set
            // true.
            if (!active) {
                return records;
            }

            String difference = resources.getString(R.string.dialog_difference);

                subId = "2";

                dbHelper = new MentionDbHelper(context);

                database = dbHelper.getReadableDatabase();

                subId = "3";

                // A numeric setting read through logger; a value above 0 puts the time after the
                // date in each title.
                int showMinutes = logger.getSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u043c\u0438\u043d\u0443\u0442");

                subId = "4";

                // Reads every row of days_all, ordered by type descending and then by the SQLite
                // date() and time() of the dat and tim columns.
                Cursor cursor = database.query("days_all", new String[]{"_id", "dat", "tim", "type", "descr"}, null,
                        null, null, null,
                        "type desc, date(dat), time(tim)");

                subId = "5";

                if (cursor.moveToFirst()) {

                    String date;
                    String time;
                    String title;
                    int type;
                    int number;

                    while (true) {

                        subId = "6";

                        date = cursor.getString(1);
                        time = cursor.getString(2);

                        type = cursor.getInt(3);

                        title = cursor.getString(4);
                        number = cursor.getInt(0);

                        // dat is converted to dotted form and parsed with tim into the calendar
                        // that formatDifference later uses as the target moment.
                        date = Utils.isoToDottedDate(date);

                        subId = "7";

                        GregorianCalendar calendar = Utils.parseDateTime(date, time);

                        if (showMinutes > 0) {
                            // The title becomes the dotted date, a space and the raw tim value.
                            date = date + " " + time;
                        }

                        subId = "8";

                        DateDifference record = new DateDifference();

                        record.setNumber(number);
                        record.setTitle(date);
                        record.setText(title);
                        record.setType(type);
                        record.setDate(calendar);
                        // Holds the dialog_difference text until the first tick replaces it.
                        record.setDifference(difference);

                        records.add(record);

                        noRecords = false;

                        if (!cursor.moveToNext()) {
                            break;
                        }

                    }

                } else {
                    // An empty table still yields one blank entry, so the list is never empty.
                    // noRecords stays true, so the tick never reads this entry's missing date.
                    DateDifference blank = new DateDifference();
                    records.add(blank);
                }

                subId = "12";
                cursor.close();
                database.close();
                dbHelper.close();


        } catch (Exception e) {

            // On failure the database and helper are closed, the error is reported, and the rows
            // read so far are still returned.
            if (database != null) {
                database.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
            logger.sendErrorReport(TAG, subId, e);

        }

        return records;

    }

    /**
     * Runs on the UI thread once per tick and rewrites every record's difference text.
     */
    private void refreshDifferences() {
        String subId = "";

        String TAG = tagPrefix + strings.getString(136);

        try {

            subId = "1";

            if (noRecords) {
                return;
            }

            // The header shows the current time in dd.MM.yyyy HH:mm:ss, refreshed every second
            // while rows exist.
            String currentDateStr = Utils.formatCurrentDate("dd.MM.yyyy HH:mm:ss") ;
            differenceText.setText(currentDateStr);

            subId = "2";

            if (!hasRecords) {
                return;
            }

            subId = "3";

            for (DateDifference record: records) {
                subId = "4";
                GregorianCalendar calendar = record.getDate();
                // The current time is sinceDate, the record's moment is targetDate, and the
                // record's type is the direction.
                String diff = formatDifference(System.currentTimeMillis(), calendar.getTimeInMillis(), record.getType());
                subId = "5";
                record.setDifference(diff);

                subId = "5";

            }

            subId = "6";

            // Every row's text has changed, so the whole list is redrawn.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }

    }

    /**
     * Direction 1 needs the target to be no later than now, and direction 2 needs it no earlier; a
     * target on the wrong side returns only a fixed message, and any other direction accepts
     * either side.
     */
    private String formatDifference(Long sinceDate, Long targetDate, int direction) {
        String subId = "";

        String TAG = tagPrefix + strings.getString(138);

        String differenceText = "";

        try {

            subId = "1";

            Boolean noNegative = true;

            long dateStart = sinceDate;
            long dateEnd = targetDate;

            subId = "1.1";

            if ((direction == 1) && (sinceDate < targetDate)) {
                noNegative = false;
                differenceText = resources.getString(R.string.dialog_difference_date_start_big);
            }

            if ((direction == 2) && (sinceDate > targetDate)) {
                noNegative = false;
                differenceText = resources.getString(R.string.dialog_difference_date_end_big);
            }

            if (!noNegative) {
                return differenceText;
            }

            subId = "2";

            // The absolute gap in ms is split into days, hours, minutes and seconds. Example:
            // 90061000 ms is 1 day, then 3661000 ms leaves 1 hour, then 61000 ms leaves 1 minute
            // and 1 second.
            long difference = Math.abs(dateStart - dateEnd);

            subId = "3";

            int daysDiff = (int) (difference / AlarmManager.INTERVAL_DAY);

            difference = difference % AlarmManager.INTERVAL_DAY;

            subId = "4";

            int hours = (int) (difference / AlarmManager.INTERVAL_HOUR);

            difference = difference % AlarmManager.INTERVAL_HOUR;

            subId = "5";

            int minutes = (int) (difference / 60000);

            difference = difference % 60000;

            subId = "6";

            int seconds = (int) (difference / 1000);

            subId = "7";

            // The day count uses the count_day plural, and hours, minutes and seconds are
            // zero-padded to two digits, so the example gives that plural for 1 followed by
            // 01:01:01.
            differenceText = resources.getQuantityString(R.plurals.count_day, daysDiff, daysDiff) + " ";

            if (hours < 10) {
                differenceText = differenceText + "0";
            }

            differenceText = differenceText + hours + ":";

            if (minutes < 10) {
                differenceText = differenceText + "0";
            }

            differenceText = differenceText + minutes + ":";

            if (seconds < 10) {
                differenceText = differenceText + "0";
            }

            differenceText = differenceText + seconds;

            subId = "8";

            int dayStart = 1;
            int monthStart = 1;
            int yearStart = 1;
            int dayEnd = 1;
            int monthEnd = 1;
            int yearEnd = 1;

            // For directions 1 and 2, start is the later date. With direction 1 it comes from now
            // and end from the target, and any other direction swaps them. Day, month and year are
            // read through Utils.formatDate.
            if (direction == 1) {
                dayStart = Integer.valueOf(Utils.formatDate("dd", dateStart));
                monthStart = Integer.valueOf(Utils.formatDate("MM", dateStart));
                yearStart = Integer.valueOf(Utils.formatDate("yyyy", dateStart));
                dayEnd = Integer.valueOf(Utils.formatDate("dd", dateEnd));
                monthEnd = Integer.valueOf(Utils.formatDate("MM", dateEnd));
                yearEnd = Integer.valueOf(Utils.formatDate("yyyy", dateEnd));
            } else {

                dayStart = Integer.valueOf(Utils.formatDate("dd", dateEnd));
                monthStart = Integer.valueOf(Utils.formatDate("MM", dateEnd));
                yearStart = Integer.valueOf(Utils.formatDate("yyyy", dateEnd));
                dayEnd = Integer.valueOf(Utils.formatDate("dd", dateStart));
                monthEnd = Integer.valueOf(Utils.formatDate("MM", dateStart));
                yearEnd = Integer.valueOf(Utils.formatDate("yyyy", dateStart));
            }


            // Example: start 15.03.2024 and end 20.05.2020 give 2024 - 2020 = 4; month 3 < 5, so
            // the anniversary is not reached and 3 years remain.
            int yearsDiff = yearStart - yearEnd;

            if ((monthStart < monthEnd) || ((monthStart == monthEnd) && (dayStart < dayEnd))) {
                yearsDiff = yearsDiff - 1;
            }

            if (yearsDiff < 0) {
                // Only a direction other than 1 or 2 can leave start before end, and this clamp
                // keeps the count at zero.
                yearsDiff = 0;
            }

            subId = "9";

            String result = "";


            if (yearsDiff > 0) {
                result = resources.getQuantityString(R.plurals.count_year, yearsDiff, yearsDiff);
            }

            subId = "10";

            int monthsDiff;

            // Same example: monthEnd 5 > monthStart 3, so the last branch gives 12 - 5 + 3 = 10.
            // Day 15 < 20 takes one off, giving 9 months; a day equal to the end day completes
            // the month.
            if (monthEnd < monthStart) {
                monthsDiff = monthStart - monthEnd;

                if (dayStart < dayEnd) {
                    monthsDiff = monthsDiff - 1;
                }

            } else if (monthStart == monthEnd) {
                // In the same month, a later start year with the day not yet reached counts 11
                // months, and anything else counts 0.
                if ((yearStart > yearEnd) && (dayStart < dayEnd)) {
                    monthsDiff = 11;
                } else {
                    monthsDiff = 0;
                }
            } else  {
                monthsDiff = 12 - monthEnd + monthStart;
                if (dayStart < dayEnd) {
                    monthsDiff = monthsDiff - 1;
                }
            }

            if (monthsDiff < 0) {
                monthsDiff = 0;
            }

            if (monthsDiff > 0) {
                result = result + (Utils.hasText(result) ? ", " : "") + resources.getQuantityString(R.plurals.count_month, monthsDiff, monthsDiff);
            }

            subId = "11";

            List<Integer> days30 = new ArrayList<>();

            days30.add(4);
            days30.add(6);
            days30.add(9);
            days30.add(11);

            List<Integer> days31 = new ArrayList<>();

            days31.add(1);
            days31.add(3);
            days31.add(5);
            days31.add(7);
            days31.add(8);
            days31.add(10);
            days31.add(12);

            int endMonthDays = 31;

            // Leftover days are borrowed from the month before monthStart; January wraps to 12.
            int last = monthStart - 1;

            if (last == 0) {
                last = 12;
            }

            if (days30.indexOf(last) >= 0) {
                endMonthDays = 30;
            } else if (days31.indexOf(last) >= 0) {
                endMonthDays = 31;
            } else {
                // February gets 29 days when yearStart, the year of the borrowed month, is
                // divisible by 4. Example: yearStart 2024 gives 29.
                endMonthDays = !((yearStart % 4) == 0) ? 28 : 29;
            }

            int daysLastMonth;

            // Same example: day 15 < 20 and February 2024 has 29 days, so 15 + (29 - 20) = 24
            // days.
            if (dayStart >= dayEnd) {
                daysLastMonth = dayStart - dayEnd;
            } else {
                daysLastMonth = dayStart + (endMonthDays - dayEnd);
            }

            // The day count is added only when years or months were written; otherwise only the
            // time line is returned.
            if (Utils.hasText(result)) {
                result = result + " " + resources.getString(R.string.difference_and) + " " +
                        resources.getQuantityString(R.plurals.count_day, daysLastMonth, daysLastMonth);
            }

            subId = "11";

            if (!(Utils.hasText(result))) {
                return differenceText;
            }

            // The result is the time line, a newline, and the breakdown in brackets: years,
            // months, and then the difference_and word and the days.
            differenceText = differenceText + "\n[" + result + "]";

        } catch (Exception e) {
            // On an exception the text built so far is returned.
            logger.sendErrorReport(TAG, subId, e);
        }

        return differenceText;

    }

    private void loadRecords() {
        String subId = "";

        String TAG = tagPrefix + strings.getString(130);

        try {

            subId = "2";

            // Each call starts a new task, so every resume queries the database again.
            new LoadRecordsTask().execute();

        } catch (Exception e) {
            logger.sendErrorReport(TAG, subId, e);
        }
    }

private class LoadRecordsTask extends AsyncTask<Void, Void, List<DateDifference>> {
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the query: the spinner shows, the list hides, and ticks
        // stop touching the list.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        hasRecords = false;
    }

    @Override
    protected List<DateDifference> doInBackground(Void... voids) {
        return queryRecords();
    }

    @Override
    protected void onPostExecute(List<DateDifference> list) {
        super.onPostExecute(list);
        // The UI is touched only while active. active is cleared by onDestroyView, and a load can
        // finish after that.
        if (active) {
            // The adapter is built before hasRecords becomes true, so a tick never reaches
            // notifyDataSetChanged on a null adapter.
            showRecords(list);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // The blank placeholder also counts, so hasRecords is true for an empty table.
            // noRecords still blocks the update.
            if (list.size() > 0) {
                hasRecords = true;
            }
        }
    }
}

    class TickTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, and refreshDifferences changes views, so
            // it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshDifferences();
                }
            });
        }
    }

}
