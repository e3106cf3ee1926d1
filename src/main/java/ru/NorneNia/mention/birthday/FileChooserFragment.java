/*
 * Lets the user browse folders under the external storage directory and hand a chosen file path,
 * or the current folder path, back to the hosting activity as its result. onCreateView reads the
 * mode from the activity's intent and prepares the views. Each onResume starts a LoadFilesTask: it
 * updates the path label and select button on the UI thread, builds the entry list in loadItems on
 * a background thread, then binds it through setupAdapter. onPositionSelected looks the chosen
 * position up in the shared items list. A folder becomes currentPath and is reloaded; a file is
 * returned with setResult and the activity finishes. currentPath, rootPath, selectedPath, items
 * and active are shared between these steps and the task.
 */
package ru.NorneNia.mention.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.adapter.SelectValueAdapter;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.model.NamedValue;

/**
 * onPositionSelected is the MenuListener callback; the fragment passes itself to
 * SelectValueAdapter, and as OnClickListener it handles the select button.
 */
public class FileChooserFragment extends android.support.v4.app.Fragment implements View.OnClickListener, MenuListener {

    private Context context;
    SelectValueAdapter adapter;
    private Activity activity;
    private AppHelper errorReporter;
    private SignedStringDecoder strings;
    private View rootView;
    /**
     * Read from the intent extras in initViews. Value 1 keeps the select button hidden, value 3
     * switches the file extension filter, and any other value keeps the defaults.
     */
    private int mode;
    private String logPrefix = "";
    /**
     * Set in loadItems to the listed folder plus a trailing slash whenever that folder is below
     * rootPath; onClick returns it.
     */
    private String selectedPath;
    private String currentPath;
    /**
     * Replaced in initViews by the external storage path; listings of this folder get no ".."
     * entry and no select button.
     */
    private String rootPath = "/";
    private List<String> folderNames = null;
    private List<String> fileNames = null;
    /**
     * When false, onPreExecute never touches the button, so it stays gone as initViews left it.
     */
    private Boolean showNavButton = true;
    private RecyclerView recyclerView;
    /**
     * Rebuilt on every load; positions given to onPositionSelected index into it, so it must be
     * the same list the adapter shows.
     */
    private List<NamedValue> items = new ArrayList<>();
    private boolean active = true;
    private Resources resources;
    private ProgressBar progressBar;
    private TextView pathView;
    private Button selectButton;
    NamedValue selectedItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_file, null);
        context = rootView.getContext();
        // The context must be an Activity, since its intent extras are read and its result is set
        // from here.
        activity = (Activity) context;
        // Each block records the last step reached, so an error report tells where in the method
        // the failure happened.
        String step = "";
        try {
            step = "1";
            active = true;
            strings = new SignedStringDecoder(context);
            errorReporter = new AppHelper(context);
            resources = getResources();

            step = "2";
            // Prepended to the error report titles built in the other methods.
            logPrefix = strings.getString(148);

            step = "3";
            initViews();

        } catch (Exception e) {
            errorReporter.sendErrorReport("013", step, e);
        }
        return rootView;
    }

    private void initViews() {
        String step = "";
        String title = logPrefix + strings.getString(116);
        String keyChooser;
        try {
            step = "1";
            keyChooser = strings.getString(3);
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
            return;
        }
        try {
            Bundle params = activity.getIntent().getExtras();
            // Without extras mode stays 0, so the select button can appear and the default
            // extension is used.
            if (params != null) mode = params.getInt(keyChooser);
            if (mode == 1) showNavButton = false;
        } catch (Exception e) {
            step = "2";
            errorReporter.sendErrorReport(title, step, e);
            return;
        }
        try {
            step = "3";
            selectButton = (Button) rootView.findViewById(R.id.value_selected_folder);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_list);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_list);
            pathView = (TextView) rootView.findViewById(R.id.file_path);

            step = "3";
            // square view, 90% of the smaller screen side
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For a 1080 by 1920 screen: min is 1080, times 0.9 gives 972, so the view is 972 by
            // 972 pixels.
            int width = (int) Math.round(Math.min(dm.widthPixels, dm.heightPixels) * 0.9);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, width);
            rootView.setLayoutParams(parms);

            step = "4";
            // Kept hidden until onPreExecute lists a folder below the root.
            selectButton.setVisibility(View.GONE);

            step = "5";
            // Root and start folder are the same, so the first load from onResume lists the
            // storage root.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            rootPath = path;
            currentPath = path;

            step = "6";
            selectButton.setOnClickListener(this);

        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }

    }

    @Override
    public void onMenuAction(MenuItem menuItem, int item) {}

    private void setupAdapter(List<NamedValue> items) {
        String title = logPrefix + strings.getString(131);
        String step = null;
        try {
            step = "1";
            // A new adapter is built for each finished load, holding that load's list.
            adapter = new SelectValueAdapter(items, this, errorReporter, strings);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

            step = "2";
            recyclerView.setAdapter(adapter);

            step = "3";
            recyclerView.setLayoutManager(layoutManager);

            step = "4";
            recyclerView.setItemAnimator(itemAnimator);

        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }
    }

    @Override
    public void onPositionSelected(int position) {
        String step = "";
        String title = logPrefix + strings.getString(128);
        File file;
        String path;
        String resultKey;
        String textDir;
        String textError;
        try {
            step = "1";
            // When the listing is below the root, position 0 is the ".." entry, whose description
            // holds the parent path.
            selectedItem = items.get(position);
            path = selectedItem.getDescription();

            step = "2";
            resultKey = strings.getString(125);
            textDir = resources.getString(R.string.file_folder);
            textError = resources.getString(R.string.file_folder_no_access);
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
            return;
        }
        try {
            file = new File(path);
        } catch (Exception e) {
            step = "3";
            errorReporter.sendErrorReport(title, step, e);
            return;
        }
        boolean isDirectory;
        try {
            isDirectory = file.isDirectory();
        } catch (Exception e) {
            step = "4";
            errorReporter.sendErrorReport(title, step, e);
            return;
        }
        if (isDirectory) {
            try {
                step = "5";
                // A folder is entered only when it is both readable and writable, the same test
                // loadItems uses to list subfolders.
                if (file.canRead() & file.canWrite()) {
                    currentPath = path;
                    // currentPath is changed before the task starts, so onPreExecute shows the new
                    // path.
                    startLoading();
                } else {
                    errorReporter.showSnackbar(rootView, textDir + " " + file.getName() + " " + textError, 0);
                }
            } catch (Exception e) {
                errorReporter.sendErrorReport(title, step, e);
            }
        } else {
            try {
                step = "6.3";
                Intent returnIntent = new Intent();
                step = "6.4";
                // Uses the same result key, strings.getString(125), that onClick uses for a
                // folder.
                returnIntent.putExtra(resultKey, file.getPath());
                step = "6.5";
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            } catch (Exception e) {
                errorReporter.sendErrorReport(title, step, e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        String step = "1";
        String title = logPrefix + strings.getString(7);
        try {
            String resultKey = strings.getString(125);
            step = "2";
            // Only the select button's id is handled; clicks from any other view do nothing.
            switch (v.getId()) {
                case R.id.value_selected_folder:
                    step = "2.1";
                    Intent returnIntent = new Intent();

                    step = "2.2";
                    // Holds the current folder with a trailing slash, for example
                    // /storage/emulated/0/Music/.
                    returnIntent.putExtra(resultKey, selectedPath);
                    step = "2.3";
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    step = "2.4";
                    activity.finish();
                    break;
            }
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }
    }

    private void startLoading() {
        String step = "";
        String title = logPrefix + strings.getString(130);
        try {
            step = "2";
            // A fresh task is created on each call, because an AsyncTask instance can be executed
            // only once.
            new LoadFilesTask().execute();
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }
    }

    private class LoadFilesTask extends AsyncTask<Void, Void, List<NamedValue>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background load, so the label already shows the
            // folder being read.
            String newText = resources.getString(R.string.file_path_title) + " " + currentPath;
            pathView.setText(newText);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (showNavButton) {
                // Hidden at the root, since there selectedPath is not refreshed for that folder.
                if (!currentPath.equals(rootPath)) {
                        selectButton.setVisibility(View.VISIBLE);
                    } else {
                        selectButton.setVisibility(View.GONE);
                    }
            }
        }

        @Override
        protected List<NamedValue> doInBackground(Void... params) {
            // Runs off the UI thread; loadItems writes the fragment's items and selectedPath
            // fields from here.
            return loadItems();
        }

        @Override
        protected void onPostExecute(List<NamedValue> items) {
            super.onPostExecute(items);
            // active is cleared in onDestroyView, so a load finishing after that does not touch
            // the views.
            if (active) {
                // The list received here is the items field itself, because loadItems returns that
                // field.
                setupAdapter(items);

                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private List<NamedValue> loadItems() {
        String step = "";
        String title = logPrefix + strings.getString(40);

        NamedValue newItem;
        // Replaced before the try, so a failed or inactive load returns an empty or partial list
        // rather than the previous one.
        items = new ArrayList<>();
        try {
            step = "1";

            // After onDestroyView the list stays empty and the directory is not read.
            if (active) {
                step = "2";

                folderNames = new ArrayList<>();
                fileNames = new ArrayList<>();
                List<String> names = new ArrayList<>();
                List<String> paths = new ArrayList<>();
                newItem = new NamedValue();
                String extensionTxt = resources.getString(R.string.file_extension);

                // Mode 3 compares file names against a different extension resource than the
                // default.
                if (mode == 3) {
                    extensionTxt = resources.getString(R.string.file_extension_txt);
                }

                step = "3";
                File currentDir = new File(currentPath);
                // listFiles returns null for an unreadable path, and the loop then throws, is
                // reported, and the caller receives whatever was added before.
                File[] files = currentDir.listFiles();

                step = "4";
                // The ".." entry is added first, so it stays at position 0 and is not sorted with
                // the other names.
                if (!currentPath.equals(rootPath)) {
                    step = "4.1";
                    newItem = new NamedValue();
                    newItem.setName("..");
                    newItem.setDescription(currentDir.getParent());
                    step = "4.2";
                    this.items.add(newItem);
                    selectedPath = currentPath + "/";
                } else {
                    step = "4";
                }

                step = "5";
                for (int i=0; i < files.length; i++) {
                    step = "5.1";
                    File file = files[i];
                    if (file.isDirectory()) {
                        step = "5.2";
                        // Subfolders are listed only when readable and writable and when their
                        // name does not start with a dot.
                        if (file.canRead() & file.canWrite()) {
                            if (!".".equals(file.getName().substring(0, 1))) {
                                step = "5.3";
                                names.add(file.getName() + "/");
                                paths.add(file.getPath());
                            }
                        }
                    } else {
                        step = "5.4";
                        // Only the part from the last dot is compared, case-sensitively. "a.b.x"
                        // yields ".x". A name whose only dot is its first character, with pos 0,
                        // is skipped.
                        int pos = file.getName().lastIndexOf(".");
                        if (pos > 0) {
                            String extension = file.getName().substring(pos);
                            if (extension.equals("." + extensionTxt)) {
                                step = "5.5";
                                names.add(file.getName());
                                paths.add(file.getPath());
                            }

                        }
                    }
                }
                //sort names; each path is found by its name's place before the sort, as a folder's
                //"/" sorts otherwise than the end of its path
                step = "6";
                List<String> unsortedNames = new ArrayList<>(names);
                // This is plain String order, so capitals come first. "Zeta/" sorts before
                // "alpha.x", and folders and files are mixed.
                Collections.sort(names);

                step = "7";
                if (names.size() > 0) {
                    step = "7.1";
                    for (int i = 0; i < names.size(); i++) {
                        newItem = new NamedValue();
                        newItem.setName(names.get(i));
                        // indexOf gives the name's place before sorting. Names in one folder are
                        // unique, and folders carry a trailing "/", so each lookup hits its own
                        // path.
                        newItem.setDescription(paths.get(unsortedNames.indexOf(names.get(i))));
                        step = "7.3";
                        this.items.add(newItem);
                    }

                }
            }
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }

        // If an exception was reported, the entries added before it are still returned.
        return items;
    }

    @Override
    public void onResume() {
        String step = "";
        String title = logPrefix + strings.getString(98);
        try {
            step = "1";
            // The first resume after onCreateView performs the initial listing of the storage
            // root.
            super.onResume();

            step = "2";
            // Each call of onResume reloads the current folder, so the list reflects changes made while
            // the fragment was away.
            startLoading();
        } catch (Exception e) {
            errorReporter.sendErrorReport(title, step, e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here onPostExecute leaves the views untouched, and a load that has not yet started
        // returns an empty list.
        active = false;
    }
}
