/*
 * Runs a form for adding or editing one record stored in the SQLite tables mention_all (enabled
 * flag, name, comment) and mention_details (one row per card, holding joined date values and
 * joined time values). onCreateView prepares the helpers and calls loadMention, which reads the
 * mode and id from the host activity's intent, opens the database, adds the first card and, in
 * edit mode, fills the form and rebuilds the cards from the stored rows. Button clicks go through
 * onClick. It records the clicked view in addButton, and the value text in dateText when a row is
 * edited, then starts ActivityDialogs with a request code; onActivityResult uses that same shared
 * state to add or update a row. Each row shows its text in a TextView and keeps its stored value
 * in a view tag, and saveMention joins those tags per card and writes everything in one
 * transaction.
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.util.Utils;

/**
 * The fragment is its own click listener for every button it creates, and onClick dispatches on
 * the view id.
 */
public class MentionFragment extends Fragment implements View.OnClickListener {
	private SignedStringDecoder decoder;
	private MentionDbHelper dbHelper;
	private AppHelper appHelper;
	private SQLiteDatabase database;

	private View rootView;
	private Context context;
	private Activity activity;
	private Resources resources;

	/**
	 * This stays 0 when the intent has no extras; otherwise loadMention reads it from the intent
	 * with 1 as the default. It decides between a query plus update (0) and an insert (1).
	 */
	private int mode;             // 0 - edit, 1 - add
	/**
	 * The record id read from the intent. It is used for the queries in loadMention.
	 */
	private int mentionId;
	/**
	 * This starts equal to mentionId, and in add mode saveMention replaces it with the id returned
	 * by the insert. Edit-mode deletes and updates, and every mention_id written for the details,
	 * use this value.
	 */
	private int currentId;

	/**
	 * The value TextView of the row being edited. A null value tells openDateTimePicker that a new
	 * time row is wanted rather than an edit. onClick sets it before any picker opens, and
	 * onActivityResult writes the result into it.
	 */
	private TextView dateText;
	/**
	 * addDateTimeView finds the target date or time block through this view's parent, so it must
	 * point at a button of the right card before each call. onClick sets it to the clicked view,
	 * and loadMention sets it to the card's add buttons.
	 */
	private View addButton;

	/**
	 * Prepended to every error-report tag. It is empty until onCreateView reads it from the
	 * decoder.
	 */
	private String tagPrefix = "";
	/**
	 * Numbers the tags of cards and value rows, one for each view made by this form.
	 */
	private int blockCounter = 0;

	/**
	 * The inflater passed to onCreateView. It is reused to inflate cards and rows after creation.
	 */
	private LayoutInflater inflater;

