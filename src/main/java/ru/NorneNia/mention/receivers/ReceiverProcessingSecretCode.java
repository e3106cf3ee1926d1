/*
 * Broadcast receiver that answers a broadcast by posting a notification with the current time and
 * the debug information that AppHelper builds. onReceive prepares the context, logger, decoder,
 * resources and tag, then calls sendSecretCodeNotification, which formats the text from a string
 * resource and shows it through NotificationHelper. Errors in either method become error reports
 * carrying the step reached.
 */
package ru.NorneNia.mention.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.NotificationHelper;
import ru.NorneNia.mention.util.Utils;

public class ReceiverProcessingSecretCode extends BroadcastReceiver {


    private AppHelper logger;
    private SignedStringDecoder strings;
    private Resources resources;

    private String tag = "";
    private Context context;

    /**
     * Needs resources, context and logger from onReceive. The message resource takes two format
     * arguments in this order: the date in day.month.year hour:minute:second form, then the debug
     * text.
     */
    private void sendSecretCodeNotification() {

        String localStep = "";
        String errorPrefix = tag + strings.getString(116);

        try {

            localStep = "1";
            String currentDate = Utils.formatCurrentDate("dd.MM.yyyy HH:mm:ss");
            String infoSign = logger.buildDebugInfo();

            localStep = "2";
            String msgText = String.format(resources.getString(R.string.receiver_secret_code_text), currentDate, infoSign);


            localStep = "3";
            NotificationHelper nh = new NotificationHelper(context);

            localStep = "4";
            nh.setContent(resources.getString(R.string.NotifTest_title), msgText, resources.getString(R.string.app_name));
            // A fixed ID means a later broadcast replaces this notification instead of adding a
            // second one.
            nh.setNotificationId(9999);

            localStep = "5";
            nh.showNotification();


        } catch (Exception e) {

            logger.sendErrorReport(errorPrefix, localStep, e);

        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String localStep = "";

        try {

            // Получение ссылок на глобальный контекст и общий объект логгирования

            localStep = "1";
            this.context = context;

            logger = new AppHelper(this.context);
            strings = new SignedStringDecoder(this.context);

            resources = this.context.getResources();

            localStep = "2";

            tag = strings.getString(162);

            // Показываем уведомление с отладочной информацией

            localStep = "3";

            sendSecretCodeNotification();


        } catch (Exception e) {

            logger.sendErrorReport("015", localStep, e);

        }

    }


}
