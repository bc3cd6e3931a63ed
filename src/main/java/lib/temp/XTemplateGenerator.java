package lib.temp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import lib.util.Util;

/**
 * Template engine: writes a template to an OutputStream, filling in variables and repeats.
 *
 * Syntax (markers are HTML comments, so a template stays a valid page):
 *   <!--{block:NAME}--> ... <!--{/block:NAME}-->    a named block; start("NAME") writes only it,
 *                                                   start("") the whole template (block markers dropped)
 *   <!--{repeat:NAME}--> ... <!--{/repeat:NAME}-->  a region written once per addRepeat("NAME")
 *                                                   (not at all without one); repeats may nest
 *   {$KEY}                                          a variable, in text or attribute values;
 *                                                   an unset variable writes nothing
 *
 * Use: start(block); setVariable(...); startRepeat(r); { setVariable(...); addRepeat(r); } endRepeat(r); end().
 * The template is written as the calls pass it: startRepeat writes up to the repeat, addRepeat
 * writes one row with the row's variables (then forgets them), end writes the rest and flushes.
 * So set a variable before the call that passes it. Variables set outside a repeat stay for the block.
 * setVariable(key, value) escapes the value with sanitizeHtml; setVariable(key, value, false) writes it as is.
 * Template bytes are copied unchanged; values are written in Util.DEFAULT_ENCODING.
 */
public class XTemplateGenerator {

	private static final int TEXT = 0;
	private static final int VARIABLE = 1;
	private static final int BLOCK = 2;
	private static final int BLOCK_END = 3;
	private static final int REPEAT = 4;
	private static final int REPEAT_END = 5;

	public XTemplateGenerator(byte[] buf, int off, int len, OutputStream os) throws IOException {
		this.buf = buf;
		this.os = os;

		Vector<Integer> open = new Vector<Integer>();
		int end = off + len;
		int text = off;
		for (int i = off; i < end; i++) {
			Token t = null;
			int next = i;
			if (Util.startsWith("<!--{", buf, i, end - i)) {
				int j = this.indexOf("}-->", i + 5, end);
				if (j != -1) {
					String marker = new String(buf, i + 5, j - i - 5, "ISO8859_1");
					String[] kinds = { "block:", "/block:", "repeat:", "/repeat:" };
					for (int k = 0; k < kinds.length; k++) {
						if (marker.startsWith(kinds[k])) t = new Token(BLOCK + k, marker.substring(kinds[k].length()));
					}
					next = j + 4;
				}
			} else if (Util.startsWith("{$", buf, i, end - i)) {
				int j = this.indexOf("}", i + 2, end);
				if (j > i + 2) {
					String name = new String(buf, i + 2, j - i - 2, "ISO8859_1");
					if (name.indexOf(' ') == -1 && name.indexOf('\n') == -1 && name.indexOf('{') == -1) t = new Token(VARIABLE, name);
					next = j + 1;
				}
			}
			if (t == null) continue;

			if (i > text) this.tokens.addElement(new Token(text, i - text));
			if (t.type == BLOCK || t.type == REPEAT) {
				open.addElement(this.tokens.size());
			} else if (t.type == BLOCK_END || t.type == REPEAT_END) {
				Token s = (open.size() == 0) ? null : this.tokens.elementAt(open.lastElement());
				if (s == null || s.type != t.type - 1 || !s.name.equals(t.name))
					throw new IOException("unbalanced template marker. " + t.name);
				s.match = this.tokens.size();
				open.removeElementAt(open.size() - 1);
			}
			this.tokens.addElement(t);
			text = next;
			i = next - 1;
		}
		if (end > text) this.tokens.addElement(new Token(text, end - text));
		if (open.size() > 0) throw new IOException("unclosed template marker. " + this.tokens.elementAt(open.lastElement()).name);
		this.start(null);
	}

