/*
 * Serves one client socket as a loop of requests, each handed to a LogicInvoker built from the
 * shared configuration, logger and session manager. Before each request the remote address is
 * checked against an allow list, which is reloaded from a file at most every five minutes, and the
 * response headers configured under HTTP_HEADER are attached. A shared count of open connections
 * ends these keep-alive loops once a configured maximum is reached. init must run before accept or
 * isAllowedHost, because both read conf.
 */
package tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.serv.Logger;
import lib.serv.SessionManager;
import lib.serv.logic.LogicInvoker;
import lib.util.DataSet;
import lib.util.Util;

public class HTTPConnection {
	public static DataSet     conf           = null;
	public static Logger      logger         = null;
	public static SessionManager sessionManager = null;

	/**
	 * Time of the last allow-list load in ms; starting at 0 makes the first isAllowedHost call
	 * read the file.
	 */
	private static long checktime = 0;
	/**
	 * Cached allow-list lines: null lets every host in, and an empty array refuses all of them.
	 */
	private static  String allowedIps[]=null;
	public static void init(DataSet config,Logger logger){
		init(config,logger,null);
	}

	public static void init(DataSet config,Logger logger,SessionManager sessionManager){
		conf=config;
		HTTPConnection.logger  = logger;
		HTTPConnection.sessionManager=sessionManager;
		// The HTTP_CONF value wins; 0 falls back to SERVER_CONF, and 0 there means no limit.
		connectionMax = conf.getInteger("HTTP_CONF", "MAX_CONNECTION_THREADS");
		if (connectionMax == 0) connectionMax = conf.getInteger("SERVER_CONF", "MAX_CONNECTION_THREADS");
	}

	private static int connectionMax=0;
	/**
	 * Open connections across all threads, changed only under the class lock.
	 */
	private static int connectionCount=0;
	public static boolean acceptLog = false;
	public void accept(Socket socket){
		BufferedInputStream  ins = null;
		BufferedOutputStream outs= null;
		try{
			synchronized(HTTPConnection.class){
			connectionCount++;
			}
			ins = new BufferedInputStream (socket.getInputStream ());
			outs= new BufferedOutputStream(socket.getOutputStream());
			long lasttime=System.currentTimeMillis();
			boolean timeout = false;
			while(true){
				// A new invoker is built for each request, on the same socket streams.
				LogicInvoker logic=new LogicInvoker(conf,logger,sessionManager,socket,ins,outs,false);
				// Checked per request, so a host dropped from a reloaded list is refused on the
				// next request of a kept-alive connection.
				if(!isAllowedHost(SocketHandler.getRemoteAddress(socket),true)){
					IOHandler.write(outs,"HTTP/1.1 403 Forbidden\r\n\r\n");
					break;

				}
				// Header errors are swallowed, so a bad header setting never stops the request
				// itself.
				try{
					Object obj=conf.getProperty("HTTP_HEADER");
					if(obj==null){
						synchronized(HTTPConnection.class){
							if(obj==null){
								// the cached header set is applied from the next request on
								DataSet headerSet=new DataSet();
								for(int i=0;i<conf.getSize();i++){
									String head=conf.getHeader(i);
									if(head.equals("HTTP_HEADER")){
										String key  =conf.getName(i);
										String value=conf.getString(i);
										if(key.length()==0     ) continue;
										if(value.length()==0   ) continue;
										// A key like X-Frame@REG_EXP is stored as a property under
										// X-FRAME, the base name upper-cased, and the plain
										// X-Frame entry finds it below through key.toUpperCase().
										if(key.endsWith("@REG_EXP")){
											key=key.substring(0,key.length()-"@REG_EXP".length()).toUpperCase();
											headerSet.setProperty(key,value);
										}else{
											headerSet.setString(key,value);
										}
									}
								}
								conf.setProperty("HTTP_HEADER",headerSet);
							}
						}
					}
					if(obj!=null){
						DataSet headerCnf=(DataSet)obj;
						for(int i=0;i<headerCnf.getSize();i++){
							String key   = headerCnf.getKey(i);
							String value = headerCnf.getString(i);
							Object regExp= headerCnf.getProperty(key.toUpperCase());
							logic.setHeader(key,value,regExp!=null ? (String)regExp : null);
						}
					}
				}catch(Exception e){
				}
				long currenttime=System.currentTimeMillis();
				long interval   =currenttime-lasttime;
				int  readTimeout=conf.getInteger("HTTP_CONF","READ_TIMEOUT");
				if(readTimeout==0)readTimeout=conf.getInteger("SERVER_CONF","READ_TIMEOUT");
				// The flag is set when the gap since the previous request is more than half the
				// read timeout: READ_TIMEOUT 30 gives a gap of 15000 ms.
				if(readTimeout > 0 && interval > readTimeout*1000/2) timeout = true;
				lasttime=System.currentTimeMillis();
				if(!logic.invoke(timeout)) break;
				synchronized(HTTPConnection.class){
					// After each request the connection closes once the open count has reached the
					// limit: with a limit of 10 and 10 open, this loop ends.
					if(connectionMax>0 && connectionMax<=connectionCount)break;
				}
			}
		}catch(Exception e){
			String message = ""+e;
			// Ordinary disconnects and read timeouts are not logged; other errors are logged as
			// warnings when a logger is set.
			if(
					!message.contains("stream has already been closed")
			  &&  !message.contains("Remote host closed connection")
			  &&  !message.contains("Read timed out")
			  &&  !message.contains("Connection reset")
			  &&   logger != null){
				logger.printWarn("HTTPConnection.accept: "+SocketHandler.toString(socket)+" "+message);
			}
		}finally{
			synchronized(HTTPConnection.class){
				connectionCount--;
				// Clamped so the count can't go below zero.
				if(connectionCount<0)connectionCount=0;
			}
		}
	}