	/**
	 * Добавление новой строки даты или времени
	 * @param taskId Идентификатор операции
	 * @param textValue Отображаемое значение
	 * @param dateValue Техническое значение
	 */
	private void addDateTimeView(int taskId, String textValue, String dateValue) {
		// Each taskDescription value labels the step in progress, so an error report names the
		// step that threw.
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(153);

		try {
			taskDescription = "2";
			// The button's parent must contain both block_for_time and block_for_date, so both
			// lookups below search under it.
			LinearLayout addButtonBlock = (LinearLayout) this.addButton.getParent();

			// Блок для отображаемого значения: время (taskId == 2) или дата
			LinearLayout timeBlock = null;
			if (taskId == 2) {
				timeBlock = (LinearLayout) addButtonBlock.findViewById(R.id.block_for_time);
			} else {
				timeBlock = (LinearLayout) addButtonBlock.findViewById(R.id.block_for_date);
			}

			// The row is inflated without a parent and attached to the chosen block only at the
			// end, so a failure before that leaves the form unchanged.
			View newView = inflater.inflate(R.layout.item_add_datetime_value, null);
			taskDescription = "3";

			TextView timeValueTextView = (TextView) newView.findViewById(R.id.mention_datetime_value);
			Button newTimeDeleteButton = (AppCompatButton) newView.findViewById(R.id.mention_button_time_del);
			Button newTimeEditButton   = (AppCompatButton) newView.findViewById(R.id.mention_button_time_edit);

			taskDescription = "4";
			timeValueTextView.setText(textValue);

			taskDescription = "5";
			// The identity comes from a counter, so rows created in the same millisecond, as in the
			// loading loop, still get distinct tags. Removal deletes the first child whose tag matches.
			String newIdentity = String.valueOf(++this.blockCounter);
			// The tag comes from the tag_block_del format string filled with the counter value.
			// The counter is shared with addParamDateCard, so a row and a card never get the same
			// number.
			String blockTag = String.format(this.resources.getString(R.string.tag_block_del), newIdentity);

			// removeDateTimeView matches rows by this tag on the row's root view.
			newView.setTag(R.id.tag_block_id, blockTag);
			// The stored value is kept apart from the shown text. saveMention and
			// openDateTimeEditor read this tag, not the text.
			timeValueTextView.setTag(R.id.tag_block_date_value, dateValue);

			taskDescription = "6";
			// Delete and edit on the row are routed back through onClick, which tells them apart
			// by id.
			newTimeDeleteButton.setOnClickListener(this);
			newTimeEditButton.setOnClickListener(this);

			taskDescription = "7";
			timeBlock.addView(newView);
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Удаление строки даты и времени
	 * @param senderView Представление вызвавшее функцию
	 * @param viewType 1 - карточка параметров целиком, 2 - строка значения даты или времени
	 */
	private void removeDateTimeView(View senderView, int viewType) {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(152);
		try {
			taskDescription = "1";
			LinearLayout senderBlock = null;
			LinearLayout parentBlock = null;
			// For both kinds, three getParent steps lead from the pressed button to the root of
			// its card or row. A card is removed from block_for_param_dates, and a row from its
			// fourth ancestor, which is the date or time block holding it.
			switch (viewType) {
				case 1:
					taskDescription = "1.1";
					senderBlock = (LinearLayout) senderView.getParent().getParent().getParent();
					parentBlock = (LinearLayout) this.rootView.findViewById(R.id.block_for_param_dates);
					break;
				case 2:
					taskDescription = "1.2";
					senderBlock = (LinearLayout) senderView.getParent().getParent().getParent();
					parentBlock = (LinearLayout) senderView.getParent().getParent().getParent().getParent();
					break;
			}

			taskDescription = "2";
			// Any viewType other than 1 or 2 leaves both blocks null, and nothing is removed.
			if (senderBlock == null || parentBlock == null)
				return;
			if (senderBlock.getTag(R.id.tag_block_id) == null)
				return;

			taskDescription = "3";
			String tagIdentity = senderBlock.getTag(R.id.tag_block_id).toString();

			taskDescription = "4";
			// The container's children are searched for the same tag, and only the first match is
			// removed; children without a tag are skipped.
			for (int h = 0; h < parentBlock.getChildCount(); h++) {
				taskDescription = "5";

				if (parentBlock.getChildAt(h).getTag(R.id.tag_block_id) == null)
					continue;

				String tagIdentityInner = parentBlock.getChildAt(h).getTag(R.id.tag_block_id).toString();

				taskDescription = "6";
				if(Utils.hasText(tagIdentity) && Utils.hasText(tagIdentityInner))         // Если тег не пустой
					if(tagIdentity.equals(tagIdentityInner)) {                 			  // И совпадает с тегом текущего представления
						parentBlock.removeView(parentBlock.getChildAt(h));   // То удаляем его
						break;
					}
			}
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Загрузка данных о событии
	 */
	private void loadMention() {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(116);

		try {
			taskDescription = "1";
			// Intent extra keys come from the decoder, and the same indices are used when this
			// fragment builds its own intents.
			String keyTaskId    = this.decoder.getString(3);
			String keyMentionId = this.decoder.getString(4);

			taskDescription = "2";
			Bundle intentExtras = this.activity.getIntent().getExtras();
			if (intentExtras != null) {
				this.mode       = intentExtras.getInt(keyTaskId, 1);
				this.mentionId = intentExtras.getInt(keyMentionId, 0);
				this.currentId = this.mentionId;
			}

			taskDescription = "3";
			Button dateButton = (Button) this.rootView.findViewById(R.id.mention_button_add_param_date);
			Button saveButton = (Button) this.rootView.findViewById(R.id.mention_button_saved);

			taskDescription = "4";
			// The database stays open for the fragment's view lifetime and is closed in
			// onDestroyView.
			this.dbHelper = new MentionDbHelper(context);
			this.database = this.dbHelper.getWritableDatabase();

			taskDescription = "5";
			// The first card is always present and is added without a visible delete button. The
			// loop below fills it from the first detail row before it adds any more cards.
			this.addParamDateCard(false);

			taskDescription = "6";
			// Only edit mode reads stored data; add mode keeps the single empty card.
			if (this.mode == 0) {
				String tableName = "mention_all";
				String where     = "_id = ?";
				String[] params  = {String.valueOf(this.mentionId)};
				Cursor cursor    = this.database.query(
									tableName,
									new String[] {
										"enabled",
										"name",
										"comment"
									},
									where,
									params,
									null,
									null,
									null
				);

				taskDescription = "5";
				// If no mention_all row matches, the fields stay empty, but the details are still
				// queried.
				if (cursor.moveToFirst()) {
					taskDescription = "6";
					EditText nameEditText = (EditText) this.rootView.findViewById(R.id.value_edit_name);
					EditText descrEditText = (EditText) this.rootView.findViewById(R.id.value_edit_description);
					Switch dataSwitch = (Switch) this.rootView.findViewById(R.id.mention_data_switch);

					taskDescription = "7";
					String name = cursor.getString(1);
					if(Utils.hasText(name))
						nameEditText.setText(name);

					taskDescription = "8";
					String description = cursor.getString(2);
					if(Utils.hasText(description))
						descrEditText.setText(description);

					taskDescription = "9";
					// The enabled column is stored as an int and mapped to the switch through
					// Utils.isOne.
					dataSwitch.setChecked(Utils.isOne(cursor.getInt(0)));
				}
				cursor.close();

				taskDescription = "10";
				tableName = "mention_details";
				where     = "mention_id = ?";
				params    = new String[] {String.valueOf(this.mentionId)};
				Cursor cursorDetail    = this.database.query(
									tableName,
									new String[] {
										"date_value",
										"time_value"
									},
									where,
									params,
									null,
									null,
									null
				);

				taskDescription = "11";
				// Each mention_details row becomes one card, in cursor order.
				if (cursorDetail.moveToFirst()) {
					String separator = resources.getString(R.string.mention_value_separator);
					LinearLayout parentBlock = (LinearLayout) this.rootView.findViewById(R.id.block_for_param_dates);
					int paramCounter = 0;
					do {
						taskDescription = "10";
						paramCounter++;
						String dates = cursorDetail.getString(0);
						String times = cursorDetail.getString(1);

						taskDescription = "11";
						// A new card is added only when the rows outnumber the cards. For the
						// second row, paramCounter is 2 and childCount is 1, so a card is added,
						// and index paramCounter-1 = 1 then refers to it.
						if(parentBlock.getChildCount() < paramCounter)
							this.addParamDateCard(true);

						taskDescription = "12";
						View parentView = parentBlock.getChildAt(paramCounter-1);

						taskDescription = "13";

						// Сперва добываем отображаемое время
						String[] timeItems = times.split(separator);
						// addButton points into this card so that addDateTimeView puts the rows
						// here.
						this.addButton = parentView.findViewById(R.id.card_button_add_time);

						taskDescription = "13.1";
						for (String timeItem: timeItems) {
							taskDescription = "13.2";
							String timeValue = timeItem.replace("[", "").replace("]", "");

							taskDescription = "13.3";
							this.addDateTimeView(2, timeValue, timeItem);
						}

						taskDescription = "14";
						// Затем разбираем значения дат
						String[] dataItems = dates.split(separator);
						this.addButton = parentView.findViewById(R.id.card_button_add_date);

						StringBuilder weekdayValues = new StringBuilder();   // Строка для хранения формальных выражений (дни недели)
						StringBuilder weekdayTexts = new StringBuilder();    // Строка для хранения отображаемых выражений (дни недели)
						StringBuilder monthDayValues = new StringBuilder();  // Форм. выражения для дней месяца
						StringBuilder monthDayTexts = new StringBuilder();   // Отобр. выражения для дней месяца

						taskDescription = "14.1";
						for (String dataItem: dataItems) {
							taskDescription = "14.2";
							// Тут сразу разбираемся с типом
							int dataType = Integer.valueOf(dataItem.substring(1, dataItem.indexOf(":")));

							taskDescription = "14.3";
							String toDisplay = dataItem.replace("[" + dataType + ":", "").replace("]", "");

							taskDescription = "14.4";

							// Types 0 and 3 each get their own row. Type 1 items are gathered into
							// one weekday row, and every other type into one month-day row.
							if (dataType == 0) // Разовое событие
								this.addDateTimeView(1, toDisplay, dataItem);
							else if (dataType == 1) { // Дни недели
								taskDescription = "14.5";
								// The separator, plus a space in the shown text, goes only between
								// items. openDateTimeEditor removes those spaces again.
								if (weekdayValues.length() > 0) {
									weekdayValues.append(separator);
									weekdayTexts.append(separator);
									weekdayTexts.append(" ");
								}

								taskDescription = "14.6";
								weekdayValues.append(dataItem);
								weekdayTexts.append(toDisplay);
							} else if (dataType == 3) { // Каждые N дней
								taskDescription = "14.7";
								// The part after "_" is the N used by the count_every_day plural,
								// both as its quantity and as its format argument. For an item
								// ending in "_3", N is 3.
								String[] sorted = toDisplay.split("_");
								taskDescription = "14.8";
								// Текстовое представление
								String toShow = resources.getQuantityString(R.plurals.count_every_day, Integer.valueOf(sorted[1]), Integer.valueOf(sorted[1]));
								taskDescription = "14.9";
								// Добавляем в нужную область
								this.addDateTimeView(1, toShow, dataItem);
							} else // Дни месяца
							{
								taskDescription = "14.10";
								if (monthDayValues.length() > 0) {
									monthDayValues.append(separator);
									monthDayTexts.append(separator);
									monthDayTexts.append(" ");
								}

								taskDescription = "14.11";
								monthDayValues.append(dataItem);
								monthDayTexts.append(toDisplay);
							}
						}

						taskDescription = "14.12";
						// A grouped row stores the joined raw items as its tag, so saveMention
						// writes the same joined string back when it joins row tags with the
						// separator.
						if (weekdayValues.length() > 0)
							this.addDateTimeView(1, weekdayTexts.toString(), weekdayValues.toString());

						taskDescription = "14.13";
						if (monthDayValues.length() > 0)
							this.addDateTimeView(1, monthDayTexts.toString(), monthDayValues.toString());
					} while (cursorDetail.moveToNext());
				}
				cursorDetail.close();
			}

			taskDescription = "15";
			dateButton.setOnClickListener(this);
			saveButton.setOnClickListener(this);
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Opens the time dialog with picker code 105 and task id 2. When dateText is null a new row is
	 * wanted: request code 10007 and the current date-time as the start value. Otherwise the row
	 * is edited with request code 10012, and the start value is today's date followed by the row's
	 * shown text. onActivityResult handles both codes.
	 */
	private void openDateTimePicker() {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(154);

		try {
			taskDescription = "1";
			String keyPickerCallCode = this.decoder.getString(115);
			String keyCurrentValue   = this.decoder.getString(141);
			String keyTaskId         = this.decoder.getString(3);

			taskDescription = "2";
			Intent intent = new Intent(this.context, ActivityDialogs.class);
			intent.putExtra(keyPickerCallCode, 105);

			// This request code is changed to 10012 only in the editing branch below.
			int paramDateRequestCode = 10007;
			String paramValue = "";

			taskDescription = "3";
			if (this.dateText == null) {
				taskDescription = "3.1";
				paramValue = Utils.formatCurrentDate("dd.MM.yyyy HH:mm:ss");
			}
			else {
				taskDescription = "3.2";
				String currentTime = this.dateText.getText().toString();
				paramValue = Utils.formatCurrentDate("dd.MM.yyyy") + " " + currentTime;
				paramDateRequestCode = 10012;
			}

			taskDescription = "4";
			intent.putExtra(keyCurrentValue, paramValue);
			intent.putExtra(keyTaskId, 2);

			taskDescription = "5";
			startActivityForResult(intent, paramDateRequestCode);
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Opens the dialog that edits the date row held in dateText, with a type read from its stored
	 * value the same way loadMention reads it. Type 3 goes to picker code 112 with request 10016.
	 * Type 0 falls through to picker code 105 with request 10006. Every other type goes to picker
	 * code 110 with request 10014.
	 */
	private void openDateTimeEditor() {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(156);

		try {
			taskDescription = "1";
			String keyPickerCallCode = this.decoder.getString(115);
			String keyStrValue       = this.decoder.getString(125);
			String keyCurrentValue   = this.decoder.getString(141);
			String keyTaskId         = this.decoder.getString(3);

			taskDescription = "2";
			// If no row is selected, or the row has no stored value, no dialog opens.
			if(this.dateText == null)
				return;

			taskDescription = "3";
			if(this.dateText.getTag(R.id.tag_block_date_value) == null)
				return;

			taskDescription = "4";
			String dateData = this.dateText.getTag(R.id.tag_block_date_value).toString();
			int taskId      = Integer.valueOf(dateData.substring(1, dateData.indexOf(":")));
			// Removing spaces undoes the separator-plus-space joining used for the shown text of
			// grouped rows.
			String paramValue = this.dateText.getText().toString().replace(" ", "");

			taskDescription = "5";
			// Type 0 skips both branches and reaches the single-date dialog after this if-else.
			if(taskId == 0 || taskId == 3) {
				if (taskId == 3) {
					taskDescription = "6.1";
					Intent intent = new Intent(this.context, ActivityDialogs.class);
					intent.putExtra(keyPickerCallCode, 112);

					taskDescription = "6.2";
					// The every-N-days dialog gets the whole raw stored value, not the shown text.
					intent.putExtra(keyStrValue, this.dateText.getTag(R.id.tag_block_date_value).toString());

					taskDescription = "6.3";
					startActivityForResult(intent, 10016);
					return;
				}
			} else {
				taskDescription = "7.1";
				Intent intent = new Intent(this.context, ActivityDialogs.class);
				intent.putExtra(keyPickerCallCode, 110);
				intent.putExtra(keyStrValue, paramValue);
				intent.putExtra(keyTaskId, taskId);

				taskDescription = "7.2";
				startActivityForResult(intent, 10014);
				return;
			}

			taskDescription = "5.1";
			Intent intent = new Intent(this.context, ActivityDialogs.class);
			intent.putExtra(keyPickerCallCode, 105);
			intent.putExtra(keyCurrentValue, paramValue);

			taskDescription = "5.2";
			startActivityForResult(intent, 10006);
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Сохранение события
	 */
	private void saveMention() {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(133);

		try {
			taskDescription = "1";
			String separator  = this.resources.getString(R.string.mention_value_separator);
			String resultKey = this.decoder.getString(125);

			taskDescription = "2";

			// The form views are found under rootView, so this method needs the view built by
			// onCreateView.
			TextInputLayout nameInput = (TextInputLayout) this.rootView.findViewById(R.id.value_input_name);
			EditText nameEditText = (EditText) this.rootView.findViewById(R.id.value_edit_name);
			EditText descrEditText = (EditText) this.rootView.findViewById(R.id.value_edit_description);
			Switch dataSwitch = (Switch) this.rootView.findViewById(R.id.mention_data_switch);
			LinearLayout parentBlock = (LinearLayout) this.rootView.findViewById(R.id.block_for_param_dates);

			taskDescription = "3";
			String name = nameEditText.getText().toString();

			// An empty name marks the input with an error and shows a snackbar. The method then
			// returns before the transaction starts, so nothing is written.
			if(!Utils.hasText(name)){
				String error = this.resources.getString(R.string.mention_name_null);

				nameInput.setError(error);

				String snackBarText = this.resources.getString(R.string.mention_exists_null);
				this.appHelper.showSnackbar(this.rootView, snackBarText, 0);
				return;
			} else
				nameInput.setError(null);

			taskDescription = "4";
			String description = descrEditText.getText().toString();
			// The description is trimmed only when Utils.hasText accepts it; otherwise it is
			// stored as read.
			if(Utils.hasText(description))
				description = description.trim();

			// The switch state is stored as an int through Utils.boolToInt.
			int isEnabled = Utils.boolToInt(dataSwitch.isChecked());

			taskDescription = "5";
			List<String[]> dateValues = new ArrayList<String[]>();

			// Every card produces a pair: index 0 holds its joined date values and index 1 its
			// joined time values.
			for (int h = 0; h < parentBlock.getChildCount(); h++)
			{
				taskDescription = "6";

				View view = parentBlock.getChildAt(h);
				TextView errorInfoText = (TextView) view.findViewById(R.id.err_info);

				String[] valueStrings = new String[2];

				for(int i = 0; i < 2; i++)
				{
					StringBuilder buildValue = new StringBuilder();

					LinearLayout dateTimeValueBlock = null;
					// Для дат
					if(i == 0) {
						taskDescription = "8";
						dateTimeValueBlock = (LinearLayout) view.findViewById(R.id.block_for_date);
					}
					else  // Для времени
					{
						dateTimeValueBlock = (LinearLayout) view.findViewById(R.id.block_for_time);
					}

					taskDescription = "8";
					// Перебираем все элементы TextView которые есть в блоке
					for (int j = 0; j < dateTimeValueBlock.getChildCount(); j++)
					{
						taskDescription = "7";
						// Each child of the block is an inflated row, and its value TextView
						// carries the stored value in a tag.
						TextView valueText = (TextView) dateTimeValueBlock.getChildAt(j).findViewById(R.id.mention_datetime_value);

						taskDescription = "8";
						if(valueText.getTag(R.id.tag_block_date_value) != null)
						{
							String value = valueText.getTag(R.id.tag_block_date_value).toString();
							taskDescription = "9";
							// И если строка не пустая
							if(Utils.hasText(value))
							{
								// То сперва добавляем разделитель
								if(buildValue.length() > 0)
									buildValue.append(separator);
								// А потом непосредственно переданную строку
								buildValue.append(value);
							}
						}
					}

					taskDescription = "10";
					// If any card has no dates or no times, the whole save stops, and that card's
					// err_info is shown. Cards already checked have had their err_info hidden
					// again, and nothing has been written yet.
					if(buildValue.length() == 0)
					{
						errorInfoText.setVisibility(View.VISIBLE);
						String snackBarText = this.resources.getString(R.string.mention_exists_null);
						this.appHelper.showSnackbar(this.rootView, snackBarText, 0);
						return;
					} else
						errorInfoText.setVisibility(View.GONE);

					valueStrings[i] = buildValue.toString();
				}

				taskDescription = "11";
				dateValues.add(valueStrings);
			}

			taskDescription = "20";
			// The transaction starts only after every card has passed validation.
			this.database.beginTransaction();

			taskDescription = "21";
			// In edit mode all detail rows of the record are deleted first and then inserted again
			// from the form, so the stored cards always match the form.
			if(this.mode == 0)            // Редактируемое событие
			{
				if(this.currentId > 0) {
					taskDescription = "21.1";
					String table = "mention_details";
					String where = "mention_id = ?";         // Условие выборки
					String[] params = {String.valueOf(this.currentId)};          // Параметры для условия выборки

					this.database.delete(table, where, params);
				}
			}

			taskDescription = "22";
			ContentValues values = new ContentValues();
			values.put("enabled", isEnabled);
			values.put("name", name);
			values.put("comment", description);
			taskDescription = "23";

			String insertedMessage;
			if(this.mode == 1) {                      // Добавляемое событие
				// The new row id, cast to int, becomes currentId, which is the mention_id of the
				// detail rows inserted below.
				this.currentId = (int) this.database.insert("mention_all", null, values);
				insertedMessage = this.resources.getString(R.string.mention_add);
			}
			else
			{
				taskDescription = "23.1";
				this.database.update("mention_all", values, "_id = ?", new String[] {String.valueOf(this.currentId)});
				insertedMessage = this.resources.getString(R.string.mention_saved);
			}

			taskDescription = "24";
			for(String[] dateValue: dateValues)
			{
				taskDescription = "25";
				values = new ContentValues();
				values.put("mention_id", this.currentId);
				// Both joined strings pass through Utils.escapeSql before they are stored.
				values.put("date_value", Utils.escapeSql(dateValue[0]));
				values.put("time_value", Utils.escapeSql(dateValue[1]));

				taskDescription = "26";
				this.database.insert("mention_details", null, values);
			}

			taskDescription = "30";
			// Marking the transaction successful before endTransaction commits the delete, the
			// record write and every detail insert together.
			this.database.setTransactionSuccessful();

			taskDescription = "31";
			this.database.endTransaction();

			taskDescription = "32";
			// The settings service is started only after the commit.
			this.appHelper.startSettingsService();

			taskDescription = "33";
			// Формируем возвращаемый интент
			Intent returnIntent = new Intent();
			taskDescription = "34";
			// The message for the added or saved case goes back to the calling activity under the
			// decoder key 125, and the host activity is then finished.
			returnIntent.putExtra(resultKey, insertedMessage);

			taskDescription = "35";
			this.activity.setResult(Activity.RESULT_OK,returnIntent);
			activity.finish();

			return;
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Добавляем новый блок с параметрами
	 * @param isInCall Показывать ли кнопку удаления блока
	 */
	private void addParamDateCard(boolean isInCall)
	{
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(151);

		try {
			taskDescription = "1";
			LinearLayout parentBlock = (LinearLayout) this.rootView.findViewById(R.id.block_for_param_dates);

			taskDescription = "2";
			View newView = this.inflater.inflate(R.layout.item_add_param_date, null);

			taskDescription = "3";
			Button deleteCardButton = (AppCompatButton) newView.findViewById(R.id.card_button_delete);
			Button addDateButton    = (AppCompatButton) newView.findViewById(R.id.card_button_add_date);
			Button addTimeButton    = (AppCompatButton) newView.findViewById(R.id.card_button_add_time);

			taskDescription = "4";
			String newIdentity = String.valueOf(++this.blockCounter);
			String blockTag = String.format(this.resources.getString(R.string.tag_block_del), newIdentity);

			newView.setTag(R.id.tag_block_id, blockTag);

			taskDescription = "5";
			if(isInCall)       // Если тру значит вызов при работе программы
				deleteCardButton.setVisibility(View.VISIBLE);

			taskDescription = "6";
			deleteCardButton.setOnClickListener(this);
			addDateButton.setOnClickListener(this);
			addTimeButton.setOnClickListener(this);

			taskDescription = "7";
			parentBlock.addView(newView);
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The context comes from the inflated view and is cast to Activity, so the fragment relies
		// on that context being its host activity.
		this.rootView = inflater.inflate(R.layout.fragment_add_or_edit_mention, null);
		this.context  = this.rootView.getContext();
		this.activity = (Activity) this.context;

		String taskDescription = "";
		try {
			taskDescription = "1";
			this.decoder   = new SignedStringDecoder(this.context);
			this.appHelper = new AppHelper(this.context);
			this.resources = this.getResources();

			this.inflater = inflater;

			taskDescription = "2";
			// tagPrefix has to be set before loadMention so that the tags in its error reports
			// carry the prefix.
			this.tagPrefix = this.decoder.getString(126);

			taskDescription = "3";
			this.loadMention();
		} catch (Exception e) {
			// The prefix may not exist yet at this point, so a fixed tag is used here.
			this.appHelper.sendErrorReport("006", taskDescription, e);
		}

		return this.rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String taskDescription = "";
		String tagText         = this.tagPrefix + this.decoder.getString(58);

		try {
			taskDescription = "1";
			super.onActivityResult(requestCode, resultCode, data);

			taskDescription = "2";
			String convertTo = this.decoder.getString(123);
			String keyUsedCallCode = this.decoder.getString(125);
			String keyDateTimeId = this.decoder.getString(129);
			String paramDateValueId = this.resources.getString(R.string.mention_param_date_value_id);
			String separator = this.resources.getString(R.string.mention_value_separator);

			taskDescription = "3";
			// With no data intent nothing is changed, even when the result is OK.
			if(data == null) {
				return;
			}

			String textValue     = "";
			String dateValue     = "";
			int dateId           = 0;
			int periodParamValue = 0;

			Bundle extras = data.getExtras();
			if(extras != null)
			{
				// textValue is the dialog's shown text. dateValue is a stored value given by the
				// dialog, periodParamValue the period under the same key plus "2", and dateId the
				// date type, which is 0 when missing.
				textValue        = extras.getString(keyUsedCallCode);
				dateValue        = extras.getString(convertTo);
				periodParamValue = extras.getInt(keyUsedCallCode + "2", 0);
				dateId           = extras.getInt(keyDateTimeId);
			}

			taskDescription = "4";

			// Request 10007 adds a new time row. Its stored value is the text wrapped with the
			// mention_param_date_value_id format, and addButton still points at the card whose
			// add-time button started the dialog.
			if(requestCode == 10007)
			{
				taskDescription = "4.1";
				if(resultCode == Activity.RESULT_OK)
				{
					taskDescription = "4.2";
					dateValue = String.format(paramDateValueId, textValue);

					taskDescription = "4.3";
					// Добавляем отображаемое время
					this.addDateTimeView(2, textValue, dateValue);
				}
			}

			taskDescription = "5";
			// Request 10012 rewrites the text and stored value of the time row kept in dateText.
			if(requestCode == 10012)
			{
				taskDescription = "5.1";
				if(resultCode == Activity.RESULT_OK)
				{
					taskDescription = "5.2";
					dateValue = String.format(paramDateValueId, textValue);

					taskDescription = "5.3";
					this.dateText.setText(textValue);
					this.dateText.setTag(R.id.tag_block_date_value, dateValue);
				}
			}

			taskDescription = "6";
			// Request 10013 adds a date row with the stored value exactly as the dialog returned
			// it.
			if(requestCode == 10013)
			{
				taskDescription = "6.1";
				if(resultCode == Activity.RESULT_OK)
				{
					taskDescription = "6.2";
					this.addDateTimeView(1, textValue, dateValue);
				}
			}

			taskDescription = "7";
			// Request 10006 prefixes the single date with type 0, so loadMention and
			// openDateTimeEditor read it back as type 0.
			if(requestCode == 10006)
			{
				taskDescription = "7.1";
				if(resultCode == Activity.RESULT_OK)
				{
					taskDescription = "7.2";
					dateValue = String.format(paramDateValueId, "0:" + textValue);
					this.dateText.setText(textValue);
					this.dateText.setTag(R.id.tag_block_date_value, dateValue);
				}
			}

			taskDescription = "8";
			// Request 10014 splits the returned dates on the separator and turns each into dateId,
			// a colon and the date, wrapped with the value format. With dateId 1 and the dates a
			// and b, the stored value is format("1:a"), the separator, then format("1:b"). The
			// shown text puts a space after each separator.
			if(requestCode == 10014)
			{
				taskDescription = "7.1";
				if(resultCode == Activity.RESULT_OK) 
				{
					taskDescription = "7.2";
					if(Utils.hasText(textValue))
					{
						taskDescription = "7.3";
						// Парсим все полученные значения дат, и преобразуем их к собственному формату
						String[] dates = textValue.split(separator);
						taskDescription = "7.4";
						StringBuilder sb = new StringBuilder();

						for(String date: dates) {
							taskDescription = "7.5";
							if(sb.length() > 0)
								sb.append(separator);

							String tmpValue = String.valueOf(dateId) + ":" + date;
							sb.append(String.format(paramDateValueId, tmpValue));
						}

						taskDescription = "7.6";
						String rawValue = sb.toString();

						taskDescription = "7.8";
						String displayText = textValue.replace(separator, separator + " ");

						taskDescription = "7.8";
						this.dateText.setText(displayText);
						this.dateText.setTag(R.id.tag_block_date_value, rawValue);
					}
				}
			}

			// Request 10016 stores dateId, a colon, the date in milliseconds, "_" and the period.
			// This is the layout that loadMention splits on "_" for type 3, and the shown text is
			// the count_every_day plural of the period.
			if(requestCode == 10016)
			{
				if(resultCode == Activity.RESULT_OK) 
				{
					if(Utils.hasText(textValue)) 
					{
						taskDescription = "9.2";
						dateValue = String.valueOf(dateId) + ":" + Utils.parseDateToMillis(textValue) + "_" + String.valueOf(periodParamValue);
						dateValue = String.format(paramDateValueId, dateValue);

						taskDescription = "9.3";
						String currentTime = this.resources.getQuantityString(R.plurals.count_every_day, periodParamValue, periodParamValue);

						taskDescription = "9.2";
						this.dateText.setText(currentTime);
						this.dateText.setTag(R.id.tag_block_date_value, dateValue);
					}
				}
			}
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View button) {
		String taskDescription = "";
		String tagText = this.tagPrefix + this.decoder.getString(7);
		try {
			taskDescription = "1";
			String pickerCallCode = this.decoder.getString(115);
			String keyTaskId = this.decoder.getString(3);

			taskDescription = "2";
			// The clicked view is kept before the switch, so a later dialog result adds its row to
			// the card of the button that opened the dialog.
			this.addButton = button;

			switch(button.getId())
			{
				case R.id.mention_button_add_param_date:
					taskDescription = "2.1";
					this.addParamDateCard(true);
					break;
				case R.id.card_button_add_date:
					taskDescription = "7.1";
					Intent intent = new Intent(this.context, ActivityDialogs.class);
					intent.putExtra(pickerCallCode, 103);
					// 10013 is sent both as the task id extra and as the request code.
					intent.putExtra(keyTaskId, 10013);

					taskDescription = "7.2";
					startActivityForResult(intent, 10013);
					break;
				case R.id.card_button_add_time:
					taskDescription = "4.1";
					// Clearing dateText makes openDateTimePicker create a new row instead of
					// editing one.
					this.dateText = null;
					this.openDateTimePicker();
					break;
				case R.id.mention_button_time_edit:
					taskDescription = "5.1";
					// Two parents up from the edit button is the RelativeLayout that holds the
					// value text, and two more is the date or time block. That block's id chooses
					// the time dialog or the date editor.
					RelativeLayout valueBlock    = (RelativeLayout) button.getParent().getParent();
					LinearLayout rowBlock        = (LinearLayout) valueBlock.getParent().getParent();
					this.dateText                = (TextView) valueBlock.findViewById(R.id.mention_datetime_value);

					if(rowBlock.getId() == R.id.block_for_time) {
						taskDescription = "5.2";
						this.openDateTimePicker();
					}
					else {
						taskDescription = "5.3";
						this.openDateTimeEditor();
					}
					break;
				case R.id.mention_button_time_del:
					taskDescription = "6.1";
					this.removeDateTimeView(button, 2);
					break;
				case R.id.card_button_delete:
					taskDescription = "3.1";
					this.removeDateTimeView(button, 1);
					break;
				case R.id.mention_button_saved:
					taskDescription = "8.1";
					this.saveMention();
					break;
			}
		} catch (Exception e) {
			this.appHelper.sendErrorReport(tagText, taskDescription, e);
		}
	}

	/**
	 * Closes the database and helper opened in loadMention when the view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		this.database.close();
		this.dbHelper.close();
	}
}
