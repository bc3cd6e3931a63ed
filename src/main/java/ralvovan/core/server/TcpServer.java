package ralvovan.core.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.serv.AsynchroTaskManager;

import ralvovan.core.constant.Statics;

/**
 * TCP proxy server. Each accepted socket goes to a new piper with
 * values = {Socket, String host, Integer localPort, InputStream, OutputStream}.
 */
public class TcpServer extends Server {

	private ServerSocket serverSocket;
	private boolean bufferedInput;
	private boolean bufferedOutput;

	/**
	 * Binds host:port (port 0 = any free port).
	 * @param readTimeout soTimeout (ms) of the accepted sockets
	 * @param bufferedInput the piper gets a BufferedInputStream of the socket, else its plain input stream
	 * @param bufferedOutput the piper gets a BufferedOutputStream of the socket, else its plain output stream
	 */
	public TcpServer(AsynchroTaskManager tasks, Class pipers, String host, int port, int readTimeout, boolean logging,
			boolean bufferedInput, boolean bufferedOutput) throws IOException {
		super(tasks, pipers, host, readTimeout, logging);
		this.bufferedInput = bufferedInput;
		this.bufferedOutput = bufferedOutput;
		serverSocket = SocketHandler.createServerSocket(host, port, 0);
	}

	protected void receive() throws Exception {
		Socket socket = serverSocket.accept();
		try {
			socket.setSoTimeout(readTimeout);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (bufferedInput) in = new BufferedInputStream(in);
			if (bufferedOutput) out = new BufferedOutputStream(out);
			if (logging) Statics.logger.printNotice("TcpServer: accept " + SocketHandler.toString(socket));
			if (!startPiper(new Object[] {socket, host, Integer.valueOf(getLocalPort()), in, out})) throw new IOException("task refused");
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("TcpServer: " + SocketHandler.toString(socket) + " " + e);
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
	}

	public boolean isStarted() {
		return serverSocket.isBound();
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	public boolean isClosed() {
		return serverSocket.isClosed();
	}

	public void shutdown() {
		try {
			serverSocket.close();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
}
