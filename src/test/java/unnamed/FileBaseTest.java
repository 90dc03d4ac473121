/*
 * Registers MicroEmulator's file system with its root in a temporary folder, then checks FileBase
 * against it. One test checks that open gives the Jsr75File form. Another creates, writes,
 * renames, lists, reads back and deletes a file. The class rule and the @BeforeClass setup run
 * once before any test, so all tests share the one mounted root, root1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystem;

/** FileBase in its JSR-75 form over MicroEmulator's file system, rooted in a temporary folder. */
public class FileBaseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void mountRoot() throws Exception {
        // root1 is the only folder under the temporary root, so listRoots later gives exactly
        // root1/.
        new File(tmp.getRoot(), "root1").mkdir();
        Map<String, String> config = new HashMap<String, String>();
        config.put(FileSystem.fsRootConfigProperty, tmp.getRoot().getAbsolutePath());
        // fsRootConfigProperty maps file paths onto the temporary folder, so /root1/ below is its
        // root1 subfolder.
        new FileSystem().registerImplementation(config);
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
    }

    @Test
    public void opensTheJsr75Form() throws Exception {
        FileBase roots = FileBase.open(null, -1);
        assertTrue(roots instanceof Jsr75File);
        assertArrayEquals(new String[] {"root1/"}, roots.listRoots());
    }

    @Test
    public void createsListsRenamesAndDeletes() throws Exception {
        FileBase dir = FileBase.open("/root1/docs/", 3);
        dir.mkdir();
        dir.close();
        FileBase file = FileBase.open("/root1/docs/a.txt", 3);
        file.create();
        OutputStream out = file.openOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.close();
        assertEquals(3, file.fileSize());
        // rename takes a bare name and keeps the file in docs, so the listing below shows b.txt as
        // its only entry.
        file.rename("b.txt");
        file.close();

        FileBase listed = FileBase.open("/root1/docs/", 3);
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(listed.list()));
        listed.close();

        FileBase renamed = FileBase.open("/root1/docs/b.txt", 3);
        InputStream in = renamed.openInputStream();
        // 1 is the first byte written above, so this read sees the renamed file's content.
        assertEquals(1, in.read());
        in.close();
        renamed.delete();
        assertFalse(renamed.exists());
        renamed.close();
    }

    @Test
    public void extensionKeepsItsDot() {
        assertEquals(".uhtml", FileBase.getExtension("/e:/pages/news.UHTML"));
        // A name with no dot still gives a lone dot, not an empty string; the case above shows the
        // extension lower-cased, .UHTML becoming .uhtml.
        assertEquals(".", FileBase.getExtension("/e:/notes"));
    }
}
