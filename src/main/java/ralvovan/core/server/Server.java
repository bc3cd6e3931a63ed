package ralvovan.core.server;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

import ralvovan.core.constant.Statics;

/**
 * A proxy server: binds in the constructor; execute() (run on Statics.transfers) is the receive loop,
 * which hands each connection or packet to a new piper task on the given task manager.
 * The loop ends when the socket is closed or fails; the socket is then closed.
 */
public abstract class Server extends Task {

	protected AsynchroTaskManager tasks;
	protected Class pipers;
	protected String host;
	protected int readTimeout;
	protected boolean logging;
	private volatile boolean loop = false;
	protected volatile long lastReceivedTime = System.currentTimeMillis();

	/**
	 * @param tasks task manager that runs the pipers
	 * @param pipers piper class: a Task with a public no-arg constructor
	 * @param host bind address; "" = any
	 * @param readTimeout read timeout (ms)
	 * @param logging log each connection or packet
	 */
	protected Server(AsynchroTaskManager tasks, Class pipers, String host, int readTimeout, boolean logging) {
		this.tasks = tasks;
		this.pipers = pipers;
		this.host = host;
		this.readTimeout = readTimeout;
		this.logging = logging;
	}

	/** Waits for one connection or packet and hands it to a piper */
	protected abstract void receive() throws Exception;

	/** true when the socket is bound */
	public abstract boolean isStarted();

	public abstract int getLocalPort();

	/** true when the socket is closed */
	public abstract boolean isClosed();

	/** Closes the socket; the loop ends */
	public abstract void shutdown();

	/** true once the loop has started */
	public boolean loop() {
		return loop;
	}

	/** time (ms) of the start or of the last connection or packet */
	public long getLastReceivedTime() {
		return lastReceivedTime;
	}

	public void execute() {
		loop = true;
		try {
			while (!isClosed()) {
				receive();
				lastReceivedTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			if (!isClosed()) {
				if (Statics.stdout) e.printStackTrace();
				Statics.logger.printError(getClass().getSimpleName() + ": " + host + ":" + getLocalPort() + " " + e);
			}
		} finally {
			shutdown();
		}
	}

	/** Creates a piper, inits it with values and adds it to the task manager */
	protected boolean startPiper(Object[] values) throws Exception {
		Task piper = (Task) pipers.getDeclaredConstructor().newInstance();
		piper.init(values);
		return tasks.add(piper);
	}
}