	public void start(String name) throws IOException {
		this.position = 0;
		this.limit = this.tokens.size();
		if (name != null && name.length() > 0) {
			int i = this.find(BLOCK, name);
			if (i == -1) throw new IOException("block not found. " + name);
			this.position = i + 1;
			this.limit = this.tokens.elementAt(i).match;
		}
		this.repeats.removeAllElements();
		this.scopes.removeAllElements();
		this.scopes.addElement(new Hashtable<String,String>());
	}

	public void startRepeat(String name) throws IOException {
		int to = (this.repeats.size() == 0) ? this.limit : this.tokens.elementAt(this.repeats.lastElement()).match;
		int i = this.write(to, name);
		if (i == -1) throw new IOException("repeat not found. " + name);
		this.repeats.addElement(i);
		this.scopes.addElement(new Hashtable<String,String>());
		this.position = i + 1;
	}

	public void setVariable(String key, String value) throws IOException {
		this.setVariable(key, value, true);
	}

	public void setVariable(String key, String value, boolean convert) throws IOException {
		if (convert) value = sanitizeHtml(value);
		this.scopes.lastElement().put(key, (value == null) ? "" : value);
	}

	public void addRepeat(String name) throws IOException {
		int i = this.currentRepeat(name);
		this.write(this.tokens.elementAt(i).match, null);
		this.position = i + 1;
		this.scopes.lastElement().clear();
	}

	public void endRepeat(String name) throws IOException {
		int i = this.currentRepeat(name);
		this.position = this.tokens.elementAt(i).match + 1;
		this.repeats.removeElementAt(this.repeats.size() - 1);
		this.scopes.removeElementAt(this.scopes.size() - 1);
	}

	public void end() throws IOException {
		this.write(this.limit, null);
		this.os.flush();
	}

	/**
	 * Escapes & < > " ' for HTML text and attribute values; null gives "".
	 */
	public static String sanitizeHtml(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else sb.append(c);
		}
		return sb.toString();
	}

	//--- private ---------------------------------------------------//

	private byte[] buf;
	private OutputStream os;
	private Vector<Token> tokens = new Vector<Token>();
	private int position;
	private int limit;
	private Vector<Integer> repeats = new Vector<Integer>();
	private Vector<Hashtable<String,String>> scopes = new Vector<Hashtable<String,String>>();

	private static class Token {
		int type;
		int start;
		int length;
		String name;
		int match;
		Token(int start, int length) { this.type = TEXT; this.start = start; this.length = length; }
		Token(int type, String name) { this.type = type; this.name = name; }
	}

	// writes from the position up to index to (repeats not started are left out);
	// stops at the repeat named repeat and returns its index, else -1
	private int write(int to, String repeat) throws IOException {
		for (; this.position < to; this.position++) {
			Token t = this.tokens.elementAt(this.position);
			if (t.type == TEXT) {
				this.os.write(this.buf, t.start, t.length);
			} else if (t.type == VARIABLE) {
				for (int i = this.scopes.size() - 1; i >= 0; i--) {
					String v = this.scopes.elementAt(i).get(t.name);
					if (v == null) continue;
					this.os.write(v.getBytes(Util.DEFAULT_ENCODING));
					break;
				}
			} else if (t.type == REPEAT) {
				if (t.name.equals(repeat)) return this.position;
				this.position = t.match;
			}
		}
		return -1;
	}

	private int currentRepeat(String name) throws IOException {
		if (this.repeats.size() > 0) {
			int i = this.repeats.lastElement();
			if (this.tokens.elementAt(i).name.equals(name)) return i;
		}
		throw new IOException("repeat not started. " + name);
	}

	private int find(int type, String name) {
		for (int i = 0; i < this.tokens.size(); i++) {
			Token t = this.tokens.elementAt(i);
			if (t.type == type && t.name.equals(name)) return i;
		}
		return -1;
	}

	private int indexOf(String s, int from, int end) {
		for (int i = from; i < end; i++)
			if (Util.startsWith(s, this.buf, i, end - i)) return i;
		return -1;
	}

}
