package lib.serv;

import java.io.File;
import java.io.RandomAccessFile;

import lib.util.Util;

/**
   This class provides an interface to a logger. <br>
   To use the Logger function, do the following:
   <pre>
   // create an instance of the class
   Logger logger = new Logger("c:\\logs", "print_"); 
   // write a log message
   logger.println("Message");
   // shutdown the Logger
   logger.shutdown();
   </pre>
*/

public class Logger {

	public static final String PRINT_LOG_DIRECTORY = "PRINT_LOG_DIRECTORY";
	public static final String PRINT_LOG_LEVEL = "PRINT_LOG_LEVEL";
	public static final String PRINT_LOG_NAME_PREFIX = "PRINT_LOG_NAME_PREFIX";
	/** this flag specifies a log level for debug mode */
	public static final int LOG_LEVEL_DEBUG = 1;
	/** this flag specifies a log level for notice mode */
	public static final int LOG_LEVEL_NOTICE = 2;
	/** this flag specifies a log level for warning mode */
	public static final int LOG_LEVEL_WARN = 3;
	/** this flag specifies a log level for error mode */
	public static final int LOG_LEVEL_ERROR = 4;
	private static final int LOG_LEVEL_ALWAYS = 0;
	private static final int LOG_LEVEL_STDOUT = 10;
	private static final int LOG_LEVEL_STDERR = 11;

	private static final String DEFAULT_LOG_NAME = "print.log";
	private static final String LINE_END = "\r\n";

	public static boolean hourly = false;

	private Logger logger = this;
	private AsynchroTaskManager logTasks;
	private String logsBaseDir;
	private String logName;
	private String logNamePrefix;
	private boolean withDate;
	private int logLevel;
	private String encoding;
	private int currentStatus;
	private boolean onlyTaggedMessage;

	/** Construct a logger with a logs directory */
	public Logger(String logsBaseDir) {
		this(logsBaseDir, "");
	}

	/** Construct a logger with a logs directory and name prefix */
	public Logger(String logsBaseDir, String logNamePrefix) {
		this(logsBaseDir, logNamePrefix, true);
	}

	/** Construct a Logger with a logs directory, name prefix and flag whether appending date to each log file name */
	public Logger(String logsBaseDir, String logNamePrefix, boolean withDate) {
		this(logsBaseDir, logNamePrefix, withDate, DEFAULT_LOG_NAME, Util.DEFAULT_ENCODING);
	}

	/** Construct a logger with specifying every necessary parameters */
	public Logger(String logsBaseDir, String logNamePrefix, boolean withDate, String logName, String encoding) {
		this.logsBaseDir = logsBaseDir;
		this.logName = logName;
		this.logNamePrefix = logNamePrefix;
		this.withDate = withDate;
		logTasks = new AsynchroTaskManager(-1, 1, 1);
		logLevel = LOG_LEVEL_NOTICE;
		this.encoding = encoding;
	}

	/**
	   This function sets the log level.
	   @param level specifies a new log level
	*/
	public void setLogLevel(int level) {
		this.logLevel = level;
	}

	/**
	   This function gets the log level.
	   @return a log level
	 */
	public int getLogLevel() {
		return this.logLevel;
	}

	/**
	 * Returns a current status set by log calls.
	 */
	public int getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Writes the message in a log queue
	 * @param msg information to be written
	 */
	public void println(String msg) {
		println(Thread.currentThread().getName(), logNamePrefix, msg);
	}

	/**
	 * Writes information in a log queue
	 * @param thread thread name
	 * @param prefix log file name prefix
	 * @param msg information to be written
	 */
	public void println(String thread, String prefix, String msg) {
		logTasks.add(new Log(LOG_LEVEL_ALWAYS, msg, LINE_END, prefix, DEFAULT_LOG_NAME, thread));
	}

