package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import tools.JSONParser;

import ralvovan.core.constant.Statics;
import ralvovan.core.socket.Message;
import ralvovan.core.socket.RelayControllerManager;
import ralvovan.core.socket.RelaySocketManager;

public class TunnelLogic extends ConfigLogic {

	protected static boolean stdout = Statics.stdout;

	protected String currentId;
	protected String currentName;
	protected String currentVersion;

	@Override
	public String getDefaultMethodName() {
		String ret = "";
		final int pos = request.getRequestURI().lastIndexOf("/");
		if (pos != -1) {
			ret = request.getRequestURI().substring(pos + 1, request.getRequestURI().length());
		}

		currentId = Statics.conf.getString("SERVER_CONF", "ID");
		currentName = Statics.conf.getString("SERVER_CONF", "NAME");
		currentVersion = Statics.conf.getString("SERVER_CONF", "VERSION");
		return (ret);
	}

	//----------------------------------------------------------
	// check
	//----------------------------------------------------------

	protected boolean checkNonce() {
		if (!request.getParameter("nonce").equals(SocketManager.getNonceConfig())) {
			return false;
		}
		return true;
	}

	protected boolean checkAgreement() {
		if (Statics.conf.getString("SERVER_CONF", "ID").length() == 0) {
			return false;
		}
		return true;
	}

	//----------------------------------------------------------
	// me
	//----------------------------------------------------------

