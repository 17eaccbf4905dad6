/*
 * Static logging facade: each BSLog call records a stack frame's file, method and line in shared
 * static fields, formats a prefixed line, and writes it to the Android console when console
 * debugging is on and to the remote logger from c_2.a when remote debugging is on. Remote
 * debugging is time-limited: a LogData stop date is saved to the logData file, and initialize
 * reads it back to turn remote logging on, or off (deleting the file) once that date has passed.
 */
package ralrovo;

import android.provider.Settings;
import android.text.TextUtils;

import ralrovo.exception.RalrovoException;

import d.c.b_2;
import d.c.c_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;

public class Log 
{
	/**
	 * Stop date for remote logging; null until loaded from file or set by
	 * setNumberOfSecondsToEnableLogging, and reset to null once the date has passed.
	 */
	private static LogData logData;
	/**
	 * Written by getMethodNames and read by createLog straight after; static, so shared by every
	 * caller.
	 */
	private static String methodName;
	private static String className;
	private static int lineNumber;
	/**
	 * Created lazily by initializingRemoteLogging; if creation throws it stays null and
	 * logToDynamo drops messages.
	 */
	private static b_2 remoteLogger;
	private static String applicationVersion;

	private static LinkedList<DebugLogItem> remoteLogQueue = new LinkedList<DebugLogItem>();
	
	private static boolean enableConsoleDebugging = false;
	private static boolean enableRemoteDebugging  = false;
	private static boolean initializingAWSLogging = false;
	
	private static int amazonDynamoDBInsertCount = 0;

	private static Object savingLogDataLock = new Object();
	
	private static boolean checkIfRemoteDebuggingIsEnabled = false;
	
	private static int MAX_AMAZON_DYNAMO_DB_INSERT_COUNT  = 10;
	private static long MAX_AMAZON_DYNAMO_DB_INSERT_DELAY = 2000;
	
	/**
	 * The remote logger is created first, and console debugging is set before the saved stop date
	 * is checked, so turning console on also registers this device. Any exception stops the
	 * remaining steps silently.
	 */
	public static void initialize(String versionInformation, boolean isConsoleEnabled)
	{
		try 
		{
			Log.initializingRemoteLogging();
			
			Log.BSLog("Log initialized called");
			
			setApplicationVersion(versionInformation);
			
			setEnableConsoleDebugging(isConsoleEnabled);
			
			checkIfRemoteDebuggingIsEnabled();
			
			BSLog("Console logging is " + (isConsoleDebuggingEnabled() ? "on" : "off"));
			BSLog("Remote logging is "  + (isRemoteLoggingEnabled()    ? "on" : "off"));
		} 
		catch (Exception e) 
		{ }
	}

	/**
	 * Builds the remote logger once from the app package name plus ".android"; on failure remote
	 * debugging is switched off, so isRemoteLoggingEnabled then reports false.
	 */
	private static void initializingRemoteLogging()
	{
		if (Log.remoteLogger == null)
		{
			try 
			{
				remoteLogger = c_2.a(SystemManager.shared().getConfig().getContext().getPackageName() + ".android");
			}
			catch (Exception e)
			{
				setNumberOfSecondsToEnableLogging(0);
				setEnableRemoteDebugging(false);
				Log.BSLog("Error initializing remote logging", e);
			}	
		}
	}

	public static String getApplicationVersion() 
	{
		return applicationVersion;
	}
	
	public static void setApplicationVersion(String applicationVersion) 
	{
		Log.applicationVersion = applicationVersion;
	}

