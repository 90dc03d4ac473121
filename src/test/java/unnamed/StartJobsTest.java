package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Start (job 1): the MIDlet started in the emulator with no records. */
public class StartJobsTest {

    @Test
    public void startupWithNoRecordsReachesTheMainCanvasAndThenTheStartPage() throws Exception {
        AppMidlet app = Emu.start();
        assertSame(app, Emu.firstScreen);
        assertEquals("lp_navi_useterms", Emu.firstPage);
        assertEquals("ext:startpage", Emu.acceptedPage);
    }
}
