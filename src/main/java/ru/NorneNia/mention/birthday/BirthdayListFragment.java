/*
 * Shows upcoming birthdays from the dr_all table in a RecyclerView list and lets the user add,
 * edit or delete them through ActivityDialogs. Each onResume starts a LoadRecordsTask:
 * onPreExecute shows the progress bar, doInBackground runs loadRecords to query the rows and build
 * Birthday items, and onPostExecute hands them to showRecords, which installs a fresh
 * BirthdayAdapter. Menu actions keep the chosen Birthday in selectedRecord and start a dialog for
 * result. onActivityResult then shows a snackbar and, on a confirmed delete, removes that item
 * from the adapter. The alive flag is set in onCreateView and cleared in onDestroyView, and it
 * gates both the query and the view update.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.adapter.BirthdayAdapter;
import ru.NorneNia.mention.model.Birthday;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.util.Utils;

/**
 * Acts as the MenuListener for adapter rows, which report the row position through onMenuAction;
 * onPositionSelected does nothing.
 */
public class BirthdayListFragment extends Fragment implements MenuListener
{
	private Context context;
	private Resources resources;
	
	private RelativeLayout rootLayout;
		
	private BirthdayAdapter adapter;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	
	private Birthday selectedRecord;
	
	private SignedStringDecoder keyStrings;
	private AppHelper logger;
	
	/**
	 * Prefix added to each method's error tag; it is set from keyStrings in onCreateView and stays
	 * empty until then.
	 */
	private String logTag = "";	
	/**
	 * Filled by loadRecords on the background thread and read by onMenuAction on the UI thread.
	 * The same list is returned to showRecords for the adapter, so a row position indexes it
	 * directly.
	 */
	private List<Birthday> records = new ArrayList<>();
	
	private boolean alive = true;
	
	/**
	 * Runs for every completed load, so each reload replaces the adapter, layout manager and
	 * animator instead of updating the old adapter. A failure is reported with the last step
	 * reached rather than thrown.
	 */
	private void showRecords(List<Birthday> birthdayList)
	{
		String funcTag = logTag + keyStrings.getString(131);
		String currentStep = null;
		
		try
		{
            currentStep = "1";
			adapter = new BirthdayAdapter(birthdayList, this, logger, keyStrings);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

			currentStep = "2";
			recyclerView.setAdapter(adapter);
			
			currentStep = "3";
			recyclerView.setLayoutManager(layoutManager);
			
			currentStep = "4";
			recyclerView.setItemAnimator(itemAnimator);
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
		}
		
	}
		
