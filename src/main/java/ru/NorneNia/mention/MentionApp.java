/*
 * Stores a per-package data folder path built from a string resource when the app starts, and
 * routes every thread's uncaught exceptions to CrashHandler.
 */
package ru.NorneNia.mention;

import android.app.Application;

public final class MentionApp extends Application {
    private String unusedText = "";
    private String dataFolder = "";

    public String getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dataFolder = String.format(this.getString(R.string.app_folder_data), this.getPackageName());
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(dataFolder));
    }
}
