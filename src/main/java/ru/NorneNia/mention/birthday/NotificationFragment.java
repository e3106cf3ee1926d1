/*
 * Shows one notification screen, either a list of birthdays or a single stored reminder, and lets
 * the user close it or push the reminder to a later time. onCreateView builds the string decoder,
 * helper and resources, sets the tag prefix, then calls loadNotification. That method reads the id
 * and time extras from the host activity's intent and opens the writable database that onClick
 * later updates and onDestroyView closes. A positive time selects birthday mode, which queries
 * dr_all; otherwise the mention_all row with the id is shown. Each method records a step code and
 * reports any exception through the helper instead of rethrowing.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.Utils;

public class NotificationFragment extends android.support.v4.app.Fragment  implements View.OnClickListener {

    /**
     * Starts empty, so a tag built before onCreateView loads the prefix has no prefix.
     */
    private String tagPrefix = "";
    private Context context;
    private Activity activity;
    private AppHelper logger;
    private View rootView;
    private Resources resources;
    private MentionDbHelper dbHelper;
    private SQLiteDatabase database;
    private SignedStringDecoder stringTable;
    private Spinner deferSpinner;
    private Button closeButton;
    /**
     * Filled from the intent extras; it stays 0 when there are no extras, and onClick uses it as
     * the _id of the row to defer.
     */
    private int notificationId = 0;

    /**
     * Needs rootView, context, activity, stringTable, logger and resources set by onCreateView
     * first; an exception skips every later step, including attaching the close button listener.
     */
    private void loadNotification() {
        String tag = tagPrefix + stringTable.getString(269), step = "";

        try {
            step = "1";
            String idKey = stringTable.getString(4),
                    timeKey = stringTable.getString(141);
            // Stays 0 when there are no extras or the time key is absent, which sends control to
            // the mention branch below.
            Long notificationNext = 0L;
            String fontColorTag = Utils.getSelectedFontTag(context),
                    fontClosingTag = Utils.closingFontTag();

            step = "2";
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                notificationId = extras.getInt(idKey);
                notificationNext = extras.getLong(timeKey, 0L);
            }

            step = "3";
            TextView notificationTitle = (TextView) rootView.findViewById(R.id.notification_title),
                    notificationText = (TextView) rootView.findViewById(R.id.notification_text);
            closeButton = (Button) rootView.findViewById(R.id.card_button_close);
            deferSpinner = (Spinner) rootView.findViewById(R.id.notification_defer_value);

            step = "4";
            dbHelper = new MentionDbHelper(context);
            // Kept in a field because onClick writes through it after this method returns;
            // onDestroyView closes it.
            database = dbHelper.getWritableDatabase();

            if (notificationNext > 0) {
                step = "5";
                // All four values come from the time in the extra, not from the clock. E.g. a
                // time on 31.12.2023 gives "31.12", "01.01", "2023" and "2024", and someone born
                // on 31.12.1990 is shown as 33.
                String todayDdmm = Utils.formatDate("dd.MM", notificationNext),
                        tomorrowDdmm = Utils.formatDate("dd.MM", notificationNext + DateUtils.DAY_IN_MILLIS),
                        currentYear = Utils.formatDate("yyyy", notificationNext),
                        tomorrowYear = Utils.formatDate("yyyy", notificationNext + DateUtils.DAY_IN_MILLIS);
                // Any value above 0 widens the query to also take the next day's birthdays.
                int reminderDays = logger.getSettingNumber("За день");
                StringBuilder textBuilder = new StringBuilder();

                step = "6";
                // Matches on the stored dd.MM text, so the birth year plays no part in which rows
                // are chosen.
                String sqlQuery = "select d.dr_ddmm, d.dr_yyyy, d.dr_name from dr_all d where d.dr_ddmm = '" + todayDdmm + "' ";

                if (reminderDays > 0)
                    sqlQuery += " or d.dr_ddmm = '" + tomorrowDdmm + "' ";

                // That day's rows come first, so across the year end 31.12 precedes 01.01. Then a
                // date rebuilt from the dd.MM text sorts by month, then day. 2016 is a leap year,
                // so a stored 29.02 still yields a valid date instead of null.
                sqlQuery += "order by d.dr_ddmm != ?, date('2016-'||substr(d.dr_ddmm, 4, 2)||'-'||substr(d.dr_ddmm, 1, 2)), d.dr_name";
                // The single bound argument fills the placeholder in the ORDER BY, where rows
                // equal to that day give 0 and sort first.
                Cursor cursorBirthday = database.rawQuery(sqlQuery, new String[]{todayDdmm});

                step = "7";
                if (cursorBirthday.moveToFirst()) {
                    // Rows arrive grouped by day, so these flags let each heading be written once,
                    // before the first row of its group.
                    boolean appendedToday = false,
                            appendedTomorrow = false;

                    do {
                        step = "8";

                        String birthdayDdmm = cursorBirthday.getString(0);
                        // A year of 0 or less is treated as unknown: no age suffix and no year are
                        // printed for that row.
                        int birthYear = cursorBirthday.getInt(1);
                        String birthdayName = cursorBirthday.getString(2);
                        String ageSuffix = "";

                        step = "9";
                        if (birthYear > 0) {
                            step = "9.1";
                            // A birthday of the next day counts from that day's year.
                            int ageYears = Integer.parseInt(birthdayDdmm.contains(todayDdmm) ? currentYear : tomorrowYear) - birthYear;

                            step = "9.2";
                            // getQuantityString picks the plural form for ageYears and also
                            // formats the number in, e.g. age 33 yields the form for 33.
                            ageSuffix = " ("
                                    + resources.getQuantityString(R.plurals.count_year, ageYears, ageYears)
                                    + ")";
                        }

                        birthdayName += ageSuffix;
                        step = "10";

                        if (birthdayDdmm.contains(todayDdmm) && !appendedToday) {
                            textBuilder.append(fontColorTag);
                            textBuilder.append(resources.getString(R.string.notification_today));
                            textBuilder.append(fontClosingTag);
                            appendedToday = true;
                        }

                        step = "11";

                        if (birthdayDdmm.contains(tomorrowDdmm) && !appendedTomorrow) {
                            // The blank line only separates the tomorrow heading from earlier
                            // content; with no rows for that day it starts the text with no
                            // leading breaks.
                            if (textBuilder.length() > 0)
                                textBuilder.append("<br><br>");

                            textBuilder.append(fontColorTag);
                            textBuilder.append(resources.getString(R.string.notification_tomorrow));
                            textBuilder.append(fontClosingTag);
                            appendedTomorrow = true;
                        }

                        step = "12";

                        // Each entry goes on its own line, e.g. a highlighted "31.12.1990"
                        // followed by the name and its age suffix.
                        if (textBuilder.length() > 0)
                            textBuilder.append("<br>");

                        textBuilder.append(fontColorTag);
                        textBuilder.append(birthdayDdmm);

                        step = "13";

                        if (birthYear > 0) {
                            textBuilder.append(".");
                            textBuilder.append(birthYear);
                        }

                        step = "14";
                        textBuilder.append(fontClosingTag);
                        textBuilder.append(" ");
                        textBuilder.append(birthdayName);

                        // The loop only ends through the break below, so the text is converted and
                        // set once, after the last row has been appended.
                        if (cursorBirthday.moveToNext()) {
                        } else {
                            step = "15";

                            if (textBuilder.length() > 0) {
                                Spanned birthdayText;

                                // Nougat and later use the flag overload; older versions only have
                                // the single-argument fromHtml.
                                if (Utils.isNougat())
                                    birthdayText = Html.fromHtml(textBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
                                else {
                                    step = "16";
                                    birthdayText = Html.fromHtml(textBuilder.toString());
                                }

                                step = "17";
                                notificationText.setText(birthdayText);
                            }

                            break;
                        }
                    } while (true);
                }

                step = "18";
                cursorBirthday.close();

                step = "19";
                // With the spinner hidden it keeps its first position, so in birthday mode onClick
                // only finishes the activity.
                rootView.findViewById(R.id.notification_defer_title).setVisibility(View.GONE);
                rootView.findViewById(R.id.notification_defer_value).setVisibility(View.GONE);

                step = "20";
                notificationTitle.setText(resources.getString(R.string.notification_birthday));
            } else {
                step = "21";
                // Looks the row up by the id from the extras; with no match, for example id 0 when
                // extras were missing, the title and text keep their layout values.
                Cursor cursorMention = database.query("mention_all",
                        new String[]{"name", "comment"},
                        "_id = ?",
                        new String[]{String.valueOf(notificationId)},
                        null, null, null);

                step = "22";
                if (cursorMention.moveToFirst()) {
                    step = "23";
                    String mentionName = cursorMention.getString(0),
                            mentionComment = cursorMention.getString(1);

                    step = "24";
                    notificationTitle.setText(mentionName);
                    notificationText.setText(mentionComment);
                } else {
                    step = "22";
                }

                cursorMention.close();
            }

            step = "25";
            // Runs in both modes, so the spinner always has the defer list even when hidden.
            ArrayAdapter<CharSequence> deferAdapter = ArrayAdapter.createFromResource(context,
                    R.array.defer_list,
                    android.R.layout.simple_spinner_item);

            step = "26";
            deferAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            step = "27";
            deferSpinner.setAdapter(deferAdapter);
            step = "28";

            // Position 0 labels the button as a plain close and any other position as
            // defer-and-close; the spinner's initial selection also triggers this, setting the
            // label on first layout.
            deferSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0)
                                closeButton.setText(resources.getString(R.string.dialog_button_close));
                            else
                                closeButton.setText(resources.getString(R.string.dialog_button_defer_close));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );

            // Attached last, so a failure in any earlier step leaves the button without a handler.
            closeButton.setOnClickListener(this);

        } catch (Exception error) {
            logger.sendErrorReport(tag, step, error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the view's context is cast to Activity, so the fragment assumes
        // it is hosted directly by an activity.
        rootView = inflater.inflate(R.layout.fragment_notification, null);
        context = rootView.getContext();
        activity = (Activity) context;

        // A fixed tag is used here because the prefix is not loaded yet.
        String tag = "019", step = "";

        try {
            step = "1";
            stringTable = new SignedStringDecoder(context);
            logger = new AppHelper(context);
            resources = getResources();
            step = "2";
            // Must be set before loadNotification so the tags built there carry the prefix.
            tagPrefix = stringTable.getString(174);

            step = "3";
            loadNotification();
        } catch (Exception error) {
            logger.sendErrorReport(tag, step, error);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        String tag = tagPrefix + stringTable.getString(7), step = "";

        try {
            step = "1";
            stringTable.getString(115);
            stringTable.getString(3);

            step = "2";
            switch (view.getId()) {
                case R.id.card_button_close:
                    step = "2.1";
                    // Position 0 means close without deferring; higher positions pick an offset
                    // from the switch below.
                    int selectItem = deferSpinner.getSelectedItemPosition();

                    if (selectItem > 0) {
                        Long currentTime = System.currentTimeMillis();

                        // Offsets are milliseconds added to the current time: position 1 adds
                        // 300000 ms (5 minutes), 7 adds 3600000 ms (1 hour), 13 adds 86400000 ms
                        // (1 day) and 15 adds 432000000 ms (5 days). A position above 15 adds
                        // nothing, so the new time is now.
                        switch (selectItem) {
                            case 1:
                                currentTime += 300000;
                                break;
                            case 2:
                                currentTime += 600000;
                                break;
                            case 3:
                                currentTime += 1200000;
                                break;
                            case 4:
                                currentTime += 1800000;
                                break;
                            case 5:
                                currentTime += 2400000;
                                break;
                            case 6:
                                currentTime += 3000000;
                                break;
                            case 7:
                                currentTime += 3600000;
                                break;
                            case 8:
                                currentTime += 10800000;
                                break;
                            case 9:
                                currentTime += 18000000;
                                break;
                            case 10:
                                currentTime += 28800000;
                                break;
                            case 11:
                                currentTime += 36000000;
                                break;
                            case 12:
                                currentTime += 54000000;
                                break;
                            case 13:
                                currentTime += 86400000;
                                break;
                            case 14:
                                currentTime += 259200000;
                                break;
                            case 15:
                                currentTime += 432000000;
                                break;
                        }

                        step = "2.2";
                        // Used only for the toast text; the database gets the raw millisecond
                        // value.
                        String formatDate = Utils.formatDate("dd.MM.yyyy HH:mm:ss", currentTime);

                        step = "2.3";
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("update_tim", currentTime);

                        step = "2.4";
                        // Writes the new time into the row shown in mention mode, keyed by the id
                        // read from the extras.
                        database.update("mention_all",
                                updateValues,
                                "_id = ?",
                                new String[]{String.valueOf(notificationId)});

                        Toast.makeText(context, String.format(resources.getString(R.string.notification_defer_time), formatDate), Toast.LENGTH_LONG).show();

                        step = "2.5";
                        // Only reached when a deferral was written; a plain close skips it.
                        this.logger.startSettingsService();
                    }

                    step = "2.6";
                    // Runs for every position, so the screen closes whether or not a deferral was
                    // stored.
                    activity.finish();
            }
        } catch (Exception error) {
            logger.sendErrorReport(tag, step, error);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the database opened in loadNotification before its helper.
        database.close();
        dbHelper.close();
    }
}
