/*
 * Wraps a session id and forwards parameter and lifecycle calls to the shared SessionManager with
 * that id. When toLower is set, keys are lower-cased before forwarding, so "UserId" and "userid"
 * name the same entry. The four parameter accessors tolerate a null manager by returning "" or
 * doing nothing, whereas the remaining methods call the manager directly.
 */
package lib.serv.logic;

import lib.serv.SessionManager;

/**
 * Session class 
 */

public class Session {

    //--- public ---------------------------------------------------//
    public Session(SessionManager sessionManager, String sessionId, String encoding, boolean toLower) {
        this.sessionManager = sessionManager;
        this.sessionId = sessionId;
        this.encoding = encoding;
        this.toLower = toLower;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Changes only this wrapper's id; later calls then address the other session in the manager.
     */
    public void setSessionId(String id) {
        sessionId = id;
    }
    
    public String getUpdatedParameter(String key) {
        if (toLower) { key = key.toLowerCase(); }
        return (sessionManager != null)? sessionManager.getUpdatedParameter(key, sessionId) : "";
    }
    
    public void setUpdatedParameter(String key, String value) {
        if (toLower) { key = key.toLowerCase(); }
        if (sessionManager != null) {
            sessionManager.setUpdatedParameter(key, sessionId, value);
        }
    }
    
    public String getProtectedParameter(String key) {
        if (toLower) { key = key.toLowerCase(); }
        return (sessionManager != null)? sessionManager.getProtectedParameter(key, sessionId) : "";
    }
    
    public void setProtectedParameter(String key, String value) {
        if (toLower) { key = key.toLowerCase(); }
        if (sessionManager != null) {
            sessionManager.setProtectedParameter(key, sessionId, value);
        }
    }
    
    /**
     * True only when the protected value is non-null and non-empty, so a value stored as "" counts
     * as not saved.
     */
    public boolean isSaved(String key) {
        String value = getProtectedParameter(key);
        return (value == null || value.length() <= 0)? false : true; 
    }
    
    public boolean isValid() {
        return sessionManager.isValid(sessionId);
    }
    
    public void save() {
        sessionManager.saveSession(sessionId, encoding);
    }

    public void update() {
        sessionManager.update(sessionId);
    }
    
    public void remove() {
        sessionManager.removeSession(sessionId);
    }
    
    /**
     * Leaves this session untouched: the manager creates a new id from a null first argument and
     * the given time and checks it out, and the returned wrapper copies this one's manager,
     * encoding and lower-casing.
     */
    public Session create(long time) {
        String sessionId = sessionManager.createSession(null, time);
        sessionManager.checkoutSession(sessionId);
        return new Session(sessionManager, sessionId, encoding, toLower);
    }
    
    /**
     * Unlike the other lookups, this one lower-cases only the key, not the value.
     */
    public boolean exsits(String key, String value) {
        if (toLower) { key = key.toLowerCase(); }
        return sessionManager.exsitsProtectedParameter(key, value, sessionId);
    }
    
    public String createTemporaryFile() {
        return sessionManager.createTemporaryFile(sessionId);
    }
    
    //--- private ---------------------------------------------------//
    
    private SessionManager sessionManager;
    private String sessionId;
    private String encoding;
    private boolean toLower;
}
