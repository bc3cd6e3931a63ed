/*
 * Defines the response side for logic code: subclasses supply status, headers, body streams and
 * templates. The concrete helpers here build Content-Disposition and Set-Cookie headers on top of
 * setHeader and getHeader, and hold the errors and notices objects. Cookie flags default to the
 * two static settings, which are shared by every Response in the process.
 */
package lib.serv.logic;

import java.io.IOException;
import java.io.OutputStream;

import lib.net.HTTPHandler;
import lib.util.Errors;
import lib.util.Notices;
import lib.util.Util;

/**
 * interface for Response 
 */

public abstract class Response {

    //--- public ---------------------------------------------------//
    public abstract void setStatus(int s);
    public abstract int getStatus();
    public abstract void setHeader(String key, String value);
    public abstract String getHeader(String key);
    public abstract void setContentType(String type);
    public abstract String getContentType();
    public abstract void setContentLength(long l);
    public abstract long getContentLength();
    
    public void setFileName(String s) throws IOException {
        if (s == null || s.length() == 0) { return; }
        
        // Rejects a quote, CR, LF, backslash or slash so the name cannot end the quoted parameter,
        // add a header line or carry a path; a null or empty name leaves the header untouched.
        if (s.indexOf("\"") != -1 || 
            s.indexOf("\r") != -1 ||
            s.indexOf("\n") != -1 ||
            s.indexOf("\\") != -1 ||
            s.indexOf("/") != -1)
            throw new IOException("invalid character exists. " + s);
        
        // The name is converted with Util.fromUNICODE to the MS932 charset before it is placed in
        // the header.
        this.setHeader("Content-Disposition", "attachment; filename=\"" + Util.fromUNICODE(s, "MS932") + "\"");
    }
    
    public abstract OutputStream getOutputStream()  throws IOException;
    public abstract OutputStream getOutputStream(boolean reset) throws IOException;
    public abstract boolean isBuffered();
    public abstract void resetBuffer(); 

    public abstract void write(String s) throws IOException;
    public abstract String getEncoding();
    
    public abstract Template getTemplate(String filename) throws IOException;
    public abstract Template getTemplate(String key, OutputStream os) throws IOException;
    public abstract String getResponse(String key) throws IOException;
    
    public abstract void setLastModified(long l);
    
    public abstract void setMinimumHeader(boolean f);
    
    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    public Errors getErrors() {
        return errors;
    }

    public void setNotices(Notices notices) {
        this.notices = notices;
    }

    public Notices getNotices() {
        return notices;
    }
    
    /**
     * Uses the class-wide Secure and HttpOnly defaults, both true unless changed by the static
     * setters.
     */
    public void setCookieValue(String key, String value, String path, long expires) {
        setCookieValue(key, value, path, expires, secureDefault, httpOnlyDefault);
    }
            
    public void setCookieValue(String key, String value, String path, long expires, boolean secure, boolean httpOnly) {
        try {
            // Each cookie needs its own header entry, so the loop probes "Set-Cookie", then
            // "Set-Cookie###1", "Set-Cookie###2" and so on, and writes into the first key whose
            // value is empty; this relies on getHeader returning "" rather than null for an unset
            // key.
            String s = "";
            int num = 0; 
            while (true) { 
                if (this.getHeader("Set-Cookie" + s).length() == 0) { 
                    // A negative expires omits the attribute, giving a session cookie; zero or
                    // more is formatted as an HTTP date in GMT.
                    this.setHeader("Set-Cookie" + s, 
                            key + "=" + value +
                            ((path != null && path.length() > 0)? "; path=" + path : "") + 
                            ((expires >= 0)? "; expires=" + HTTPHandler.formatHTTPDate(expires, "GMT") : "") +
                            ((secure)? "; Secure" : "" ) +
                            ((httpOnly)? "; HttpOnly" : "" )
                             ); 
                    break; 
                }
                
                s = "###" + ++num; 
            } 
        } catch (Exception ex) {
            // Any failure is printed and swallowed, so the caller is not told that the cookie was
            // not set.
            ex.printStackTrace();
        } 
    }
    
    public static void setSecureDefault(boolean f) {
        secureDefault = f;
    }
    
    public static void setHttpOnlyDefault(boolean f) {
        httpOnlyDefault = f;
    }
    
    //--- Ptotected ---------------------------------------------------//
    
    protected Errors errors;
    protected Notices notices;
    protected static boolean secureDefault = true;
    protected static boolean httpOnlyDefault = true;

}
