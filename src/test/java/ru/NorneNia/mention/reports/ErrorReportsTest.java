/*
 * Checks how the app keeps errors and mails them, all inside Robolectric with a GreenMail SMTP
 * server that setUp starts fresh for each test and tearDown stops. Errors are seeded through
 * AppHelper.logError, through err files in the external data folder, or by a schedule the main
 * list cannot read. ServiceSettings job intents come from job or startedJobs, and runJob runs them
 * and drains the main looper. Assertions then read GreenMail's inbox, error_all through errorRows,
 * and the folder. Stopping the server or clearing the active network shows what is kept when
 * sending fails; the last two tests cover the secret-code notification and ActivityNull's manifest
 * entry.
 */
package ru.NorneNia.mention.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionApp;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.activities.ActivityMain;
import ru.NorneNia.mention.activities.ActivityNull;
import ru.NorneNia.mention.services.ServiceSettings;
import ru.NorneNia.mention.util.Utils;

/**
 * Errors kept in error_all and err files, ServiceSettings jobs 1 and 2 mailing
 * them to an in-process SMTP server (job 2 started by an error a screen caught), the secret-code
 * notification and ActivityNull.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportsTest {
    /**
     * Expected subject of every mail job 1 sends; two tests compare it against the stored-errors
     * mail and the err-files mail.
     */
    private static final String SUBJECT = "Ошибки приложения (API 35, Android 15)";
    /** The main list's loader tag and step where a schedule "[bad]" fails, and its error. */
    private static final String CAUGHT = "s150s40.6.5";
    /**
     * Message line of the exception the "[bad]" schedule raises; a caught report's text must start
     * with CAUGHT, a newline, then this line.
     */
    private static final String NOT_A_NUMBER = "java.lang.NumberFormatException: For input string: \"bad\"";
    private MentionApp app;
    /**
     * Decodes the app's numbered strings, which serve here as intent extra keys and as parts of
     * error codes.
     */
    private SignedStringDecoder strings;
    /**
     * Each test gets a new server, so its inbox is empty at the start; some tests stop it early so
     * that sending fails with a refused connection.
     */
    private GreenMail mail;
    /**
     * The err files the app writes are looked for in this folder, and writeFile puts test files
     * here.
     */
    private File dataFolder;

    @Before
    public void setUp() {
        // Sends android.util.Log output to the console, so a failing run shows what the app
        // logged.
        ShadowLog.stream = System.out;
        // Mounted external storage lets the app create and list files under dataFolder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work of AsyncTasks runs inline on the calling thread, so screens and services
        // finish their work before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MentionApp) RuntimeEnvironment.getApplication();
        strings = new SignedStringDecoder(app);
        // The data folder name is appended by plain string concatenation, not as a child path, so
        // the result is correct only if that name carries its own leading separator.
        dataFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + app.getDataFolder());
        // ServerSetupTest.SMTP uses GreenMail's fixed test port, so every test talks to the same
        // address.
        mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();
    }

    @After
    public void tearDown() {
        // This also runs after tests that have already stopped the server themselves.
        mail.stop();
    }

    @Test
    public void reportRefusedByTheServerIsKeptAsOneRowAndStartsNoOther() {
        // With the server down, the report send in job 2 fails with a refused connection.
        mail.stop();
        // Job 2 exists only because the list's loader caught an error; runJob delivers that intent
        // to a new ServiceSettings.
        runJob(startWithACaughtError().get(2));
        List<String[]> rows = errorRows();
        assertEquals(1, rows.size());
        // The kept row's code joins decoded strings 163 and 166 and ends in ".2".
        assertEquals(strings.getString(163) + strings.getString(166) + ".2", rows.get(0)[1]);
        // The text column keeps the exception of the failed send, so it names the refused
        // connection.
        assertTrue(rows.get(0)[2], rows.get(0)[2].contains("ConnectException: Connection refused"));
        // The dat column starts with today's date in dd.MM.yyyy, the same format Utils gives here.
        assertTrue(rows.get(0)[0].startsWith(Utils.formatCurrentDate("dd.MM.yyyy")));
        // startWithACaughtError already drained the service queue, so any start seen now would
        // have come from the failed job.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void uncaughtExceptionLeavesErrFileAndReachesPreviousHandler() throws Exception {
        // The default handler is saved and restored in finally, so later tests in the same JVM do
        // not inherit the recording lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recorder is installed before onCreate, so the app's handler finds it as the
            // previous one and must hand each crash on to it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            // onCreate is called again explicitly so that the app installs its handler on top of
            // the recorder.
            app.onCreate();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash in test");
            });
            crashing.start();
            // join returns only after the thread has died, and by then its uncaught-exception
            // handler has already run.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Exactly one delivery means the app's handler forwarded the crash once and did not
        // swallow or repeat it.
        assertEquals(1, handedOn.size());
        assertEquals("crash in test", handedOn.get(0).getMessage());
        // Only names containing "err" count, and exactly one such file must hold the crash's stack
        // trace.
        File[] files = dataFolder.listFiles((dir, name) -> name.contains("err"));
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("IllegalStateException: crash in test"));
    }

    @Test
    public void mainScreenMailsStoredErrorsAndErrFilesThenDeletesThem() throws Exception {
        // logError puts a row into error_all with code E1, which job 1 is expected to mail and
        // then delete.
        new AppHelper(app).logError("E1", "first text");
        File errFile = writeFile("err_1.txt", "stack line");
        // A file without "err" in its name must be neither mailed nor deleted.
        File other = writeFile("notes.txt", "keep me");

        // Starting the main screen queues ServiceSettings jobs; with no caught error, no job 2 is
        // among them.
        Robolectric.buildActivity(ActivityMain.class).setup();
        Map<Integer, Intent> jobs = startedJobs();
        assertNull(jobs.get(2));
        runJob(jobs.get(1));

        MimeMessage[] mails = mail.getReceivedMessages();
        // Job 1 sends two mails: the first for the rows in error_all, the second for the err
        // files.
        assertEquals(2, mails.length);
        // Debug info is rebuilt here, and both bodies must begin with it exactly.
        String debug = new AppHelper(app).buildDebugInfo();
        assertEquals(SUBJECT, mails[0].getSubject());
        // Each stored row shows up as a bracketed block holding its code and its text, after a
        // header line.
        assertEquals(debug + "\nСохранённые ошибки:\n[Код: E1\nТекст:\nfirst text]", body(mails[0]));
        assertEquals(SUBJECT, mails[1].getSubject());
        assertTrue(body(mails[1]).startsWith(debug + "\nФайлы ошибок:\n[Файл "));
        // The part of the err-file block between "Файл " and the file name is left unchecked; only
        // the name and the content are checked.
        assertTrue(body(mails[1]).endsWith(" err_1.txt\nstack line\n]"));
        assertFalse(body(mails[1]).contains("keep me"));
        // Once both mails are sent, the rows are deleted and only the err file is removed, while
        // notes.txt stays.
        assertEquals(0, errorRows().size());
        assertFalse(errFile.exists());
        assertTrue(other.exists());
    }

    @Test
    public void errorsStayWithoutNetworkOrWhenTheServerRefuses() throws Exception {
        new AppHelper(app).logError("E1", "first text");
        File errFile = writeFile("err_1.txt", "stack line");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so it can be restored for the second half of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without an active network, job 1 sends nothing and keeps both the row and the file.
        runJob(job(1));
        assertEquals(0, mail.getReceivedMessages().length);
        assertEquals(1, errorRows().size());
        assertTrue(errFile.exists());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Now there is a network but no server, so sending fails in a different way and everything
        // must still be kept.
        mail.stop();
        runJob(job(1));
        assertEquals(1, errorRows().size());
        assertTrue(errFile.exists());
        // The refused send queues job 2, whose extra under decoded string 13 joins decoded strings
        // 163 and 165 and ends in ".6". startedJobs keeps the last intent for each job number, so
        // this is the job 2 started by the second run.
        assertEquals(strings.getString(163) + strings.getString(165) + ".6",
                startedJobs().get(2).getStringExtra(strings.getString(13)));
    }

    @Test
    @Config(shadows = MailOffResources.class)
    public void nothingIsMailedWhenSendEmailIsOff() throws Exception {
        new AppHelper(app).logError("E1", "first text");
        File errFile = writeFile("err_1.txt", "stack line");
        // The network is up and the server is running, so only the send_email flag read as false
        // keeps job 1 from mailing or deleting.
        runJob(job(1));
        assertEquals(0, mail.getReceivedMessages().length);
        assertEquals(1, errorRows().size());
        assertTrue(errFile.exists());
    }

    @Test
    public void errorCaughtByAScreenIsMailedAsAReport() throws Exception {
        runJob(startWithACaughtError().get(2));
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        // A report of a caught error is mailed with the loader's tag as its subject, not with
        // SUBJECT.
        assertEquals(CAUGHT, mails[0].getSubject());
        assertTrue(body(mails[0]), body(mails[0]).startsWith(CAUGHT + "\n" + NOT_A_NUMBER));
        // A report that was mailed successfully leaves no row behind.
        assertEquals(0, errorRows().size());
    }

    @Test
    public void withoutNetworkTheReportIsKeptAndTheNextJob1MailsIt() throws Exception {
        Map<Integer, Intent> jobs = startWithACaughtError();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes job 2 keep its report instead of sending it.
        shadowOf(cm).setActiveNetworkInfo(null);
        runJob(jobs.get(2));
        assertEquals(0, mail.getReceivedMessages().length);
        List<String[]> rows = errorRows();
        assertEquals(1, rows.size());
        // The kept row's code is the no-internet title string, and its text keeps the report as it
        // would have been mailed.
        assertEquals(app.getString(R.string.error_title_no_internet), rows.get(0)[1]);
        assertTrue(rows.get(0)[2], rows.get(0)[2].startsWith(CAUGHT + "\n" + NOT_A_NUMBER));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Job 1 from the same screen start picks up the kept report together with any other stored
        // rows.
        runJob(jobs.get(1));
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(SUBJECT, mails[0].getSubject());
        // The report appears as an ordinary stored row, with its code and its text in one
        // bracketed block.
        assertTrue(body(mails[0]), body(mails[0]).contains("[Код: " + rows.get(0)[1] + "\nТекст:\n" + CAUGHT + "\n"));
        assertEquals(0, errorRows().size());
    }

    @Test
    public void secretCodeBroadcastPostsTimeAndDebugInfo() throws Exception {
        // Robolectric registers manifest receivers by action alone, so the receiver the package
        // manager resolves for the dialer's intent (with its data) is handed the broadcast.
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://6368"));
        // Exactly one receiver in the app must resolve for the intent together with its data.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(code, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, code);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The title starts with a fixed phrase followed by a number; the number itself is not
        // checked.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Проверка уведомлений №"));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Проверка уведомлений " + Utils.formatCurrentDate("dd.MM.yyyy")));
        // The text starts with today's date and ends with the same debug info that the error mails
        // carry.
        assertTrue(text, text.endsWith("\n" + new AppHelper(app).buildDebugInfo()));
        assertEquals(0, errorRows().size());
    }

    @Test
    public void activityNullIsRegisteredAndStarts() throws Exception {
        // getActivityInfo throws NameNotFoundException when the manifest has no entry for the
        // component, which fails the test.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityNull.class), 0));
        ActivityController<ActivityNull> controller = Robolectric.buildActivity(ActivityNull.class).setup();
        // After create, start and resume, the screen is still open and has not finished itself.
        assertFalse(controller.get().isFinishing());
    }

    private Intent job(int id) {
        // The job number goes under decoded string 3, the same key that startedJobs reads back.
        return new Intent(app, ServiceSettings.class).putExtra(strings.getString(3), id);
    }

    /**
     * Starts the main screen over a mention whose schedule its list can't read (its loader catches
     * the error); returns the jobs the start gave ServiceSettings.
     */
    private Map<Integer, Intent> startWithACaughtError() {
        SQLiteDatabase db = new MentionDbHelper(app).getWritableDatabase();
        // Mention 1 is enabled, so the main list loads it and its details.
        db.execSQL("insert into mention_all (_id, enabled, name) values (1, 1, 'Bad')");
        // The date value "[bad]" is what makes the list's loader fail at the step CAUGHT names.
        db.execSQL("insert into mention_details (mention_id, date_value, time_value) values (1, '[bad]', '[10:00]')");
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Collecting the jobs also empties the service queue for the assertions that follow.
        return startedJobs();
    }

    /**
     * Drains every service start queued on the app so far and keys each intent by its job number,
     * with 0 when the extra is missing. A later start with the same number replaces an earlier
     * one, and the queue is empty afterwards.
     */
    private Map<Integer, Intent> startedJobs() {
        Map<Integer, Intent> jobs = new HashMap<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            jobs.put(started.getIntExtra(strings.getString(3), 0), started);
        }
        return jobs;
    }

    private void runJob(Intent intent) {
        // A new service instance receives the intent once, with flags 0 and start id 1.
        Robolectric.buildService(ServiceSettings.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs whatever the job posted there, so its results exist before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File writeFile(String name, String text) throws Exception {
        // The folder may not exist yet on fresh external storage, so it is created first.
        dataFolder.mkdirs();
        File file = new File(dataFolder, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    private static String body(MimeMessage message) throws Exception {
        // Mail content as text, with CRLF line ends turned into LF and outer whitespace trimmed,
        // so expectations can use plain "\n".
        return message.getContent().toString().replace("\r\n", "\n").trim();
    }

    private List<String[]> errorRows() {
        List<String[]> rows = new ArrayList<>();
        SQLiteDatabase db = new MentionDbHelper(app).getReadableDatabase();
        // Rows come back in insert order (_id), each as {dat, cod_error, text_error}: index 0 is
        // the date, 1 the code and 2 the text.
        Cursor c = db.rawQuery("select dat, cod_error, text_error from error_all order by _id", null);
        while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        return rows;
    }

    /** Resources whose send_email flag reads false, as a build with mail turned off gives. */
    @Implements(Resources.class)
    public static class MailOffResources extends ShadowResources {
        /**
         * The framework Resources object behind this shadow; calls for other ids are forwarded to
         * it.
         */
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // send_email short-circuits to false. Every other id reaches the framework's own
            // getBoolean through the reflector, which skips this shadow, so the call does not
            // recurse.
            return id != R.bool.send_email && reflector(ResourcesDirect.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }
}
