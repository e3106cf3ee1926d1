/*
 * Turns due reminder rows into notifications. checkAlarms opens the app database and reads every
 * row of alarm_all whose millis is at or before the current time, together with its mention's name
 * and comment. It handles each row by type: type 1 posts a notification for that mention, and any
 * other type builds one combined birthday notification from dr_all. Each handled alarm row is then
 * deleted so a later check does not show it again, and afterwards the settings service is started
 * through AppHelper. The constructor supplies the tag, strings, resources and context that
 * checkAlarms uses.
 */
package ru.NorneNia.mention.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.MentionDbHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;

public class AlarmChecker {


    private Context context;
    private AppHelper logger;
    private SignedStringDecoder strings;
    private Resources resources;
    private String tag = "";


    /**
     * Stores the shared context, logger and decoder instead of creating its own, and reads the tag
     * once; a failure here is reported with code "020" and leaves the later fields unset.
     */
    public AlarmChecker(Context context, AppHelper appHelper, SignedStringDecoder strings) {

        String localStep = "";

        try {

            localStep = "1";

            this.context = context;
            this.logger = appHelper;
            this.strings = strings;

            this.resources = this.context.getResources();

            localStep = "2";

            tag = strings.getString(99);

        } catch (Exception e) {

            logger.sendErrorReport("020", localStep, e);

        }

    }