	/*
	 * Access peripheral information
	 */
	public void info() throws Exception {
		String error = "";
		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			DataSet info = new DataSet();
			info.setString("id", Statics.conf.getString("SERVER_CONF", "ID"));
			info.setString("name", Statics.conf.getString("SERVER_CONF", "NAME"));
			int connected = 0;
			String phrase01 = Statics.conf.getString("RELAY_CONF_01", "PHRASE");
			String phrase02 = Statics.conf.getString("RELAY_CONF_02", "PHRASE");
			// relay
			if (RelayControllerManager.getRelayCount(1) > 0) {
				connected++;
			}
			if (RelayControllerManager.getRelayCount(2) > 0) {
				connected++;
			}
			// disable
			if (phrase01.length() == 0 || phrase02.length() == 0) {
				connected = -1;
			}
			info.setInteger("connected", connected);

			writeJson(200, info);

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("failed to retrieve device info (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("device info retrieved successfully"));
			}
		}
	}

	/*
	 * Change the name information of the device
	 */
	public void update() throws Exception {
		String error = "";
		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			String name = request.getParameter("name");
			if (name.length() > 20 || Util.matchRangeChars('\u0000', '\u001f', name)) {
				error = "Invalid paramter: name";
				writeResponse(403, error);
				return;
			}

			synchronized (Statics.mutex) {
				// new config
				DataSet config = SocketManager.newConfig();

				// update config in memory
				config.setString("SERVER_CONF", "NAME", name);

				if (!SocketManager.updateConfig(config)) {
					error = "Failed to update";
					writeResponse(503, error);
					return;
				}
			}

			// response
			writeResponse(200, "Successful");

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("failed to update name (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("name updated successfully"));
			}
		}
	}

	//----------------------------------------------------------
	// devices
	//----------------------------------------------------------

	/*
	 * Get a list of all devices
	 */
	public void list() throws Exception {
		String error = "";
		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			List devices = new ArrayList();

			// get all info
			List relayInfoList = SocketManager.getRecvRelayInfoList(false);
			for (int i = 0; i < relayInfoList.size(); i++) {
				DataSet info = (DataSet) relayInfoList.get(i);
				String id = info.getString("RECV_ID");
				String phrase = info.getString("PHRASE");
				String name = info.getString("NAME");
				String status = info.getString("STATUS");
				long lastConnection = Util.toLong(info.getString("LAST_CONN"));
				if (phrase.length() == 0 || status.equals("-1") || id.indexOf("$") == -1) {
					continue;
				}
				DataSet device = new DataSet();
				device.setString("id", id);
				device.setString("name", name);
				device.setLong("lastConnection", lastConnection);

				// remote config proxy server
				addRemoteConfigPort(id);

				devices.add(device);
			}

			// reset
			resetCheckInterval();

			// response
			writeJson(200, devices);

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("failed to retrieve device list (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("device list retrieved successfully "));
			}
		}
	}

	public DataSet getDeviceInfo(String getId) {
		if (getId == null || getId.length() == 0) {
			return (null);
		}

		// get all info
		List relayInfoList = SocketManager.getRecvRelayInfoList(false);
		for (int i = 0; i < relayInfoList.size(); i++) {
			DataSet info = (DataSet) relayInfoList.get(i);
			String id = info.getString("RECV_ID");
			if (getId.equals(id)) {
				return (info);
			}
		}
		return (null);
	}

	/*
	 * Generate a QR code for config information
	 */
	@Override
	public void qrcode() throws Exception {
		String error = "";
		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			String host = request.getParameter("host");
			int port = Util.toInteger(request.getParameter("port"));
			String path = request.getParameter("path");
			String url = request.getParameter("url");

			// check host
			if (host.length() == 0 || !Util.matchIpAddr(host)) {
				error = "Invalid paramter: host";
				writeResponse(403, error);
				return;
			}
			// check port
			if (port < 1 || port > 65535) {
				error = "Invalid paramter: port";
				writeResponse(403, error);
				return;
			}
			// check path
			if (path.length() == 0) {
				error = "Invalid paramter: path";
				writeResponse(403, error);
				return;
			}
			if (!isValidPath(path)) {
				error = "Invalid paramter: path";
				writeResponse(403, error);
				return;
			}

			// create url
			currentSettingUrl = createSettingUrl(host, port, path, false, true);

			if (url.equals("true")) {
				writeResponse(200, currentSettingUrl);
				return;
			}

			// response QR code
			generateQrCodeImage(currentSettingUrl);
		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("failed to generate QR code (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("QR code generated successfully"));
			}
		}
	}

	//--------------------------------------------------------------
	// add
	//--------------------------------------------------------------

	public String getRecvIdOfSetting(String setting) {
		String id = "";
		try {
			// check agreement
			if (!checkAgreement()) {
				return (null);
			}

			if (setting.length() == 0 || !isValidHex(setting)) {
				return (null);
			}

			// check key
			String token = checkSettingKey(Statics.conf.getString("SERVER_CONF", "ID"), setting, false);

			String[] ss = new String[11];
			ss = Util.split(ss, ";", token);

			id = ss[0];

			return (id);

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return (null);
	}

	/*
	 * Add config information
	 */
	public void add() throws Exception {

		String error = "";
		String id = "";
		try {
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			String setting = request.getParameter("setting");

			// check setting
			if (setting.length() == 0 || !isValidHex(setting)) {
				error = "Invalid paramter: setting";
				writeResponse(403, error);
				return;
			}

			DataSet device = new DataSet();
			String status = "0";
			if (request.getParameter("remote").equals("disable")) {
				status = "";
			}
			device.setString("STATUS", status);
			device.setString("LAST_CONN", "");

			// add
			Object[] ret = addRecvIdToClientSide(Statics.conf.getString("SERVER_CONF", "ID"), setting, device);
			if (ret != null && ret[0] != null) {
				error = (String) ret[0];
				int code = ((Integer) ret[1]).intValue();
				id = (String) ret[2];
				writeResponse(code, error);
				return;
			}

			// reset
			resetCheckInterval();

			// response
			writeResponse(200, SocketManager.getNonceConfig());

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("[" + Statics.idPrefix(id) + "] failed to add device (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("[" + Statics.idPrefix(id) + "] device added successfully"));
			}
			SocketManager.resetCheckInterval();
		}

	}

	/*
	 * Delete config information
	 */
	public void delete() throws Exception {
		String error = "";
		String id = "";

		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			// check id
			id = request.getParameter("id");
			String myId = Statics.conf.getString("SERVER_CONF", "ID");
			if (id.length() == 0 || !isValidId(id) || myId.equals(id)) {
				error = "Invalid paramter: id";
				writeResponse(403, error);
				return;
			}

			synchronized (Statics.mutex) {
				String server01 = Statics.conf.getString("RELAY_CONF_" + id, "HOST_01");
				String server02 = Statics.conf.getString("RELAY_CONF_" + id, "HOST_02");
				// delete
				if (server01.length() > 0 && server02.length() > 0) {
					// new config
					DataSet config = SocketManager.newConfig();
					// update config in memory
					config.setString("RELAY_CONF_" + id, "STATUS", "" + -1);

					if (!SocketManager.updateConfig(config)) {
						error = "Failed to delete";
						writeResponse(503, error);
						return;
					}
				}
			}

			// reset
			resetCheckInterval();

			// response
			writeResponse(200, "Successful");
		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("[" + Statics.idPrefix(id) + "] failed to delete device (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("[" + Statics.idPrefix(id) + "] device deleted successfully"));
			}
			SocketManager.resetCheckInterval();
		}

	}

	/*
	 * Access peripheral server
	 */
	public void access() throws Exception {

		String error = "";
		String id = "";
		String host = "";
		int port = 0;
		try {
			// check nonce
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// check agreement
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}

			// check id
			id = request.getParameter("id");

			if (request.getHeader("Content-Type").equals("application/x-www-form-urlencoded")) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			InputStream in = request.getInputStream();
			OutputStream out = null;
			long contentLength = Util.toLong(request.getHeader("Content-Length"));
			Socket socket = null;
			InputStream proxyIn = null;
			OutputStream proxyOut = null;
			int connTimeout = 25;
			int readTimeout = 25;
			try {
				// proxy port
				int proxyPort = ProxyManager.getRemoteConfigProxyPort(id);
				if (proxyPort == -1) {
					error = "Invalid paramter: id";
					writeResponse(403, error);
					return;
				}

				byte[] body = readBody(in, contentLength);
				ByteArrayInputStream bais = new ByteArrayInputStream(body);
				JSONParser parser = new JSONParser(bais, "8859_1", true);
				DataSet jsonMap = parser.parse();
				host = jsonMap.getDataSet(0).getString("host");
				port = jsonMap.getDataSet(0).getInteger("port");
				String path = jsonMap.getDataSet(0).getString("path");
				bais = null;
				if (host.length() == 0 || port == 0 || path.length() == 0) {
					throw new IOException("Invalid json parameters");
				}

				// connect
				socket = SocketManager.createSocket("127.0.0.1", proxyPort, false, connTimeout, readTimeout);

				proxyIn = new BufferedInputStream(socket.getInputStream());
				proxyOut = new BufferedOutputStream(socket.getOutputStream());

				// local address
				int sport = socket.getLocalPort();
				Message message = null;
				int waitTotal = 3000;
				int waitTime = 10;

				int proxyDestPort = Statics.conf.getInteger("HTTP_CONF", "DEST_PORT");
				if (proxyDestPort == 0) {
					proxyDestPort = ProxyManager.getRemoteConfigLocalPort(id);
				}
				if (proxyDestPort <= 0) {
					// default
					proxyDestPort = 10000;
				}
				// wait until the relay socket for this local port is registered
				while (waitTotal > 0) {
					message = RelaySocketManager.getRelaySocketMessageId("127.0.0.1", sport, "127.0.0.1", proxyDestPort);
					if (message != null) {
						break;
					}
					Thread.sleep(waitTime);
					waitTotal -= waitTime;
				}
				if (message == null) {
					throw new IOException("No relay socket");
				}
				String randnum = message.random;
				// remote key
				String remoteRequestKey = Util
						.toHex(Encrypt.generateSha256("" + sport + "_" + randnum));
				// write
				StringBuffer sb = new StringBuffer();
				sb.append("POST /tunnel/proxy" + " HTTP/1.1" + "\r\n");
				sb.append("Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
				sb.append("Host: " + "127.0.0.1" + ":" + proxyPort + "\r\n");
				sb.append("Content-Length: " + body.length + "\r\n");
				sb.append("Connection: close" + "\r\n");
				sb.append("X-Remote-Request-Key: " + remoteRequestKey + "\r\n");
				sb.append("\r\n");
				IOHandler.write(proxyOut, sb.toString());
				for (int i = 0; i < body.length; i++) {
					proxyOut.write(body[i] & 0xff);
				}
				proxyOut.flush();

				// line
				String first = IOHandler.readLine(proxyIn);

				if (first == null) {
					throw new IOException("Connection closed");
				}
				int i = Util.count(" ", first);
				String[] ary = new String[i];
				ary = Util.split(ary, " ", first);
				int responseCode = Util.toInteger(ary[1]);
				if (responseCode == 0) {
					// error
					throw new IOException("No response");
				}

				String responseType = "";
				long responseLength = 0;
				String key = null;
				while ((key = IOHandler.readLine(proxyIn)) != null) {
					if (key.length() == 0) {
						break;
					}
					int pos = key.indexOf(": ");
					if (pos > -1) {
						String k = key.substring(0, pos).toLowerCase();
						String v = key.substring(pos + 2);
						if (k.equals("content-length")) {
							responseLength = Util.toLong(v);
						}
						else if (k.equals("content-type")) {
							responseType = v;
						}
					}
				}
				// header
				response.setStatus(responseCode);
				if (responseType != null && responseType.length() > 0) {
					response.setContentType(responseType);
				}
				response.setContentLength(responseLength);
				// ouput
				out = response.getOutputStream(false);
				if (responseLength > 0) {
					int c = -1;
					long total = 0;
					while ((c = proxyIn.read()) != -1) {
						total++;
						out.write(c);
						if (total == responseLength) {
							// last
							break;
						}
					}
					out.flush();
				}

				if (responseCode != 200) {
					error = first;
				}

			}
			catch (IOException ie) {
				throw ie;
			}
			catch (Exception ee) {
				throw new IOException(ee);
			}
			finally {
				try {
					if (proxyIn != null) {
						proxyIn.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (proxyOut != null) {
						proxyOut.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (socket != null) {
						socket.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
			}

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("[" + Statics.idPrefix(id) + "] failed to access device " + ((host.length() > 0) ? ("" + host + ":" + port) : "") + " (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("[" + Statics.idPrefix(id) + "] successfully accessed device " + ((host.length() > 0) ? ("" + host + ":" + port) : "")));
			}
			SocketManager.resetCheckInterval();
		}

	}

	//----------------------------------------------------------
	// proxy
	//----------------------------------------------------------

	@Override
	public void proxy() throws Exception {
		String error = "";
		String host = "";
		int port = 0;
		String id = null;
		try {
			// check remote request key
			if ((id = authorizedRemote()) == null) {
				error = "Invalid remote request key";
				writeResponse(401, error);
				return;
			}

			InputStream in = request.getInputStream();
			OutputStream out = null;
			long contentLength = Util.toLong(request.getHeader("Content-Length"));
			Socket socket = null;
			InputStream proxyIn = null;
			OutputStream proxyOut = null;
			File tmpFile = null;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			int connTimeout = 20;
			int readTimeout = 20;
			try {
				byte[] body = readBody(in, contentLength);
				ByteArrayInputStream bais = new ByteArrayInputStream(body);
				JSONParser parser = new JSONParser(bais, "8859_1", true);
				DataSet jsonMap = parser.parse();
				String method = jsonMap.getDataSet(0).getString("method").toUpperCase();
				if (method.length() == 0) {
					method = "GET";
				}
				host = jsonMap.getDataSet(0).getString("host");
				port = jsonMap.getDataSet(0).getInteger("port");
				String path = jsonMap.getDataSet(0).getString("path");
				boolean isSSL = jsonMap.getDataSet(0).getString("ssl").equals("true");
				String proxyBody = jsonMap.getDataSet(0).getString("body");
				String proxyContentType = jsonMap.getDataSet(0).getString("type");
				bais = null;

				// connect
				socket = SocketHandler.createSocket(host, port, isSSL, connTimeout, readTimeout, null, null, null);

				proxyIn = new BufferedInputStream(socket.getInputStream());
				proxyOut = new BufferedOutputStream(socket.getOutputStream());

				// write
				StringBuffer sb = new StringBuffer();
				sb.append(method + " " + path + " HTTP/1.1" + "\r\n");
				sb.append("Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
				sb.append("Host: " + host + ":" + port + "\r\n");
				sb.append("Content-Length: " + proxyBody.length() + "\r\n");
				if (proxyContentType.length() > 0) {
					sb.append("Content-Type: " + proxyContentType + "\r\n");
				}
				sb.append("Connection: close" + "\r\n");
				sb.append("\r\n");
				if (Statics.stdout) {
					System.out.println(sb.toString() + proxyBody);
				}
				IOHandler.write(proxyOut, sb.toString());
				IOHandler.write(proxyOut, proxyBody);
				proxyOut.flush();

				// line
				String first = IOHandler.readLine(proxyIn);
				if (first == null) {
					throw new IOException("Connection closed");
				}
				if (Statics.stdout) {
					System.out.println(first);
				}
				int i = Util.count(" ", first);
				String[] ary = new String[i];
				ary = Util.split(ary, " ", first);
				int responseCode = Util.toInteger(ary[1]);
				if (responseCode == 0) {
					// error
					throw new IOException("No response");
				}

				String responseType = "";
				String transferEncoding = "";
				long responseLength = -1;
				String key = null;
				while ((key = IOHandler.readLine(proxyIn)) != null) {
					if (Statics.stdout) {
						System.out.println(key);
					}
					if (key.length() == 0) {
						break;
					}
					int pos = key.indexOf(": ");
					if (pos > -1) {
						String k = key.substring(0, pos).toLowerCase();
						String v = key.substring(pos + 2);
						if (k.equals("content-length")) {
							responseLength = Util.toLong(v);
						}
						else if (k.equals("content-type")) {
							responseType = v;
						}
						if (k.equals("transfer-encoding")) {
							transferEncoding = v;
						}
					}
				}
				// header
				response.setStatus(responseCode);
				if (responseType != null && responseType.length() > 0) {
					response.setContentType(responseType);
				}

				//-----------------------------------
				// chunked
				//-----------------------------------
				if (transferEncoding.equals("chunked")) {
					tmpFile = SocketManager.getTmpFile(host + ":" + port + "@" + path);
					tmpOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
					// write tmp
					parseChunked(proxyIn, tmpOut);
					tmpOut.flush();
					tmpOut.close();

					responseLength = tmpFile.length();

					response.setContentLength(responseLength);
					// ouput
					tmpIn = new BufferedInputStream(new FileInputStream(tmpFile));
					out = response.getOutputStream(false);
					if (responseLength > 0) {
						int c = -1;
						long total = 0;
						while ((c = tmpIn.read()) != -1) {
							total++;
							out.write(c);
							if (total == responseLength) {
								// last
								break;
							}
						}
						out.flush();
					}
					tmpIn.close();
				}
				else {
					response.setContentLength(responseLength);
					// ouput (until the connection closes without Content-Length)
					out = response.getOutputStream(false);
					if (responseLength != 0) {
						int c = -1;
						long total = 0;
						while ((c = proxyIn.read()) != -1) {
							total++;
							out.write(c);
							if (total == responseLength) {
								// last
								break;
							}
						}
						out.flush();
					}
				}
				if (responseCode != 200) {
					error = first;
				}
			}
			catch (IOException ie) {
				throw ie;
			}
			catch (Exception ee) {
				throw new IOException(ee);
			}
			finally {
				try {
					if (tmpIn != null) {
						tmpIn.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (tmpOut != null) {
						tmpOut.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (tmpFile != null) {
						tmpFile.delete();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (proxyIn != null) {
						proxyIn.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (proxyOut != null) {
						proxyOut.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
				try {
					if (socket != null) {
						socket.close();
					}
				}
				catch (Exception f) {
					if (Statics.stdout) {
						f.printStackTrace();
					}
				}
			}

		}
		catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);

		}
		finally {
			if (error != null && error.length() != 0) {
				Statics.logger.printError(Statics.error("[" + Statics.idPrefix(id) + "] failed to access server " + ((host.length() > 0) ? ("" + host + ":" + port) : "") + " (" + error + ")"));
			}
			else {
				Statics.logger.printNotice(Statics.notice("[" + Statics.idPrefix(id) + "] successfully accessed server " + ((host.length() > 0) ? ("" + host + ":" + port) : "")));
			}
		}

	}

	private byte[] readBody(InputStream in, long contentLength) throws IOException {
		if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
			throw new IOException("Invalid Content-Length: " + contentLength);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		long total = 0;
		while (total < contentLength) {
			int n = in.read(b, 0, (int) Math.min(b.length, contentLength - total));
			if (n == -1) {
				break;
			}
			buf.write(b, 0, n);
			total += n;
		}
		return buf.toByteArray();
	}

	private void parseChunked(InputStream in, OutputStream out) throws IOException {
		int c = -1;
		StringBuffer sb = new StringBuffer();
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				String size = sb.toString();
				sb.delete(0, sb.length());
				int v = Integer.parseInt(size, 16);
				if (v == 0) {
					// end
					while ((c = in.read()) != -1) {
						if (c == '\n') {
							// end
							break;
						}
					}
					break;
				}
				else {
					while ((c = in.read()) != -1) {
						sb.append((char) c);
						if (sb.length() == v) {
							IOHandler.write(out, sb.toString());
							sb.delete(0, sb.length());
							break;
						}
					}
					while ((c = in.read()) != -1) {
						if (c == '\n') {
							// end
							break;
						}
					}
				}
				continue;
			}
			else if (c == '\r') {
				// no operation
				continue;
			}
			sb.append((char) c);
		}
		out.flush();
	}

	//-----------------------------------------------
	// json
	//-----------------------------------------------

	private void jsonMap(DataSet map, StringBuffer sb) throws Exception {
		int len = map.getSize();
		sb.append("{");
		for (int i = 0; i < len; i++) {
			String key = Util.replace("\"", "\\\"", map.getKey(i));
			if (i > 0) {
				sb.append(",");
			}
			sb.append("\"" + key + "\":");
			Object value = map.getObject(i);
			if (value instanceof String) {
				value = Util.replace("\n", "\\n",
						Util.replace("\r", "",
								Util.replace("\"", "\\\"", Util.replace("\\", "\\\\", (String) value))));
				sb.append("\"" + value + "\"");
			}
			if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
				sb.append("" + value);
			}
			if (value instanceof DataSet) {
				jsonMap((DataSet) value, sb);
			}
			if (value instanceof List) {
				jsonList((List) value, sb);
			}
		}
		sb.append("}");
	}

	private void jsonList(List list, StringBuffer sb) throws Exception {
		int len = list.size();
		sb.append("[");
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(",");
			}
			Object value = list.get(i);
			if (value instanceof String) {
				value = Util.replace("\n", "\\n",
						Util.replace("\r", "",
								Util.replace("\"", "\\\"", Util.replace("\\", "\\\\", (String) value))));
				sb.append("\"" + value + "\"");
			}
			else if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
				sb.append("" + value);
			}
			else if (value instanceof DataSet) {
				jsonMap((DataSet) value, sb);
			}
			else if (value instanceof List) {
				jsonList((List) value, sb);
			}
		}
		sb.append("]");
	}

	//-----------------------------------------------
	// response json
	//-----------------------------------------------

	public void writeJson(int responseCode, DataSet map) throws Exception {
		response.setStatus(responseCode);
		response.resetBuffer();
		response.setContentType("application/json; charset=" + Util.DEFAULT_ENCODING);
		StringBuffer sb = new StringBuffer();
		jsonMap(map, sb);

		response.write(sb.toString());
	}

	public void writeJson(int responseCode, List list) throws Exception {
		response.setStatus(responseCode);
		response.resetBuffer();
		response.setContentType("application/json; charset=" + Util.DEFAULT_ENCODING);
		StringBuffer sb = new StringBuffer();
		jsonList(list, sb);

		response.write(sb.toString());
	}

	//-------------------------------------
	// tool
	//-------------------------------------

	public static void printNotice(String msg) {
		try {
			Statics.logger.printNotice(Statics.notice(msg));
		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
	}

	public static void printError(String msg) {
		try {
			Statics.logger.printError(Statics.error(msg));
		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
	}

	public static boolean matchId(String s) {
		try {
			return (Util.match("^[0-9a-zA-Z_$]*$", s));
		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
		return (false);
	}

	public static boolean matchNumber(String s) {
		try {
			return (Util.match("^[0-9]*$", s));
		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
		return (false);
	}

	public static int matchInteger(String s) {
		try {
			boolean match = Util.match("^[0-9]*$", s);
			if (!match) {
				return (-1);
			}
			return (Util.toInteger(s));
		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
		return (-1);
	}

	public void print_log() throws Exception {

		String error = "";
		try {
			// check nonce
			if (!checkNonce()) {
				// error
				writeResponse(403, "Forbidden");
				return;
			}
			printNotice(request.getParameter("message"));

			// success
			writeResponse(200, "Successful");

		}
		catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	public static void printLog(String id, String message) throws Exception {
		int connTimeout = 20;
		int readTimeout = 20;
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			String host = "127.0.0.1";
			int port = Statics.conf.getInteger("HTTP_CONF", "PORT");

			socket = SocketManager.createSocket(host, port, false, connTimeout, readTimeout);

			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());

			String nonce = SocketManager.getNonceConfig(id);
			String param = "?nonce=" + URLEncoder.encode(nonce, Util.DEFAULT_ENCODING);
			param += "&message=" + URLEncoder.encode(message, Util.DEFAULT_ENCODING);

			StringBuffer sb = new StringBuffer();
			sb.append("GET /tunnel/print_log" + param + " HTTP/1.1" + "\r\n");
			sb.append("Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
			sb.append("Host: " + host + ":" + port + "\r\n");
			sb.append("Connection: close" + "\r\n");
			sb.append("\r\n");
			IOHandler.write(out, sb.toString());

			// line
			String first = IOHandler.readLine(in);
			if (first == null) {
				throw new IOException("Connection closed");
			}
			String[] ary = new String[Util.count(" ", first)];
			ary = Util.split(ary, " ", first);
			int responseCode = Util.toInteger(ary.length > 1 ? ary[1] : "");

			if (responseCode != 200) {
				throw new IOException("Invalid responseCode: " + responseCode);
			}

			long responseLength = 0;
			String key = null;
			while ((key = IOHandler.readLine(in)) != null) {
				if (key.length() == 0) {
					break;
				}
				int pos = key.indexOf(": ");
				if (pos > -1) {
					String k = key.substring(0, pos).toLowerCase();
					String v = key.substring(pos + 2);
					if (k.equals("content-length")) {
						responseLength = Util.toLong(v);
					}
				}
			}
			if (responseLength > 0) {
				long total = 0;
				int c = -1;
				while ((c = in.read()) != -1) {
					total++;
					if (total == responseLength) {
						// last
						break;
					}
				}
			}

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// close
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (socket != null) {
					socket.close();
				}
			}
			catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
		}
	}
}
