/*
 * Runs a relay client process from the command line: main dispatches verbs such as start, stop,
 * check, device and client queries, upgrades and remote-config calls, and start goes through
 * startup and initConfig into listenShutdown, which blocks until a SHUTDOWN message or a shutdown
 * call. Shared state sits in Statics and in this class's static fields; configuration loads and
 * writes run under Statics.mutex, while relayInfoList locks on itself. updateConfig writes a
 * temporary file, swaps it in only if the file's modification time is unchanged, and reloads.
 * upgradeDownload stages verified .tmp1 copies that upgradeCheck later renames into place.
 */
package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.X509TrustManager;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.serv.ApplicationServer;
import lib.serv.AsynchroTaskManager;
import lib.serv.Logger;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import tools.HTTPConnection;

import ralvovan.core.constant.CAPublicKeys;
import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.RelayControllerManager;
import ralvovan.core.socket.RelaySocketManager;

/**
 * Every field and method of this class is static, and the nested thread classes reach back into
 * these statics, so the class acts as one process-wide controller rather than something
 * instantiated.
 */
public class SocketManager implements ParamNames, CoreTypes {
	/**
	 * Written into SERVER_CONF VERSION by updateConfig (plus versionSub), matched as a prefix by
	 * versionUpdateCheck, and turned into a fixed timestamp by currentDocumentLastModified, so
	 * changing it forces a config rewrite and invalidates every cached hash in createDocumentList.
	 */
	protected static final String CURRENT_APP_VERSION = "1.4.2_01";
	protected static final String COMMAND_START = "start";
	protected static final String COMMAND_STOP = "stop";
	protected static final String COMMAND_CHECK = "check";
	protected static final String COMMAND_CERT = "cert";
	protected static final String COMMAND_NEWID = "newid";
	protected static final String COMMAND_DEVICE_NUMBER = "device_number";
	protected static final String COMMAND_DEVICE_CONFIG = "device_config";
	protected static final String COMMAND_NAME = "name";
	protected static final String COMMAND_LOGS = "logs";
	protected static final String COMMAND_ADD_RECV = "add_recv";
	protected static final String COMMAND_LINKED_CLIENT_LIST = "clients";
	protected static final String COMMAND_DISABLE_CLIENT = "disable_client";
	protected static final String COMMAND_ENABLE_CLIENT = "enable_client";
	protected static final String COMMAND_DELETE_CLIENT = "delete_client";
	protected static final String COMMAND_UPGRADE_DOWNLOAD = "upgrade_download";
	protected static final String COMMAND_UPGRADE_CHECK = "upgrade_check";
	protected static final String COMMAND_LOGARCHIVE = "logarchive";
	protected static final String COMMAND_GET_REMOTE_CONFIG_INFO = "get_remote_config_info";
	protected static final String COMMAND_UPDATE_REMOTE_CONFIG_INFO = "update_remote_config_info";
	protected static final String LOGIC_BASE_PATH = "ralvovan.core.main.";
	/**
	 * Sent by stop and echoed back by listenShutdown; both sides read exactly SHUTDOWN.length()
	 * bytes, which is 8, as ISO-8859-1.
	 */
	protected static final String SHUTDOWN = "SHUTDOWN";
	protected static final String DEFAULT_LOG_NAME_PREFIX = "socket_";
	protected static final String STDOUT_FILE_NAME = "stdout.log";
	protected static final String STDERR_FILE_NAME = "stderr.log";
	protected static final String PRINT_LOG_FILE_NAME = "print.log";
	protected static final String STATUS_LOG_FILE_NAME = "status.log";
	protected static final int STARTUP_WAITING_TIME = 5;
	/**
	 * Process exit codes passed to System.exit by main and ServerStatusChecker; main starts from
	 * -1, which is what remains when a command throws before assigning one.
	 */
	protected static final int RETURN_CODE_SUCCESS = 0;
	protected static final int RETURN_CODE_INVALID_COMMAND = 102;
	protected static final int RETURN_CODE_COULD_NOT_INITIALIZE = 103;
	protected static final int RETURN_CODE_PORT_MONITORING_FAILURE = 104;
	/**
	 * Bound by listenShutdown; shutdown() closes it, which makes the blocking accept fail and lets
	 * the listener finish through its Statics.shutdown branch.
	 */
	protected static ServerSocket shutdownSocket;
	/**
	 * Both daemon threads set their own field back to null when their loop ends, and waitFor
	 * treats two nulls as a finished shutdown.
	 */
	protected static ServerStatusChecker serverStatusChecker;
	protected static DisplayStatusMessage displayStatusMessage;
	protected static String logsBaseDirPath;
	/**
	 * Keyed by the text after RELAY_CONF_ in a section header, for example "01" or an id
	 * containing '$'; each value holds that section's name/value pairs. Rebuilt by
	 * initRelayInfoList and locked on the map itself, not on Statics.mutex.
	 */
	protected static Map relayInfoList = new HashMap();
	/**
	 * Set to <base>/.tmp; getTmpFile names its files here and initConfig deletes leftover *.tmp
	 * names at startup. It stays null until initConfig or the newid and name commands set it.
	 */
	protected static String tmpDirPath;
	protected static ApplicationServer configServer;
	/**
	 * Persisted in nonce_config beside the config file and sent as the nonce parameter to the
	 * local config server by the device_config, get_remote_config_info and
	 * update_remote_config_info commands.
	 */
	protected static String nonceConfig;
	/**
	 * Filled in by checkServerTrusted during an SSL handshake from the encoded key of the last
	 * verified certificate, one char per byte; upgradeDownload checks the file-list signature
	 * against it, so a handshake must come before that check.
	 */
	protected static String relayCertificatePublicKey;

	/**
	 * Appended to CURRENT_APP_VERSION when updateConfig stamps VERSION in local mode.
	 */
	public static String versionSub = "";
	/**
	 * Read by the console status line to show the invalid-id message instead of the not-connected
	 * one.
	 */
	public static boolean validIdError = false;

	/**
	 * Installs a prepared configuration and starts with an empty path, so initConfig keeps this
	 * object instead of requiring a file and skips the log and tmp directory setup that needs a
	 * path.
	 */
	public static void startup(DataSet conf) throws Exception {
		Statics.conf = conf;
		startup((String) null);
	}

	/**
	 * Runs the whole start sequence while holding Statics.mutex; relay, proxy and status threads
	 * start only when initConfig reports true, and the version check runs last so it sees the
	 * fully loaded state.
	 */
	public static void startup(String path) throws Exception {
		synchronized (Statics.mutex) {
			if (initConfig(path)) {
				RelaySocketManager.init();
				initProxyServer();
				serverStatusChecker = new ServerStatusChecker();
				serverStatusChecker.start();
				versionUpdateCheck();
			}
		}
	}

