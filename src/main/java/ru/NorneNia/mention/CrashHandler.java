package ru.NorneNia.mention;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import ru.NorneNia.mention.util.Utils;

/**
 * Writes an uncaught exception into an "err" file of the app's data folder in external storage,
 * where ServiceSettings finds and mails it, then hands the crash on to the handler that was there
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final String dataFolder;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(String dataFolder) {
        this.dataFolder = dataFolder;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dataFolder);
            directory.mkdirs();
            File file = new File(directory, "err_" + System.currentTimeMillis() + ".txt");
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println(Utils.formatCurrentDate("dd.MM.yyyy HH:mm:ss") + " " + thread.getName());
            e.printStackTrace(writer);
            writer.close();
        } catch (Exception ignored) {
            // the crash is still handed on below
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
