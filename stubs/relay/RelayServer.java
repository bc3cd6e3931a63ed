/*
 * A stand-in for the relay server, the outside host the devices log in to (we don't have the real one).
 * It listens on loopback only and plays relay 01 and 02 (two ports, one shared state) and the relay's
 * HTTPS update port. It speaks stubs/relay/PROTOCOL.md with the project's own classes and computes every
 * answer from what the devices sent: it issues device ids, phrases and keywords, setting keys and the
 * send -> recv link table, pushes notices, pairs data connections with control connections and pipes them.
 *
 * Start: java -cp "target/classes:target/lib/*" relay.RelayServer stubs/relay/relay.conf
 */
package relay;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.Statics;

/**
 * The relay stand-in: settings, state, requests, control connections and notices; one instance per relay port
 * accepts its connections (each runs in a {@link RelaySession}).
 * <p>
 * Settings (stubs/relay/relay.conf, section RELAY_CONF; relative paths are relative to the settings file):
 * PORT_01, PORT_02 (both on 127.0.0.1), NOOP_INTERVAL (s), SPEED_LIMIT (kbps, 0 = none), STATE_FILE, DOCS_DIRECTORY,
 * KEY_STORE, CA_KEY_STORE, CA_TRUST_STORE, KEY_STORE_PASSWORD.
 * <p>
 * State (STATE_FILE): [RELAY] PHRASE_01/PHRASE_02, [DEVICE] id=version+os, [KEYWORD_01]/[KEYWORD_02] id=keyword,
 * [PUBLIC_KEY] id=hex, [SETTING_KEY] key=owner:sendId|-:ms, [LINK] sendId,recvId=ms:enable|disable.
 */
public class RelayServer implements Runnable {

	static final String SECTION = "RELAY_CONF";

	static DataSet conf = new DataSet();
	static DataSet state = new DataSet();
	static File baseDir;
	static String host;
	static int[] ports = new int[3];
	static int noopInterval;
	static int speedLimit;
	static SecureRandom random = new SecureRandom();

	/** ticket key -> ticket secret (byte string) */
	static Hashtable tickets = new Hashtable();
	/** RelaySessions logged in as control connections */
	static Vector controllers = new Vector();
	/** device id -> Vector of notice texts waiting for an idle control connection */
	static Hashtable notices = new Hashtable();
	/** message ids being piped */
	static Hashtable messageIds = new Hashtable();

	private int relayNo;
	private ServerSocket server;

