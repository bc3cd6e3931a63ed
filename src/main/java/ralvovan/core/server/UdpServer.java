package ralvovan.core.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import lib.serv.AsynchroTaskManager;

import ralvovan.core.constant.Statics;

/**
 * UDP proxy server. Each received packet is queued for getPacket() and a new piper is started with
 * values = {DatagramSocket, String host, Integer localPort}.
 */
public class UdpServer extends Server {

	private static final int PACKET_SIZE = 65535;

	private DatagramSocket socket;
	private int localPort;
	private Vector packets = new Vector();

	/**
	 * Binds host:port (port 0 = any free port).
	 * @param readTimeout not read (the pipers take their timeouts from the config)
	 */
	public UdpServer(AsynchroTaskManager tasks, Class pipers, String host, int port, int readTimeout, boolean logging) throws IOException {
		super(tasks, pipers, host, readTimeout, logging);
		socket = new DatagramSocket(port, host.length() > 0 ? InetAddress.getByName(host) : null);
		localPort = socket.getLocalPort();
	}

	protected void receive() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
		socket.receive(packet);
		packets.addElement(packet);
		try {
			if (logging) Statics.logger.printNotice("UdpServer: packet " + packet.getSocketAddress() + " " + packet.getLength());
			if (!startPiper(new Object[] {socket, host, Integer.valueOf(getLocalPort())})) throw new IOException("task refused");
		} catch (Exception e) {
			packets.removeElement(packet);
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("UdpServer: " + packet.getSocketAddress() + " " + e);
		}
	}

	/**
	 * Returns the oldest received packet not yet taken, or null.
	 */
	public DatagramPacket getPacket() {
		synchronized (packets) {
			return packets.size() > 0 ? (DatagramPacket) packets.remove(0) : null;
		}
	}

	/**
	 * Sends bytes to host:port from the server's socket.
	 * @param timeout not read (a UDP send does not wait)
	 */
	public void sendPacket(String host, int port, byte[] bytes, int timeout) throws IOException {
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
	}

	public boolean isStarted() {
		return socket.isBound();
	}

	public int getLocalPort() {
		return localPort;
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void shutdown() {
		socket.close();
	}
}
