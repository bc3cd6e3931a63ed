package lib.temp;

import java.io.IOException;
import java.nio.charset.Charset;

import lib.util.Util;

/**
 * Byte-level XML tokenizer: feed the document one byte at a time with parse(b);
 * it returns true when a node is complete, whose data the getters then show
 * until the next call. end() completes what is left at the end of input.
 *
 * A node is a list of entries, each with a name and a list of value segments
 * (byte ranges of getNameBytes / getValueBytes):
 *   START_ELEMENT: entry 0 = element name, 1..n = attributes, then one unnamed entry with no value.
 *   END_ELEMENT: entry 0 = element name ("<a/>" gives a START and then an END).
 *   TEXT, COMMENT, CDATA_SECTION, DOCTYPE_DECLARATION: entry 0 (unnamed) holds the content.
 *   PROCESSING_INSTRUCTION, XML_DECLARATION: entry 0 = target, entry 1 (unnamed) = the rest.
 * In text and attribute values every reference (&amp;, &#65; ...) is a segment of its own,
 * which convertCharReference turns into its char. The bytes are the document's own;
 * getEncoding() tells the charset of <?xml encoding?> (default Util.DEFAULT_ENCODING).
 * Note: XMLPullParser decodes literal segments as ISO8859_1 and appends referenced chars
 * as Unicode, so references to chars above 0x7F survive only its non-converting getters.
 */
public class XDocumentInterpreter {

	// node types (the codes of lib.io.XMLPullParser)
	private static final int TEXT = 100;
	private static final int START_ELEMENT = 210;
	private static final int END_ELEMENT = 220;
	private static final int COMMENT = 231;
	private static final int CDATA_SECTION = 232;
	private static final int DOCTYPE_DECLARATION = 233;
	private static final int PROCESSING_INSTRUCTION = 240;
	private static final int XML_DECLARATION = 241;

	// kinds of markup being read
	private static final int UNDECIDED = 0;
	private static final int TAG = 1;
	private static final int COMMENT_MARKUP = 2;
	private static final int CDATA_MARKUP = 3;
	private static final int DECLARATION = 4;
	private static final int PI_MARKUP = 5;

	// bytes being read
	private byte[] raw;
	private int rawLength;
	private boolean inMarkup;
	private int kind;
	private int quote;
	private int bracket;

	// the completed node
	private byte[] data;
	private int dataLength;
	private int type;
	private int depth;
	private int openElements;
	private boolean pendingEnd;
	private String encoding;

	private int listNum;
	private int[] nameStart;
	private int[] nameLength;
	private int[] valueFirst;
	private int[] valueNum;
	private int segmentNum;
	private int[] segmentStart;
	private int[] segmentLength;

	public XDocumentInterpreter() {
	}

	public void start() throws IOException {
		this.raw = null;
		this.rawLength = 0;
		this.inMarkup = false;
		this.data = null;
		this.type = 0;
		this.depth = 0;
		this.openElements = 0;
		this.pendingEnd = false;
		this.encoding = Util.DEFAULT_ENCODING;
		this.listNum = 0;
		this.segmentNum = 0;
	}

	public boolean parse(byte b) throws IOException {
		// a byte right after a completed node never completes another one
		boolean completed = this.publishPendingEnd();

		if (!this.inMarkup) {
			if (b == '<') {
				if (this.rawLength > 0) completed = this.publishText();
				this.inMarkup = true;
				this.kind = UNDECIDED;
				this.quote = 0;
				this.bracket = 0;
			}
			this.raw = Util.append(this.raw, this.rawLength++, b);
			return completed;
		}

		this.raw = Util.append(this.raw, this.rawLength++, b);
		if (this.rawLength == 2) {
			this.kind = (b == '?') ? PI_MARKUP : (b == '!') ? UNDECIDED : TAG;
		} else if (this.kind == UNDECIDED) {
			if (this.prefixOf("<!--")) {
				if (this.rawLength == 4) this.kind = COMMENT_MARKUP;
			} else if (this.prefixOf("<![CDATA[")) {
				if (this.rawLength == 9) this.kind = CDATA_MARKUP;
			} else {
				this.kind = DECLARATION;
			}
		}

		boolean end = false;
		if (this.kind == COMMENT_MARKUP) {
			end = this.rawLength >= 7 && this.rawEndsWith("-->");
		} else if (this.kind == CDATA_MARKUP) {
			end = this.rawLength >= 12 && this.rawEndsWith("]]>");
		} else if (this.kind == PI_MARKUP) {
			end = this.rawLength >= 4 && this.rawEndsWith("?>");
		} else if (this.quote != 0) {
			if (b == this.quote) this.quote = 0;
		} else if (b == '"' || b == '\'') {
			this.quote = b;
		} else if (b == '[' && this.kind != TAG) {
			this.bracket++;
		} else if (b == ']' && this.kind != TAG) {
			this.bracket--;
		} else if (b == '>' && this.rawLength > 2) {
			end = this.bracket <= 0;
		}

		if (end) {
			this.publish();
			this.inMarkup = false;
			this.interpretMarkup(this.kind);
			completed = true;
		}
		return completed;
	}

