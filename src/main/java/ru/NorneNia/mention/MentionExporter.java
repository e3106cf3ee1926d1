/*
 * Exports the app's SQLite tables to one tagged text file on a background thread. doInBackground
 * takes each requested path and splits it into folder and file name, or builds a name from the
 * current time. If external storage is mounted, it then calls saveMentions. saveMentions reads
 * five tables in a fixed order into one growing string and hands it to writeChunked after each
 * table, so at most 100 unwritten characters are carried forward; it writes a temporary file in a
 * reserve folder and then copies that file to the target. Status and error text goes through
 * publishProgress to onProgressUpdate, which forwards it to the StatusListener, while onPreExecute
 * and onPostExecute bracket the run with onTaskStart and onTaskStop.
 */
package ru.NorneNia.mention;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.NorneNia.mention.model.StatusListener;
import ru.NorneNia.mention.util.Utils;

/**
 * Parameters are target paths, progress values are status strings, and there is no result value.
 * The database is opened in the constructor and its helper is closed in onPostExecute, so each
 * instance covers one execution.
 */
public class MentionExporter extends AsyncTask<String, String, Void> {
    /**
     * Opened in the constructor and closed only in onPostExecute. database below is the writable
     * handle taken from it, and every query in saveMentions reads through that handle.
     */
    MentionDbHelper dbHelper;
	SQLiteDatabase database;
	private SignedStringDecoder strings;
	private AppHelper logger;
	private Resources resources;
	private StatusListener callback;
    /**
     * Overwritten on each pass of the loop in doInBackground, so after several paths it holds the
     * outcome of the last one: either the text returned by saveMentions or a storage-state
     * message.
     */
    private String resultPath = "";
	private int pending = 0;

	public MentionExporter(Context context, StatusListener callback) {
        // Step marker put into the exception text, showing whether setup failed before or after
        // the database was opened.
        String local = "";
        try {
            local = "1";
            this.callback = callback;
			strings = new SignedStringDecoder(context);
            logger = new AppHelper(context);
            resources=context.getResources();
            
			local = "4"; // открытие базы данных
			dbHelper = new MentionDbHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
            // Any setup failure, including the database open, becomes an unchecked exception, so
            // no half-initialised task is handed back to the caller.
            throw new RuntimeException("\n[1.70. ="+local+"\n"+e.toString()+"]");
		}
	}

	@Override
    protected Void doInBackground(String... paths) {
		// local records the last step reached; the catch sends it with methodName to the logger
		// and into the progress text, so an error can be placed inside the loop.
		String methodName = strings.getString(104);
		String local = "1";
		String prefix=resources.getString(R.string.err) + ": ";
		resources.getString(R.string.bg_err);
		String extension = resources.getString(R.string.Path_ment);
		try {
			for (String oneFile : paths) {
				local = "2";
				// An index above zero means the path ends in a file name with the expected
				// extension, so it is split at the last slash: "/x/y/report.EXT" gives path "/x/y"
				// and filename "report.EXT". Any other path goes to the else branch.
				int index=oneFile.lastIndexOf("."+extension);
				local = "4";
				String path = "";
				String filename = "";
				if (index > 0) {
					local = "5";
					filename = oneFile.substring(oneFile.lastIndexOf("/") + 1);
					local = "6";
					// For a path with no slash, lastIndexOf returns -1 and substring(0, -1)
					// throws; this also applies in the else branch. The catch below reports the
					// exception, and the remaining paths are not processed.
					path = oneFile.substring(0, oneFile.lastIndexOf("/"));
				} else {
					// имя файла не указано - формируем его из текущей даты
					local = "7";
					Date currentTime = new Date(System.currentTimeMillis());
					local = "8";
					SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HHmm");
					String fName=sdf.format(currentTime)+"."+extension;
					local = "9";
					// The last path segment is discarded and replaced by a name built from the
					// current time in the pattern dd_MM_yyyy_HHmm followed by a dot and the extension.
					path = oneFile.substring(0, oneFile.lastIndexOf("/"));
					filename = fName;
					local = "9";
				}
				local = "10";
				// When external storage is not mounted nothing is written, and the result becomes
				// a message text followed by the current storage state.
				if (!android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					resultPath = strings.getString(48) + 
							android.os.Environment.getExternalStorageState();
				} else {
					local = "11";
					resultPath = saveMentions(path, filename);
				}
			}
		} catch (Exception e) {
            // A failure on any path ends the whole loop. The error is logged and also shown to the
            // listener through onProgressUpdate.
            logger.reportBackgroundError(methodName, local, e);
            publishProgress(methodName + local + "\n" + prefix + e.toString());
		}
		return null;
	}
	
