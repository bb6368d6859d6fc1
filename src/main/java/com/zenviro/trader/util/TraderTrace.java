/*
 * Appends timestamped trace records to a log file on external storage, one file per day of the
 * week. Every writeLogFile overload ends in writeLogFileAsync, which starts a new thread per
 * record. That thread takes the Async lock, lazily picks and creates the day's file through
 * createLogFile, and appends the record. A Throwable can be turned into text by getDetailMessage
 * before the record is queued. Nothing is written unless TraderSetting.isWriteLogFile() is true
 * when the thread runs, and I/O failures are only printed.
 */
package com.zenviro.trader.util;

import android.os.Environment;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TraderTrace {
	
	/**
	 * Zero-length array used only as the monitor that serializes file writes across the per-record
	 * threads.
	 */
	public final static byte[] Async = new byte[0];	
	
	public static void writeLogFile(byte[] buf){
		// The bytes are decoded with the platform default charset and logged as INFO.
		writeLogFile(TraceType.INFO, new String(buf), "");
	}
	
	public static void writeLogFile(TraceType type, String message, String detail){		
		writeLogFileAsync(type, message, detail);
	}
	
	private static void writeLogFileAsync(final TraceType type, final String message, final String detail){
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				writeLogFileSync(type, message, detail);
			}
		};
		// Each record gets its own thread, so calls return at once; thread start order is not
		// fixed, so records from quick successive calls can reach the file in a different order
		// than the calls.
		Thread th = new Thread(runnable);
		th.start();		
	}
	
	/**
	 * Set only by createLogFile; once true, every later write reuses the path chosen then, for the
	 * rest of the process.
	 */
	private static boolean isLogFileExist = false;
	private static void writeLogFileSync(TraceType type, String message, String detail){

		synchronized(Async){
		
			// Checked inside the thread, so the setting at write time, not at call time, decides
			// whether the record is kept.
			if (TraderSetting.isWriteLogFile()){
				try {
					if (!isLogFileExist) {
						createLogFile();
					}
					
					// Every line break in a record is preceded by a space.
					final String newLine = " " + System.getProperty("line.separator", "\n");
				
					Calendar rightNow = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");				
					// Record layout: a timestamp line, a line such as "ERROR: Message = ", the
					// message line, and then the detail line only when detail is non-null.
					String logInfo = dateFormat.format(rightNow.getTime()) +
									 newLine + type.toString() + ": Message = " + newLine + message + newLine;
					
					if (detail != null)
						logInfo += detail + newLine;
					
					// The file is opened in append mode and closed after each record; any failure
					// is caught below and only printed.
					FileWriter writer = new FileWriter(TraderTrace.logcatFilePath, true);
					try {
						writer.write(logInfo);
						writer.flush();
					} finally {
						writer.close();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} 
			}
			
		}
	}
	
	/**
	 * Builds text from th: an optional "Detail:" line with message, the throwable class, one line
	 * per stack frame, then message, class and frames for up to two causes. ++r < 3 admits only r
	 * = 1 and 2, so for a chain A→B→C→D it reports B and C but not D. When th is null the result
	 * is an empty string; if building fails, the text built so far is returned.
	 */
	public static String getDetailMessage(String message, Throwable th){
		String detail = "";
		if (th != null) {
			try {
				if (message == null)
					detail = "Throwable:" + th.getClass().toString() + MyStringHelper.NewLine;
				else
					detail = "Detail:" + message + MyStringHelper.NewLine
							+ "Throwable:" + th.getClass().toString() + MyStringHelper.NewLine;

				StackTraceElement[] element = th.getStackTrace();
				String stack = "";
				for (StackTraceElement elem : element) {
					stack += elem.toString() + MyStringHelper.NewLine;
				}
				detail += stack;

				Throwable causeThrowable = th.getCause();
				int r = 0;
				String exceptCause = "";
				while (causeThrowable != null && ++r < 3){
					String causeMessage = "CauseMessage:"
							+ causeThrowable.getMessage() + " CauseThrowable:"
							+ causeThrowable.getClass().toString();
					exceptCause += causeMessage + MyStringHelper.NewLine;
					element = causeThrowable.getStackTrace();
					for (StackTraceElement elem : element) {
						exceptCause += elem.toString() + MyStringHelper.NewLine;
					}

					causeThrowable = causeThrowable.getCause();
				}

				detail += exceptCause;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			
		}
		
		return detail;
	}
	
	/**
	 * With th, detail becomes the "Detail:" text of the stack dump; without it, String.valueOf
	 * turns a null detail into the text "null".
	 */
	public static void writeLogFile(TraceType type, String message, String detail, Throwable th){
		try {
			if (th != null) {
				writeLogFile(type, message, getDetailMessage(detail, th));
			} else {
				writeLogFile(type, message, String.valueOf(detail));
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

	}
	
	private static String logcatFilePath = null;
	public static enum TraceType {
		INFO,WARNING,DEBUG,ERROR
	}
	
	/**
	 * Chooses logcatN.txt inside a folder named after the app package on external storage, where N
	 * is Calendar.DAY_OF_WEEK (1 for Sunday up to 7 for Saturday).
	 */
	private static void createLogFile(){
		try {
			
			File dirPath = new File(Environment.getExternalStorageDirectory() + File.separator + TraderApplication.getTrader().getAppContext().getPackageName());
			// A failure to create the folder is only logged, and the file steps below still run.
			if (!dirPath.exists()){
				if (dirPath.mkdirs()){
					Log.d("MY_LOG_FILE",  "Mkdirs Path = " + dirPath.getPath());
				} else {
					Log.d("MY_LOG_FILE",  "Mkdirs Path Fail ! #" + dirPath.getPath());
				}
			} else {
				Log.d("MY_LOG_FILE",  "Path = " + dirPath.getPath());
			}
			
			//新建文件
			Calendar rightNow = Calendar.getInstance();
			rightNow.setFirstDayOfWeek(Calendar.MONDAY);			
			logcatFilePath = dirPath.getPath() + File.separator + String.format("logcat%1$d.txt", rightNow.get(Calendar.DAY_OF_WEEK));
			// Path of the following day's file: N % 7 + 1 turns Saturday's 7 into 1 and Monday's 2
			// into 3. Deleting it here clears that file a day before it is reused.
			final String nextDayofWeek = dirPath.getPath() + File.separator + String.format("logcat%1$d.txt", rightNow.get(Calendar.DAY_OF_WEEK) % 7 + 1);
			File f = new File(logcatFilePath);
			
			File nextF = new File(nextDayofWeek);
			if (nextF.isFile()) nextF.delete();
			
			if (!f.exists()) {			
				// The flag follows createNewFile's result; a new file gets the three bytes of
				// buffer before any record is appended.
				isLogFileExist = f.createNewFile();
				
				FileOutputStream fs = new FileOutputStream(f);
				byte[] buffer = new byte[]{-17,-69,-65};
				
				try {
					fs.write(buffer);
					fs.flush();
				} finally {
					fs.close();
				}
				
			} else {
				// An existing file is kept and appended to as it is.
				isLogFileExist = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