	/**
	 * True only when the remote flag is on and the shared SystemManager, its config and the
	 * config's context are all non-null; an exception along that chain yields false instead of
	 * propagating.
	 */
	public static boolean isRemoteLoggingEnabled()
	{
		
		try 
		{
			return Log.enableRemoteDebugging && 
					SystemManager.shared() != null && 
					SystemManager.shared().getConfig() != null && 
					SystemManager.shared().getConfig().getContext() != null;	
		} 
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static boolean isConsoleDebuggingEnabled()
	{
		return Log.enableConsoleDebugging;
	}
	
	public static void setEnableConsoleDebugging(boolean enableConsoleDebugging) 
	{
		Log.enableConsoleDebugging = enableConsoleDebugging;
		if (Log.enableConsoleDebugging)
			Log.registerUserDevice();
	}
	
	/**
	 * Sends one record tagged with the device's Android ID, creating the logger first if needed;
	 * if it still cannot be created, the message is dropped.
	 */
	public static void logToDynamo(String tag, String message)
	{
		if (Log.isRemoteLoggingEnabled())
		{
			if (Log.remoteLogger == null)
				Log.initializingRemoteLogging();			
		
			if (Log.remoteLogger == null)
				return;
		
			Log.DebugLogItem log = new DebugLogItem();
			log.setDeviceIdentifier(DebugLogItem.generateUniqueIdentity());
			log.setTimestamp(System.currentTimeMillis());
			log.setHumanTimestamp(new Date().toString());
			log.setTag(tag);
			log.setMessage(message);
			
			Log.remoteLogger.a(log.toString());
		}
	}
	
	public static void BSLog(String message) 
	{
		BSLog(message, false);	
	}
	
	public static void BSLog(String message, boolean printThreadInfo) 
	{
		if (Log.isConsoleDebuggingEnabled()) 
		{
			Throwable t = new Throwable();
			getMethodNames(t.getStackTrace());				
			android.util.Log.i(className, createLog(message, printThreadInfo));
		}

		if (Log.isRemoteLoggingEnabled()) 
		{
			Throwable t = new Throwable();
			getMethodNames(t.getStackTrace());				
			logToDynamo(className, createLog(message, printThreadInfo));
		}
	}

	public static void BSLog(String message, Throwable throwable) 
	{
		BSLog(message, throwable, false);
	}
	
	/**
	 * Like the plain overload but logs at wtf level and appends " **** " plus describeThrowable's
	 * text; a null throwable adds only the separator.
	 */
	public static void BSLog(String message, Throwable throwable, boolean printThreadInfo) 
	{
		if (Log.isConsoleDebuggingEnabled()) 
		{
			Throwable t = new Throwable();
			getMethodNames(t.getStackTrace());				
			android.util.Log.wtf(className, createLog(message, printThreadInfo) + " **** " + describeThrowable(throwable));
		}

		if (Log.isRemoteLoggingEnabled()) 
		{
			Throwable t = new Throwable();
			getMethodNames(t.getStackTrace());				
			logToDynamo(className, createLog(message, printThreadInfo) + " **** " + describeThrowable(throwable));
		}
	}
	
	/**
	 * Only positive values act: 60 puts the stop date 60 seconds ahead, which has not yet passed,
	 * so remote debugging turns on and the new LogData is saved. Zero or negative leaves the data
	 * and the flag unchanged.
	 */
	public static void setNumberOfSecondsToEnableLogging(int numberOfSeconds)
	{
		if (numberOfSeconds > 0)
		{
			Log.logData = new LogData();
			Log.logData.setDateToStopLogging(numberOfSeconds);
			
			setEnableRemoteDebugging(!Log.logData.didTimeExpire());
			
			Log.saveLogData();
		}
	}
	
	/**
	 * Index 1 is one frame above the method that created the Throwable.
	 */
	private static void getMethodNames(StackTraceElement[] sts) 
	{
		className  = sts[1].getFileName();
		methodName = sts[1].getMethodName();
		lineNumber = sts[1].getLineNumber();
	}
	
	/**
	 * Falls back to "UNKNOWN" when the SystemManager, its cloud or its user is missing.
	 */
	private static String getUserEmail()
	{
		return (SystemManager.shared() != null && SystemManager.shared().getCloud() != null && SystemManager.shared().getCloud().getUser() != null 
				? SystemManager.shared().getCloud().getUser().getUsernameWithTag() : "UNKNOWN");
	}

	/**
	 * With thread info, the signature sits in brackets between prefix and message, e.g. "[run:7]
	 * [main(id:1)(priority:5)(group:main)] hi" against "[run:7]hi" without.
	 */
	private static String createLog(String message, boolean printThreadInfo) 
	{
		String log = "";

		if (!printThreadInfo) 
		{
			log = "[" + methodName + ":" + lineNumber + "]";
			log += message;
			
		} 
		else 
		{
			log = "[" + methodName + ":" + lineNumber + "]";
			log += " [" + Log.getThreadSignature() + "] ";
			log += message;
		}

		return log;
	}
	
	/**
	 * Appends the message, then the cause and its message, then a RalrovoException's description;
	 * an empty message is skipped and a null throwable gives "". Example: an IOException "closed"
	 * with no cause gives "closed".
	 */
	private static String describeThrowable(Throwable t)
	{
		StringBuilder desc = new StringBuilder();
		
		if (t != null)
		{
			if (!TextUtils.isEmpty(t.getMessage()))
				desc.append(t.getMessage());
			
			if (t.getCause() != null)
				desc.append(" cause=" + t.getCause() + " cause msg=" + t.getCause().getMessage());
			
			if (t instanceof RalrovoException)
				desc.append(" description: " + ((RalrovoException)t).getDescription());
			
		}
		
		return desc.toString();
	}

	/**
	 * Returns an empty string if reading any thread detail throws.
	 */
	public static String getThreadSignature() 
	{
		String info = "";
		
		try 
		{
			Thread t = Thread.currentThread();
			long l = t.getId();
			String name = t.getName();
			long p = t.getPriority();
			String gname = t.getThreadGroup().getName();
	
			info = name + "(id:" + l + ")" + "(priority:" + p + ")"
					+ "(group:" + gname + ")";
		}
		catch (Exception e) 
		{
		}
		
		return info;
	}
	
	/**
	 * Sends a one-line DebugUser summary (Android ID, model, OS release, framework and app
	 * versions, user email) through the remote logger.
	 */
	private static void registerUserDevice()
	{
		if (Log.remoteLogger == null)
			Log.initializingRemoteLogging();
		
		Log.DebugUser user = new Log.DebugUser();
		
		user.setDeviceIdentifier(Log.DebugLogItem.generateUniqueIdentity());
		user.setDeviceModel(android.os.Build.MODEL);
		user.setDeviceOSVersion(android.os.Build.VERSION.RELEASE);
		user.setFrameworkVersion(SystemManager.getVersion());
		user.setUserEmail(Log.getUserEmail());
		user.setAppVersion(Log.getApplicationVersion());
		
		Log.remoteLogger.a(user.toString());
	}
	
	/**
	 * A missing file returns quietly and leaves logData as it was; a read or class error logs its
	 * message, then the failure line.
	 */
	private static void loadLogData()
	{
		LogData readObject = null;
		try
		{
			File file = getDataPath();
			if (file == null || !file.exists())
				return;

			FileInputStream fis = new FileInputStream(file);
			
			ObjectInputStream ois = new ObjectInputStream(fis);
			readObject = (LogData) ois.readObject();
			ois.close();
			fis.close();
		}
		catch (IOException e)
		{
			if (e.getMessage() != null)
				Log.BSLog(e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			if (e.getMessage() != null)
				Log.BSLog(e.getMessage());
		}
		
		if (readObject != null)
		{
			logData = readObject;
		}
		else
			Log.BSLog("Failed to load Log Data!");
	}
	
	/**
	 * Overwrites the logData file under a lock; errors are logged, not thrown.
	 */
	private static void saveLogData()
	{		
		synchronized(savingLogDataLock)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(getDataPath());
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(logData);
				oos.close();
				fos.close();
			} 
			catch (Exception e)
			{
				Log.BSLog("Failed to save Log Data!");
			}
		}
	}
	

