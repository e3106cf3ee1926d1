package ru.NorneNia.mention;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import ru.NorneNia.mention.model.StatusListener;
import ru.NorneNia.mention.util.Utils;

/**
 * ЗАГРУЗКА ДАННЫХ ИЗ ФАЙЛА
 * на основе AsyncTask
 */
public class DataImporter extends AsyncTask {
    private StatusListener listener;
    private SignedStringDecoder strings;
    private AppHelper logger;
    private Resources resources;
    MentionDbHelper dbHelper;
    SQLiteDatabase database;
    private int counter = 0;
    private String lastResult = "";

    /**
     * КОНСТПУКТОР
     */
    public DataImporter(Context context, StatusListener listener) {
        // создаём переменную для ошибок
        String step = "1";
        try {
            // определяем параметры для сохранения
            this.listener = listener;

            // инициализация строк локализации
            step = "2";
            this.strings = new SignedStringDecoder(context);

            // инициализация логгера
            this.logger = new AppHelper(context);

            // подготавливаем параметры
            this.resources = context.getResources();

            // создаём объект для управления БД
            step = "4";
            this.dbHelper = new MentionDbHelper(context);
            this.database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            throw new RuntimeException("\n[1.80. ="+step+"\n"+e.toString()+"]");
        }
    }

