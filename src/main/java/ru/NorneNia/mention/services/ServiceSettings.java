/*
 * Runs three kinds of background job on request: mailing a given report, mailing stored error rows
 * and error files, and rebuilding exact alarms for enabled mentions over the next ten days. Each
 * start intent carries a job number that handleIntent maps to one AsyncTask on the thread pool; a
 * number this instance has already accepted, or an unknown one, starts nothing. Tasks count
 * themselves in startedTasks and finishedTasks on the main thread. After each task ends,
 * stopWhenDone closes the shared database and stops the service once the counts meet. While a job
 * runs, the service stays in the foreground with a silent notification.
 */
package ru.NorneNia.mention.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MailSender;
import ru.NorneNia.mention.MentionApp;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.receivers.ReceiverAllMentions;
import ru.NorneNia.mention.receivers.ReceiverCheckAllMentions;
import ru.NorneNia.mention.util.NotificationHelper;
import ru.NorneNia.mention.util.Utils;

public class ServiceSettings extends Service {

    /**
     * Prefix read from the decoder in onCreate; each method builds its error tag from it plus its
     * own decoder entry.
     */
    private String logTag = "";
    private SignedStringDecoder strings;
    private AppHelper logger;
    private Context context;
    private Resources resources;
    /**
     * Incremented in each task's onPreExecute and onPostExecute, which both run on the main
     * thread, so stopWhenDone can compare the two counters without locking.
     */
    private int startedTasks;
    private int finishedTasks;
    /**
     * Job numbers accepted since this instance was created. They are never removed, so each job
     * runs at most once per service lifetime.
     */
    private List<Integer> startedJobs;
    private boolean idleAlarmSet = false;
    /**
     * Opened once in onCreate and shared by all three tasks; stopWhenDone closes it right before
     * stopping the service.
     */
    private MentionDbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    @Override
    public void onCreate() {
        // Holds the last step reached, so an error report shows where the failure happened; every
        // method here uses the same scheme.
        String stage = "";

        try {
            stage = "1";
            super.onCreate();
            context = getApplicationContext();
            logger = new AppHelper(context);
            strings = new SignedStringDecoder(context);
            resources = context.getResources();
            startedTasks = 0;
            finishedTasks = 0;
            startedJobs = new ArrayList<>();
            stage = "2";
            logTag = strings.getString(163);
            stage = "3";
            dbHelper = new MentionDbHelper(context);
            // Needs write access because scheduling inserts and deletes alarm rows and error
            // sending deletes error rows.
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            logger.sendErrorReport("016", stage, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // With START_NOT_STICKY, a killed service is not recreated unless new start intents are
        // pending, so an interrupted job is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg) {
        // Only started, never bound.
        return null;
    }

    private void stopWhenDone() {
        String stage = "";
        String errTag = logTag + strings.getString(164);

        try {
            stage = "1";
            // Also runs right after handleIntent launches a job. executeOnExecutor calls
            // onPreExecute synchronously, so startedTasks is already ahead at that point and the
            // service keeps running. With no task started (unknown or repeated job numbers only),
            // 0 >= 0 stops it at once.
            if (finishedTasks >= startedTasks) {
                if (database != null) database.close();
                if (dbHelper != null) dbHelper.close();
                stage = "2";
                // Passing true also removes the foreground notification.
                stopForeground(true);
                stage = "3";
                stopSelf();
            }
        } catch (Exception e) {
            logger.reportBackgroundError(errTag, stage, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void scheduleAlarm(int idRow, Long time) {
        PendingIntent operation;
        String stage = "";
        String errTag = logTag + strings.getString(168);

        try {
            stage = "1";
            String mentionVariableName = strings.getString(4);
            Intent iAlarm = new Intent("ru.example.mention.ProcessingMentions");
            iAlarm.putExtra(mentionVariableName, idRow);
            iAlarm.setClass(context, ReceiverAllMentions.class);
            // The alarm row id doubles as the request code, so each row gets its own
            // PendingIntent. Matching ignores extras, so with one shared code every alarm would
            // reuse the same PendingIntent and replace the previous one.
            operation = PendingIntent.getBroadcast(context, idRow, iAlarm, 0);
            stage = "2";
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            //Защита от возможного нулевого результата
            if (mgr == null) return;

            stage = "3";
            // From Marshmallow, setExactAndAllowWhileIdle also fires during Doze. From KitKat,
            // plain set may be deferred and batched, so setExact keeps the time. On older levels,
            // set is already exact.
            if (Utils.isMarshmallow()) {
                stage = "4";
                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
                idleAlarmSet = true;
            } else if (Utils.isKitKat()) {
                stage = "5";
                mgr.setExact(AlarmManager.RTC_WAKEUP, time, operation);
            } else {
                stage = "6";
                mgr.set(AlarmManager.RTC_WAKEUP, time, operation);
            }
        } catch (Exception e) {
            logger.sendErrorReport(errTag, stage, e);
        }
    }

    private void handleIntent(Intent intent) {
        Bundle extras;
        String stage = "";
        String errTag = logTag + strings.getString(116);
        // Stays 0 when there are no extras, and getInt also returns 0 for a missing key. Zero
        // falls to the default branch and starts nothing.
        int jobId = 0;

        try {
            stage = "1";
            String reportText = "";
            String reportTitle = "";
            stage = "2";
            String jobKey = strings.getString(3);
            String titleKey = strings.getString(13);
            String textKey = strings.getString(125);
            stage = "3";
            extras = intent.getExtras();

            if (extras != null) {
                jobId = extras.getInt(jobKey);
                reportTitle = extras.getString(titleKey);
                reportText = extras.getString(textKey);
            }

            //no need to start twice
            boolean needRun = startedJobs.indexOf(jobId) < 0;

            if (needRun) {
                stage = "4";
                // Job 1 mails stored errors, job 2 mails the title and text from the extras, and
                // job 3 rebuilds the mention alarms.
                switch (jobId) {
                    case 1:
                        stage = "5.1";
                        SendErrorsTask sendErrorsTask = new SendErrorsTask();
                        stage = "5.2";
                        // The thread pool lets jobs run in parallel instead of queuing behind each
                        // other on the default serial executor.
                        sendErrorsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 2:
                        stage = "6.1";
                        SendReportTask sendReportTask = new SendReportTask(reportTitle, reportText);
                        stage = "6.2";
                        sendReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 3:
                        stage = "7.1";
                        ScheduleCheckTask scheduleCheckTask = new ScheduleCheckTask();
                        stage = "7.2";
                        scheduleCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    default:
                        // Unknown numbers clear needRun, so they are not recorded and no
                        // notification is started.
                        needRun = false;
                        break;
                }
            }

            stage = "20";
            if (needRun) {
                stage = "20.1";
                // The number is recorded only once its task is launched; a later intent with the
                // same number skips the switch.
                startedJobs.add(jobId);
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.setService(this);
                notificationHelper.setSilent(true);
                stage = "20.2";
                // Foreground status keeps the process alive while the task runs; the silent flag
                // suppresses sound.
                notificationHelper.startForegroundNotification();
            }
            stage = "21";
            // Runs for every intent, duplicates included, and stops the service only when every
            // started task has finished.
            stopWhenDone();

        } catch (Exception e) {
            logger.sendErrorReport(errTag, stage, e);
        }
    }

    private void sendReport(final String reportTitle, final String reportText) {
        String stage = null;
        String errTag = logTag + strings.getString(166);

        try {
            stage = "1";
            // One non-empty part is enough to send; only when both title and text are empty does
            // it do nothing.
            if (!Utils.hasText(reportTitle) && !Utils.hasText(reportText)) return;

            if (!Utils.isNetworkAvailable(context)) {
                stage = "3";
                // Offline, the report is not kept for a retry. Its text is only logged under the
                // no-internet title.
                logger.logError(resources.getString(R.string.error_title_no_internet), reportText);
                return;
            }

            stage = "2";
            new MailSender().send(context, reportTitle, reportText);

        } catch (Exception e) {
            logger.reportBackgroundError(errTag, stage, e);
        }
    }

    private void sendErrorReports() {
        String stage = "";
        String errTag = logTag + strings.getString(165);

        try {
            stage = "1";
            // A resource switch: when it is false, or there is no network, nothing is sent and
            // nothing is deleted.
            boolean send_email = resources.getBoolean(R.bool.send_email);

            if (!Utils.isNetworkAvailable(context) || !send_email) return;

            stage = "2";
            String fragment_error_title = resources.getString(R.string.error_title_saved);
            String fragment_error_title_version = resources.getString(R.string.error_title_no_exception);
            String fragment_error_title_code = resources.getString(R.string.error_title_code);
            String fragment_error_title_text = resources.getString(R.string.error_title_text);
            String fragment_error_title_file = resources.getString(R.string.error_title_file_name);
            String fragment_title_email = resources.getString(R.string.errors_title_email);
            // The mail subject carries the SDK level and the release string; both messages below
            // use it.
            String title_text = String.format(fragment_title_email, String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE);
            stage = "2.1";
            // Debug info heads both the database message and the file message.
            String dataToSend = logger.buildDebugInfo();
            stage = "3";
            Cursor cursor = database.query("error_all",
                    new String[]{"cod_error", "text_error"},
                    null, null, null, null, null);

            stage = "4";
            // Each row becomes one block. A row with code E1 and text "boom" adds "[<code label>
            // E1", a newline, the text label, a newline, "boom]" and two newlines.
            if (cursor.moveToFirst()) {
                stage = "5";
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(dataToSend);
                messageBuilder.append(fragment_error_title);
                do {
                    messageBuilder.append("[");
                    messageBuilder.append(fragment_error_title_code);
                    messageBuilder.append(" ");
                    messageBuilder.append(cursor.getString(0));
                    messageBuilder.append("\n");
                    messageBuilder.append(fragment_error_title_text);
                    messageBuilder.append("\n");
                    messageBuilder.append(cursor.getString(1));
                    messageBuilder.append("]");
                    messageBuilder.append("\n");
                    messageBuilder.append("\n");
                } while (cursor.moveToNext());
                stage = "6";
                if (messageBuilder.length() > 0) {
                    new MailSender().send(context, title_text, messageBuilder.toString());
                    // The rows are deleted only if send returns normally. If send throws, the
                    // outer catch skips the delete and the rows stay for the next run.
                    database.delete("error_all", null, null);
                }
            }

            cursor.close();
            stage = "7";

            // The folder path is the external storage root plus the application's data folder.
            String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + ((MentionApp) getApplication()).getDataFolder();
            stage = "8";
            File directory = new File(directoryPath);
            boolean filesExist = true;

            // A missing folder is created. Only a failed creation skips the file part. A newly
            // created folder is empty, so no mail follows.
            if (!directory.isDirectory() && !directory.mkdirs()) filesExist = false;

            stage = "9";
            if (!filesExist) return;

            stage = "10";
            File[] files = directory.listFiles();
            StringBuilder messageByFiles = new StringBuilder();
            messageByFiles.append(dataToSend);
            messageByFiles.append(fragment_error_title_version);
            stage = "11";
            // Counts every regular file, not only error files, so a file's number is its position
            // among all files in listFiles order, which is unsorted. With "a.log" then "err1.txt",
            // the block reads "2 err1.txt".
            int counter = 0;
            boolean isFileFound = false;

            for (File file : files) {
                if (file.isFile()) {
                    String filename = file.getName();
                    counter++;
                    // Any name containing "err" anywhere is taken.
                    if (filename.contains("err")) {
                        stage = "13";
                        messageByFiles.append("[");
                        messageByFiles.append(fragment_error_title_file);
                        messageByFiles.append(" ");
                        messageByFiles.append(counter);
                        messageByFiles.append(" ");
                        messageByFiles.append(filename);
                        messageByFiles.append("\n");

                        stage = "14";
                        BufferedReader reader = new BufferedReader(
                                new FileReader(new File(directoryPath, filename)));
                        // читаем содержимое

                        stage = "15";
                        // Copies the file line by line, ending each line with a newline, inside
                        // the file's bracketed block.
                        while (reader.ready()) {
                            stage = "16";
                            String str = reader.readLine();
                            stage = "17";
                            messageByFiles.append(str);
                            messageByFiles.append("\n");
                            stage = "17";
                        }
                        stage = "18";
                        reader.close();
                        stage = "19";
                        messageByFiles.append("]");
                        messageByFiles.append("\n");
                        messageByFiles.append("\n");
                        stage = "19";
                        isFileFound = true;
                        continue;
                    }
                }
                stage = "12";
            }

            stage = "20";
            // Mails only if at least one error file was read; the header alone is never sent.
            if (isFileFound && messageByFiles.length() > 0) {
                new MailSender().send(context, title_text, messageByFiles.toString());
                stage = "21";
                // Deletes by the same rule used for reading, so exactly the files just sent are
                // removed. If send throws, the deletes are skipped.
                for (File file : files) {
                    if (file.getName().contains("err") && file.isFile()) file.delete();
                }
            }

        } catch (Exception e) {
            logger.sendErrorReport(errTag, stage, e);
        }
    }

    private void scheduleCheckMentions() {
        String stage = "";
        AlarmManager mgr;
        PendingIntent operation;
        Long millis;
        String dateValueFormat;
        String errTag = logTag + strings.getString(167);

        try {
            stage = "1";
            dateValueFormat = resources.getString(R.string.mention_param_date_value_id);
            String paramSeparator = resources.getString(R.string.mention_value_separator);
            stage = "1.1";
            millis = System.currentTimeMillis();
            stage = "1.2";
            stage = "1.3";
            mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            stage = "1.4";

            Intent iCheckMentions = new Intent("ru.example.mention.ProcessingCheckMentions");
            iCheckMentions.setClass(context, ReceiverCheckAllMentions.class);
            // Action, receiver and request code 0 identify the check alarm, so this PendingIntent
            // matches it and cancel removes it if it is pending.
            operation = PendingIntent.getBroadcast(context, 0, iCheckMentions, 0);
            stage = "1.5";

            if (mgr != null) mgr.cancel(operation);

            //cancel previous alarms
            Cursor alarmIds = database.query("alarm_all",
                    new String[]{"_id"}, null, null, null, null, null);
            // Each alarm row's PendingIntent is rebuilt without the extra that scheduleAlarm adds.
            // Matching ignores extras, so action, receiver and the row id code are enough to
            // cancel the earlier alarm.
            stage = "1.6";

            if (alarmIds.moveToFirst()) {
                do {
                    stage = "1.7";
                    int idRow = alarmIds.getInt(0);
                    Intent iAlarm = new Intent("ru.example.mention.ProcessingMentions");
                    iAlarm.setClass(context, ReceiverAllMentions.class);
                    PendingIntent iAlarmOperation = PendingIntent.getBroadcast(context, idRow, iAlarm, 0);
                    stage = "1.8";
                    if (mgr != null) mgr.cancel(iAlarmOperation);

                } while (alarmIds.moveToNext());
                stage = "1.9";
                // Clearing the table leaves only the rows inserted by this run, each matching a
                // live alarm.
                database.delete("alarm_all", null, null);
            }
            alarmIds.close();

            //schedule next alarms
            stage = "1.10";

            int mention_id_old = -1; //for check double entries

            // Both settings are read once and apply to every day of the loop. A positive number
            // enables the daily type 2 alarm at the end of each pass.
            boolean showBirthday = logger.getSettingNumber("\u041f\u043e\u043a\u0430\u0437 \u0414\u0420") > 0;
            String birthdayTime = logger.getSettingText("\u0412\u0440\u0435\u043c\u044f \u0414\u0420");
            for (int i = 0; i < 10; i++) { //декада alarms
                stage = "3";
                // Day offsets run from 0 to 9.
                long nextAlarmMillis = System.currentTimeMillis() + i * AlarmManager.INTERVAL_DAY;
                // Re-parses the date-only string, so the time of day held in nextAlarmMillis does
                // not enter the period arithmetic.
                String nextAlarmDate = Utils.formatDate("dd.MM.yyyy", nextAlarmMillis);
                Long nextAlarmDayMillis = Utils.parseDateToMillis(nextAlarmDate);
                // Uppercased to match stored weekday values such as the WED in the mask example.
                String weekday = Utils.formatDate("E", nextAlarmMillis).toUpperCase();
                String day = Utils.formatDate("d", nextAlarmMillis);
                stage = "4";
                // Each mask is matched with LIKE between percent signs, so it may appear anywhere
                // within a date_value list.
                String param_dateMask = String.format(dateValueFormat, "0:" + nextAlarmDate); //"0:01.01.2016"
                String param_weekdayMask = String.format(dateValueFormat, "1:" + weekday);//"1:WED"
                String param_dayMask = String.format(dateValueFormat, "2:" + day); //"2:25"
                String param_periodDays = String.format(dateValueFormat, "3:%"); //"3:%"
                stage = "5";
                // The WHERE clause keeps detail rows of enabled mentions whose date_value holds
                // this date, weekday or day of month, any period entry, or whose update time is
                // later than this pass's moment. The seventh column is 1 for every kept row except
                // those matched only by a period entry; the loop below checks those in Java.
                String mentionQuery = "select " +
                        "m._id, " +
                        "m.name, " +
                        "m.comment, " +
                        "md.date_value, " +
                        "md.time_value, " +
                        "m.update_tim, " +
                        "case when " +
                        "(" +
                        "md.date_value like '%" + param_dateMask + "%' or " +
                        "md.date_value like '%" + param_weekdayMask + "%' or " +
                        "md.date_value like '%" + param_dayMask + "%' or " +
                        "(" +
                        "m.update_tim is not null and " +
                        "m.update_tim != '' " +
                        "and  m.update_tim > " + nextAlarmMillis +
                        ") " +
                        ") then 1 else 0 end " +
                        "from " +
                        "mention_all m, " +
                        "mention_details md " +
                        "where m._id = md.mention_id " +
                        "and m.enabled = 1 " +
                        "and (" +
                        "md.date_value like '%" + param_dateMask + "%' or " +
                        "md.date_value like '%" + param_weekdayMask + "%' or " +
                        "md.date_value like '%" + param_dayMask + "%' or " +
                        "md.date_value like '%" + param_periodDays + "%' or " +
                        "(" +
                        "m.update_tim is not null and " +
                        "m.update_tim != '' " +
                        "and  m.update_tim > " + nextAlarmMillis +
                        ") " +
                        ")";
                stage = "6";

                Cursor mentions = database.rawQuery(mentionQuery, null);
                stage = "7";
                if (mentions.moveToFirst()) {
                    do {
                        stage = "8";
                        int currentMentionId = mentions.getInt(0);
                        String dateRaw = mentions.getString(3);
                        String timeRaw = mentions.getString(4);
                        long update_tim = mentions.getLong(5);
                        // 1 when the row matched a date, weekday, day or update-time condition for
                        // this day.
                        int active = mentions.getInt(6);
                        stage = "9.1";
                        boolean alarm_at_update = false;

                        // date_value is a comma-separated list. Brackets are stripped from each
                        // entry, which is then split at ":" into a numeric type and a value, so
                        // "[1:WED]" gives type 1 and value WED.
                        String[] dateParts = dateRaw.split(",");
                        stage = "9.2";
                        for (String aDateRaw : dateParts) {
                            stage = "9.3";
                            aDateRaw = aDateRaw.replace("[", "").replace("]", "");
                            stage = "9.4";
                            String[] date_format = aDateRaw.split(":");
                            stage = "9.5";
                            // A non-numeric type, or an entry without ":", throws. The outer catch
                            // then ends scheduling for all remaining rows and days.
                            int type = Integer.valueOf(date_format[0]);
                            stage = "9.6";
                            String value = date_format[1];

                            //check period mask "0_3" every third day
                            if (type == 3) {
                                stage = "9.7";
                                String[] period = value.split("_");
                                stage = "9.8";
                                // Period entries look like "start_step". With step 3, days 0, 3
                                // and 6 after the start match, and days 1 and 2 do not. Days
                                // before the start never match. A step of 0 throws and ends
                                // the whole scheduling run. Rounding keeps whole days across a
                                // daylight saving change, when two midnights are 23 or 25 hours
                                // apart.
                                long daysPassed = Math.round((nextAlarmDayMillis - Long.valueOf(period[0])) / (double) AlarmManager.INTERVAL_DAY);
                                stage = "9.9";
                                if (daysPassed >= 0 && daysPassed % Integer.valueOf(period[1]) == 0) {
                                    alarm_at_update = true;
                                    break;
                                }
                            }
                            stage = "9.6";
                        }
                        stage = "10";
                        // Period matches arrive through alarm_at_update; all other matches arrive
                        // through active.
                        if (alarm_at_update || active == 1) {
                            // The join returns one row per detail row, so the update-time alarm
                            // is skipped when rows of the same mention come back one after
                            // another. It is set on the first day of the run only, as later days
                            // would set the same time again.
                            if (i == 0 && update_tim > 0 && mention_id_old != currentMentionId && update_tim > nextAlarmMillis) {
                                stage = "11";
                                ContentValues values = new ContentValues();
                                values.put("mention_id", currentMentionId);
                                values.put("type", 1);
                                values.put("millis", update_tim);
                                stage = "12";
                                // The new row id becomes the alarm's request code in
                                // scheduleAlarm.
                                long idRow = database.insert("alarm_all", null, values);
                                stage = "13";
                                scheduleAlarm((int) idRow, update_tim);
                            }

                            //add alarm time
                            stage = "14";
                            // Times are split on the configured separator with brackets stripped,
                            // and each one is combined with this pass's date.
                            for (String mention_times : timeRaw.split(paramSeparator)) {
                                String mention_time = mention_times.replace("[", "").replace("]", "");
                                stage = "15";

                                //alarm time must be later than the start of the check
                                Long alarmMillis = Utils.parseDateTime(nextAlarmDate, mention_time).getTimeInMillis();
                                // millis is taken once before the loop. On day 0, with the run at
                                // 14:00, a 09:00 time is skipped and 18:00 is kept. Later days are
                                // ahead of millis.
                                if (alarmMillis > millis) {
                                    stage = "16";
                                    ContentValues values = new ContentValues();
                                    values.put("mention_id", currentMentionId);
                                    values.put("type", 1);
                                    values.put("millis", alarmMillis);
                                    stage = "17";
                                    long idRow = database.insert("alarm_all", null, values);
                                    stage = "18";
                                    scheduleAlarm((int) idRow, alarmMillis);
                                }
                            }
                        }
                        // Updated for every row, so the update-time check sees whether the
                        // previous row belonged to the same mention.
                        mention_id_old = currentMentionId;
                    } while (mentions.moveToNext()); //end set alarm mentions for one day
                } else stage = "7";

                mentions.close();

                stage = "19";
                // Adds one type 2 row per day with no mention id, at the configured time, using
                // the same rule that skips times already past.
                if (showBirthday && Utils.hasText(birthdayTime)) {
                    stage = "20";
                    long alarmTime = Utils.parseDateTime(nextAlarmDate, birthdayTime).getTimeInMillis();
                    if (alarmTime > millis) {
                        stage = "21";
                        ContentValues values = new ContentValues();
                        values.put("type", 2);
                        values.put("millis", alarmTime);
                        stage = "22";
                        long idRow = database.insert("alarm_all", null, values);
                        stage = "23";
                        scheduleAlarm((int) idRow, alarmTime);
                    }
                }
            } //end set alarm for days

        } catch (Exception e) {
            logger.sendErrorReport(errTag, stage, e);
        }
    }

    /**
     * Carries the title and text to the pool thread. The pre and post hooks run on the main thread
     * and keep the shared counters in step.
     */
    private class SendReportTask extends AsyncTask<Void, Void, Void> {

        private String reportTitle = "";
        private String reportText = "";

        private SendReportTask(String reportTitle, String reportText) {
            this.reportTitle = reportTitle;
            this.reportText = reportText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendReport(reportTitle, reportText);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task that finishes last brings finishedTasks up to startedTasks, and its
            // stopWhenDone call stops the service.
            finishedTasks++;
            stopWhenDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startedTasks++;
        }
    }

    /**
     * Runs sendErrorReports off the main thread, with the same counter bookkeeping as the report
     * task.
     */
    private class SendErrorsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            sendErrorReports();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            finishedTasks++;
            stopWhenDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startedTasks++;
        }
    }

    /**
     * Runs scheduleCheckMentions off the main thread. Its inserts and deletes use the shared
     * database that stopWhenDone closes only after this task counts as finished.
     */
    private class ScheduleCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            scheduleCheckMentions();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            finishedTasks++;
            stopWhenDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startedTasks++;
        }
    }

}
