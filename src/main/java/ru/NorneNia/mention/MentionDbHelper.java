/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. A new file goes through
 * onCreate, which builds every table and then adds the default settings and indexes. An existing
 * file goes through onUpgrade, which runs, in ascending order, the step for each version above the
 * stored one. Both keep a step code in a local string, so a caught exception can be reported with
 * the statement that failed. That report goes through the AppHelper in errorLogger or, inside
 * steps 25 and 29, into a row of error_all.
 */
package ru.NorneNia.mention;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import ru.NorneNia.mention.util.Utils;

public class MentionDbHelper extends SQLiteOpenHelper implements BaseColumns {
    /**
     * The helper compares this with the version stored in the file to pick onCreate or onUpgrade.
     * Only versions 16 to 23, 25 and 29 to 31 have a step in onUpgrade, so passing 24, 26, 27 or
     * 28 changes nothing.
     */
    private static final int DATABASE_VERSION = 31;
    /**
     * Marker for createIndexes meaning "build every index". SQLiteOpenHelper accepts no version
     * below 1, so it cannot clash with a real version.
     */
    private static final int DATABASE_VERSION_INITIAL = -1;
    private static final String DATABASE_NAME = "Mention.db";
    Context context;
    /**
     * Receives the text of exceptions caught in onCreate, onUpgrade and createIndexes, so those
     * methods return normally instead of throwing.
     */
    AppHelper errorLogger;

