/*
 * Tests PageFactory's static helpers: lookup pairs a names array with a values array and returns
 * the value at the matching name's index, and createRequest and buildParams each return a request
 * Object array whose slots the tests read by index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Form lookups and the request array of PageFactory. */
public class PageFactoryTest {

    @Test
    public void lookupOfAMissingKeyIsNull() {
        assertNull(PageFactory.lookup(new String[] { "n" }, new String[] { "x" }, "v"));
        // Null arrays also give null rather than throwing, so a page with no form can be looked up
        // the same way.
        assertNull(PageFactory.lookup(null, null, "n"));
    }

    @Test
    public void lookupFindsTheValueAtTheNamesIndex() {
        assertEquals("2", PageFactory.lookup(new String[] { "a", "b" }, new String[] { "1", "2" }, "b"));
    }

    @Test
    public void aTypedHostGetsTheHttpScheme() {
        Object[] request = PageFactory.createRequest("www.example.org", 0);
        assertEquals("http://www.example.org", request[0]);
        // A typed address leaves -1 in slot 3 of the int array at index 9, where a built form gets
        // 0.
        assertEquals(-1, ((int[]) request[9])[3]);
    }

    @Test
    public void aServiceCommandIsAnUrlencodedFormToTheEmptyAddress() {
        Object[] request = PageFactory.buildParams(new String[] { "command" }, new String[] { "delck" });
        // buildParams is given no address, so slot 0 is the empty string and slot 6 holds the
        // values array as passed.
        assertEquals("", request[0]);
        assertEquals("delck", ((String[]) request[6])[0]);
        assertEquals(0, ((int[]) request[9])[3]);
    }
}
