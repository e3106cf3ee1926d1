package ru.NorneNia.mention.birthday;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.DataImporter;
import ru.NorneNia.mention.MentionExporter;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityNoTabs;
import ru.NorneNia.mention.model.StatusListener;
import ru.NorneNia.mention.util.Utils;

public class SettingsFragment extends Fragment implements View.OnClickListener, StatusListener {

	// Основные переменные
	private String tagPrefix = "";
	private SignedStringDecoder stringLookup;
	private AppHelper settingsStore;
	private Resources resources;
	private Context context;
	private View rootView;
	private LayoutInflater inflater;

	// Элементы интерфейса
	private EditText timeEdit, exportEdit, importEdit;
	private Button importButton, exportButton;
	private Switch birthdaySwitch, oneDaySwitch, showMinSwitch, showDateSwitch;
	private TextInputLayout importInput, exportInput;
	private ProgressBar exportProgress;
	private TextView exportProgressText;
	private CardView android6Card;

	// Метод заполнения списка параметров настроек
	@TargetApi(Build.VERSION_CODES.N)
	private void setupViews() {
		// Tag and step number go into every error report, so a report names the method and the
		// last step reached. Each step sets stringNumber before it runs, and an exception reports
		// that value.
		String stringTag = tagPrefix + stringLookup.getString(116), stringNumber = null;
		try {
			// Инициализация ссылок на элементы интерфейса
			stringNumber = "1";
			Button buttonLink 				= (Button) rootView.findViewById(R.id.settings_button_link);
			Button buttonEvaluation 		= (Button) rootView.findViewById(R.id.settings_button_evaluation);
			Button buttonDeleteBirthday 	= (Button) rootView.findViewById(R.id.settings_button_delete_birthday);
			Button buttonLoadBirthday 		= (Button) rootView.findViewById(R.id.settings_button_load_birthday);
			Button buttonPermission 		= (Button) rootView.findViewById(R.id.settings_button_permission);
			exportButton 					= (Button) rootView.findViewById(R.id.settings_button_export);
			importButton 					= (Button) rootView.findViewById(R.id.settings_button_import);
			birthdaySwitch 					= (Switch) rootView.findViewById(R.id.birthday_switch);
			oneDaySwitch 					= (Switch) rootView.findViewById(R.id.birthday_one_day_switch);
			showMinSwitch 					= (Switch) rootView.findViewById(R.id.show_min_switch);
			showDateSwitch 					= (Switch) rootView.findViewById(R.id.show_date_birthday);
			timeEdit 						= (EditText) rootView.findViewById(R.id.value_edit_time);
			exportEdit 						= (EditText) rootView.findViewById(R.id.value_edit_export);
			importEdit 						= (EditText) rootView.findViewById(R.id.value_edit_import);
			exportInput 					= (TextInputLayout) rootView.findViewById(R.id.value_input_export);
			importInput 					= (TextInputLayout) rootView.findViewById(R.id.value_input_import);
			exportProgress 					= (ProgressBar) rootView.findViewById(R.id.progress_export);
			exportProgressText 				= (TextView) rootView.findViewById(R.id.setting_data_export_progress);
			android6Card					= (CardView) rootView.findViewById(R.id.card_android6);
			stringNumber = "1.1";
			// The card is only made visible from Marshmallow on. On older versions it keeps the
			// visibility set in the layout.
			if (Utils.isMarshmallow()) android6Card.setVisibility(View.VISIBLE);
			stringNumber = "2";
			String currentFontTagStart = Utils.getSelectedFontTag(context);
			String currentFontTagEnd = Utils.closingFontTag();
			String appVersion = "", appDateUpdate, text;
			stringNumber = "3";
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (Exception exception) {
				// A failed package lookup is reported but does not stop setup. appVersion then
				// stays empty and the about text is built without it.
				settingsStore.sendErrorReport(stringTag, stringNumber, exception);
				packageInfo = null;
			}
			stringNumber = "3.1";
			if (packageInfo != null) {
				// The app_version string receives versionName first and then versionCode converted
				// to a String.
				appVersion = String.format(resources.getString(R.string.app_version), packageInfo.versionName, 
						String.valueOf(packageInfo.versionCode));
			}
			stringNumber = "3.2";
			appDateUpdate = resources.getString(R.string.app_date_update);
			stringNumber = "3.3";
			text = resources.getString(R.string.settings_about_text);
			// Добавление текста о версии приложения
			try {
				Spanned about;
				stringNumber = "4";
				// Both branches pass the same four arguments in the same order: font start tag,
				// font end tag, version, update date. settings_about_text must take them in that
				// order.
				if (Utils.isNougat()) {
					stringNumber = "4.1";
					// FROM_HTML_MODE_LEGACY exists only from Nougat on. Older versions use the
					// one-argument fromHtml.
					about = Html.fromHtml(String.format(text, currentFontTagStart, currentFontTagEnd, appVersion,
							appDateUpdate), Html.FROM_HTML_MODE_LEGACY);
				}
				else {
					stringNumber = "4.2";
					about = Html.fromHtml(String.format(text, currentFontTagStart, currentFontTagEnd, appVersion,
							appDateUpdate));
				}
				stringNumber = "4.3";
				((TextView) rootView.findViewById(R.id.about_text)).setText(about);
				stringNumber = "4.4";
				Spanned android6Text;
				if (Utils.isNougat()) {
					stringNumber = "4.5";
					android6Text = Html.fromHtml(String.format(resources.getString(R.string.settings_android6_text),
							currentFontTagStart, currentFontTagEnd), Html.FROM_HTML_MODE_LEGACY);
				}
				else {
					stringNumber = "4.6";
					//noinspection deprecation
					android6Text = Html.fromHtml(String.format(resources.getString(R.string.settings_android6_text),
							currentFontTagStart, currentFontTagEnd));
				}
				stringNumber = "4.7";
				((TextView) rootView.findViewById(R.id.android6_text)).setText(android6Text);
			}
			catch (Exception exception) {
				// If the about or card text fails, the method returns here. The switches and the
				// time field are then not filled, and no click listener is attached.
				settingsStore.sendErrorReport(stringTag, stringNumber, exception);
				return;
			}
			// Заполнение переключателя включения/отключения дней рождения
			stringNumber = "5.1";
			// A stored number above zero means on, and zero or less means off. onClick writes this
			// key back through boolToInt.
			birthdaySwitch.setChecked(settingsStore.getSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u0414\u0420") > 0);
			// Включение или отключение блока настроек дней рождения
			stringNumber = "5.2";
			// This has to follow setChecked, because updateBirthdayBlock reads the switch state to
			// show or hide the block.
			updateBirthdayBlock();
			// Заполнение поля параметра времени получения оповещения о ДР
			stringNumber = "6.1";
			// This is the same key that onActivityResult-style handling writes in case 10007 after
			// the time dialog returns.
			String timeNotification = settingsStore.getSettingText("\u0412\u0440\u0435\u043c\u044f \u0414\u0420");
			stringNumber = "6.2";
			timeEdit.setText(timeNotification);
			// Заполнение переключателя за неделю или за день
			stringNumber = "7.1";
			boolean birthdayDay = settingsStore.getSettingNumber("\u0417\u0430 \u0434\u0435\u043d\u044c") > 0;
			oneDaySwitch.setChecked(birthdayDay);
			// Заполнение переключателя показа минут в расчете времени между текущим моментом и полями "Ближайшие ДР"
			stringNumber = "8.1";
			boolean showMin = settingsStore.getSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u043c\u0438\u043d\u0443\u0442") > 0;
			showMinSwitch.setChecked(showMin);
			// Заполнение переключателя показа даты в ДР
			stringNumber = "8.2";
			showDateSwitch.setChecked(settingsStore.getSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u0434\u0430\u0442\u044b \u0432 \u0414\u0420") > 0);
			// Назначение слушателей нажатий
			buttonLink.setOnClickListener(this);
			buttonEvaluation.setOnClickListener(this);
			buttonDeleteBirthday.setOnClickListener(this);
			buttonLoadBirthday.setOnClickListener(this);
			buttonPermission.setOnClickListener(this);
			exportButton.setOnClickListener(this);
			importButton.setOnClickListener(this);
			birthdaySwitch.setOnClickListener(this);
			oneDaySwitch.setOnClickListener(this);
			showMinSwitch.setOnClickListener(this);
			showDateSwitch.setOnClickListener(this);
			timeEdit.setOnClickListener(this);
			exportEdit.setOnClickListener(this);
			importEdit.setOnClickListener(this);
		}
		catch (Exception exception) {
			settingsStore.sendErrorReport(stringTag, stringNumber, exception);
		}
	}

	// Метод включения или отключения дополнительного блока настроек дней рождения
	private void updateBirthdayBlock() {
		// The block is shown only while birthdaySwitch is checked. Otherwise it is GONE and takes
		// no space.
		String stringTag = tagPrefix + stringLookup.getString(147), stringNumber = null;
		try {
			stringNumber = "1";
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.birthday_block);
			if (birthdaySwitch.isChecked()) {
				layout.setVisibility(View.VISIBLE);
			}
			else {
				layout.setVisibility(View.GONE);
			}
		}
		catch (Exception exception) {
			settingsStore.sendErrorReport(stringTag, stringNumber, exception);
		}
	}

	// Метод, вызываемый при создании представления фрагмента
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Привязка разметки фрагмента в переменной
		rootView = inflater.inflate(R.layout.fragment_settings, null);
		// Получение контекста
		context = rootView.getContext();
		// Инициализация разметчика в классе
		this.inflater = inflater;
		// "" stays the step number if an exception is thrown before step 1 is reached.
		String stringNumber = "";
		try {
			stringNumber = "1";
			// Инициализация декодера строковых констант
			stringLookup = new SignedStringDecoder(context);
			// Инициализация вспомогательного класса
			settingsStore = new AppHelper(context);
			// Получение ресурсов приложения
			resources = getResources();
			// Префикс тегов для сообщений об ошибках
			stringNumber = "2";
			// Every tag built later starts with this prefix, so it must be set before setupViews
			// runs.
			tagPrefix = stringLookup.getString(146);
			// Call a method to setup the individual views
			stringNumber = "3";
			setupViews();
		} catch (Exception exception) {
			// A fixed tag is used here because tagPrefix may not be set yet when the failure
			// happens.
			settingsStore.sendErrorReport("012", stringNumber, exception);
		}
		// Отображение контента фрагмента
		return rootView;
	}

