/*
 * Imports birthdays from a user-chosen text file into the dr_all table and shows a report of the
 * result. onCreateView creates the helpers and calls initViews, which binds the widgets and opens
 * a writable database. Tapping the file field opens a picker activity with request code 10010, and
 * onActivityResult puts the returned path into the field. The load button starts ImportTask. That
 * task parses the file on a background thread, inserts new rows and collects duplicate and
 * rejected lines. It then shows the summary back on the UI thread. Each step updates nString, so
 * an error report names the last step reached.
 */
package ru.NorneNia.mention.birthday;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.util.Utils;

public class BirthdayLoadFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private View rView;

	private Context mContext;

    /**
     * Created in onCreateView; log tags and intent keys below are fetched from it by number, so
     * the callbacks rely on onCreateView having run first.
     */
    private SignedStringDecoder strDecoder;
    private AppHelper logger;
    private Resources resources;

    private Button loadButton;
    private TextInputLayout fileInput;
	private EditText fileEdit;

	private ProgressBar pBar;
	private TextView pText;

	// База данных
    private MentionDbHelper dbHelper;
    /**
     * Opened in initViews and then used from ImportTask's background thread for both the lookups
     * and the inserts.
     */
    private SQLiteDatabase mDb;

    /**
     * Prepended to each method's log tag; it stays empty until onCreateView sets it.
     */
    private String logPrefix = "";

    /**
     * Binds the widgets from rView and renders birthday_info_text as HTML, passing the selected
     * font's opening and closing tags as its two format arguments. It then opens the database and
     * registers this fragment as click listener for the button and the file field.
     */
    @TargetApi(Build.VERSION_CODES.N)
	private void initViews() {

		String logTag = logPrefix + strDecoder.getString(116);

        String nString = "";
        try {
			nString = "1";
            loadButton = (Button) rView.findViewById(R.id.birthday_button_load);
            TextView infoText = (TextView) rView.findViewById(R.id.birthday_info_text);
            fileInput = (TextInputLayout) rView.findViewById(R.id.value_input_file);
            fileEdit = (EditText) rView.findViewById(R.id.value_edit_file);
			pBar = (ProgressBar) rView.findViewById(R.id.progress_load);
			pText = (TextView) rView.findViewById(R.id.birthday_data_load_progress);

			nString = "2";
			String tagStart = Utils.getSelectedFontTag(mContext);
			String tagEnd = Utils.closingFontTag();

			nString = "3";
        	String rString = resources.getString(R.string.birthday_info_text);

			Spanned infoHtml;
			nString = "4";
			// The flag-taking Html.fromHtml overload exists only from Nougat, so older devices use
			// the one-argument form.
			if (Utils.isNougat()) {
				nString = "4.1";
				infoHtml = Html.fromHtml(String.format(rString, tagStart, tagEnd), Html.FROM_HTML_MODE_LEGACY);
			} else {
				nString = "4.2";
				infoHtml = Html.fromHtml(String.format(rString, tagStart, tagEnd));
			}
			nString = "4.3";
			infoText.setText(infoHtml);

			nString = "5";
            dbHelper = new MentionDbHelper(mContext);
            mDb = dbHelper.getWritableDatabase();

			nString = "6";
			loadButton.setOnClickListener(this);
			fileEdit.setOnClickListener(this);

        } catch (Exception e) {
            logger.sendErrorReport(logTag, nString, e);
        }
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle save) {
        rView = layoutInflater.inflate(R.layout.fragment_load_birthday, null);
        mContext = rView.getContext();

        String nString = "";
		try {
			nString = "1";
            // The helpers are built first because the log prefix, initViews and the catch block
            // all use them.
            strDecoder = new SignedStringDecoder(mContext);
            logger = new AppHelper(mContext);
            resources = getResources();

            nString = "2";
            logPrefix = strDecoder.getString(149);

            nString = "3";
            initViews();

        } catch (Exception e) {
            logger.sendErrorReport("014", nString, e);
        }
		
        return rView;
    }

    /**
     * Handles only request code 10010. RESULT_OK copies the returned path from the extras into the
     * field; when the intent has no extras it writes an empty string. RESULT_CANCELED clears the
     * field, and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		String logTag = logPrefix + strDecoder.getString(58);

    	String nString = "1";
    	try {
    		super.onActivityResult(requestCode, resultCode, resultIntent);
			nString = "2";
			String intentResultKey = strDecoder.getString(125);

			// Если возвращено пустое значение
			if (resultIntent == null) return;

			nString = "3";
    		String tResult;
    		Bundle result = resultIntent.getExtras();
    		if (result != null) {
    			tResult = result.getString(intentResultKey);
    		} else {
    			tResult = "";
    		}
    		
			switch (requestCode) {
				// Вернул путь к файлу для импорта
			case 10010:
				nString = "4.1";
				if (resultCode == Activity.RESULT_OK) {
					fileEdit.setText(tResult);
				}
				nString = "4.2";
				if (resultCode == Activity.RESULT_CANCELED) {
					fileEdit.setText("");
				}
				break;
			}
			
    	} catch (Exception e) {
    		logger.sendErrorReport(logTag, nString, e);
    	}
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onClick(View v) {

		String logTag = logPrefix + strDecoder.getString(7);

		String nString = "";
		try {
			nString = "1";
        	String param1Name = strDecoder.getString(115);
        	strDecoder.getString(141);
        	String iName = strDecoder.getString(3);
        	strDecoder.getString(14);

			nString = "2";
    		int idView = v.getId();

			// Every branch is keyed on the clicked view's id, matching the two listeners
			// registered in initViews.
			switch (idView) {
				// Импорт файла
				case R.id.birthday_button_load:
					nString = "4.1";
					String fileName = fileEdit.getText().toString();
					// An empty path shows an error on the input layout and starts nothing.
					// Otherwise the error and the previous report are cleared and the path is
					// passed to ImportTask as its single parameter.
					if (!Utils.hasText(fileName)) {
						fileInput.setError(resources.getString(R.string.settings_file_import_null));
						return;
					} else {
						nString = "4.2";
						fileInput.setError(null);
						pText.setVisibility(View.GONE);
						nString = "4.1";
						new ImportTask().execute(fileName);
					}

					break;
				// Выбор файла для импорта
				case R.id.value_edit_file:
					nString = "3.1";
					String[] perms2 = {
							"android.permission.WRITE_EXTERNAL_STORAGE"
					};
					nString = "3.2";
					// The picker opens only when logger.getDialogShown() is false after the
					// permission check; otherwise the tap ends here.
					logger.checkPermissions(perms2);
					if (!logger.getDialogShown()) {
						nString = "3.3";
						Intent i = new Intent(mContext, ActivityDialogs.class);
						i.putExtra(param1Name, 108);
						i.putExtra(iName, 3);
						nString = "3.4";
						// Request code 10010 is the one onActivityResult handles.
						startActivityForResult(i, 10010);
					}
					break;
			}

    	} catch (Exception e) {
    		logger.sendErrorReport(logTag, nString, e);
    	}
	}

	/**
	 * Runs importFile for each given path off the UI thread. resultString keeps only the last
	 * file's report, which onPostExecute displays.
	 */
	class ImportTask extends AsyncTask<String, String, Void> {

		String resultString = "";

		@Override
		protected Void doInBackground(String... params) {
			int max = params.length;
			for (int i = 0; i < max; i++) {
				resultString = importFile(params[i]);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Undoes onPreExecute by hiding the progress bar and re-enabling the button, then
			// shows the report text.
			super.onPostExecute(result);

			pBar.setVisibility(View.GONE);
			loadButton.setEnabled(true);

			pText.setText(resultString);
			pText.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// Disabling the button keeps a second import from starting until onPostExecute enables
			// it again.
			super.onPreExecute();

			pBar.setVisibility(View.VISIBLE);
			loadButton.setEnabled(false);
		}

		/**
		 * Returns the text of the report: the count of added rows, then a duplicates section and
		 * an errors section when either is non-empty, or an error message with the step marker if
		 * an exception occurs.
		 */
		private String importFile(String fileName) {

			// errorNot ends each rejected-line entry, while dublNot separates duplicate lines.
			final String errorNot = "]\n";
			final String dublNot = "\n";

			String errorOne = "";
			String dublOne = "";

			String importResult = "$";

			// An empty path returns the FileNot message without touching the database.
			if (TextUtils.isEmpty(fileName)) return resources.getString(R.string.FileNot);

			String nString = null;

			try {
				nString = "1";
				int countAllDr = 0;
				String temp;
				int mNumberDr = 1, countAddDr = 0;

				// New numbers continue after the highest existing nom. For example, a max of 41
				// gives the first inserted row 42, while an empty table starts at 1.
				Cursor count = mDb.rawQuery("select count(a.nom) from dr_all a", null);
				if (count.moveToFirst()) {
					if (count.getInt(0) > 0) {
						Cursor count2 = mDb.rawQuery("select max(a.nom) from dr_all a", null);
						if (count2.moveToFirst()) {
							countAllDr = count2.getInt(0);
							mNumberDr = countAllDr + 1;
						}
						count2.close();
					}
				}
				count.close();

				nString = "2";
				File source = new File(fileName);
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
				BufferedReader bufReaderCount = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
				while(bufReader.ready()) {
					temp = bufReader.readLine();
					nString = "3";
					// Empty lines are skipped silently; they count neither as errors nor as
					// duplicates.
					if (!TextUtils.isEmpty(temp)) {

						// Строка файла: дата, пробел, имя
						nString = "3.1";
						// Без пробела в строке нет ни даты, ни имени
						if (temp.indexOf(" ") < 0) {
							errorOne = errorOne + temp + resources.getString(R.string.RazdelErr) + errorNot;
							continue;
						}
						String chDrDay = "", fName1 = "", chDrDate = "";
						// The line is split at the first space. For example, "12.05.1980 Some
						// Name" gives chDrDay "12.05.1980" and fName1 "Some Name".
						chDrDay = temp.substring(0, temp.indexOf(" "));
						chDrDay = chDrDay.trim();
						fName1 = temp.substring(temp.indexOf(" ") + 1);
						fName1 = fName1.trim();

						int chLenSrt;
						int chLenDay = chDrDay.length();

						nString = "4";
						// Finds the first digit so leading non-digit characters are dropped, e.g.
						// "d12.05" becomes "12.05".
						for (chLenSrt = 0; chLenSrt < chLenDay; chLenSrt++) {
							nString = "4.1";
							if (Character.isDigit(chDrDay.charAt(chLenSrt))) break;
							nString = "4.1";
						}
						// Цифра не найдена: проверяется всё слово
						if (chLenSrt == chLenDay) chLenSrt = 0;
						nString = "4.2";
						// Короткая дата дополняется пробелами до пяти знаков dd.MM, и проверки ниже
						// сообщают об ошибке вместо выхода за границу строки
						chDrDate = String.format("%-5s", chDrDay.substring(chLenSrt));
						// Далее здесь хранится год
						chDrDay = "";

						boolean lineValid = true;
						String errText = "";

						nString = "5";
						// A string longer than five characters must carry a year. For "12.05.1980"
						// the characters at positions 2 and 5 are dots, so the year becomes "1980"
						// and the date "12.05". The non-short-circuit | is safe here because the
						// length is at least 6.
						if (chDrDate.length() > 5) {
							if (!".".equals(chDrDate.substring(2, 3)) | !".".equals(chDrDate.substring(5, 6))) {
								nString = "5.1";
								errText = resources.getString(R.string.RazdelErr);
								lineValid = false;
							} else {
								nString = "5.2";
								chDrDay = chDrDate.substring(chDrDate.indexOf(".", 3) + 1);
								chDrDate = chDrDate.substring(0, 5);
							}
						} else {
							nString = "5.3";
							// Without a year only the first dot is checked. For example, "1.5" is
							// padded to "1.5  ", position 2 holds "5", and the line is rejected.
							if (!".".equals(chDrDate.substring(2, 3))) {
								errText = resources.getString(R.string.RazdelErr);
								lineValid = false;
							}
						}

						nString = "6";
						// The day digits are checked. When an earlier error already exists,
						// FormatDayErr is appended to it; otherwise FormatDayErr2 is used alone.
						// The same pattern applies to the month and the year.
						if (!Character.isDigit(chDrDate.charAt(0)) |
								!Character.isDigit(chDrDate.charAt(1))) {
							if (!TextUtils.isEmpty(errText)) {
								nString = "6.1";
								errText = errText + resources.getString(R.string.FormatDayErr);
							} else {
								nString = "6.2";
								errText = resources.getString(R.string.FormatDayErr2);
							}
							lineValid = false;
						}

						nString = "7";
						if (!Character.isDigit(chDrDate.charAt(3)) |
								!Character.isDigit(chDrDate.charAt(4))) {
							if (!TextUtils.isEmpty(errText)) {
								nString = "7.1";
								errText = errText + resources.getString(R.string.FormatMMErr);
							} else {
								nString = "7.2";
								errText = resources.getString(R.string.FormatMMErr2);
							}
							lineValid = false;
						}

						nString = "8";
						// The year is optional (empty for a bare dd.MM) but must otherwise be
						// exactly four digits, so "12.05.80" fails with a year error.
						if (chDrDay.length() > 0) {
							if (chDrDay.length() != 4) {
								nString = "8.1";
								if (!TextUtils.isEmpty(errText)) {
									nString = "8.2";
									errText = errText + resources.getString(R.string.FormatYYErr);
								} else {
									nString = "8.3";
									errText = resources.getString(R.string.FormatYYErr2);
									nString = "8.3";
								}
								lineValid = false;
							} else {
								nString = "8.4";
								if (!Character.isDigit(chDrDay.charAt(0)) |
										!Character.isDigit(chDrDay.charAt(1)) |
										!Character.isDigit(chDrDay.charAt(2)) |
										!Character.isDigit(chDrDay.charAt(3))) {
									if (!TextUtils.isEmpty(errText)) {
										nString = "8.5";
										errText = errText + resources.getString(R.string.FormatYYErr);
										nString = "8.5";
										lineValid = false;
									} else {
										nString = "8.6";
										errText = resources.getString(R.string.FormatYYErr2);
										nString = "8.6";
										lineValid = false;
									}
								}
								nString = "8.4";
							}
						}

						nString = "9";
						if (lineValid) {
							nString = "9.1";
							// A duplicate means the same dd.MM and the same name, regardless of
							// year. Because each insert runs immediately, a repeated line later in
							// the same file is also reported as a duplicate.
							Cursor findOne = mDb.rawQuery(
									"select d.nom from dr_all d" +
											" where d.dr_ddmm = ? and d.dr_name = ?",
									new String[] { chDrDate, fName1 });
							nString = "9.2";
							if (findOne.moveToFirst()) {
								if (!TextUtils.isEmpty(dublOne)) {
									nString = "9.3";
									dublOne = dublOne + dublNot + temp;
								} else {
									nString = "9.4";
									dublOne = temp;
								}
							} else {
								nString = "9.5";
								String mDr = "insert into dr_all" +
										" (nom, dr_ddmm, dr_yyyy, dr_name)" +
										" values ('" + mNumberDr + "', '" + chDrDate +
										"', '" + chDrDay +
										"', '" + Utils.escapeSql(fName1) + "')";
								mDb.execSQL(mDr);
								// The number and the added count advance only on a successful
								// insert, so duplicates and rejected lines leave no gaps in nom.
								countAddDr = countAddDr + 1;
								mNumberDr = mNumberDr + 1;
							}
							findOne.close();
						} else {
							nString = "9.6";
							// A rejected entry is the original line followed by its error messages
							// and closed with "]\n".
							errorOne = errorOne + temp + errText + errorNot;
							nString = "9.6";
						}
					}
				}
				nString = "10";
				bufReader.close();
				bufReaderCount.close();

				// The report begins with the added count, e.g. AddCountDR followed by " 3", and
				// each further section is preceded by a blank line.
				importResult = resources.getString(R.string.AddCountDR) + " " + countAddDr;
				nString = "11";

				if (!TextUtils.isEmpty(dublOne)) {
					importResult = importResult + "\n\n" + resources.getString(R.string.DublNot)
							+ "\n" + dublOne;
				}

				nString = "12";
				if (!TextUtils.isEmpty(errorOne)) {
					importResult = importResult + "\n\n" + resources.getString(R.string.ErrNot)
							+ "\n" + errorOne;
				}

			} catch (Exception e) {
				// The step marker and the exception text are shown to the user. Rows inserted
				// before the failure stay in the table, since no transaction wraps the inserts.
				importResult = resources.getString(R.string.ErrLoadFi) + nString + ")\n" + e.toString();
			}

			return importResult;
		}

	}
}
