/*
 * Wraps an XTemplateGenerator that writes filled-in template output to the given stream, built
 * either from a template file path or from bytes read out of a stream. The toLower flag set by
 * start makes later repeat and variable names lower-cased before they reach the generator.
 */
package lib.serv.logic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.temp.XTemplateGenerator;
import lib.temp.XTemplateManager;
import lib.util.Util;

/**
 * Template class 
 */

public class Template {

    //--- public ---------------------------------------------------//
    public static final String TEMPLATE_DIRECTORY = "TEMPLATE_DIRECTORY";

    public Template(String path, OutputStream os) throws IOException {
        xtg = XTemplateManager.getGenerator(path, os);
        // File.lastModified gives 0 when the file is missing; the stream constructor never sets
        // this field, so it stays 0 there.
        this.lastModified = (new File(path)).lastModified();
    }
    
    public Template(InputStream is, OutputStream os) throws IOException {
        byte[] buf = null;
        int i = 0;
        // Reads the whole stream one byte at a time until end of stream, with i counting the
        // bytes, then hands the buffer and its length to the generator.
        for (int b = -1; (b = is.read()) != -1; ) {
            buf = Util.append(buf, i++, (byte) b);
        }

        xtg = new XTemplateGenerator(buf, 0, i, os);
    }
    
    /**
     * Always leaves lower-casing off, since the overload has already set it to false.
     */
    public void start(String name) throws IOException { start(name, false); toLower = false; }
    public void start(String name, boolean toLower) throws IOException { 
        xtg.start(name);
        this.toLower = toLower;
    }
    public void startRepeat(String name) throws IOException { if (toLower) { name = name.toLowerCase(); } xtg.startRepeat(name); }
    public void setVariable(String key, String value) throws IOException { if (toLower) { key = key.toLowerCase(); } xtg.setVariable(key, value); }
    public void setVariable(String key, String value, boolean convert) throws IOException { if (toLower) { key = key.toLowerCase(); } xtg.setVariable(key, value, convert); }
    public void endRepeat(String name) throws IOException { if (toLower) { name = name.toLowerCase(); } xtg.endRepeat(name); }
    public void addRepeat(String key) throws IOException { if (toLower) { key = key.toLowerCase(); } xtg.addRepeat(key); }
    public void end() throws IOException { xtg.end(); }
    public long getLastModified() { return this.lastModified; }
    
    public static String sanitizeHtml(String s) {
        return XTemplateGenerator.sanitizeHtml(s);
    }
    
    //--- private ---------------------------------------------------//
    private XTemplateGenerator xtg;
    private boolean toLower;
    private long lastModified;

}
