package lib.serv;

import java.net.ServerSocket;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.util.DataSet;

/** The <code>ApplicationServer</code> listens on <code>&lt;confHeader&gt; PORT</code> of
 * the loopback address and runs each accepted socket as a {@link Connection} on its
 * own {@link AsynchroTaskManager}, with a new instance of the connection class
 * (which has <code>init(DataSet, Logger)</code> and <code>accept(Socket)</code>).
 * <pre>
 * &lt;confHeader&gt; PORT                   port
 * &lt;confHeader&gt; MAX_CONNECTION_THREADS most connection threads (else SERVER_CONF ...; 0 = no bound)
 * &lt;confHeader&gt; READ_TIMEOUT           socket read timeout in seconds (else SERVER_CONF ...)
 * </pre>
*/

public class ApplicationServer {

	private static final String BIND_ADDRESS = "127.0.0.1";

	private Class connectionClass;
	private volatile DataSet conf;
	private String confHeader;
	private Logger logger;
	private boolean daemon;
	private AsynchroTaskManager connectionTasks;
	private ServerSocket serverSocket;
	private volatile boolean stopped;

	/** Construct a server.
	 * @param connectionClass class instantiated for each accepted socket
	 * @param conf configuration
	 * @param confHeader configuration section of this server
	 * @param logger logger handed to the connections
	 * @param keyStore not read (every caller passes null)
	 * @param passphrase not read (every caller passes null)
	 * @param port not read (every caller passes 0: the port is <code>&lt;confHeader&gt; PORT</code>)
	 * @param ssl not read (every caller passes FALSE: a plain server socket)
	 * @param daemon whether the accept thread is a daemon thread
	 */
	public ApplicationServer(Class connectionClass, DataSet conf, String confHeader, Logger logger,
			String keyStore, String passphrase, int port, Boolean ssl, boolean daemon) {
		this.connectionClass = connectionClass;
		this.conf = conf;
		this.confHeader = confHeader;
		this.logger = logger;
		this.daemon = daemon;
		int maxThreads = conf.getInteger(confHeader, "MAX_CONNECTION_THREADS");
		if (maxThreads == 0) maxThreads = conf.getInteger("SERVER_CONF", "MAX_CONNECTION_THREADS");
		connectionTasks = new AsynchroTaskManager(-1, maxThreads, 1);
	}

	/** Binds the port and starts accepting; see {@link #isStarted()} for the result. */
	public synchronized void start() {
		int p = conf.getInteger(confHeader, "PORT");
		try {
			serverSocket = SocketHandler.createServerSocket(BIND_ADDRESS, p, 0);
		} catch (Exception e) {
			logger.printError("ApplicationServer.start: port " + p + " " + e);
			return;
		}
		Thread t = new Thread("ApplicationServer-" + p) {
			public void run() {
				acceptLoop();
			}
		};
		t.setDaemon(daemon);
		t.start();
	}

	private void acceptLoop() {
		while (!stopped) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				DataSet c = conf;
				int readTimeout = c.getInteger(confHeader, "READ_TIMEOUT");
				if (readTimeout == 0) readTimeout = c.getInteger("SERVER_CONF", "READ_TIMEOUT");
				if (readTimeout > 0) socket.setSoTimeout(readTimeout * 1000);
				Object obj = connectionClass.getDeclaredConstructor().newInstance();
				if (!connectionTasks.add(new Connection(c, logger, socket, obj, true))) socket.close();
			} catch (Exception e) {
				if (stopped) break;
				logger.printWarn("ApplicationServer.accept: " + e);
				try {
					if (socket != null) socket.close();
					Thread.sleep(100);
				} catch (Exception ignore) {}
			}
		}
	}

	/** Returns true after a successful bind until shutdown */
	public boolean isStarted() {
		return serverSocket != null && !stopped;
	}

	/** Returns the task manager that runs the connections */
	public AsynchroTaskManager getClientConnectionTasks() {
		return connectionTasks;
	}

	/** Replaces the configuration handed to new connections */
	public void setServerConfig(DataSet conf) {
		this.conf = conf;
	}

	/** Closes the server socket and shuts the connection tasks down */
	public synchronized void shutdown() {
		stopped = true;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (Exception e) {
		}
		connectionTasks.shutdown();
	}
}