	private static void deleteLogData()
	{
		try
		{
			File file = getDataPath();
			if (file != null)
				file.delete();
		}
		catch (Exception e)
		{
			Log.BSLog("Failed to delete Log Data!");
		}
	}
	
	
	/**
	 * Load, save and delete all use this path: a file named logData in the hidden documents
	 * directory.
	 */
	private static File getDataPath()
	{
		File root = SystemManager.applicationHiddenDocumentsDirectory();
		File logDataFile = new File(root, "logData");
		
		return logDataFile;
	}
	
	/**
	 * No loaded or saved stop date means remote debugging is off; a passed date turns it off and
	 * clears both the file and the in-memory copy; a future date turns it on.
	 */
	private static void checkIfRemoteDebuggingIsEnabled()
	{
		if (Log.logData == null)
		{
			loadLogData();
		}
		
		if (Log.logData != null)
		{
			if (Log.logData.didTimeExpire())
			{
				Log.BSLog("Turning off remote logging - timer expired");
				
				setEnableRemoteDebugging(false);
				deleteLogData();
				Log.logData = null;
			}
			else
				setEnableRemoteDebugging(true);
		}
		else
			setEnableRemoteDebugging(false);
	}
	
	private static void setEnableRemoteDebugging(boolean enableRemoteDebugging) {
		Log.enableRemoteDebugging = enableRemoteDebugging;
	}
	
