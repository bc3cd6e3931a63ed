/*
 * Checks that TcpServer accepts a connection and hands it to a new Piper task. The task's values
 * array holds the accepted socket, the bind host, the local port and the socket's input stream. It
 * also checks that shutdown leaves the server closed.
 */
package ralvovan.core.server;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

public class TcpServerTest {

	/**
	 * The queue is shared between the task threads and the test. Its capacity is 4, and add throws
	 * if the queue is full.
	 */
	static BlockingQueue<Object[]> handed = new ArrayBlockingQueue<Object[]>(4);

	public static class Piper extends Task {
		public void execute() {
			handed.add(values);
		}
	}

	@Test
	public void handsAcceptedSocketToPiper() throws Exception {
		AsynchroTaskManager sockets = new AsynchroTaskManager(10, 10, 1);
		AsynchroTaskManager transfers = new AsynchroTaskManager(10, 10, 1);
		// Port 0 binds any free port, which is read back through getLocalPort. The 3000 becomes
		// the read timeout of each accepted socket, as asserted below.
		TcpServer server = new TcpServer(sockets, Piper.class, "127.0.0.1", 0, 3000, false, true, false);
		assertTrue(server.isStarted());
		transfers.add(server);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Object[] values = handed.poll(5, TimeUnit.SECONDS);
		assertNotNull(values);
		Socket accepted = (Socket) values[0];
		assertEquals(client.getLocalPort(), accepted.getPort());
		assertEquals(3000, accepted.getSoTimeout());
		assertEquals("127.0.0.1", values[1]);
		assertEquals(server.getLocalPort(), ((Integer) values[2]).intValue());
		client.getOutputStream().write('x');
		// The input stream handed over belongs to the accepted socket, so a byte the client writes
		// is read from it.
		assertEquals('x', ((InputStream) values[3]).read());
		assertTrue(server.loop());
		server.shutdown();
		assertTrue(server.isClosed());
		client.close();
		accepted.close();
	}
}
