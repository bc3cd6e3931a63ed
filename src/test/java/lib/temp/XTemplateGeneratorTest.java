/*
 * Renders a fixed page through Template into a byte buffer. It covers a named block, a repeated
 * row, escaped and raw variables, rendering the whole page, and errors for an unknown block or an
 * unclosed repeat marker.
 */
package lib.temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lib.serv.logic.Template;

import org.junit.Test;

public class XTemplateGeneratorTest {

	private static final String PAGE =
		"<html><!--{block:list}--><h1 title=\"{$title}\">{$title}</h1><ul><!--{repeat:row}--><li>{$name}:{$title}</li><!--{/repeat:row}--></ul>{$raw}<!--{/block:list}--><p>{$other}</p></html>";

	private static Template template(ByteArrayOutputStream out) throws IOException {
		return new Template(new ByteArrayInputStream(PAGE.getBytes("UTF-8")), out);
	}

	@Test
	public void blockVariablesAndRepeat() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Template t = template(out);
		// Only the block's content is written, so the output lacks the html and p parts.
		t.start("list");
		t.setVariable("title", "A&B");
		t.startRepeat("row");
		for (String name : new String[] { "x", "<ü>" }) {
			t.setVariable("name", name);
			// Each addRepeat emits one row with the current values, and title, set outside the
			// repeat, still fills it.
			t.addRepeat("row");
		}
		t.endRepeat("row");
		// false skips escaping, so the markup passes through unchanged.
		t.setVariable("raw", "<b>bold</b>", false);
		t.end();
		assertEquals("<h1 title=\"A&amp;B\">A&amp;B</h1><ul><li>x:A&amp;B</li><li>&lt;ü&gt;:A&amp;B</li></ul><b>bold</b>", out.toString("UTF-8"));
	}

	@Test
	public void wholeTemplateWithoutRowsAndErrors() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Template t = template(out);
		t.start("");
		t.setVariable("other", "o");
		t.end();
		// Unset variables render as empty, and a repeat with no rows renders nothing.
		assertEquals("<html><h1 title=\"\"></h1><ul></ul><p>o</p></html>", out.toString("UTF-8"));
		try { t.start("none"); fail(); } catch (IOException e) { }
		// 17 is the full length of the opening marker, which has no closing marker.
		try { new XTemplateGenerator("<!--{repeat:a}-->".getBytes(), 0, 17, out); fail(); } catch (IOException e) { }
	}

	@Test
	public void sanitizeHtml() {
		assertEquals("&lt;a href=&quot;x&quot; title=&#39;y&#39;&gt;&amp;", Template.sanitizeHtml("<a href=\"x\" title='y'>&"));
		assertEquals("", Template.sanitizeHtml(null));
	}

}
