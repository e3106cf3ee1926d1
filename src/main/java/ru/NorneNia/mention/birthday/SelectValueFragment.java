/*
 * Shows a list of named values inside a host activity and returns the user's pick to that activity
 * as its result. onCreateView builds helpers and reads the list mode from the activity's intent.
 * Each onResume starts a background task that fills the list from a string array for that mode and
 * hands it to the RecyclerView adapter. A tapped row either ends the activity at once with the
 * row's name and index, or, in mode 10013, opens a dialog activity whose result onActivityResult
 * turns into formatted date values before ending the activity.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.adapter.SelectValueAdapter;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.model.NamedValue;
import ru.NorneNia.mention.util.Utils;

public class SelectValueFragment extends android.support.v4.app.Fragment implements MenuListener {
    /**
     * Replaced by every load. Each entry's count equals its position in the list, which
     * onPositionSelected relies on when it reads a row back.
     */
    private List<NamedValue> items = new ArrayList<>();
    private Resources resources;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SelectValueAdapter adapter;
    private Activity activity;
    private Context context;
    private AppHelper errorLogger;
    private SignedStringDecoder strings;
    private NamedValue selectedItem;
    /**
     * Index of the date kind picked in mode 10013. It is kept so onActivityResult can prefix the
     * values that come back from the dialog.
     */
    private int selectedType;
    private View rootView;
    /**
     * Taken from the host intent. It stays 0 when the extra is absent, and then loadValues matches
     * no case and the list stays empty.
     */
    private int mode = 0;
    private String logTag = "";
    /**
     * Cleared in onDestroyView so the background load and its completion skip work once the views
     * are gone.
     */
    private boolean active = true;

    public SelectValueFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // step records how far the method got and is sent with any exception to the error report,
        // as in every method here.
        String step = "";
        rootView = inflater.inflate(R.layout.fragment_select_value, null);
        context = rootView.getContext();
        // The cast requires the inflation context to be an Activity, since the fragment later sets
        // that activity's result and finishes it.
        activity = (Activity) context;
        try {
            step = "1";
            active = true;
            strings = new SignedStringDecoder(context);
            errorLogger = new AppHelper(context);
            resources = getResources();
            step = "2";
            logTag = strings.getString(127);
            step = "3";
            // Runs last because initViews uses strings, resources and rootView, which must be set
            // first.
            initViews();
        } catch (Exception e) {
            errorLogger.sendErrorReport("007", step, e);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = "1";
        String logInfo = logTag + strings.getString(58);
        try {
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            String paramValue;
            int paramPosition = 0;
            int paramSuccess = 0;
            String paramId;
            String paramList;
            String paramDateId;
            String valueSeparator;
            paramId = strings.getString(123);
            paramValue = strings.getString(125);
            paramList = strings.getString(129);
            paramDateId = resources.getString(R.string.mention_param_date_value_id);
            valueSeparator = resources.getString(R.string.mention_value_separator);
            step = "3";
            // A dialog that returns no intent leaves the activity open with no result set.
            if (data == null) return;
            Intent intentResult;
            String date = "";
            String dateList = "";
            String success = "";
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                date = bundle.getString(paramValue);
                // Read under the value key with "2" appended, defaulting to 0. Only the 10016
                // branch uses it.
                paramSuccess = bundle.getInt(paramValue + "2", 0);
                paramPosition = bundle.getInt(paramList);
            }
            // Cases fall through on purpose; each one checks its own request code again
            switch (requestCode) {
                case 10006:
                    step = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        // For example, with selectedType 0 and date d, the text "0:d" is put into
                        // the date id format.
                        dateList = String.format(paramDateId, (selectedType + ":" + date));
                        step = "4.2";
                        intentResult = new Intent();
                        intentResult.putExtra(paramValue, date);
                        intentResult.putExtra(paramId, dateList);
                        intentResult.putExtra(paramList, paramPosition);
                        step = "4.3";
                        activity.setResult(Activity.RESULT_OK, intentResult);
                        step = "4.4";
                        activity.finish();
                        // The break happens only on RESULT_OK. Otherwise control falls into the
                        // later cases, whose own request-code checks fail, so nothing more is
                        // done.
                        break;
                    }
                    step = "4";
                case 10014:
                    step = "5";
                    if (requestCode == 10014) {
                        step = "5.1";
                        if (resultCode == Activity.RESULT_OK) {
                            step = "5.2";
                            if (Utils.hasText(date)) {
                                step = "5.3";
                                // If the date holds days a and b joined by the separator, this
                                // builds two formatted pieces for "type:a" and "type:b", joined by
                                // the same separator.
                                String[] listDays = date.split(valueSeparator);
                                StringBuilder tempDate = new StringBuilder();
                                step = "5.4";
                                for (String day : listDays) {
                                    step = "5.5";
                                    if (tempDate.length() > 0) tempDate.append(valueSeparator);
                                    tempDate.append(String.format(resources.getString(R.string.mention_param_date_value_id), (selectedType + ":" + day)));
                                }
                                step = "5.6";
                                success = tempDate.toString();
                                step = "5.8";
                                // Only the shown text gets a space after each separator. The id
                                // list built above keeps the bare separator.
                                date = date.replace(valueSeparator, valueSeparator + " ");
                                intentResult = new Intent();
                                intentResult.putExtra(paramValue, date);
                                intentResult.putExtra(paramId, success);
                                intentResult.putExtra(paramList, paramPosition);
                                step = "8.9";
                                activity.setResult(Activity.RESULT_OK, intentResult);
                            }
                            step = "5.10";
                            // The activity finishes even when no date text came back, and in that
                            // case this branch sets no result.
                            activity.finish();
                        }
                    }
                    step = "6";
                case 10016:
                    if (requestCode == 10016) {
                        step = "6.1";
                        if (resultCode == Activity.RESULT_OK) {
                            // Empty date text returns without setting a result or finishing the
                            // activity.
                            if (!Utils.hasText(date)) return;
                            step = "6.2";
                            // For example, with selectedType 3 and paramSuccess 2, the text
                            // "3:<millis of the date>_2" is put into the date id format.
                            dateList = String.format(paramDateId, (selectedType + ":" + Utils.parseDateToMillis(date) + "_" + paramSuccess));
                            step = "6.3";
                            // paramSuccess picks the plural form and is also its format argument,
                            // so the shown text replaces the raw date.
                            date = resources.getQuantityString(R.plurals.count_every_day, paramSuccess, paramSuccess);
                            intentResult = new Intent();
                            intentResult.putExtra(paramValue, date);
                            intentResult.putExtra(paramId, dateList);
                            // Unlike the other two branches, this result carries no list position
                            // extra.
                            activity.setResult(Activity.RESULT_OK, intentResult);
                            step = "6.4";
                            activity.finish();
                        }
                    }
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
    }

    @Override
    public void onPositionSelected(int position) {
        String logInfo = logTag + strings.getString(128);
        String step = "";
        String statusValue, statusList, statusCount, statusType, statusMode;
        int count = 0;
        try {
            step = "1";
            // An out-of-range position throws here, and the catch reports it.
            selectedItem = items.get(position);
            statusValue = selectedItem.getName();
            count = selectedItem.getCount();
            step = "2";
            statusList = strings.getString(129);
            statusCount = strings.getString(125);
            statusType = strings.getString(115);
            statusMode = strings.getString(3);
            step = "3";
            if (mode == 10013) {
                // Each kind of date value is picked in its own dialog
                step = "4";
                // count is the row index set in loadValues, so selectedType is the row's position
                // in the date kind array.
                selectedType = count;
                // Row 0 opens dialog type 105 under request 10006, and row 3 opens type 112 under
                // 10016. Every other row opens type 110 under 10014 and passes its index as the
                // mode extra.
                if (selectedType == 0) {
                    step = "4.1";
                    Intent activityIntent = new Intent(context, ActivityDialogs.class);
                    activityIntent.putExtra(statusType, 105);
                    step = "4.2";
                    startActivityForResult(activityIntent, 10006);
                } else if (selectedType == 3) {
                    step = "4.3";
                    Intent activityIntent = new Intent(context, ActivityDialogs.class);
                    activityIntent.putExtra(statusType, 112);
                    step = "4.4";
                    startActivityForResult(activityIntent, 10016);
                } else {
                    step = "4.5";
                    Intent activityIntent = new Intent(context, ActivityDialogs.class);
                    activityIntent.putExtra(statusType, 110);
                    activityIntent.putExtra(statusMode, selectedType);
                    step = "4.6";
                    startActivityForResult(activityIntent, 10014);
                }
            } else {
                step = "5";
                Intent intentResult = new Intent();
                // The row's name goes under the value key and its index under the list key. For
                // example, in mode 10003 the third row returns its name and 2.
                intentResult.putExtra(statusCount, statusValue);
                intentResult.putExtra(statusList, count);
                step = "6";
                activity.setResult(Activity.RESULT_OK, intentResult);
                step = "7";
                activity.finish();
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        String step = "";
        String logInfo = logTag + strings.getString(98);
        try {
            step = "1";
            super.onResume();
            step = "2";
            // The list loads again each time the fragment resumes, including when it returns from
            // a dialog.
            startLoading();
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    private void setupRecyclerView(List<NamedValue> items) {
        String logInfo = logTag + strings.getString(131);
        String step = null;
        try {
            step = "1";
            // Each load gets a new adapter bound to the list it produced, with this fragment as
            // the listener for row taps.
            adapter = new SelectValueAdapter(items, this, errorLogger, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
            step = "2";
            recyclerView.setAdapter(adapter);
            step = "3";
            recyclerView.setLayoutManager(layoutManager);
            step = "4";
            recyclerView.setItemAnimator(itemAnimator);
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    private void initViews() {
        String logInfo = logTag + strings.getString(269);
        String step = "1";
        try {
            TextView listTitle;
            String statusMode = strings.getString(3);
            step = "2";
            // The mode comes from the host activity's intent, not from fragment arguments.
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                mode = bundle.getInt(statusMode);
            }
            step = "3";
            listTitle = (TextView) rootView.findViewById(R.id.list_title);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_list);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_list);
            step = "4";
            // Mode 10013 lists kinds of date values, mode 10003 lists months
            switch (mode) {
                case 10013:
                    listTitle.setText(resources.getString(R.string.mention_date_value_title));
                    break;
                case 10003:
                    listTitle.setText(resources.getString(R.string.dialog_select_months_title));
                    break;
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    private void startLoading() {
        String logInfo = logTag + strings.getString(130);
        String step = null;
        try {
            step = "2";
            // A new task is made on each call because an AsyncTask instance can be executed only
            // once.
            new LoadValuesTask().execute();
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
    }

    private List<NamedValue> loadValues() {
        String logInfo = logTag + strings.getString(40);
        String step = "";
        // The new list is assigned before the try, so a failure part-way still returns the rows
        // added so far.
        items = new ArrayList<>();
        try {
            String[] listMonths;
            String[] listDays;
            // After the view is destroyed this returns an empty list.
            if (active) {
                switch (mode) {
                    case 10013:
                        step = "2";
                        listDays = resources.getStringArray(R.array.date_value_list);
                        // Each row's count is its array index, and onPositionSelected reads that
                        // index back as selectedType.
                        for (int i = 0; i < listDays.length; i++) {
                            step = "2.1";
                            NamedValue namedValue = new NamedValue();
                            namedValue.setCount(i);
                            namedValue.setName(listDays[i]);
                            items.add(namedValue);
                            step = "2.2";
                        }
                        break;
                    case 10003:
                        step = "2";
                        listMonths = resources.getStringArray(R.array.mm_array);
                        for (int i = 0; i < listMonths.length; i++) {
                            step = "2.1";
                            NamedValue namedValue = new NamedValue();
                            namedValue.setCount(i);
                            namedValue.setName(listMonths[i]);
                            items.add(namedValue);
                            step = "2.2";
                        }
                        break;
                }
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logInfo, step, e);
        }
        return items;
    }

    /**
     * Loads the rows off the main thread, showing the progress bar while it runs and then the
     * list.
     */
    private class LoadValuesTask extends AsyncTask<Void, Void, List<NamedValue>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the load, so the list is hidden until fresh rows are
            // bound.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected List<NamedValue> doInBackground(Void... voids) {
            // Runs on a worker thread and writes the items field through loadValues.
            return loadValues();
        }

        @Override
        protected void onPostExecute(List<NamedValue> namedValues) {
            super.onPostExecute(namedValues);
            // If the view was destroyed during the load, the views are left as they are and no
            // adapter is built.
            if (active) {
                setupRecyclerView(namedValues);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any load that is still running from touching the destroyed views.
        active = false;
    }

}
