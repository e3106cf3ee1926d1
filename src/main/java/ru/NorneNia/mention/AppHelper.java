/*
 * Gathers app-wide chores around one Context. Errors go to logcat and then either to
 * ServiceSettings as an immediate report or into the error_all table. Settings are read and
 * written by name in setting_all, and service and dialog starts are built as Intents. Each
 * database method opens its own MentionDbHelper rather than sharing one. The only mutable state is
 * dialogShown, which each checkPermissions call overwrites and getDialogShown reads back.
 */
package ru.NorneNia.mention;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.services.ServiceSettings;
import ru.NorneNia.mention.util.Utils;

/**
 * The app's shared helper: error reports mailed or kept in error_all, settings in setting_all, the
 * alarm rebuild, permission checks, snackbars and small texts.
 */
public class AppHelper {
    private static final String LOG_TAG = "Mention";
    private final Context context;
    /**
     * True when the last checkPermissions call found something missing and opened the dialog;
     * false before any call.
     */
    private boolean dialogShown = false;

    public AppHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sends a caught error as a report: starts ServiceSettings with job 2, which mails the title
     * (the tag and step) and the text (the tag and step, then the stack trace).
     */
    public void sendErrorReport(String tag, String step, Exception e) {
        // Tag "006" and step "3" give the title "006.3", used both as the log message and for the
        // mail.
        String title = tag + "." + step;
        // Logged first, so the error reaches logcat even if building the Intent or starting the
        // service throws.
        Log.e(LOG_TAG, title, e);
        SignedStringDecoder strings = new SignedStringDecoder(context);
        Intent intent = new Intent(context, ServiceSettings.class);
        intent.putExtra(strings.getString(3), 2);
        intent.putExtra(strings.getString(13), title);
        intent.putExtra(strings.getString(125), title + "\n" + Utils.stackTraceToString(e));
        startService(intent);
    }

    /**
     * Keeps a caught error in error_all, which job 1 mails later. Used where a report would only
     * repeat a failing mail, and by the export and import tasks.
     */
    public void reportBackgroundError(String tag, String step, Exception e) {
        Log.e(LOG_TAG, tag + "." + step, e);
        // Unlike sendErrorReport, this starts no service; the row waits in error_all.
        logError(tag + "." + step, Utils.stackTraceToString(e));
    }

    public void logError(String title, String text) {
        ContentValues values = new ContentValues();
        values.put("dat", Utils.formatCurrentDate("dd.MM.yyyy HH:mm:ss"));
        values.put("cod_error", title);
        values.put("text_error", text);
        try {
            MentionDbHelper dbHelper = new MentionDbHelper(context);
            dbHelper.getWritableDatabase().insert("error_all", null, values);
            dbHelper.close();
        } catch (Exception e) {
            // If the table write fails, the report and its cause survive only as a logcat warning.
            ignore(title + "\n" + text + "\n" + e);
        }
    }

    public void ignore(String text) {
        Log.w(LOG_TAG, text);
    }

    public int getSettingNumber(String name) {
        String value = readSetting(name, "setting_number");
        // Settings are stored as text, so the number is parsed back; a value without text gives 0,
        // and stored text that is not a number makes parseInt throw.
        return Utils.hasText(value) ? Integer.parseInt(value) : 0;
    }

    public String getSettingText(String name) {
        return Utils.defaultIfEmpty(readSetting(name, "setting_text"), "");
    }

    public void setSettingNumber(String name, int number) {
        // The number is stored as text by writeSetting, so 5 becomes "5", which getSettingNumber
        // parses back.
        writeSetting(name, "setting_number", number);
    }

    public void setSettingText(String name, String text) {
        writeSetting(name, "setting_text", text);
    }

    private String readSetting(String name, String column) {
        MentionDbHelper dbHelper = new MentionDbHelper(context);
        Cursor cursor = dbHelper.getReadableDatabase().query("setting_all", new String[]{column},
                "name = ?", new String[]{name}, null, null, null);
        // Only the first matching row is read; with no row the value is null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        dbHelper.close();
        return value;
    }

    private void writeSetting(String name, String column, Object value) {
        MentionDbHelper dbHelper = new MentionDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        // Updates first and inserts only when no row matched, so a name gets a row on its first
        // write and is changed in place after that; the name column is added only for the insert.
        if (db.update("setting_all", values, "name = ?", new String[]{name}) == 0) {
            values.put("name", name);
            db.insert("setting_all", null, values);
        }
        dbHelper.close();
    }

    /**
     * Starts ServiceSettings with job 3, which rebuilds the alarms.
     */
    public void startSettingsService() {
        Intent intent = new Intent(context, ServiceSettings.class);
        intent.putExtra(new SignedStringDecoder(context).getString(3), 3);
        startService(intent);
    }

    private void startService(Intent intent) {
        // When Utils.isOreo() is true, startForegroundService is used, and the platform then
        // expects the started service to call startForeground shortly after or it stops the
        // service.
        if (Utils.isOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Opens PermissionFragment for the permissions not granted yet; the battery exemption is asked
     * on its own screen while the app is not exempt.
     */
    public void checkPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        int mode = 0;
        for (String permission : permissions) {
            // The battery exemption is not a runtime permission that checkSelfPermission can test,
            // so it counts as missing only while PowerManager reports the app as not exempt; with
            // no PowerManager it counts as granted.
            if ("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(permission)) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    missing.add(permission);
                    // mode 1 tells the dialog that the battery exemption is among the missing
                    // entries; otherwise it stays 0.
                    mode = 1;
                }
            } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        dialogShown = !missing.isEmpty();
        if (!dialogShown) return;

        SignedStringDecoder strings = new SignedStringDecoder(context);
        Intent intent = new Intent(context, ActivityDialogs.class);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(strings.getString(115), 100);
        // The count goes first, then one extra per entry with its index appended to the key, so
        // two missing entries use the suffixes 0 and 1.
        intent.putExtra(strings.getString(121), missing.size());
        for (int i = 0; i < missing.size(); i++) {
            intent.putExtra(strings.getString(122) + i, missing.get(i));
        }
        intent.putExtra(strings.getString(123), context.getString(R.string.settings_android6_text));
        intent.putExtra(strings.getString(124), mode);
        context.startActivity(intent);
    }

    /**
     * Reflects only the most recent checkPermissions call.
     */
    public boolean getDialogShown() {
        return dialogShown;
    }

    /**
     * duration 1 shows the snackbar long, any other value short.
     */
    public void showSnackbar(View view, String text, int duration) {
        Snackbar.make(view, text, duration == 1 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public String buildDebugInfo() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName and versionCode fill the app_version format; if the package lookup
            // fails, the version stays empty and the text starts with a newline.
            version = String.format(context.getString(R.string.app_version), info.versionName,
                    String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            ignore(e.toString());
        }
        // Ends with two newlines, leaving a blank line before anything appended after it.
        return version + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n\n";
    }

    /**
     * month is 1 to 12.
     */
    public String getMonthName(int month) {
        // Month 3 reads index 2 of mm_array; a month outside the array's range throws.
        return context.getResources().getStringArray(R.array.mm_array)[month - 1];
    }

    /**
     * Makes text safe inside a quoted SQL literal, whether or not its quotes were already doubled
     * by the exporter.
     */
    public String prepareText(String text) {
        return Utils.escapeSql(Utils.restoreText(text));
    }
}
