/*
 * Lets the user pick a set of days, either the entries of a day-name array in one row or the
 * numbers 1 to 31 in a grid, and returns the picked labels joined by a separator. populateDays
 * reads a mode and a saved value string from the activity intent, builds the table and marks the
 * cells whose labels appear in that string. Each cell's selection lives only in a view tag on its
 * block: onClick toggles that tag, and the save button later reads it back from every cell. The
 * result carries the joined labels and the mode read at start.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.Utils;

public class SelectDaysFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private Activity activity;
    private String logPrefix = "";
    private View rootView;
    private AppHelper errorLogger;
    private SignedStringDecoder stringTable;
    private Context context;
    private Resources resources;
    /**
     * Filled once by populateDays; its rows and cells are walked both to preselect saved days and
     * to collect the result.
     */
    private TableLayout daysTable;
    /**
     * 1 builds the single row from the day-name array; any other value, including 0 when the extra
     * is missing, builds the 1 to 31 grid. It is returned unchanged with the result.
     */
    private int mode = 0;
    /**
     * The same separator joins the selected labels in onClick and splits the saved string in
     * populateDays, so the two stay compatible.
     */
    private String separator = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Progress marker sent with any caught exception so the report shows which step failed.
        String step = "";
        rootView = inflater.inflate(R.layout.fragment_select_days, null);
        context = rootView.getContext();
        activity = (Activity) context;
        try {
            step = "1";
            stringTable = new SignedStringDecoder(context);
            errorLogger = new AppHelper(context);
            resources = getResources();
            step = "2";
            logPrefix = stringTable.getString(155);
            separator = resources.getString(R.string.mention_value_separator);
            step = "3";
            populateDays(inflater);
        } catch (Exception e) {
            errorLogger.sendErrorReport("007", step, e);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        String step = "";
        String logTag = logPrefix + stringTable.getString(7);
        String what = "";
        try {
            step = "1";
            String valKey = stringTable.getString(125);
            String modeKey = stringTable.getString(129);

            LinearLayout block;
            View elem;
            TextView day;
            boolean enabled;
            step = "2";
            switch (v.getId()) {

                case R.id.mention_button_saved:
                    step = "3.1";
                    StringBuilder values = new StringBuilder();
                    TableRow row = null;

                    step = "3.1";
                    // Cells are visited in table order, so the result lists days in display order,
                    // not click order; picking 15 and then 3 gives "3", separator, "15".
                    for (int i = 0; i < daysTable.getChildCount(); i++) {
                        row = (TableRow) daysTable.getChildAt(i);
                        step = "3.2";
                        for (int j = 0; j < row.getChildCount(); j++) {
                            step = "3.3";
                            elem = row.getChildAt(j);
                            day = (TextView) elem.findViewById(R.id.value_day);
                            block = (LinearLayout) elem.findViewById(R.id.block_value_day);
                            step = "3.4";
                            // A cell counts as selected only if its tag exists and parses to 1;
                            // cells that were never clicked have no tag and are skipped.
                            enabled = block.getTag(R.id.tag_block_value_enabled) != null && Integer.valueOf(block.getTag(R.id.tag_block_value_enabled).toString()) == 1;
                            step = "3.5";
                            if (enabled) {
                                // The separator goes only between values, never before the first;
                                // with nothing selected the result is an empty string.
                                if (values.length() > 0) {
                                    values.append(separator);
                                }
                                step = "3.6";
                                values.append(day.getText().toString());
                            }
                        }
                    }

                    step = "3.7";
                    what = values.toString();
                    Intent res_view = new Intent();
                    res_view.putExtra(valKey, what);
                    // The returned mode is the one read in populateDays, so the caller can tell
                    // which kind of list the labels belong to.
                    res_view.putExtra(modeKey, this.mode);
                    step = "3.8";
                    activity.setResult(Activity.RESULT_OK, res_view);
                    step = "3.9";
                    activity.finish();

                    break;

                case R.id.block_value_day:
                    step = "2.1";
                    // Clicking a day block flips its state: an unset or 0 tag becomes 1 with the
                    // highlight color, and 1 becomes 0 with a background of 0, which is fully
                    // transparent in Android's ARGB colors.
                    enabled = v.getTag(R.id.tag_block_value_enabled) != null && Integer.valueOf(v.getTag(R.id.tag_block_value_enabled).toString()) == 1;
                    step = "2.2";
                    if (!enabled) {
                        v.setTag(R.id.tag_block_value_enabled, 1);
                        v.setBackgroundColor(resources.getColor(R.color.color_200));
                    } else {
                        v.setTag(R.id.tag_block_value_enabled, 0);
                        v.setBackgroundColor(0);
                    }
                    break;
            }

        } catch (Exception e) {
            errorLogger.sendErrorReport(logTag, step, e);
        }
    }

    private void populateDays(LayoutInflater inflater) {

        String step = "";
        String logTag = logPrefix + stringTable.getString(269);
        try {
            step = "1";
            String modeKey = stringTable.getString(3);
            String valKey = stringTable.getString(125);
            //Значения из активити
            step = "2";
            String values = "";
            Bundle arguments = activity.getIntent().getExtras();
            if (arguments != null) {
                // Bundle.getInt returns 0 when the key is absent, which selects the month grid.
                this.mode = arguments.getInt(modeKey);
                // May be null if the extra is missing; the hasText check before the split handles
                // that case.
                values = arguments.getString(valKey);
            }
            //Базовые элементы
            step = "3";
            TextView title = (TextView) rootView.findViewById(R.id.select_title);
            daysTable = (TableLayout) rootView.findViewById(R.id.table_days);
            Button btn = (Button) rootView.findViewById(R.id.mention_button_saved);

            step = "4";
            if (this.mode == 1) {
                //Дни недели
                step = "5";
                title.setText(resources.getString(R.string.mention_date_day_title));
                step = "5.1";
                // Every array entry goes into one row, so the row is as wide as the array is long.
                String[] days = resources.getStringArray(R.array.Dni2);
                TableRow row = new TableRow(context);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View elem;
                LinearLayout block;
                TextView day;
                row.setLayoutParams(lp);
                int cnt = days.length;
                step = "5.2";
                for (int i = 0; i < cnt; i++) {
                    step = "5.3";
                    elem = inflater.inflate(R.layout.item_tablerow_select_day, null);
                    day = (TextView) elem.findViewById(R.id.value_day);
                    block = (LinearLayout) elem.findViewById(R.id.block_value_day);
                    step = "5.4";
                    day.setText(days[i]);
                    block.setOnClickListener(this);
                    row.addView(elem);
                }
                step = "5.5";
                daysTable.addView(row);
            } else {
                //Дни месяца
                step = "6";
                title.setText(resources.getString(R.string.mention_date_day_month_title));
                TableRow row;
                TableRow.LayoutParams lp;
                int day_cnt = 0;
                LinearLayout block;
                View elem;
                TextView day;
                step = "6";
                // Five rows of seven slots give 35 places for 31 days: rows one to four hold 1 to
                // 28 and the fifth holds 29, 30 and 31. The break ends only the inner loop, so the
                // short fifth row is still added.
                for (int i = 0; i < 5; i++) {
                    step = "6.1";
                    row = new TableRow(context);
                    lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(lp);
                    step = "6.2";
                    for (int j = 0; j < 7; j++) {
                        if ((day_cnt + 1) > 31) {
                            step = "6.3";
                            break;
                        }
                        day_cnt++;
                        step = "6.4";
                        elem = inflater.inflate(R.layout.item_tablerow_select_day, null);
                        day = (TextView) elem.findViewById(R.id.value_day);
                        block = (LinearLayout) elem.findViewById(R.id.block_value_day);
                        step = "6.5";
                        day.setText(String.valueOf(day_cnt));
                        step = "6.6";
                        block.setOnClickListener(this);
                        step = "6.7";
                        row.addView(elem);
                    }
                    step = "6.8";
                    daysTable.addView(row);
                }
            }

            //Выбранные значения
            step = "7";
            LinearLayout block;
            View elem;
            TextView day;
            TableRow row;
            String[] v_days;
            String what = "";
            if (Utils.hasText(values)) {
                // String.split treats the separator as a regular expression, and empty pieces are
                // skipped by the hasText check below.
                v_days = values.split(separator);
                step = "7.1";
                for (int i = 0; i < daysTable.getChildCount(); i++) {
                    row = (TableRow) daysTable.getChildAt(i);
                    step = "7.2";
                    for (int j = 0; j < row.getChildCount(); j++) {
                        step = "7.3";
                        elem = row.getChildAt(j);
                        day = (TextView) elem.findViewById(R.id.value_day);
                        block = (LinearLayout) elem.findViewById(R.id.block_value_day);
                        what = day.getText().toString();
                        step = "7.4";
                        // A saved entry must equal a cell's label exactly; the first match marks
                        // the cell and stops the scan, and entries that match no cell are ignored.
                        // Marking with tag 1 is what onClick checks, so preselected cells are
                        // returned unless the user toggles them off.
                        for (String s : v_days) {
                            step = "7.5";
                            if (Utils.hasText(s) && Utils.hasText(what)) {
                                if (s.equals(what)) {
                                    step = "7.6";
                                    block.setTag(R.id.tag_block_value_enabled, 1);
                                    block.setBackgroundColor(resources.getColor(R.color.color_200));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            step = "8";
            // Registered last, so if any earlier step throws, the save button is left without a
            // listener.
            btn.setOnClickListener(this);

        } catch (Exception e) {
            errorLogger.sendErrorReport(logTag, step, e);
        }
    }

}