	/**
	 * One remote record; toString renders "email: [deviceId] [tag] message", so the stored
	 * timestamps do not appear in the sent text.
	 */
	private static class DebugLogItem 
	{
		private String deviceIdentifier;
		private long   timestamp;
		private String humanTimestamp;
		private String message;
		private String tag;
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(Log.getUserEmail())
			  .append(": [")
		      .append(this.getDeviceIdentifier())
		      .append("] [")
		      .append(this.getTag())
		      .append("] ")
			  .append(this.getMessage());
			
			return sb.toString();
		}
		
		/**
		 * Reads Settings.Secure.ANDROID_ID through the configured context's content resolver; both
		 * log records and the registered user carry this value.
		 */
		public static String generateUniqueIdentity()
		{
			return Settings.Secure.getString(SystemManager.shared().getConfig().getContext().getContentResolver(),
											 Settings.Secure.ANDROID_ID);
		}

		public String getDeviceIdentifier() 
		{
			return deviceIdentifier;
		}

		public void setDeviceIdentifier(String deviceIdentifier) 
		{
			this.deviceIdentifier = deviceIdentifier;
		}

		public long getTimestamp() 
		{
			return timestamp;
		}

		public void setTimestamp(long timestamp) 
		{
			this.timestamp = timestamp;
		}

		public String getHumanTimestamp() 
		{
			return humanTimestamp;
		}

		public void setHumanTimestamp(String humanTimestamp) 
		{
			this.humanTimestamp = humanTimestamp;
		}
		
		public String getTag() 
		{
			return tag;
		}

		public void setTag(String tag) 
		{
			this.tag = tag;
		}

		public String getMessage() 
		{
			return message;
		}

		public void setMessage(String message) 
		{
			this.message = message;
		}
	}
	
	/**
	 * toString joins the fields as labelled pairs separated by " | ", after the email and a colon.
	 */
	public static class DebugUser
	{	
		private String userEmail;
		private String deviceIdentifier;
		private String deviceModel;
		private String deviceOSVersion;
		private String frameworkVersion;
		private String appVersion;
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(this.getUserEmail())
			  .append(":")
			  .append("device_id: "        + this.getDeviceIdentifier())
			  .append(" | ")
			  .append("device_os_version: " + this.getDeviceOSVersion())
			  .append(" | ")
			  .append("device_model: "      + this.getDeviceModel())
			  .append(" | ")
			  .append("framework_version: " + this.getFrameworkVersion())
			  .append(" | ")
			  .append("app_version: "       + this.getAppVersion());
			
			return sb.toString();
		}

		public String getUserEmail() 
		{
			return userEmail;
		}
		
		public void setUserEmail(String userEmail) 
		{
			this.userEmail = userEmail;
		}

		public String getDeviceIdentifier() 
		{
			return deviceIdentifier;
		}

		public void setDeviceIdentifier(String deviceIdentifier) 
		{
			this.deviceIdentifier = deviceIdentifier;
		}

		public String getDeviceModel() 
		{
			return deviceModel;
		}
		
		public void setDeviceModel(String deviceModel) 
		{
			this.deviceModel = deviceModel;
		}

		public String getDeviceOSVersion() 
		{
			return deviceOSVersion;
		}
		
		public void setDeviceOSVersion(String deviceOSVersion) 
		{
			this.deviceOSVersion = deviceOSVersion;
		}

		public String getFrameworkVersion() 
		{
			return frameworkVersion;
		}
		
		public void setFrameworkVersion(String frameworkVersion) 
		{
			this.frameworkVersion = frameworkVersion;
		}

		public String getAppVersion() 
		{
			return appVersion;
		}
		
		public void setAppVersion(String appVersion) 
		{
			this.appVersion = appVersion;
		}
	}
}
