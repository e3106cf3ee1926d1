/*
 * Shows a form for adding or editing one row of the days_all table: a date, a time, a description
 * and a start/end type. onCreateView builds the string decoder, error logger and resources, then
 * calls loadRecord, which reads mode and record id from the launching intent, binds the views,
 * opens a writable database and, when editing, fills the fields from the stored row. Taps go
 * through onClick: the date and time fields open ActivityDialogs for a result that
 * onActivityResult writes back into the field, save runs saveRecord, and cancel finishes the
 * activity. The database opened in loadRecord stays open until onDestroyView closes it.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.util.Utils;

/**
 * Acts as its own click listener for the two buttons and the two picker fields, so every tap is
 * handled by the one switch in onClick.
 */
public class DifferenceEditFragment extends android.support.v4.app.Fragment implements
        View.OnClickListener {
	/**
	 * Empty until onCreateView sets it from the decoder; each method prefixes its own decoded
	 * suffix with it to build the tag for error reports.
	 */
	private String TAG = "";
	private EditText dateEdit;
	private TextView errorText; 
	private EditText timeEdit;
	private EditText descriptionEdit;
	private RadioButton startTypeButton;
	private RadioButton endTypeButton;
	private Context context;
	private Activity activity;
	private SQLiteDatabase database;
	private MentionDbHelper dbHelper;
	private SignedStringDecoder strings;
	private AppHelper logger;
	private Resources resources;
	private View rootView;
	/**
	 * 1 means a new row is inserted on save; any other value makes saveRecord update the row with
	 * recordId, and 0 makes loadRecord prefill the form.
	 */
	private int mode;
	private int recordId;	
	
	
	private void loadRecord() {
		String where = "";
		String logTag = TAG + strings.getString(116);
		// Set before each stage so an error report shows how far the method got before the
		// exception.
		String step = "";
		try {	
			step = "1";
			String paramMode = strings.getString(3);
			String paramID = strings.getString(4);
            step = "2";
			Bundle bundle = activity.getIntent().getExtras();
			// If the intent has no extras, mode keeps the field default of 0, so the edit branch
			// below runs with recordId 0.
			if (bundle != null) {
				// A missing mode key gives 1, the insert path.
				mode = bundle.getInt(paramMode, 1);
				recordId = bundle.getInt(paramID, 0);
			}
            step = "3";
			dateEdit = (EditText) rootView.findViewById(R.id.value_edit_dat);
			timeEdit = (EditText) rootView.findViewById(R.id.value_edit_time);
			descriptionEdit = (EditText) rootView.findViewById(R.id.value_edit_text);
			errorText = (TextView) rootView.findViewById(R.id.text_err);
			startTypeButton = (RadioButton) rootView.findViewById(R.id.date_type_start);
			endTypeButton = (RadioButton) rootView.findViewById(R.id.date_type_end);
			Button cancelButton = (Button) rootView.findViewById(R.id.card_button_cancel);
			Button saveButton = (Button) rootView.findViewById(R.id.card_button_save);
            step = "4";
			dbHelper = new MentionDbHelper(context);
			// Kept open in a field because saveRecord writes through the same handle later.
			database = dbHelper.getWritableDatabase();
            step = "6";
			// mode 0: editing an existing record, load it into the fields
			if (mode == 0) {
                String ID = "_id = ?";
                //день
				String[] columns = {"dat", "tim", "descr", "type"}; 
				Cursor cursor = database.query("days_all", columns,
						ID, new String[] { String.valueOf(recordId) }, null, null, null);
                step = "7";
                // When no row matches, the fields stay empty and the radio buttons keep their
                // layout state.
                if (cursor.moveToFirst()) {
                    step = "8";
					// Stored dates are ISO text, while the form shows dotted dates; saveRecord
					// converts back the other way.
					String dat = Utils.isoToDottedDate(cursor.getString(0));
					String tim = cursor.getString(1);
					String text = cursor.getString(2);
					int type = cursor.getInt(3);
                    step = "9";
					dateEdit.setText(dat);
					timeEdit.setText(tim);
					descriptionEdit.setText(text);
                    step = "10";
					// Only 1 selects the start button; 2 or any other stored value selects the end
					// button.
					if (type == 1) {
						startTypeButton.setChecked(true);
					} else {
						endTypeButton.setChecked(true);
					}
				}
				step = "11";
				cursor.close();
			}
			step = "12";
			// Listeners are attached last, so if any earlier step throws, the fields and buttons
			// stay inert.
			dateEdit.setOnClickListener(this);
			timeEdit.setOnClickListener(this);
			saveButton.setOnClickListener(this);			
			cancelButton.setOnClickListener(this);			
		} catch (Exception e) {
			logger.sendErrorReport(logTag, step+where, e);
		}
	}	
	
	
	/**
	 * Validates the form, writes it to days_all, then returns a message to the caller and closes
	 * the activity; on a missing date it stays open and shows the error instead.
	 */
	private void saveRecord() {  
		String where = "";
		String logTag = TAG + strings.getString(133);
		String step = "";
		try {
			step = "1";
			String message = "";
			Boolean isOk = true;
			ContentValues values = new ContentValues();
			errorText.setText(message);
			// Clears any message from an earlier failed save before checking again.
			errorText.setVisibility(View.GONE);
		
            step = "2";
			String textToSaveD = dateEdit.getText().toString();
			String textToSaveT = timeEdit.getText().toString();
			String textToSave = descriptionEdit.getText().toString();
			// Type 2 is saved unless the start button is checked, which gives 1, matching how
			// loadRecord reads it back.
			int typeToSave = 2;
			if (startTypeButton.isChecked()) {
				typeToSave = 1;
			}
			// A blank time is not an error; the default time string from resources is saved in its
			// place.
			if (! Utils.hasText(textToSaveT)){
				textToSaveT = resources.getString(R.string.dialog_difference_time_default);
			}
			if (Utils.hasText(textToSave)){
				textToSave =textToSave.trim(); 
			}
            step = "3";
			// The date is the only required field: a blank date shows the error text and returns
			// before anything is written.
			if (! Utils.hasText(textToSaveD)) {
				isOk = false;
				message = resources.getString(R.string.dialog_difference_date_null); 
			}
			if (isOk == false) {
				errorText.setText(message);
				errorText.setVisibility(View.VISIBLE);
				return;
			}
            step = "4";
			String days_dat = Utils.dottedToIsoDate(textToSaveD); 
			values.put("dat", days_dat);
			values.put("tim", textToSaveT);
			values.put("type", typeToSave);
			values.put("descr", textToSave); 
			String textResult;		
			// Insert for mode 1; every other mode updates the row whose _id equals recordId,
			// leaving other columns untouched.
			if (mode == 1) {
                step = "5";
				database.insert("days_all", null, values);
				textResult = resources.getString(R.string.dialog_record_add);
			} else {
                step = "6";
                String ID = "_id = ?";
				database.update("days_all", values, ID,   
						new String[] { String.valueOf(recordId) });
				textResult = resources.getString(R.string.dialog_record_save);
			}
            step = "7";
			// The result message goes back under a decoded extra key so the calling activity can
			// show it after finish.
			String paramResult = strings.getString(125);
			Intent intent = new Intent();
			intent.putExtra(paramResult, textResult);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();			
		} catch (Exception e) {
			logger.sendErrorReport(logTag, step+where, e);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// Inflated without a parent, so the layout is not attached to the container here.
		rootView = inflater.inflate(R.layout.fragment_add_or_edit_difference, null);
		context = rootView.getContext();
		// The cast requires the inflater's context to be an Activity, since loadRecord and
		// saveRecord use its intent, setResult and finish.
		activity = (Activity) context;
		String step = "";
		try {
            step = "1";
			strings = new SignedStringDecoder(context);
			logger = new AppHelper(context);
			resources = getResources();
            step = "2";
			TAG = strings.getString(139);
            step = "3";
			loadRecord();
		} catch (Exception e) {
			// A fixed tag is used here because TAG may not be set yet when this fails.
			logger.sendErrorReport("009", step, e);
		}		
		return rootView;
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String where = "";
		String logTag = TAG + strings.getString(58);
		String step = "";
		try {
			step = "1";
			super.onActivityResult(requestCode, resultCode, data);
			step = "2";
			String paramtResult = strings.getString(125);
			strings.getString(129);
			if (data != null) {
				step = "3";
				Bundle bundle = data.getExtras();
				String field = "";
				if (bundle != null) {
					field = bundle.getString(paramtResult);
				}
				step = "4";
				// 10006 is the request code onClick uses for the date field, so its result fills
				// the date box.
				if (requestCode == 10006) {
					step = "4.1";
					if (resultCode == Activity.RESULT_OK) {
						step = "4.2";
						dateEdit.setText(field);
					}
				}
				step = "5";
				// 10007 comes from the time field's launch; a cancelled dialog leaves the field
				// unchanged.
				if (requestCode == 10007) {
					if (resultCode == Activity.RESULT_OK) {
						step = "5.2";
						timeEdit.setText(field);
					}						
				}
			}
		} catch (Exception e) {
			logger.sendErrorReport(logTag, step+where, e);
		}		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	
	@Override
	public void onClick(View view) {
		String where = "";
		String logTag = TAG + strings.getString(7);
		String step = "";
		try {				 
			step = "1";
			String paramDialog = strings.getString(115);
			String paramValue = strings.getString(141);
			String paramMode = strings.getString(3);
            step = "2";
			int viewId = view.getId();
			// Views without a case are ignored by the default branch.
			switch (viewId) {
				case R.id.card_button_save:
	                step = "2.1";
	                saveRecord();
					return;
				case R.id.card_button_cancel:
                    step = "3.1";
                    Intent intent = new Intent();
                    step = "3.2";
                    activity.setResult(Activity.RESULT_CANCELED, intent);
                    activity.finish();
                    return;
				case R.id.value_edit_dat:
                    step = "4.1";
                    Intent intentDat = new Intent(context, ActivityDialogs.class);
                    // The date dialog receives the field's current text so it can open on the
                    // value already shown.
                    intentDat.putExtra(paramDialog, 105);
                    String textToSave = dateEdit.getText().toString();
                    intentDat.putExtra(paramValue, textToSave);  
                    step = "4.1";
                    startActivityForResult(intentDat, 10006);
	                return;
				case R.id.value_edit_time:
                    step = "5.1";
                    Intent intentTime = new Intent(context, ActivityDialogs.class);
                    intentTime.putExtra(paramDialog, 105);
                    step = "5.2";
                    String timeText = timeEdit.getText().toString();
                    step = "5.3";
					// The time dialog gets today's date in dd.MM.yyyy, a space, then the time
					// field's text, together with mode 2 for that dialog.
					String dateFormat = "dd.MM.yyyy";
                    String dateText = Utils.formatCurrentDate(dateFormat);
                    step = "5.4";
                    textToSave = dateText+" "+timeText;
                    intentTime.putExtra(paramValue, textToSave);  
                    intentTime.putExtra(paramMode, 2);  
                    step = "5.6";
                    startActivityForResult(intentTime, 10007);	       			 
					return;
				default:
					return;
			}
		} catch (Exception e) {
			logger.sendErrorReport(logTag, step+where, e);		
		}
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the handle and helper opened in loadRecord; the view is gone, so no later save
		// can use them.
		database.close();
		dbHelper.close();	
	}
}