	// Метод обработки результатов вызванных активити
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String stringTag = tagPrefix + stringLookup.getString(58), stringNumber = "";
		try {
			stringNumber = "1";
			// Обработка данных от вызванной активити
			super.onActivityResult(requestCode, resultCode, data);
			stringNumber = "2";
			// Получение параметра от вызванной активити
			String dataKey = stringLookup.getString(125), dataValue;
			// A null Intent ends handling here. This happens after super.onActivityResult has already run.
			if (data == null) return;
			stringNumber = "3";
			Bundle extras = data.getExtras();
			// An Intent with no extras gives an empty string. With extras, getString returns null
			// when the key is absent.
			if (extras == null) {
				dataValue = "";
			}
			else {
				dataValue = extras.getString(dataKey);
			}
			stringNumber = "4";
			switch (requestCode) {
				// These request codes must match the ones passed to startActivityForResult in
				// onClick: 10007 time, 10009 delete all, 10010 export path, 10011 import path.
				case 10007:
					stringNumber = "4.1";
					if (resultCode == Activity.RESULT_OK) {
						stringNumber = "4.2";
						// Отображение времени в поле ввода
						timeEdit.setText(dataValue);
						// Сохранение времени в настройках
						stringNumber = "4.3";
						// The returned value is both shown and saved, and the service is then
						// restarted so it picks up the new time.
						settingsStore.setSettingText("\u0412\u0440\u0435\u043c\u044f \u0414\u0420", dataValue);
						// Запуск службы с новыми настройками
						stringNumber = "4.4";
						settingsStore.startSettingsService();
					}
					break;
				case 10009:
					stringNumber = "5.1";
					if (resultCode == Activity.RESULT_OK) {
						// Отображение информационного сообщения
						stringNumber = "5.2";
						settingsStore.showSnackbar(rootView,
								resources.getString(R.string.dialog_record_delete_all_birthday),
								1);
					}
					break;
				case 10010:
					stringNumber = "6.1";
					if (resultCode == Activity.RESULT_OK) {
						// Отображение выбранного для экспорта пути в текстовом поле экспорта
						exportEdit.setText(dataValue);
					}
					// RESULT_OK fills the path and RESULT_CANCELED clears it. Any other result
					// code leaves the field unchanged.
					stringNumber = "6.2";
					if (resultCode == Activity.RESULT_CANCELED) {
						// Очистка поля при отмене выбора
						exportEdit.setText("");
					}
					break;
				case 10011:
					stringNumber = "7.1";
					if (resultCode == Activity.RESULT_OK) {
						// Отображение выбранного для импорта пути в текстовом поле импорта
						importEdit.setText(dataValue);
					}
					stringNumber = "7.2";
					if (resultCode == Activity.RESULT_CANCELED) {
						// Очистка поля при отмене выбора
						importEdit.setText("");
					}
					break;
				default:
					// Do nothing
			}
		}
		catch (Exception exception) {
			settingsStore.sendErrorReport(stringTag, stringNumber, exception);
		}
	}

	// Метод отображает изменение в статусе операций импорта из файла и экспорта в файл
	@Override
	public void onTaskStatus(String status) {
		// This and onTaskStart and onTaskStop are called by MentionExporter and DataImporter,
		// which receive this fragment as their StatusListener.
		exportProgressText.setText(status);
	}

	// Метод задает виджетам состояние, соответствующие началу выполнения операции экспорта в файл или импорта из файла
	@Override
	public void onTaskStart() {
		// Both buttons and both path fields stay disabled until onTaskStop. This stops a second
		// import or export from being started while one is still running.
		exportButton.setEnabled(false);
		importButton.setEnabled(false);
		exportEdit.setEnabled(false);
		importEdit.setEnabled(false);
		exportProgress.setVisibility(View.VISIBLE);
		exportProgressText.setVisibility(View.VISIBLE);
		exportProgressText.setText("");
	}

	// Метод задает виджетам состояние, соответствующие завершению операции экспорта в файл или импорта из файла
	@Override
	public void onTaskStop() {
		exportButton.setEnabled(true);
		importButton.setEnabled(true);
		exportEdit.setEnabled(true);
		importEdit.setEnabled(true);
		// The status text is left visible, so the last reported status stays on screen after the
		// operation ends.
		exportProgress.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	// Метод жизненного цикла фрагмента
	@Override
	public void onDestroyView() {
		// The settings service is restarted every time this runs, whether or not any setting
		// changed.
		super.onDestroyView();
		// Запуск службы с новыми настройками
		settingsStore.startSettingsService();
	}

	// Method set actions after click on elements of the view
	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onClick(View view) {
		// The keys below are read once per click, before any branch, so a lookup failure is
		// reported as step 1.
		String stringTag = tagPrefix + stringLookup.getString(7), stringNumber = "";
		try {
			stringNumber = "1";
			// Destination address
			String destinationAddress = resources.getString(R.string.app_url);
			// Data key
			String dataKey =  stringLookup.getString(115);
			// Result key
			String resultKey =  stringLookup.getString(141);
			// Caller key
			String callerKey =  stringLookup.getString(3);
			// Message part
			String messagePart =  stringLookup.getString(14);
			stringNumber = "2";
			// The switch for defining the code response view elements
			switch (view.getId()) {
				case R.id.settings_button_link:
					// Share a link to the application
					stringNumber = "2.1";
					Intent linkIntent = new Intent();
					linkIntent.setAction(Intent.ACTION_SEND);
					stringNumber = "2.2";
					linkIntent.putExtra(Intent.EXTRA_TEXT, String.format(resources.getString(R.string.settings_link_text),
							destinationAddress));
					stringNumber = "2.3";
					linkIntent.setType("text/plain");
					stringNumber = "2.4";
					// The chooser lets the user pick the sharing app. The shared text is
					// settings_link_text with app_url inserted.
					startActivity(Intent.createChooser(linkIntent, resources.getText(R.string.settings_link_title)));
					break;
				case R.id.settings_button_evaluation:
					// Open the application page by its address
					stringNumber = "3.1";
					Uri address = Uri.parse(destinationAddress);
					Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
					stringNumber = "3.2";
					startActivity(openLinkIntent);
					break;
				case R.id.settings_button_delete_birthday:
					// Confirm deletion of all birthdays
					stringNumber = "7.1";
					String questionDeleteBirthday = resources.getString(R.string.dialog_delete_question_birthday);
					Intent deleteBirthdayIntent = new Intent(context, ActivityDialogs.class);
					deleteBirthdayIntent.putExtra(dataKey, 101);
					deleteBirthdayIntent.putExtra(messagePart, questionDeleteBirthday);
					// The caller key carries the same value as the request code, 10009.
					deleteBirthdayIntent.putExtra(callerKey, 10009);
					stringNumber = "7.2";
					startActivityForResult(deleteBirthdayIntent, 10009);
					break;
				case R.id.settings_button_load_birthday:
					// Open the birthday loading screen
					stringNumber = "12.1";
					Intent loadBirthdayIntent = new Intent(context, ActivityNoTabs.class);
					loadBirthdayIntent.putExtra(dataKey, 109);
					stringNumber = "12.2";
					startActivity(loadBirthdayIntent);
					break;
				case R.id.settings_button_permission:
					// Request permission to ignore battery optimizations
					stringNumber = "13.1";
					String[] permissions = new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
					// Check permissions
					stringNumber = "13.2";
					// Only the check is made here, and this branch does nothing further with the
					// result.
					settingsStore.checkPermissions(permissions);
					break;
				case R.id.show_date_birthday:
					// Save the option of showing the date of birth
					stringNumber = "14.4";
					settingsStore.setSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u0434\u0430\u0442\u044b \u0432 \u0414\u0420", Utils.boolToInt(
							showDateSwitch.isChecked()));
					break;
				case R.id.value_edit_time:
					// Getting a new time the notification of the birthday
					stringNumber = "5.1";
					Intent timeIntent = new Intent(context, ActivityDialogs.class);
					timeIntent.putExtra(dataKey, 105);
					stringNumber = "5.2";
					String timeValue = timeEdit.getText().toString();
					stringNumber = "5.3";
					// The dialog receives the current date in dd.MM.yyyy, a space, then the field
					// text. An empty field sends the date followed by a trailing space.
					String currentMoment = Utils.formatCurrentDate("dd.MM.yyyy");
					stringNumber = "5.4";
					timeValue = currentMoment + " " + timeValue;
					timeIntent.putExtra(resultKey, timeValue);
					// The time and export dialogs use caller value 2, and the import dialog uses
					// 1.
					timeIntent.putExtra(callerKey, 2);
					stringNumber = "5.6";
					startActivityForResult(timeIntent, 10007);
					break;
				case R.id.settings_button_export:
					// Get the file name is in the widget
					stringNumber = "10.1";
					String exportFileName = exportEdit.getText().toString();
					// A name without text only sets an error on the input layout. A valid name
					// clears any earlier error before the task starts.
					if (Utils.hasText(exportFileName)) {
						stringNumber = "10.2";
						exportInput.setError(null);
						stringNumber = "10.3";
						MentionExporter mentionExporter = new MentionExporter(context, this);
						stringNumber = "10.4";
						// The exporter reports progress through onTaskStart, onTaskStatus and
						// onTaskStop on this fragment.
						mentionExporter.execute(exportFileName);
					} else {
						exportInput.setError(resources.getString(R.string.settings_file_export_null));
					}
					break;
				case R.id.settings_button_import:
					// Get the file name is in the widget
					stringNumber = "11.1";
					String importFileName = importEdit.getText().toString();
					if (Utils.hasText(importFileName)) {
						stringNumber = "11.2";
						importInput.setError(null);
						stringNumber = "11.3";
						DataImporter importTask = new DataImporter(context, this);
						stringNumber = "11.4";
						// Import follows the same rules as export: a non-blank name is required,
						// and progress comes back through the listener methods.
						importTask.execute(importFileName);
					} else {
						importInput.setError(resources.getString(R.string.settings_file_import_null));
					}
					break;
				case R.id.birthday_switch:
					// Changing the state of the use of the notification of birthdays
					stringNumber = "4.1";
					settingsStore.setSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u0414\u0420", Utils.boolToInt(
							birthdaySwitch.isChecked()));
					stringNumber = "4.2";
					updateBirthdayBlock();
					break;
				case R.id.birthday_one_day_switch:
					// Changing the time scale to one day
					stringNumber = "6.1";
					settingsStore.setSettingNumber("\u0417\u0430 \u0434\u0435\u043d\u044c", Utils.boolToInt(
							oneDaySwitch.isChecked()));
					break;
				case R.id.value_edit_export:
					// The choice of the export file
					stringNumber = "8.1";
					String[] permissionsForExport = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					// Check permissions
					stringNumber = "8.2";
					settingsStore.checkPermissions(permissionsForExport);
					// The file picker opens only when getDialogShown() is false after the
					// permission check. Otherwise this tap does nothing more.
					if (!settingsStore.getDialogShown()) {
						stringNumber = "8.3";
						Intent openExportIntent = new Intent(context, ActivityDialogs.class);
						openExportIntent.putExtra(dataKey, 108);
						openExportIntent.putExtra(callerKey, 2);
						stringNumber = "8.4";
						startActivityForResult(openExportIntent, 10010);
					}
					break;
				case R.id.show_min_switch:
					// Switch between the options display "between the moment and the nearest birthday.."
					stringNumber = "14.1";
					settingsStore.setSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u043c\u0438\u043d\u0443\u0442", Utils.boolToInt(
							showMinSwitch.isChecked()));
					break;
				case R.id.value_edit_import:
					// The choice of the import file
					stringNumber = "9.1";
					String[] permissionsForImport = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					// Check permissions
					stringNumber = "9.2";
					settingsStore.checkPermissions(permissionsForImport);
					// This is the same check as for export. The picker result returns under
					// request code 10011 and fills importEdit.
					if (!settingsStore.getDialogShown()) {
						stringNumber = "9.3";
						Intent openImportIntent = new Intent(context, ActivityDialogs.class);
						openImportIntent.putExtra(dataKey, 108);
						openImportIntent.putExtra(callerKey, 1);
						stringNumber = "9.4";
						startActivityForResult(openImportIntent, 10011);
					}
					break;
				default:
					// Other elements
					break;
			}
		}
		catch (Exception exception) {
			settingsStore.sendErrorReport(stringTag, stringNumber, exception);
		}
	}
}
