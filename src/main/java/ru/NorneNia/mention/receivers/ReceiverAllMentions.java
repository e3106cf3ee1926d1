/*
 * Broadcast receiver that, on each broadcast, builds its logger, string decoder and tag from the
 * given context and then runs AlarmChecker over the due alarms. The intent's contents are not
 * read. Failures at any stage are reported through AppHelper with the step number reached, so
 * nothing is thrown back to the system.
 */
package ru.NorneNia.mention.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.AlarmChecker;

public class ReceiverAllMentions extends BroadcastReceiver {


    private AppHelper logger;
    private SignedStringDecoder strings;
    private Resources resources;

    private String tag = "";
    private Context context;


    /**
     * Reads context, logger, strings and tag, so it must run only after onReceive has assigned
     * them; localStep tells the report whether creating the checker or running the check failed.
     */
    private void runAlarmCheck() {

        String errorPrefix = tag + strings.getString(116);
        String localStep = null;

        try {



            localStep = "1";
            AlarmChecker alarmChecker = new AlarmChecker(this.context, logger, strings);

            localStep = "2";

            alarmChecker.checkAlarms();

        } catch (Exception e) {

            logger.sendErrorReport(errorPrefix, localStep, e);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String localStep = "";

        try {

            localStep = "1";
            this.context = context;

            logger = new AppHelper(this.context);
            strings = new SignedStringDecoder(this.context);

            resources = this.context.getResources();

            localStep = "2";

            tag = strings.getString(169);

            // Проверяем сработавшие напоминания

            localStep = "3";

            runAlarmCheck();


        } catch (Exception e) {

            logger.sendErrorReport("017", localStep, e);

        }

    }

}
