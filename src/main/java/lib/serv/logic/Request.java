/*
 * Defines the request side that logic code reads: subclasses supply the URI, headers, parameters,
 * body stream and multipart access. The concrete helpers here derive Basic-auth credentials and
 * cookie values from the Authorization and Cookie headers returned by getHeader. Both credential
 * helpers decode the header the same way and differ only in which side of the first colon they
 * return. Decoding errors become an empty string and cookie parsing errors an empty array rather
 * than exceptions.
 */
package lib.serv.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.util.Util;

/**
 * interface for Request 
 */

public abstract class Request {

    //--- public ---------------------------------------------------//
    public abstract String getRequestURI();
    public abstract void setRequestURI(String s);
    public abstract String getRemoteAddr();
    public abstract String getHeader(String key);
    public abstract String getMethod();
    public abstract String getParameter(String key);
    public abstract void setParameter(String key, String value);
    public abstract InputStream getInputStream() throws IOException;
    public abstract String getEncoding();
    
    // for multipart request 
    public abstract void startMultiPartRequest(InputStream is);
    public abstract String getBoundaryName();
    public abstract String getBoundaryValue();
    public abstract String getBoundaryFileName();
    public abstract String getBoundaryType();
    public abstract boolean parseNextBoundary() throws IOException;
    public abstract void readBoundaryFile(OutputStream os, long limit) throws IOException;
    public abstract void skipBoundaryFile() throws IOException;
    
    public String getBasicAuthUserId() {
        try {
            String key = this.getHeader("Authorization");
            if (key == null || key.length() == 0)
                return "";
            
            // Drops the first six characters, the length of the "Basic " scheme prefix, before
            // Base64 decoding; ISO-8859-1 maps each byte to one char, so the colon search works on
            // the raw bytes.
            byte[] in = Util.decodeBase64(key.substring(6, key.length()));
            key = new String(in, 0, in.length, "ISO8859_1");
            
            // Splits at the first colon only, so for "user:pa:ss" the id is "user" and the
            // password method returns "pa:ss".
            int m = key.indexOf(":");
            if (m == -1)
                return "";
            
            return key.substring(0, m);
        } catch (IOException ex) {
            return "";
        }
    }
    
    public String getBasicAuthPassword() {
        try {
            String key = this.getHeader("Authorization");
            if (key == null || key.length() == 0)
                return "";
            
            byte[] in = Util.decodeBase64(key.substring(6, key.length()));
            key = new String(in, 0, in.length, "ISO8859_1");
            
            int m = key.indexOf(":");
            if (m == -1)
                return "";
            
            return key.substring(m+1);
        } catch (IOException ex) {
            return "";
        }
    }

    public String[] getCookieValue(String key) {
        try {
            if (key == null || key.length() == 0)
                return new String[0];
            
            String str = this.getHeader("Cookie");
            if (str == null || str.length() == 0)
                return new String[0];
            
            List<String> v = new ArrayList<String>();
            // count is the start of the current token; each pass cuts up to the next space, so
            // "a=1; b=2; a=3" yields the tokens "a=1;", "b=2;" and "a=3".
            int count = 0;     
            while (true) {
                int n = str.indexOf(" ", count);
                if (n == -1)
                    n = str.length();
                
                try {
                    String s = str.substring(count, n);
                    // Cookies are separated by "; ", so the trailing semicolon is removed before
                    // the name is split from the value.
                    if (s.endsWith(";"))
                        s = s.substring(0, s.length()-1);
                    
                    String[] pair = Util.split(new String[2], "=", s);
                    String name = (pair[0] != null)? pair[0].trim() : "";
                    String value = (pair[1] != null)? pair[1].trim() : "";
                    
                    // Every matching token is kept, so a repeated name returns all its values in
                    // header order; for key "a" the example gives {"1","3"}.
                    if (name.equals(key))
                        v.add(value);
                    
                } catch (Exception ex) {
                }
                
                // Stops after the last token, which ends at the string length rather than at a
                // space.
                if (n == str.length())
                    break;
                
                count = n + 1;
            }
            
            String[] ret = new String[v.size()];
            for (int i=0; i<v.size(); i++)
                ret[i] = v.get(i);
            
            return ret;
        } catch (Exception ex) {
            return new String[0];
        }
    }
    
}