    public MentionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        errorLogger = new AppHelper(this.context);
    }

    /**
     * Adds three rows each time it is called, with no check for existing names, so it runs only on
     * a new file or in step 17, which also creates setting_all. Because setting_number is declared
     * "number", SQLite gives it NUMERIC affinity: '0' is stored as the integer 0, while '' stays
     * an empty text value.
     */
    private void insertDefaultSettings(SQLiteDatabase db) {
        db.execSQL("insert into setting_all (name, setting_text, setting_number) values ('Показ ДР', '', 1)");
        db.execSQL("insert into setting_all (name, setting_text, setting_number) values ('Время ДР', '12:00', '')");
        db.execSQL("insert into setting_all (name, setting_text, setting_number) values ('За день', '', '0')");
    }

    /**
     * All statements share one try, so the first failure skips the rest: if 1.1 fails, neither 1.2
     * nor the mention indexes are attempted. The error is reported here and never reaches the
     * caller's catch. On an upgrade from below 21, step 21 reaches 2.1 before mention_all exists,
     * so that statement fails and is reported. Step 25 later creates both mention tables and calls
     * this with 25 to add just their two indexes.
     */
    private void createIndexes(SQLiteDatabase db, int lastVersion) {
        // lastVersion == DATABASE_VERSION_INITIAL creates all indexes, 25 only those of the mention tables
        String indexStep = "";
        try {
            // Each code is set before its statement, so the reported code names the statement that
            // was running when the exception came.
            indexStep = "1";
            if (lastVersion == DATABASE_VERSION_INITIAL) {
                indexStep = "1.1";
                db.execSQL("create index i_dr_all_nom on dr_all(nom)");
                indexStep = "1.2";
                db.execSQL("create index i_setting_all_name on setting_all(name)");
            }
            indexStep = "2";
            if (lastVersion == DATABASE_VERSION_INITIAL || lastVersion == 25) {
                indexStep = "2.1";
                db.execSQL("create index i_mention_all_enabled on mention_all(enabled)");
                indexStep = "2.2";
                db.execSQL("create index i_mention_details_mention_id on mention_details(mention_id)");
            }
        } catch (Exception e) {
            errorLogger.ignore("DB.CreateIndex. Код=" + indexStep + "\n" + e.toString());
        }
    }

    /**
     * dat is left empty and the step code goes into cod_error. Only the error text is passed
     * through Utils.escapeSql before being placed between quotes. The row is written through the
     * database being upgraded, so it is kept only if the upgrade transaction commits.
     */
    private void logErrorToDb(SQLiteDatabase db, String errorStep, String errorText) {
        db.execSQL("insert into error_all (dat, cod_error, text_error) values ('', '" + errorStep + "', '" + Utils.escapeSql(errorText) + "')");
    }

    /**
     * Runs only for a file with no schema, and creates the tables in the layout the upgrade steps
     * end with. Because the exception is caught here, the helper still finishes normally and
     * records the current version even if some tables are missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String allStep = "";
        try {
            // One code covers all twelve CREATE TABLE statements, so a reported "1" does not tell
            // which table failed. Any failure here also skips the settings and indexes.
            allStep = "1";
            db.execSQL("CREATE TABLE graf_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, activ VARCHAR(1), descr VARCHAR(100), comment VARCHAR(100));");
            db.execSQL("CREATE TABLE graf_all_new(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, activ VARCHAR(1), descr VARCHAR(100), comment VARCHAR(100));");
            db.execSQL("CREATE TABLE date_time_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom_graf NUMBER, dat VARCHAR(15), dni VARCHAR(15), tim VARCHAR(15),update_tim VARCHAR(50), nom_povtor NUMBER, nom_group NUMBER);");
            db.execSQL("CREATE TABLE date_time_all_new(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom_graf NUMBER, dat VARCHAR(15), dni VARCHAR(15), tim VARCHAR(15),update_tim VARCHAR(50), nom_povtor NUMBER, nom_group NUMBER);");
            db.execSQL("CREATE TABLE mention_all(_id integer primary key autoincrement, enabled integer, name varchar(300), comment varchar(1000), update_tim integer);");
            db.execSQL("CREATE TABLE mention_details(_id integer primary key autoincrement, mention_id integer, date_value varchar(1000), time_value varchar(1000));");
            db.execSQL("CREATE TABLE id_notif(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, iddat NUMBER);");
            db.execSQL("CREATE TABLE dr_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, dr_ddmm VARCHAR(10),dr_yyyy VARCHAR(10), dr_name VARCHAR(200));");
            db.execSQL("create table setting_all (_id integer primary key autoincrement, name varchar(300), setting_text varchar(300), setting_number number);");
            db.execSQL("create table error_all (_id integer primary key autoincrement, dat varchar(50), cod_error varchar(300), text_error varchar(4000));");
            db.execSQL("create table days_all(_id integer primary key autoincrement, dat  varchar(15),tim varchar(15),type integer,descr varchar(100));");

            db.execSQL("create table alarm_all (_id integer primary key autoincrement, mention_id integer, type integer, millis integer);");

            allStep = "2";
            insertDefaultSettings(db);

            allStep = "3";
            // Passing the initial marker makes createIndexes build the indexes on dr_all and
            // setting_all as well as the two mention indexes.
            createIndexes(db, DATABASE_VERSION_INITIAL);
        } catch (Exception e) {
            errorLogger.ignore("DB.onCreate. Код=" + allStep + "\n" + e.toString());
        }
    }

    /**
     * Each step is keyed to the version it introduces. Upgrading from 28 to 31 runs steps 29, 30
     * and 31, in that order, in one call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String allStep = "";
        // The prefix plus the current step code forms the reported code, for example "onUpgrade.
        // oldVersion=28, newVersion=31, Код=29.4".
        String errorStep = "onUpgrade. oldVersion=" + oldVersion + ", newVersion=" + newVersion + ", Код=";
        // One outer catch covers every step, so a failure skips all later steps. The helper still
        // stores newVersion, so those steps never run again. Steps 25 and 29 catch their own
        // errors to avoid this. A failed copy in step 18 ends its nested transaction unsuccessful,
        // which rolls the whole upgrade back, newVersion included, so it runs again at next open.
        try {
            allStep = "1";
            if (newVersion > oldVersion) {
                for (int iVer = oldVersion + 1; iVer <= newVersion; iVer++) {
                    if (iVer == 16) {
                        allStep = "16.1";
                        db.execSQL("CREATE TABLE dr_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, dr_ddmm VARCHAR(10),dr_yyyy VARCHAR(10), dr_name VARCHAR(200));");
                        allStep = "16.1";
                    }

                    if (iVer == 17) {
                        allStep = "17.1";
                        db.execSQL("create table setting_all (_id integer primary key autoincrement, name varchar(300), setting_text varchar(300), setting_number number);");
                        allStep = "17.2";
                        insertDefaultSettings(db);
                    }

                    // Step 18 reads date_all and time_all, which no other code here reads, joining
                    // them on nom. Only rows with status 'НОРМА' in both and nom_povtor '0' in
                    // both are kept. Each matching pair becomes one date_time_all row in group 1.
                    if (iVer == 18) {
                        allStep = "18.1";
                        db.execSQL("CREATE TABLE date_time_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom_graf NUMBER, dat VARCHAR(15), dni VARCHAR(15), tim VARCHAR(15),update_tim VARCHAR(50), nom_povtor NUMBER, nom_group NUMBER);");
                        allStep = "18.2";
                        Cursor c = db.rawQuery("select d.nom, d.dat, d.dni, t.tim, t.update_tim, t.nom_povtor from date_all d, time_all t where d.nom = t.nom and d.status = 'НОРМА' and t.status = 'НОРМА' and d.nom_povtor = '0' and t.nom_povtor = '0' ", null);
                        allStep = "18.3";
                        if (c.moveToFirst()) {
                            do {
                                allStep = "18.4";
                                // Values are joined into the SQL text. A NULL column comes back
                                // from getString as null and becomes the text 'null', which step
                                // 19 later turns into ''.
                                db.execSQL("insert into date_time_all (nom_graf, dat, dni, tim, update_tim, nom_povtor, nom_group) values ('" +
                                        c.getString(0) + "', '" +
                                        c.getString(1) + "', '" +
                                        c.getString(2) + "', '" +
                                        c.getString(3) + "', '" +
                                        c.getString(4) + "', '" +
                                        c.getString(5) + "', '1')");
                                allStep = "18.5";
                            } while (c.moveToNext());
                        }
                        c.close();
                        allStep = "18.6";
                        // graf_all is rebuilt through graf_all_2 to drop its status column and
                        // keep only 'НОРМА' rows. Copying _id along keeps the ids that other
                        // tables refer to by value.
                        db.execSQL("CREATE TABLE graf_all_2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, activ VARCHAR(1), descr VARCHAR(100), comment VARCHAR(100));");
                        allStep = "18.7";
                        db.beginTransaction();
                        try {
                            db.execSQL("insert into graf_all_2 select g._id, g.nom, g.activ, g.descr, g.comment from graf_all g where g.status = 'НОРМА'");
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        allStep = "18.8";
                        db.execSQL("drop table graf_all");
                        db.execSQL("CREATE TABLE graf_all(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, activ VARCHAR(1), descr VARCHAR(100), comment VARCHAR(100));");
                        allStep = "18.9";
                        db.beginTransaction();
                        try {
                            // "select *" works because graf_all_2 and the new graf_all have the
                            // same five columns in the same order.
                            db.execSQL("insert into graf_all select * from graf_all_2 ");
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        db.execSQL("drop table graf_all_2 ");
                        allStep = "18.10";
                        // Dropping and recreating id_notif leaves it empty, with the same columns
                        // as before.
                        db.execSQL("drop table id_notif");
                        db.execSQL("CREATE TABLE id_notif(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, iddat NUMBER);");
                        allStep = "18.11";
                        db.execSQL("CREATE TABLE graf_all_new(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom NUMBER, activ VARCHAR(1), descr VARCHAR(100), comment VARCHAR(100));");
                        db.execSQL("CREATE TABLE date_time_all_new(_id INTEGER PRIMARY KEY AUTOINCREMENT, nom_graf NUMBER, dat VARCHAR(15), dni VARCHAR(15), tim VARCHAR(15),update_tim VARCHAR(50), nom_povtor NUMBER, nom_group NUMBER);");
                        allStep = "18.11";
                    }
                    if (iVer == 19) {
                        allStep = "19.1";
                        // Undoes the 'null' text that step 18 writes for NULL columns. For
                        // example, a NULL tim gives "'" + null + "'", which stores 'null'.
                        db.execSQL("update date_time_all set dat = '' where dat = 'null' ");
                        allStep = "19.2";
                        db.execSQL("update date_time_all set dni = '' where dni = 'null' ");
                        allStep = "19.3";
                        db.execSQL("update date_time_all set tim = '' where tim = 'null' ");
                        allStep = "19.3";
                    }
                    if (iVer == 20) {
                        allStep = "20.1";
                        db.execSQL("create table error_all (_id integer primary key autoincrement, dat varchar(50), cod_error varchar(300), text_error varchar(4000));");
                        allStep = "20.1";
                    }
                    if (iVer == 21) {
                        // No step code is set here, but createIndexes catches and reports its own
                        // errors, so the outer step code is never used for this step.
                        createIndexes(db, DATABASE_VERSION_INITIAL);
                    }
                    if (iVer == 22) {
                        allStep = "22.1";
                        db.execSQL("create table days_all(_id integer primary key autoincrement, dat  varchar(15),tim varchar(15),type integer,descr varchar(100));");
                        allStep = "22.1";
                    }
                    if (iVer == 23) {
                        allStep = "23.1";
                        db.execSQL("create table alarm_all (_id integer primary key autoincrement, mention_id integer, type integer, millis integer);");
                        allStep = "23.1";
                    }
                    // This step has its own catch, so a failure to create these tables is logged
                    // to error_all and steps 29 to 31 still run.
                    if (iVer == 25) {
                        try {
                            allStep = "25.1";
                            db.execSQL("CREATE TABLE mention_all(_id integer primary key autoincrement, enabled integer, name varchar(300), comment varchar(1000), update_tim integer);");
                            allStep = "25.2";
                            db.execSQL("CREATE TABLE mention_details(_id integer primary key autoincrement, mention_id integer, date_value varchar(1000), time_value varchar(1000));");
                            allStep = "25.3";
                            createIndexes(db, 25);
                        } catch (Exception e) {
                            // the error is kept in error_all and the upgrade goes on
                            logErrorToDb(db, errorStep + allStep, e.toString());
                        }
                    }

                    // Step 29 converts each distinct g.nom in graf_all into one mention_all row.
                    // Each (nom, nom_group) pair becomes one mention_details row holding that
                    // group's times and days. The order by nom, then nom_group, makes the change
                    // checks below work: all rows of one group arrive together, and a group's
                    // values are written when the next group or calendar starts, or after the last
                    // row.
                    if (iVer == 29) {
                        try {
                            allStep = "29.1";
                            // Everything step 29 inserts shares one nested transaction. It is ended
                            // on an error too, keeping the rows written before it, so the upgrade
                            // goes on.
                            db.beginTransaction();

                            allStep = "29.2";
                            StringBuilder datesBuilder = new StringBuilder();
                            StringBuilder daysBuilder = new StringBuilder();

                            // -1 marks that no row has been read yet, so the first row starts a
                            // calendar and a group without writing anything.
                            int oldNomMentalCalendar = -1;
                            int idMentionAll = 0;
                            int oldNomGroup = -1;

                            // Only rows with nom_povtor 0 and a non-empty time are migrated, and
                            // activ 'Y' becomes enabled 1 while any other value becomes 0.
                            Cursor c = db.rawQuery("select distinct g.nom, case when (g.activ = 'Y') then 1 else 0 end enabled, g.descr, g.comment, d.nom_group, d.dat, d.dni, d.tim from graf_all g, date_time_all d where d.nom_graf = g.nom and d.nom_povtor = 0 and d.tim is not null and d.tim != '' order by g.nom, d.nom_group", null);
                            allStep = "29.3";
                            if (c.moveToFirst()) {
                                do {
                                    allStep = "29.4";
                                    int nomMentalCalendar = c.getInt(0);
                                    int activMention = c.getInt(1);
                                    String descrMention = c.getString(2);
                                    String commentMention = c.getString(3);
                                    int nomGroup = c.getInt(4);
                                    String dat = c.getString(5);
                                    String dni = c.getString(6);
                                    String tim = c.getString(7);

                                    allStep = "29.5";
                                    if (oldNomMentalCalendar != nomMentalCalendar) {
                                        if (oldNomMentalCalendar > 0) {
                                            // если это не первый проход и изменился номер календаря - записать значение в БД
                                            allStep = "29.6";
                                            String str_times = datesBuilder.toString();
                                            String str_days = daysBuilder.toString();

                                            allStep = "29.7";
                                            // This must run before the new mention_all insert
                                            // below, while idMentionAll still holds the previous
                                            // calendar's id. Otherwise the previous group's values
                                            // would be attached to the new calendar.
                                            ContentValues mentionDetails = new ContentValues();
                                            mentionDetails.put("mention_id", (idMentionAll));
                                            mentionDetails.put("date_value", str_days);
                                            mentionDetails.put("time_value", str_times);
                                            db.insert("mention_details", null, mentionDetails);
                                        }

                                        allStep = "29.8";
                                        ContentValues mentionAll = new ContentValues();
                                        mentionAll.put("enabled", activMention);
                                        mentionAll.put("name", descrMention);
                                        mentionAll.put("comment", commentMention);

                                        // The new row id becomes the mention_id for every details
                                        // row written until the next calendar starts.
                                        idMentionAll = (int) db.insert("mention_all", null, mentionAll);
                                        allStep = "29.9";

                                        // сбросить значения для нового сообщения
                                        datesBuilder = new StringBuilder();
                                        daysBuilder = new StringBuilder();
                                        // Resetting to -1 makes the group check below start a
                                        // fresh group without writing again, since the previous
                                        // group was just written above.
                                        oldNomGroup = -1;
                                    }

                                    // заполнение дат
                                    allStep = "29.10";
                                    // Example trace: rows (nom 5, group 1, 12:00, dni "1,3"), (5,
                                    // 1, 18:30), (5, 2, 09:00). The first row inserts a mention,
                                    // say id 7. The second adds a time to the same group. The
                                    // third sees group 2 ≠ 1 and writes (7, "[1:1],[1:3]",
                                    // "[12:00],[18:30]"). The end-of-cursor check then writes (7,
                                    // "", "[09:00]").
                                    if (oldNomGroup != nomGroup) {
                                        if (oldNomGroup > 0) {
                                            // если это не первый проход и изменилась группа
                                            allStep = "29.11";
                                            String str_times = datesBuilder.toString();
                                            String str_days = daysBuilder.toString();

                                            allStep = "29.12";
                                            ContentValues mentionDetails = new ContentValues();
                                            mentionDetails.put("mention_id", (idMentionAll));
                                            mentionDetails.put("date_value", str_days);
                                            mentionDetails.put("time_value", str_times);
                                            db.insert("mention_details", null, mentionDetails);
                                        } else {
                                            allStep = "29.10";
                                        }
                                        // сбросить значения для нового сообщения
                                        allStep = "29.13";
                                        datesBuilder = new StringBuilder();
                                        daysBuilder = new StringBuilder();
                                    }


                                    allStep = "29.14";
                                    // Times collect as "[12:00],[18:30]". A time already in the
                                    // text, brackets included, is not added again.
                                    if (!datesBuilder.toString().contains("[" + tim + "]")) {
                                        // The leading bracket keeps "[2:00]" from matching inside
                                        // "[12:00]". A comma goes only before entries after the
                                        // first.
                                        if (datesBuilder.length() > 0)
                                            datesBuilder.append(",");
                                        datesBuilder.append("[").append(tim).append("]");
                                    }

                                    allStep = "29.15";
                                    // Dates and weekdays share daysBuilder. Each date from the
                                    // comma-separated dat becomes "[0:" plus its
                                    // Utils.isoToDottedDate form, and each weekday entry in dni
                                    // becomes "[1:" plus the trimmed entry. Repeated entries
                                    // within a group are skipped.
                                    if (Utils.hasText(dat)) {
                                        String[] datSplit = dat.split(",");
                                        for (String childDat : datSplit) {
                                            String partFillDay = "[0:" + Utils.isoToDottedDate(childDat).trim() + "]";

                                            if (!daysBuilder.toString().contains(partFillDay)) {
                                                if (daysBuilder.length() > 0)
                                                    daysBuilder.append(",");
                                                daysBuilder.append(partFillDay);
                                            }
                                        }
                                    }
                                    allStep = "29.16";
                                    if (Utils.hasText(dni)) {
                                        String[] dniSplit = dni.split(",");
                                        for (String childDni : dniSplit) {
                                            String partFillWeek = "[1:" + childDni.trim() + "]";
                                            if (!daysBuilder.toString().contains(partFillWeek)) {
                                                if (daysBuilder.length() > 0)
                                                    daysBuilder.append(",");
                                                daysBuilder.append(partFillWeek);
                                            }
                                        }
                                    }
                                    allStep = "29.17";
                                    // The cursor is advanced here instead of in the loop
                                    // condition, so the last group is written exactly once before
                                    // the break. The loop has no other exit except an exception.
                                    if (!c.moveToNext())
                                    {
                                        allStep = "29.18";
                                        String str_times = datesBuilder.toString();
                                        String str_days = daysBuilder.toString();

                                        allStep = "29.19";
                                        ContentValues mentionDetails = new ContentValues();
                                        mentionDetails.put("mention_id", (idMentionAll));
                                        mentionDetails.put("date_value", str_days);
                                        mentionDetails.put("time_value", str_times);
                                        db.insert("mention_details", null, mentionDetails);

                                        break;
                                    }

                                    // Remembered only after the change checks, so the next row is
                                    // compared with this one.
                                    oldNomGroup = nomGroup;
                                    oldNomMentalCalendar = nomMentalCalendar;
                                } while (true);
                            }

                            allStep = "29.20";
                            c.close();

                            // Commits the nested transaction holding every mention_all and
                            // mention_details row from this step.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        } catch (Exception e) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            // the error is kept in error_all and the upgrade goes on
                            logErrorToDb(db, errorStep + allStep, e.toString());
                        }
                    }
                    // alarm_all is recreated with the same columns but empty, so any rows stored
                    // in it are discarded.
                    if (iVer == 30) {
                        allStep = "30.1";
                        db.execSQL("drop table alarm_all");
                        allStep = "30.2";
                        db.execSQL("create table alarm_all (_id integer primary key autoincrement, mention_id integer, type integer, millis integer);");
                    }

                    // Deleting first leaves exactly one set_update_channel row, with
                    // setting_number 0 and setting_text NULL, however many existed before.
                    // onCreate adds no such row, so a new file does not have it.
                    if (iVer == 31) {
                        allStep = "31.1";
                        db.delete("setting_all", "name = ?", new String[]{"set_update_channel"});

                        allStep = "31.2";
                        ContentValues settings = new ContentValues();
                        settings.put("name", "set_update_channel");
                        settings.put("setting_number", 0);
                        db.insert("setting_all", null, settings);
                    }
                }
            }
        } catch (Exception e) {
            // Reported with the step code of the statement that failed. The return is normal, so
            // the helper still records newVersion.
            errorLogger.ignore(errorStep + allStep + "\n" + e.toString());
        }
    }
}