    /**
     * ЗАГРУЗКА ДАННЫХ ИЗ УКАЗАННОГО ФАЙЛА
     */
    private String importFile (String filePath, String fileName) {
        // создаём переменную для ошибок
        String step = "1";

        // создаём сообщение для возврата в функцию
        String answer = "";

        // читаем из файла целиком
        String inputText = "";
        int x = 0;
        int procent = 0;
        String status = "";

        // для заполнения базы данных
        ContentValues cv;
        String recordText;
        int mentionRecAll;
        int mentionRecStart;
        int mentionLastId;
        String mentionRecTemp;
        int mentionDetailsRecAll;
        int mentionDetailsRecStart;
        int mentionDetailsLastId;
        String mentionDetailsRecTemp;
        int drRecAll;
        int drRecStart;
        String drRecTemp;
        int daysRecAll;
        int daysRecStart;
        String daysRecTemp;
        int settingRecAll;
        int settingRecStart;
        String settingRecTemp;
        // переменные для вывода строк
        String catchLogText = strings.getString(110);
        String catchText = "";
        String catchUserText = resources.getString(R.string.file_null);
        String accessUserText = resources.getString(R.string.dostup_null);
        String saveLogText1 = resources.getString(R.string.file_save_tmp)+ " ";
        String saveLogText2 = resources.getString(R.string.file_save);
        String catchUserText2 = resources.getString(R.string.err)+ ": ";
        String bgErrText = resources.getString(R.string.bg_err);
        String procUserText1 = "Чтение файла";
        String procUserText2 = "Обработка файла";
        String procUserText3 = "Напоминания";
        String procUserText4 = "Данные напоминаний";
        String procUserText5 = "ДР";
        String procUserText6 = "Даты";
        String procUserText7 = "Настройки";
        String procUserText8 = "Данные полностью загружены.";
        // выполняем импорт из указанного файла с проверкой
        File sdPath, sdFile;
        try {
            // получаем имена тегов
            step = "1";
            String tagR = resources.getString(R.string.tag_r);
            String tag1 = resources.getString(R.string.tag_1);
            String tag2 = resources.getString(R.string.tag_2);
            String tag3 = resources.getString(R.string.tag_3);
            String tag4 = resources.getString(R.string.tag_4);
            String tag5 = resources.getString(R.string.tag_5);
            resources.getString(R.string.tag_6);
            resources.getString(R.string.tag_7);
            TagExtractor tagExtractor = new TagExtractor();

            // открываем файл для проверки
            step = "1.1";
            sdPath = new File(filePath);

            // подготавливаем к открытию
            step = "1.2";
            sdFile = new File(sdPath, fileName);

            // создаем объект для чтения файла
            step = "1.3";
            BufferedReader br = new BufferedReader(new FileReader(sdFile));

            // обнуление строки для считывания
            step = "2";
            String str;
            String st = "";
            x = 0;
            while ((str = br.readLine()) != null) {
                // добавляем к строке результата
                step = "2.1";
                st = st+str;
                // добавляем 1 к счётчику
                x++;
                step = "2.2";
                // выводим сообщение
                status = procUserText1 +": "+x;
                publishProgress(new String[]{status});
            }
            // отчитываемся о завершении чтения файла
            step = "3";
            // переводим inputText в st
            inputText = st;

            // формируем сообщение о ходе обработки
            status = procUserText1 +": ОК\n" +
                    procUserText2;
            // переменная для расчёта процентов
            procent = 0;
            // полная длина текста
            int length = inputText.length();
            x = length;
            // пока значение x (остаток текста) больше 100 - выполняем цикл
            // иначе файл пустой
            String temp = "";
            int step1 = 100;
            int absoluteX = 0;
            if(x > 0) {
                step = "3.1";
                while (x > step1) {
                    step = "3.1";
                    // извлекаем 100 знаков текущей строки
                    String part = inputText.substring(0, 100);
                    step = "3.2";
                    // вставляем в обрабатываемую строку результата
                    temp = temp + part;
                    step = "3.3";
                    // отрезаем обработанную часть
                    inputText = inputText.substring(100);
                    // переопределяем x
                    step = "3.4";
                    x = inputText.length();
                    // переопределяем absoluteX
                    absoluteX = absoluteX + step1;
                    step = "3.5";
                    procent = absoluteX * 100 / length;
                    // выводим сообщение
                    publishProgress(new String[]{status +": "+procent+"%"});
                }
                // извлекаем оставшиеся знаки после цикла
                step = "3.13";
                temp = temp+inputText;
                // сохраняем их в inputText
                inputText = temp;
            }
            else {
                step = "3.1";
                inputText = "";
            }

            // закрываем файл
            step = "3.14";
            br.close();

            // дополняем информацию об этапе
            step = "4";
            status = status + ": ОК\n" +
                    procUserText3;

            // открываем блок напоминаний
            step = "4.1";
            String dayText = tagExtractor.getTagText(inputText, resources.getString(R.string.tag_01), 1);

            // узнаём количество записей в dayText
            step = "4.2";
            mentionRecAll = tagExtractor.countClosingTags(dayText, tagR);
            // удаляем все имеющиеся записи напоминаний из базы данных; удаление и загрузка всех
            // таблиц идут одной транзакцией, так что ошибка в файле оставляет прежние данные
            step = "4.3";
            database.beginTransaction();
            database.delete("mention_all", null, null);
            // сбрасываем счётчик возвращаемых записей
            step = "4.3";
            mentionRecStart = 0;
            mentionLastId = 1;
            // процент загрузки файла
            procent = 0;
            // цикл по записям
            for (int i0 = 1; i0 < mentionRecAll + 1; i0++) {
                // сброс текста
                mentionRecTemp = "";

                // сохраняем статус обработки
                step = "4.4";
                mentionRecStart = mentionRecStart + 1;
                // извлекаем текст для обработки
                recordText = tagExtractor.getTagText(dayText, tagR, mentionRecStart);
                // получаем текст для записи в БД
                step = "4.5";
                cv = new ContentValues();
                mentionLastId = Integer.parseInt(tagExtractor.getTagText(recordText, tag1, 1));
                cv.put("_id", mentionLastId);
                cv.put("enabled", tagExtractor.getTagText(recordText, tag2, 1));
                mentionRecTemp = Utils.restoreText(tagExtractor.getTagText(recordText, tag3, 1));
                cv.put("name", mentionRecTemp);
                mentionRecTemp = Utils.restoreText(tagExtractor.getTagText(recordText, tag4, 1));
                cv.put("comment", mentionRecTemp);
                cv.put("update_tim", tagExtractor.getTagText(recordText, tag5, 1));
                // увеличиваем процент
                procent = mentionRecStart * 100 / mentionRecAll;
                // записываем в БД
                step = "4.6";
                database.insert("mention_all", null, cv);
                step = "4.7";
                // обновляем проценты
                publishProgress(new String[]{status +": "+procent+"%"});
            }

            // принудительная смена sequence для таблицы напоминаний
            step = "4.8";
            resetSequence("mention_all", mentionLastId);
            // отчитываемся о завершении процесса добавления данных в базу данных
            step = "5";
            status = status + ": ОК\n" +
                    procUserText4;

            // продолжаем начатую обработку файла
            // открываем блок данных напоминаний
            step = "5.1";
            dayText = tagExtractor.getTagText(inputText, resources.getString(R.string.tag_02), 1);

            // узнаём количество записей в dayText
            step = "5.2";
            mentionDetailsRecAll = tagExtractor.countClosingTags(dayText, tagR);
            // удаляем все имеющиеся записи данных напоминаний из базы данных
            step = "5.3";
            database.delete("mention_details", null, null);
            // сбрасываем счётчик возвращаемых записей
            mentionDetailsRecStart = 0;
            mentionDetailsLastId = 1;
            // процент загрузки файла
            procent = 0;
            // цикл по записям
            for (int i0 = 1; i0 < mentionDetailsRecAll + 1; i0++) {
                // сброс текста
                mentionDetailsRecTemp = "";

                // сохраняем статус обработки
                step = "5.4";
                mentionDetailsRecStart = mentionDetailsRecStart + 1;
                // извлекаем текст для обработки
                recordText = tagExtractor.getTagText(dayText, tagR, mentionDetailsRecStart);
                // получаем текст для записи в БД
                step = "5.5";
                cv = new ContentValues();
                mentionDetailsLastId = Integer.parseInt(tagExtractor.getTagText(recordText, tag1, 1));
                cv.put("_id", mentionDetailsLastId);
                cv.put("mention_id", tagExtractor.getTagText(recordText, tag2, 1));
                // сохраняем дату в текстовом виде
                mentionDetailsRecTemp = Utils.restoreText(tagExtractor.getTagText(recordText, tag3, 1));
                cv.put("date_value", mentionDetailsRecTemp);
                // сохраняем время в текстовом виде
                mentionDetailsRecTemp = Utils.restoreText(tagExtractor.getTagText(recordText, tag4, 1));
                cv.put("time_value", mentionDetailsRecTemp);
                // увеличиваем процент
                procent = mentionDetailsRecStart * 100 / mentionDetailsRecAll;
                // записываем в БД
                step = "5.6";
                database.insert("mention_details", null, cv);
                step = "5.7";
                // обновляем проценты
                publishProgress(new String[]{status +": "+procent+"%"});
            }

            // принудительная смена sequence для таблицы данных напоминаний
            step = "5.8";
            resetSequence("mention_details", mentionDetailsLastId);
            // отчитываемся о завершении процесса добавления данных в базу данных
            step = "8";
            status = status + ": ОК\n" +
                    procUserText5;


            // продолжаем начатую обработку файла
            // открываем блок ДР
            step = "8.1";
            dayText = tagExtractor.getTagText(inputText, resources.getString(R.string.tag_05), 1);

            // узнаём количество записей в dayText
            step = "8.2";
            drRecAll = tagExtractor.countClosingTags(dayText, tagR);
            // удаляем все имеющиеся записи ДР из базы данных
            step = "8.3";
            database.execSQL("delete from dr_all");
            // сбрасываем счётчик возвращаемых записей
            drRecStart = 0;
            // процент загрузки файла
            procent = 0;
            // цикл по записям
            for (int i0 = 1; i0 < drRecAll + 1; i0++) {
                // сброс текста
                drRecTemp = "";

                // сохраняем статус обработки
                step = "8.4";
                drRecStart = drRecStart + 1;
                // извлекаем текст для обработки
                recordText = tagExtractor.getTagText(dayText, tagR, drRecStart);
                // получаем текст для записи в БД
                step = "8.5";
                drRecTemp = "insert into dr_all (nom, dr_ddmm, dr_yyyy, dr_name) "+
                        "values(?, ?, ?, '"+
                        (logger.prepareText(tagExtractor.getTagText(recordText, tag4, 1)))+"')";
                Object[] drArgs = new Object[]{
                        tagExtractor.getTagText(recordText, tag1, 1),
                        tagExtractor.getTagText(recordText, tag2, 1),
                        tagExtractor.getTagText(recordText, tag3, 1)};
                // увеличиваем процент
                procent = drRecStart * 100 / drRecAll;
                // записываем в БД
                database.execSQL(drRecTemp, drArgs);
                step = "8.6";
                // обновляем проценты
                publishProgress(new String[]{status +": "+procent+"%"});
            }

            // отчитываемся о завершении процесса добавления данных в базу данных
            step = "9";
            status = status + ": ОК\n" +
                    procUserText6;

            // продолжаем начатую обработку файла
            // открываем блок дат
            step = "9.1";
            dayText = tagExtractor.getTagText(inputText, resources.getString(R.string.tag_06), 1);

            // узнаём количество записей в dayText
            step = "9.2";
            daysRecAll = tagExtractor.countClosingTags(dayText, tagR);
            // удаляем все имеющиеся записи дат из базы данных
            step = "9.3";
            database.execSQL("delete from days_all");
            // сбрасываем счётчик возвращаемых записей
            daysRecStart = 0;
            // процент загрузки файла
            procent = 0;
            // цикл по записям
            for (int i0 = 1; i0 < daysRecAll + 1; i0++) {
                // сброс текста
                daysRecTemp = "";

                // сохраняем статус обработки
                step = "9.4";
                daysRecStart = daysRecStart + 1;
                // извлекаем текст для обработки
                recordText = tagExtractor.getTagText(dayText, tagR, daysRecStart);
                // получаем текст для записи в БД
                step = "9.5";
                daysRecTemp = "insert into days_all (dat, tim, type, descr) "+
                        "values(?, ?, ?, '"+
                        (logger.prepareText(tagExtractor.getTagText(recordText, tag4, 1)))+"')";
                Object[] daysArgs = new Object[]{
                        tagExtractor.getTagText(recordText, tag1, 1),
                        tagExtractor.getTagText(recordText, tag2, 1),
                        tagExtractor.getTagText(recordText, tag3, 1)};
                // увеличиваем процент
                procent = daysRecStart * 100 / daysRecAll;
                // записываем в БД
                database.execSQL(daysRecTemp, daysArgs);
                step = "9.6";
                // обновляем проценты
                publishProgress(new String[]{status +": "+procent+"%"});
            }

            // отчитываемся о завершении процесса добавления данных в базу данных
            step = "10";
            status = status + ": ОК\n" +
                    procUserText7;

            // продолжаем начатую обработку файла
            // открываем блок настроек
            step = "10.1";
            dayText = tagExtractor.getTagText(inputText, resources.getString(R.string.tag_07), 1);

            // узнаём количество записей в dayText
            step = "10.2";
            settingRecAll = tagExtractor.countClosingTags(dayText, tagR);
            // удаляем все имеющиеся записи настроек из базы данных
            step = "10.3";
            database.execSQL("delete from setting_all");
            // сбрасываем счётчик возвращаемых записей
            settingRecStart = 0;
            // процент загрузки файла
            procent = 0;
            // цикл по записям
            for (int i0 = 1; i0 < settingRecAll + 1; i0++) {
                // сброс текста
                settingRecTemp = "";

                // сохраняем статус обработки
                step = "10.4";
                settingRecStart = settingRecStart + 1;
                // извлекаем текст для обработки
                recordText = tagExtractor.getTagText(dayText, tagR, settingRecStart);
                // получаем текст для записи в БД
                step = "10.5";
                settingRecTemp = "insert into setting_all (name, setting_text, setting_number) "+
                        "values('"+
                        (logger.prepareText(tagExtractor.getTagText(recordText, tag1, 1)))+"', '"+
                        (logger.prepareText(tagExtractor.getTagText(recordText, tag2, 1)))+"', ?)";
                Object[] settingArgs = new Object[]{
                        tagExtractor.getTagText(recordText, tag3, 1)};

                // увеличиваем процент
                procent = settingRecStart * 100 / settingRecAll;
                // записываем в БД
                database.execSQL(settingRecTemp, settingArgs);
                step = "10.6";
                // обновляем проценты
                publishProgress(new String[]{status +": "+procent+"%"});
            }

            // отчитываемся о завершении процесса добавления данных в базу данных
            status = status + ": ОК\n" +
                    "\n" + procUserText8;

            // отправляем ПОЛОЖИТЕЛЬНЫЙ ответ и статус выполнения в процедуру
            step = "20";
            database.setTransactionSuccessful();
            database.endTransaction();
            answer = "Данные из файла загружены";
            // выводим сообщение
            publishProgress(new String[]{status});
        }

        // в случае ошибки чтения файла
        catch( FileNotFoundException e){
            // отправляем ОТРИЦАТЕЛЬНЫЙ ответ и статус выполнения в процедуру
            answer = "";
            // выводим сообщение в лог
            logger.reportBackgroundError(catchLogText, step, e);
            // выводим сообщение пользователю на экран
            publishProgress(new String[]{catchLogText+step+"\n"+accessUserText+filePath+"/"+fileName+")"});
        }
        // в случае любых других ошибок
        catch(Exception e){
            // откатываем начатую загрузку до записи ошибки в error_all
            if (database.inTransaction()) database.endTransaction();
            // отправляем ОТРИЦАТЕЛЬНЫЙ ответ и статус выполнения в процедуру
            answer = "";
            // выводим сообщение в лог
            logger.reportBackgroundError(catchLogText, step, e);
            // выводим сообщение пользователю на экран
            publishProgress(new String[]{catchLogText+step+"\n"+catchUserText2+e.toString()});
        }

        return answer;
    }

