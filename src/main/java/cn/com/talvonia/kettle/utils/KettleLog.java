/*
 * Builds one shared log4j logger when the class loads, writing each message both to
 * logs/kettle_log_ followed by the yyyyMMdd load date and .log and to standard output, and the
 * static log methods forward to it.
 */
package cn.com.talvonia.kettle.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class KettleLog {
	
	public static final String LOG_PATH = "logs/kettle_log_";
	private static Logger logger;
	
	static {
		try{
			logger = Logger.getLogger(KettleLog.class.getName());

			// The date is read once at class load, so a process that runs past midnight keeps
			// writing to the first day's file.
			logger.addAppender(new FileAppender(new PatternLayout("[%p]\t%d - %m%n"), LOG_PATH + KettleUtils.getShortDateString() + ".log"));
			logger.addAppender(new ConsoleAppender(new PatternLayout("[%p]\t%d - %m%n"), "System.out"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
    public static Logger getLogger(){
    	return logger;
    }
	
	public static void logWarn(Object message) {
		logger.warn(message);
	}

	public static void logDebug(Object message) {
		logger.debug(message);
	}

	public static void logError(Object message) {
		logger.error(message);
	}

	public static void logInfo(Object message) {
		logger.info(message);
	}
	
	public static void logException(Object message,Throwable th){
		logger.error(message, th);
	}

}
