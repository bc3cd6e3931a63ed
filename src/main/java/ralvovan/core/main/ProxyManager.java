/*
 * Runs local TCP and UDP proxy servers from a proxy.conf kept in the same directory as the main
 * configuration. Loaded settings live in proxyConf and are swapped under Statics.mutex.
 * initLocalProxyServer turns each TCP_PROXY_PORT or UDP_PROXY_PORT section into an info set in
 * proxyInfoList and a running Server in proxyServerList, both keyed "type:host:port" and both
 * guarded by the proxyServerList monitor. Writes go to a temporary copy that is renamed into
 * place, but only when the modification time still matches what the caller read. A daemon checker
 * thread prunes closed or idle servers and reloads changed settings every ten seconds, and
 * getDestSocket opens outbound connections with retries.
 */
package ralvovan.core.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.server.Server;
import ralvovan.core.server.TcpServer;
import ralvovan.core.server.UdpServer;
import ralvovan.core.socket.TcpSendSocketPiper;
import ralvovan.core.socket.UdpSendSocketPiper;

public class ProxyManager
implements ParamNames,CoreTypes {

	//proxy params
	public static final String ATTR_UDP_RESPONSE   = "udpres";
	public static final String ATTR_PER_LINE       = "perline";
	public static final String ATTR_LF_CODE        = "lfcode";
	public static final String ATTR_RELAY_HOST     = "relayhost";
	public static final String ATTR_RELAY_PORT     = "relayport";
	public static final String ATTR_DEST_RETRY     = "destretry";
	public static final String ATTR_DEST_RETRY_INTERVAL = "destretryi";
	public static final String ATTR_DEST_CONN_TIMEOUT = "destctimeout";
	public static final String ATTR_DEST_READ_TIMEOUT = "destrtimeout";
	public static final String ATTR_LOCAL_HOST     	   = "localhost";
	public static final String ATTR_LOCAL_PORT     	   = "localport";
	public static final String ATTR_PROXY_PORT     	   = "proxyport";

	public static final String ATTR_RECV_MESSAGE_VERSION = "recvver";

	public static Object mutex = new Object();

	public static int currentConnSendR = 0;
	public static int currentConnSendS = 0;

	/**
	 * Replaced as a whole by initProxyConfig on each successful reload; until the first load it is
	 * an empty set with no file path.
	 */
	private static DataSet proxyConf = new DataSet();
	/**
	 * Parameter sets keyed like "tcp:h:8080", or "tcp::8080" when no host is given; guarded by the
	 * proxyServerList monitor rather than its own.
	 */
	private static Map proxyInfoList     = new HashMap();  //proxy info list
	/**
	 * Running Server objects under the same keys as proxyInfoList.
	 */
	private static Map proxyServerList   = new HashMap();  //proxy server objects list
	/**
	 * Assigned by init and cleared by the thread itself when it exits, which is what waitFor polls
	 * for.
	 */
	private static ProxyTimeoutChecker proxyTimeoutChecker;


	//init
	public static void init() {
		try {
			//init proxy config
			getProxyFilePath();
			if (initProxyConfig(true)) {
				//config update successful
				//init local proxy server
				initLocalProxyServer();
			}

			//start timeout checker
			proxyTimeoutChecker = new ProxyTimeoutChecker();
			proxyTimeoutChecker.start();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ProxyManager.init: " + e);
		}
	}

	//refresh proxy config
	public static void initConfig() {
		try {
			if (initProxyConfig(true)) {
				//config update successful
				//init local proxy server
				initLocalProxyServer();
			}

		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}

	public static DataSet getProxyConfig() {
		return proxyConf;
	}

	/**
	 * For a main config at conf/server.conf this gives conf/proxy.conf; it returns null when the
	 * main config has no path.
	 */
	private static String getProxyFilePath() {
		String path = Statics.conf.getFilePath();
		if (path == null || path.length() == 0) return null;

		File file = new File(path);
		return file.getParentFile().getPath() + File.separator + "proxy.conf";
	}

	/**
	 * Reloads when the file exists and either nothing is loaded yet, the loaded set reports an
	 * update, or force is set. proxyConf is replaced only when the new parse is accepted, so an
	 * unreadable file leaves the previous settings in effect. True means a swap happened, and
	 * callers use that as the signal to rebuild servers.
	 */
	private static boolean initProxyConfig(boolean force) {
		boolean ret = false;
		try {
			// This lock is reentrant, so updateProxyConfig can call here while it already holds
			// Statics.mutex.
			synchronized (Statics.mutex) {
				String path = getProxyFilePath();
				if (path != null && new File(path).exists() && (proxyConf.getFilePath() == null || proxyConf.updated() || force)) {
					DataSet conf = newProxyConfig();
					if (conf != null) {
						//proxy config update successful
						proxyConf = conf;
						ret = true;
						Statics.logger.printNotice("ProxyManager.initProxyConfig: successful");
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ProxyManager.initProxyConfig: " + e);
		}
		return ret;
	}

	/**
	 * A missing path or file yields 0, which updateProxyConfig treats as grounds to abort.
	 */
	public static long getProxyConfigLastModified() {
		try {
			String path = getProxyFilePath();
			if (path == null) return 0;

			File file = new File(path);
			if (!file.exists()) return 0;

			return file.lastModified();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Deletes proxy.conf only when it has zero length, such as the placeholder that
	 * deleteProxyConfig() leaves behind.
	 */
	public static void removeProxyConfig() {
		try {
			String path = getProxyFilePath();
			File file = new File(path);
			if (file.exists() && file.length() == 0) file.delete();

		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}

	/**
	 * Parses into a fresh DataSet and accepts it only when PROXY_CONF has a non-empty VERSION. A
	 * missing file, a parse error or an absent version all give null, and proxyConf is never
	 * touched.
	 */
	public static DataSet newProxyConfig() {
		try {
			String path = getProxyFilePath();
			if (!new File(path).exists()) return null;

			DataSet conf = new DataSet();
			conf.parse(path,Util.DEFAULT_ENCODING,true);
			if (conf.getString("PROXY_CONF","VERSION").length() <= 0) return null;

			// Recording the path lets initProxyConfig see that a config has been loaded.
			conf.setFilePath(path);
			return conf;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return null;
	}

	/**
	 * Passes the current timestamp as the expected one, so the write goes ahead unless the file
	 * changes in between.
	 */
	public static boolean updateProxyConfig(DataSet set) {
		synchronized (Statics.mutex) {
			return updateProxyConfig(set,getProxyConfigLastModified());
		}
	}

	/**
	 * Optimistic write: if a caller read stamp 1000 and the file now reports 2000, it returns
	 * false and nothing is written. On success, the new content is swapped in, reloaded and
	 * servers are rebuilt.
	 */
	public static boolean updateProxyConfig(DataSet set,long lastModified) {
		try {
			synchronized (Statics.mutex) {
				if (set == null) return false;

				//unmodified check
				String path = getProxyFilePath();
				File file = new File(path);
				long modified = file.lastModified();
				// A stamp of 0 means there is no file to replace.
				if (modified == 0 || modified != lastModified) return false; //update aborted

				//update proxy conf file
				String fileName = file.getName();
				// The temporary and backup copies live where SocketManager places temp files,
				// named after the config with .tmp and .old suffixes.
				File tmpFile = SocketManager.getTmpFile(fileName + ".tmp");
				File oldFile = SocketManager.getTmpFile(fileName + ".old");
				// Without a VERSION, newProxyConfig would reject the written file when it is
				// reloaded.
				set.setString("PROXY_CONF","VERSION","1.4.2_01");

				boolean ok = false;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					set.write(out,Util.DEFAULT_ENCODING,true);
					// ISO8859_1 maps each byte to one char, so the bytes produced by write survive
					// the conversion to a String.
					String text = out.toString("ISO8859_1");
					// Also echoes the text when there is no main config at all.
					if (Statics.conf == null || Statics.stdout) System.out.println("ProxyManager.updateProxyConfig:\r\n" + text);

					IOHandler.outputTextFile(text,tmpFile.getPath());
					ok = true;
					Statics.logger.printNotice("ProxyManager.updateProxyConfig: successful");
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				} finally {
					//update temporary file -> origin file
					if (ok) {
						// Renames in this order: original to .old, then .tmp to original. If the
						// second rename fails, the original can be restored from .old.
						if (file.renameTo(oldFile)) {
							if (tmpFile.renameTo(file)) {
								// The reload is forced, so the new content is used whether or not
								// the loaded set reports a change.
								if (oldFile.exists()) oldFile.delete();

								//init proxy config
								if (initProxyConfig(true)) {
									//config update successful
									//init local proxy server
									initLocalProxyServer();
								}
							} else {
								//rollback
								if (oldFile.exists()) oldFile.renameTo(file);
								tmpFile.delete();
								ok = false;
							}
						} else {
							// The original could not be moved aside, so it stays as it was and
							// only the temporary copy is dropped.
							tmpFile.delete();
							ok = false;
						}
					} else {
						tmpFile.delete();
					}
				}
				return ok;
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ProxyManager.updateProxyConfig: " + e);
		}
		return false;
	}

	/**
	 * Removes every section whose RECV_ID equals recvId, except those whose header ends in _port
	 * or :port for some port in portArray. Matches are found in the loaded proxyConf but removed
	 * from a fresh parse, which is then written through the stamp check. Returns true when nothing
	 * matched or the file could not be parsed.
	 */
	public static boolean deleteProxyConfig(String recvId,int portArray[]) {
		synchronized (Statics.mutex) {
			DataSet conf = newProxyConfig();
			long lastModified = getProxyConfigLastModified();

			DataSet headerList = new DataSet();
			for (int i = 0; i < proxyConf.getSize(); i++) {
				String name = proxyConf.getName(i);
				if (name.equals("RECV_ID")) {
					String header = proxyConf.getHeader(i);
					if (recvId.equals(proxyConf.getString(i))) {
						if (portArray != null) {
							//keep headers ending with a listed port
							boolean keep = false;
							for (int j = 0; j < portArray.length; j++) {
								// For example, port 8080 keeps both TCP_PROXY_PORT_8080 and
								// TCP_PROXY_PORT_h:8080.
								if (header.endsWith("_" + portArray[j]) ||
									header.endsWith(":" + portArray[j])
								) {
									keep = true;
									break;
								}
							}
							if (keep) continue;
						}

						//collect target header
						headerList.setString(header,header);
					}
				}
			}

			if (headerList.getSize() > 0 && conf != null) {
				//target proxy conf delete
				for (int i = 0; i < conf.getSize(); i++) {
					String header = conf.getHeader(i);
					// The loop visits single entries, so each entry of a matched section is nulled
					// one at a time.
					if (headerList.getObject(header) != null) conf.setObject(header,conf.getName(i),null);
				}
				return updateProxyConfig(conf,lastModified);
			}
		}
		return true;
	}

	/**
	 * Removes one server's section from a fresh parse, using the file's current stamp as the
	 * expected one.
	 */
	public static boolean deleteProxyConfig(String type,String host,int port) {
		synchronized (Statics.mutex) {
			return deleteProxyConfig(newProxyConfig(),type,host,port,getProxyConfigLastModified());
		}
	}

	/**
	 * An empty type or a port of 0 returns false. With a conf, the result is written through the
	 * stamp check. With a null conf, only the loaded proxyConf is edited in memory and true is
	 * returned.
	 */
	public static boolean deleteProxyConfig(DataSet conf,String type,String host,int port,long lastModified) {
		try {
			synchronized (Statics.mutex) {
				//error check
				if (type.length() == 0 || port == 0) return false;

				if (conf != null) {
					if (host == null) host = "";
					if (host.length() > 0) host = host + ":";

					// For tcp, host h and port 8080 the key is TCP_PROXY_PORT_h:8080; with no host
					// it is TCP_PROXY_PORT_8080.
					String searchKey = type.toUpperCase() + "_" + "PROXY_PORT" + "_" + host + port;
					for (int i = 0; i < conf.getSize(); i++) {
						String header = conf.getHeader(i);
						String name = conf.getName(i);

						if (searchKey.equals(header)) conf.setObject(header,name,null);
					}
					return updateProxyConfig(conf,lastModified);
				}

				if (host == null) host = "";
				if (host.length() > 0) host = host + ":";

				String searchKey = type.toUpperCase() + "_" + "PROXY_PORT" + "_" + host + port;
				for (int i = 0; i < proxyConf.getSize(); i++) {
					String header = proxyConf.getHeader(i);
					String name = proxyConf.getName(i);

					if (searchKey.equals(header)) proxyConf.setObject(header,name,null);
				}
			}
			return true;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces proxy.conf with a zero-length file and leaves proxyConf as it is. The empty file
	 * fails newProxyConfig's VERSION check, so later reloads keep the old settings. proxyConf is
	 * reset only when there is no path.
	 */
	public static void deleteProxyConfig() {
		try {
			synchronized (Statics.mutex) {
				String path = getProxyFilePath();

				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
						//create null file
						file.createNewFile();
					}
				} else {
					//proxy file path is null
					proxyConf = new DataSet();
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}

	/**
	 * Reconciles servers with proxyConf. Keys whose server is absent, or whose loop() returns
	 * true, become shutdown candidates. Each candidate still configured is cleared, every
	 * configured key gets fresh info, new keys get a server, and leftover candidates are stopped.
	 * A running server whose loop() is false is never a candidate, so it survives removal from the
	 * config.
	 */
	private static void initLocalProxyServer() {
		try {
			synchronized (proxyServerList) {
				List tmpProxyInfoList = new ArrayList();
				Iterator iter = proxyInfoList.keySet().iterator();
				while (iter.hasNext()) {
					String proxyServerKey = (String)iter.next();
					if (proxyServerList.get(proxyServerKey) == null || ((Server)proxyServerList.get(proxyServerKey)).loop()) tmpProxyInfoList.add(proxyServerKey);
				}

				for (int i = 0; i < proxyConf.getSize(); i++) {
					// Keying on the HOST entry visits each proxy section exactly once.
					if (proxyConf.getName(i).equals("HOST")) {
						String header = proxyConf.getHeader(i);
						String proxyServerKey = null;
						String type = null;
						String proxyHost = "";
						int proxyPort = 0;
						if (header.startsWith("TCP_PROXY_PORT")) {
							type = "tcp";

							// For TCP_PROXY_PORT_h:8080 the split gives TCP, PROXY, PORT and
							// h:8080; the last part yields host h and port 8080. Without a colon
							// it yields only the port, with an empty host.
							String[] headerArray = Util.split(new String[4],"_",header);

							int portIndex = headerArray[headerArray.length - 1].indexOf(":");
							if (portIndex != -1) {
								proxyHost = headerArray[headerArray.length - 1].substring(0,portIndex);
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1].substring(portIndex + 1,headerArray[headerArray.length - 1].length()));
							} else {
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1]);
							}
							proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;
						} else if (header.startsWith("UDP_PROXY_PORT")) {
							type = "udp";

							String[] headerArray = Util.split(new String[4],"_",header);
							int portIndex = headerArray[headerArray.length - 1].indexOf(":");
							if (portIndex != -1) {
								proxyHost = headerArray[headerArray.length - 1].substring(0,portIndex);
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1].substring(portIndex + 1,headerArray[headerArray.length - 1].length()));
							} else {
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1]);
							}
							proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;
						}

						if (proxyServerKey != null) {
							//start local proxy server
							for (int j = 0; j < tmpProxyInfoList.size(); j++) {
								if (proxyServerKey.equals(tmpProxyInfoList.get(j))) {
									// A nulled slot marks the key as still configured, so the
									// shutdown pass skips it.
									tmpProxyInfoList.set(j,null);
									break;
								}
							}

							try {
								int    proxyTimeout   = proxyConf.getInteger(header,"PROXY_TIMEOUT");
								int    readTimeout    = proxyConf.getInteger(header,"READ_TIMEOUT");
								String recvId         = proxyConf.getString(header,"RECV_ID");
								String destHost       = proxyConf.getString(header,"HOST");
								int    destPort       = proxyConf.getInteger(header,"PORT");
								int    destRetry      = proxyConf.getInteger(header,"RETRY");
								int    destRetryI     = proxyConf.getInteger(header,"RETRY_INTERVAL");
								String localHost      = proxyConf.getString(header,"LOCAL_HOST");
								int    localPort      = proxyConf.getInteger(header,"LOCAL_PORT");
								// Only the exact text true enables UDP responses.
								boolean    udpResponse    = proxyConf.getString(header,"RESPONSE").equals("true");
								int    localConnTimeout = proxyConf.getInteger(header,"DEST_CONN_TIMEOUT");
								int    localReadTimeout = proxyConf.getInteger(header,"DEST_READ_TIMEOUT");
								String name           = proxyConf.getString(header,"NAME");
								int    maxConn        = proxyConf.getInteger(header,"MAX_CONN");

								DataSet proxyInfo = new DataSet();
								setProxyInfoParam(proxyInfo,type,proxyHost,proxyPort,proxyTimeout,readTimeout,recvId,destHost,destPort,destRetry,destRetryI,localHost,localPort,udpResponse,localConnTimeout,localReadTimeout,name,maxConn);

								// When the key already has info, that info is replaced and no
								// server is started, even if its server is missing.
								boolean exists = false;
								if (proxyInfoList.get(proxyServerKey) != null) exists = true;
      							proxyInfoList.put(proxyServerKey,proxyInfo);
								if (exists) continue;

								// The info stored just above must be in place first, because
								// startProxyServer throws when a positive port has no registered
								// info.
								startProxyServer(recvId,type,proxyHost,proxyPort,destHost,destPort,proxyTimeout,readTimeout,true);
							} catch (Exception e) {
								if (Statics.stdout) e.printStackTrace();
								Statics.logger.printError("ProxyManager.initLocalProxyServer: " + e + Statics.error("proxy server failed to start " + type.toUpperCase() + ":" + proxyPort));
							}

						}
					}
				}

				//old proxy server shutdown
				for (int i = 0; i < tmpProxyInfoList.size(); i++) {
					if (tmpProxyInfoList.get(i) != null) {
						String proxyServerKey = (String) tmpProxyInfoList.get(i);
						// Keys have the form type:host:port, so splitting on : recovers the stop
						// arguments.
						String[] tmpArray = Util.split(new String[3],":",proxyServerKey);
						stopProxyServer(tmpArray[0],tmpArray[1],Util.toInteger(tmpArray[2]));
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ProxyManager.initLocalProxyServer: " + e);
		}
	}

	/**
	 * Stores the entries under the same names that proxy.conf sections use, plus PROTOCOL_TYPE,
	 * PROXY_HOST and PROXY_PORT from the header; RESPONSE is kept as the text true or false.
	 */
	private static DataSet setProxyInfoParam(DataSet conf,String type,String proxyHost,int proxyPort,int proxyTimeout,int readTimeout,String recvId,String destHost,int destPort,int destRetry,int destRetryI,String localHost,int localPort,boolean udpResponse,int localConnTimeout,int localReadTimeout,String name,int maxConn) {
		conf.setString(  "PROTOCOL_TYPE" , type);
		conf.setString(  "PROXY_HOST"   , proxyHost);
		conf.setInteger( "PROXY_PORT"  , proxyPort);
		conf.setInteger( "PROXY_TIMEOUT" , proxyTimeout);
		conf.setInteger( "READ_TIMEOUT"   , readTimeout);
		conf.setString(  "RECV_ID"       , recvId);
		conf.setString(  "HOST"     , destHost);
		conf.setInteger( "PORT"    , destPort);
		conf.setInteger( "RETRY"    , destRetry);
		conf.setInteger( "RETRY_INTERVAL", destRetryI);
		conf.setString( "LOCAL_HOST", localHost);
		conf.setInteger( "LOCAL_PORT", localPort);
		conf.setString( "RESPONSE", "" + udpResponse);
		conf.setInteger( "DEST_CONN_TIMEOUT", localConnTimeout);
		conf.setInteger( "DEST_READ_TIMEOUT", localReadTimeout);
		conf.setString( "NAME", name);
		conf.setInteger( "MAX_CONN", maxConn);

		return conf;
	}

	/**
	 * Returns the server's local port, or -1 on failure. For a positive port, an already running
	 * server's port is returned at once, and info must already be registered. For port 0, info is
	 * built here from the arguments with retry and local-bind values zeroed. The server is stored
	 * under its actual port, so port 0 bound as 40001 becomes tcp::40001.
	 */
	public static int startProxyServer(String recvId,String type,String proxyHost,int proxyPort,String destHost,int destPort,int proxyTimeout,int readTimeout,boolean logging) {
		int ret = -1;
		try {
			if (proxyHost == null) proxyHost = "";

			synchronized (proxyServerList) {
				String proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;
				DataSet proxyInfo = null;

				if (proxyPort > 0) {
					if (proxyServerList.get(proxyServerKey) != null) {
						ret = ((Server)proxyServerList.get(proxyServerKey)).getLocalPort();
						return ret;
					}

					proxyInfo = (DataSet)proxyInfoList.get(proxyServerKey);
					if (proxyInfo == null) throw new IOException("proxy server info is not set. " + proxyServerKey);
				}

 				Server server = null;
				if (type.equals("tcp")) {
					server = new TcpServer(Statics.sockets,
										TcpSendSocketPiper.class,
										proxyHost,
										proxyPort,
										1000 * readTimeout,
										logging,
										true,       //client socket read flag
										false       //client socket write flag
									);
				} else if (type.equals("udp")) {
					server = new UdpServer(Statics.sockets,
										UdpSendSocketPiper.class,
										proxyHost,
										proxyPort,
										1000 * readTimeout,
										logging
									);
				} else {
					throw new IOException("invalid protocol type. " + type);
				}

				// Added to Statics.transfers before the start check, so it is tracked even if it
				// did not start.
				Statics.transfers.add(server);

				if (server.isStarted()) {
					ret = server.getLocalPort();
					proxyServerKey = type + ":" + proxyHost + ":" + ret;
					proxyServerList.put(proxyServerKey,server);
					if (proxyInfo == null) {
						proxyInfo = setProxyInfoParam(new DataSet(),type,proxyHost,ret,proxyTimeout,readTimeout,recvId,destHost,destPort,0,0,null,0,true,0,0,null,0);
						proxyInfoList.put(proxyServerKey,proxyInfo);
					}
				}
				return ret;
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		} finally {
			// This logging runs on every exit, including the early return, so an already running
			// server is logged as a start again. An empty host is shown as 0.0.0.0.
			String confID    = Statics.conf.getString("SERVER_CONF","ID");
			if (proxyHost.length() == 0) proxyHost = "0.0.0.0";
			String hostPort  = proxyHost + ":" + (ret > -1 ? "" + ret:(proxyPort > 0 ? "" + proxyPort:"0"));
			String serverStr = hostPort + "[" + confID + "]" + " -> " + destHost  + ":" + destPort + "[" + recvId + "]";
			if (ret > -1) Statics.logger.printNotice("proxy server start: " + type.toUpperCase() + " " + serverStr + Statics.notice("proxy server start " + type.toUpperCase() + ":" + (ret > -1 ? "" + ret:"0")));
			else          Statics.logger.printError("proxy server failed to start: " + type.toUpperCase() + " " + serverStr + Statics.error("proxy server failed to start " + type.toUpperCase() + ":" + (ret > -1 ? "" + ret:(proxyPort > 0 ? "" + proxyPort:"0"))));
		}
		return ret;
	}

	/**
	 * Drops the key from both maps and shuts down its server if it has one; the info is read first
	 * only for the log line. An unknown key still gets a stop line in the log.
	 */
	public static void stopProxyServer(String type,String proxyHost,int proxyPort) {
		Server server = null;
		String recvId   = null;
		String destHost = null;
		int  destPort   = -1;
		try {
			if (proxyHost == null) proxyHost = "";
			String proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;

			synchronized (proxyServerList) {
				if (proxyServerList.get(proxyServerKey) != null) server = (Server)proxyServerList.get(proxyServerKey);

				// getProxyInfo locks proxyServerList again, which is allowed because the monitor
				// is reentrant.
				DataSet  proxyInfo = getProxyInfo(type,proxyHost,proxyPort);
				if (proxyInfo != null) {
					recvId   = proxyInfo.getString("RECV_ID");
					destHost = proxyInfo.getString("HOST");
					destPort = proxyInfo.getInteger("PORT");
				}

				proxyServerList.remove(proxyServerKey);
				proxyInfoList.remove(proxyServerKey);
				if (server != null) server.shutdown();
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		} finally {
			String confID    = Statics.conf.getString("SERVER_CONF","ID");
			if (proxyHost.length() == 0) proxyHost = "0.0.0.0";
			String hostPort  = proxyHost + ":" + proxyPort;
			String serverStr = hostPort + "[" + confID + "]" + " -> " + destHost  + ":" + destPort + "[" + recvId + "]";
			Statics.logger.printNotice("proxy server stop: " + type.toUpperCase() + " " + serverStr + Statics.notice("proxy server stop " + type.toUpperCase() + ":" + proxyPort));
		}
	}

	/**
	 * Lists a copy for each configured section that has registered info, in proxyConf order.
	 * Servers started directly with no section in proxy.conf do not appear.
	 */
	public static List getProxyInfoList() {
		List proxyInfo = new ArrayList();
		try {
			synchronized (proxyServerList) {
				//collect info of configured proxy servers
				for (int i = 0; i < proxyConf.getSize(); i++) {
					if (proxyConf.getName(i).equals("HOST")) {
						String header = proxyConf.getHeader(i);
						String proxyServerKey = null;
						String type       = null;
						String proxyHost  = "";
						int    proxyPort  = 0;

						if (header.startsWith("TCP_PROXY_PORT")) {
							type = "tcp";
							String[] headerArray = Util.split(new String[4],"_",header);

							int portIndex = headerArray[headerArray.length - 1].indexOf(":");
							if (portIndex != -1) {
								proxyHost = headerArray[headerArray.length - 1].substring(0,portIndex);
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1].substring(portIndex + 1,headerArray[headerArray.length - 1].length()));
							} else {
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1]);
							}
							proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;

						} else if (header.startsWith("UDP_PROXY_PORT")) {
							type = "udp";
							String[] headerArray = Util.split(new String[4],"_",header);

							int portIndex = headerArray[headerArray.length - 1].indexOf(":");
							if (portIndex != -1) {
								proxyHost = headerArray[headerArray.length - 1].substring(0,portIndex);
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1].substring(portIndex + 1,headerArray[headerArray.length - 1].length()));
							} else {
								proxyPort   = Util.toInteger(headerArray[headerArray.length - 1]);
							}
							proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;
						}

						if (proxyServerKey != null) {
							DataSet proxyInfo_ = (DataSet)proxyInfoList.get(proxyServerKey);
							if (proxyInfo_ != null) {
								DataSet tmp = new DataSet();
								tmp.setString("PROTOCOL_TYPE" , type);
								tmp.setString("PROXY_HOST" , proxyHost);
								tmp.setInteger("PROXY_PORT" , proxyPort);

								for (int j = 0; j < proxyInfo_.getSize(); j++) {
									// Info entries are copied over the header-derived values when
									// they share a name.
									tmp.setObject(proxyInfo_.getKey(j),proxyInfo_.getObject(j));
								}
								proxyInfo.add(tmp);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return proxyInfo;
	}
	
	/**
	 * Base 10002 with index 3 gives 10032; an index outside 0..999 gives -1.
	 */
	public static int createReservedProxyPort(int index,int proxyPort) {
		if (index < 0 || index > 999) return -1;
		return proxyPort + (index * 10);
	}

	/**
	 * Returns the header port of the first TCP section that has a reserved remote-config port and
	 * the given RECV_ID, or -1 if none matches. The port is the text after the last colon, or
	 * after the last underscore when there is no colon.
	 */
	public static int getRemoteConfigProxyPort(String recvId) {
		int ret = -1;
		String remoteConfigPrefix = "tcp".toUpperCase();
		DataSet proxyConf = getProxyConfig();
		for (int i = 0; i < proxyConf.getSize(); i++) {
			String header = proxyConf.getHeader(i);
			if (header.startsWith(remoteConfigPrefix + "_")) {
				int portIndex = header.lastIndexOf(":");
				if (portIndex == -1) portIndex = header.lastIndexOf("_");
				int proxyPort = Util.toInteger(header.substring(portIndex + 1,header.length()));
				if (isRemoteConfigPort(proxyPort)) {
					String recvId_ = proxyConf.getString(header,"RECV_ID");
					if (recvId.equals(recvId_)) return proxyPort;
				}
			}
		}
		return ret;
	}

	/**
	 * Runs the same search as getRemoteConfigProxyPort but returns the section's PORT entry
	 * instead of its header port.
	 */
	public static int getRemoteConfigLocalPort(String recvId) {
		int ret = -1;
		String remoteConfigPrefix;
		remoteConfigPrefix = "tcp".toUpperCase();

		DataSet proxyConf = getProxyConfig();
		for (int i = 0; i < proxyConf.getSize(); i++) {
			String header = proxyConf.getHeader(i);

			if (header.startsWith(remoteConfigPrefix + "_")) {
				int portIndex = header.lastIndexOf(":");
				if (portIndex == -1) portIndex = header.lastIndexOf("_");
				int proxyPort = Util.toInteger(header.substring(portIndex + 1,header.length()));
				if (isRemoteConfigPort(proxyPort)) {
					String recvId_ = proxyConf.getString(header,"RECV_ID");
					if (recvId.equals(recvId_)) return proxyConf.getInteger(header,"PORT");
				}
			}
		}
		return ret;
	}

	/**
	 * True when proxyPort is at least the base, lies in the same ten-thousand block and ends in
	 * the same digit. Base 10002 accepts 10012 and 10032 but rejects 10033 and 20002, which fits
	 * every port createReservedProxyPort can produce.
	 */
	public static boolean isReservedProxyPort(int proxyPort,int remoteConfigPort) {
		try {
			if (proxyPort < remoteConfigPort) return false;
			if ((proxyPort / 10000) != (remoteConfigPort / 10000)) return false;
			if ((proxyPort % 10) == (remoteConfigPort % 10)) return true;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isRemoteConfigPort(int proxyPort) {
		try {
			int remoteConfigPort = Statics.conf.getInteger("HTTP_CONF","REMOTE_CONFIG_PORT");
			// A missing or zero REMOTE_CONFIG_PORT falls back to 10002.
			if (remoteConfigPort == 0) remoteConfigPort = 10002;
			return isReservedProxyPort(proxyPort,remoteConfigPort);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Counts the listed proxies whose RECV_ID contains $, leaving out remote-config ports.
	 */
	public static int getProxyNum() {
		List list = getProxyInfoList();
		int ret = 0;
		for (int i = 0; i < list.size(); i++) {
			DataSet proxyInfo = (DataSet)list.get(i);
			//count proxies whose receiver id contains "$", excluding remote config ports
			if (proxyInfo.getString("RECV_ID").indexOf("$") == -1 || isRemoteConfigPort(Util.toInteger(proxyInfo.getString("PROXY_PORT")))) continue;
			ret++;
		}
		return ret;
	}

	/**
	 * Builds the key the same way registration does, so a null host finds servers registered with
	 * an empty host.
	 */
	public static DataSet getProxyInfo(String type,String proxyHost,int proxyPort) {
		if (proxyHost == null) proxyHost = "";
		String proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;
		synchronized (proxyServerList) {
			if (proxyInfoList.get(proxyServerKey) == null) return null;
			return (DataSet)proxyInfoList.get(proxyServerKey);
		}
	}

	public static Server getProxyServer(String type,String proxyHost,int proxyPort) {
		if (proxyHost == null) proxyHost = "";
		String proxyServerKey = type + ":" + proxyHost + ":" + proxyPort;

		synchronized (proxyServerList) {
			if (proxyServerList.get(proxyServerKey) == null) return null;
			return (Server)proxyServerList.get(proxyServerKey);
		}
	}
	
	/**
	 * Half close stays on unless SOCKET_CONF HALF_CLOSE is exactly false.
	 */
	public static boolean tcpHalfClose(Socket socket) {
		boolean halfClose = !Statics.conf.getString("SOCKET_CONF","HALF_CLOSE").equals("false");
		//no half close on SSL sockets
		if (halfClose && socket != null && socket.getClass().getName().indexOf("SSL") != -1) halfClose = false;

		if (Statics.stdout) System.out.println("#halfClose: " + halfClose);
		return halfClose;
	}

	public static String getLocalHost() throws IOException {
		String localHost = Statics.conf.getString("SOCKET_CONF","LOCAL_HOST");
		// Falls back to the machine's own address when LOCAL_HOST is empty or the wildcard
		// 0.0.0.0.
		if (localHost.length() == 0 || localHost.equals("0.0.0.0")) localHost = SocketHandler.getHostAddress(InetAddress.getLocalHost());
		return localHost;
	}

	/**
	 * Each pass removes servers that must go (any server during shutdown, closed servers in loop
	 * mode, or idle ones), then reloads and rebuilds when the config changed or a closed server
	 * was dropped. The thread exits once a shutdown pass finds nothing left, or on an error raised
	 * during shutdown.
	 */
	private static class ProxyTimeoutChecker extends Thread {
		/**
		 * Seconds between passes.
		 */
		private int checkInterval = 10;

		public ProxyTimeoutChecker() {
			// As a daemon, it does not keep the JVM alive on its own.
			setDaemon(true);
		}

		public void run() {
			for (;;) {
				try {
					Thread.sleep(1000 * checkInterval);
					boolean remove = false;
					synchronized (proxyServerList) {
						DataSet removeList = new DataSet();
						Iterator iter = proxyServerList.keySet().iterator();

						while (iter.hasNext()) {
							String proxyServerKey = (String)iter.next();
							Server server = (Server)proxyServerList.get(proxyServerKey);
							if (server == null) continue;
							if (Statics.shutdown) {
								removeList.setObject(proxyServerKey,server);
							} else if (server.loop() && server.isClosed()) {
								removeList.setObject(proxyServerKey,server);
								remove = true;
								if (Statics.stdout) System.out.println("#proxy server closed: " + proxyServerKey);
							} else {
								DataSet proxyInfo = (DataSet)proxyInfoList.get(proxyServerKey);
								long lastReceivedTime = server.getLastReceivedTime();
								int proxyTimeout   = proxyInfo.getInteger("PROXY_TIMEOUT");

								if (proxyTimeout > 0 &&
									System.currentTimeMillis() - lastReceivedTime > (1000L * proxyTimeout)) {
									removeList.setObject(proxyServerKey,server);
								}
							}
						}
						for (int i = 0; i < removeList.getSize(); i++) {
							// Removals are deferred to this loop so the key-set iterator above is
							// not invalidated.
							String proxyServerKey = removeList.getKey(i);
							((Server)removeList.getObject(i)).shutdown();
							proxyServerList.remove(proxyServerKey);
							proxyInfoList.remove(proxyServerKey);
							if (Statics.stdout) System.out.println("#proxy server remove: " + proxyServerKey);
						}

						if (Statics.shutdown && removeList.getSize() == 0) break;
					}

					// Runs outside the server lock. Without force, a reload happens only when
					// nothing is loaded yet or the loaded set reports an update.
					if (initProxyConfig(false) || remove) {
						//config update
						//init local proxy server
						initLocalProxyServer();
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
					if (Statics.shutdown) break;
				}
			}
			// Cleared here so waitFor can tell the thread has finished.
			proxyTimeoutChecker = null;
		}
	}

	/**
	 * Polls once a second for up to 60 seconds; returns true as soon as the checker is null,
	 * including when it was never started, and false on timeout.
	 */
	public static boolean waitFor() {
		try {
			if (Statics.stdout) System.out.println("ProxyManager.waitFor: SocketManager START");

			int i = 0;
			int j = 60;

			for (; i < j; i++) {
				if (proxyTimeoutChecker == null) return true;

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}

			if (Statics.stdout) System.out.println("ProxyManager.waitFor: SocketManager END");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	//proxy dest socket
	public static Socket getDestSocket(String destHost,int destPort,boolean destSsl,
								int destConnTimeout,int destReadTimeout,int destRetry,int destRetryI,
								String localHost,int localPort
								) throws IOException {
		// Makes destRetry + 1 attempts with destRetryI seconds between them and rethrows the last
		// IOException. For example, destRetry 2 gives three attempts and two waits.
		IOException threw = null;

		for (int i = 0; i <= destRetry; i++) {
			Socket socket = null;
			try {
				// A negative connect timeout uses the connecting constructor with no local bind.
				// Otherwise the socket binds to localHost:localPort, where port 0 lets the system
				// choose, and then connects with a timeout in milliseconds.
				if (destConnTimeout < 0) {
					socket = new Socket(destHost,destPort);
				} else {
					InetSocketAddress socketAddress = new InetSocketAddress(destHost,destPort);
					socket = new Socket();
					// Address reuse only takes effect when set before bind; it allows a fixed
					// local port to be rebound while an earlier connection on it lingers.
					if (localPort > 0) {
						//bindIP:bindPort
						socket.setReuseAddress(true);   //bind() before
					}
					if (localHost == null || localHost.length() == 0) localHost = "0.0.0.0";
					socket.bind(new InetSocketAddress(localHost,localPort));
					socket.connect(socketAddress,destConnTimeout);
				}
				// The read timeout is set on the plain socket before any SSL wrapping.
				socket.setSoTimeout(destReadTimeout);

				//Create SSL Socket
				if (destSsl) socket = SocketHandler.createSSLSocket(socket);
				return socket;

			} catch (IOException e) {
				if (Statics.stdout) e.printStackTrace();
				threw = e;
				try {
					// Closing the failed socket frees any bound local port before the next
					// attempt.
					if (socket != null) socket.close();
				} catch (Exception close) {
					if (Statics.stdout) close.printStackTrace();
				}

				//error
				if (i == destRetry) break;
				Statics.logger.printWarn("ProxyManager.getDestSocket: failed " + destHost + ":" + destPort + " " + e + " (" + i + ")");
				try {
					Thread.sleep(1000 * destRetryI);
				} catch (Exception sleep) {
					if (Statics.stdout) sleep.printStackTrace();
				}
			}
		}
		throw threw;
	}
}
