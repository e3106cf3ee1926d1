/*
 * Collects a start date and a whole-number period and returns them to the hosting activity with
 * mode 3. populateFields prefills both fields from a saved value of the form [3:<millis>_<period>]
 * and wires the save button and the date field. Tapping the date field starts ActivityDialogs for
 * result with request code 10006, and onActivityResult copies the returned text into the date
 * field. On save, both fields are checked for text before the result intent is built.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.util.Utils;

public class SelectEveryNFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private Activity activity;
    private String logPrefix = "";
    private View rootView;
    private AppHelper errorLogger;
    private SignedStringDecoder stringTable;
    private Context context;
    private Resources resources;
    /**
     * The two input layouts show the empty-field errors; the edit texts hold the values that are
     * returned.
     */
    private TextInputLayout dateLayout;
    private TextInputLayout periodLayout;
    private EditText dateEdit;
    private EditText periodEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String mode = "";
        rootView = inflater.inflate(R.layout.fragment_select_every_n, null);
        context = rootView.getContext();
        activity = (Activity) context;
        try {
            mode = "1";
            stringTable = new SignedStringDecoder(context);
            errorLogger = new AppHelper(context);
            resources = getResources();
            mode = "2";
            logPrefix = stringTable.getString(155);
            mode = "3";
            populateFields(inflater);
        } catch (Exception e) {
            errorLogger.sendErrorReport("007", mode, e);
        }
        return rootView;
    }

    /**
     * Only request 10006 with RESULT_OK and a non-empty value changes the date field; a cancelled
     * dialog or an empty value leaves the field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String mode = "1";
        String logTag = logPrefix + stringTable.getString(58);
        try {
            super.onActivityResult(requestCode, resultCode, data);
            mode = "2";
            String valKey = stringTable.getString(125);
            stringTable.getString(129);
            if (data != null) {
                mode = "3";
                String value = "";
                Bundle receiveData = data.getExtras();
                if (receiveData != null) {
                    value = receiveData.getString(valKey);
                }
                mode = "4.1";
                if (requestCode == 10006 && resultCode == Activity.RESULT_OK && Utils.hasText(value)) {
                    dateEdit.setText(value);
                }
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logTag, mode, e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        String mode = "";
        String logTag = logPrefix + stringTable.getString(7);
        try {
            mode = "1";
            String valKey = stringTable.getString(125);
            String modeKey = stringTable.getString(129);
            String codeKey = stringTable.getString(115);
            String value = "";
            mode = "2";
            switch (v.getId()) {
                case R.id.select_every_n_edit_date:
                    mode = "2.1";
                    Intent goDialog = new Intent(context, ActivityDialogs.class);
                    // Code 105 is passed to ActivityDialogs under codeKey as given; the value to
                    // show comes back under valKey.
                    goDialog.putExtra(codeKey, 105);
                    mode = "2.2";
                    // Started from the fragment rather than the activity, so the result is
                    // delivered to this fragment's onActivityResult.
                    startActivityForResult(goDialog, 10006);
                    break;

                case R.id.mention_button_saved:
                    mode = "3.1";
                    // The date is returned as the text shown in the field, whether it came from
                    // the prefill or from the dialog, not as milliseconds.
                    value = dateEdit.getText().toString();
                    String number = periodEdit.getText().toString();
                    mode = "3.2";
                    // The date is checked before the period. Only the first empty field gets an
                    // error, and the activity stays open. A filled date clears its earlier error.
                    if (!Utils.hasText(value)) {
                        dateLayout.setError(getString(R.string.mention_date_null));
                        return;
                    }
                    dateLayout.setError(null);
                    mode = "3.3";
                    if (!Utils.hasText(number)) {
                        periodLayout.setError(getString(R.string.mention_period_null));
                        return;
                    }
                    mode = "3.4";
                    Intent res_view = new Intent();
                    res_view.putExtra(valKey, value);
                    // The period goes under valKey with "2" appended; Integer.valueOf throws on
                    // non-digit text or a number beyond int range, and the catch reports it while
                    // the activity stays open.
                    res_view.putExtra(valKey + "2", Integer.valueOf(number));
                    // Mode is always 3 here, the same number that prefixes the saved values parsed
                    // in populateFields.
                    res_view.putExtra(modeKey, 3);
                    mode = "3.8";
                    activity.setResult(Activity.RESULT_OK, res_view);
                    mode = "3.9";
                    activity.finish();
                    break;
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(logTag, mode, e);
        }
    }

    private void populateFields(LayoutInflater inflater) {

        String mode = "";
        String logTag = logPrefix + stringTable.getString(269);
        try {
            mode = "1";
            String valKey = stringTable.getString(125);
            //Значения из активити
            mode = "2";
            String values = "";
            Bundle arguments = activity.getIntent().getExtras();
            if (arguments != null) {
                // The two-argument getString defaults to an empty string, so a missing key skips
                // the prefill.
                values = arguments.getString(valKey, "");
            }
            //Элементы
            mode = "3";
            dateLayout = (TextInputLayout) rootView.findViewById(R.id.select_every_n_input_date);
            periodLayout = (TextInputLayout) rootView.findViewById(R.id.select_every_n_input_period);
            dateEdit = (EditText) rootView.findViewById(R.id.select_every_n_edit_date);
            periodEdit = (EditText) rootView.findViewById(R.id.select_every_n_edit_period);
            Button btnAdd = (Button) rootView.findViewById(R.id.mention_button_saved);
            mode = "4";
            if (Utils.hasText(values)) {
                mode = "5";
                // E.g. "[3:86400000_7]" loses its brackets to become "86400000_7" and splits into
                // "86400000" and "7"; the first is parsed as a long and formatted as dd.MM.yyyy,
                // and the second goes straight into the period field. A value without an
                // underscore has no second part, and the resulting exception is reported.
                values = values.replace("[3:", "").replace("]", "");
                mode = "6";
                String[] pars;
                pars = values.split("_");
                mode = "7";
                String date = Utils.formatDate("dd.MM.yyyy", Long.valueOf(pars[0]));
                mode = "8";
                dateEdit.setText(date);
                periodEdit.setText(pars[1]);
            }
            mode = "9";
            btnAdd.setOnClickListener(this);
            // Clicking the date field goes through onClick's date branch, which opens the dialog.
            dateEdit.setOnClickListener(this);

        } catch (Exception e) {
            errorLogger.sendErrorReport(logTag, mode, e);
        }
    }

}