	// Пишет данные строками по 100 символов; остаток возвращается, если это не последняя порция
	private String writeChunked(BufferedWriter outputStream, String inData, 
				String tableName, boolean last) {
		// Only input longer than 100 characters is split, and at most 100 characters are carried
		// forward. Each table's tail therefore joins the next table's text, and the file is one
		// continuous stream broken every 100 characters by CRLF.
		String methodName = strings.getString(106);
		String prefix=resources.getString(R.string.err) + ": ";
		resources.getString(R.string.bg_err);
		String local = "2";
		int totalLen=0;
		int inDataLen=0;
		int count=0;
		String out=inData;
		try {
			totalLen = inData.length();
			inDataLen = totalLen;
			// Example: 250 characters write two lines of 100, reporting 40% then 80%, and leave
			// 50. With exactly 200 characters the loop stops with 100 left, because the test is
			// strictly greater.
			while(inDataLen>100) {
				local = "2.1";
				String str=out.substring(0, 100);
				local = "2.2";
				outputStream.write( str+"\r\n" );
				local = "2.3";
				out=out.substring(100);
				inDataLen = out.length();
				count=count+100;
				local = "2.4";
				// count is the number of characters written, so the percentage refers to this
				// call's input, not to the whole file.
				publishProgress(tableName+": Сохранение(" + count * 100 / totalLen + "%)");
			}
			local = "3";
			// Only the final call writes the remainder without a line break, empties it and
			// reports the bare tableName as the finished status.
			if(last) {
				outputStream.write( out );
				out="";
				publishProgress(tableName);
			}
		}
		catch(Exception e) {
            logger.reportBackgroundError(methodName, local, e);
            publishProgress(methodName + local + "\n" + prefix + e.toString());
		}
		// On an exception the method returns whatever had not yet been written, so the caller
		// continues with a partial remainder after the error has been reported.
		return out;
	}
	
