package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** Browsing jobs (5-12, 21, 22) through the canvas, on pages served on 127.0.0.1. */
public class BrowsingJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    @Test
    public void twoTabsOpenedAndTheFirstClosedLeaveTheSecondCurrent() throws Exception {
        final String a = Emu.page("/tab1.html", "One", "first tab");
        final String b = Emu.page("/tab2.html", "Two", "second tab");
        Emu.load(a);
        final PageStack first = app.currentTab();
        Emu.ui(() -> app.execute((byte) 23));
        final PageStack second = app.currentTab();
        assertTrue(first != second);
        Emu.load(b);
        Emu.ui(() -> app.selectTab(app.pageList.indexOf(first)));
        Emu.ui(() -> first.handleCommand(app.closeButton));
        assertSame(second, app.currentTab());
        assertEquals(b, Emu.page().url);
        assertTrue(!app.pageList.contains(first));
    }

    @Test
    public void backAfterTwoLoadsShowsTheFirstPage() throws Exception {
        String a = Emu.page("/back1.html", "First", "first page");
        String b = Emu.page("/back2.html", "Second", "second page");
        Emu.load(a);
        Emu.load(b);
        Emu.ui(() -> app.execute((byte) 12));
        assertEquals(a, Emu.page().url);
        assertTrue(Emu.page().texts.contains("first page"));
    }

    /** Find in page (menu item 63) asks for the text and selects its first match. */
    @Test
    public void findHighlightsTheMatch() throws Exception {
        Board page = Emu.load(Emu.page("/find.html", "Find", "alpha beta gamma"));
        Emu.ui(() -> app.execute((byte) 63));
        Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof TextBox);
        Object shown = WebClient.instance.display.getCurrent();
        assertTrue("find asks for the text: " + shown, shown instanceof TextBox);
        final TextBox box = (TextBox) shown;
        Emu.ui(() -> {
            box.setString("beta");
            app.commandAction(Emu.command(box, 0), box);
        });
        assertNotNull(page.selection);
        assertEquals(6, page.selection[0]);
        assertEquals(10, page.selection[1]);
    }

    @Test
    public void smsAddressFillsTheFormsNumberAndText() throws Exception {
        Emu.ui(() -> app.navigateTo("sms:12345?body=see%20you"));
        Board form = Emu.page();
        assertEquals("ext:sms", form.url);
        String[][] v = form.form.getValues();
        assertEquals("12345", PageFactory.lookup(v[0], v[1], "ext:num"));
        assertEquals("see you", PageFactory.lookup(v[0], v[1], "txt"));
    }

    /** The reset-all confirmation (action 46): no keeps the settings, yes resets them. */
    @Test
    public void aConfirmationAnsweredNoAndYesTakesEachBranch() throws Exception {
        AppConfig.textSize = 2;
        Emu.ui(() -> app.execute((byte) 46));
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
        assertEquals(2, AppConfig.textSize);
        Emu.ui(() -> app.execute((byte) 46));
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        assertEquals(1, AppConfig.textSize);
        assertTrue(!AppMidlet.isDialogOpen());
    }
}