	public boolean end() throws IOException {
		if (this.publishPendingEnd()) return true;
		if (this.inMarkup || this.rawLength == 0) return false;
		return this.publishText();
	}

	public int getNodeDepth() {
		return this.depth;
	}

	public int getNodeType() {
		return this.type;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public int getListNum() {
		return this.listNum;
	}

	public byte[] getNameBytes(int index) {
		return this.data;
	}

	public int getNameStart(int index) {
		return this.nameStart[index];
	}

	public int getNameLength(int index) {
		return this.nameLength[index];
	}

	public int getValueNum(int index) throws IOException {
		return this.valueNum[index];
	}

	public byte[] getValueBytes(int index, int valueIndex) throws IOException {
		return this.data;
	}

	public int getValueStart(int index, int valueIndex) throws IOException {
		return this.segmentStart[this.valueFirst[index] + valueIndex];
	}

	public int getValueLength(int index, int valueIndex) throws IOException {
		return this.segmentLength[this.valueFirst[index] + valueIndex];
	}

	/**
	 * The char of a reference segment: &#NNN; &#xHH; &amp; &lt; &gt; &quot; &apos;, else -1.
	 */
	public static int convertCharReference(byte[] b, int offset, int length) throws IOException {
		if (b == null || length < 4 || b[offset] != '&' || b[offset + length - 1] != ';') return -1;
		int c = -1;
		try {
			if (b[offset + 1] == '#') {
				if (b[offset + 2] == 'x' || b[offset + 2] == 'X') {
					if (length > 4) c = Util.parseIntegerHex(b, offset + 3, length - 4);
				} else {
					c = Util.parseInteger(b, offset + 2, length - 3);
				}
			} else if (Util.equals("amp", b, offset + 1, length - 2)) {
				c = '&';
			} else if (Util.equals("lt", b, offset + 1, length - 2)) {
				c = '<';
			} else if (Util.equals("gt", b, offset + 1, length - 2)) {
				c = '>';
			} else if (Util.equals("quot", b, offset + 1, length - 2)) {
				c = '"';
			} else if (Util.equals("apos", b, offset + 1, length - 2)) {
				c = '\'';
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return (c < 0 || c > 0xFFFF) ? -1 : c;
	}

	//--- private ---------------------------------------------------//

	// makes the bytes read so far the data of the completed node
	private void publish() {
		byte[] b = this.data;
		this.data = (this.raw == null) ? new byte[0] : this.raw;
		this.dataLength = this.rawLength;
		this.raw = b;
		this.rawLength = 0;
	}

	private boolean publishText() {
		this.publish();
		this.listNum = 0;
		this.segmentNum = 0;
		this.type = TEXT;
		this.depth = this.openElements;
		this.addEntry(0, 0);
		this.addValue(0, this.dataLength, true);
		return true;
	}

	// the END_ELEMENT of "<a/>": entry 0 still holds the name, the depth is the START's
	private boolean publishPendingEnd() {
		if (!this.pendingEnd) return false;
		this.pendingEnd = false;
		this.type = END_ELEMENT;
		this.listNum = 1;
		this.openElements--;
		return true;
	}

	private boolean prefixOf(String s) {
		for (int i = 0; i < this.rawLength; i++)
			if (i >= s.length() || this.raw[i] != s.charAt(i)) return false;
		return true;
	}

	private boolean rawEndsWith(String s) {
		return Util.endsWith(s, this.raw, 0, this.rawLength);
	}

	private void interpretMarkup(int k) throws IOException {
		byte[] d = this.data;
		int len = this.dataLength;
		this.listNum = 0;
		this.segmentNum = 0;
		this.depth = this.openElements;

		if (k == COMMENT_MARKUP) {
			this.type = COMMENT;
			this.addEntry(0, 0);
			this.addValue(4, len - 3, false);

		} else if (k == CDATA_MARKUP) {
			this.type = CDATA_SECTION;
			this.addEntry(0, 0);
			this.addValue(9, len - 3, false);

		} else if (k == DECLARATION) {
			this.type = DOCTYPE_DECLARATION;
			int p = 2;
			if (Util.startsWith("DOCTYPE", d, p, len - p)) p = this.skipSpace(p + 7, len - 1);
			this.addEntry(0, 0);
			this.addValue(p, len - 1, false);

		} else if (k == PI_MARKUP) {
			int p = this.skipName(2, len - 2);
			this.type = Util.equals("xml", d, 2, p - 2) ? XML_DECLARATION : PROCESSING_INSTRUCTION;
			this.addEntry(2, p - 2);
			this.addEntry(0, 0);
			this.addValue(this.skipSpace(p, len - 2), len - 2, false);
			if (this.type == XML_DECLARATION) this.setEncoding(new String(d, 0, len, "ISO8859_1"));

		} else if (d[1] == '/') {
			this.type = END_ELEMENT;
			this.addEntry(2, this.skipName(2, len - 1) - 2);
			if (this.openElements > 0) this.openElements--;
			this.depth = this.openElements;

		} else {
			this.type = START_ELEMENT;
			int e = len - 1;
			if (d[e - 1] == '/') {
				e--;
				this.pendingEnd = true;
			}
			int p = this.skipName(1, e);
			this.addEntry(1, p - 1);
			for (;;) {
				p = this.skipSpace(p, e);
				if (p >= e) break;
				int n = p;
				while (p < e && d[p] != '=' && !this.isSpace(d[p])) p++;
				boolean named = p > n;
				if (named) this.addEntry(n, p - n);
				p = this.skipSpace(p, e);
				if (p >= e || d[p] != '=') continue;
				p = this.skipSpace(p + 1, e);
				int v = p;
				if (p < e && (d[p] == '"' || d[p] == '\'')) {
					byte q = d[p++];
					v = p;
					while (p < e && d[p] != q) p++;
					if (named) this.addValue(v, p, true);
					p++;
				} else {
					while (p < e && !this.isSpace(d[p])) p++;
					if (named) this.addValue(v, p, true);
				}
			}
			this.addEntry(0, 0);
			this.openElements++;
		}
	}

	private void setEncoding(String declaration) {
		int i = declaration.indexOf("encoding");
		if (i == -1) return;
		i = declaration.indexOf('=', i);
		if (i == -1) return;
		String s = declaration.substring(i + 1).trim();
		if (s.length() < 2) return;
		int j = s.indexOf(s.charAt(0), 1);
		if (j == -1) return;
		String enc = s.substring(1, j);
		try {
			if (Charset.isSupported(enc)) this.encoding = enc;
		} catch (Exception e) { }
	}

	private boolean isSpace(byte b) {
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}

	private int skipSpace(int p, int end) {
		while (p < end && this.isSpace(this.data[p])) p++;
		return p;
	}

	private int skipName(int p, int end) {
		while (p < end && !this.isSpace(this.data[p])) p++;
		return p;
	}

	private void addEntry(int start, int length) {
		this.nameStart = Util.expand(this.listNum, this.nameStart);
		this.nameLength = Util.expand(this.listNum, this.nameLength);
		this.valueFirst = Util.expand(this.listNum, this.valueFirst);
		this.valueNum = Util.expand(this.listNum, this.valueNum);
		this.nameStart[this.listNum] = start;
		this.nameLength[this.listNum] = length;
		this.valueFirst[this.listNum] = this.segmentNum;
		this.valueNum[this.listNum] = 0;
		this.listNum++;
	}

	private void addSegment(int start, int end) {
		if (end <= start) return;
		this.segmentStart = Util.expand(this.segmentNum, this.segmentStart);
		this.segmentLength = Util.expand(this.segmentNum, this.segmentLength);
		this.segmentStart[this.segmentNum] = start;
		this.segmentLength[this.segmentNum] = end - start;
		this.segmentNum++;
		this.valueNum[this.listNum - 1]++;
	}

	// adds data[start..end) to the last entry, each reference as a segment of its own when split
	private void addValue(int start, int end, boolean split) {
		if (!split) { this.addSegment(start, end); return; }
		int s = start;
		for (int i = start; i < end; i++) {
			if (this.data[i] != '&') continue;
			int j = i + 1;
			while (j < end && this.data[j] != ';' && this.data[j] != '&' && !this.isSpace(this.data[j])) j++;
			if (j < end && this.data[j] == ';') {
				this.addSegment(s, i);
				this.addSegment(i, j + 1);
				s = j + 1;
				i = j;
			}
		}
		this.addSegment(s, end);
	}

}