    private void resetSequence(String tableName, int newValue){
        // создаём переменную для ошибок
        String step = "1";
        // используем общий метод для записи в лог-файл
        String catchLogText = strings.getString(158);
        try{
            // создаём запрос
            ContentValues cv = new ContentValues();
            // записываем параметр "обновления" для перезаписи найденного значения
            step = "2";
            cv.put("seq", String.valueOf(newValue));

            // записываем в указанную таблицу
            step = "3";
            database.update("sqlite_sequence", cv, "name = ?",
                    new String[]{tableName});
        }
        // в случае любых других ошибок
        catch(Exception e){
            // выводим сообщение в лог
            logger.reportBackgroundError(catchLogText, step, e);
        }
    }

    /**
     * УСПЕШНАЯ ЗАГРУЗКА БД
     * открытие главного окна
     */
    protected void onLoadFinished(Void v) {
        super.onPostExecute(v);
        dbHelper.close();
        // завершаем загрузку и возвращаемся на главную форму
        listener.onTaskStop();
    }

    /**
     * ИСПОЛЬЗОВАНИЕ ЭЛЕМЕНТА ДЛЯ ВЫВОДА СООБЩЕНИЯ ОБ ОШИБКАХ
     */
    protected  void onProgressText (String... text) {
        String step = "1";

        // используем общий метод для записи в лог-файл
        String catchLogText = strings.getString(108);
        String catchUserText = resources.getString(R.string.bg_err);

        try {
            super.onProgressUpdate(text);
            step = "2";
            listener.onTaskStatus(text[0]);
        } catch (Exception e) {
            // выводим сообщение в лог
            logger.reportBackgroundError(catchLogText, step, e);
        }
    }

    /**
     * BACKGROUND
     * метод загрузки базы данных в фоновом режиме
     */
    protected Void importInBackground(String... importPath) {
        // создаём переменную для ошибок
        String step = "1";
        // используем общий метод для записи в лог-файл
        String catchLogText = strings.getString(109);
        String catchLogText2 = resources.getString(R.string.err) + ": ";
        String catchUserText = resources.getString(R.string.bg_err);

        try {
            // импортируем все файлы
            step = "1";
            for (String filePath : importPath) {
                // получаем отдельно путь папки и имя файла
                step = "2";
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                step = "3";
                filePath = filePath.substring(0, filePath.lastIndexOf("/"));

                // загружаем данные из указанного файла
                step = "4";
                lastResult = importFile(filePath, fileName);
            }
        } catch (Exception e){
            // выводим сообщение в лог
            logger.reportBackgroundError(catchLogText, step, e);
            // выводим сообщение на экран
            publishProgress(new String[]{catchLogText + step+"\n"+catchLogText2+ e.toString()});
        }
        return null;
    }

    /**
     * MAIN METHODS
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return importInBackground(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStart();
    }

    @Override
    protected void onPostExecute(Object o) {
        onLoadFinished((Void) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgressText((String[]) values);
    }
}
