/*
 * Builds and posts the app's notifications across Android versions. The constructor sets default
 * content and the general channel and registers that channel. Callers then use the setters and
 * call showNotification, or call setService and then startForegroundNotification for the ongoing
 * notification. Each public step records a progress marker in logNumLocal, and on any exception
 * passes it with a prefix to settings.sendErrorReport instead of throwing. On Oreo and later, the
 * current channelId decides which channel createChannel registers and where later notifications
 * go, so setChannelInfo changes the target of every call after it.
 */
package ru.NorneNia.mention.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.activities.ActivityDialogs;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;

/**
 * Holds one notification's state between the setter calls and the show call, and each show method
 * reads the fields as they are at that moment.
 */
public class NotificationHelper {
    private String title;
    private String text;
    private String ticker;
    /**
     * Serves both as the id passed to notify and as the PendingIntent request code. Two posts with
     * the same value therefore replace each other and share one pending intent slot.
     */
    private int notificationId;
    private String channelId;
    private String channelName;
    private String channelDescription;
    private Context context;
    private Service service;
    private Resources resources;

    private AppHelper settings;
    private SignedStringDecoder strings;

    /**
     * Set at the end of the constructor and put in front of each method's own decoded suffix to
     * build its error-report prefix.
     */
    private String logPrefix;
    /**
     * 0 means no alarm time was set. Only the 35000 path of showNotification reads it.
     */
    private Long alarmTime;
    private Long when;
    /**
     * Read only by startForegroundNotification. True clears sound and vibration, and false applies
     * the default sound, vibration and lights.
     */
    private boolean silent;

    /**
     * Gives the content, id, channel and time fields their defaults before anything that can
     * throw, so they hold known values even if a later step fails. The later steps run in order
     * because createChannel reads resources, settings and the channel fields set here.
     */
    public NotificationHelper(Context context) {
        title = "";
        text = "";
        ticker = "";
        notificationId = -1;
        channelId = "";
        channelName = "";
        channelDescription = "";
        service = null;
        alarmTime = 0L;
        when = 0L;
        silent = false;

        // Records how far the constructor got, and is sent with the error report if a step throws.
        String logNumLocal = "1";
        try {
            this.context = context;
            logNumLocal = "2";
            settings = new AppHelper(context);
            strings = new SignedStringDecoder(context);

            resources = context.getResources();

            logNumLocal = "3";
            channelId = "mention_channel_all";
            channelName = resources.getString(R.string.channel_name_all);
            channelDescription = resources.getString(R.string.channel_description_all);
            // Runs before logPrefix is read, so an error inside it is reported with the prefix
            // text null followed by createChannel's suffix.
            createChannel();

            logNumLocal = "4";
            title = resources.getString(R.string.app_name);
            ticker = resources.getString(R.string.app_name);

            logNumLocal = "5";
            logPrefix = strings.getString(170);
        } catch (Exception e) {
            settings.sendErrorReport("018", logNumLocal, e);
        }
    }