	/**
	 * Writes the debugging information in a log queue
	 * @param msg information to be written
	 */
	public void printDebug(String msg) {
		if (LOG_LEVEL_DEBUG < logLevel)
			return;
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_DEBUG, msg, LINE_END, logNamePrefix, logName, thread));
	}

	/**
	 * Writes the notice information in a log queue
	 * @param msg information to be written
	 */
	public void printNotice(String msg) {
		if (LOG_LEVEL_NOTICE < logLevel)
			return;
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_NOTICE, msg, LINE_END, logNamePrefix, logName, thread));
	}

	public void printWarn(String msg) {
		printWarn(msg, 0);
	}

	public void printWarn(String msg, int status) {
		if (LOG_LEVEL_WARN < logLevel)
			return;
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_WARN, msg, LINE_END, logNamePrefix, logName, thread, status));
	}

	public void printWarn(Exception ex) {
		printWarn(ex, 0);
	}

	public void printWarn(Exception ex, int status) {
		if (LOG_LEVEL_WARN < logLevel)
			return;
		printWarn(Util.toStackTrace(ex, LINE_END), status);
	}

	public void printError(String msg) {
		printError(msg, 0);
	}

	public void printError(String msg, int status) {
		if (LOG_LEVEL_ERROR < logLevel)
			return;
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_ERROR, msg, LINE_END, logNamePrefix, logName, thread, status));
	}

	public void printError(Exception ex) {
		printError(ex, 0);
	}

	public void printError(Exception ex, int status) {
		if (LOG_LEVEL_ERROR < logLevel)
			return;
		printError(Util.toStackTrace(ex, LINE_END), status);
	}

	public void printStdout(String msg) {
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_STDOUT, msg, LINE_END, logNamePrefix, logName, thread));
	}

	public void printStderr(String msg) {
		String thread = Thread.currentThread().getName();
		logTasks.add(new Log(LOG_LEVEL_STDERR, msg, LINE_END, logNamePrefix, logName, thread));
	}

	/**
	 * Writes information in a log queue with specified length
	 * @param name the file name written to
	 * @param msg message to be written
	 * @param maxlen maximum length of log message
	 */
	public void println(String name, String msg, int maxlen) {
		String thread = Thread.currentThread().getName();
		StringBuffer buf = new StringBuffer();
		buf.append("[" + thread + "] ");
		buf.append(msg);
		if (buf.length() > maxlen)
			buf.delete(maxlen, buf.length());
		else {
			int nlen = maxlen - buf.length();
			for (int i = 0; i < nlen; i++) {
				buf.append(" ");
			}
		}
		logTasks.add(new Log(LOG_LEVEL_ALWAYS, buf.toString(), LINE_END, logNamePrefix, name, null));
	}

	/** Writes information in a log queue */
	public void println(String name, String msg) {
		String thread = Thread.currentThread().getName();
		StringBuffer buf = new StringBuffer();
		buf.append("[" + thread + "] ");
		buf.append(msg);
		int len = buf.length();
		String idx = Util.formatNumber(len + 21, 9);
		buf.append(idx);
		logTasks.add(new Log(LOG_LEVEL_ALWAYS, buf.toString(), LINE_END, logNamePrefix, name, null));
	}

	private static void println(Logger logger, String msg, String logsBaseDir, String logName, String lineEnd) {
		RandomAccessFile writer = null;

		// Synchronize current object only.
		synchronized (logger) {
			try {
				if (logsBaseDir != null && logsBaseDir.length() > 0) {
					writer = new RandomAccessFile(logsBaseDir + File.separator + logName, "rw");
					writer.seek(writer.length());
					writer.writeBytes(msg + lineEnd);
					writer.close();
				} else {
					System.out.println(Util.toUNICODE(msg, logger.encoding));
				}
			} catch (Exception e) {
				try {
					if (writer != null)
						writer.close();
				} catch (Exception dummy) {
				}
				System.out.println(msg);
			}
		}
	}

	public static void println(Logger logger, String msg) {
		try {
			StringBuffer buf = new StringBuffer();
			String dateStr = Util.formatDate2(System.currentTimeMillis());
			String yearMonthDay = dateStr.substring(0, 10);
			String thisLogName = yearMonthDay + "_" + DEFAULT_LOG_NAME;
			String namePrefix = logger.getLogNamePrefix();
			String baseDir = logger.getLogsBaseDir();
			buf.append(dateStr + ": ");
			buf.append("[" + Thread.currentThread().getName() + "] ");
			buf.append(msg);
			if (logger.onlyTaggedMessage) {
				String taggedMessage = logger.getTaggedMessage(buf.toString());
				buf.delete(0, buf.length());
				buf.append(taggedMessage);
			}
			println(logger, buf.toString(), baseDir, namePrefix + thisLogName, LINE_END);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the log manager
	 */
	public void shutdown() {
		logTasks.shutdown();
	}

	/**
	 * Gets parent directory name
	 * @return the parent directory name
	 */
	public String getLogsBaseDir() {
		return logsBaseDir;
	}

	/**
	 * Gets file name prefix
	 * @return current log file name prefix
	 */
	public String getLogNamePrefix() {
		return logNamePrefix;
	}

	public void setOnlyTaggedMessage(boolean only) {
		this.onlyTaggedMessage = only;
	}

	public String getTaggedMessage(String msg) {
		// <header>[...] ... {{<tag>:<message>}}
		try {
			String header = msg.substring(0, msg.indexOf("["));
			int pointStart = msg.indexOf("{{");
			int pointEnd = msg.indexOf("}}", pointStart);
			if (pointStart == -1 || pointEnd == -1)
				return "";
			String messageInfo = msg.substring(pointStart + 2, pointStart + 3);
			String message = msg.substring(pointStart + 4, pointEnd);
			if (messageInfo.equals("e")) {
				message = "<font color=\"red\">" + message + "</font>";
			}
			return header + "<span class=\"log\">" + message + "</span>";
		} catch (Exception ex) {
			return "";
		}
	}

	private class Log extends Task {
		private int level;
		private String msg;
		private String lineEnd;
		private String prefix;
		private String logName;
		private String threadName;
		private int status;

		public Log(int level, String msg, String lineEnd, String prefix, String logName, String thread) {
			this(level, msg, lineEnd, prefix, logName, thread, 0);
		}

		public Log(int level, String msg, String lineEnd, String prefix, String logName, String thread, int status) {
			this.level = level;
			this.msg = msg;
			this.lineEnd = lineEnd;
			this.prefix = prefix;
			this.logName = logName;
			this.threadName = thread;
			this.status = status;
			currentStatus = status;
		}

		public void execute() {
			try {
				StringBuffer buf = new StringBuffer();
				buf.append(Util.formatDate2(System.currentTimeMillis()) + ": ");
				if (threadName != null)
					buf.append("[" + threadName + "] ");
				if (status != 0)
					buf.append("[" + status + "] ");
				if (level == LOG_LEVEL_DEBUG)
					buf.append("[DEBUG] ");
				else if (level == LOG_LEVEL_NOTICE)
					buf.append("[NOTICE] ");
				else if (level == LOG_LEVEL_WARN)
					buf.append("[WARN] ");
				else if (level == LOG_LEVEL_ERROR)
					buf.append("[ERROR] ");
				if (encoding != null && encoding.length() > 0) {
					msg = Util.fromUNICODE(msg, encoding);
				}
				buf.append(msg);

				if (withDate) {
					String dateStr = Util.formatDate2(System.currentTimeMillis());
					String yearMonthDay = dateStr.substring(0, 10);
					if (hourly) {
						String hour = dateStr.substring(11, 13);
						yearMonthDay += ("-" + hour);
					}
					prefix = prefix + yearMonthDay + "_";
				}
				// Retuns if message is of STDOUT.
				if (level == LOG_LEVEL_STDOUT) {
					System.out.println(Util.toUNICODE(buf.toString(), encoding));
					return;
				}
				if (level == LOG_LEVEL_STDERR) {
					System.err.println(Util.toUNICODE(buf.toString(), encoding));
					return;
				}
				if (onlyTaggedMessage) {
					String taggedMessage = Logger.this.getTaggedMessage(buf.toString());
					if (taggedMessage.length() == 0)
						return;
					Logger.println(logger, taggedMessage, logsBaseDir, prefix + logName, lineEnd);
				} else {
					Logger.println(logger, buf.toString(), logsBaseDir, prefix + logName, lineEnd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