	public RelayServer(int relayNo, ServerSocket server) {
		this.relayNo = relayNo;
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "stubs" + File.separator + "relay" + File.separator + "relay.conf";
		conf.parse(path, Util.DEFAULT_ENCODING, true);
		baseDir = new File(path).getAbsoluteFile().getParentFile();
		host = "127.0.0.1";
		ports[1] = conf.getInteger(SECTION, "PORT_01");
		ports[2] = conf.getInteger(SECTION, "PORT_02");
		noopInterval = conf.getInteger(SECTION, "NOOP_INTERVAL");
		speedLimit = conf.getInteger(SECTION, "SPEED_LIMIT");
		File stateFile = file("STATE_FILE");
		if (stateFile.exists()) {
			state.parse(stateFile.getPath(), Util.DEFAULT_ENCODING, true);
		}
		for (int no = 1; no <= 2; no++) {
			phrase(no);
		}
		save();
		UpdateServer.makeKeys(file("KEY_STORE"), file("CA_KEY_STORE"), file("CA_TRUST_STORE"), conf.getString(SECTION, "KEY_STORE_PASSWORD"));
		Statics.conf = new DataSet();
		Statics.conf.setString("HTTP_CONF", "DOCS_DIRECTORY", file("DOCS_DIRECTORY").getCanonicalPath());
		for (int no = 1; no <= 2; no++) {
			ServerSocket server = SocketHandler.createServerSocket(host, ports[no], 50);
			new Thread(new RelayServer(no, server), "relay" + no).start();
			log("relay " + Util.formatNumber(no, 2) + " on " + host + ":" + ports[no] + " phrase " + phrase(no));
		}
		int httpsPort = 10100 + ports[1] % 100 + 2000;
		ServerSocket https = SocketHandler.createServerSocket(host, httpsPort, true, 50, file("KEY_STORE").getPath(), conf.getString(SECTION, "KEY_STORE_PASSWORD"));
		new Thread(new UpdateServer(https), "https").start();
		log("https on " + host + ":" + httpsPort + " docs " + Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY"));
		while (true) {
			Thread.sleep(noopInterval * 1000L);
			Object[] list = controllers.toArray();
			for (int i = 0; i < list.length; i++) {
				((RelaySession) list[i]).noop();
			}
			Object[] ids = notices.keySet().toArray();
			for (int i = 0; i < ids.length; i++) {
				deliverNotices((String) ids[i]);
			}
		}
	}

	/** Accepts the connections of one relay port */
	public void run() {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(new RelaySession(relayNo, socket), "relay" + relayNo + "-" + socket.getPort()).start();
			} catch (Exception e) {
				log("accept failed: " + e);
			}
		}
	}

	static void log(String text) {
		System.out.println(Util.formatDate2(System.currentTimeMillis()) + " RelayServer: " + text);
	}

	static File file(String name) {
		File f = new File(conf.getString(SECTION, name));
		return f.isAbsolute() ? f : new File(baseDir, f.getPath());
	}

	/** Returns n random bytes as a byte string */
	static String randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append((char) (b[i] & 0xff));
		}
		return sb.toString();
	}

	static void save() throws Exception {
		synchronized (state) {
			state.write(file("STATE_FILE").getPath(), Util.DEFAULT_ENCODING, true);
		}
	}

	/** The phrase of a relay (16 hex), made at the first start */
	static String phrase(int relayNo) {
		synchronized (state) {
			String name = "PHRASE_" + Util.formatNumber(relayNo, 2);
			if (state.getString("RELAY", name).length() == 0) {
				state.setString("RELAY", name, Util.toHex(randomBytes(8)));
			}
			return state.getString("RELAY", name);
		}
	}

	/** The keyword of a device at a relay, made when missing */
	static String keyword(int relayNo, String id) {
		synchronized (state) {
			String header = "KEYWORD_" + Util.formatNumber(relayNo, 2);
			if (state.getString(header, id).length() == 0) {
				state.setString(header, id, Util.toHex(randomBytes(16)));
			}
			return state.getString(header, id);
		}
	}

	/** Returns null when id is known and keyword is its keyword at the relay, else the NG reply */
	static String checkKeyword(int relayNo, String id, String keyword) {
		synchronized (state) {
			if (id.length() == 0 || state.getString("DEVICE", id).length() == 0) {
				return "NG {invalid id}";
			}
			String kw = state.getString("KEYWORD_" + Util.formatNumber(relayNo, 2), id);
			if (kw.length() == 0 || !kw.equals(keyword)) {
				return "NG {keyword mismatch}";
			}
			return null;
		}
	}

	/** The token of a device: its id and the relays it uses */
	static String token(String id) {
		return id + ";" + host + ";" + ports[1] + ";false;" + phrase(1) + ";" + host + ";" + ports[2] + ";false;" + phrase(2);
	}

	static boolean linkEnabled(String sendId, String recvId) {
		synchronized (state) {
			return state.getString("LINK", sendId + "," + recvId).endsWith(":enable");
		}
	}

	/** Answers one request frame (the request table of PROTOCOL.md) */
	static String request(int relayNo, String text) throws Exception {
		String[] t = text.split(" ", -1);
		String command = t[0];
		synchronized (state) {
			if (command.equals("newid")) {
				String id;
				do {
					id = (100000000 + random.nextInt(900000000)) + "$" + Util.toHex(randomBytes(4));
				} while (state.getString("DEVICE", id).length() > 0);
				state.setString("DEVICE", id, arg(t, 2).length() > 0 ? arg(t, 2) : "-");
				state.setString("PUBLIC_KEY", id, arg(t, 1));
				String keyword = keyword(relayNo, id);
				save();
				return "OK " + id + " " + phrase(relayNo) + " " + keyword;
			}
			String id = arg(t, 1);
			if (command.equals("keyword")) {
				if (id.length() == 0 || state.getString("DEVICE", id).length() == 0) {
					return "NG {invalid id}";
				}
				state.setString("PUBLIC_KEY", id, arg(t, 2));
				String keyword = keyword(relayNo, id);
				save();
				return "OK " + keyword + " " + phrase(relayNo);
			}
			String error = checkKeyword(relayNo, id, arg(t, 2));
			if (error != null) {
				return error;
			}
			String arg = arg(t, 3);
			long now = System.currentTimeMillis();
			if (command.equals("settingkey")) {
				String key = Util.toHex(randomBytes(16));
				state.setString("SETTING_KEY", key, id + ":-:" + now);
				save();
				return "OK " + key;
			} else if (command.equals("checkkey") || command.equals("addrecv")) {
				String[] value = state.getString("SETTING_KEY", arg).split(":");
				if (arg.length() == 0 || value.length != 3 || !value[1].equals("-")) {
					return "NG {invalid setting key}";
				}
				String owner = value[0];
				if (command.equals("addrecv")) {
					state.setString("SETTING_KEY", arg, owner + ":" + id + ":" + now);
					state.setString("LINK", id + "," + owner, now + ":enable");
					save();
					notice(owner, id + ",addRecvId," + Util.replace(";", "_", token(id)));
				}
				return "OK " + token(owner);
			} else if (command.equals("list")) {
				StringBuffer keys = new StringBuffer();
				StringBuffer links = new StringBuffer();
				for (int i = 0; i < state.getSize(); i++) {
					String header = state.getHeader(i);
					String name = state.getName(i);
					String value = state.getString(i);
					if (value.length() == 0) {
						continue;
					}
					if (header.equals("SETTING_KEY") && value.startsWith(id + ":")) {
						keys.append((keys.length() > 0 ? "," : "") + name + value.substring(id.length()));
					} else if (header.equals("LINK") && name.endsWith("," + id)) {
						links.append((links.length() > 0 ? "," : "") + name.substring(0, name.length() - id.length() - 1) + ":" + value);
					}
				}
				return "OK " + (keys.length() > 0 ? keys.toString() : "-") + " " + (links.length() > 0 ? links.toString() : "-");
			} else if (command.equals("enable") || command.equals("disable") || command.equals("deletelink") || command.equals("unlink")) {
				String link = command.equals("unlink") ? id + "," + arg : arg + "," + id;
				String value = state.getString("LINK", link);
				if (arg.length() == 0 || value.length() == 0) {
					return "NG {not found}";
				}
				if (command.equals("enable") || command.equals("disable")) {
					state.setString("LINK", link, value.substring(0, value.indexOf(':') + 1) + command);
				} else {
					state.setString("LINK", link, "");
				}
				save();
				if (command.equals("deletelink") || command.equals("unlink")) {
					notice(arg, id + ",deleteRecvId,");
				}
				return "OK";
			}
			return "NG {unknown request}";
		}
	}

	private static String arg(String[] t, int n) {
		return t.length > n ? t[n] : "";
	}

	/** Queues a notice for a device and delivers it when one of its control connections is idle */
	static void notice(String id, String text) {
		synchronized (notices) {
			Vector list = (Vector) notices.get(id);
			if (list == null) {
				list = new Vector();
				notices.put(id, list);
			}
			list.add(text + "~" + System.currentTimeMillis());
		}
		log("notice for " + id + ": " + text);
		deliverNotices(id);
	}

	/** Sends the next queued notice of a device on one of its idle control connections */
	static void deliverNotices(String id) {
		Object[] list = controllers.toArray();
		for (int i = 0; i < list.length; i++) {
			RelaySession ctrl = (RelaySession) list[i];
			if (ctrl.deviceId.equals(id) && ctrl.sendNotice()) {
				return;
			}
		}
	}

	/** Takes the next queued notice of a device, or null */
	static String nextNotice(String id, String back) {
		synchronized (notices) {
			Vector list = (Vector) notices.get(id);
			if (back != null) {
				if (list == null) {
					list = new Vector();
					notices.put(id, list);
				}
				list.add(0, back);
				return null;
			}
			if (list == null || list.size() == 0) {
				notices.remove(id);
				return null;
			}
			return (String) list.remove(0);
		}
	}

	static void addController(RelaySession ctrl) {
		controllers.add(ctrl);
		controllerIdle(ctrl);
	}

	static void removeController(RelaySession ctrl) {
		controllers.remove(ctrl);
	}

	/** Called when a control connection is idle again: wakes waiting data connections, delivers notices */
	static void controllerIdle(RelaySession ctrl) {
		synchronized (controllers) {
			controllers.notifyAll();
		}
		deliverNotices(ctrl.deviceId);
	}

	/**
	 * Picks an idle control connection of the device at the relay and marks it paired,
	 * waiting a few seconds for one to become idle; null when there is none.
	 */
	static RelaySession pairController(int relayNo, String id, RelaySession.Pair pair) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (controllers) {
			while (true) {
				for (int i = 0; i < controllers.size(); i++) {
					RelaySession ctrl = (RelaySession) controllers.get(i);
					if (ctrl.relayNo == relayNo && ctrl.deviceId.equals(id) && ctrl.pair(pair)) {
						return ctrl;
					}
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return null;
				}
				controllers.wait(wait);
			}
		}
	}

	/** Runs a JDK tool from java.home/bin; throws with its output when it fails */
	static void exec(String tool, String[] args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new Exception(tool + " " + args[0] + " failed: " + out);
		}
	}
}