	/**
	 * Compares the stored VERSION with CURRENT_APP_VERSION by prefix: a stored "1.4.1" triggers a
	 * reload and rewrite, which stamps the current version, while "1.4.2_01" or anything starting
	 * with it does nothing. Failures are only printed.
	 */
	private static void versionUpdateCheck() {
		try {
			if (!Statics.conf.getString("SERVER_CONF", "VERSION").startsWith(CURRENT_APP_VERSION)) {
				synchronized (Statics.mutex) {
					updateConfig(newConfig());
					ProxyManager.updateProxyConfig(ProxyManager.newProxyConfig());
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forces a reload of the configuration file into Statics.conf; errors are printed when stdout
	 * logging is on and otherwise ignored.
	 */
	public static void initConfig() {
		try {
			checkConfig(true);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false without side effects when there is neither a path nor a preset Statics.conf,
	 * throws when already running, and otherwise marks the process running and prepares flags,
	 * pools, directories and logging, starting the HTTP config server in local mode. Any failure
	 * logs, resets Statics.running and rethrows.
	 */
	public static boolean initConfig(String path) throws Exception {
		try {
			synchronized (Statics.mutex) {
				if (path == null) {
					path = "";
				}
				// An empty path is allowed only after startup(DataSet) has set Statics.conf.
				if (path.length() <= 0 && Statics.conf == null) {
					return false;
				}
				// Set under the mutex before anything else, so a second concurrent startup fails
				// here instead of building a second set of pools.
				if (Statics.running) {
					throw new IllegalStateException("Already running.");
				}
				Statics.running = true;
				Statics.shutdown = false;
				// The startup flag keeps whatever text it already holds; when missing or empty it
				// is written as "true". With an empty path these file helpers fail internally and
				// the error is swallowed.
				String currentStartupFlag = getStartupFlag(path);
				if (currentStartupFlag == null || currentStartupFlag.length() == 0) {
					currentStartupFlag = "true";
				}
				createStartupFlag(path, currentStartupFlag);
				// Removes the marker that shutdown(true) leaves, so existsShutdownFlag reports
				// false while this process runs.
				deleteShutdownFlag(path);
				// Any launcher log beside the config directory is echoed to the console once at
				// startup.
				String logTxt = getLauncherLog(path);
				if (logTxt != null && logTxt.length() > 0) {
					System.out.print(logTxt);
				}
				// relayInfoList is built from this fresh load even when a preset Statics.conf is
				// kept below, so the relay map can differ from the preset object.
				DataSet newConf = newConfig(path);
				initRelayInfoList(newConf);
				if (Statics.conf == null) {
					Statics.conf = newConf;
				}
				// A non-empty SERVER_CONF HOST selects host mode: Logger.hourly is set here, no
				// config server starts below, and updateConfig and updateNonceConfig behave
				// differently.
				boolean host = Statics.conf.getString("SERVER_CONF", "HOST").length() > 0;
				if (host) {
					Logger.hourly = true;
				}
				// A missing or zero minimum thread count becomes 1; initProxyServer applies the
				// same rule to the second and third minimums.
				int minTran1 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS1");
				if (minTran1 == 0) {
					minTran1 = 1;
				}
				// The servers pool gets fixed values in the positions where the sockets pool takes
				// MAX_TRANSACTIONS, MAX_TRANSACTION_THREADS and MIN_TRANSACTION_THREADS from
				// SERVER_CONF.
				Statics.servers = new AsynchroTaskManager(10000, 10000, minTran1);
				Statics.sockets = new AsynchroTaskManager(Statics.conf.getInteger("SERVER_CONF", "MAX_TRANSACTIONS"), Statics.conf.getInteger("SERVER_CONF", "MAX_TRANSACTION_THREADS"), Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS"));
				if (path.length() > 0) {
					String baseDir = Statics.conf.getString("SERVER_CONF", "BASE_DIRECTORY");
					String printLogDir = Statics.conf.getString("SERVER_CONF", "PRINT_LOG_DIRECTORY");
					// A value containing ":\" or starting with "/" is taken as absolute; otherwise
					// it is joined to BASE_DIRECTORY, so "logs" under base /opt/app becomes
					// /opt/app/logs.
					if (printLogDir.indexOf(":\\") != -1 || printLogDir.startsWith("/")) {
						logsBaseDirPath = printLogDir;
					} else {
						logsBaseDirPath = baseDir + File.separator + printLogDir;
					}
					// With an empty PRINT_LOG_DIRECTORY the path is the base directory plus a
					// separator and no directory is created.
					if (printLogDir.length() > 0) {
						File logsBase = new File(logsBaseDirPath);
						if (!logsBase.exists()) {
							logsBase.mkdirs();
						}
					}
					tmpDirPath = baseDir + File.separator + ".tmp";
					File tmpDir = new File(tmpDirPath);
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					// Only names ending in .tmp are removed, which matches what getTmpFile
					// produces; other files in the directory stay.
					String[] tmpList = tmpDir.list();
					if (tmpList != null && tmpList.length > 0) {
						for (int i = 0; i < tmpList.length; i++) {
							String fileName = tmpList[i];
							if (fileName.endsWith(".tmp")) {
								String tmpPath = tmpDirPath + File.separator + fileName;
								new File(tmpPath).delete();
							}
						}
					}
				}
				// getLogFilePath builds names with DEFAULT_LOG_NAME_PREFIX, not with this
				// configured prefix.
				String logName = Statics.conf.getString("SERVER_CONF", "PRINT_LOG_NAME_PREFIX");
				if (logName.length() == 0) {
					logName = DEFAULT_LOG_NAME_PREFIX;
				}
				// Level 0 or below logs with an empty directory and turns stdout on; level 1
				// writes to the log directory and also turns stdout on; level 2 in local mode
				// records only tagged messages; higher levels write to the directory only.
				// newConfig forces 2 unless LOG_LEVEL CHANGE_AVAILABLE is "true".
				int logLevel = Statics.conf.getInteger("SERVER_CONF", "PRINT_LOG_LEVEL");
				if (logLevel <= 0) {
					Statics.logger = new Logger("", logName);
					Statics.logger.setLogLevel(logLevel);
					Statics.stdout = true;
				} else {
					Statics.logger = new Logger(logsBaseDirPath, logName);
					Statics.logger.setLogLevel(logLevel);
					if (logLevel == 1) {
						Statics.stdout = true;
					}
				}
				if (!host) {
					// Local mode records the JVM default time zone id in Util before the config
					// server starts.
					Util.DEFAULT_TIME_ZONE_ID = TimeZone.getDefault().getID();
					if (logLevel == 2) {
						Statics.logger.setOnlyTaggedMessage(true);
					}
					// The nonce is loaded before the config server accepts requests; a missing
					// nonce file is created first.
					restoreNonceConfig();
					configServer = new ApplicationServer(HTTPConnection.class, Statics.conf, "HTTP_CONF", Statics.logger, null, null, 0, Boolean.valueOf(false), false);
					configServer.start();
					Statics.configs = configServer.getClientConnectionTasks();
					// start() is followed by an isStarted check; a server that did not start
					// aborts initialization with a SocketException naming HTTP_CONF PORT.
					if (!configServer.isStarted()) {
						throw new SocketException("couldn't start configServer. port: " + Statics.conf.getInteger("HTTP_CONF", "PORT"));
					}
					// ConfigLogic is initialized only after the server is up; the console status
					// thread and the removal of remote_config follow.
					ConfigLogic.init();
					displayStatusMessage = new DisplayStatusMessage();
					displayStatusMessage.start();
					deleteRemoteConfigOld();
				}
				return true;
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			if (Statics.logger != null) {
				Statics.logger.printError("SocketManager: startup failed. " + Statics.error("failed " + e + " version:" + CURRENT_APP_VERSION));
			}
			Statics.running = false;
			throw e;
		}
	}

	/**
	 * Wakes the console status thread and resets the check intervals of both relay managers;
	 * shutdown calls it right after setting Statics.shutdown so waiting loops re-check the flag
	 * sooner.
	 */
	public static void resetCheckInterval() {
		if (displayStatusMessage != null) {
			displayStatusMessage.reset();
		}
		RelayControllerManager.resetCheckInterval();
		RelaySocketManager.resetCheckInterval();
	}

	/**
	 * Daemon thread that redraws a one-line connection indicator on the console; it refreshes
	 * every second during the first minute and then backs off to at most ten seconds between
	 * redraws.
	 */
	private static class DisplayStatusMessage extends Thread {
		/**
		 * Seconds between redraws, kept between 1 and 10.
		 */
		private int checkInterval = 1;
		private long startTime = System.currentTimeMillis();
		/**
		 * Zero until the first minute has passed; then the start of the back-off period from which
		 * checkInterval grows.
		 */
		private long checkTime = 0;

		public DisplayStatusMessage() {
			setDaemon(true);
		}

		/**
		 * Does nothing while still in the first minute (checkTime 0); otherwise restarts the
		 * one-second phase and wakes the thread from its wait on the shared instance.
		 */
		public void reset() {
			if (this.checkTime != 0) {
				this.checkInterval = 1;
				this.startTime = System.currentTimeMillis();
				this.checkTime = 0;
				synchronized (SocketManager.displayStatusMessage) {
					SocketManager.displayStatusMessage.notifyAll();
				}
			}
		}

		@Override // java.lang.Thread, java.lang.Runnable
		public void run() {
			// On Android the thread clears its reference at once so waitFor does not wait for it.
			if (SocketManager.isAndroid()) {
				SocketManager.displayStatusMessage = null;
				return;
			}
			long loopCount = 0;
			try {
				// The first redraw comes about five seconds after the thread starts.
				Thread.sleep(5000);
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			while (true) {
				if (Statics.shutdown) {
					break;
				}
				loopCount++;
				SocketManager.displayStatusMessage(loopCount);
				long now = System.currentTimeMillis();
				if (now - this.startTime > 60000) {
					if (this.checkTime == 0) {
						this.checkTime = System.currentTimeMillis();
					}
					// after the first minute the refresh interval grows slowly, up to 10 seconds
					this.checkInterval = (int) ((long) (10.0d * ((System.currentTimeMillis() - this.checkTime) / 60.0d)) / 1000L);
					// checkInterval equals the elapsed ms since checkTime divided by 6000: 3000 ms
					// gives 0, raised to 1 here; 30000 ms gives 5; from 60000 ms on it is capped
					// at 10 below.
					if (this.checkInterval == 0) {
						this.checkInterval = 1;
					}
					if (this.checkInterval > 10) {
						this.checkInterval = 10;
					}
				}
				// Waiting on the same object that reset notifies lets a reset cut the wait short;
				// the interrupt from shutdown lands in the catch, and the loop then sees
				// Statics.shutdown.
				try {
					synchronized (SocketManager.displayStatusMessage) {
						SocketManager.displayStatusMessage.wait(this.checkInterval * 1000);
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
			}
			SocketManager.displayStatusMessage = null;
		}
	}

	/**
	 * Draws the indicator only while console logging is off, so log lines and the indicator never
	 * share stdout.
	 */
	private static void displayStatusMessage(long loopCount) {
		try {
			if (!Statics.stdout) {
				// online counts how many of relay groups 1 and 2 have any relay: one group draws
				// '-' waves, both draw '='.
				int online = (RelayControllerManager.getRelayCount(1) > 0 ? 1 : 0) + (RelayControllerManager.getRelayCount(2) > 0 ? 1 : 0);
				if (online > 0) {
					String waveCh = online == 1 ? "-" : "=";
					String connWave = "";
					// The '@' moves through five slots with loopCount % 6, and at 0 no slot shows
					// it. loopCount 8 with one group online gives 8 % 6 = 2 and prints " -@---
					// CONNECTED -@---".
					int currentWavePosition = (int) (loopCount % 6);
					for (int i = 1; i < 6; i++) {
						if (currentWavePosition == i) {
							connWave = connWave + "@";
						} else {
							connWave = connWave + waveCh;
						}
					}
					System.out.print(" " + connWave + " CONNECTED " + connWave);
				} else {
					if (validIdError) {
						System.out.print(" * ERROR:INVALID ID *");
					} else {
						System.out.print(" ---- NOT CONNECT ----");
					}
				}
				// A carriage return without a newline puts the cursor back at the line start, so
				// the next redraw overwrites this one.
				System.out.print('\r');
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Names the file from the escaped input, a random number and the .tmp suffix inside
	 * tmpDirPath, so leftovers are swept at the next startup. Nothing is created on disk, and
	 * tmpDirPath must already be set.
	 */
	public static File getTmpFile(String fileName) {
		String tmpFileName = Util.encodeHexEscape(fileName, '_') + "_" + Util.random() + ".tmp";
		String tmpFilePath = tmpDirPath + File.separator + tmpFileName;
		return new File(tmpFilePath);
	}

	/**
	 * Skipped once shutdown has begun or when ProxyManager has no configuration; otherwise the
	 * transfer and relay pools are created, minimums defaulting to 1, before ProxyManager and
	 * RelayControllerManager are initialized.
	 */
	protected static void initProxyServer() throws IOException {
		if (Statics.shutdown) {
			return;
		}
		if (ProxyManager.getProxyConfig() == null) {
			return;
		}
		int minTran2 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS2");
		if (minTran2 == 0) {
			minTran2 = 1;
		}
		Statics.transfers = new AsynchroTaskManager(10000, 10000, minTran2);
		int minTran3 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS3");
		if (minTran3 == 0) {
			minTran3 = 1;
		}
		Statics.relays = new AsynchroTaskManager(10000, 10000, minTran3);
		ProxyManager.init();
		RelayControllerManager.init();
	}

	/**
	 * Produces <logsBase>/socket_YYYY-MM-DD[-NN]_print.log with zero-padded fields; sequenceNo 5
	 * adds "-05", while -1 leaves the sequence part out.
	 */
	public static String getLogFilePath(int year, int month, int day, int sequenceNo) {
		String yyyy = Util.formatNumber(year, 4);
		String mm = Util.formatNumber(month, 2);
		String dd = Util.formatNumber(day, 2);
		return logsBaseDirPath + File.separator + DEFAULT_LOG_NAME_PREFIX + yyyy + "-" + mm + "-" + dd + (sequenceNo > -1 ? "-" + Util.formatNumber(sequenceNo, 2) : "") + "_" + PRINT_LOG_FILE_NAME;
	}

	/**
	 * Returns the config file's modification time, or 0 when it is missing or the lookup fails;
	 * updateConfig uses this as a version stamp.
	 */
	public static long getConfigLastModified() {
		try {
			File conf = new File(Statics.conf.getFilePath());
			if (conf.exists()) {
				return conf.lastModified();
			}
			return 0;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	public static DataSet newConfig() {
		return newConfig(null);
	}

	/**
	 * Reads a configuration under Statics.mutex. A null or empty path falls back to Statics.conf's
	 * file, and with no file at all the current Statics.conf object itself is returned. A missing
	 * file, one without SERVER_CONF VERSION, or any parse error yields null, which callers must
	 * handle.
	 */
	public static DataSet newConfig(String path) {
		synchronized (Statics.mutex) {
			try {
				if ((path == null || path.length() == 0) && Statics.conf != null) {
					path = Statics.conf.getFilePath();
				}
				if (path == null || path.length() == 0) {
					return Statics.conf;
				}
				File conf = new File(path);
				if (!conf.exists() || !conf.isFile()) {
					return null;
				}
				DataSet dataset = new DataSet();
				dataset.parse(path, Util.DEFAULT_ENCODING, true);
				// Unless LOG_LEVEL CHANGE_AVAILABLE is exactly "true", the print log level is
				// forced to 2 whatever the file says.
				if (!dataset.getString("LOG_LEVEL", "CHANGE_AVAILABLE").equals("true")) {
					dataset.setInteger("SERVER_CONF", "PRINT_LOG_LEVEL", 2);
				}
				if (dataset.getString("SERVER_CONF", "VERSION").length() <= 0) {
					return null;
				}
				// Every load recomputes BASE_DIRECTORY and DOCS_DIRECTORY from the file location,
				// overriding values stored in the file.
				setBasePath(dataset);
				// Local mode also pins the HTTP logic package, records the source path for later
				// reloads and rewrites, and turns all relay SSL flags off.
				if (dataset.getString("SERVER_CONF", "HOST").length() == 0) {
					dataset.setString("HTTP_CONF", "LOGIC_BASE_PATH", LOGIC_BASE_PATH);
					dataset.setFilePath(path);
					disableSSL(dataset);
				}
				return dataset;
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}

	public static void upgradeDownload(boolean rf) {
		boolean updated = false;
		try {
			System.out.print("Update check: START ");
			String documentRoot = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			String remoteHost = Statics.conf.getString("RELAY_CONF_01", "HOST");
			// The update port is derived from RELAY_CONF_01 PORT: 8080 gives 10100 + 80 = 10180,
			// then 12180.
			int remotePort = 10100 + Statics.conf.getInteger("RELAY_CONF_01", "PORT") % 100;
			remotePort += 2000;
			boolean useSSL = true;
			List str_list = new ArrayList();
			int connectTimeout = 20;
			int readTimeout = 20;
			Socket socket = null;
			BufferedInputStream bufferedInStream = null;
			BufferedOutputStream bufferedOutStream = null;
			File tmpFile = null;
			String signature = null;
			StringBuffer list_sb = new StringBuffer();
			try {
				socket = createSocket(remoteHost, remotePort, useSSL, connectTimeout, readTimeout);
				bufferedInStream = new BufferedInputStream(socket.getInputStream());
				bufferedOutStream = new BufferedOutputStream(socket.getOutputStream());
				// The query carries the one-letter OS type from getOsType; rf adds root=true.
				String requestPath = "/config/check?os_type=" + SocketManager.getOsType();
				if (rf) {
					requestPath = requestPath + "&root=true";
				}
				StringBuffer sb = new StringBuffer();
				sb.append("GET " + requestPath + " HTTP/1.1\r\n");
				sb.append("Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
				sb.append("Host: " + remoteHost + ":" + remotePort + "\r\n");
				sb.append("Connection: close\r\n");
				sb.append("\r\n");
				IOHandler.write(bufferedOutStream, sb.toString());
				String line = IOHandler.readLine(bufferedInStream);
				if (line == null) {
					throw new IOException("Connection closed");
				}
				// The status code is the second space-separated field; a status line without one
				// yields a non-200 code and aborts.
				String[] responseFields = Util.split(new String[Util.count(" ", line)], " ", line);
				int responseCode = Util.toInteger(responseFields.length > 1 ? responseFields[1] : "");
				if (responseCode != 200) {
					throw new IOException("Invalid responseCode: " + responseCode);
				}
				long contentLength = 0;
				String headerLine;
				// Headers are read up to the blank line; only content-length, matched in lowercase
				// with a ": " separator, is kept and everything else is ignored.
				while ((headerLine = IOHandler.readLine(bufferedInStream)) != null && headerLine.length() != 0) {
					int p = headerLine.indexOf(": ");
					if (p > -1) {
						String key = headerLine.substring(0, p).toLowerCase();
						String value = headerLine.substring(p + 2);
						if (key.equals("content-length")) {
							contentLength = Util.toLong(value);
						}
					}
				}
				// Without a positive Content-Length nothing is read or saved, no signature is
				// found, and the check further down throws.
				if (contentLength > 0) {
					long total = 0;
					int ch;
					while ((ch = bufferedInStream.read()) != -1) {
						list_sb.append((char) ch);
						total++;
						if (total == contentLength) {
							break;
						}
					}
					// Each received byte was stored as one char, so the ISO-8859-1 round trip
					// restores the exact bytes for line splitting.
					ByteArrayInputStream bis = new ByteArrayInputStream(list_sb.toString().getBytes("ISO8859_1"));
					// list_sb is refilled with the non-empty, non-signature lines, each ending in
					// CRLF, plus a final CRLF, the same layout createDocumentList produces; this
					// rebuilt text is what the signature is checked against.
					list_sb.delete(0, list_sb.length());
					String listLine;
					while ((listLine = IOHandler.readLine(bis)) != null) {
						if (listLine.length() == 0) {
							continue;
						}
						// A line starting with /root/signature supplies the signature as its
						// second space-separated field and is kept out of both the signed text and
						// the entry list.
						if (listLine.startsWith("/root/signature")) {
							signature = listLine.split(" ")[1];
							continue;
						}
						list_sb.append(listLine + "\r\n");
						str_list.add(listLine);
					}
					list_sb.append("\r\n");
					String to = documentRoot + File.separator + "upgrade" + ".list";
					File file = new File(to);
					File dir = file.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// "upgrade.list" + ".tmp" + 1 gives upgrade.list.tmp1.
					tmpFile = new File(to + ".tmp" + 1);
					File oldFile = new File(to + ".old");
					// The previous list is moved to .old first; if the new one cannot take its
					// name, the old one is restored and the download fails.
					if (file.exists()) {
						if (oldFile.exists()) {
							oldFile.delete();
						}
						if (!file.renameTo(oldFile)) {
							throw new IOException("could not rename " + file);
						}
					}
					IOHandler.outputTextFile(list_sb.toString(), tmpFile.getPath());
					if (!tmpFile.renameTo(file)) {
						if (oldFile.exists()) {
							oldFile.renameTo(file);
						}
						throw new IOException("could not rename " + file);
					}
					if (oldFile.exists()) {
						oldFile.delete();
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				try {
					if (bufferedInStream != null) {
						bufferedInStream.close();
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				try {
					if (bufferedOutStream != null) {
						bufferedOutStream.close();
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				// The staging file still exists here only when the rename into place did not
				// happen, and then it is removed.
				if (tmpFile != null && tmpFile.exists()) {
					tmpFile.delete();
				}
			}
			// The signature is checked after the list has been written and the connection closed;
			// a missing or failing signature throws to the outer catch before any file is
			// downloaded.
			if (signature == null || signature.length() == 0) {
				throw new IOException("Document list signature not found");
			}
			if (!Crypto.verify(Util.toText(signature), relayCertificatePublicKey, list_sb.toString(), 1025)) {
				throw new IOException("Document list signature could't verify");
			}
			for (int i = 0; i < str_list.size(); i++) {
				// Each entry is "path size timestamp hash" with the timestamp in seconds; a line
				// with fewer than four fields throws and ends the whole download.
				String[] temp = ((String) str_list.get(i)).split(" ");
				String path = temp[0];
				long size = Util.toLong(temp[1]);
				long timestamp = Util.toLong(temp[2]);
				String hash = temp[3];
				File file = new File(documentRoot + path);
				File tmp_file = new File(file.getPath() + ".tmp" + 1);
				File dir = file.getParentFile();
				String dirName = dir.getName();
				boolean isOutdated;
				// Entries under lib or bin go two levels up to the install's own lib or bin,
				// entries under root go to the install base, and all others stay under the
				// documents directory: /lib/a.jar becomes <docs>/lib/../../lib/a.jar, that is
				// <base>/lib/a.jar.
				if (!dirName.equals("lib") && !dirName.equals("bin")) {
					if (dirName.equals("root")) {
						File new_file = new File(dir.getPath() + File.separator + ".." + File.separator + ".." + File.separator + file.getName());
						file = new File(new_file.getCanonicalPath());
						tmp_file = new File(file.getPath() + ".tmp" + 1);
						// A file is outdated when missing, of another size, or older in whole
						// seconds than the listed timestamp: a local time of 1000500 ms counts as
						// 1000 s and is outdated against a listed 1001.
						isOutdated = !file.exists() || file.length() != size || (file.lastModified() / 1000) < timestamp;
					} else {
						isOutdated = !file.exists() || file.length() != size || (file.lastModified() / 1000) < timestamp;
					}
				} else {
					File new_file = new File(dir.getPath() + File.separator + ".." + File.separator + ".." + File.separator + dirName + File.separator + file.getName());
					file = new File(new_file.getCanonicalPath());
					tmp_file = new File(file.getPath() + ".tmp" + 1);
					isOutdated = !file.exists() || file.length() != size || (file.lastModified() / 1000) < timestamp;
				}
				if (isOutdated) {
					System.out.print('.');
					OutputStream outputStream = null;
					try {
						// Each file uses a fresh connection because every request asks the server
						// to close it; the socket and stream variables from the list request are
						// reused.
						socket = createSocket(remoteHost, remotePort, useSSL, connectTimeout, readTimeout);
						bufferedInStream = new BufferedInputStream(socket.getInputStream());
						bufferedOutStream = new BufferedOutputStream(socket.getOutputStream());
						StringBuffer sb = new StringBuffer();
						sb.append("GET " + path + " HTTP/1.1\r\n");
						sb.append("Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						sb.append("Host: " + remoteHost + ":" + remotePort + "\r\n");
						sb.append("Connection: close\r\n");
						sb.append("\r\n");
						IOHandler.write(bufferedOutStream, sb.toString());
						String line = IOHandler.readLine(bufferedInStream);
						if (line == null) {
							throw new IOException("Connection closed");
						}
						int responseCode = Util.toInteger(Util.split(new String[Util.count(" ", line)], " ", line)[1]);
						if (responseCode != 200) {
							throw new IOException("Invalid responseCode: " + responseCode);
						}
						long contentLength = 0;
						String headerLine;
						while ((headerLine = IOHandler.readLine(bufferedInStream)) != null && headerLine.length() != 0) {
							int p = headerLine.indexOf(": ");
							if (p > -1) {
								String key = headerLine.substring(0, p).toLowerCase();
								String value = headerLine.substring(p + 2);
								if (key.equals("content-length")) {
									contentLength = Util.toLong(value);
								}
							}
						}
						if (contentLength > 0) {
							File fileDir = file.getParentFile();
							if (!fileDir.exists()) {
								fileDir.mkdirs();
							}
							if (tmp_file.exists()) {
								tmp_file.delete();
							}
							outputStream = new BufferedOutputStream(new FileOutputStream(tmp_file));
							long count = 0;
							int ch;
							while ((ch = bufferedInStream.read()) != -1) {
								outputStream.write(ch);
								count++;
								if (count == contentLength) {
									break;
								}
							}
							outputStream.flush();
							outputStream.close();
							// The saved copy must match the listed size exactly, and the hex
							// SHA-256 of its contents must equal the listed hash; either mismatch
							// throws and the catch removes the copy.
							if (size != tmp_file.length()) {
								throw new IOException("could not save " + file);
							}
							String hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(tmp_file.getPath())));
							if (!hash.equals(hashStr)) {
								throw new IOException("hash unmatch " + file);
							}
							// Giving the copy the listed timestamp means that once upgradeCheck
							// renames it into place, the comparison above no longer finds it
							// outdated.
							tmp_file.setLastModified(timestamp * 1000);
							updated = true;
							System.out.println("#Update1: " + tmp_file);
						}
					} catch (IOException e) {
						// Any failure deletes the partial copy and is rethrown, ending the whole
						// download; copies finished for earlier entries stay, and conf/upgrade is
						// left as it was.
						if (tmp_file != null && tmp_file.exists()) {
							tmp_file.delete();
						}
						throw e;
					} catch (Exception e) {
						if (tmp_file != null && tmp_file.exists()) {
							tmp_file.delete();
						}
						throw new IOException(e);
					} finally {
						try {
							if (outputStream != null) {
								outputStream.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (bufferedInStream != null) {
								bufferedInStream.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (bufferedOutStream != null) {
								bufferedOutStream.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// conf/upgrade holds "true" when at least one copy was staged and is deleted
			// otherwise; upgradeCheck deletes it again once every staged copy is in place.
			String path = documentRoot + File.separator + ".." + File.separator + "conf" + File.separator + "upgrade";
			File file = new File(path);
			if (updated) {
				IOHandler.outputTextFile("true", file.getCanonicalPath());
			} else {
				file.delete();
			}
			System.out.println(" END");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			System.out.println(" ERROR " + e.getMessage());
		}
	}

	/**
	 * Derives a fixed timestamp from the version digits: "1.4.2_01" loses its dots and underscore
	 * to become 14201 seconds, so the result is 946684800000 + 14201000 = 946699001000 ms.
	 */
	public static long currentDocumentLastModified() {
		long lastModified = 946684800000L + (Util.toLong(Util.replace("_", "", Util.replace(".", "", CURRENT_APP_VERSION))) * 1000);
		return lastModified;
	}

	/**
	 * Builds the upgrade file list, one line per file as "/<dir>/<name> <size> <timestamp> <sha256
	 * hex>" ending in CRLF, plus a trailing blank line. Every timestamp is the version-derived
	 * value, not the file's own time. Hashes are cached in docs/hash/<dir>$<name> and reused only
	 * while the cache file's time equals that value, so a version change rehashes everything.
	 */
	public static String createDocumentList(String osType, boolean isRoot) throws IOException {
		long lastModified = currentDocumentLastModified() / 1000;
		String documentRoot = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
		List str_list = new ArrayList();
		// "w", "l" and "m" get the web files plus lib and bin; an empty type gets only lib and
		// bin; any other type, and isRoot with anything but these three letters, gets an empty
		// list.
		boolean lintRoot = osType.equals("w") || osType.equals("l") || osType.equals("m");
		boolean isEmpty = osType.equals("");
		String hashPath = documentRoot + File.separator + "hash";
		File hashDir = new File(hashPath);
		if (!hashDir.exists()) {
			hashDir.mkdirs();
		}
		if (lintRoot && !isRoot) {
			File cssDir = new File(documentRoot + File.separator + "css");
			String[] cssList = cssDir.list();
			if (cssList != null) {
				for (int i = 0; i < cssList.length; i++) {
					String fileName = cssList[i];
					if (fileName.endsWith(".css")) {
						File file = new File(cssDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "css$" + fileName);
						String hashStr;
						// A cache hit needs the hash file's modification time, in whole seconds,
						// to equal the version timestamp; otherwise the file is rehashed and the
						// cache rewritten with that time.
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/css/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
			File jsDir = new File(documentRoot + File.separator + "js");
			String[] jsList = jsDir.list();
			if (jsList != null) {
				for (int i = 0; i < jsList.length; i++) {
					String fileName = jsList[i];
					if (fileName.endsWith(".js")) {
						File file = new File(jsDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "js$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/js/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
			File imgDir = new File(documentRoot + File.separator + "img");
			String[] imgList = imgDir.list();
			if (imgList != null) {
				for (int i = 0; i < imgList.length; i++) {
					String fileName = imgList[i];
					if (fileName.endsWith(".png") || fileName.endsWith(".gif")) {
						File file = new File(imgDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "img$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/img/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
			File htmlDir = new File(documentRoot + File.separator + "html");
			String[] htmlList = htmlDir.list();
			if (htmlList != null) {
				for (int i = 0; i < htmlList.length; i++) {
					String fileName = htmlList[i];
					if (fileName.endsWith(".html")) {
						File file = new File(htmlDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "html$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/html/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
		}
		if ((lintRoot || isEmpty) && !isRoot) {
			File libDir = new File(documentRoot + File.separator + "lib");
			String[] libList = libDir.list();
			if (libList != null) {
				for (int i = 0; i < libList.length; i++) {
					String fileName = libList[i];
					if (fileName.endsWith(".jar") || fileName.endsWith(".txt")) {
						File file = new File(libDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "lib$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/lib/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
			File binDir = new File(documentRoot + File.separator + "bin");
			String[] binList = binDir.list();
			if (binList != null) {
				for (int i = 0; i < binList.length; i++) {
					String fileName = binList[i];
					if (fileName.endsWith(".bat") || fileName.endsWith(".sh") || fileName.endsWith(".vbs")) {
						File file = new File(binDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "bin$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/bin/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
		}
		if (lintRoot && isRoot) {
			File rootDir = new File(documentRoot + File.separator + "root");
			String[] rootList = rootDir.list();
			if (rootList != null) {
				for (int i = 0; i < rootList.length; i++) {
					String fileName = rootList[i];
					// Root scripts must end in .bat or .sh and carry the OS name in their
					// lowercase file name: "windows" for w, "linux" for l, "mac" for m.
					if ((fileName.endsWith(".bat") || fileName.endsWith(".sh")) && (osType.equals("w")
							? fileName.toLowerCase().contains("windows")
							: osType.equals("l") ? fileName.toLowerCase().contains("linux")
							: !osType.equals("m") || fileName.toLowerCase().contains("mac"))) {
						File file = new File(rootDir.getPath() + File.separator + fileName);
						long fileSize = file.length();
						File hashFile = new File(hashPath + File.separator + "root$" + fileName);
						String hashStr;
						if (hashFile.exists() && hashFile.lastModified() / 1000 == lastModified) {
							hashStr = IOHandler.inputTextFile(hashFile.getPath());
						} else {
							hashStr = Util.toHex(Encrypt.generateSha256(IOHandler.inputTextFile(file.getPath())));
							IOHandler.outputTextFile(hashStr, hashFile.getPath());
							hashFile.setLastModified(lastModified * 1000);
						}
						str_list.add("/root/" + fileName + " " + fileSize + " " + lastModified + " " + hashStr);
					}
				}
			}
		}
		// The CRLF after the entries matches the text that upgradeDownload rebuilds before
		// checking the signature.
		StringBuffer fl_sb = new StringBuffer();
		for (int i = 0; i < str_list.size(); i++) {
			fl_sb.append(((String) str_list.get(i)) + "\r\n");
		}
		fl_sb.append("\r\n");
		return fl_sb.toString();
	}

	/**
	 * The base directory is the parent of the config file's directory: /opt/app/conf/x.conf gives
	 * base /opt/app and documents /opt/app/docs.
	 */
	private static void setBasePath(DataSet conf) throws Exception {
		String configPath = conf.getFilePath();
		File confDir = new File(configPath).getAbsoluteFile().getParentFile();
		File baseDir = confDir.getParentFile();
		String canonicalPath = baseDir.getCanonicalPath();
		conf.setString("SERVER_CONF", "BASE_DIRECTORY", canonicalPath);
		conf.setString("HTTP_CONF", "DOCS_DIRECTORY", canonicalPath + File.separator + "docs");
	}

	/**
	 * Passes the file's current modification time, so the write proceeds unless that time is 0 or
	 * the file changes between the two reads.
	 */
	public static boolean updateConfig(DataSet conf) {
		boolean updateConfig;
		synchronized (Statics.mutex) {
			updateConfig = updateConfig(conf, getConfigLastModified());
		}
		return updateConfig;
	}

	/**
	 * Writes conf only if the file's modification time still equals last_modified, an optimistic
	 * check against concurrent edits. No config path returns true without writing; a changed or
	 * missing file, or a null conf, returns false. The text goes to a temporary file, is swapped
	 * in by rename, and Statics.conf is reloaded; write failures and failed renames remove the
	 * temporary file.
	 */
	public static boolean updateConfig(DataSet conf, long last_modified) {
		synchronized (Statics.mutex) {
			boolean modified = false;
			try {
				String configPath = Statics.conf.getFilePath();
				if (configPath != null) {
					File file = new File(configPath);
					long last_modified2 = file.lastModified();
					if (last_modified2 != 0 && last_modified2 == last_modified) {
						if (conf == null) {
							return false;
						}
						// Both temporary names sit in the .tmp directory, so the swap below moves
						// files between that directory and the configuration directory.
						File tmpFile = getTmpFile(file.getName() + ".tmp");
						File oldFile = getTmpFile(file.getName() + ".old");
						try {
							// Host mode writes the DataSet to the temporary file as given; local
							// mode first stamps VERSION with the current version and writes the
							// serialized text.
							if (Statics.conf.getString("SERVER_CONF", "HOST").length() > 0) {
								conf.write(tmpFile.getPath(), Util.DEFAULT_ENCODING, true);
								modified = true;
								if (Statics.logger != null) {
									Statics.logger.printNotice("SocketManager.updateConfig: successful");
								}
							} else {
								conf.setString("SERVER_CONF", "VERSION", CURRENT_APP_VERSION + versionSub);
								if (Statics.stdout) {
									ByteArrayOutputStream bo = new ByteArrayOutputStream();
									conf.write(bo, Util.DEFAULT_ENCODING, true);
									String confText = bo.toString("ISO8859_1");
									System.out.println("SocketManager.updateConfig: \r\n" + confText);
								}
								// The DataSet is serialized to bytes and handed on as ISO-8859-1
								// text, one char per byte, for IOHandler.outputTextFile.
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								conf.write(bo, Util.DEFAULT_ENCODING, true);
								IOHandler.outputTextFile(bo.toString("ISO8859_1"), tmpFile.getPath());
								modified = true;
								if (Statics.logger != null) {
									Statics.logger.printNotice("SocketManager.updateConfig: successful");
								}
							}
						} catch (Exception ex) {
							if (Statics.stdout) {
								ex.printStackTrace();
							}
							tmpFile.delete();
							return false;
						}
						// swap the written temporary file in place of the configuration file
						if (modified) {
							if (file.renameTo(oldFile)) {
								if (tmpFile.renameTo(file)) {
									if (oldFile.exists()) {
										oldFile.delete();
									}
									// Reloading right away keeps Statics.conf, relayInfoList and
									// the config server in step with the file just written.
									checkConfig(true);
								} else {
									// If the new file cannot take the original name, the original
									// is moved back from .old and the result is false.
									if (oldFile.exists()) {
										oldFile.renameTo(file);
									}
									tmpFile.delete();
									modified = false;
								}
							} else {
								tmpFile.delete();
								modified = false;
							}
						} else {
							tmpFile.delete();
						}
						return modified;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
				if (Statics.logger != null) {
					Statics.logger.printError("SocketManager.updateConfig: " + e);
				}
				return modified;
			}
		}
	}

	/**
	 * Sets every non-empty SSL, SSL_01 or SSL_02 entry in any RELAY_CONF_ section to "false";
	 * empty entries stay empty. newConfig applies this on each local-mode load, so a later
	 * updateConfig writes the false values back to disk.
	 */
	private static void disableSSL(DataSet conf) {
		for (int i = 0; i < conf.getSize(); i++) {
			String header = conf.getHeader(i);
			String name = conf.getName(i);
			if (conf.getString(i).length() != 0) {
				if (!header.startsWith("RELAY_CONF_")) {
					continue;
				} else if (name.equals("SSL") || name.equals("SSL_01") || name.equals("SSL_02")) {
					conf.setString(header, name, "false");
				}
			}
		}
	}

	/**
	 * Blanks every listed key of RELAY_CONF_<recv_no> in a fresh copy of the file and writes it
	 * through updateConfig; keys become empty strings rather than being removed. Any exception,
	 * including a null from newConfig, is logged and gives false.
	 */
	public static boolean deleteRecvConfig(String recv_no) {
		boolean updateConfig;
		boolean updated = false;
		try {
			synchronized (Statics.mutex) {
				DataSet newConf = newConfig();
				newConf.setString("RELAY_CONF_" + recv_no, "PHRASE", "");
				newConf.setString("RELAY_CONF_" + recv_no, "HOST", "");
				newConf.setString("RELAY_CONF_" + recv_no, "PORT", "");
				newConf.setString("RELAY_CONF_" + recv_no, "SSL", "");
				newConf.setString("RELAY_CONF_" + recv_no, "RELAY_NO", "");
				newConf.setString("RELAY_CONF_" + recv_no, "AUTHORIZED_KEYWORD", "");
				newConf.setString("RELAY_CONF_" + recv_no, "VERSION", "");
				newConf.setString("RELAY_CONF_" + recv_no, "NAME", "");
				newConf.setString("RELAY_CONF_" + recv_no, "STATUS", "");
				newConf.setString("RELAY_CONF_" + recv_no, "SETTING", "");
				newConf.setString("RELAY_CONF_" + recv_no, "LAST_CONN", "");
				newConf.setString("RELAY_CONF_" + recv_no, "CUSTOM", "");
				newConf.setString("RELAY_CONF_" + recv_no, "PHRASE_01", "");
				newConf.setString("RELAY_CONF_" + recv_no, "HOST_01", "");
				newConf.setString("RELAY_CONF_" + recv_no, "PORT_01", "");
				newConf.setString("RELAY_CONF_" + recv_no, "SSL_01", "");
				newConf.setString("RELAY_CONF_" + recv_no, "AUTHORIZED_KEYWORD_01", "");
				newConf.setString("RELAY_CONF_" + recv_no, "PHRASE_02", "");
				newConf.setString("RELAY_CONF_" + recv_no, "HOST_02", "");
				newConf.setString("RELAY_CONF_" + recv_no, "PORT_02", "");
				newConf.setString("RELAY_CONF_" + recv_no, "SSL_02", "");
				newConf.setString("RELAY_CONF_" + recv_no, "AUTHORIZED_KEYWORD_02", "");
				updateConfig = updateConfig(newConf);
			}
			return updateConfig;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			Statics.logger.printError("SocketManager.deleteRecvConfig: " + e);
			return updated;
		}
	}

	/**
	 * Reloads when the current DataSet reports updated() or force is set. A failed load, which
	 * newConfig returns as null, keeps the old configuration; a good one rebuilds relayInfoList,
	 * replaces Statics.conf and is handed to the config server.
	 */
	private static void checkConfig(boolean force) {
		synchronized (Statics.mutex) {
			try {
				if (Statics.conf.updated() || force) {
					DataSet conf = newConfig();
					if (conf != null) {
						conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
						initRelayInfoList(conf);
						Statics.conf = conf;
						if (configServer != null) {
							configServer.setServerConfig(conf);
						}
					}
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Groups entries as they are visited: a new DataSet starts whenever the suffix differs from
	 * the previous RELAY_CONF_ entry, so a section split into two runs by another relay section
	 * keeps only the later run in the map.
	 */
	protected static void initRelayInfoList(DataSet conf) {
		synchronized (relayInfoList) {
			relayInfoList.clear();
			DataSet relay_conf = null;
			String before_relay_no = "";
			for (int i = 0; i < conf.getSize(); i++) {
				String header = conf.getHeader(i);
				if (header.startsWith("RELAY_CONF_")) {
					String relay_no = header.substring("RELAY_CONF_".length(), header.length());
					if (!before_relay_no.equals(relay_no)) {
						relay_conf = new DataSet();
						relayInfoList.put(relay_no, relay_conf);
					}
					relay_conf.setString(conf.getName(i), conf.getString(i));
					before_relay_no = relay_no;
				}
			}
		}
	}

	/**
	 * The number is zero-padded to two digits, so 1 looks up "01"; null when absent.
	 */
	public static DataSet getRelayInfo(int no) {
		synchronized (relayInfoList) {
			String relay_no = Util.formatNumber(no, 2);
			if (relayInfoList.get(relay_no) != null) {
				return (DataSet) relayInfoList.get(relay_no);
			}
			return null;
		}
	}

	public static DataSet getRelayInfo(String relay_no) {
		synchronized (relayInfoList) {
			if (relayInfoList.get(relay_no) != null) {
				return (DataSet) relayInfoList.get(relay_no);
			}
			return null;
		}
	}

	/**
	 * Scans Statics.conf for RELAY_CONF_ sections that have a HOST entry and a number
	 * Util.toInteger reads as non-zero, and writes authorized_keyword into this_conf for each
	 * whose PHRASE equals phrase; several sections can match. Statics.conf itself is not changed.
	 */
	public static void setAuthorizedKeywordSend(DataSet this_conf, String phrase, String authorized_keyword) {
		for (int i = 0; i < Statics.conf.getSize(); i++) {
			String header = Statics.conf.getHeader(i);
			String name = Statics.conf.getName(i);
			if (header.startsWith("RELAY_CONF_") && name.equals("HOST")) {
				String relay_no = header.substring("RELAY_CONF_".length(), header.length());
				if (Util.toInteger(relay_no) != 0) {
					String relayPhrase = Statics.conf.getString(header, "PHRASE");
					if (phrase.equals(relayPhrase)) {
						this_conf.setString("RELAY_CONF_" + relay_no, "AUTHORIZED_KEYWORD", authorized_keyword);
					}
				}
			}
		}
	}

	/**
	 * Only sections whose number contains '$' are considered; PHRASE_01 is tried before PHRASE_02,
	 * so when both match only AUTHORIZED_KEYWORD_01 is set.
	 */
	public static void setAuthorizedKeywordRecv(DataSet this_conf, String phrase, String authorized_keyword) {
		for (int i = 0; i < Statics.conf.getSize(); i++) {
			String header = Statics.conf.getHeader(i);
			String name = Statics.conf.getName(i);
			if (header.startsWith("RELAY_CONF_") && name.equals("HOST")) {
				String relay_no = header.substring("RELAY_CONF_".length(), header.length());
				if (relay_no.contains("$")) {
					String phrase_01 = Statics.conf.getString(header, "PHRASE_01");
					if (phrase.equals(phrase_01)) {
						this_conf.setString("RELAY_CONF_" + relay_no, "AUTHORIZED_KEYWORD_01", authorized_keyword);
					} else {
						String phrase_02 = Statics.conf.getString(header, "PHRASE_02");
						if (phrase.equals(phrase_02)) {
							this_conf.setString("RELAY_CONF_" + relay_no, "AUTHORIZED_KEYWORD_02", authorized_keyword);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns one DataSet per distinct '$' section of Statics.conf in first-seen order, each with
	 * RECV_ID set to the section suffix and, unless isLoadRecvIdOnly, all that section's entries.
	 * Lookup is linear over the list built so far; an error returns what was collected.
	 */
	public static List getRecvRelayInfoList(boolean isLoadRecvIdOnly) {
		List list = new ArrayList();
		try {
			synchronized (relayInfoList) {
				for (int i = 0; i < Statics.conf.getSize(); i++) {
					String header = Statics.conf.getHeader(i);
					String name = Statics.conf.getName(i);
					String value = Statics.conf.getString(i);
					if (header.startsWith("RELAY_CONF_")) {
						String recv_id = header.substring("RELAY_CONF_".length(), header.length());
						if (recv_id.indexOf("$") != -1) {
							DataSet dataSet = null;
							int j = 0;
							while (true) {
								if (j >= list.size()) {
									break;
								} else if (((DataSet) list.get(j)).getString("RECV_ID").equals(recv_id)) {
									dataSet = (DataSet) list.get(j);
									break;
								} else {
									j++;
								}
							}
							if (dataSet == null) {
								dataSet = new DataSet();
								dataSet.setString("RECV_ID", recv_id);
								list.add(dataSet);
							}
							if (!isLoadRecvIdOnly) {
								dataSet.setString(name, value);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns the numeric value of the first relayInfoList key whose HOST and PORT both match, or
	 * -1. The map is a HashMap, so with duplicates which matching key wins is not fixed.
	 */
	public static int getRelayNo(String host, int port) {
		int s;
		String relay_no;
		synchronized (relayInfoList) {
			Iterator it = relayInfoList.keySet().iterator();
			String s_host;
			int s_port;
			do {
				if (!it.hasNext()) {
					return -1;
				}
				relay_no = (String) it.next();
				DataSet dataSet = (DataSet) relayInfoList.get(relay_no);
				s_host = dataSet.getString("HOST");
				s_port = dataSet.getInteger("PORT");
				s = Util.toInteger(relay_no);
			} while (!host.equals(s_host) || port != s_port);
			return s;
		}
	}

	/**
	 * Same search on HOST alone.
	 */
	public static int getRelayNo(String host) {
		int s;
		String relay_no;
		synchronized (relayInfoList) {
			Iterator it = relayInfoList.keySet().iterator();
			String s_host;
			do {
				if (!it.hasNext()) {
					return -1;
				}
				relay_no = (String) it.next();
				DataSet dataSet = (DataSet) relayInfoList.get(relay_no);
				s_host = dataSet.getString("HOST");
				s = Util.toInteger(relay_no);
			} while (!host.equals(s_host));
			return s;
		}
	}

	public static int getEmptyRelayNo() {
		synchronized (Statics.mutex) {
			for (int i = 0; i < 2; i++) {
				int relay_no = i + 1;
				String no = Util.formatNumber(relay_no, 2);
				String host = Statics.conf.getString("RELAY_CONF_" + no, "HOST");
				if (host.length() <= 0 || host.equals("0.0.0.0")) {
					return relay_no;
				}
			}
			return -1;
		}
	}

	/**
	 * AVAILABLE holds the millisecond time a relay was last marked unavailable, 0 or absent
	 * meaning available. Marking available clears it and logs; marking unavailable sets it when
	 * unset or older than 10 s, so a relay marked at t is left alone at t+5 s and refreshed at
	 * t+12 s, with the error logged only on the first transition.
	 */
	public static void changeAvailableRelayHost(int relay_no, boolean isAvailable) {
		synchronized (Statics.mutex) {
			try {
				String no = Util.formatNumber(relay_no, 2);
				String host = Statics.conf.getString("RELAY_CONF_" + no, "HOST");
				int port = Statics.conf.getInteger("RELAY_CONF_" + no, "PORT");
				long available = Statics.conf.getLong("RELAY_CONF_" + no, "AVAILABLE");
				if (isAvailable) {
					if (available > 0) {
						Statics.conf.setObject("RELAY_CONF_" + no, "AVAILABLE", null);
						Statics.logger.printNotice("SocketManager.changeAvailableRelayHost: change relay host status available [" + relay_no + "] " + host);
					}
				} else if (available == 0 || System.currentTimeMillis() - available > 10000) {
					long currentTimeMillis = System.currentTimeMillis();
					Statics.conf.setLong("RELAY_CONF_" + no, "AVAILABLE", currentTimeMillis);
					if (available == 0) {
						Statics.logger.printError("SocketManager.changeAvailableRelayHost: change relay host status unavailable [" + relay_no + "] " + host);
					}
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
		}
	}

	public static int getMaxSendConn() {
		return Statics.conf.getInteger("SERVER_CONF", "MAX_SEND_CONN");
	}

	public static int getMaxRecvConn() {
		return Statics.conf.getInteger("SERVER_CONF", "MAX_RECV_CONN");
	}

	/**
	 * getSystemStatus returns an empty string when the pool summary equals this saved text, so
	 * unchanged summaries are not repeated in the status log.
	 */
	private static String previousState = "";

	public static String getSystemStatus() {
		String state = "";
		try {
			String port = Statics.conf.getString("SERVER_CONF", "PORT");
			if (port.length() > 0) {
				port = "[state:" + port + "] ";
			}
			if (Statics.servers != null) {
				state += port + "ActiveServerThreads: " + Statics.servers + "\r\n";
			}
			if (Statics.configs != null) {
				state += port + "ActiveConfigThreads: " + Statics.configs + "\r\n";
			}
			if (Statics.transfers != null) {
				state += port + "ActiveTranferThreads: " + Statics.transfers + "\r\n";
			}
			if (Statics.relays != null) {
				state += port + "ActiveRelaysThreads: " + Statics.relays + "\r\n";
			}
			if (Statics.sockets != null) {
				state += port + "ActiveSocketThreads: " + Statics.sockets + "\r\n";
			}
			if (state.equals(previousState)) {
				return "";
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		previousState = state;
		return state;
	}

	/**
	 * Set by ServerStatusChecker in local mode to the relay socket count and printed in each
	 * status log entry.
	 */
	public static String socketInfo = "";

	/**
	 * Logs memory figures, socketInfo and any changed pool summary as one notice, prefixed by
	 * "[state:<port>] " when SERVER_CONF PORT is set.
	 */
	public static void printStatusLog() {
		try {
			String prefix = Statics.conf.getString("SERVER_CONF", "PORT");
			if (prefix.length() > 0) {
				prefix = "[state:" + prefix + "] ";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n" + prefix);
			sb.append("FreeMemory: " + Runtime.getRuntime().freeMemory() + " ");
			sb.append("TotalMemory: " + Runtime.getRuntime().totalMemory() + " ");
			sb.append("SocketInfo: " + socketInfo + "\r\n");
			sb.append(getSystemStatus());
			Statics.logger.printNotice(sb.toString());
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Host mode returns an empty string and leaves the stored nonce as it is. Otherwise a new
	 * nonce of four 9-wide formatted random numbers is kept in the field and written to
	 * nonce_config beside the config file; a write failure is only printed, and the new value is
	 * returned anyway.
	 */
	public static String updateNonceConfig() {
		if (Statics.conf.getString("SERVER_CONF", "HOST").length() > 0) {
			return "";
		}
		nonceConfig = Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9);
		try {
			File conf = new File(Statics.conf.getFilePath());
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "nonce_config";
			IOHandler.outputTextFile(nonceConfig, path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return nonceConfig;
	}

	/**
	 * Creates the nonce file when it is missing, then loads the field from it, so the same nonce
	 * survives restarts until updateNonceConfig replaces it.
	 */
	public static void restoreNonceConfig() {
		try {
			File conf = new File(Statics.conf.getFilePath());
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "nonce_config";
			File file = new File(path);
			if (!file.exists()) {
				updateNonceConfig();
			}
			nonceConfig = IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads nonce_config next to the given config file without touching the field; empty string
	 * when missing or unreadable.
	 */
	public static String getNonceConfig(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "nonce_config";
			File file = new File(path);
			if (!file.exists()) {
				return "";
			}
			return IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return "";
		}
	}

	/**
	 * The agreement marker is an empty file in the config directory; the newid command refuses to
	 * register while it exists.
	 */
	public static void createAgreementFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "agreement";
			new File(path).createNewFile();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Errors count as present, which makes newid print NG rather than register.
	 */
	public static boolean existsAgreementFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "agreement";
			return new File(path).exists();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Writes the given text, or an empty string for null, to the startup flag beside the config
	 * file; initConfig passes "true" or the existing content.
	 */
	public static void createStartupFlag(String confPath, String pid) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "startup";
			IOHandler.outputTextFile(pid != null ? pid : "", path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null means no flag file or a read error; initConfig treats that like empty content.
	 */
	public static String getStartupFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "startup";
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			return IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Reads <config dir>/../logs/launcher and converts it from Util.DEFAULT_ENCODING; null when
	 * absent or unreadable.
	 */
	public static String getLauncherLog(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + ".." + File.separator + "logs" + File.separator + "launcher";
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			return Util.toUNICODE(IOHandler.inputTextFile(path), Util.DEFAULT_ENCODING);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Removed by shutdown, so the flag exists only between initConfig and shutdown.
	 */
	public static void deleteStartupFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "startup";
			new File(path).delete();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created by shutdown(true) and removed by initConfig at the next start.
	 */
	public static void createShutdownFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "shutdown";
			new File(path).createNewFile();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Errors count as no flag.
	 */
	public static boolean existsShutdownFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "shutdown";
			return new File(path).exists();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public static void deleteShutdownFlag(String confPath) {
		try {
			File conf = new File(confPath);
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "shutdown";
			new File(path).delete();
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deleted once during local-mode initialization.
	 */
	public static void deleteRemoteConfigOld() {
		try {
			File conf = new File(Statics.conf.getFilePath());
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "remote_config";
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null until restoreNonceConfig or updateNonceConfig has run.
	 */
	public static String getNonceConfig() {
		try {
			return nonceConfig;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return nonceConfig;
		}
	}

	/**
	 * Daemon thread that loops about once a minute until shutdown: it logs status, in local mode
	 * reloads or version-checks the configuration and records relay socket counts, always
	 * re-checks the config for changes, trims log files, and outside Android exits the process
	 * with code 104 when ConfigLogic.ping fails and console logging is off.
	 */
	protected static class ServerStatusChecker extends Thread {
		private int checkInterval = 60;

		public ServerStatusChecker() {
			setDaemon(true);
		}

		@Override // java.lang.Thread, java.lang.Runnable
		public void run() {
			while (!Statics.shutdown) {
				try {
					SocketManager.printStatusLog();
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				try {
					synchronized (SocketManager.serverStatusChecker) {
						// shutdown interrupts this timed wait; the exception is caught and the
						// loop condition then stops the thread.
						SocketManager.serverStatusChecker.wait(this.checkInterval * 1000);
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				try {
					if (Statics.conf.getString("SERVER_CONF", "HOST").length() <= 0) {
						long now = System.currentTimeMillis();
						// reload the configuration once an hour, otherwise only check the version
						if ((now - (now % ((long) (this.checkInterval * 1000)))) % 3600000 == 0) {
							synchronized (Statics.mutex) {
								SocketManager.updateConfig(SocketManager.newConfig());
								ProxyManager.updateProxyConfig(ProxyManager.newProxyConfig());
							}
						} else {
							SocketManager.versionUpdateCheck();
						}
						SocketManager.socketInfo = "relay=" + RelaySocketManager.countRelaySocketInfoList();
					}
					// Runs in both modes; without force this only picks up a DataSet that reports
					// itself updated.
					SocketManager.checkConfig(false);
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				try {
					if (SocketManager.logsBaseDirPath != null) {
						String[] list = new File(SocketManager.logsBaseDirPath).list();
						if (list != null && list.length > 0) {
							// Zero settings fall back to 1099511627776 bytes (2^40) in total, 4000
							// files, and 100 days, 8640000 s, before print logs expire.
							long maxLogTotal = Statics.conf.getLong("SERVER_CONF", "MAX_LOG_TOTAL");
							if (maxLogTotal == 0) {
								maxLogTotal = 1099511627776L;
							}
							int maxLogCount = Statics.conf.getInteger("SERVER_CONF", "MAX_LOG_COUNT");
							if (maxLogCount == 0) {
								maxLogCount = 4000;
							}
							int authKeyExpiresIn = Statics.conf.getInteger("SERVER_CONF", "AUTH_KEY_EXPIRES_IN");
							if (authKeyExpiresIn == 0) {
								authKeyExpiresIn = 100 * 86400;
							}
							long authKeyExpiresTime = System.currentTimeMillis() - (((long) authKeyExpiresIn) * 1000);
							// deleteLogFile keeps the first matches in this order and trims from
							// the end of the kept list, so the order from Util.sort decides which
							// files survive.
							String[] list2 = Util.sort(list, 1);
							// stdout and stderr logs are limited by count and size only; print
							// logs are also removed once older than the expiry time.
							SocketManager.deleteLogFile(list2, maxLogTotal, maxLogCount, SocketManager.STDOUT_FILE_NAME, false, 0);
							SocketManager.deleteLogFile(list2, maxLogTotal, maxLogCount, SocketManager.STDERR_FILE_NAME, false, 0);
							SocketManager.deleteLogFile(list2, maxLogTotal, maxLogCount, SocketManager.PRINT_LOG_FILE_NAME, false, authKeyExpiresTime);
						}
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				if (SocketManager.isAndroid()) {
					continue;
				} else {
					try {
						// A failed ping is logged with exit code 104; the process exits only when
						// console logging is off.
						if (!ConfigLogic.ping()) {
							Statics.logger.printError("SocketManager: " + Statics.error("exit " + SocketManager.RETURN_CODE_PORT_MONITORING_FAILURE));
							if (!Statics.stdout) {
								System.exit(SocketManager.RETURN_CODE_PORT_MONITORING_FAILURE);
							}
						}
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
					}
				}
			}
			SocketManager.serverStatusChecker = null;
		}
	}

	/**
	 * Polls once a second for up to 60 s until both daemon threads have cleared their static
	 * references; true when they have, false on timeout.
	 */
	public static boolean waitFor() {
		try {
			if (Statics.stdout) {
				System.out.println("SocketManager.waitFor: SocketManager START");
			}
			for (int i = 0; i < 60; i++) {
				if (SocketManager.serverStatusChecker == null && SocketManager.displayStatusMessage == null) {
					return true;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
			}
			if (Statics.stdout) {
				System.out.println("SocketManager.waitFor: SocketManager END");
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Keeps at most maxCount files whose names contain suffix and that are not older than
	 * expiresTime when it is positive; every other match is deleted, or with archive zipped into
	 * <logsBase>@/<yyyymmdd>/<name>.zip and deleted after a successful archive. The second pass
	 * then trims the kept list until its total size fits maxTotal.
	 */
	protected static void deleteLogFile(String[] fileNames, long maxTotal, int maxCount, String suffix, boolean archive, long expiresTime) {
		try {
			List list = new ArrayList();
			for (int i = 0; i < fileNames.length; i++) {
				String path = logsBaseDirPath + File.separator + fileNames[i];
				File file = new File(path);
				if (fileNames[i].indexOf(suffix) != -1) {
					// Once the kept list reaches maxCount, every later match is removed regardless
					// of age.
					if (list.size() != maxCount && (expiresTime <= 0 || file.lastModified() >= expiresTime)) {
						list.add(file);
					} else if (!archive) {
						file.delete();
					} else {
						boolean archived = false;
						try {
							String name = file.getName();
							int p = name.lastIndexOf(".");
							if (p != -1) {
								name = name.substring(0, p);
							}
							Statics.conf.getInteger("SERVER_CONF", "INDEX");
							String datePath = "";
							try {
								// The date folder comes from the text between the first and second
								// underscore: socket_yyyy-mm-dd_print.log gives yyyymmdd/. If
								// parsing throws, the first eight characters of Util.formatDate
								// for now are used.
								int p1 = name.indexOf("_");
								int p2 = name.indexOf("_", p1 + 1);
								if (p1 != -1 && p2 != -1) {
									String[] ymd = Util.split(new String[4], "-", name.substring(p1 + 1, p2));
									datePath = ymd[0] + ymd[1] + ymd[2] + File.separator;
								}
							} catch (Exception e) {
								datePath = Util.formatDate(System.currentTimeMillis()).substring(0, 8);
							}
							archived = IOHandler.archiveFile(logsBaseDirPath + "@" + File.separator + datePath + name + ".zip", file.getName(), path, 0L);
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						} finally {
							if (archived) {
								file.delete();
							}
						}
					}
				}
			}
			// drop the newest files while the total size exceeds the limit
			for (int i = 0; i < fileNames.length; i++) {
				// Each pass sums the kept files in order and, at the first file that would push
				// the total past maxTotal, removes the last kept file and ends the pass. With
				// maxTotal 100 and sizes 40, 40, 40 the third overflows and the last file is
				// deleted; the next pass finds 80 fitting and returns.
				long total = 0;
				boolean deleted = false;
				int j = 0;
				while (j < list.size()) {
					File file = (File) list.get(j);
					if (total + file.length() <= maxTotal) {
						total += file.length();
						j++;
						continue;
					}
					File last = (File) list.remove(list.size() - 1);
					if (!archive) {
						last.delete();
						deleted = true;
					} else {
						boolean archived = false;
						try {
							String canonicalPath = file.getCanonicalPath();
							String name = file.getName();
							int p = name.lastIndexOf(".");
							if (p != -1) {
								name = name.substring(0, p);
							}
							Statics.conf.getInteger("SERVER_CONF", "INDEX");
							String datePath = "";
							try {
								int p1 = name.indexOf("_");
								int p2 = name.indexOf("_", p1 + 1);
								if (p1 != -1 && p2 != -1) {
									String[] ymd = Util.split(new String[4], "-", name.substring(p1 + 1, p2));
									datePath = ymd[0] + ymd[1] + ymd[2] + File.separator;
								}
							} catch (Exception e) {
								datePath = Util.formatDate(System.currentTimeMillis()).substring(0, 8);
							}
							archived = IOHandler.archiveFile(logsBaseDirPath + "@" + File.separator + datePath + name + ".zip", file.getName(), canonicalPath, 0L);
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						} finally {
							if (archived) {
								file.delete();
							}
						}
					}
					break;
				}
				// A pass that deleted nothing ends the method; with archive set, deleted stays
				// false, so only one pass runs. The callers in this class pass archive false.
				if (!deleted) {
					return;
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shifts path to path.01, the old .01 to .02, and so on, parking each displaced file under a
	 * millisecond-suffixed name until its next slot is known. It stops at the first free slot, and
	 * at slot mx the displaced file is deleted. With mx 2 and path, .01 and .02 present: .01 = old
	 * path, .02 = old .01, old .02 gone.
	 */
	protected static void rotateFile(String path, int mx) {
		try {
			int i = 0;
			File p1 = new File(path);
			while (true) {
				i++;
				File p2 = new File(path + "." + Util.formatNumber(i, 2));
				File tmp = null;
				if (p2.exists()) {
					tmp = new File(path + "." + System.currentTimeMillis());
					p2.renameTo(tmp);
				}
				p1.renameTo(p2);
				if (tmp == null) {
					return;
				}
				if (i == mx) {
					tmp.delete();
					return;
				} else {
					p1 = tmp;
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds the shutdown port and loops until a client sends the SHUTDOWN word or shutdown()
	 * elsewhere closes the port; then it waits for each subsystem in turn, clears Statics.running
	 * and returns. A failure to bind is logged and rethrown.
	 */
	public static void listenShutdown() throws Exception {
		String host = Statics.conf.getString("SERVER_CONF", "SHUTDOWN_HOST");
		int port = Statics.conf.getInteger("SERVER_CONF", "SHUTDOWN_PORT");
		try {
			InetAddress bindAddress = null;
			// An empty SHUTDOWN_HOST leaves the address null, so the socket listens on all local
			// addresses with a backlog of 50.
			if (host != null && host.length() > 0) {
				bindAddress = InetAddress.getByName(host);
			}
			shutdownSocket = new ServerSocket(port, 50, bindAddress);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			if (Statics.logger != null) {
				Statics.logger.printError("SocketManager: startup failed " + Statics.error("failed " + e + " version:" + CURRENT_APP_VERSION));
			}
			throw e;
		}
		Statics.logger.printNotice("SocketManager: startup successful " + Statics.notice("startup successful version:" + CURRENT_APP_VERSION));
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		boolean doShutdown = false;
		while (true) {
			try {
				socket = shutdownSocket.accept();
				in = socket.getInputStream();
				out = socket.getOutputStream();
				// Exactly SHUTDOWN.length() bytes are read; any other text throws, is printed, and
				// the loop accepts the next connection.
				String streamCmd = IOHandler.readString(in, SHUTDOWN.length(), "ISO8859_1");
				if (!streamCmd.equals(SHUTDOWN)) {
					throw new IOException("invalid shutdown message. " + streamCmd);
				}
				// The echo tells stop that the request was accepted.
				IOHandler.write(out, SHUTDOWN);
				doShutdown = true;
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
				}
				if (Statics.stdout) {
					System.out.println("SocketManager.shutdown: doShutdown=" + doShutdown + " Statics.shutdown=" + Statics.shutdown + " shutdownSocket.isClosed=" + shutdownSocket.isClosed());
				}
				// The listening socket is closed before shutdown() runs, and shutdown() is skipped
				// when another path has already begun it.
				if (doShutdown) {
					try {
						if (shutdownSocket != null) {
							shutdownSocket.close();
						}
					} catch (Exception e) {
					}
					String tag = "SocketManager (listen shutdown port: " + port + ")";
					if (Statics.stdout) {
						System.out.println(tag + " stop.");
					}
					if (!Statics.shutdown) {
						shutdown();
					}
					System.out.print('.');
					ConfigLogic.waitFor();
					System.out.print('.');
					waitFor();
					System.out.print('.');
					ProxyManager.waitFor();
					System.out.print('.');
					RelayControllerManager.waitFor();
					System.out.print('.');
					RelaySocketManager.waitFor();
					System.out.println(" END");
					Statics.running = false;
					return;
				}
				// Ends the loop when shutdown() was called elsewhere: closing the socket made
				// accept throw, and the same waits run without calling shutdown again.
				if (Statics.shutdown && shutdownSocket.isClosed()) {
					String tag = "SocketManager (listen shutdown port: " + port + ")";
					if (Statics.stdout) {
						System.out.println(tag + " stop.");
					}
					System.out.print('.');
					ConfigLogic.waitFor();
					System.out.print('.');
					waitFor();
					System.out.print('.');
					ProxyManager.waitFor();
					System.out.print('.');
					RelayControllerManager.waitFor();
					System.out.print('.');
					RelaySocketManager.waitFor();
					System.out.println(" END");
					Statics.running = false;
					return;
				}
			}
		}
	}

	/**
	 * Writes the connection count on one line, then one row per relay socket. Sockets with a
	 * protocol are paired: the first is held back, and the next one with the same protocol, relay
	 * id and address, receiver id and destination is written on the same row ahead of it. IN and
	 * OUT show whole seconds since that side closed, or X while open; sockets without a protocol
	 * get a LAST age.
	 */
	public static void currentConnections(OutputStream out) throws IOException {
		List relaySocketConnList = RelaySocketManager.getRelaySocketConnList();
		String currentIpe = "";
		String currentProtocol = "";
		String currentEnd = "";
		IOHandler.write(out, "" + relaySocketConnList.size() + "\r\n");
		for (int i = 0; i < relaySocketConnList.size(); i++) {
			DataSet dataSet = (DataSet) relaySocketConnList.get(i);
			String socket_type = dataSet.getString("SOCKET_TYPE");
			String protocol = dataSet.getString("PROTOCOL");
			String relay_id = dataSet.getString("ID");
			String relay_host = dataSet.getString("HOST");
			int relay_port = dataSet.getInteger("PORT");
			String recv_id = dataSet.getString("RECV_ID");
			String dest_host = dataSet.getString("DEST_HOST");
			int dest_port = dataSet.getInteger("DEST_PORT");
			String pool = dataSet.getString("POOL");
			long inputClose = dataSet.getLong("INPUT_CLOSE");
			long outputClose = dataSet.getLong("OUTPUT_CLOSE");
			long lastModified = dataSet.getLong("LAST_MODIFIED");
			String ipe = protocol + "\t" + relay_id + "\t" + relay_host + ":" + relay_port + "\t" + recv_id + "\t" + dest_host + ":" + dest_port + "\t";
			if (protocol.length() > 0) {
				if (currentIpe.length() == 0) {
					currentProtocol = ipe;
					currentEnd = socket_type + "\tIN:" + (inputClose > 0 ? "" + ((System.currentTimeMillis() - inputClose) / 1000) : "X") + "\tOUT:" + (outputClose > 0 ? "" + ((System.currentTimeMillis() - outputClose) / 1000) : "X") + "\t";
					currentIpe = ipe;
				} else {
					String end;
					if (ipe.equals(currentIpe)) {
						// Same key: this socket's "<type>\tIN:3\tOUT:X\t" style end comes first
						// and the held end follows on one row.
						end = socket_type + "\tIN:" + (inputClose > 0 ? "" + ((System.currentTimeMillis() - inputClose) / 1000) : "X") + "\tOUT:" + (outputClose > 0 ? "" + ((System.currentTimeMillis() - outputClose) / 1000) : "X") + "\t" + currentEnd;
					} else {
						// A different key writes the held entry without a line break, so it shares
						// its text line with the row written next.
						IOHandler.write(out, "" + currentProtocol + "\t" + currentEnd);
						currentProtocol = ipe;
						end = socket_type + "\tIN:" + (inputClose > 0 ? "" + ((System.currentTimeMillis() - inputClose) / 1000) : "X") + "\tOUT:" + (outputClose > 0 ? "" + ((System.currentTimeMillis() - outputClose) / 1000) : "X") + "\t";
					}
					IOHandler.write(out, "" + currentProtocol + "\t" + end + "\r\n");
					currentIpe = "";
					currentProtocol = "";
					currentEnd = "";
				}
			} else {
				// A socket without a protocol also flushes any held entry, again without a line
				// break, before its own row; an empty type shows as "pool".
				if (currentProtocol.length() > 0) {
					IOHandler.write(out, "" + currentProtocol + "\t" + currentEnd);
				}
				if (socket_type.length() == 0) {
					socket_type = "pool";
				}
				String line = socket_type + "\t" + relay_id + "\t" + relay_host + ":" + relay_port + "\t\tLAST:" + (lastModified > 0 ? "" + ((System.currentTimeMillis() - lastModified) / 1000) : "-");
				IOHandler.write(out, "" + line + "\r\n");
				currentIpe = "";
				currentProtocol = "";
				currentEnd = "";
			}
		}
		// An entry still held at the end is written with its line break.
		if (currentProtocol.length() > 0) {
			IOHandler.write(out, "" + currentProtocol + "\t" + currentEnd + "\r\n");
		}
	}

	/**
	 * Polls the shutdown port of the configured process, up to timeout + 3 attempts with timeout
	 * defaulting to 60, printing a dot and sleeping 1 s after each failure. The first successful
	 * connect prints "startup successful" and returns; running out of attempts throws
	 * IOException("timeout").
	 */
	public static void check(String startupConfig, int timeout) throws Exception {
		try {
			if (startupConfig == null || startupConfig.length() == 0) {
				return;
			}
			DataSet conf = new DataSet();
			conf.parse(startupConfig, Util.DEFAULT_ENCODING, true);
			File baseDir = new File(startupConfig);
			if (conf.getString("SERVER_CONF", "BASE_DIRECTORY").length() == 0) {
				conf.setString("SERVER_CONF", "BASE_DIRECTORY", baseDir.getParentFile().getParent());
			}
			String host = conf.getString("SERVER_CONF", "SHUTDOWN_HOST");
			int port = conf.getInteger("SERVER_CONF", "SHUTDOWN_PORT");
			int shutdownTimeout = conf.getInteger("SERVER_CONF", "SHUTDOWN_TIMEOUT");
			if (timeout <= 0) {
				timeout = 60;
			}
			int retry = timeout + 3;
			for (int i = 0; i < retry; i++) {
				Socket socket = null;
				try {
					socket = SocketHandler.createSocket(host, port, shutdownTimeout);
					if (i > 0) {
						System.out.print(' ');
					}
					System.out.println("startup successful");
				} catch (Exception e) {
					System.out.print('.');
					Thread.sleep(1000);
					continue;
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				return;
			}
			throw new IOException("timeout");
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Sends SHUTDOWN to the running process and expects the same word back. Errors are printed,
	 * not thrown, and a message containing ConnectException becomes "not running". Statics.conf is
	 * replaced by the parsed file along the way.
	 */
	public static void stop(String startupConfig) throws Exception {
		Socket socket = null;
		try {
			if (startupConfig == null || startupConfig.length() == 0) {
				return;
			}
			DataSet conf = new DataSet();
			conf.parse(startupConfig, Util.DEFAULT_ENCODING, true);
			Statics.conf = conf;
			File baseDir = new File(startupConfig).getParentFile();
			if (conf.getString("SERVER_CONF", "BASE_DIRECTORY").length() == 0) {
				conf.setString("SERVER_CONF", "BASE_DIRECTORY", baseDir.getParent());
			}
			socket = SocketHandler.createSocket(conf.getString("SERVER_CONF", "SHUTDOWN_HOST"), conf.getInteger("SERVER_CONF", "SHUTDOWN_PORT"), conf.getInteger("SERVER_CONF", "SHUTDOWN_TIMEOUT"));
			IOHandler.write(socket.getOutputStream(), SHUTDOWN);
			String str = IOHandler.readString(socket.getInputStream(), SHUTDOWN.length(), "ISO8859_1");
			if (str == null || !str.equals(SHUTDOWN)) {
				throw new IOException("message unmatch. " + str);
			}
			System.out.println("shutdown successful");
		} catch (Exception ex) {
			String message = "" + ex;
			if (message.indexOf("ConnectException") != -1) {
				message = "not running";
			}
			System.out.println(message);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Every connection made here checks the server chain with checkServerTrusted through
	 * SSLTrustManager; SocketHandler's two further arguments are passed as null.
	 */
	public static Socket createSocket(String host, int port, boolean ssl, int connectTimeout, int readTimeout) throws IOException {
		return SocketHandler.createSocket(host, port, ssl, connectTimeout, readTimeout, new SSLTrustManager(), null, null);
	}

	/**
	 * Server chains are delegated to checkServerTrusted; getAcceptedIssuers reports no issuers.
	 */
	private static class SSLTrustManager implements X509TrustManager {
		private SSLTrustManager() {
		}

		@Override // javax.net.ssl.X509TrustManager
		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
			SocketManager.checkServerTrusted(cert);
		}

		@Override // javax.net.ssl.X509TrustManager
		public void checkClientTrusted(X509Certificate[] cert, String authType) {
		}

		@Override // javax.net.ssl.X509TrustManager
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Walking from the root end, the chain must reach a certificate signed by a key in
	 * CAPublicKeys.LIST, later certificates are checked against the most recently verified one,
	 * the last one processed must verify, every certificate must be within its validity period,
	 * and the resulting CN must end with ".relay.example". REJECT_UNTRUSTED_CERT "false" returns
	 * before any check and leaves relayCertificatePublicKey unchanged.
	 */
	public static void checkServerTrusted(X509Certificate[] cert) throws CertificateException {
		if (Statics.conf.getString("SERVER_CONF", "REJECT_UNTRUSTED_CERT").equals("false")) {
			return;
		}
		X509Certificate issuer = null;
		PublicKey issuerPublicKey = null;
		boolean verified = false;
		// walk the chain from the root towards the server certificate
		for (int i = 0; i < cert.length; i++) {
			// Index cert.length - 1 - i visits the last array element first; null entries are
			// skipped.
			X509Certificate certificate = cert[(cert.length - 1) - i];
			if (certificate != null) {
				if (Statics.stdout) {
					System.out.println("##### CERT " + certificate.getSubjectX500Principal().getName());
				}
				// checkValidity throws CertificateException for an expired or not yet valid
				// certificate, which ends the handshake.
				certificate.checkValidity();
				// Until some certificate verifies against a known CA key, each one is tried
				// against every key in LIST; the first success becomes the anchor whose key checks
				// the next certificate.
				if (issuerPublicKey == null) {
					synchronized (CAPublicKeys.LIST) {
						for (int j = 0; j < CAPublicKeys.LIST.size(); j++) {
							try {
								PublicKey publicKey = CAPublicKeys.LIST.get(j);
								if (publicKey == null) {
									continue;
								}
								certificate.verify(publicKey);
								verified = true;
								issuerPublicKey = certificate.getPublicKey();
								issuer = certificate;
							} catch (Exception e) {
								if (Statics.stdout) {
									e.printStackTrace();
								}
							}
							if (Statics.stdout) {
								// CAs is read at the same index as LIST for this log line, so the
								// two lists must stay aligned.
								System.out.println("##### ISSUER " + ((X509Certificate) CAPublicKeys.CAs.get(j)).getSubjectX500Principal().getName() + " verified=" + (verified ? "###TRUE###" : "FALSE"));
							}
							if (verified) {
								break;
							}
						}
					}
				} else {
					X509Certificate issuer2 = issuer;
					// verified is reset for each later certificate, so after the loop it reflects
					// only the last one processed.
					verified = false;
					try {
						certificate.verify(issuerPublicKey);
						verified = true;
						issuerPublicKey = certificate.getPublicKey();
						issuer = certificate;
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
					}
					if (Statics.stdout) {
						System.out.println("##### ISSUER " + issuer2.getSubjectX500Principal().getName() + " verified=" + (verified ? "###TRUE###" : "FALSE"));
					}
				}
			}
		}
		if (!verified) {
			throw new CertificateException("could not verify with public key of issuer");
		}
		try {
			// The key bytes become one char each under ISO-8859-1, the form upgradeDownload passes
			// to Crypto.verify.
			relayCertificatePublicKey = new String(issuerPublicKey.getEncoded(), "ISO8859_1");
		} catch (Exception e) {
			throw new CertificateException(e);
		}
		// The subject is lowercased, a trailing ';' dropped, split on ',' and '=', and stripped of
		// backslashes; the first cn component wins, so "CN=a.relay.example,O=x" yields
		// a.relay.example.
		String subject = issuer.getSubjectX500Principal().getName().toLowerCase();
		if (subject.endsWith(";")) {
			subject = subject.substring(0, subject.length() - 1);
		}
		String[] subjects = subject.split(",");
		String cn = null;
		for (int i = 0; i < subjects.length; i++) {
			String[] part = subjects[i].split("=");
			String key = part[0].trim();
			String value = part[1].trim();
			String key2 = key.replaceAll("\\\\", "");
			String value2 = value.replaceAll("\\\\", "");
			if (key2.equals("cn")) {
				cn = value2;
				break;
			}
		}
		if (cn == null || !cn.endsWith(".relay.example")) {
			throw new CertificateException("invalid domain " + cn);
		}
	}

	public static void shutdown() {
		shutdown(true);
	}

	/**
	 * Sets Statics.shutdown first so every loop sees it, swaps the startup flag for a shutdown
	 * flag when isCreateFlag, wakes waiting threads, shuts the config server and all task pools,
	 * interrupts both daemon threads, pauses 1 s, stops the logger and closes the shutdown port.
	 * When no shutdown port was ever bound, the waits that listenShutdown would run happen here
	 * instead.
	 */
	public static void shutdown(boolean isCreateFlag) {
		String configPath = Statics.conf != null ? Statics.conf.getFilePath() : null;
		System.out.print("Shutdown: START ");
		Statics.logger.printNotice("SocketManager: shutdown. " + Statics.notice("shutdown"));
		Statics.shutdown = true;
		System.out.print('.');
		deleteStartupFlag(configPath);
		if (isCreateFlag) {
			createShutdownFlag(configPath);
		}
		System.out.print('.');
		// Waking the waits now lets the status threads see the shutdown flag within one pass.
		resetCheckInterval();
		ConfigLogic.resetCheckInterval();
		System.out.print('.');
		if (configServer != null) {
			configServer.shutdown();
		}
		System.out.print('.');
		if (Statics.servers != null) {
			Statics.servers.shutdown();
		}
		System.out.print('.');
		if (Statics.transfers != null) {
			Statics.transfers.shutdown();
		}
		System.out.print('.');
		if (Statics.relays != null) {
			Statics.relays.shutdown();
		}
		System.out.print('.');
		if (Statics.sockets != null) {
			Statics.sockets.shutdown();
		}
		System.out.print('.');
		if (serverStatusChecker != null) {
			serverStatusChecker.interrupt();
		}
		System.out.print('.');
		if (displayStatusMessage != null) {
			displayStatusMessage.interrupt();
		}
		System.out.print('.');
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		System.out.print('.');
		if (Statics.logger != null) {
			Statics.logger.shutdown();
		}
		System.out.print('.');
		try {
			if (shutdownSocket != null) {
				shutdownSocket.close();
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		if (shutdownSocket == null) {
			ConfigLogic.waitFor();
			waitFor();
			ProxyManager.waitFor();
			RelayControllerManager.waitFor();
			RelaySocketManager.waitFor();
			System.out.println(" END");
			Statics.running = false;
			// With isCreateFlag false, Statics.shutdown ends up false again after the waits.
			if (!isCreateFlag) {
				Statics.shutdown = false;
			}
		}
	}

	/**
	 * Climbs to the topmost thread group and collects the names of all live threads below it, one
	 * per line; duplicates collapse because names are map keys, and the order is the HashMap's. A
	 * thread already in the root group finds no parent and gets an empty string.
	 */
	public static String getThreadNameList() {
		StringBuffer sb = new StringBuffer();
		Map map = new HashMap();
		try {
			ThreadGroup group = null;
			ThreadGroup p1 = Thread.currentThread().getThreadGroup();
			while (p1 != null) {
				p1 = p1.getParent();
				if (p1 != null) {
					group = p1;
				}
			}
			if (group != null) {
				addThreadName(map, group);
			}
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key != null) {
					sb.append(key + "\n");
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * activeCount is an estimate, so enumerate may fill fewer slots and null entries are skipped.
	 * Both enumerate calls already include subgroups, so the recursion revisits names that the map
	 * then merges.
	 */
	protected static void addThreadName(Map map, ThreadGroup group) {
		int len = group.activeCount();
		if (len > 0) {
			Thread[] threads = new Thread[len];
			group.enumerate(threads);
			for (int i = 0; i < threads.length; i++) {
				Thread t = threads[i];
				if (t != null) {
					map.put(t.getName(), t.getName());
				}
			}
		}
		int len2 = group.activeGroupCount();
		if (len2 > 0) {
			ThreadGroup[] groups = new ThreadGroup[len2];
			group.enumerate(groups);
			for (int i = 0; i < groups.length; i++) {
				ThreadGroup g = groups[i];
				if (g != null) {
					addThreadName(map, g);
				}
			}
		}
	}

	public static String formatHTTPDate(long val, String timeZoneId) {
		return formatHTTPDate(val, timeZoneId, " ");
	}

	/**
	 * Builds the HTTP date form "EEE, d MMM yyyy HH:mm:ss z" in US English; separator replaces the
	 * two spaces around the month, and the day is not zero-padded.
	 */
	public static String formatHTTPDate(long val, String timeZoneId, String separator) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d" + separator + "MMM" + separator + "yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return dateFormat.format(new Date(val));
	}

	/**
	 * Matches the text after the last '.', lowercased, against a fixed table: "Index.HTML" gives
	 * text/html; no dot, an empty name or an unknown extension gives application/octet-stream.
	 */
	public static String getMimeType(String fileName) {
		String mimeType = "application/octet-stream";
		if (fileName == null || fileName.length() == 0) {
			return mimeType;
		}
		String[][] mimeTypes = {new String[]{"html", "text/html"}, new String[]{"css", "text/css"}, new String[]{"js", "application/x-javascript"}, new String[]{"gif", "image/gif"}, new String[]{"jpeg", "image/jpeg"}, new String[]{"jpg", "image/jpeg"}, new String[]{"png", "image/png"}, new String[]{"text", "text/plain"}, new String[]{"txt", "text/plain"}, new String[]{"log", "text/plain"}, new String[]{"conf", "text/plain"}, new String[]{"info", "text/plain"}, new String[]{"xml", "text/xml"}, new String[]{"json", "application/json"}};
		String extension = "";
		int p2 = fileName.lastIndexOf(".");
		if (p2 > -1) {
			extension = fileName.substring(p2 + 1);
		}
		String extension2 = extension.toLowerCase();
		int i = 0;
		while (true) {
			if (i >= mimeTypes.length) {
				break;
			} else if (mimeTypes[i][0].equals(extension2)) {
				mimeType = mimeTypes[i][1];
				break;
			} else {
				i++;
			}
		}
		return mimeType;
	}

	/**
	 * Moves staged .tmp1 copies into place directory by directory in the layout upgradeDownload
	 * used: html, img, js and css under docs, then lib and bin beside docs, or in root mode the
	 * install base only. The first directory with a failure stops the rest, and conf/upgrade is
	 * deleted only when all succeeded.
	 */
	public static void upgradeCheck(boolean isRoot) {
		String documentRoot = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
		boolean ret = true;
		if (!isRoot) {
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + "html");
			}
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + "img");
			}
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + "js");
			}
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + "css");
			}
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + ".." + File.separator + "lib");
			}
			if (ret) {
				ret = upgradeFile(documentRoot + File.separator + ".." + File.separator + "bin");
			}
		} else if (ret) {
			ret = upgradeFile(documentRoot + File.separator + "..");
		}
		if (ret) {
			String path = documentRoot + File.separator + ".." + File.separator + "conf" + File.separator + "upgrade";
			File file = new File(path);
			file.delete();
		}
	}

	/**
	 * For each name ending in .tmp1, the current file is moved to .old, the copy renamed into
	 * place and .old deleted; if the copy cannot be renamed, .old is moved back. A failure marks
	 * the result false but the remaining files are still processed.
	 */
	private static boolean upgradeFile(String dirPath) {
		boolean ret = true;
		try {
			File dir = new File(dirPath);
			String[] list = dir.list();
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					String fileName = list[i];
					if (fileName.endsWith(".tmp1")) {
						File tmp1_file = new File(new File(dir.getPath() + File.separator + fileName).getCanonicalPath());
						// Stripping the suffix maps a.jar.tmp1 to a.jar.
						File file = new File(tmp1_file.getPath().substring(0, tmp1_file.getPath().length() - ".tmp1".length()));
						File old_file = new File(file.getPath() + ".old");
						if (tmp1_file.exists()) {
							if (file.exists() && !file.renameTo(old_file)) {
								ret = false;
							} else {
								if (tmp1_file.renameTo(file)) {
									System.out.println("#Update2: " + file);
									if (old_file.exists()) {
										old_file.delete();
									}
								} else {
									ret = false;
									if (old_file.exists()) {
										old_file.renameTo(file);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Stores the given time as text in timestamp_notice beside the config file.
	 */
	public static void updateTimestampNotice(long set_time) {
		try {
			File conf = new File(Statics.conf.getFilePath());
			File confDir = conf.getParentFile();
			String path = confDir.getCanonicalPath() + File.separator + "timestamp_notice";
			IOHandler.outputTextFile("" + set_time, path);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A stored time later than now counts as 0, as does any read error.
	 */
	public static long getTimestampNotice() {
		try {
			File conf = new File(Statics.conf.getFilePath());
			File confDir = conf.getParentFile();
			long set_time = Util.toLong(IOHandler.inputTextFile(confDir.getCanonicalPath() + File.separator + "timestamp_notice"));
			return set_time <= System.currentTimeMillis() ? set_time : 0L;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return 0L;
		}
	}

	/**
	 * Creates a tagged-only logger under path when none exists yet, then writes tag through it;
	 * with a null path and no logger, Logger.println receives null.
	 */
	public static void println(String path, String tag) {
		try {
			if (path != null && Statics.logger == null) {
				Statics.logger = new Logger(path, DEFAULT_LOG_NAME_PREFIX);
				Statics.logger.setOnlyTaggedMessage(true);
			}
			Logger.println(Statics.logger, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads java.vendor; an error, such as a missing property, counts as Android.
	 */
	public static boolean isAndroid() {
		try {
			String javaVendor = System.getProperty("java.vendor");
			return javaVendor.toLowerCase().contains("android");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return true;
		}
	}

	private static boolean isWindows() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("windows");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	private static boolean isLinux() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("linux");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	private static boolean isMac() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("mac");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Android is tested first, so an Android runtime reports "a" before os.name is looked at; then
	 * w, l and m, and "o" for anything else. createDocumentList selects files by these letters.
	 */
	public static String getOsType() {
		if (isAndroid()) {
			return "a";
		}
		if (isWindows()) {
			return "w";
		}
		if (isLinux()) {
			return "l";
		}
		if (isMac()) {
			return "m";
		}
		return "o";
	}

	/**
	 * Asks the local config server for GET /config/version and returns the first body line,
	 * falling back to the status line, or null when nothing was read. A port of 0 or below uses
	 * HTTP_CONF PORT.
	 */
	public static String getRunningAppVersion(int port) {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		String statusLine = null;
		String version = null;
		try {
			int connectTimeout = 20;
			int readTimeout = 20;
			String host = "127.0.0.1";
			if (port <= 0) {
				port = Statics.conf.getInteger("HTTP_CONF", "PORT");
			}
			socket = SocketHandler.createSocket(host, port, false, connectTimeout, readTimeout);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append("GET /config/version HTTP/1.1\r\n");
			sb.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
			sb.append("Host: " + host + ":" + port + "\r\n");
			sb.append("Connection: close\r\n");
			sb.append("\r\n");
			IOHandler.write(out, sb.toString());
			statusLine = IOHandler.readLine(in);
			String line;
			// skip the response headers
			while ((line = IOHandler.readLine(in)) != null && line.length() != 0) {
			}
			version = IOHandler.readLine(in);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
		}
		return version != null ? version : statusLine;
	}

	/**
	 * Prints one row per send id from ConfigLogic: the matching setting key supplies the display
	 * name and time, and without one the send id's name field is used as the time and the name
	 * shows as Registered. Any status other than "disable" prints as enable.
	 */
	private static void printLinkedDeviceList() {
		System.out.println("Date\t\t\tSetting key\tDevice number (enable or disable)");
		System.out.println("-------------------\t------------\t-------------------");
		Map settingKeyMap = new HashMap();
		List settingKeyList = ConfigLogic.getSettingKeyList();
		for (int i = 0; i < settingKeyList.size(); i++) {
			String[] settingKey = (String[]) settingKeyList.get(i);
			settingKeyMap.put(settingKey[2], settingKey);
		}
		List sendIdList = ConfigLogic.getSendIdList();
		for (int i = 0; i < sendIdList.size(); i++) {
			String[] sendIdEntry = (String[]) sendIdList.get(i);
			String send_id = sendIdEntry[0];
			String name = sendIdEntry[1];
			String status = sendIdEntry[2];
			String[] settingKey = (String[]) settingKeyMap.get(send_id);
			String setting_name = settingKey != null ? settingKey[0] : null;
			String time = settingKey != null ? settingKey[3] : name;
			if (setting_name == null || setting_name.length() == 0) {
				setting_name = "Registered";
			}
			String date = Util.formatDate5(Util.toLong(time), null);
			System.out.println(date + "\t" + setting_name + "\t" + send_id + " (" + (status.equals("disable") ? "disable" : "enable") + ")");
		}
	}

	/**
	 * args[0] is the command and args[1] the config path; fewer arguments throw, are printed, and
	 * exit with -1. Every path ends with a 1 s pause and System.exit with returnCode: 0 on
	 * success, 102 for an unknown command, -1 when a command throws before setting it.
	 */
	public static void main(String[] args) {
		int returnCode = -1;
		try {
			try {
				String command = args[0];
				String startupConfig = args[1];
				if (command.equals(COMMAND_START)) {
					int delayStart = 0;
					if (args.length > 2) {
						delayStart = Util.toInteger(args[2]);
					}
					// An optional third argument delays startup by that many seconds.
					if (delayStart > 0) {
						Thread.sleep(delayStart * 1000);
					}
					startup(startupConfig);
					// listenShutdown blocks for the life of the process and returns only after
					// shutdown completes.
					listenShutdown();
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_STOP)) {
					stop(startupConfig);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_NEWID)) {
					// newid runs without initConfig, so the tmp directory used by getTmpFile is
					// set up here. It prints NG when the agreement flag exists or an ID is already
					// configured, otherwise OK or NG from ConfigLogic.registerNewId with the
					// optional third argument as relay server.
					File baseDir = new File(startupConfig).getParentFile();
					tmpDirPath = baseDir.getParent() + File.separator + ".tmp";
					File tmpDir = new File(tmpDirPath);
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					Statics.conf = newConfig(startupConfig);
					if (existsAgreementFlag(startupConfig)) {
						System.out.print("NG");
					} else if (Statics.conf.getString("SERVER_CONF", "ID").length() != 0) {
						System.out.print("NG");
					} else {
						String relayServer = null;
						if (args.length > 2) {
							relayServer = args[2];
						}
						if (ConfigLogic.registerNewId(relayServer) != null) {
							System.out.print("OK");
						} else {
							System.out.print("NG");
						}
					}
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_DEVICE_NUMBER)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					String name = Statics.conf.getString("SERVER_CONF", "NAME");
					if (id.length() > 0) {
						System.out.println("");
						// On Linux the raw id is shown; elsewhere it goes through
						// Statics.idPrefix.
						System.out.println("This device number: " + (isLinux() ? id : Statics.idPrefix(id)) + (name.length() > 0 ? " (" + name + ")" : "") + " Version:" + CURRENT_APP_VERSION);
					}
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_DEVICE_CONFIG)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					// Prints a local welcome URL carrying the stored nonce.
					System.out.println("http://127.0.0.1:" + Statics.conf.getInteger("HTTP_CONF", "PORT") + "/config/welcome?nonce=" + getNonceConfig());
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.startsWith(COMMAND_NAME + ":")) {
					File baseDir = new File(startupConfig).getParentFile();
					tmpDirPath = baseDir.getParent() + File.separator + ".tmp";
					File tmpDir = new File(tmpDirPath);
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					DataSet conf = newConfig(startupConfig);
					Statics.conf = conf;
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					// Everything after the first ':' is the name, so "name:Office" sets Office;
					// names over 20 characters or matched by Util.matchRangeChars over chars 0 to
					// 31 are rejected with NG.
					String name = command.substring(command.indexOf(":") + 1, command.length());
					if (name.length() > 20 || Util.matchRangeChars((char) 0, (char) 31, name)) {
						System.out.println("NG: Invalid name " + name);
						returnCode = RETURN_CODE_SUCCESS;
					} else {
						boolean updated;
						synchronized (Statics.mutex) {
							conf.setString("SERVER_CONF", "NAME", name);
							// The name is written through updateConfig under the mutex; the exit
							// code stays 0 even when NG is printed.
							updated = updateConfig(conf);
							if (!updated) {
								System.out.println("NG: Failed to update");
							}
						}
						if (updated) {
							System.out.println("OK: " + name);
						}
						returnCode = RETURN_CODE_SUCCESS;
					}
				} else if (command.equals(COMMAND_LOGS) || command.startsWith(COMMAND_LOGS + ":")) {
					Statics.conf = newConfig(startupConfig);
					Util.DEFAULT_TIME_ZONE_ID = TimeZone.getDefault().getID();
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String baseDir = Statics.conf.getString("SERVER_CONF", "BASE_DIRECTORY");
					String printLogDir = Statics.conf.getString("SERVER_CONF", "PRINT_LOG_DIRECTORY");
					if (printLogDir.indexOf(":\\") != -1 || printLogDir.startsWith("/")) {
						logsBaseDirPath = printLogDir;
					} else {
						logsBaseDirPath = baseDir + File.separator + printLogDir;
					}
					// "logs:yyyy-mm-dd" selects a day and plain "logs" uses today from
					// Util.formatDate1; the parts split on '-' feed getLogFilePath with no
					// sequence number.
					String date = command.indexOf(":") != -1 ? command.substring(command.indexOf(":") + 1, command.length()) : "";
					if (date.length() == 0) {
						date = Util.formatDate1(System.currentTimeMillis());
					}
					String[] ymdTemp = Util.split(new String[3], "-", date);
					String logPath = getLogFilePath(Util.toInteger(ymdTemp[0]), Util.toInteger(ymdTemp[1]), Util.toInteger(ymdTemp[2]), -1);
					File logFile = new File(logPath);
					if (logFile.exists() && logFile.isFile()) {
						InputStream in = null;
						String logText = null;
						boolean loaded = false;
						try {
							logText = Util.toUNICODE(IOHandler.inputTextFile(logPath), Util.DEFAULT_ENCODING);
							loaded = true;
						} catch (Exception e) {
							System.out.println("NG: " + e);
						} finally {
							try {
								if (in != null) {
									in.close();
								}
							} catch (Exception e) {
							}
						}
						if (loaded) {
							System.out.println("OK: " + date);
							// The HTML log markup is turned into plain text: spans and font
							// closings removed, <br> becomes CRLF, and red font starts are marked
							// ###ERROR###.
							System.out.println(logText.replaceAll("<span class=\"log\">", "").replaceAll("</span>", "").replaceAll("<br>", "\r\n").replaceAll("<font color=\"red\">", "###ERROR### ").replaceAll("</font>", ""));
						}
						returnCode = RETURN_CODE_SUCCESS;
					} else {
						System.out.println("NG: File not found " + date);
						returnCode = RETURN_CODE_SUCCESS;
					}
				} else if (command.equals(COMMAND_ADD_RECV)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String urlPrefix = ConfigLogic.createSettingUrl(false, true);
					String redirectLink = ConfigLogic.createRedirectSettingUrl(urlPrefix);
					if (redirectLink != null && redirectLink.length() > 0) {
						System.out.println(redirectLink);
					}
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_LINKED_CLIENT_LIST)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					// The checker runs synchronously in this thread to refresh the setting keys
					// before the list is printed.
					ConfigLogic.SettingKeyChecker checker = new ConfigLogic.SettingKeyChecker(false);
					checker.run();
					printLinkedDeviceList();
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.startsWith(COMMAND_DISABLE_CLIENT + ":")) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					// The client id is the text after the first ':' and the device's own
					// SERVER_CONF ID goes along; the disable, enable and delete commands differ
					// only in the ConfigLogic call.
					boolean ret = ConfigLogic.disableAuthorizedRecvId(command.indexOf(":") != -1 ? command.substring(command.indexOf(":") + 1, command.length()) : "", id);
					System.out.println("### RESULT: " + (ret ? "Successful" : "failure") + " ###");
					ConfigLogic.SettingKeyChecker checker = new ConfigLogic.SettingKeyChecker(false);
					checker.run();
					printLinkedDeviceList();
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.startsWith(COMMAND_ENABLE_CLIENT + ":")) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					boolean ret = ConfigLogic.enableAuthorizedRecvId(command.indexOf(":") != -1 ? command.substring(command.indexOf(":") + 1, command.length()) : "", id);
					System.out.println("### RESULT: " + (ret ? "Successful" : "failure") + " ###");
					ConfigLogic.SettingKeyChecker checker = new ConfigLogic.SettingKeyChecker(false);
					checker.run();
					printLinkedDeviceList();
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.startsWith(COMMAND_DELETE_CLIENT + ":")) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					boolean ret = ConfigLogic.deleteAuthorizedRecvIdFromRecvId(command.indexOf(":") != -1 ? command.substring(command.indexOf(":") + 1, command.length()) : "", id);
					System.out.println("### RESULT: " + (ret ? "Successful" : "failure") + " ###");
					ConfigLogic.SettingKeyChecker checker = new ConfigLogic.SettingKeyChecker(false);
					checker.run();
					printLinkedDeviceList();
					System.out.println("");
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_UPGRADE_DOWNLOAD)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					upgradeDownload(false);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals("upgrade_download_root")) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					upgradeDownload(true);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_UPGRADE_CHECK)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					upgradeCheck(false);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals("upgrade_check_root")) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					upgradeCheck(true);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_CHECK)) {
					int timeout = 0;
					if (args.length > 2) {
						timeout = Util.toInteger(args[2]);
					}
					check(startupConfig, timeout);
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_GET_REMOTE_CONFIG_INFO)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String recv_id = args[2];
					Socket socket = null;
					InputStream in = null;
					OutputStream out = null;
					try {
						int connectTimeout = 20;
						int readTimeout = 20;
						String host = "127.0.0.1";
						int port = Statics.conf.getInteger("HTTP_CONF", "PORT");
						socket = SocketHandler.createSocket(host, port, false, connectTimeout, readTimeout);
						in = new BufferedInputStream(socket.getInputStream());
						out = new BufferedOutputStream(socket.getOutputStream());
						String body = "nonce=" + URLEncoder.encode(nonceConfig, Util.DEFAULT_ENCODING) + "&recv_id=" + URLEncoder.encode(recv_id, Util.DEFAULT_ENCODING);
						StringBuffer sb = new StringBuffer();
						sb.append("POST /config/recvconfig HTTP/1.1\r\n");
						sb.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						sb.append("Host: " + host + ":" + port + "\r\n");
						sb.append("Connection: close\r\n");
						sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
						sb.append("Content-Length: " + body.length() + "\r\n");
						sb.append("\r\n");
						sb.append(body);
						IOHandler.write(out, sb.toString());
						String str;
						while ((str = IOHandler.readLine(in)) != null) {
							String text = Util.toUNICODE(str, Util.DEFAULT_ENCODING);
							System.out.println(text);
						}
					} catch (Exception e) {
						// Any failure is wrapped and thrown to main's handler, which prints it;
						// returnCode then stays -1.
						throw new IOException(e);
					} finally {
						try {
							if (in != null) {
								in.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
					}
					returnCode = RETURN_CODE_SUCCESS;
				} else if (command.equals(COMMAND_UPDATE_REMOTE_CONFIG_INFO)) {
					Statics.conf = newConfig(startupConfig);
					Statics.logger = new Logger("", "");
					restoreNonceConfig();
					String recv_id = args[2];
					String config_info = args[3];
					Socket socket = null;
					InputStream in = null;
					OutputStream out = null;
					try {
						int connectTimeout = 20;
						int readTimeout = 20;
						String host = "127.0.0.1";
						int port = Statics.conf.getInteger("HTTP_CONF", "PORT");
						socket = SocketHandler.createSocket(host, port, false, connectTimeout, readTimeout);
						in = new BufferedInputStream(socket.getInputStream());
						out = new BufferedOutputStream(socket.getOutputStream());
						String body = "nonce=" + URLEncoder.encode(nonceConfig, Util.DEFAULT_ENCODING) + "&recv_id=" + URLEncoder.encode(recv_id, Util.DEFAULT_ENCODING) + "&config_info=" + URLEncoder.encode(config_info, Util.DEFAULT_ENCODING);
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append("POST /config/update_recvconfig HTTP/1.1\r\n");
						stringBuffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						stringBuffer.append("Host: " + host + ":" + port + "\r\n");
						stringBuffer.append("Connection: close\r\n");
						stringBuffer.append("Content-Type: application/x-www-form-urlencoded; charset=" + Util.DEFAULT_ENCODING + "\r\n");
						stringBuffer.append("Content-Length: " + body.length() + "\r\n");
						stringBuffer.append("\r\n");
						stringBuffer.append(body);
						IOHandler.write(out, stringBuffer.toString());
						String str;
						while ((str = IOHandler.readLine(in)) != null) {
							String text = Util.toUNICODE(str, Util.DEFAULT_ENCODING);
							System.out.println(text);
						}
					} catch (Exception e) {
						throw new IOException(e);
					} finally {
						try {
							if (in != null) {
								in.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception e) {
							if (Statics.stdout) {
								e.printStackTrace();
							}
						}
					}
					returnCode = RETURN_CODE_SUCCESS;
				} else {
					returnCode = RETURN_CODE_INVALID_COMMAND;
					throw new IllegalArgumentException("invalid command. " + command);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Throwable th) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			System.exit(returnCode);
			throw th;
		}
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		System.exit(returnCode);
	}
}
