/*
 * Runs one relay control connection as a looping task. Each pass reads the server settings. If no
 * socket is open, it connects to the relay, either directly or through an HTTP CONNECT gateway
 * with an optional SSL upgrade. It then runs the key handshake and sends an AES-encrypted login
 * line. Once connected, it reads encrypted control messages: it answers notices via receiveNotice
 * and hands the socket to a TCP or UDP piper for each relay request. Failures close the socket,
 * mark the relay host unavailable and wait with a back-off shared through
 * RelayConnection.currentWaitingInterval. The stop() flag and Statics.shutdown are checked between
 * steps, never while a piper runs.
 */
package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ConfigLogic;
import ralvovan.core.main.ProxyManager;
import ralvovan.core.main.SocketManager;

/**
 * A Task whose execute() holds the whole connection life cycle; it reports status to
 * RelayControllerManager, using 2 while a piper owns the socket and 0 on most exits.
 */
public class RelayController extends Task
	  implements ParamNames, CoreTypes {
	private static String relayHostInfo = null;
	
	/**
	 * Shared by every controller; set to the current time on each successful login.
	 */
	private static long lastConnectedDate = 0;
	/**
	 * Serialises the check of ProxyManager.currentConnSendR against MAX_RECV_CONN across all
	 * controllers.
	 */
	private static Object mutex=new Object();
	
	private int relayNo;
	private Socket socket;
	private InputStream sins;
	private OutputStream souts;
	/**
	 * secretKey and iv decrypt incoming text; secretKeyP and ivP encrypt outgoing text;
	 * privateKeyP feeds the P2P key derivation; all come from negotiateRelayHandshake.
	 */
	private String secretKey;
	private String iv;
	private String privateKeyP;
	private String secretKeyP;
	private String ivP;
	/**
	 * Text of the last exception; a repeat of the same text is not logged again, and a non-empty
	 * value triggers the back-off sleep.
	 */
	private String error;
	/**
	 * Counts failures since execute() began; the loop gives up once it reaches 100.
	 */
	private int errorCount;
	private boolean reconnected=false;
	private boolean completed=false;
	private boolean stopped=false;
	private boolean onetime=false;
	/**
	 * This controller's slot in the pool; it is part of the control message id, and the loop keeps
	 * going only while it is at most RELAY_POOL.
	 */
	private int count;
	private int connCount;
	/**
	 * True from the piper hand-off until the piper has finished and the socket has been released.
	 */
	private boolean busy=false;
	private long connectedDate;
	
	public RelayController(int relayNo, int count, boolean onetime) {
		super();
		this.relayNo=relayNo;
		this.count=count;
		this.onetime=onetime;
	}
	@Override
	public void execute() {
		try {
			int maxRecvConn = 0;
			int connTimeout;
			int readTimeout;
			error=null;
			errorCount=0;
			connCount=0;
			stopped=false;
			// Starts from the shared interval, so a new controller continues the back-off that
			// earlier failures built up.
			int waitingInterval=RelayConnection.currentWaitingInterval;
			while (true) {
				if (Statics.shutdown) {
					close();
					
					if (Statics.stdout) {
						System.out.println("#RelayController: stop1 ["+relayNo+"]  stopped="+stopped+" shutdown="+Statics.shutdown);
					}
					return;
				}
				String id = Statics.conf.getString("SERVER_CONF", "ID");
				maxRecvConn = Statics.conf.getInteger("SERVER_CONF", "MAX_RECV_CONN");
				// A configured 0 means the default of 5 concurrent receive connections; RELAY_POOL
				// 0 likewise becomes 1.
				if (maxRecvConn==0) {
					maxRecvConn=5;
				}
				int relayPool = Statics.conf.getInteger("SERVER_CONF", "RELAY_POOL");
				if (relayPool==0) {
					relayPool=1;
				}
				connTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
				readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
				// No relay info for this number ends the task with status 0; an empty host or port
				// ends it without any status update.
				DataSet dset = SocketManager.getRelayInfo(relayNo);
				if (dset==null) {
					RelayControllerManager.setRelayStatus(this, 0);
					return;
				}
				String relayNoStr = Util.formatNumber(relayNo,2);
				dset.getString("PHRASE");
				String host=dset.getString("HOST");
				int port=dset.getInteger("PORT");
				boolean ssl=dset.getString("SSL").equals("true");
				String gatewayHost=dset.getString("GATEWAY_HOST");
				int gatewayPort=dset.getInteger("GATEWAY_PORT");
				if (host.length()==0 || port==0) {
					return;
				}
				String hostInfo="";
				int errorFlag=0;
				try {
					if (id.length()==0) {
						throw new IOException("ID is not set");
					}
					if (Statics.stdout) {
						System.out.println("#RelayController connCount="+connCount+" socket="+socket);
					}
					// A socket kept from the previous pass after a recycle skips connect and login
					// and goes straight to reading commands.
					if (socket==null) {
						if (maxRecvConn>0) {
							synchronized (mutex) {
								// Refuses to connect when the receive-side connection count has
								// reached the limit; the error then goes through the normal
								// failure and back-off path.
								if (ProxyManager.currentConnSendR>=maxRecvConn) {
									throw new IOException("exceeded max concurrent connections "+maxRecvConn);
								}
							}
						}
						if (gatewayHost.length()==0 || gatewayPort==0) {
							socket = SocketManager.createSocket(host, port, ssl, connTimeout, readTimeout);
							sins=socket.getInputStream();
							souts=socket.getOutputStream();
						} else {
							// tunnel through the HTTP proxy gateway
							hostInfo=" <gateway "+gatewayHost+":"+gatewayPort+">";
							// The gateway leg is always plain TCP; SSL to the relay, if wanted, is
							// layered on after the tunnel is open.
							socket = SocketManager.createSocket(gatewayHost, gatewayPort, false, connTimeout, readTimeout);
							if (Statics.stdout) {
								System.out.println("#RelayController: ["+relayNo+"] gateway="+socket);
							}
							sins=socket.getInputStream();
							souts=socket.getOutputStream();
							String line=null;
							String code=null;
							String targetSpec=host+":"+port;
							// The request line ends in CRLF, and the write adds a second CRLF to
							// end the header block; for the retry, one header is appended before
							// that blank line.
							String request="CONNECT "+targetSpec+" HTTP/1.0"+"\r\n";
							IOHandler.write(souts,request+"\r\n");
							String response=IOHandler.readLine(sins);
							if (Statics.stdout) {
								System.out.println("#RelayController: ["+relayNo+"] response1="+response);
							}
							// For a status line such as "HTTP/1.0 407 Proxy Authentication
							// Required", this yields "407".
							code=getCode(response);
							// Any 4xx answer first drains the rest of the header block up to its
							// blank line, then resends CONNECT on the same socket with Basic
							// credentials.
							if (code.startsWith("4")) {
								// retry with basic proxy authentication
								while ((line=IOHandler.readLine(sins))!=null) {
									if (Statics.stdout) {
										System.out.println("#RelayController: ["+relayNo+"] response1="+line);
									}
									if (line.length()==0) {
										break;
									}
								}
								String gatewayUserId=dset.getString("GATEWAY_USER_ID");
								String gatewayPassword=dset.getString("GATEWAY_PASSWORD");
								String authStr=gatewayUserId+":"+gatewayPassword;
								// The user:password string is encoded as ISO-8859-1 bytes and then
								// Base64-encoded to build the Basic value.
								byte[] b=authStr.getBytes("ISO8859_1");
								String userPassword = Util.encodeBase64(b);
								String basic = "Basic "+userPassword;
								request=request+"Proxy-Authorization: "+basic+"\r\n";
								IOHandler.write(souts,request+"\r\n");
								response=IOHandler.readLine(sins);
								if (Statics.stdout) {
									System.out.println("#RelayController: ["+relayNo+"] response2="+response);
								}
								code=getCode(response);
							}
							// Only 200 opens the tunnel; the remaining headers are read up to the
							// blank line so the stream then starts at relay data. Any other code
							// throws with the status line as the message.
							if (code.equals("200")) {
								while ((line=IOHandler.readLine(sins))!=null) {
									if (Statics.stdout) {
										System.out.println("#RelayController: ["+relayNo+"] response3="+line);
									}
									if (line.length()==0) {
										break;
									}
								}
							} else {
								throw new IOException(response);
							}
							if (ssl) {
								// Wraps the already tunnelled socket, so the TLS session runs end
								// to end with the relay through the gateway.
								socket = SocketHandler.createSSLSocket(socket);
								if (Statics.stdout) {
									System.out.println("#RelayController: ["+relayNo+"] socket="+socket);
								}
								sins=socket.getInputStream();
								souts=socket.getOutputStream();
							}
						}
						// Buffering is added only after any SSL wrap, so reads and writes go
						// through the final streams.
						sins=new BufferedInputStream(sins);
						souts=new BufferedOutputStream(souts);
						String [] ticket = RelaySocketManager.getSessionTicket(host,port);
						String ticketKey = ticket[0];
						String ticketValue = ticket[1];
						// Returns five values in the order used below: incoming key and IV,
						// outgoing key and IV, then the private key for P2P.
						String[] keys=RelaySocketManager.negotiateRelayHandshake(relayNo, host, port, sins, souts, ticketKey, ticketValue, false, null, null);
						secretKey=keys[0];
						iv=keys[1];
						secretKeyP=keys[2];
						ivP=keys[3];
						privateKeyP=keys[4];
						dset=SocketManager.getRelayInfo(relayNo);
						String keyword = dset.getString("AUTHORIZED_KEYWORD");
						String version = Statics.conf.getString("SERVER_CONF", "VERSION");
						String ctrlMessageId=Message.createCtrlMessageId(id, count);
						// The login line is: message id, keyword, then the version with the OS
						// type appended directly, and "1" or "0" for the onetime flag.
						String s=ctrlMessageId+" "+keyword+" "+version+SocketManager.getOsType()+" "+(onetime ? "1":"0");
						if (Statics.stdout) {
							System.out.println("###"+ctrlMessageId+"###");
						}
						s=Encrypt.encodeAes(secretKeyP,ivP,s);
						s=Crypto.createValue(s);
						IOHandler.write(souts,s);
						// The reply is decrypted with the incoming keys and must start with "OK";
						// an empty reply is reported as "Connection closed".
						String response=Crypto.readText(sins,null);
						response=Encrypt.decodeAes(secretKey,iv,response);
						if (!response.startsWith("OK")) {
							throw new IOException(response.length()>0 ? response:"Connection closed");
						}
						// The limit is checked again after login, because other connections may
						// have been counted while the handshake ran.
						if (maxRecvConn>0) {
							synchronized (mutex) {
								if (ProxyManager.currentConnSendR>=maxRecvConn) {
									throw new IOException("exceeded max concurrent connections "+maxRecvConn);
								}
							}
						}
						// A successful login clears the error state, resets both the local and the
						// shared back-off to 0, and marks the relay host available.
						error=null;
						errorCount=0;
						lastConnectedDate=System.currentTimeMillis();
						connectedDate=System.currentTimeMillis();
						waitingInterval=0;
						RelayConnection.currentWaitingInterval=0;
						SocketManager.changeAvailableRelayHost(relayNo, true);
						Statics.logger.printNotice("RelayController: start ["+relayNo+"]#"+count+" "+host+":"+port+" "+hostInfo
							+Statics.notice("relay control start "+relayNo));
					}
					String publicKeyS=null;
					boolean normalEndOfInput=false;
					try {
						String s=null;
						// Reads until an empty text comes back, which counts as end of input. The
						// same loop also handles commands on a recycled socket.
						while ((s=Crypto.readText(sins,null)).length()>0) {
							if (Statics.shutdown) {
								close();

								if (Statics.stdout) {
									System.out.println("#RelayController: stop2 ["+relayNo+"]  stopped="+stopped+" shutdown="+Statics.shutdown);
								}
								break;
							}
							dset.getString("AUTHORIZED_KEYWORD");
							s=Encrypt.decodeAes(secretKey,iv,s);
							if (Statics.stdout) {
								System.out.println("#RelayController: ["+relayNo+"] "+s+"("+count+")"+" "+socket);
							}
							// noop keeps the link alive and needs no reply.
							if (s.startsWith("noop")) {
								continue;
							} else
							if (s.startsWith("pubkey")) {
								try {
									// Stores the second space-separated field as the peer's public
									// key for the next tcp or udp request; if parsing fails, the
									// previous value stays.
									publicKeyS=Util.split(new String[2], " ", s)[1];
								} catch (Exception e) {
									if (Statics.stdout) {
										e.printStackTrace();
									}
								}
							} else
							if (s.startsWith("notice")) {
								// A notice has the form text~timestamp. With no "~", dt stays 0
								// and the notice is applied without any timestamp check or update.
								String notice_result=null;
								try {
									String noticeText=Util.split(new String[2], " ", s)[1];
									long dt=0;
									int n=noticeText.indexOf("~");
									if (n!=-1) {
										dt=Util.toLong(noticeText.substring(n+1,noticeText.length()));
										noticeText=noticeText.substring(0,n);
									}
									synchronized (Statics.mutex) {
										long timestamp=SocketManager.getTimestampNotice();
										boolean b=false;
										// Under Statics.mutex, a stamped notice older than the
										// stored one is skipped but answered OK. For example, with
										// dt 100 and a stored 200 it is skipped; with dt 300 it is
										// applied and 300 becomes the stored timestamp.
										if (dt>0) {
											if (dt<timestamp) {
												b=true;
												notice_result="OK";
												String error="skip old notice "+dt+" < "+timestamp;
												Statics.logger.printError("RelayController: failed "+Statics.error(
														"relay control error "+relayNo+" "+error));
											}
										}
										if (!b) {
											boolean result=receiveNotice(noticeText);
											notice_result=result ? "OK":"NG";
											if (dt>0) {
												SocketManager.updateTimestampNotice(dt);
											}
										}
									}
								} catch (Exception e) {
									if (Statics.stdout) {
										e.printStackTrace();
									}
									notice_result="NG";
									Statics.logger.printError("RelayController: failed "+Statics.error(
											"relay control error "+relayNo+" "+e.getMessage()));
								}
								// The OK or NG reply goes back encrypted with the outgoing key
								// pair; an exception while handling gives NG.
								s=notice_result;
								s=Encrypt.encodeAes(secretKeyP,ivP,s);
								s=Crypto.createValue(s);
								IOHandler.write(souts,s);
							} else {
								// For tcp and udp, the whole decrypted text serves as the message
								// id passed to the piper.
								if (s.startsWith("tcp") ||
									s.startsWith("udp")) {
									SocketManager.resetCheckInterval();
									String messageIdS=s;
									String secretKeyS=null;
									String nonceS=null;
									String secretKeyR=null;
									String nonceR=null;
									// P2P keys are derived only when both the private key and the
									// received public key are non-empty; otherwise the four values
									// stay null.
									if (privateKeyP.length()>0 && publicKeyS.length()>0) {
										String[] keys=RelaySocketManager.generateSecretKeysForP2p(privateKeyP, Util.toText(publicKeyS), messageIdS);
										secretKeyS=Util.toHex(keys[0]);
										nonceS=Util.toHex(keys[1]);
										secretKeyR=Util.toHex(keys[2]);
										nonceR=Util.toHex(keys[3]);
									}
									// The layout the piper reads; slot 4 starts as null and is
									// read back as a DataSet after the piper returns.
									Object[] objs=new Object[]{
										messageIdS,
										socket,
										sins,
										souts,
										null,
										secretKeyS,
										nonceS,
										secretKeyR,
										nonceR
									};
									if (s.startsWith("tcp")) {
										// Status 2 marks this relay as in use before the piper
										// takes over the socket and streams.
										RelayControllerManager.setRelayStatus(this, 2);
										RelayControllerManager.startRelay(relayNo,-1);
										TcpRecvSocketPiper piper=new TcpRecvSocketPiper(relayNo);
										piper.init(objs);
										connCount++;
										busy=true;
										String noticeMessage="";
										try {
											// The notice text is only for the log; any parse
											// failure leaves it empty and the relay still starts.
											Message msg=new Message(messageIdS);
											int proxyPort=Util.toInteger(msg.getSendAttr("proxyport"));
											noticeMessage=Statics.notice("["+Statics.idPrefix(msg.id)+"] server connection start "+msg.protocolType.toUpperCase()+":"+proxyPort+"("+msg.port+")");
										} catch (Exception e) {
										}
										
										Statics.logger.printNotice("RelayController: successful "+messageIdS+" via ["+relayNo+"]#"+count+" "+host+":"+port+" "+hostInfo+noticeMessage);
										// Runs in this thread, so no further control messages are
										// read until the piper returns.
										piper.execute();
									} else
									if (s.startsWith("udp")) {
										RelayControllerManager.setRelayStatus(this, 2);
										RelayControllerManager.startRelay(relayNo,-1);
										UdpRecvSocketPiper piper=new UdpRecvSocketPiper(relayNo);
										piper.init(objs);
										connCount++;
										busy=true;
										String noticeMessage="";
										try {
											Message msg=new Message(messageIdS);
											int proxyPort=Util.toInteger(msg.getSendAttr("proxyport"));
											noticeMessage=Statics.notice("["+Statics.idPrefix(msg.id)+"] server connection start "+msg.protocolType.toUpperCase()+":"+proxyPort+"("+msg.port+")");
										} catch (Exception e) {
										}
										Statics.logger.printNotice("RelayController: successful "+messageIdS+" via ["+relayNo+"]#"+count+" "+host+":"+port+" "+hostInfo+noticeMessage);
										piper.execute();
									}

									// wait until the piper releases the socket
									DataSet recycleObj=(DataSet)objs[4];
									// If the piper left a recycle DataSet, this thread polls every
									// 50 ms until its SOCKET entry is cleared or shutdown begins.
									if (recycleObj!=null) {
										while (true) {
											if (Statics.shutdown) {
												break;
											}
											synchronized (recycleObj) {
												if (recycleObj.getObject("SOCKET")==null) {
													break;
												}
												recycleObj.wait(50);
											}
										}
									}
									busy=false;

									if (Statics.stdout) {
										System.out.println("#RelayController: onetime="+onetime);
									}
									// Onetime and stopped controllers end after a single relay and
									// never recycle the socket.
									if (onetime) {
										RelayControllerManager.setRelayStatus(this, 0);
										return;
									}
									if (stopped) {
										RelayControllerManager.setRelayStatus(this, 0);
										return;
									}

									String recycle;
									try {
										// Recycling needs TERMINATE to be "true". If slot 4 stayed
										// null, this call throws, the catch sets status 0 and the
										// task ends.
										recycle=recycleObj.getString("TERMINATE");
										if (!recycle.equals("true")) {
											RelayControllerManager.setRelayStatus(this, 0);
											return;
										}
										// signal the relay that the connection can be recycled
										souts.write(255-1);
										// Together with the write of 254 just before it, sends two
										// raw, unencrypted bytes, 254 then 255, that tell the
										// relay this socket will be reused.
										souts.write(255);
										souts.flush();
										if (Statics.stdout) {
											System.out.println("#CONN_RECYCLE: relay <- recv write="+(255-1)+" 255");
										}
									} catch (Exception e) {
										if (Statics.stdout) {
											e.printStackTrace();
										}
										RelayControllerManager.setRelayStatus(this, 0);
										return;
									}

									// Leaving the read loop this way keeps the socket open, so the
									// next pass of the outer loop skips the connect step and
									// resumes reading.
									normalEndOfInput=true;
									break;

								}
							}
						}
						if (Statics.stdout) {
							System.out.println("#RelayController input close onetime="+onetime+" recycle="+normalEndOfInput);
						}
						// Any other exit, whether an empty read or a shutdown break, becomes "End
						// of input" with errorFlag 1, which keeps it out of the error log.
						if (!normalEndOfInput) {
							errorFlag=1;
							if (Statics.stdout) {
								Statics.logger.printError("End of input count="+count+" onetime="+onetime);
							}
							throw new IOException("End of input");
						}
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
						String errorText=""+e;
						reconnected=false;
						// A read timeout that follows an earlier error counts as a reconnect and
						// is not logged.
						if (e instanceof SocketTimeoutException && error!=null) {
							reconnected=true;
						}
						if (error==null || !error.equals(errorText)) {
							if (!reconnected) {
								if (!Statics.shutdown) {
									if (errorFlag==0) {
										String reason=""+e.getMessage();
										// The reason shown is the text inside the first pair of
										// braces when there is one; for example, "IOException:
										// denied {bad key}" gives "bad key", and otherwise the
										// exception message is used.
										int openBrace=errorText.indexOf("{");
										int closeBrace=errorText.indexOf("}",openBrace+1);
										if (openBrace!=-1 && closeBrace!=-1) {
											reason=errorText.substring(openBrace+1,closeBrace);
										}
										Statics.logger.printError("RelayController: failed ["+relayNo+"]#"+count+" "+host+":"+port+" "+hostInfo+" "+errorText+
											Statics.error("relay control error "+relayNo+" "+reason));
									}
								}
							}
						}
						error=errorText;
						errorCount++;
						close();
						// A onetime controller leaves host availability as it is and ends right
						// after its first failure.
						if (!onetime) {
							SocketManager.changeAvailableRelayHost(relayNo, false);
						}
						if (onetime) {
							RelayControllerManager.setRelayStatus(this, 0);
							return;
						}
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
					String errorText=""+e;
					reconnected=false;
					if (e instanceof SocketTimeoutException && error!=null) {
						reconnected=true;
					}
					if (error==null || !error.equals(errorText)) {
						if (!reconnected) {
							if (!Statics.shutdown) {
								if (errorFlag==0) {
									// An unset ID is logged plainly, without the relay error
									// suffix.
									if (!errorText.contains("ID is not set")) {
										String reason=""+e.getMessage();
										int openBrace=errorText.indexOf("{");
										int closeBrace=errorText.indexOf("}",openBrace+1);
										if (openBrace!=-1 && closeBrace!=-1) {
											reason=errorText.substring(openBrace+1,closeBrace);
										}
										errorText=errorText+Statics.error("relay control error "+relayNo+" "+reason);
										// Raises the global flag when the relay answers with an
										// invalid id.
										if (errorText.contains("invalid id")) {
											SocketManager.validIdError=true;
										}
									}
									Statics.logger.printError("RelayController: failed ["+relayNo+"]#"+count+" "+host+":"+port+" "+hostInfo+" "+errorText);
								}
							}
						}
					}
					error=errorText;
					errorCount++;
					close();
					if (!onetime) {
						SocketManager.changeAvailableRelayHost(relayNo, false);
					}
					// A key mismatch makes both relay configs share one key pair; if RELAY_CONF_01
					// has no public key, a new ECDH pair is generated and stored as hex, then 01's
					// pair is copied to 02 and the config is saved.
					if (error.indexOf("mismatch")!=-1) {
						// make both relay configurations share one key pair
						synchronized (Statics.mutex) {
							DataSet config=SocketManager.newConfig();
							String privateKey01=config.getString("RELAY_CONF_01","PRIVATE_KEY");
							String publicKey01=config.getString("RELAY_CONF_01","PUBLIC_KEY");
							String privateKey02=config.getString("RELAY_CONF_02","PRIVATE_KEY");
							String publicKey02=config.getString("RELAY_CONF_02","PUBLIC_KEY");
							if (publicKey01.length()==0 ||
								(!publicKey01.equals(publicKey02))) {
								if (publicKey01.length()==0) {
									String[] akeys=Crypto.generateKeyPairECDH();
									privateKey01=akeys[0];
									publicKey01=akeys[1];
									privateKey01=Util.toHex(privateKey01);
									publicKey01=Util.toHex(publicKey01);
								}
								privateKey02=privateKey01;
								publicKey02=publicKey01;
								config.setString("RELAY_CONF_01","PRIVATE_KEY",privateKey01);
								config.setString("RELAY_CONF_01","PUBLIC_KEY",publicKey01);
								config.setString("RELAY_CONF_02","PRIVATE_KEY",privateKey02);
								config.setString("RELAY_CONF_02","PUBLIC_KEY",publicKey02);
								SocketManager.updateConfig(config);
							}
						}
						// Picks the other relay slot: "01" gives 1%2+1 = 2, and "02" gives 2%2+1 =
						// 1.
						int relayNoAfter=Util.toInteger(relayNoStr)%2+1;
						String pkey=Statics.conf.getString("RELAY_CONF_"+relayNoStr,"PUBLIC_KEY");
						Statics.logger.printNotice(Statics.notice("reset keyword "+port+" ("+relayNoAfter+")"));
						RelaySocketManager.resetKeyword(id, null, relayNoAfter, host, port, pkey);
					}
				}
				try {
					if (error!=null && error.length()>0) {
						// The wait grows by one second per consecutive failure (1000, 2000, ...)
						// and is capped at 10000 ms; a successful login resets it to 0.
						if (waitingInterval==0) {
							waitingInterval=1000;
						} else {
							waitingInterval+=1000;
						}
						if (waitingInterval>10000) {
							waitingInterval=10000;
						}
						Thread.sleep(waitingInterval);
						RelayConnection.currentWaitingInterval=waitingInterval;
						if (onetime) {
							RelayControllerManager.setRelayStatus(this, 0);
							return;
						}
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
				// Ends after 100 failures or when this controller's slot is above the pool size;
				// for example, RELAY_POOL 2 with count 3 runs only one pass.
				if (!(errorCount<100 && count<=relayPool)) {
					break;
				}
			}
			RelayControllerManager.setRelayStatus(this, 0);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			// A failure outside the per-pass handling is logged once, with the same
			// brace-extracted reason, and ends the task without a status update.
			String errorText=""+e;
			String reason=""+e.getMessage();
			int openBrace=errorText.indexOf("{");
			int closeBrace=errorText.indexOf("}",openBrace+1);
			if (openBrace!=-1 && closeBrace!=-1) {
				reason=errorText.substring(openBrace+1,closeBrace);
			}
			Statics.logger.printError("RelayController: failed ["+relayNo+"]#"+count+" "+e+
				Statics.error("relay control error "+relayNo+" "+reason));
		} finally {
			if (Statics.stdout) {
				System.out.println("#RelayController: ["+relayNo+"] ("+count+") end");
			}
			// The finally block always marks the task completed and not busy, whatever exit path
			// was taken.
			completed=true;
			busy=false;
		}
	}
	/**
	 * Parses "sendId,command,argument" and applies addRecvId or deleteRecvId. It returns true even
	 * when the command itself fails and only logs that failure; it returns false only on an
	 * exception, such as a message with fewer than two fields. Unknown commands return true.
	 */
	private static boolean receiveNotice(String message) {
		try {
			String id = Statics.conf.getString("SERVER_CONF", "ID");
			String [] toks = message.split(",");
			String sendId=toks[0];
			String command=toks[1];
			if (command.equals("addRecvId")) {
				Object[] objs=ConfigLogic.addRecvIdToClientSide(id, Util.replace("_", ";", toks[2]), new DataSet());
				if (objs!= null && objs[0] != null) {
					Statics.logger.printError("RelayController: failed "+Statics.error("["+Statics.idPrefix(sendId)+"] notice receive error: addRecvId "+objs[0]));
				} else {
					Statics.logger.printNotice(Statics.notice("["+Statics.idPrefix(sendId)+"] notice receive successful: addRecvId"));
				}
			} else 
			if (command.equals("deleteRecvId")) {
				// Removes the receive config and the proxy port only when the authorized id was
				// actually deleted; otherwise nothing is logged.
				boolean b=ConfigLogic.deleteAuthorizedRecvIdFromSendId(id,sendId);
				if (b) {
					if (!SocketManager.deleteRecvConfig(sendId)) {
						Statics.logger.printError("RelayController: failed "+Statics.error("["+Statics.idPrefix(sendId)+"] notice receive error: deleteRecvId"));
					} else {
						int proxyPort=ProxyManager.getRemoteConfigProxyPort(sendId);
						int[] ports = new int[]{proxyPort};
						ProxyManager.deleteProxyConfig(sendId, ports);
						Statics.logger.printNotice(Statics.notice("["+Statics.idPrefix(sendId)+"] notice receive successful: deleteRecvId"));
					}
				}
			}
			return true;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}
	/**
	 * Each close is tried separately and its errors are ignored. Clearing the fields makes the
	 * next pass of execute() open a new connection.
	 */
	public void close() {
		try {
			if (socket!=null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		try {
			if (sins!=null) {
				sins.close();
			}
		} catch (Exception e) {
		}
		try {
			if (souts!=null) {
				souts.close();
			}
		} catch (Exception e) {
		}
		sins=null;
		souts=null;
		socket=null;
		connCount=0;
	}
	/**
	 * Returns the text between the first and second spaces. "HTTP/1.0 200 OK" gives "200", while
	 * "HTTP/1.0 200" with no second space gives "", as do null and empty input.
	 */
	private String getCode(String str) {
		if (str==null || str.length()==0) {
			return "";
		}
		int firstSpace=str.indexOf(" ");
		int secondSpace=str.indexOf(" ",firstSpace+1);
		if (firstSpace!=-1 && secondSpace!=-1) {
			return str.substring(firstSpace+1,secondSpace);
		}
		return "";
	}
	public int getRelayNo() {
		return relayNo;
	}
	public int getCount() {
		return count;
	}
	public int getErrorCount() {
		return errorCount;
	}
	public boolean isOnetime(){
	    return onetime;
	}
	public boolean isBusy() {
	    return busy;
	}
	/**
	 * A missing socket counts as closed, as does any exception from the check.
	 */
	public boolean isClosed(){
		try {
			if (socket==null) {
				return true;
			}
		    return socket.isClosed();
		} catch (Exception e) {
			return true;
		}
	}
	public boolean completed() {
		return completed;
	}
	public void setCompleted(boolean b) {
		completed=b;
	}
	/**
	 * Only sets a flag, which execute() reads after a piper returns; it does not interrupt a
	 * connect or a read.
	 */
	public void stop(){
	    stopped=true;
	}
	public long getConnectedDate() {
	    return connectedDate;
	}
}
