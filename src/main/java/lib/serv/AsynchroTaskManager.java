package lib.serv;

import java.util.Vector;

import lib.util.Util;

/** The <code>AsynchroTaskManager</code> runs each added {@link Task} on a pool of
 * worker threads.
 * <ul>
 * <li>maxTasks: the most tasks that may wait for a thread; a further <code>add</code>
 * is refused. 0 or less means no bound.</li>
 * <li>maxThreads: the most worker threads; a new worker is started when a task
 * finds no idle one. 0 or less means no bound. With 1 the tasks run one after
 * another in the order they were added.</li>
 * <li>minThreads: idle workers kept alive; the others end after being idle for
 * 60 seconds.</li>
 * </ul>
 * Workers are daemon threads. <code>shutdown()</code> refuses new tasks and lets the
 * workers finish the queued ones; running tasks are not interrupted.
*/

public class AsynchroTaskManager {

	private static final long IDLE_TIMEOUT = 60000;

	private static int threadNo = 0;

	private int maxTasks;
	private int maxThreads;
	private int minThreads;
	private Vector tasks = new Vector();	// tasks waiting for a worker
	private int threads;	// live workers
	private int idle;	// workers waiting for a task
	private boolean stopped;

	/** Construct a task manager */
	public AsynchroTaskManager(int maxTasks, int maxThreads, int minThreads) {
		this.maxTasks = maxTasks;
		this.maxThreads = maxThreads;
		this.minThreads = minThreads;
	}

	/** Queues the task to be executed by a worker thread.
	 * @return false if the task was refused (queue full or shut down) */
	public synchronized boolean add(Task task) {
		if (stopped) return false;
		if (maxTasks > 0 && tasks.size() >= maxTasks) return false;
		tasks.addElement(task);
		if (tasks.size() > idle && (maxThreads <= 0 || threads < maxThreads)) {
			threads++;
			Thread t = new Thread(new Worker(), "AsynchroTask-" + nextThreadNo());
			t.setDaemon(true);
			t.start();
		} else {
			notify();
		}
		return true;
	}

	/** Refuses new tasks; the queued tasks are still executed. */
	public synchronized void shutdown() {
		stopped = true;
		notifyAll();
	}

	/** Returns the current counts */
	public synchronized String toString() {
		return "[ active=" + (threads - idle) + "; threads=" + threads + "; queued=" + tasks.size()
			+ "; maxTasks=" + maxTasks + "; maxThreads=" + maxThreads + "; minThreads=" + minThreads + "; ]";
	}

	private static synchronized int nextThreadNo() {
		return ++threadNo;
	}

	private class Worker implements Runnable {
		public void run() {
			while (true) {
				Task task = null;
				synchronized (AsynchroTaskManager.this) {
					idle++;
					long idleSince = System.currentTimeMillis();
					while (tasks.size() == 0 && !stopped) {
						long rest = IDLE_TIMEOUT - (System.currentTimeMillis() - idleSince);
						if (rest <= 0 && threads > minThreads) break;
						try {
							AsynchroTaskManager.this.wait(rest > 0 ? rest : IDLE_TIMEOUT);
						} catch (InterruptedException e) {
						}
					}
					idle--;
					if (tasks.size() == 0) {
						threads--;
						return;
					}
					task = (Task) tasks.remove(0);
				}
				Util.setThreadName(Thread.currentThread(), task);
				try {
					task.execute();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