	// Создание файла из имеющихся данных:
	// файл сначала пишется во временный в резервной папке, затем копируется по указанному пути
	private String saveMentions(String path, String filename) {
		// Returns the file_save text when it reaches its end, even if the copy to the target
		// failed, and an empty string when an earlier step failed. The full file location is
		// reported only through progress.
		String methodName=strings.getString(107);
		resources.getString(R.string.file_null);
		String accessIsNul=resources.getString(R.string.dostup_null);
		String callTmp=resources.getString(R.string.file_save_tmp)+" ";
		String callMain=resources.getString(R.string.file_save);
		String prefix=resources.getString(R.string.err) + ": ";
		resources.getString(R.string.bg_err);
		String local = "1";
		try {
			// In every section tag0 wraps each row and tag1 onward wrap its columns in query
			// order; each section also opens and closes its own tag from resources.
			String tag0=resources.getString(R.string.tag_r);
			String tag1=resources.getString(R.string.tag_1);
			String tag2=resources.getString(R.string.tag_2);
			String tag3=resources.getString(R.string.tag_3);
			String tag4=resources.getString(R.string.tag_4);
			String tag5=resources.getString(R.string.tag_5);
			resources.getString(R.string.tag_6);
			resources.getString(R.string.tag_7);
			File tmp = Environment.getExternalStorageDirectory();
			local = "1.1";
			String folder = tmp.getAbsolutePath()+"/"+
					resources.getString(R.string.StrReserve_folder);
			local = "1.2";
			// The temporary name holds only the day, so two exports on the same day reuse one
			// file, which FileWriter truncates before writing.
			String fileOut = resources.getString(R.string.StrReserve_tmp)+
					new SimpleDateFormat("dd_MM_yyyy").format(new Date(System.currentTimeMillis()))+
					"."+resources.getString(R.string.Path_ment);
			local = "1.3";
			tmp = new File(folder);
			local = "1.4";
			tmp.mkdirs();
			local = "1.5";
			File tmpFile = new File(tmp, fileOut);
			local = "1.6";
			// All data is written here first; the target path is touched only after this file is
			// complete and closed.
			BufferedWriter outputStream = new BufferedWriter(new FileWriter(tmpFile));
			local = "2";
            String out="<"+resources.getString(R.string.tag_file)+">";
            int count=0;
            out=out+"<"+resources.getString(R.string.tag_01)+">";
	        local = "3.1";
	        // Columns are read by position with getString, so the order of this column list must
	        // match the tag1 to tag5 order below.
	        Cursor list = database.query("mention_all", new String[] {
					"_id", 
					"enabled", 
					"name", 
					"comment", 
					"update_tim"
					}, null, null, null, null, null);
			local = "3.2";
	        // Inside the loop allRec is at least 1, since moveToFirst succeeded, so the percentage
	        // never divides by zero; with 3 rows it reports 33, 66 and 100.
	        int allRec=list.getCount();
			if (list.moveToFirst()) {
				while (true) {
					local = "3.4";
					out=out+"<"+tag0+">";
					out=out+"<"+tag1+">"+Utils.defaultIfEmpty(list.getString(0),"")+
							"</"+tag1+">";
					out=out+"<"+tag2+">"+Utils.defaultIfEmpty(list.getString(1),"")+
							"</"+tag2+">";
					// Some text columns go through Utils.escapeSql: name and comment here, and
					// later dr_name and descr.
					out=out+"<"+tag3+">"+Utils.escapeSql(Utils.defaultIfEmpty(list.getString(2),""))+
							"</"+tag3+">";
					out=out+"<"+tag4+">"+Utils.escapeSql(Utils.defaultIfEmpty(list.getString(3),""))+
							"</"+tag4+">";
					out=out+"<"+tag5+">"+Utils.defaultIfEmpty(list.getString(4),"")+
							"</"+tag5+">";
					out=out+"</"+tag0+">";
					local = "3.4.1";
					count++;
			        publishProgress("Напоминания: Чтение (" + count * 100 / allRec + "%)");
		            if (!list.moveToNext()) break;
				}
            }
            list.close();
			local = "3.5";
            out=out+"</"+resources.getString(R.string.tag_01)+">";
			local = "3.6";
			// закидали
            out=writeChunked(outputStream, out, "Напоминания", false);
            // caption gains one status line per finished table and labels both reading and writing
            // progress of the following one.
            String caption="Напоминания: ОК\n";
            // готовим вторую таблицу
            out=out+"<"+resources.getString(R.string.tag_02)+">";
            caption=caption+"Данные напоминаний";
			local = "4.1";
            count=0;
			list = database.query("mention_details", new String[] {
					"_id", 
					"mention_id", 
					"date_value",
					"time_value"
					}, null, null, null, null, null);
			local = "4.3";
			allRec=list.getCount();
			if (list.moveToFirst()) {
				while (true) {
					local = "4.4";
					out=out+"<"+tag0+">";
					out=out+"<"+tag1+">"+Utils.defaultIfEmpty(list.getString(0),"")+
							"</"+tag1+">";
					out=out+"<"+tag2+">"+Utils.defaultIfEmpty(list.getString(1),"")+
							"</"+tag2+">";
					out=out+"<"+tag3+">"+Utils.defaultIfEmpty(list.getString(2),"")+
							"</"+tag3+">";
					out=out+"<"+tag4+">"+Utils.defaultIfEmpty(list.getString(3),"")+
							"</"+tag4+">";
					out=out+"</"+tag0+">";
					local = "4.4.1";
					count++;
			        publishProgress(caption+": Чтение (" + count * 100 / allRec + "%)");
		            if (!list.moveToNext()) break;
				}
            }
            list.close();
			local = "5.5";
            out=out+"</"+resources.getString(R.string.tag_02)+">";
			local = "5.6";
			// закидали
            out=writeChunked(outputStream, out, caption, false);
            caption=caption+": ОК\n";
			// готовим третью таблицу
			out=out+"<"+resources.getString(R.string.tag_05)+">";
			caption=caption+"ДР";
			local = "8.1";
			count=0;
			local = "8.2";
			// Unlike the other sections, these rows are ordered by nom.
			Cursor cursor = database.rawQuery("select a.nom, a.dr_ddmm, "
					+ "a.dr_yyyy, a.dr_name from dr_all a order by a.nom", null);
			local = "8.3";
			allRec=cursor.getCount();
			if (cursor.moveToFirst()) {
				while (true) {
					local = "8.4";
					out=out+"<"+tag0+">";
					out=out+"<"+tag1+">"+Utils.defaultIfEmpty(cursor.getString(0),"")+
							"</"+tag1+">";
					out=out+"<"+tag2+">"+Utils.defaultIfEmpty(cursor.getString(1),"")+
							"</"+tag2+">";
					out=out+"<"+tag3+">"+Utils.defaultIfEmpty(cursor.getString(2),"")+
							"</"+tag3+">";
					out=out+"<"+tag4+">"+Utils.escapeSql(Utils.defaultIfEmpty
							(cursor.getString(3),""))+
							"</"+tag4+">";
					out=out+"</"+tag0+">";
					local = "8.4.1";
					count++;
			        publishProgress(caption+": Чтение (" + count * 100 / allRec + "%)");
		            if (!cursor.moveToNext()) break;
				}
            }
			cursor.close();
			local = "8.5";
			out=out+"</"+resources.getString(R.string.tag_05)+">";
			local = "8.6";
			// закидали
            out=writeChunked(outputStream, out, caption, false);
            caption=caption+": ОК\n";
			// готовим четвертую таблицу
			out=out+"<"+resources.getString(R.string.tag_06)+">";
			caption=caption+"Даты";
			local = "9.1";
			count=0;
			local = "9.2";
			cursor = database.rawQuery("select a.dat, a.tim, a.type, a.descr from days_all a ",
						null);
			local = "9.3";
			allRec=cursor.getCount();
			if (cursor.moveToFirst()) {
				while (true) {
					local = "9.4";
					out=out+"<"+tag0+">";
					out=out+"<"+tag1+">"+Utils.defaultIfEmpty(cursor.getString(0),"")+"</"+tag1+">";
					out=out+"<"+tag2+">"+Utils.defaultIfEmpty(cursor.getString(1),"")+"</"+tag2+">";
					out=out+"<"+tag3+">"+Utils.defaultIfEmpty(cursor.getString(2),"")+"</"+tag3+">";
					out=out+"<"+tag4+">"+Utils.escapeSql(Utils.defaultIfEmpty(cursor.getString(3),""))+
							"</"+tag4+">";
					out=out+"</"+tag0+">";
					local = "9.4.1";
					count++;
			        publishProgress(caption+": Чтение (" + count * 100 / allRec + "%)");
		            if (!cursor.moveToNext()) break;
				}
            }
			cursor.close();
			local = "9.5";
			out=out+"</"+resources.getString(R.string.tag_06)+">";
			local = "9.6";
			// закидали
            out=writeChunked(outputStream, out, caption, false);
            caption=caption+": ОК\n";
			// готовим пятую таблицу
			out=out+"<"+resources.getString(R.string.tag_07)+">";
			caption=caption+"Настройки";
			local = "10.1";
			count=0;
			local = "10.2";
			// Settings rows have three columns, so tag4 and tag5 do not appear in this section.
			cursor = database.rawQuery("select a.name, a.setting_text, a.setting_number from setting_all a ",
						null);
            local = "10.3";
			allRec=cursor.getCount();
			if (cursor.moveToFirst()) {
				while (true) {
					local = "10.4";
					out=out+"<"+tag0+">";
					out=out+"<"+tag1+">"+Utils.defaultIfEmpty(cursor.getString(0),"")+
							"</"+tag1+">";
					out=out+"<"+tag2+">"+Utils.defaultIfEmpty(cursor.getString(1),"")+
							"</"+tag2+">";
					out=out+"<"+tag3+">"+Utils.defaultIfEmpty(cursor.getString(2),"")+
							"</"+tag3+">";
					out=out+"</"+tag0+">";
					local = "10.4.1";
					count++;
			        publishProgress(caption+": Чтение (" + count * 100 / allRec + "%)");
		            if (!cursor.moveToNext()) break;
				}
            }
			cursor.close();
			local = "10.5";
			out=out+"</"+resources.getString(R.string.tag_07)+">";
			local = "10.6";
			// закидали OUT
            out=writeChunked(outputStream, out, caption, false);
            caption=caption+": ОК";
			local = "20";
			// The last call adds the closing file tag and writes the whole remainder.
			writeChunked(outputStream, out+"</"+resources.getString(R.string.tag_file)+">",
					caption, true);
			local = "21";
			outputStream.flush();
			outputStream.close();
			local = "22";
			// result starts as the temporary location and becomes the target only after the copy
			// completes.
			String result=folder+"/"+fileOut;
			try {
				// попробуем переместить из памяти во внешнюю!
				local = "22.1";
				FileInputStream in = new FileInputStream(folder+"/"+fileOut);
				local = "22.2";
				// FileOutputStream creates or truncates the target; if the folder does not exist,
				// opening it throws, and the inner catch handles that.
				FileOutputStream outStream = new FileOutputStream(path+"/"+filename);
				local = "22.3";

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				local = "22.4";
				int len;
				// Copies in 1 KB blocks until read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					local = "22.5";
					outStream.write(buf, 0, len);
				}
				local = "22.6";
				in.close();
				outStream.close();
				local = "22.7";
				// удаляем временный файл
				tmpFile.delete();
				result=path+"/"+filename;
			}
			catch (IOException e) {
				// при ошибке копирования сообщаем, где остался временный файл
				logger.reportBackgroundError(methodName, local, e);
				// When the copy fails, the temporary file is kept, and the user is told both the
				// target that could not be written and where the data was left. The success text
				// below is still published.
				caption=caption+"\n\n"+accessIsNul + path + "/" +
						filename + ")!\n\n"+callTmp+folder+"/"+fileOut;
				publishProgress(caption);
			}
			publishProgress(caption + "\n\n" + callMain + " " + result);
			return callMain;
		} 
		catch (FileNotFoundException fileNotFoundException) {
			logger.reportBackgroundError(methodName, local, 
					fileNotFoundException);
            publishProgress(methodName + local + "\n" + accessIsNul + path + "/" +
					filename + ")");
		} catch (Exception exception) {
			// Any other error, such as a failing query, is logged and shown together with the step
			// marker.
			logger.reportBackgroundError(methodName, local, exception);
			publishProgress(methodName + local + "\n" + prefix + exception.toString());
		}
		return "";
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. onTaskStop follows even after errors, because
        // doInBackground catches them.
        callback.onTaskStart();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns and closes the helper opened in the
        // constructor before the listener hears the task stopped.
        dbHelper.close();
        callback.onTaskStop();
    }

    @Override
    protected void onProgressUpdate(String... item) {
		// Each publishProgress call in this class passes one string, so only item[0] is forwarded;
		// an exception from the listener is logged instead of propagating on the UI thread.
		String methodName=strings.getString(105);
		resources.getString(R.string.bg_err);
		String local = "1";
        try {
            super.onProgressUpdate(item);
		    local = "2";
            String form = item[0];
            callback.onTaskStatus(form);
        } catch (Exception e) {
            logger.reportBackgroundError(methodName, local, e);
        }
    }
}
