/*
 * Base for request handlers: setInformation stores the configuration, logger, request, response
 * and session in protected fields, which subclasses and the getters read afterwards, so it must be
 * called before them or they see null.
 */
package lib.serv.logic;

import lib.serv.Logger;
import lib.util.DataSet;

/**
 * Logic class 
 */

public abstract class Logic {

	//--- Public ---------------------------------------------------//
	public static final String LOGIC_BASE_PATH = "LOGIC_BASE_PATH";
	
	/**
	 * Overwrites all five fields at once, so a later call replaces every reference the getters
	 * return.
	 */
	public void setInformation(DataSet c, Logger l, Request req, Response res, Session session) {
		conf = c;
		logger = l;
		this.request = req;
		this.response = res;
		this.session = session;
	}
	
	public DataSet getConfig() {
		return conf;
	}

	public Logger getLogger() {
		return logger;
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}

	public Session getSession() {
		return session;
	}
	
	public abstract String getDefaultMethodName();
	
	//--- Protected ---------------------------------------------------//

	protected DataSet conf;
	protected Logger logger;
	protected Request request;
	protected Response response;
	protected Session session;

}