    /**
     * Errors are handled in three layers: a failure to open the database ends the method silently,
     * a failure while querying or notifying is reported with the current localStep, and the outer
     * catch reports anything else. An alarm that throws before its delete stays in the table and
     * is read again on the next call.
     */
    public void checkAlarms() {

        String errorPrefix = tag + strings.getString(100);
        String localStep = "1";

        try {


            // Taken once, so every alarm due at this moment is handled in this pass while alarms
            // due later wait for a later call.
            long nowDate = System.currentTimeMillis();
            localStep = "2";


            SQLiteDatabase db;
            MentionDbHelper dbHelper;

            try {

                dbHelper = new MentionDbHelper(this.context);
                db = dbHelper.getWritableDatabase();


            } catch (Exception eDb) {
                //  Если база данных недоступна, то ничего не делаем

                return;
            }

            try {

                // Read once before the loop; a value above zero adds each birthday's date to the
                // notification text.
                int showBirthdayDate = logger.getSettingNumber("Показ даты в ДР");

                localStep = "3";

                // The left outer join keeps an alarm even when its mention row is gone, in which
                // case title and message come back null. Example: with nowDate 1000, rows with
                // millis 999 or 1000 are returned and 1001 is not.
                String sqlAlarms = "select a._id, a.mention_id, a.type," +
                                " a.millis, m.name, m.comment from alarm_all a" +
                                " left outer join mention_all m" +
                                " on m._id = a.mention_id where millis <= " + nowDate;

                localStep = "4";

                Cursor cAlarm = db.rawQuery(sqlAlarms, null);

                boolean isCurrentRecord = cAlarm.moveToFirst();

                while (isCurrentRecord) {


                    localStep = "5";

                    String contentTitle, contentMsg;

                    int alarmId = cAlarm.getInt(0);
                    int mentionId = cAlarm.getInt(1);
                    int alarmType = cAlarm.getInt(2);
                    long alarmTime = cAlarm.getLong(3);
                    contentTitle = cAlarm.getString(4);
                    contentMsg = cAlarm.getString(5);

                    localStep = "6";

                    if (alarmType == 1) {

                        // Напоминание об упоминании

                        localStep = "7";

                        NotificationHelper nh = new NotificationHelper(this.context);

                        localStep = "8";

                        nh.setContent(contentTitle, contentMsg, resources.getString(R.string.app_name));
                        // Because the ID depends only on the mention, a second alarm for the same
                        // mention replaces the earlier notification rather than stacking.
                        nh.setNotificationId(mentionId + 35000);    // Уникальный ID уведомления для этого упоминания
                        nh.setWhen(alarmTime);

                        localStep = "9";

                        nh.showNotification();


                    } else {


                        // Напоминание о днях рождения

                        // Создание содержимого уведомления

                        localStep = "10";

                        // Both the day and the year are computed for the alarm day and for the day
                        // after it, because the next day can fall in a new year, as 31.12 followed
                        // by 01.01.
                        String dr_ddmm = Utils.formatDate("dd.MM", alarmTime);
                        // One day later.
                        String dr_ddmm_tomorrow = Utils.formatDate("dd.MM", alarmTime + AlarmManager.INTERVAL_DAY);
                        String dr_yyyy = Utils.formatDate("yyyy", alarmTime);
                        String dr_yyyy_tomorrow = Utils.formatDate("yyyy", alarmTime + AlarmManager.INTERVAL_DAY);

                        // Any value above zero only widens the query to the next day; the count
                        // itself is not used further.
                        int deltaDays = logger.getSettingNumber("За день");

                        localStep = "11";

                        // Дни рождения на дату напоминания (и на следующий день) берем из dr_all

                        String SQLBirthdays = "select d.dr_ddmm, d.dr_yyyy, d.dr_name from dr_all d" +
                                " where d.dr_ddmm = '" + dr_ddmm + "' ";


                        if (deltaDays > 0) {

                            SQLBirthdays += " or d.dr_ddmm = '" + dr_ddmm_tomorrow + "' ";

                        }

                        // Values are stored as "dd.MM", so "29.02" becomes date('2016-02-29').
                        // 2016 is a leap year, so that date is valid. The alarm day's rows come
                        // first, so across the year end "31.12" still precedes "01.01"; then rows
                        // sort by calendar day and name.
                        Cursor cursorBirthdays = db.rawQuery(SQLBirthdays + "order by d.dr_ddmm != ?, date('2016-'||substr(d.dr_ddmm, 4, 2)||'-'||" +
                                "substr(d.dr_ddmm, 1, 2)), d.dr_name", new String[]{dr_ddmm});
                        localStep = "12";

                        // When no birthday matches, no notification is shown, yet the alarm row is
                        // still deleted after this branch.
                        if (cursorBirthdays.moveToFirst()) {

                            StringBuilder notificationText = new StringBuilder();
                            boolean itemFound = true;
                            int i = 0;
                            // These flags make the today and tomorrow headings appear once each,
                            // before the first row of their group, which works because the query
                            // returns the alarm day's rows first.
                            boolean todayBirthdayInList = false;
                            boolean tomorrowBirthdayInList = false;

                            while (itemFound) {

                                localStep = "13";

                                String fullName;

                                // Определяем, к какому ДР -  сегодня или завтра оно относится

                                String dr_ddmmCurrent = cursorBirthdays.getString(0);
                                int dr_yyyyCurrent = cursorBirthdays.getInt(1);
                                String dr_nameCurrent = cursorBirthdays.getString(2);
                                String drPartTomorrow = "", drPartToday = "", drPartAge = "";

                                localStep = "14";

                                // A year of zero or less is treated as unknown, so the age and the
                                // year suffix are both left out.
                                if (dr_yyyyCurrent > 0) {


                                    localStep = "14.1";

                                    // An alarm year of 2024 and a birth year of 1990 give 34. The
                                    // plural form is chosen from that count. A birthday of the next
                                    // day counts from that day's year, which differs on 31.12.
                                    int age = Integer.parseInt(dr_ddmmCurrent.contains(dr_ddmm) ? dr_yyyy : dr_yyyy_tomorrow) - dr_yyyyCurrent;

                                    localStep = "14.2";


                                    drPartAge = " (" + resources.getQuantityString(R.plurals.count_year, age, age) + ")";
                                } else {

                                    drPartAge = "";

                                }

                                fullName = dr_nameCurrent + drPartAge;

                                localStep = "15";


                                if (dr_ddmmCurrent.contains(dr_ddmm) && !todayBirthdayInList) {


                                    // Это ДР относится к сегодняшнему дню

                                    drPartToday = resources.getString(R.string.notification_today);
                                    notificationText.append(drPartToday);
                                    todayBirthdayInList = true;


                                }

                                localStep = "16";

                                if (dr_ddmmCurrent.contains(dr_ddmm_tomorrow) && !tomorrowBirthdayInList) {


                                    // Это ДР относится к завтрашнему дню

                                    drPartTomorrow = resources.getString(R.string.notification_tomorrow);
                                    if (notificationText.length() > 0) {

                                        notificationText.append("\n");

                                    }
                                    notificationText.append(drPartTomorrow);
                                    tomorrowBirthdayInList = true;

                                }

                                localStep = "16.1";

                                // Example with alarm year 2024, dates hidden, today's row Anna
                                // born 1990 and tomorrow's row Boris with unknown year: the text
                                // becomes the today heading, a space, Anna with 34 years, then a
                                // newline, the tomorrow heading, a newline and Boris.
                                if (notificationText.length() > 0) {


                                    // Первый ДР в списке отделяем пробелом, остальные - переводом строки


                                    notificationText.append(i != 0 ? "\n" : " ");

                                }

                                localStep = "17";

                                // Dates are written as dd.MM, plus .yyyy when the year is known,
                                // followed by a space before the name.
                                if (showBirthdayDate > 0) {


                                    notificationText.append(dr_ddmmCurrent);

                                    localStep = "18";

                                    if (dr_yyyyCurrent > 0) {
                                        notificationText.append(".").append(dr_yyyyCurrent);
                                    }
                                    notificationText.append(" ");

                                }

                                localStep = "19";

                                notificationText.append(fullName);
                                // The counter only grows when another row exists, so i is zero
                                // exactly for the first row.
                                if (cursorBirthdays.moveToNext()) {


                                    i++;

                                } else {

                                    itemFound = false;

                                }

                            }

                            localStep = "20";

                            if (notificationText.length() > 0) {

                                NotificationHelper nh = new NotificationHelper(this.context);

                                localStep = "21";

                                nh.setContent(resources.getString(R.string.notification_birthday),
                                        notificationText.toString(), resources.getString(R.string.app_name));
                                // All birthday alarms share this ID, so a later birthday
                                // notification replaces the previous one.
                                nh.setNotificationId(35000); // Общий ID для уведомления о днях рождения
                                nh.setAlarmTime(alarmTime);

                                localStep = "22";

                                nh.showNotification();

                            }


                        }

                        cursorBirthdays.close();


                    }

                    // Удаляем сработавший ALARM
                    db.delete("alarm_all", "_id = ?", new String[] {String.valueOf(alarmId)});

                    isCurrentRecord = cAlarm.moveToNext();

                }


                // The cursor, database and helper are closed before the service start, and only
                // after every due alarm has been handled.
                cAlarm.close();

                localStep = "21";

                db.close();

                dbHelper.close();

                localStep = "22";

                // Reached only when the whole pass succeeded; an earlier error skips the service
                // start.
                logger.startSettingsService();


            } catch (Exception eSql) {

                logger.sendErrorReport(errorPrefix, localStep, eSql);
            }

        } catch (Exception e) {

            logger.sendErrorReport(errorPrefix, localStep, e);


        }

    }


}
