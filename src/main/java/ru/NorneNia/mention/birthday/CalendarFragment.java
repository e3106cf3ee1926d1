/*
 * Shows a date or date-time picker screen and returns the chosen value to the calling activity as
 * text. onCreateView sets up the helpers and calls initViews, which reads the starting value and
 * mode from the activity's intent, fills the day, month, year, hour and minute fields and sets the
 * CalendarView. Tapping a field calls onClick, which hides the calendar and has populateList fill
 * the RecyclerView with choices; a tap on a choice comes back through onPositionSelected. Every
 * path stores its result in the shared selected* fields and rebuilds selectedValue with
 * formatSelection, which the select button sends back with RESULT_OK.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.adapter.SelectValueAdapter;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.model.NamedValue;
import ru.NorneNia.mention.util.Utils;

public class CalendarFragment extends android.support.v4.app.Fragment implements View.OnClickListener, MenuListener {

    /**
     * Inflated once in onCreateView; every view lookup and the resizing in initViews go through
     * it.
     */
    private View rootView;
    private Context context;
    private Activity activity;
    private TextView dayView, monthView, yearView, hourView, minuteView;
    private CalendarView calendarView;
    /**
     * The current selection shared by all handlers. After initViews the month is one-based (1 to
     * 12), unlike java.util.Calendar and CalendarView, which use 0 to 11.
     */
    private int selectedDay, selectedMonth, selectedYear, selectedHour, selectedMinute;
    private String selectedValue;
    /**
     * Codes shared by two fields: pickerMode uses all four to say which list is open, and mode
     * compares against modeYear to mean the time-only screen.
     */
    private final int modeMonth = 1;
    private final int modeYear = 2;
    private final int modeHour = 3;
    private final int modeMinute = 4;
    /**
     * Set by onClick and read by populateList and onPositionSelected, so a list tap is always read
     * against the list that onClick built.
     */
    private int pickerMode;
    private String[] monthNames;
    /**
     * Read from the intent in initViews: 0 shows the date only, any positive value adds hour and
     * minute, and a value equal to modeYear hides the date and shows time only.
     */
    private int mode = 0;
    /**
     * Placed between the date and the time in selectedValue and in front of the hour text;
     * initViews sets it to empty for the time-only screen, so the result there starts with the
     * hour.
     */
    private String separator = " ";
    private SignedStringDecoder strings;
    private AppHelper logger;
    /**
     * Prefix for the error-report tags built in each method; it is set in onCreateView, so every
     * method here relies on onCreateView having run first.
     */
    private String tag = "";
    SelectValueAdapter adapter;
    NamedValue selectedItem;
    /**
     * Index that populateList scrolls to once the adapter and layout manager are attached.
     */
    private int scrollPosition = 0;
    /**
     * Replaced with a new list on each populateList call; onPositionSelected indexes into it, so a
     * tapped position must match the list currently shown.
     */
    private List<NamedValue> items = new ArrayList<>();
    private RecyclerView listView;

    /**
     * Creates the helpers before initViews, because initViews and every handler use strings,
     * logger and tag. A failure is reported with the marker of the step reached, and the view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // No parent is passed, so the root gets no layout params from a container; initViews sets
        // its size itself.
        rootView = inflater.inflate(R.layout.fragment_calendar, null);
        context = rootView.getContext();
        activity = (Activity) context;
        // Step marker sent with an error report so the failing step can be located; the same
        // pattern is used in every method below.
        String mark = "";

        try {
            mark = "1";
            strings = new SignedStringDecoder(context);
            logger = new AppHelper(context);
            mark = "2";
            tag = strings.getString(140);
            mark = "3";
            initViews();
        } catch (Exception e) {
            logger.sendErrorReport("010", mark, e);
        }

        return rootView;
    }

    /**
     * Runs once from onCreateView. Reads the start value and mode from the intent, finds the
     * views, sizes the root, sets the calendar and the text fields, copies the values into the
     * selected* fields, and attaches click listeners last. Each stage sits in its own try block,
     * so an exception reports the current marker and skips everything after it, including the
     * listener setup.
     */
    private void initViews() {
        String mark = "";
        String tagMethod = tag + strings.getString(116);
        mark = "1";

        try {
            // Intent extra keys: a string holding the start value and an int holding the mode.
            String intentStrKey = strings.getString(141);
            String intentIntKey = strings.getString(3);
            String dateSelected = "";
            int selectYear = 0, selectMonth = 0, selectDay = 0;
            int selectHour = 0, selectMinute = 0;
            mark = "2";

            try {
                // With no extras the start value stays empty and mode stays 0, so the screen falls
                // back to today's date without time fields.
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null) {
                    dateSelected = bundle.getString(intentStrKey);
                    mode = bundle.getInt(intentIntKey, 0);
                }

            } catch (Exception e) {
                logger.sendErrorReport(tagMethod, mark, e);
                return;
            }

            mark = "3";

            try {
                TextView titleView = rootView.findViewById(R.id.calendar_title);
                dayView = rootView.findViewById(R.id.calendar_dd_value);
                monthView = rootView.findViewById(R.id.calendar_mm_value);
                yearView = rootView.findViewById(R.id.calendar_yyyy_value);
                LinearLayout layDate = rootView.findViewById(R.id.block_date_value);
                LinearLayout layTime = rootView.findViewById(R.id.block_time_value);
                hourView = rootView.findViewById(R.id.calendar_hh_value);
                minuteView = rootView.findViewById(R.id.calendar_mi_value);
                Button selectButton = rootView.findViewById(R.id.card_button_select);
                listView = rootView.findViewById(R.id.recycler_list);
                calendarView = rootView.findViewById(R.id.calendar_view);
                mark = "3.1";

                try {
                    // Month names for the month list in populateList, in the same order as the
                    // one-based month numbers (position 0 is month 1).
                    monthNames = getResources().getStringArray(R.array.mm_array);
                    mark = "4";

                    try {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // The size is based on the shorter screen side. For a 1080 by 1920 screen
                        // the side is 1080, giving 864 by 1350 pixels; the time-only branch below
                        // uses 0.6 and 0.9, giving 648 by 972.
                        double sideSize = Math.min(metrics.widthPixels, metrics.heightPixels);
                        int lp_wit = (int) Math.round(sideSize * 0.8);
                        int lp_len = (int) Math.round(sideSize * 1.25);
                        LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(lp_wit, lp_len);
                        rootView.setLayoutParams(lpt);
                        mark = "5";

                        try {
                            // Weeks in the calendar grid start on Monday and week numbers are
                            // hidden.
                            calendarView.setShowWeekNumber(false);
                            calendarView.setFirstDayOfWeek(Calendar.MONDAY);
                            mark = "7";

                            try {
                                // Date-only mode hides the time row; the time-only branch below
                                // hides the date row and the calendar instead.
                                if (mode == 0) {
                                    layTime.setVisibility(View.GONE);
                                }
                                mark = "8";
                                if (mode == modeYear) {
                                    mark = "8.1";

                                    try {
                                        layDate.setVisibility(View.GONE);
                                        calendarView.setVisibility(View.GONE);
                                        mark = "8.2";
                                        lp_wit = (int) Math.round(sideSize * 0.6);
                                        lp_len = (int) Math.round(sideSize * 0.9);
                                        lpt = new LinearLayout.LayoutParams(lp_wit, lp_len);
                                        rootView.setLayoutParams(lpt);
                                        mark = "8.3";

                                        try {
                                            titleView.setText(getString(R.string.dialog_calendar_time_title));
                                            // No space before the hour, so the time-only result
                                            // reads like 09:07 rather than with a leading space.
                                            separator = "";
                                        } catch (Exception e) {
                                            logger.sendErrorReport(tagMethod, mark, e);
                                            return;
                                        }

                                    } catch (Exception e) {
                                        logger.sendErrorReport(tagMethod, mark, e);
                                        return;
                                    }

                                } else {
                                    mark = "8";
                                }

                                mark = "9 " + dateSelected;
                                Calendar calendar;
                                // The start value is read by fixed positions as dd.MM.yyyy, then
                                // HH at 11 to 12 and mm at 14 to 15. For example 05.03.2021 14:30
                                // gives day 5, month 2 (zero-based), year 2021, hour 14 and minute
                                // 30. A non-numeric part throws and is reported by the enclosing
                                // catch.
                                if (Utils.hasText(dateSelected)) {
                                    selectDay = Integer.valueOf(dateSelected.substring(0, 2));
                                    mark = "9.1 " + dateSelected;
                                    selectMonth = Integer.valueOf(dateSelected.substring(3, 5)) - 1;
                                    mark = "9.2 " + dateSelected;
                                    selectYear = Integer.valueOf(dateSelected.substring(6, 10));
                                    mark = "9.3 " + dateSelected;

                                    if (mode > 0 && dateSelected.length() >= 14) {
                                        selectHour = Integer.valueOf(dateSelected.substring(11, 13));
                                        selectMinute = Integer.valueOf(dateSelected.substring(14, 16));
                                    }

                                } else {
                                    mark = "9.4";
                                    // With no start value, today's date and the current hour and
                                    // minute are used.
                                    calendar = Calendar.getInstance();
                                    mark = "9.5";
                                    selectDay = calendar.get(Calendar.DAY_OF_MONTH);
                                    mark = "9.6";
                                    selectMonth = calendar.get(Calendar.MONTH);
                                    mark = "9.7";
                                    selectYear = calendar.get(Calendar.YEAR);
                                    mark = "9.8";
                                    selectHour = calendar.get(Calendar.HOUR_OF_DAY);
                                    mark = "9.9";
                                    selectMinute = calendar.get(Calendar.MINUTE);
                                }

                                mark = "7.1";
                                // Out-of-range year falls back to the first of January 2019
                                if (selectYear <= 1900 | selectYear >= 2100) {
                                    selectYear = 2019;
                                    selectDay = 1;
                                    selectMonth = 0;
                                }

                                mark = "10";
                                // A fresh Calendar keeps the current time of day and takes only
                                // the zero-based month and the day from the selection;
                                // CalendarView.setDate takes epoch milliseconds.
                                calendar = Calendar.getInstance();
                                calendar.set(selectYear, selectMonth, selectDay);
                                // Set before the listener is attached on the next step, so this
                                // initial date does not go through dateChangeListener.
                                calendarView.setDate(calendar.getTimeInMillis());
                                mark = "11";

                                try {
                                    calendarView.setOnDateChangeListener(dateChangeListener);
                                    mark = "12";
                                    String str = "";
                                    if (selectDay < 10) {
                                        str = "0";
                                    }
                                    str += selectDay;
                                    dayView.setText(str);
                                    // From here on the month is one-based, as the display code and
                                    // the selected* fields expect; for example March goes from 2
                                    // to 3.
                                    selectMonth++;
                                    mark = "13";

                                    // Date-only mode shows the month by name, while date-time and
                                    // time-only modes show it in dotted form, as in .03.
                                    if (mode == 0) {
                                        str = logger.getMonthName(selectMonth);
                                        monthView.setText(str);
                                    }

                                    yearView.setText(String.valueOf(selectYear));
                                    mark = "14";

                                    if (selectMonth < 10) {
                                        mark = "15";
                                        if (mode > 0) {
                                            str = ".0" + selectMonth + ".";
                                            monthView.setText(str);
                                        }

                                    } else {
                                        mark = "16";
                                        if (mode > 0) {
                                            str = "." + selectMonth + ".";
                                            monthView.setText(str);
                                        }
                                    }

                                    mark = "17";
                                    if (mode > 0) {
                                        mark = "17.1";
                                        str = "";
                                        if (selectHour < 10) {
                                            str = "0";
                                        }
                                        str += selectHour;
                                        hourView.setText(str);
                                        mark = "17.2";
                                        str = "";
                                        if (selectMinute < 10) {
                                            str = "0";
                                        }
                                        str += selectMinute;
                                        minuteView.setText(str);
                                    }

                                    mark = "20";

                                    try {
                                        selectedDay = selectDay;
                                        selectedMonth = selectMonth;
                                        selectedYear = selectYear;
                                        selectedHour = selectHour;
                                        selectedMinute = selectMinute;
                                        mark = "21";
                                        formatSelection(selectedDay, selectedMonth, selectedYear,
                                                selectedHour, selectedMinute);
                                        mark = "22";

                                        // On the time-only screen the hour list opens at once, so
                                        // the user starts by choosing the hour.
                                        if (mode == modeYear) {
                                            onClick(hourView);
                                        }

                                        mark = "11";
                                        // Attached last, so taps arrive only after the selected*
                                        // fields and selectedValue have been filled.
                                        selectButton.setOnClickListener(this);
                                        monthView.setOnClickListener(this);
                                        yearView.setOnClickListener(this);
                                        hourView.setOnClickListener(this);
                                        minuteView.setOnClickListener(this);

                                    } catch (Exception e) {
                                        logger.sendErrorReport(tagMethod, mark, e);
                                    }

                                } catch (Exception e) {
                                    logger.sendErrorReport(tagMethod, mark, e);
                                }

                            } catch (Exception e) {
                                logger.sendErrorReport(tagMethod, mark, e);
                            }

                        } catch (Exception e) {
                            logger.sendErrorReport(tagMethod, mark, e);
                        }

                    } catch (Exception e) {
                        logger.sendErrorReport(tagMethod, mark, e);
                    }

                } catch (Exception e) {
                    logger.sendErrorReport(tagMethod, mark, e);
                }

            } catch (Exception e) {
                logger.sendErrorReport(tagMethod, mark, e);
            }

        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Highlights a field or clears its highlight. When true, the current text is wrapped in the
     * font tags from Utils and shown as HTML; when false, the text is set again from its plain
     * string, which drops any styling.
     */
    private void setFormattedText(TextView view, boolean value) {
        String mark = "";
        String tagMethod = tag + strings.getString(142);
        mark = "1";

        try {
            // The opening tag comes from the app's settings through context, and the closing tag
            // matches it.
            String before = Utils.getSelectedFontTag(context);
            String end = Utils.closingFontTag();
            String str = view.getText().toString();
            mark = "2";

            if (value) {
                Spanned result;

                // The two-argument Html.fromHtml exists only from Android 7.0 (API 24); the
                // one-argument form is used on older versions.
                if (Utils.isNougat()) {
                    result = Html.fromHtml(before + str + end, Html.FROM_HTML_MODE_LEGACY);
                    mark = "2";

                } else {
                    mark = "3";
                    result = Html.fromHtml(before + str + end);
                }

                mark = "4";
                view.setText(result);

            } else {
                // getText().toString() has no spans, so setting it again clears the highlight and
                // keeps the words.
                view.setText(str);
            }

        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Runs when the user taps a day in the CalendarView. It stores the new date, redraws the date
     * fields and rebuilds selectedValue, while the stored hour and minute stay as they are.
     */
    private CalendarView.OnDateChangeListener dateChangeListener = new CalendarView.OnDateChangeListener() {
        @Override
        public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
            String mark = "";
            String tagMethod = tag + strings.getString(143);
            mark = "1";

            try {
                selectedYear = year;
                // CalendarView reports a zero-based month; adding 1 keeps selectedMonth one-based,
                // as the rest of the class expects.
                selectedMonth = month + 1;
                selectedDay = day;
                mark = "2";
                String str = "";

                if (selectedDay < 10) {
                    str = "0";
                }

                str += selectedDay;
                dayView.setText(str);
                mark = "3";

                if (mode == 0) {
                    str = logger.getMonthName(selectedMonth);
                    mark = "3.1";
                    monthView.setText(str);
                    mark = "3.1";
                }

                mark = "3.2";
                yearView.setText(String.valueOf(selectedYear));
                mark = "4";

                if (selectedMonth < 10) {
                    if (mode > 0) {
                        str = ".0" + selectedMonth + ".";
                        monthView.setText(str);
                    }

                } else {
                    mark = "6";
                    if (mode > 0) {
                        str = "." + selectedMonth + ".";
                        monthView.setText(str);
                    }

                    mark = "6";
                }

                mark = "7";
                if (mode > 0) {
                    mark = "8";
                    // The hour text here starts with separator, so in date-time mode it gets a
                    // leading space, such as " 09".
                    str = separator;

                    if (selectedHour < 10) {
                        str += "0";
                    }

                    str += selectedHour;
                    hourView.setText(str);
                    mark = "9";
                    str = "";

                    if (selectedMinute < 10) {
                        str += "0";
                    }

                    str += selectedMinute;
                    minuteView.setText(str);
                }

                mark = "10";
                formatSelection(selectedDay, selectedMonth, selectedYear,
                        selectedHour, selectedMinute);

            } catch (Exception e) {
                logger.sendErrorReport(tagMethod, mark, e);
            }
        }
    };

    /**
     * Builds selectedValue, the text returned by the select button, from a one-based month. Day 5,
     * month 3, year 2021, hour 9 and minute 7 give 05.03.2021 in mode 0, 05.03.2021 09:07 in
     * date-time mode, and 09:07 in time-only mode, where separator is empty.
     */
    private void formatSelection(int day, int month, int year, int hour, int minute) {
        String mark = "";
        String tagMethod = tag + strings.getString(144);
        mark = "1";

        try {
            // Day and month are padded to two digits; the year is written as it is.
            selectedValue = day < 10 ? "0" + day : "" + day;
            mark = "2";
            selectedValue = month < 10 ? selectedValue + ".0" + month + "." + year
                    : selectedValue + "." + month + "." + year;
            mark = "3";

            if (mode > 0) {
                mark = "4";
                // Time-only mode drops the date part
                if (mode == modeYear) {
                    selectedValue = "";
                }

                // Hour and minute are padded to two digits and joined with a colon after
                // separator.
                selectedValue = hour < 10 ? selectedValue + separator + "0" + hour
                        : selectedValue + separator + hour;
                mark = "5";
                selectedValue = minute < 10 ? selectedValue + ":0" + minute
                        : selectedValue + ":" + minute;
            }

        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Handles taps on the month, year, hour and minute fields and on the select button. A field
     * tap clears every highlight, hides the calendar, records which list to show in pickerMode and
     * builds that list with populateList. It is also called directly from initViews and
     * onPositionSelected to open the hour or minute list on the time-only screen.
     */
    @Override
    public void onClick(View view) {
        String mark = "";
        String tagMethod = tag + strings.getString(7);
        mark = "1";

        try {
            String intentKey = strings.getString(125);
            mark = "1.1";
            // All highlights are cleared first, so only the field whose list is about to open gets
            // highlighted again in populateList.
            setFormattedText(monthView, false);
            setFormattedText(yearView, false);
            setFormattedText(hourView, false);
            setFormattedText(minuteView, false);
            mark = "2";

            // Cases compare view ids, so any view with an id not listed here returns without
            // changes.
            switch (view.getId()) {
                case R.id.calendar_mm_value:
                    mark = "3.1";
                    calendarView.setVisibility(View.GONE);
                    mark = "3.2";
                    pickerMode = modeMonth;
                    break;

                case R.id.calendar_yyyy_value:
                    mark = "4.1";
                    calendarView.setVisibility(View.GONE);
                    mark = "4.2";
                    pickerMode = modeYear;
                    break;

                case R.id.calendar_hh_value:
                    mark = "5.1";
                    calendarView.setVisibility(View.GONE);
                    mark = "5.2";
                    pickerMode = modeHour;
                    break;

                case R.id.calendar_mi_value:
                    mark = "6.1";
                    calendarView.setVisibility(View.GONE);
                    mark = "6.2";
                    pickerMode = modeMinute;
                    break;

                // Returns selectedValue to the calling activity under the result key and closes
                // it. This case has no break, so it runs on into default and returns, and
                // populateList is not called.
                case R.id.card_button_select:
                    mark = "2.1";
                    Intent intent = new Intent();
                    intent.putExtra(intentKey, selectedValue);
                    mark = "2.2";
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                default:
                    return;
            }

            // Reached only from the four field cases, after pickerMode has been set.
            populateList();

        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Fills a new items list for the current pickerMode, highlights the matching field, attaches a
     * new adapter and layout manager, and scrolls to scrollPosition. Each entry's count is its
     * one-based position and its name is the text shown and later read back by onPositionSelected.
     */
    private void populateList() {
        String mark = "";
        String tagMethod = tag + strings.getString(40);
        // A new list replaces the old one, so the adapter made below and onPositionSelected both
        // work on the same new list.
        items = new ArrayList<>();
        mark = "1";

        try {
            scrollPosition = 0;

            switch (pickerMode) {
                case modeMonth:
                    mark = "2.1";
                    // selectedMonth is one-based, so March (3) scrolls to index 2, the third name
                    // in monthNames.
                    scrollPosition = selectedMonth - 1;
                    mark = "2.2";

                    mark = "2.3";
                    // One entry per name in monthNames, in order, so a tap at position p means
                    // month p + 1.
                    for (int i = 0; i < monthNames.length; i++) {
                        NamedValue namedValue = new NamedValue();
                        namedValue.setCount(i + 1);
                        namedValue.setName(monthNames[i]);
                        mark = "2.4";
                        items.add(namedValue);
                        mark = "2.4";
                    }

                    mark = "2.5";
                    setFormattedText(monthView, true);
                    break;

                case modeYear:
                    mark = "3.1";

                    // Twenty years, from ten before the selected year up to nine after it. For
                    // 2020 that gives 2010 to 2029 with counts 1 to 20.
                    int i = selectedYear - 10;
                    for (int j = 1; i < selectedYear + 10; j++) {
                        mark = "3.2";
                        NamedValue namedValue = new NamedValue();
                        namedValue.setCount(j);
                        namedValue.setName(String.valueOf(i));
                        mark = "3.3";
                        items.add(namedValue);
                        mark = "3.4";

                        // Adds one for each year below selectedYear + 3, thirteen in all, so the
                        // list scrolls to index 13; for 2020 that is 2023.
                        if (i < selectedYear + 3) {
                            scrollPosition++;
                        }

                        i++;
                    }

                    mark = "3.5";
                    setFormattedText(yearView, true);
                    break;

                case modeHour:
                    mark = "4.1";

                    // 24 entries named 00 to 23, so an entry's index equals its hour.
                    for (int k = 0; k < 24; k++) {
                        mark = "4.2";
                        NamedValue namedValue = new NamedValue();
                        namedValue.setCount(k + 1);
                        namedValue.setName(k < 10 ? "0" + String.valueOf(k) : String.valueOf(k));
                        mark = "4.3";
                        items.add(namedValue);
                        mark = "4.4";

                        // The selected hour's index becomes the scroll target; the minute list
                        // below works the same way for 60 entries, 00 to 59.
                        if (k == selectedHour) {
                            scrollPosition = k;
                        }
                    }

                    mark = "4.5";
                    setFormattedText(hourView, true);
                    break;

                case modeMinute:
                    mark = "5.1";

                    for (int m = 0; m < 60; m++) {
                        mark = "5.2";
                        NamedValue namedValue = new NamedValue();
                        namedValue.setCount(m + 1);
                        namedValue.setName(m < 10 ? "0" + String.valueOf(m) : String.valueOf(m));
                        mark = "5.3";
                        items.add(namedValue);
                        mark = "5.4";

                        if (m == selectedMinute) {
                            scrollPosition = m;
                        }
                    }

                    mark = "5.5";
                    setFormattedText(minuteView, true);
                    break;
            }

            mark = "6";
            listView.setVisibility(View.VISIBLE);
            // The fragment is passed as the listener, so taps on an entry come back through
            // onPositionSelected with the entry's index in items.
            adapter = new SelectValueAdapter(items, this, logger, strings);
            LinearLayoutManager llmng = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            mark = "7";
            listView.setAdapter(adapter);
            mark = "8";
            mark = "9";
            listView.setLayoutManager(llmng);
            mark = "10";
            listView.setItemAnimator(itemAnimator);

            // Runs after the layout manager is attached, so the scroll is done by the manager that
            // shows the list; an offset of 0 puts the entry at the top.
            llmng.scrollToPositionWithOffset(scrollPosition, 0);

        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Applies a tap on a list entry. It works on local copies of the selection, changes only the
     * part matching pickerMode, keeps the day valid for the new month and year, moves the calendar
     * there, closes the list, then writes the copies back and rebuilds selectedValue.
     */
    @Override
    public void onPositionSelected(int position) {
        String mark = "";
        String tagMethod = tag + strings.getString(128);

        try {
            mark = "1";
            // Used only to find the length of the new month and to build the date for the
            // CalendarView.
            Calendar calendar = Calendar.getInstance();
            int day = selectedDay;
            int month = selectedMonth;
            int year = selectedYear;
            int hour = selectedHour;
            int minute = selectedMinute;
            mark = "2";
            // The entry's name is the value itself for year, hour and minute, and is parsed as a
            // number below.
            selectedItem = items.get(position);
            String str = selectedItem.getName();
            mark = "2.1";
            // Highlights are cleared here because the list is about to close or, on the time-only
            // screen, be replaced by the other list.
            setFormattedText(monthView, false);
            setFormattedText(yearView, false);
            setFormattedText(hourView, false);
            setFormattedText(minuteView, false);
            mark = "3";

            switch (pickerMode) {
                case modeMonth:
                    // Month names are listed in calendar order, so position 0 gives month 1.
                    month = position + 1;
                    str = logger.getMonthName(month);
                    // Date-time mode shows the month as ".MM.", as everywhere else in this mode.
                    monthView.setText(mode > 0 ? (month < 10 ? ".0" : ".") + month + "." : str);
                    break;

                case modeYear:
                    // The year list contains numbers only, so parsing its name gives the year.
                    year = Integer.valueOf(str);
                    yearView.setText(str);
                    break;

                case modeHour:
                    hour = Integer.valueOf(str);
                    break;

                case modeMinute:
                    minute = Integer.valueOf(str);
                    break;
            }

            mark = "4";
            // Calendar takes a zero-based month, and the stored month is one-based. A day past the
            // end of the chosen month, such as 31 in April, becomes that month's last day.
            calendar.set(year, month - 1, 1);
            day = Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayView.setText((day < 10 ? "0" : "") + day);
            calendar.set(year, month - 1, day);
            calendarView.setDate(calendar.getTimeInMillis());
            mark = "5";
            // The list closes after every tap; only the time-only screen opens another list, in
            // the switch below.
            listView.setVisibility(View.GONE);

            // Date screens go back to the calendar, while the time-only screen has no calendar to
            // show.
            if (mode != modeYear) {
                mark = "5.1";
                calendarView.setVisibility(View.VISIBLE);

            } else {
                mark = "5.2";
                // Time-only mode switches straight between the hour and minute lists
                switch (pickerMode) {
                    case modeHour:
                        onClick(minuteView);
                        break;
                    case modeMinute:
                        onClick(hourView);
                        break;
                }
            }

            mark = "6";
            // Written back only after the onClick call above, so the minute or hour list built
            // there scrolls to the value stored before this tap.
            selectedDay = day;
            selectedMonth = month;
            selectedYear = year;
            selectedHour = hour;
            selectedMinute = minute;
            mark = "7";
            // Hour text starts with separator, as in dateChangeListener: a leading space in
            // date-time mode and none on the time-only screen.
            str = separator;

            if (mode > 0) {
                mark = "8";
                if (selectedHour < 10) {
                    str += "0";
                }

                str += selectedHour;
                hourView.setText(str);

                // setText drops the highlight, so it is added back to the field whose list is
                // open. pickerMode may have been changed by the onClick call above, so after an
                // hour tap on the time-only screen this highlights the minute field.
                if (pickerMode == modeHour) {
                    setFormattedText(hourView, true);
                }

                mark = "9";
                str = "";
                if (selectedMinute < 10) {
                    str += "0";
                }

                str += selectedMinute;
                minuteView.setText(str);

                if (pickerMode == modeMinute) {
                    setFormattedText(minuteView, true);
                }
            }

            // Rebuilt from the stored values, so the select button returns what is now on screen.
            mark = "11";
            formatSelection(selectedDay, selectedMonth, selectedYear,
                    selectedHour, selectedMinute);
        } catch (Exception e) {
            logger.sendErrorReport(tagMethod, mark, e);
        }
    }

    /**
     * Required by MenuListener; this screen has no menu actions, so nothing happens here.
     */
    @Override
    public void onMenuAction(MenuItem menuItem, int position) {
        // Here only to fulfill an interface contract
    }

    /**
     * Only calls the base method; all setup is done in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
