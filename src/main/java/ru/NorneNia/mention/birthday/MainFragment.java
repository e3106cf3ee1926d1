/*
 * Shows the stored mentions in a RecyclerView and lets the user toggle, edit, delete or add them.
 * Each onResume starts LoadMentionsTask, which reads mention_all joined with mention_details on a
 * background thread, folds the rows of each mention into one ListEntry with a combined note, and
 * hands the list to setupRecycler on the UI thread. The adapter callbacks onMenuAction and
 * onPositionSelected index the mentions field by position, so they rely on the list from the
 * latest load. Edit, add and delete open other activities for a result, and onActivityResult then
 * shows a snackbar and, for a delete with RESULT_OK, removes the selected entry from the adapter.
 * Most methods report failures through AppHelper with the tag prefix plus a per-method suffix and
 * the last step reached.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.activities.ActivityNoTabs;
import ru.NorneNia.mention.adapter.MentionAdapter;
import ru.NorneNia.mention.model.ListEntry;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.util.Utils;

/**
 * Implements MenuListener so that the fragment itself can be passed to MentionAdapter, and item
 * actions arrive as list positions.
 */
public class MainFragment extends android.support.v4.app.Fragment implements MenuListener {

    /**
     * Taken from the inflated view in onCreateView and reused for database helpers, intents and
     * the layout manager.
     */
    private Context context;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RelativeLayout fragmentLayout;
    private Resources resources;
    private AppHelper notifier;
    private SignedStringDecoder strings;
    private MentionAdapter adapter;
    /**
     * Replaced by a new list at the start of every loadMentions; that same list object is handed
     * to the adapter, so positions from adapter callbacks index it.
     */
    private List<ListEntry> mentions = new ArrayList<>();
    /**
     * Set by onMenuAction and onPositionSelected before they act, so onActivityResult knows which
     * entry a delete result refers to.
     */
    private ListEntry selectedMention;
    /**
     * Prefix for error report tags; each method appends its own decoded suffix.
     */
    private String tag = "";
    /**
     * Cleared in onDestroyView; checked both before the query runs and before loaded results touch
     * the views.
     */
    private boolean active = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment framework.
        View view = inflater.inflate(R.layout.fragment_main, null);

        context = view.getContext();
        Activity activity = (Activity) context;
        // Records how far setup got, so an error report shows which group of statements threw.
        String step = "";