	/**
	 * Returns an empty list without opening the database when alive is false. If a step throws,
	 * the items added before the failure are returned.
	 */
	private List<Birthday> loadRecords()
	{
		String funcTag = logTag + keyStrings.getString(40);
		String currentStep = null;
		String noRecords = "";
		records = new ArrayList<>();
		
		SQLiteDatabase database = null;
		MentionDbHelper dbHandler = null;
		
		try
		{
			
			currentStep = "1";
			// alive is cleared in onDestroyView, so no database work starts once that has run.
			if (alive)
			{
				
				currentStep = "2";
				dbHandler = new MentionDbHelper(context);
				database = dbHandler.getReadableDatabase();
				
				currentStep = "3";
				String todayDate = Utils.formatCurrentDate("yyyy-MM-dd");
				String endDate = Utils.dottedToIsoDate(Utils.shiftDate(12));
				
				// The window runs from today to the ISO form of Utils.shiftDate(12). Each stored
				// day-month is placed in both of the window's years so that a window crossing New
				// Year still matches: with today in December, a stored 05.01 misses in year1 but
				// its year2 date falls inside.
				String year1 = todayDate.substring(0, 4);
				String year2 = endDate.substring(0, 4);

				String currDate = Utils.formatCurrentDate("dd.MM"); //текущая дата (дд.мм)
				
				// dr_ddmm is read as dd.mm: substr 4,2 gives the month and substr 1,2 the day, so
				// 05.01 becomes the ISO date year-01-05. Rows are ordered by whichever of the two
				// dates falls in the window, then by name.
				currentStep = "4";
				// дни рождения, попадающие в интервал между двумя датами; 0 - если дата приходится на год первой даты, иначе 1
				String selectSQL  = "select t.start_d, t.end_d, t.ddmm, t.yyyy, t.name, "
				+ "case when (date(t.start_d) between '" + todayDate + "' and '" + endDate + "') then 0 else 1 end, "
				+ "t.nom "
				+ "from (select '" + year1 + "-'||substr(d.dr_ddmm, 4, 2)||'-'||substr(d.dr_ddmm, 1, 2) "
				+ "start_d, '" + year2 + "-'||substr(d.dr_ddmm, 4, 2)||'-'||substr(d.dr_ddmm, 1, 2) "
				+ "end_d, d.dr_ddmm "
				+ "ddmm, d.dr_yyyy yyyy, d.dr_name name, "
				+ "d.nom nom "
				+ "from dr_all d) t "
				+ "where date(t.start_d) between '" + todayDate + "' and '" + endDate + "' "
				+ "or date(t.end_d) between '" + todayDate + "' and '" + endDate + "' "
				+ "order by case when (date(t.start_d) between '" + todayDate + "' and '" + endDate + "') then date(t.start_d) else date(t.end_d) end, t.name";
				
				String ddmm, name;
				int yearDiff, number;
				int year;
				
				currentStep = "5";
				Cursor cursor = database.rawQuery(selectSQL, null);
					
				currentStep = "6";
				if (cursor.moveToFirst())
				{
					do
					{
						
						currentStep = "7";
						// Columns are read by their position in the select list: 2 is ddmm, 3 the
						// birth year, 4 the name and 6 nom, and column 5 is the window flag
						// checked below.
						ddmm = cursor.getString(2);
						year = cursor.getInt(3);
						name = cursor.getString(4);
						number = cursor.getInt(6);
						
						//вот здесь проверяем только нашего текущего (по dd.mm!)
						final Boolean flagged = (currDate.equals(ddmm));

						currentStep = "8";
						// A birth year of 0 or less skips the age suffix.
						if (year > 0)
						{
							
							currentStep = "8.1";
							int intyyyy;
							
							// Column 5 is 1 when only the year2 date matched, so the age is
							// counted to year2. For example, birth year 1990 with year2 2025 gives
							// 35, shown through the count_year plural.
							if (cursor.getInt(5) > 0) //признак
							{
								currentStep = "8.2";
								intyyyy = Integer.parseInt(year2);
							}
							else
							{
								currentStep = "8.3";
								intyyyy = Integer.parseInt(year1);
							}

							currentStep = "8.4";
							yearDiff = intyyyy - year;

							name = name + " (" + resources.getQuantityString(R.plurals.count_year, yearDiff, yearDiff) + ")";
						}
						
						currentStep = "9";
						
						// Appends the stored year text to the label, turning 05.01 into
						// 05.01.1990. This tests the column's text, not the year > 0 check above.
						if (Utils.hasText(cursor.getString(3)))
							ddmm += "." + cursor.getString(3);

						currentStep = "10";
						Birthday drData = new Birthday();
						drData.setNumber(number);
						drData.setLabel(ddmm);
						drData.setSummary(name);
						drData.setFlagged(flagged);

						currentStep = "11";
						records.add(drData);

					} while (cursor.moveToNext());

				}
				else
				{
					// An empty result still yields one default Birthday, so the list is never
					// empty after a query.
					Birthday blank = new Birthday();
					records.add(blank);
				}

				currentStep = "12";
				cursor.close();
				database.close();
				dbHandler.close();

			}
			
			return records;
			
		}
		catch (Exception e)
		{
			
			// Closes whichever of the database and helper were opened before the failure, then
			// reports the step reached.
			if (database != null)
				database.close();
			if (dbHandler != null)
				dbHandler.close();
			
			logger.sendErrorReport(funcTag, currentStep, e);
		}
		
		return records;
		
	}


	
	/**
	 * Creates a new task on each call because an AsyncTask instance can execute only once.
	 */
	private void startLoading()
	{
		String funcTag = logTag + keyStrings.getString(130);
		String currentStep = null;
		
		try
		{
			
			currentStep = "2";
			LoadRecordsTask loadTask = new LoadRecordsTask();
			loadTask.execute();
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
		}
		
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_main, null);
		
		this.context = view.getContext();
		
		Activity activity = (Activity) context;
		
		String currentStep = "";
		