    /**
     * Changes only the fields. The channel itself is registered by the next createChannel call.
     */
    private void setChannelInfo(String id, String name, String description) {
        channelId = id;
        channelName = name;
        channelDescription = description;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel() {
        // The prefix is computed before the try block, so it exists for the report in the catch.
        String currentLogPrefix = logPrefix + strings.getString(171);
        String logNumLocal = null;
        try {
            logNumLocal = "1";
            NotificationManager mNotificationManager;
            // Below Oreo this method does nothing. On Oreo and later it registers the group first
            // and then the channel built from the current channelId, channelName and
            // channelDescription.
            if (Utils.isOreo()) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                logNumLocal = "2";
                if (mNotificationManager != null) {
                    logNumLocal = "2.1";
                    NotificationChannelGroup channelGroup = new NotificationChannelGroup("mention_channel_group_name",
                            resources.getString(R.string.app_name));
                    mNotificationManager.createNotificationChannelGroup(channelGroup);
                    logNumLocal = "2.2";
                    // the old channel is recreated once, tracked by the "set_update_channel" setting
                    if (!"mention_channel_settings".equals(channelId) && settings.getSettingNumber("set_update_channel") == 0) {
                        logNumLocal = "2.3";
                        mNotificationManager.deleteNotificationChannel(channelId);
                        logNumLocal = "2.4";
                        settings.setSettingNumber("set_update_channel", 1);
                    }

                    logNumLocal = "3";
                    NotificationChannel mChannel;
                    logNumLocal = "5";
                    // The settings channel has minimum importance and no sound, lights or
                    // vibration. Every other id gets default importance with green lights and
                    // vibration.
                    if("mention_channel_settings".equals(channelId)) {
                        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
                        mChannel.enableVibration(false);
                        mChannel.enableLights(false);
                        mChannel.setSound(null, null);
                    }
                    else {
                        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        mChannel.setLightColor(Color.GREEN);
                        mChannel.enableVibration(true);
                        mChannel.enableLights(true);
                    }
                    mChannel.setDescription(channelDescription);
                    // Refers to the group id registered above, so the group must be created first.
                    mChannel.setGroup("mention_channel_group_name");
                    logNumLocal = "7";
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
        } catch (Exception e) {
            settings.sendErrorReport(currentLogPrefix, logNumLocal, e);
        }
    }

    public void setNotificationId(int id) {
        notificationId = id;
    }

    public void setService(Service curService) {
        service = curService;
    }

    public void setSilent(Boolean flag) {
        silent = flag;
    }

    public void setWhen(Long value) {
        when = value;
    }

    public void setContent(String curTitle, String curText, String curTicker) {
        title = curTitle;
        text = curText;
        ticker = curTicker;
    }

    /**
     * notificationId selects what a tap opens. 9999 opens nothing and gets a random id. 35000
     * opens the dialogs screen for alarmTime. Any other id opens it for mention number
     * id - 35000. The 9999 path overwrites notificationId and title, so set both again before
     * reusing this instance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void showNotification() {
        String currentLogPrefix = logPrefix + strings.getString(173);
        String logNumLocal = null;
        try {
            logNumLocal = "1";
            // The three intent extra keys come from the decoder on each call rather than from
            // literals.
            String keyOpenMode = strings.getString(115);
            String keyMentionNumber = strings.getString(4);
            String keyAlarmTime = strings.getString(141);

            // A when of 0 means "now". It is 0 unless setWhen was called.
            Long notificationWhen = when;
            if (notificationWhen == 0) {
                notificationWhen = System.currentTimeMillis();
            }

            logNumLocal = "2";
            Notification notification;

            // True only on API 24 and 25. There a separate group summary is posted first, and the
            // main notification joins its group.
            Boolean useAnnouncement = Utils.isNougat() && !Utils.isOreo();

            logNumLocal = "2.1";
            // Re-registers the current channel before each post, so the Oreo builder below always
            // refers to a created channel.
            createChannel();

            logNumLocal = "2.2";
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            logNumLocal = "3";
            Intent resultIntent;
            if (notificationId == 9999) {
                // each such notification gets its own random id and number in the title
                resultIntent = new Intent();
                logNumLocal = "3.1";
                Random rand = new Random();
                // nextInt(1000) returns 0 to 999, so the id falls between 1 and 1000. For example,
                // 40 gives id 41 and the title suffix № 41.
                notificationId = rand.nextInt(1000) + 1;
                title = title + " \u2116 " + notificationId;
            } else if (notificationId == 35000) {
                logNumLocal = "3.2";
                // alarmTime stays 0 unless setAlarmTime was called. In that case the intent has no
                // target component.
                if (alarmTime > 0) {
                    resultIntent = new Intent(context, ActivityDialogs.class);
                    resultIntent.putExtra(keyOpenMode, 111);
                    resultIntent.putExtra(keyAlarmTime, alarmTime);
                } else {
                    resultIntent = new Intent();
                }
            } else {
                logNumLocal = "3.3";
                // the mention number is stored as an offset from 35000
                resultIntent = new Intent(context, ActivityDialogs.class);
                resultIntent.putExtra(keyOpenMode, 111);
                // For example, id 35007 gives mention number 7.
                resultIntent.putExtra(keyMentionNumber, notificationId - 35000);
                logNumLocal = "3.3";
            }
            logNumLocal = "3.4";
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so each post carries the extras set just above rather than ones from an earlier
            // post.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            logNumLocal = "4";
            if (useAnnouncement) {
                logNumLocal = "4.2";
                // The summary has no title or text, only the subtext, and uses the app name as its
                // group key, which the child notification also uses further down.
                NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context).setSubText(resources.getString(R.string.StrPlanMents))
                        .setGroup(resources.getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setGroupSummary(true);

                logNumLocal = "4.3";
                // Lollipop and later get the transparent small icon. Older versions get the
                // launcher icon.
                if (Utils.isLollipop()) {
                    ncomp.setSmallIcon(R.drawable.ic_transparent);
                } else {
                    ncomp.setSmallIcon(R.mipmap.ic_launcher_round);
                }
                logNumLocal = "4.4";
                notification = ncomp.build();

                logNumLocal = "5.2";
                if (mNotificationManager != null) {
                    // The fixed id -100 keeps a single summary, and each post replaces it.
                    mNotificationManager.notify(-100, notification);
                }
                logNumLocal = "5.2";
            }

            logNumLocal = "6";
            // Oreo and later use the platform builder, which takes the channel id. Older versions
            // use the support builder, which has no channel.
            if(Utils.isOreo()) {
                logNumLocal = "6.1";
                Notification.Builder builder = new Notification.Builder(context, channelId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setTicker(ticker)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(notificationWhen)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_transparent)
                        .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
                logNumLocal = "6.2";
                notification = builder.build();
                logNumLocal = "6.2";
            } else {
                logNumLocal = "6.3";
                NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context).setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setTicker(ticker)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(notificationWhen)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);
                logNumLocal = "6.4";
                if (Utils.isLollipop()) {
                    ncomp.setSmallIcon(R.drawable.ic_transparent);
                } else {
                    ncomp.setSmallIcon(R.mipmap.ic_launcher_round);
                }
                logNumLocal = "6.5";
                // On API 24 and 25 the notification joins the summary group posted above.
                if (useAnnouncement) {
                    ncomp.setGroup(resources.getString(R.string.app_name));
                }
                logNumLocal = "6.6";
                notification = ncomp.build();
            }
            logNumLocal = "6.7";
            if (mNotificationManager != null) {
                mNotificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            settings.sendErrorReport(currentLogPrefix, logNumLocal, e);
        }
    }

    public void setAlarmTime(Long value) {
        alarmTime = value;
    }

    /**
     * Shows the ongoing notification under fixed id 34999 and passes it to
     * service.startForeground. No other notification takes that id: mentions take 35000 + _id,
     * the birthdays 35000, the secret code 1 to 1000, the group summary -100. setService must be
     * called first, otherwise the notification is built and dropped.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void startForegroundNotification() {
        // Unlike the other methods, this prefix starts with a newline and an opening bracket.
        String currentLogPrefix = "\n[" + logPrefix + strings.getString(172);
        String logNumLocal = null;
        try {
            logNumLocal = "1";
            Notification notification;
            String channelNameSettings;
            String channelDescriptionSettings;
            String settingsTitle;

            logNumLocal = "2";
            channelNameSettings = resources.getString(R.string.channel_name_settings);
            channelDescriptionSettings = resources.getString(R.string.channel_description_settings);
            settingsTitle = resources.getString(R.string.channel_settings_title);

            logNumLocal = "3";
            // The empty intent gives the tap no target component. Request code 34999 matches the
            // foreground notification id.
            Intent resultIntent = new Intent();
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 34999, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if(Utils.isOreo()) {
                logNumLocal = "4";
                // Moves this instance to the settings channel. channelId keeps that value
                // afterwards, so a later showNotification on the same instance also posts there.
                setChannelInfo("mention_channel_settings", channelNameSettings, channelDescriptionSettings);

                logNumLocal = "5";
                createChannel();

                logNumLocal = "6";
                Notification.Builder builder = new Notification.Builder(context, channelId)
                        .setContentTitle(settingsTitle)
                        .setContentText("")
                        .setTicker(resources.getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_transparent)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
                        .setContentIntent(resultPendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(""));

                logNumLocal = "7";
                // The time is always the current one, and the when field is not read here.
                builder.setWhen(System.currentTimeMillis());

                logNumLocal = "8";
                // silent only has an effect here. setSound(null) and setVibrate(null) clear the
                // defaults the builder would otherwise apply.
                if (silent) {
                    builder.setSound(null).setVibrate(null);
                } else {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

                logNumLocal = "9";
                notification = builder.build();
                logNumLocal = "9";
            } else {
                logNumLocal = "10";
                NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context)
                        .setContentTitle(settingsTitle)
                        .setContentText("")
                        .setTicker(resources.getString(R.string.app_name))
                        .setOngoing(true).setAutoCancel(false)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
                        .setContentIntent(resultPendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(""));
                logNumLocal = "11";
                ncomp.setWhen(System.currentTimeMillis());

                logNumLocal = "12";
                if (Utils.isLollipop()) {
                    ncomp.setSmallIcon(R.drawable.ic_transparent);
                } else {
                    ncomp.setSmallIcon(R.mipmap.ic_launcher_round);
                }

                logNumLocal = "13";
                if (silent) {
                    ncomp.setSound(null).setVibrate(null);
                } else {
                    ncomp.setDefaults(Notification.DEFAULT_ALL);
                }

                logNumLocal = "14";
                notification = ncomp.build();
            }
            logNumLocal = "15";
            if ((notification != null) && (service != null)) {
                service.startForeground(34999, notification);
            }
        } catch (Exception e) {
            settings.sendErrorReport(currentLogPrefix, logNumLocal, e);
        }


    }
}