	public static boolean isAllowedHost(String remoteaddr,boolean isLog){
		try{
			// Reload at most every 300000 ms (five minutes); a read failure leaves an empty list,
			// which refuses every address until the next reload.
			if( 1000 * 5 * 60 < System.currentTimeMillis() - checktime ){
				checktime = System.currentTimeMillis();
				String filename=conf.getString("HTTP_CONF","ALLOWED_IPS_FILE_PATH");
				if(filename.length()==0)filename=conf.getString("SERVER_CONF","ALLOWED_IPS_FILE_PATH");
				if( filename.length() > 0 ){
					allowedIps = Util.replace("\r","",IOHandler.inputTextFile(filename)).split("\n");
				}else{
					allowedIps = null;
				}
			}
		}catch(Exception e){
			allowedIps = new String[0];
		}

		// Local copy, so a reload by another thread can't swap the array during the scan.
		String ips[]=allowedIps;
		if(ips==null)return true;

		if(remoteaddr!=null){
			for(int i=0;i<ips.length;i++){
				try{
					String ip=ips[i].trim();
					if(ip.length()==0)continue;

					// Each trimmed entry is first tried as a Util.match pattern against the
					// address.
					if(Util.match(ip,remoteaddr)) return true;

					String dip[]=ip.split("-");
					if(dip.length>=2 && remoteaddr.split("\\.").length==4){
						long ipv4 = Util.convertAddr(remoteaddr);
						long ip0  = Util.convertAddr(dip[0]);
						long ip1  = Util.convertAddr(dip[1]);
						if(ipv4==-1 || ip0==-1 || ip1==-1 || ip0>=ip1 ) continue;
						if(ip0<0 || ip1<=0)continue;
						if(ip0 <= ipv4 && ipv4 <= ip1)return true;
					}
				}catch(Exception e){
					continue;
				}
			}
		}
		// Denials are logged only when the caller asks and a logger exists.
		if(isLog && logger!=null){
			logger.printWarn("HTTPConnection.isAllowedHost: false "+remoteaddr);
		}
		return false;
	}


}
