/*
 * Pulls XML nodes one at a time from a byte stream. It feeds each byte to an XDocumentInterpreter
 * until the interpreter reports a finished node, then exposes that node's type, depth, name,
 * attributes and value through getters that read the interpreter's name and value lists. Callers
 * loop on nextNode and query the getters before the next call, since each call moves to a new
 * node. When built with referToParent, each start element pushes its name and attribute map onto
 * two parallel stacks and each end element pops them, so ancestors can be queried. Names decode
 * bytes as ISO8859_1, one char per byte, unless a toUNICODE variant applies the document encoding.
 */
package lib.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.temp.XDocumentInterpreter;
import lib.util.Util;

public class XMLPullParser {
	
    /**
     * Node type codes compared against what the interpreter's getNodeType reports, so both sides
     * must use the same numbers.
     */
    public static final int START_ELEMENT = 210;
    public static final int END_ELEMENT = 220;
    public static final int TEXT = 100;
    public static final int COMMENT = 231;
    public static final int CDATA_SECTION = 232;
    public static final int DOCTYPE_DECLARATION = 233;
    public static final int PROCESSING_INSTRUCTION = 240;
    public static final int XML_DECLARATION = 241;
	
	private InputStream ins;
	private XDocumentInterpreter xdi;
	
	private List<String> elements;
	private List<Map<String,String>> attributes;
	/**
	 * When true, elements and attributes hold one entry per open element, outermost first; when
	 * false both lists stay null.
	 */
	private boolean referToParent;

	public XMLPullParser( InputStream ins ) throws IOException {
		this(ins, false);
	}

	public XMLPullParser( InputStream ins, boolean referToParent ) throws IOException {
		this.ins = ins;
		this.xdi = new XDocumentInterpreter();
		this.xdi.start();
		
		this.referToParent = referToParent;
		if( this.referToParent ) {
			this.elements = new ArrayList<String>();
			this.attributes = new ArrayList<Map<String,String>>();
		}
	}
	
