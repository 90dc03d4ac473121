/*
 * Runs HtmlTokenizer over a malformed page and flattens its events into strings, keeping a stack
 * of open tag names to check the nesting. At the end of the document, no element may be left open.
 * The one test compares the whole stream with the repaired structure it expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** HtmlTokenizer: a broken page comes out as a properly nested event stream. */
public class HtmlTokenizerTest {

    /** The events of a page as "+tag", "-tag", "text" and "!comment" strings. */
    private static Vector events(String page) throws Exception {
        HtmlTokenizer t = new HtmlTokenizer();
        t.open(new ByteArrayInputStream(page.getBytes("UTF-8")), "UTF-8");
        t.expect(HtmlTokenizer.START_DOCUMENT);
        Vector out = new Vector();
        Vector stack = new Vector();
        while (t.next() != HtmlTokenizer.END_DOCUMENT) {
            if (t.type == HtmlTokenizer.START_TAG) {
                out.addElement("+" + t.name);
                stack.addElement(t.name);
            } else if (t.type == HtmlTokenizer.END_TAG) {
                // Every end tag closes the innermost open element.
                assertEquals(stack.lastElement(), t.name);
                stack.removeElementAt(stack.size() - 1);
                out.addElement("-" + t.name);
            } else if (t.type == HtmlTokenizer.COMMENT) {
                out.addElement("!" + t.getText());
            } else {
                out.addElement(t.getText());
            }
        }
        assertTrue(stack.isEmpty());
        return out;
    }

    @Test
    public void brokenPageIsClosed() throws Exception {
        // Expected repairs: a second p closes the first, and the stray </i> gives no event. b
        // closes before its p, and br opens and closes at once. Each li closes the one before, and
        // end of input closes div, body and html. &amp; comes out as a plain &.
        Vector e = events("<html><body><p>one<p>two &amp; <b>bold</i><br>"
                + "<ul><li>a<li>b</ul><!--c--><div>open");
        String[] expected = {"+html", "+body", "+p", "one", "-p", "+p", "two & ", "+b", "bold",
                "+br", "-br", "-b", "-p", "+ul", "+li", "a", "-li", "+li", "b", "-li", "-ul",
                "!c", "+div", "open", "-div", "-body", "-html"};
        assertEquals(expected.length, e.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("event " + i, expected[i], e.elementAt(i));
        }
    }
}