		try
		{
			currentStep = "1";
			// Set back to true because onDestroyView clears it and the fragment may create a new
			// view later.
			alive = true;
			
			keyStrings = new SignedStringDecoder(context);
			
			logger = new AppHelper(context);
			
			resources = getResources();
			
			currentStep = "2";
			logTag = keyStrings.getString(135);
			
			currentStep = "3";
			progressBar = (ProgressBar) view.findViewById(R.id.progress_main);
			recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);
			rootLayout = (RelativeLayout) view.findViewById(R.id.fragment_main_id);
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport("003", currentStep, e);
		}
		
		return view;
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String currentStep = "";
		String funcTag = logTag + keyStrings.getString(58);
		
		try
		{
			
			currentStep = "1";
			super.onActivityResult(requestCode, resultCode, data);
			
			currentStep = "2";
			String key = keyStrings.getString(125);
			
			// A result with no Intent is ignored entirely, including a confirmed delete, so the
			// adapter then stays unchanged until the next reload.
			if (data == null)
				return;
			
			currentStep = "3";
			final Bundle extra = data.getExtras();
			
			String message = "";
			if (extra != null)
				message = extra.getString(key);
			
			currentStep = "4";
			// 10001 is the delete request started in onMenuAction. RESULT_OK removes
			// selectedRecord from the adapter, which relies on selectedRecord still holding the
			// row chosen there.
			if (requestCode == 10001)
			{
				
				currentStep = "4.1";
				if (resultCode == Activity.RESULT_OK)
				{
					
					currentStep = "4.2";
					logger.showSnackbar(rootLayout, resources.getString(R.string.dialog_record_delete), 1);
					
					currentStep = "4.3";
					adapter.removeItem(selectedRecord);
					
				}
				
			}
			
			currentStep = "5";
			// 10002 covers both edit and add. The snackbar appears only for a non-empty message
			// returned under the key from keyStrings.
			if ((requestCode == 10002) && (resultCode == Activity.RESULT_OK))
			{
				
				currentStep = "5.1";
				if (Utils.hasText(message))
				{
					
					currentStep = "5.2";
					logger.showSnackbar(rootLayout, message, 1);
					
				}
				
			}
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
		}
	}
	
	@Override
	public void onMenuAction(MenuItem item, int position)
	{
		String currentStep = "";
		String funcTag = logTag + keyStrings.getString(248);
		
		try
		{
			
			currentStep = "1";
			selectedRecord = records.get(position);
			
			int recordNo = selectedRecord.getNumber();
			
			String summary = selectedRecord.getLabel() + " " + selectedRecord.getSummary();
			String question = String.format(resources.getString(R.string.dialog_delete_question), summary);
			
			currentStep = "2";
			String messageKey = keyStrings.getString(14);
			String numberKey = keyStrings.getString(4);
			
			String modeKey = keyStrings.getString(115);
			String typeMessage = keyStrings.getString(3);
			
			currentStep = "3";
			// Both cases open ActivityDialogs for a result. Delete passes mode 101 with the
			// question text, the record number and type 10001. Edit passes mode 102, type 0 and
			// the record number. Other item ids do nothing.
			switch (item.getItemId())
			{
				
				case R.id.menu_delete:
					
					currentStep = "5.1";
					Intent delIntent = new Intent(context, ActivityDialogs.class);
					delIntent.putExtra(modeKey, 101);
					delIntent.putExtra(messageKey, question);
					delIntent.putExtra(numberKey, recordNo);
					delIntent.putExtra(typeMessage, 10001);
					
					currentStep = "5.2";
					startActivityForResult(delIntent, 10001);
					
					break;
				
				case R.id.menu_edit:
					
					currentStep = "4.1";
					Intent intent = new Intent(context, ActivityDialogs.class);
					
					intent.putExtra(modeKey, 102);
					intent.putExtra(typeMessage, 0);
					intent.putExtra(numberKey, recordNo);
					
					currentStep = "4.2";
					startActivityForResult(intent, 10002);
					
					break;
				
			}
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
		}
	}
	
	@Override
	public void onPositionSelected(int position) {}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Required so that onOptionsItemSelected is called for this fragment's add item.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		String currentStep = "";
		String funcTag = logTag + keyStrings.getString(145);

		try
		{
			currentStep = "1";
			String modeKey = keyStrings.getString(115);
			String typeMessage = keyStrings.getString(3);

			currentStep = "2";
			// Add opens ActivityDialogs in mode 102 with type 1 and no record number, under
			// request 10002 like edit. true is returned for every item, including unmatched ones
			// and after an error.
			switch (menuItem.getItemId())
			{

				case R.id.menu_add_record:

					currentStep = "2.1";
					Intent delIntent = new Intent(context, ActivityDialogs.class);
					delIntent.putExtra(modeKey, 102);
					delIntent.putExtra(typeMessage, 1);

					currentStep = "2.2";
					startActivityForResult(delIntent, 10002);

					break;

			}

			return true;
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
			return true;
		}
	}
	
	@Override
	public void onResume()
	{
		
		String currentStep = "";
		String funcTag = logTag + keyStrings.getString(98);
		
		try
		{
			currentStep = "1";
			super.onResume();
			
			currentStep = "2";
			// Reloads on every resume, so the list also refreshes after returning from an add,
			// edit or delete dialog.
			startLoading();
			
		}
		catch (Exception e)
		{
			logger.sendErrorReport(funcTag, currentStep, e);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		alive = false;
	}
	
	/**
	 * Runs loadRecords off the UI thread. Its onPreExecute and onPostExecute hooks run on the UI
	 * thread, where the progress bar and list can be toggled.
	 */
	private class LoadRecordsTask extends AsyncTask<Void, Void, List<Birthday>>
	{
		
		@Override
		protected List<Birthday> doInBackground(Void... voids)
		{
			return loadRecords();
		}
		
		@Override
		protected void onPostExecute(List<Birthday> birthdayList)
		{
			super.onPostExecute(birthdayList);

			// The views are touched only while alive is set. This skips results that arrive after
			// onDestroyView has run.
			if (alive)
			{
				showRecords(birthdayList);
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}

		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the list while loading; onPostExecute reverses this only while alive is set.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

	}
	
}
