/*
 * Runs XMLPullParser over in-memory XML and checks the nodes it yields: types, depths, names,
 * decoded attributes and text, and ancestor lookups. dump flattens each node into one line so that
 * a single assertion covers a whole document.
 */
package lib.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XMLPullParserTest {

	// each node as "type depth name [attribute=value ...] |value|"
	private static String dump(String xml) throws Exception {
		XMLPullParser xpp = new XMLPullParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		StringBuffer sb = new StringBuffer();
		while (xpp.nextNode()) {
			sb.append(xpp.getNodeType() + " " + xpp.getNodeDepth() + " " + xpp.getElementName());
			for (int i = 0; i < xpp.countAttributes(); i++)
				sb.append(" " + xpp.getAttributeName(i) + "=" + xpp.getAttributeValue(i));
			sb.append(" |" + xpp.getNodeValue(true) + "|\n");
		}
		return sb.toString();
	}

	@Test
	public void elementTreeAttributesAndText() throws Exception {
		// Type codes: 241 declaration, 231 comment, 210 start, 100 text, 220 end, 232 CDATA. The
		// empty element e yields a start and an end. References are decoded once, so &amp;#65;
		// becomes &#65;, and CDATA stays undecoded.
		assertEquals(
			"241 0 null |version=\"1.0\"|\n" +
			"231 0 null | c |\n" +
			"210 0 root id=r1 lang=ja ||\n" +
			"210 1 item name=a & b code=AB ||\n" +
			"100 2 null |x &#65;<A>ü|\n" +
			"220 1 item ||\n" +
			"210 1 e ||\n" +
			"220 1 e ||\n" +
			"232 1 null |<&amp;>|\n" +
			"220 0 root ||\n",
			dump("<?xml version=\"1.0\"?><!-- c --><root id=\"r1\" lang='ja'>" +
				"<item name=\"a &amp; b\" code=&#65;B>x &amp;#65;&lt;&#x41;&gt;ü</item><e/><![CDATA[<&amp;>]]></root>"));
	}

	@Test
	public void parentElementsAndEncoding() throws Exception {
		// The bytes are Shift_JIS, and the charset is named only in the declaration.
		XMLPullParser xpp = new XMLPullParser(new ByteArrayInputStream(
			"<?xml version='1.0' encoding='Shift_JIS'?><a k=\"v\"><b>t</b></a>".getBytes("Shift_JIS")), true);
		while (xpp.nextNode() && xpp.getNodeType() != XMLPullParser.TEXT) ;
		assertEquals("t", xpp.getNodeValue(true));
		// Index 0 is the outermost ancestor a, and index 1 is the text's own parent b.
		assertEquals("a", xpp.getParentElementName(0, false));
		assertEquals("v", xpp.getParentAttributeValue(0, "k", false));
		assertEquals("b", xpp.getParentElementName(1, false));
	}

}
