/*
 * Adds or edits one birthday row of the dr_all table through a form. onCreateView inflates the
 * form and calls loadBirthday, which reads mode and record number from the host activity's intent,
 * opens a writable database and, in mode 0, fills the fields from the row whose nom matches.
 * Tapping the month field starts ActivityDialogs with request 10003, and onActivityResult stores
 * the chosen name and zero-based index in that field. saveBirthday validates the form, inserts
 * when mode is 1 and otherwise updates, then finishes the activity with RESULT_OK. The database
 * stays open until onDestroyView.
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
import android.widget.TextView;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.util.Utils;

/**
 * The fragment is the click listener for its own month field and both buttons, so onClick tells
 * them apart by view id.
 */
public class BirthdayEditFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    /**
     * Prefix for every error-report label; each method appends its own decoded string to it, and
     * it stays empty if onCreateView fails before section 2.
     */
    private String logTag = "";
    private MentionDbHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    private Resources resources;
    private Activity activity;
    private View rootView;
    private String[] monthNames;
    /**
     * The nom of the row being edited, read from the extras with default 0; in add mode
     * saveBirthday overwrites it with the new row's nom.
     */
    private int recordNumber = 0;
    /**
     * Stays 0 when the intent has no extras, and is read with default 1 when they exist. Mode 0
     * prefills the form and later updates, mode 1 inserts, and any other value updates without
     * prefilling.
     */
    private int mode;
    private AppHelper errorLogger;
    private SignedStringDecoder strings;
    
    private EditText dayField;
    private EditText monthField;
    private EditText yearField;
    private EditText textField;
    private TextView errorText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
        rootView = inflater.inflate( R.layout.fragment_add_or_edit_birthday, null );
        
        context = rootView.getContext();
        
        // loadBirthday reads the intent extras and saveBirthday sets the result through this
        // activity, so the inflating context has to be the host activity.
        activity = ( Activity ) context;
        
        // Each method advances a section marker through its try block, so an error report names
        // the step that threw.
        String section = "";
        
        try {
            
            section = "1";
            strings = new SignedStringDecoder( context );
            errorLogger = new AppHelper( context );
            resources = getResources();
            section = "2";
            logTag = strings.getString( 126 );
            section = "3";
            // loadBirthday runs last because it needs strings, resources and logTag to be set
            // already.
            loadBirthday();
            
        } catch ( Exception error ) {
            // A fixed label is used here instead of logTag, which is still empty if the failure
            // came before section 2.
            errorLogger.sendErrorReport( "006", section, error );
        }
        
        return rootView;
    }
    
    //from dialog
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        
        String section = "";
        // Built before the try, so strings must already have been set by onCreateView.
        String logItem = logTag + strings.getString( 58 );
        
        try {
            
            section = "1";
            super.onActivityResult( requestCode, resultCode, data );
            section = "2";
            // The text and id keys are decoded strings 125 and 129, and they must match the keys
            // the picker activity writes into its result.
            String resultTextKey = strings.getString( 125 );
            String resultIdKey = strings.getString( 129 );
            
            if ( data != null ) {
                
                section = "3";
                Bundle extras = data.getExtras();
                String ItemDescription = "";
                int ItemId = 0;
                
                // Without extras the description stays empty and the id stays 0.
                if ( extras != null ) {
                    ItemDescription = extras.getString( resultTextKey );
                    ItemId = extras.getInt( resultIdKey );
                }
                
                // Only the month picker's request 10003 with RESULT_OK changes the form; a
                // cancelled pick leaves the previous month in place.
                if ( ( requestCode == 10003 ) && ( resultCode == Activity.RESULT_OK ) ) {
                    
                    section = "4.2";
                    monthField.setText( ItemDescription );
                    // saveBirthday adds 1 to this tag, so it must be zero-based, like the value
                    // loadBirthday stores; the text is only the shown name.
                    monthField.setTag( R.id.tag_month_id, ItemId );
                }
            }
            
        } catch ( Exception error ) {
            errorLogger.sendErrorReport( logItem, section, error );
        }
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        
    }
    
    /**
     * Listeners are attached only at the end, so a failure before section 11 leaves the month
     * field and both buttons without a handler.
     */
    private void loadBirthday() {
        
        String section = "";
        String logItem = logTag + strings.getString( 116 );
        
        try {
            
            section = "1";
            String modeKey = strings.getString( 3 );
            String recordKey = strings.getString( 4 );
            section = "2";
            Bundle extras = activity.getIntent().getExtras();
            
            if ( extras != null ) {
                
                // If a key is missing, the mode falls back to 1 (add) and the record number to 0.
                mode = extras.getInt( modeKey, 1 );
                recordNumber = extras.getInt( recordKey, 0 );
            }
            
            section = "3";
            dayField = ( EditText ) rootView.findViewById( R.id.edit_birthday_edit_day );
            monthField = ( EditText ) rootView.findViewById( R.id.edit_birthday_edit_month );
            yearField = ( EditText ) rootView.findViewById( R.id.edit_birthday_edit_year );
            textField = ( EditText ) rootView.findViewById( R.id.edit_birthday_edit_text );
            errorText = ( TextView ) rootView.findViewById( R.id.text_birthday_err );
            Button cancelButton = ( Button ) rootView.findViewById( R.id.card_button_cancel );
            Button saveButton = ( Button ) rootView.findViewById( R.id.card_button_save );
            section = "4";
            dbHelper = new MentionDbHelper( context );
            // Kept open for saveBirthday and closed in onDestroyView.
            database = dbHelper.getWritableDatabase();
            section = "5";
            // Indexed by zero-based month, so a stored month 3 is shown as monthNames[2].
            monthNames = resources.getStringArray( R.array.mm_array );
            
            section = "6";
            if ( mode == 0 ) {
                
                // Finds the row by its nom; only the first result is used.
                Cursor cursor = database.query(
                    "dr_all", new String[] { "dr_ddmm",
                    "dr_yyyy", "dr_name" },
                    "nom = ?",
                    new String[] { String.valueOf( recordNumber ) }, null, null, null );
                section = "7";
                
                if ( cursor.moveToFirst() ) {
                    
                    section = "8";
                    // dr_ddmm is read as DD.MM: for "07.03" the day is "07", and substring(3)
                    // gives "03", month 3, shown as monthNames[2] with tag 2.
                    String day = cursor.getString( 0 ).substring( 0, 2 );
                    String year = cursor.getString( 1 );
                    String name = cursor.getString( 2 );
                    int month = Integer.parseInt( cursor.getString( 0 ).substring( 3 ) );
                    String monthName = monthNames[ month - 1 ];
                    section = "9";
                    
                    dayField.setText( day );
                    monthField.setText( monthName );
                    monthField.setTag( R.id.tag_month_id, month - 1 );
                    // The year column is optional, so the year field stays blank when it has no
                    // text.
                    if ( Utils.hasText( year ) ) yearField.setText( year );
                    textField.setText( name );
                    
                    section = "9";
                }
                
                section = "10";
                cursor.close();
            }
            
            section = "11";
            monthField.setOnClickListener( this );
            saveButton.setOnClickListener( this );
            cancelButton.setOnClickListener( this );
            
        } catch ( Exception error ) {
            errorLogger.sendErrorReport( logItem, section, error );
        }
    }
    
    /**
     * Checks the form, builds the DD.MM key, then writes the row and closes the activity with
     * RESULT_OK. On a validation or duplicate failure it shows errorText and returns, leaving the
     * activity open.
     */
    private void saveBirthday() {
        
        String section = "";
        String logItem = logTag + strings.getString( 133 );
        String dialog_msg = "";
        
        try {
            
            section = "1";
            Boolean ifDateOK = true;
            ContentValues cv = new ContentValues();
            // Clears the message from an earlier attempt before checking again.
            errorText.setText("");
            errorText.setVisibility( View.GONE );
            section = "2";
            String day = dayField.getText().toString();
            String month = "";
            // The month is taken from the tag, not the text, so it stays empty until a month has
            // been loaded or picked.
            if ( monthField.getTag( R.id.tag_month_id ) != null ) month = monthField.getTag( R.id.tag_month_id ).toString();
            String year = yearField.getText().toString();
            String text = textField.getText().toString();
            
            section = "3";
            // Each failed check appends its message on a new line, so all problems show at once;
            // an empty day and an empty name give two lines.
            if ( !Utils.hasText( day ) ) {
                ifDateOK = false;
                dialog_msg = resources.getString( R.string.dialog_birthday_day_null );
            }
            section = "3.1";
            if ( !Utils.hasText( month ) ) {
                ifDateOK = false;
                if ( Utils.hasText( dialog_msg ) ) dialog_msg += "\n";
                dialog_msg += resources.getString( R.string.dialog_birthday_month_null );
            }
            section = "3.2";
            if ( !Utils.hasText( text) ) {
                ifDateOK = false;
                if ( Utils.hasText( dialog_msg ) ) dialog_msg += "\n";
                dialog_msg += resources.getString( R.string.dialog_birthday_text_null );
            }
            section = "3.3";
            // The year is optional, but a given year needs at least four characters, so "98" is
            // rejected.
            if ( Utils.hasText( year ) && year.length() < 4 ) {
                ifDateOK = false;
                if ( Utils.hasText( dialog_msg ) ) dialog_msg += "\n";
                dialog_msg += resources.getString( R.string.dialog_birthday_year_err );
            }
            
            section = "4";
            
            if ( ifDateOK ) {
                // Month tag 1 becomes imonth 2 (February), which the check below caps at day 29.
                int iday = Integer.parseInt( day );
                int imonth = Integer.parseInt( month ) + 1;
                // Rejects a day below 1 or above 31, day 30 or 31 in February and day 31 in 30-day
                // months. This replaces any earlier message with the single day error.
                if ( ( iday < 1 ) || ( iday > 31 ) || ( ( imonth == 2 ) && ( iday > 29 ) ) || ( ( ( imonth == 4 ) || ( imonth == 6 ) || ( imonth == 9 ) || ( imonth == 11 ) ) && ( iday > 30 ) ) ) {
                    ifDateOK = false;
                    dialog_msg = resources.getString( R.string.dialog_birthday_day_err );
                }
                // Parsing and rewriting drops leading zeros, so "07" becomes "7" before the
                // padding below.
                day = String.valueOf( iday );
                month = String.valueOf( imonth );
            }
            
            if( !ifDateOK ) {
                errorText.setText( dialog_msg );
                errorText.setVisibility( View.VISIBLE );
                return;
            }
            
            section = "5";
            String ddmm = "";
            // Pads each part to two digits: day 7 and month 3 give "07.03", the form loadBirthday
            // splits.
            if ( Integer.parseInt( day ) < 10 ) ddmm = "0";
            ddmm += day + ".";
            if ( Integer.parseInt( month ) < 10 ) ddmm += "0";
            ddmm += month;
            
            section = "6";
            // The name is trimmed once, so the duplicate check compares the same form that gets
            // stored; ContentValues and the query arguments need no escaping.
            String drName =  text.trim();
            String dialog_answer = "";
            
            // Any mode other than 1 rewrites the row with nom recordNumber. dr_yyyy is only put
            // when a year is given, so an empty year field leaves the stored year as it was.
            if ( mode != 1 ) {
                section = "16";
                cv.put( "dr_ddmm", ddmm );
                cv.put( "dr_name", drName );
                if ( Utils.hasText( year ) ) cv.put( "dr_yyyy", year.trim() );
                section = "17";
                database.update( "dr_all", cv, "nom = ?",
                    new String[] { String.valueOf( recordNumber ) } );
                dialog_answer = resources.getString( R.string.dialog_record_save );
                
            } else {
                section = "7";
                //UNIQUE CHECK
                Cursor cursor = database.query( "dr_all", new String[] { "nom" },
                    "dr_ddmm = ? and dr_name = ?",
                    new String[] { ddmm, drName }, null, null, null );
                section = "8";
                
                // With no row of the same date and name, a new nom is picked: 1 for an empty
                // table, otherwise max(nom)+1, so 5 when the highest is 4.
                if ( !cursor.moveToFirst() ) {
                    section = "10";
                    //id check
                    recordNumber = 1;
                    cursor.close();
                    cursor = database.query( "dr_all", new String[] { "count(nom)" },
                        null, null, null, null, null );
                    
                    if ( cursor.moveToFirst() ) {
                        section = "11";
                        if ( cursor.getInt( 0 ) > 0 ) {
                            cursor.close();
                            cursor = database.query( "dr_all", new String[] { "max(nom)" },
                                null, null, null, null, null );
                            section = "12";
                            
                            if ( cursor.moveToFirst() ) {
                                recordNumber = cursor.getInt( 0 ) + 1 ;
                            }
                        } 
                    }
                    
                } else {
                    section = "9";
                    // A duplicate date and name shows the formatted message with the name and
                    // DD.MM, then returns without writing.
                    String err_text = String.format( resources.getString( R.string.dialog_birthday_record_err ),
                        drName, ddmm);
                    errorText.setText( err_text );
                    errorText.setVisibility( View.VISIBLE );
                    cursor.close();
                    return;
                }
                
                section = "13";
                cursor.close();
                
                section = "14";
                // The nom is written explicitly from the computed recordNumber.
                cv.put( "nom", recordNumber );
                cv.put( "dr_ddmm", ddmm );
                cv.put( "dr_name", drName );
                if ( Utils.hasText( year ) ) cv.put( "dr_yyyy", year.trim() );
                section = "15";
                database.insert( "dr_all", null, cv );
                dialog_answer = resources.getString( R.string.dialog_record_add );
            }
            
            section = "18";
            // Runs after either write succeeds and before the result is returned.
            errorLogger.startSettingsService();
            section = "19";
            String dialog_text = strings.getString( 125 );
            Intent intent = new Intent();
            // The confirmation text goes under decoded key 125, the same key onActivityResult
            // reads for a picked text.
            intent.putExtra( dialog_text, dialog_answer );
            activity.setResult( Activity.RESULT_OK, intent );
            activity.finish();
            
        } catch( Exception error ) {
            errorLogger.sendErrorReport( logItem, section, error );
        }
    }

    /**
     * Cancel finishes with RESULT_CANCELED, save runs saveBirthday, and the month field opens the
     * picker; other views are ignored.
     */
    @Override
    public void onClick( View v ) {
        
        String section = "";
        String logItem = logTag + strings.getString( 7 );
        
        try {
            
            section = "1";
            String dialogTypeKey = strings.getString( 115 );
            String requestKey = strings.getString( 3 );
            
            section = "2";
            switch ( v.getId() ) {
                
                case R.id.card_button_cancel:
                    section = "3.1";
                    Intent intent1 = new Intent();
                    section = "3.2";
                    activity.setResult ( Activity.RESULT_CANCELED, intent1 );
                    activity.finish();
                    break;
                
                case R.id.card_button_save:
                    section = "2.1";
                    saveBirthday();
                    break;
                
                case R.id.edit_birthday_edit_month:
                    section = "4.1";
                    Intent intent2 = new Intent( context, ActivityDialogs.class );
                    // Passes dialog type 103 and request 10003 in the extras; 10003 is also the
                    // code onActivityResult checks.
                    intent2.putExtra( dialogTypeKey, 103 );
                    intent2.putExtra( requestKey, 10003 );
                    section = "4.2";
                    // The fragment's own startActivityForResult sends the result back to this
                    // fragment's onActivityResult.
                    startActivityForResult( intent2, 10003 );
                    break;
                    
                default:
                    break;
            }
            
        } catch( Exception error ) {
            errorLogger.sendErrorReport( logItem, section, error );
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the database and helper opened in loadBirthday; a new view opens them again
        // through onCreateView.
        database.close();
        dbHelper.close();
    }
    
}
