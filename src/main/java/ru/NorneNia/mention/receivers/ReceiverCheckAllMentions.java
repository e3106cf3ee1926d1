/*
 * Broadcast receiver that, on each broadcast, sets up its logger, string decoder and tag from the
 * context and then asks AppHelper to start the settings service. The intent is not inspected, and
 * any failure is sent as an error report tagged with the step reached instead of being thrown.
 */
package ru.NorneNia.mention.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;

public class ReceiverCheckAllMentions extends BroadcastReceiver {


    private AppHelper logger;
    private SignedStringDecoder strings;
    private Resources resources;

    private String tag = "";
    private Context context;


    /**
     * Relies on logger, strings and tag being set by onReceive first; the step stays "1" because
     * the only work is the single service start call.
     */
    private void checkMentions() {

        String errorPrefix = tag + strings.getString(116);
        String step = "1";

        try {
            logger.startSettingsService();
        } catch (Exception e) {
            logger.sendErrorReport(errorPrefix, step, e);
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

            tag = strings.getString(169);

            localStep = "3";

            checkMentions();


        } catch (Exception e) {

            logger.sendErrorReport("017", localStep, e);

        }

    }

}
