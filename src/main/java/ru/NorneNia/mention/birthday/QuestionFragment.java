/*
 * Shows a confirmation card whose title and text come from the hosting activity's intent extras.
 * On confirmation it deletes database rows chosen by the card type and item id from those same
 * extras. onCreateView creates the string table and error reporter, then populateViews fills the
 * views and registers this fragment as the click listener for both buttons; onClick sends the
 * delete button to deleteMention and the cancel button to a cancelled result. cardType and itemId
 * are stored by populateViews and read later by deleteMention, so populateViews must run before a
 * delete acts on the right rows.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.Utils;

public class QuestionFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private Activity activity;
    private String logPrefix = "";
    private View rootView;
    private AppHelper errorLogger;
    private SignedStringDecoder stringTable;
    private Context context;
    /**
     * Read from the intent extras in populateViews and used by deleteMention to choose which rows
     * to remove; it stays 0 when there are no extras, and 0 matches no delete case.
     */
    private int cardType;
    /**
     * Row key passed as a bound argument to the delete queries; ignored by the card type that
     * clears a whole table.
     */
    private int itemId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Progress marker sent with the error report, so a caught exception shows which step
        // failed: "1" is object creation, "2" the prefix lookup and "3" filling the views.
        String mode = "";
        rootView = inflater.inflate(R.layout.fragment_question, null);
        context = rootView.getContext();
        activity = (Activity) context;
        try {
            mode = "1";
            stringTable = new SignedStringDecoder(context);
            errorLogger = new AppHelper(context);
            mode = "2";
            // The prefix is prepended to the per-method tags in later error reports; onClick
            // builds its tag from stringTable and logPrefix, so both must be set here first.
            logPrefix = stringTable.getString(118);
            mode = "3";
            populateViews();

        } catch (Exception e) {
            errorLogger.sendErrorReport("004", mode, e);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        String mode = "";
        // Built outside the try, so it relies on stringTable having been created in onCreateView.
        String logTag = logPrefix + stringTable.getString(7);
        try {

            mode = "1";
            switch (v.getId()) {

                case R.id.card_button_delete:
                    mode = "2.1";
                    deleteMention();
                    break;

                case R.id.card_button_cancel:
                    mode = "3.1";
                    // The cancel path sets a cancelled result with an empty intent and closes the
                    // activity without touching the database.
                    Intent res_view = new Intent();
                    mode = "3.2";
                    activity.setResult(Activity.RESULT_CANCELED, res_view);
                    activity.finish();
                    break;

            }

        } catch (Exception e) {

            errorLogger.sendErrorReport(logTag, mode, e);
        }

    }

    private void populateViews() {

        String mode = "";
        String logTag = logPrefix + stringTable.getString(116);
        try {

            mode = "1";
            String cardTypeKey = stringTable.getString(3);
            String itemIdKey = stringTable.getString(4);
            String titleKey = stringTable.getString(13);
            String textKey = stringTable.getString(14);
            String s_title = "";
            String s_text = "";

            //Поучаем данные из активити
            mode = "2";
            // Values come from the hosting activity's intent, not from fragment arguments; with no
            // extras the title and text stay empty and both ids stay 0.
            Bundle arguments = activity.getIntent().getExtras();
            if (arguments != null) {
                s_title = arguments.getString(titleKey);
                s_text = arguments.getString(textKey);
                cardType = arguments.getInt(cardTypeKey);
                itemId = arguments.getInt(itemIdKey);
            }

            mode = "3";
            TextView headerTextView = (TextView) rootView.findViewById(R.id.question_title);
            TextView questionTextView = (TextView) rootView.findViewById(R.id.question_text);
            Button deleteButton = (Button) rootView.findViewById(R.id.card_button_delete);
            Button cancelButton = (Button) rootView.findViewById(R.id.card_button_cancel);

            mode = "4";
            String markupStart = Utils.getSelectedFontTag(context);
            String markupEnd = Utils.closingFontTag();
            mode = "5";
            if (Utils.hasText(s_text)) {
                // Each « becomes the selected font tag and each » its closing tag, so quoted parts
                // render styled through Html.fromHtml; e.g. "Delete «item»?" becomes "Delete " +
                // markupStart + "item" + markupEnd + "?".
                s_text = s_text.replaceAll("\u00AB", markupStart).replaceAll("\u00BB", markupEnd);
            }
            mode = "6";
            // The title is replaced only when non-empty, so the layout's own title text stays
            // otherwise; the question text below is always set.
            if (Utils.hasText(s_title)) {
                headerTextView.setText(s_title);
            }
            questionTextView.setText(Html.fromHtml(s_text));
            mode = "7";
            deleteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

        } catch (Exception e) {

            errorLogger.sendErrorReport(logTag, mode, e);
        }
    }

    private void deleteMention() {

        String mode = "";
        String logTag = logPrefix + stringTable.getString(119);
        SQLiteDatabase wdb = null;
        MentionDbHelper dbHelper = null;

        try {
            mode = "1";
            dbHelper = new MentionDbHelper(context);
            wdb = dbHelper.getWritableDatabase();
            mode = "2";
            //Тип карточки определяет, какие записи удаляются
            switch (cardType) {
                case 10001:
                    mode = "3";
                    wdb.delete("dr_all", "nom = ?", new String[]{String.valueOf(itemId)});
                    break;

                case 10005:
                    mode = "4";
                    wdb.delete("days_all", "_id = ?", new String[]{String.valueOf(itemId)});
                    break;

                case 10009:
                    mode = "5";
                    // A null where clause with no arguments deletes every row of the table,
                    // whatever itemId holds.
                    wdb.delete("dr_all", null, null);
                    break;

                case 10015:
                    //Удаляем детали
                    mode = "6";
                    // Detail rows are removed by mention_id before the mention row itself is
                    // removed by _id, both using the same itemId.
                    wdb.delete("mention_details", "mention_id = ?", new String[]{String.valueOf(itemId)});
                    //Удаляем само напоминание
                    mode = "7";
                    wdb.delete("mention_all", "_id = ?", new String[]{String.valueOf(itemId)});
                    break;
            }

            mode = "20";
            // Database and helper are closed before the service start and the activity result.
            wdb.close();
            dbHelper.close();

            mode = "21";
            errorLogger.startSettingsService();

            //Выходим из активити
            mode = "22";
            Intent res_view = new Intent();
            mode = "23";
            // RESULT_OK is reached only when every step above succeeded; on an exception the
            // activity stays open and no result is set.
            activity.setResult(Activity.RESULT_OK, res_view);
            activity.finish();

        } catch (Exception e) {

            // Null checks are needed because the exception may come before the helper or the
            // database was assigned; each one that was opened is closed before the report.
            if (wdb != null) {
                wdb.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }

            errorLogger.sendErrorReport(logTag, mode, e);
        }
    }

}
