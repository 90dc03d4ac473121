/*
 * Loads the /r.pk pack once before the tests, then checks that strings come back by numeric id,
 * that loading leaves the CacheManager prefix and suffix lists filled, that icons are kept as PNG
 * bytes under their id as a string key, and that caching data twice under the same key does not
 * push out a later entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource pack /r.pk the build makes loads, and its strings come back by id. */
public class ResourcePackTest {

    @BeforeClass
    public static void loadPack() throws Exception {
        InputStream in = ResourcePackTest.class.getResourceAsStream("/r.pk");
        // A null stream means the resource is not on the class path; the message points at the
        // build.
        assertNotNull("the build puts /r.pk on the class path", in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Reads until read returns 0 or -1, collecting the whole pack before it is handed over.
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        in.close();
        assertTrue(Resources.loadPack(buf.toByteArray(), true));
    }

    @Test
    public void stringsComeBackById() {
        assertEquals("Back", Resources.getString(324));
        // Id 0 gives the empty string, not null.
        assertEquals("", Resources.getString(0));
    }

    @Test
    public void dataStringsHaveTheirFormats() {
        assertEquals(1033, Short.parseShort(Resources.getString(429)));
        assertEquals("wap.", CacheManager.urlPrefixes[0]);
        assertEquals("wml", CacheManager.urlSuffixes[CacheManager.urlSuffixes.length - 1]);
    }

    @Test
    public void iconsAreStoredByTheirId() {
        byte[] png = (byte[]) Resources.namedBlobs.get("26");
        // 0x89 followed by 'P' opens the PNG signature, so the blob is stored as raw image bytes.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    /**
     * Data cached again under its key counts once: a later entry does not find the cache full and
     * evict the first one.
     */
    @Test
    public void dataCachedAgainUnderItsKeyCountsOnce() {
        Long first = new Long(41);
        Resources.cacheData(2, first, new byte[30000], 60000, null);
        // The same key 41 is stored a second time with another 30000 bytes; the next call adds key
        // 42, and the first entry must still be there afterwards.
        Resources.cacheData(2, first, new byte[30000], 60000, null);
        Resources.cacheData(2, new Long(42), new byte[10], 60000, null);
        assertNotNull(Resources.takeCached(first));
        // Releasing the entry and trimming keep these cached bytes from carrying over into other
        // tests.
        Resources.releaseEntry(first);
        Resources.trimCache();
    }
}