	/**
	 * Reads bytes until the interpreter completes a node and returns true. At end of stream it
	 * nulls ins so later calls return false at once, then asks end() whether a final node was
	 * still pending. The ancestor stacks are updated before returning, so they already include the
	 * new node when the caller looks.
	 */
	public boolean nextNode() throws IOException {
		if( ins == null ) return false;
		for( ; ; ) {
			int b = this.ins.read();
			if( b == -1 ) { this.ins = null; break; }
			if( this.xdi.parse((byte)b) ) {
				if( this.referToParent )
					this.setParentElement();
				return true;
			}
		}
		if( this.xdi.end() ) {
			if( this.referToParent ) {
				this.setParentElement();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A start element pushes its name and a map of its non-null attribute names, or null when
	 * there are none. An end element pops one entry from each stack, which assumes a matching
	 * start element was pushed earlier.
	 */
	private void setParentElement() {
        if( this.getNodeType() == START_ELEMENT ) {
			String name = this.getElementName();
			this.elements.add(name);
        	int attNum = this.countAttributes();
        	Map<String,String> attMap = null;
        	for( int i=0; i<attNum; i++ ) {
        		String attribName = this.getAttributeName(i);
        		String attribValue = this.getAttributeValue(attribName);
        		if( attribName == null ) continue;
        		if( attMap == null ) attMap = new HashMap<String,String>();
        		attMap.put(attribName, attribValue);
        	}
        	this.attributes.add(attMap);
        	
        } else if( getNodeType() == END_ELEMENT ) {
        	this.elements.remove(this.elements.size() - 1);
        	this.attributes.remove(this.attributes.size() - 1);
        }
	}
	
	public int getNodeDepth() {
		return this.xdi.getNodeDepth();
	}
	
	public int getNodeType() {
		return this.xdi.getNodeType();
	}
	
	/**
	 * Counts list entries after index 0, which holds the element's own name, whose name length is
	 * positive. Any exception is printed and the count reached so far is returned.
	 */
	public int countAttributes() {
		if( this.getNodeType() != START_ELEMENT ) return 0;
		int attNum = 0;
		try {
			for( int i=1; i<this.xdi.getListNum(); i++ )
				if( this.xdi.getNameLength(i) > 0 )
					attNum++;
		} catch( Exception e ) { e.printStackTrace(); }
		return attNum;
	}
	
	/**
	 * Attribute index i reads interpreter list entry i + 1, because entry 0 is the element name.
	 */
	public String getAttributeName(int index) {
		if( this.getNodeType() != START_ELEMENT ) return null;
		try {
			return new String(
				this.xdi.getNameBytes(index + 1),
				this.xdi.getNameStart(index + 1),
				this.xdi.getNameLength(index + 1),
				"ISO8859_1"
			);
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	public String getAttributeValue(int index) {
		if( this.getNodeType() != START_ELEMENT ) return null;
		try {
			return this.getValueListString(index+1);
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * Linear scan comparing raw name bytes with name. The first match wins, so a duplicated
	 * attribute yields its first value, and no match gives null.
	 */
	public String getAttributeValue(String name) {
		if( this.getNodeType() != START_ELEMENT ) return null;
		try {
			for( int i=1; i<this.xdi.getListNum(); i++ ) {
				if( this.xdi.getNameLength(i) > 0 ) {
					if( Util.equals(name, this.xdi.getNameBytes(i), this.xdi.getNameStart(i), this.xdi.getNameLength(i)) ) {
						return this.getValueListString(i);
					}
				}
			}
		} catch( Exception e ) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * With toUNICODE, name passes through Util.fromUNICODE with the document encoding before the
	 * lookup, and the found value through Util.toUNICODE after it.
	 */
	public String getAttributeValue(String name, boolean toUNICODE) {
		if( this.getNodeType() != START_ELEMENT ) return null;
		try {
			if( toUNICODE ) name = Util.fromUNICODE(name, this.xdi.getEncoding());
			String value = this.getAttributeValue(name);
			if( toUNICODE ) value = Util.toUNICODE(value, this.xdi.getEncoding());
			return value;
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * Joins the value pieces of one list entry. A piece that convertCharReference turns into a
	 * code other than -1 becomes that single char. Other pieces are decoded as ISO8859_1, so each
	 * byte stays one char. An entry with no non-empty pieces yields an empty string.
	 */
	private String getValueListString(int index) throws IOException {
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<this.xdi.getValueNum(index); i++ ) {
			if( this.xdi.getValueLength(index, i) > 0 ) {
				if( sb == null ) sb = new StringBuffer();
				int c = XDocumentInterpreter.convertCharReference(
					this.xdi.getValueBytes(index, i),
					this.xdi.getValueStart(index, i),
					this.xdi.getValueLength(index, i)
				);
				if( c == -1 ) {
					sb.append(new String(
						this.xdi.getValueBytes(index, i),
						this.xdi.getValueStart(index, i),
						this.xdi.getValueLength(index, i),
						"ISO8859_1"
					));
				} else {
					sb.append((char)c);
				}
			}
		}
		if( sb == null ) return null;
		return sb.toString();
	}
	
	/**
	 * Escapes &, ", <, > and ' as predefined entities. Output is built only from the first special
	 * char on, and input without any is returned unchanged. Example "a<b": 'a' is skipped while sb
	 * is null, '<' gives "&lt;" with start 1, and 'b' gives "&lt;b".
	 */
	public static String toPredefinedEntities( String input ) {
		if( input == null || input.length() == 0 ) return input;
		StringBuffer sb = null;
		int start = -1;
		for( int i=0; i<input.length(); i++ ) {
			char c = input.charAt(i);
			if( c == '&' ) {
				if( sb == null ) sb = new StringBuffer();
				sb.append("&amp;");
				if( start == -1 ) start = i;
			} else if( c == '"' ) {
				if( sb == null ) sb = new StringBuffer();
				sb.append("&quot;");
				if( start == -1 ) start = i;
			} else if( c == '<' ) {
				if( sb == null ) sb = new StringBuffer();
				sb.append("&lt;");
				if( start == -1 ) start = i;
			} else if( c == '>' ) {
				if( sb == null ) sb = new StringBuffer();
				sb.append("&gt;");
				if( start == -1 ) start = i;
			} else if( c == '\'' ) {
				if( sb == null ) sb = new StringBuffer();
				sb.append("&apos;");
				if( start == -1 ) start = i;
			} else {
				if( sb != null )
					sb.append(c);
			}
		}
		if( sb == null ) return input;
		// Restores the prefix skipped before the first escaped char, so "&lt;b" becomes "a&lt;b".
		// A start of 0 means nothing was skipped.
		if( start > 0 ) sb.insert(0, input.substring(0, start));
		return sb.toString();
	}
	
	public String getElementName() {
		if( this.getNodeType() != START_ELEMENT && this.getNodeType() != END_ELEMENT ) return null;
		try {
			return new String(
				this.xdi.getNameBytes(0),
				this.xdi.getNameStart(0),
				this.xdi.getNameLength(0),
				"ISO8859_1"
			);
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * With toUNICODE, the name bytes are decoded with the interpreter's document encoding instead
	 * of ISO8859_1.
	 */
	public String getElementName(boolean toUNICODE) {
		if( this.getNodeType() != START_ELEMENT && this.getNodeType() != END_ELEMENT ) return null;
		try {
			String encode = "ISO8859_1";
			if( toUNICODE ) encode = this.xdi.getEncoding();
			return new String(
				this.xdi.getNameBytes(0),
				this.xdi.getNameStart(0),
				this.xdi.getNameLength(0),
				encode
			);
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * Reads the value list of the last interpreter entry, whatever the node type.
	 */
	public String getNodeValue() {
		try {
			return getValueListString(this.xdi.getListNum() - 1);
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	public String getNodeValue(boolean toUNICODE) {
		try {
			String value = getValueListString(this.xdi.getListNum() - 1);
			if( toUNICODE )
				value = Util.toUNICODE(value, this.xdi.getEncoding());
			return value;
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * parentLevel counts from the outermost open element, 0 being the root. At a start element the
	 * current element is already the last entry, and at an end element it has already been popped.
	 * Returns null when referToParent was false or the level is out of range.
	 */
	public String getParentElementName(int parentLevel, boolean toUNICODE) {
		try {
			if( elements == null ) return null;
			if( elements.size() <= parentLevel ) return null;
			String element = elements.get(parentLevel);
			if( toUNICODE ) element = Util.toUNICODE(element, this.xdi.getEncoding());
			return element;
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * A level whose element had no attributes stores a null map and so yields null for any name.
	 */
	public String getParentAttributeValue(int parentLevel, String name, boolean toUNICODE) {
		try {
			if( attributes == null ) return null;
			if( attributes.size() <= parentLevel ) return null;
			if( toUNICODE ) name = Util.fromUNICODE(name, this.xdi.getEncoding());
			
			Map<String,String> attMap = attributes.get(parentLevel);
			String value = null;
			if( attMap != null ) value = attMap.get(name);
			if( toUNICODE ) value = Util.toUNICODE(value, this.xdi.getEncoding());
			return value;
		} catch( Exception e ) { e.printStackTrace(); return null; }
	}
	
	/**
	 * Prints an indented outline of the XML file named by args[0], one space per depth level.
	 */
	public static void main(String[] args) {
		InputStream ins = null;
		try {
			String filePath = args[0];
			
			ins = new BufferedInputStream(new FileInputStream(filePath));
			
			int type;
			StringBuffer sb = new StringBuffer();
			XMLPullParser xpp = new XMLPullParser(ins, true);
			while( xpp.nextNode() ) {
				type = xpp.getNodeType();
				int depth = xpp.getNodeDepth();
				String ts = "";
				for( int i=0; i<depth; i++ ) ts += " ";
				
				if( type == XMLPullParser.START_ELEMENT ) {
					String elemName = xpp.getElementName();
					String elemValue = xpp.getNodeValue();
					
		        	int attNum = xpp.countAttributes();
		        	for( int i=0; i<attNum; i++ ) {
		        		String attribName = xpp.getAttributeName(i);
		        		String attribValue = xpp.getAttributeValue(attribName, true);
		        		// Carriage returns and line feeds are removed so each value prints on one
		        		// line.
		        		attribValue = Util.replace("\n", "", Util.replace("\r", "", attribValue)).trim();
		        		if( attribValue.length() > 0 )
		        			sb.append(ts + "  " + attribName + "=" + attribValue + "\n");
		        	}
		        	if( elemValue != null ) {
		        		elemValue = Util.replace("\n", "", Util.replace("\r", "", elemValue.trim()));
		        		if( elemValue.length() > 0 )
		        			sb.append(ts + "  " + "[" + elemValue + "]\n");
		        	}
		        	
					// The buffered attribute and text lines are printed under a #name# header only
					// when the value is non-null and empty, or when the element has attributes.
					// Otherwise the buffer is dropped.
					if( elemValue != null && elemValue.length() <= 0 || attNum != 0 ) {
						sb.insert(0, ts + "#" + elemName + "#" + "\n");
						if( sb.length() > 0 ) {
							System.out.print(sb.toString());
							sb.delete(0, sb.length());
						}
					} else {
						sb.delete(0, sb.length());
					}
					
				} else if( type == XMLPullParser.END_ELEMENT ) {
					// end tags produce no output
				} else {
					xpp.getElementName();
					// Nodes other than start and end elements print as "(type) value", with the
					// value converted to the document encoding.
					String elemValue = xpp.getNodeValue(true);
					if( elemValue != null ) {
						elemValue = Util.replace("\n", "", Util.replace("\r", "", elemValue.trim()));
						if( elemValue.length() > 0 )
							sb.append(ts + "(" + type + ") " + elemValue + "\n");
						if( sb.length() > 0 ) {
							System.out.print(sb.toString());
							sb.delete(0, sb.length());
						}
					}
				}
			}
			
		} catch( Exception e ) { e.printStackTrace(); }
		finally {
			// The stream was opened by main, so it is closed here; errors while closing are
			// ignored.
			try {
				if( ins != null ) ins.close();
			} catch( Exception e ) { }
		}
	}
	
}