        try {
            step = "1";
            active = true;
            strings = new SignedStringDecoder(context);
            notifier = new AppHelper(context);
            resources = getResources();

            step = "2";
            tag = strings.getString(150);

            step = "3";
            progressBar = (ProgressBar) view.findViewById(R.id.progress_main);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);
            fragmentLayout = (RelativeLayout) view.findViewById(R.id.fragment_main_id);

        } catch (Exception e) {
            // Failures are only reported; the view is still returned, and fields after the failing
            // step stay null.
            notifier.sendErrorReport("002", step, e);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = "";
        // Built before the try block, so strings must already have been set in onCreateView.
        String tag = this.tag + strings.getString(22);
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);

            step = "2";
            String key_result = strings.getString(125);
            // Without an Intent nothing is shown or removed, whatever the request code and result
            // code.
            if (data == null) {
                return;
            }

            step = "3";
            Bundle bundle = data.getExtras();
            // Stays empty when the Intent carries no extras.
            String result = "";
            if (bundle != null) {
                result = bundle.getString(key_result);
            }

            step = "4";
            // 10015 is the request code onMenuAction uses for the delete dialog; on RESULT_OK the
            // entry held in selectedMention is removed from the adapter without a database reload.
            if (requestCode == 10015) {
                step = "4.1";
                if (resultCode == Activity.RESULT_OK) {
                    step = "4.2";
                    notifier.showSnackbar(fragmentLayout, resources.getString(R.string.dialog_record_delete), 1);

                    step = "4.3";
                    adapter.removeItem(selectedMention);
                }
            }

            step = "5";
            // 10008 is used for both the edit and the add launch; returned text, when present, is
            // shown as it is.
            if (requestCode == 10008) {
                if (resultCode == Activity.RESULT_OK) {
                    step = "5.1";
                    if (Utils.hasText(result)) {
                        step = "5.2";
                        notifier.showSnackbar(fragmentLayout, result, 1);
                    }
                }
            }

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    /**
     * Runs onPreExecute and onPostExecute on the UI thread and loadMentions in the background; a
     * new instance is created for each load because an AsyncTask can execute only once.
     */
    private class LoadMentionsTask extends AsyncTask<Void, Void, List<ListEntry>> {
        @Override
        protected List<ListEntry> doInBackground(Void... voids) {
            return loadMentions();
        }

        @Override
        protected void onPostExecute(List<ListEntry> listEntries) {
            super.onPostExecute(listEntries);

            // Once onDestroyView has cleared active, the loaded list is dropped and no views are
            // touched.
            if (active) {
                setupRecycler(listEntries);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void startLoading() {
        String tag = this.tag + strings.getString(130);
        String step = null;

        try {
            step = "2";
            // Called from every onResume, so returning from the edit, add or delete screen
            // rebuilds the list from the database.
            new LoadMentionsTask().execute();

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    /**
     * Produces one ListEntry per mention, with every matching detail row rendered into its note.
     * If the query returns no rows, the list holds a single empty ListEntry rather than being
     * empty. On any exception the database is closed, the error is reported, and only the entries
     * already added are returned.
     */
    private List<ListEntry> loadMentions() {
        String tag = this.tag + strings.getString(40);
        mentions = new ArrayList<>();

        String step = "";
        SQLiteDatabase db = null;
        MentionDbHelper dbHelper = null;

        try {
            // Skips the query when the view was destroyed before the background work began; the
            // new empty list is then returned.
            if (active) {
                step = "1";

                ListEntry entry = new ListEntry();
                // -1 means no mention has been seen yet, so the first row starts a new entry
                // without adding the initial placeholder entry.
                int lastMentionId = -1;
                String note = "";
                String templateMentionNote = resources.getString(R.string.mention_date_time);

                step = "2";
                dbHelper = new MentionDbHelper(context);
                db = dbHelper.getReadableDatabase();

                step = "4";
                // Ordering by m._id keeps all detail rows of one mention adjacent, which the
                // grouping below depends on; md._id fixes their order within a mention.
                final String selectMentions = "select " +
                        "m._id, m.enabled, m.name, m.comment, md.date_value, md.time_value " +
                        "from mention_all m, mention_details md " +
                        "where m._id = md.mention_id " +
                        "order by m._id, md._id";

                Cursor c = db.rawQuery(selectMentions, null);

                step = "5";
                if (!c.moveToFirst()) {
                    mentions.add(new ListEntry());
                } else {

                    do {
                        step = "6";
                        int mentionId = c.getInt(0);
                        int enabled = c.getInt(1);
                        String name = c.getString(2);
                        String comment = c.getString(3);
                        String date = c.getString(4);
                        String time = c.getString(5);

                        step = "6.1";
                        // date_value holds comma-separated items of the form [type:value]; type 3
                        // items are rewritten here and all others are cleaned up textually in step
                        // 7. Example: "[0:12.05],[3:5_2]" splits into "[0:12.05]" and "[3:5_2]".
                        String[] dateSet = date.split(",");
                        for (String dt : dateSet) {
                            step = "6.3";
                            String plainDt = dt.replace("[", "").replace("]", "");

                            step = "6.4";
                            String[] dts = plainDt.split(":");

                            step = "6.5";
                            // A non-numeric type throws here, and a piece without a colon throws
                            // on the next line; either ends the whole load through the catch
                            // block.
                            int typeSet = Integer.valueOf(dts[0]);

                            step = "6.6";
                            String dateSet2 = dts[1];

                            if (typeSet == 3) {
                                step = "6.7";
                                // For "[3:5_2]" the value is "5_2"; the part after the first
                                // underscore, 2, selects the plural form and fills in its number.
                                String[] param_every_day = dateSet2.split("_");

                                step = "6.8";
                                String every_day = resources.getQuantityString(
                                        R.plurals.count_every_day,
                                        Integer.valueOf(param_every_day[1]),
                                        Integer.valueOf(param_every_day[1])
                                );

                                step = "6.9";
                                // Replaces the raw piece with its brackets, so the later cleanup
                                // no longer sees it.
                                date = date.replace(dt, every_day);
                            }
                        }

                        step = "7";
                        // Formatting comes before the cleanup, so the replacements below apply to
                        // the template text and the time as well. Example: "[0:12.05],[1:4]" loses
                        // "[0:" and "[1:", then its brackets, giving "12.05,4" and finally "12.05,
                        // 4".
                        date = String.format(templateMentionNote, date, time);
                        date = date.replace("[0:", "");
                        date = date.replace("[1:", "");
                        date = date.replace("[2:", "");
                        date = date.replace("[", "");
                        date = date.replace("]", "");
                        date = date.replace(",", ", ");

                        // Rows of the same mention are collected into one entry
                        if (lastMentionId != mentionId) {
                            // Adds the finished previous mention; on the first row lastMentionId
                            // is -1, so the placeholder entry is discarded.
                            if (lastMentionId > 0) {
                                step = "8";
                                entry.setNote(note);
                                mentions.add(entry);
                            }

                            step = "9";
                            entry = new ListEntry();
                            entry.setNumber(mentionId);
                            entry.setTitle(name);
                            entry.setSubtitle(comment);
                            // The enabled column becomes the entry's selected flag, which
                            // onPositionSelected later toggles.
                            entry.setSelected(Utils.isOne(enabled));

                            note = "";
                        }

                        step = "10";
                        // Rows (5, a), (5, b), (7, c) give entry 5 with note "a\n\nb" and entry 7
                        // with note "c"; a blank line separates the detail rows of one mention.
                        if (Utils.hasText(note)) {
                            note = note + "\n\n";
                        }

                        note += date;

                        lastMentionId = mentionId;

                    } while (c.moveToNext());

                    step = "11";
                    // The last mention is never followed by an id change, so it is added after the
                    // loop.
                    entry.setNote(note);
                    mentions.add(entry);
                }

                step = "12";
                // db and dbHelper are closed here on success and again in the catch block, so both
                // are released whichever path ends the load.
                c.close();
                db.close();
                dbHelper.close();
            }
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }

            notifier.sendErrorReport(tag, step, e);
        }

        return mentions;
    }

    /**
     * Creates a fresh adapter over the loaded list on each load and passes this fragment to it as
     * its MenuListener.
     */
    private void setupRecycler(List<ListEntry> mentions) {
        String tag = this.tag + strings.getString(131);
        String step = null;

        try {
            step = "1";
            adapter = new MentionAdapter(mentions, this, notifier, strings);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            step = "2";
            recyclerView.setAdapter(adapter);

            step = "3";
            recyclerView.setLayoutManager(layoutManager);

            step = "4";
            recyclerView.setItemAnimator(itemAnimator);

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        String step = "";
        String tag = this.tag + strings.getString(248);

        try {
            step = "1";
            // position must be a valid index into the list from the latest load; an out-of-range
            // value throws and is only reported.
            selectedMention = mentions.get(position);
            int mentionId = selectedMention.getNumber();
            String name = selectedMention.getTitle();
            String comment = selectedMention.getSubtitle();
            // A title "Mom" and subtitle "call" give "Mom (call)", which is placed into the delete
            // question; a null subtitle would appear as "(null)".
            String record = name + " (" + comment + ")";
            record = String.format(resources.getString(R.string.dialog_delete_question), record);

            step = "2";
            // These decoded strings serve as Intent extra keys shared with the started activities;
            // errorMessage is used as the key for the question text.
            String errorMessage = strings.getString(14);
            String paramId = strings.getString(4);
            String paramMode = strings.getString(115);
            String paramValue = strings.getString(3);

            step = "3";
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    step = "4.1";
                    Intent intentEditMention = new Intent(context, ActivityNoTabs.class);
                    intentEditMention.putExtra(paramMode, 106);
                    // The value 0 here and 1 in onOptionsItemSelected are the only difference
                    // between the edit and add launches, apart from the id extra sent only for
                    // edit.
                    intentEditMention.putExtra(paramValue, 0);
                    intentEditMention.putExtra(paramId, mentionId);

                    step = "4.2";
                    startActivityForResult(intentEditMention, 10008);
                    break;

                case R.id.menu_delete:
                    step = "5.1";
                    Intent intentDeleteMention = new Intent(context, ActivityDialogs.class);
                    intentDeleteMention.putExtra(paramMode, 101);
                    intentDeleteMention.putExtra(errorMessage, record);
                    intentDeleteMention.putExtra(paramId, mentionId);
                    // The request code is also sent as an extra, and the same 10015 is checked in
                    // onActivityResult.
                    intentDeleteMention.putExtra(paramValue, 10015);

                    step = "5.2";
                    startActivityForResult(intentDeleteMention, 10015);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String step = "";
        String tag = this.tag + strings.getString(145);

        try {
            step = "1";
            String paramMode = strings.getString(115);
            String paramValue = strings.getString(3);

            step = "2";
            switch (item.getItemId()) {
                case R.id.menu_add_record:
                    step = "2.1";
                    Intent intentAddMention = new Intent(context, ActivityNoTabs.class);
                    intentAddMention.putExtra(paramMode, 106);
                    intentAddMention.putExtra(paramValue, 1);

                    step = "2.2";
                    startActivityForResult(intentAddMention, 10008);
                    return true;

                default:
                    return true;
            }

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }

        return true;
    }

    @Override
    public void onPositionSelected(int position) {
        String step = "";
        String tag = this.tag + strings.getString(128);
        MentionDbHelper dbHelper;
        SQLiteDatabase db;

        try {
            step = "1";
            selectedMention = mentions.get(position);
            boolean enabled = selectedMention.getSelected();
            int mentionId = selectedMention.getNumber();

            step = "2";
            selectedMention.setSelected(!enabled);

            step = "3";
            ContentValues params = new ContentValues();
            // ContentValues stores a Boolean, which SQLite keeps as 1 or 0, matching the integer
            // that loadMentions reads back.
            params.put("enabled", !enabled);

            step = "4";
            final String selectionClause = "_id = ?";
            // The id is bound as an argument rather than concatenated into the clause.
            final String[] selectionArgs = {String.valueOf(mentionId)};

            step = "5";
            dbHelper = new MentionDbHelper(context);
            db = dbHelper.getWritableDatabase();

            step = "6";
            db.update("mention_all", params, selectionClause, selectionArgs);

            step = "7";
            db.close();
            dbHelper.close();

            step = "8";
            adapter.notifyDataSetChanged();

            step = "9";
            notifier.startSettingsService();

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call the fragment receives no onOptionsItemSelected calls for the add item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        String step = "";
        // strings is read before super.onResume, so onCreateView must have set it.
        String tag = this.tag + strings.getString(98);
        try {
            step = "1";
            super.onResume();

            step = "2";
            startLoading();

        } catch (Exception e) {
            notifier.sendErrorReport(tag, step, e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also stops a load whose background part has not yet reached the query.
        active = false;
    }
}
