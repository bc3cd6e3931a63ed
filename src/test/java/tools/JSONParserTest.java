/*
 * Checks JSONParser both ways. parse turns a UTF-8 stream into a DataSet whose entry #0 holds the
 * top-level object, with objects and arrays nested as DataSets. format writes compact JSON that
 * parse reads back.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import lib.util.DataSet;

public class JSONParserTest {

	@Test
	public void parsesNestedObjectsArraysEscapesAndNumbers() throws Exception {
		// The literal carries the JSON escapes for quote, backslash and newline, a Unicode escape
		// and a raw é; all must decode into the single expected name string.
		String json = "{\"Name\": \"a\\\"b\\\\c\\n\\u0041\u00e9\", \"num\": 12.5, \"neg\": -3,\n"
			+ " \"obj\": {\"k\": \"v\", \"n\": 7}, \"arr\": [1, \"two\", {\"x\": \"y\"}], \"t\": true}";
		// With the third argument true, the key Name is read back as name.
		DataSet root = new JSONParser(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8", true).parse();
		DataSet o = root.getDataSet("#0");
		assertEquals("a\"b\\c\nA\u00e9", o.getString("name"));
		assertEquals("12.5", o.getString("num"));
		assertEquals(-3, o.getInteger("neg"));
		assertEquals(7, o.getDataSet("obj").getInteger("n"));
		// Array elements get keys #0, #1 and #2 in order, and an object element becomes its own
		// nested DataSet.
		assertEquals("(size:3)[ #0=1, #1=two, #2=(size:1)[ x=y]]", o.getDataSet("arr").toString());
		assertEquals("true", o.getString("t"));
		assertEquals("(size:1)[ #0=(size:6)[ name=a\"b\\c\nA\u00e9, num=12.5, neg=-3, obj=(size:2)[ k=v, n=7], "
			+ "arr=(size:3)[ #0=1, #1=two, #2=(size:1)[ x=y]], t=true]]", root.toString());
	}

	@Test
	public void emptyObjectEndsThere() throws Exception {
		String json = "{\"a\": {}, \"b\": \"c\", \"d\": {\"e\": \"f\"}}";
		DataSet root = new JSONParser(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8", true).parse();
		// The empty object a must close at its own brace, leaving b and d as its siblings.
		assertEquals("(size:1)[ #0=(size:3)[ a=(size:0)[ ], b=c, d=(size:1)[ e=f]]]", root.toString());
	}

	@Test
	public void formatEscapesBackslashAndNewline() throws Exception {
		DataSet map = new DataSet();
		map.setString("k\\ey", "C:\\dir\nline \"2\"");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONParser.format(map, out);
		assertEquals("{\"k\\\\ey\":\"C:\\\\dir\\nline \\\"2\\\"\"}", out.toString("UTF-8"));
		DataSet back = new JSONParser(new ByteArrayInputStream(out.toByteArray()), "UTF-8", false).parse();
		assertEquals("C:\\dir\nline \"2\"", back.getDataSet("#0").getString("k\\ey"));
	}
}
