/*
 * Starts the main window in two ways: through TestSupport, to check the default system, the menus
 * and the help window, and through Main.main with a file it cannot read. In the second case the
 * error dialog is pressed, and the window still comes up on the default system.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.help.HelpBroker;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.Test;

import com.talvitec.gui.Main;
import com.talvitec.model.core.TalvitecDocument;

public class StartTest {
    @Test
    public void frameStartsWithDefaultSystemAndMenus() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        TalvitecDocument document = (TalvitecDocument)((Holder)TestSupport.field(frame, "documentHolder")).value;
        assertEquals("P", ((Template)document.getElementsByTagName("template").item(0)).getName());
        JMenuBar bar = frame.getJMenuBar();
        // Menus are matched by position and text, so adding or reordering a menu breaks this list
        // and the index 6 used for Help.
        String[] menus = { "File", "Templates", "View", "Queries", "Options", "Simulator", "Help" };
        assertEquals(menus.length, bar.getMenuCount());
        for (int i = 0; i < menus.length; i++) assertEquals(menus[i], bar.getMenu(i).getText());
        JMenu file = bar.getMenu(0);
        assertEquals("Open Project...", file.getItem(0).getText());
        assertEquals("Exit", file.getItem(file.getItemCount() - 1).getText());
        assertEquals("Help", bar.getMenu(6).getItem(0).getText());
        assertEquals(0, TestSupport.messages.size());
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    frame.getJMenuBar().getMenu(6).getItem(0).doClick();
                }
            });
        // Clicking Help shows the help window at its "top" entry; it is hidden again afterwards.
        HelpBroker help = (HelpBroker)TestSupport.field(frame, "helpBroker");
        assertTrue(help.isDisplayed());
        assertEquals("top", help.getCurrentID().id);
        help.setDisplayed(false);
        frame.dispose();
    }

    /** A FILE that cannot be read: after the error the window holds the default system. */
    @Test
    public void unreadableFileStartsOnTheDefaultSystem() throws Exception {
        // An empty file with an .xml extension, deleted when the JVM exits.
        File bad = File.createTempFile("bad", ".xml");
        bad.deleteOnExit();
        Main.main(new String[] { "--splashScreen", "off", "--enginePath", "stubs/bin-Linux", bad.getPath() });
        // answer does not use the test's frame, so a new DocumentsTest instance can press OK on
        // the error dialog.
        new DocumentsTest().answer(new Object[] { "OK" });
        // The window built by Main.main is kept in a private static field, read here by
        // reflection.
        Field main = Main.class.getDeclaredField("mainFrame");
        main.setAccessible(true);
        final TalvitecFrame frame = (TalvitecFrame)main.get(null);
        // Waits up to about ten seconds for the window to show.
        for (int i = 0; i < 100 && !frame.isShowing(); i++) Thread.sleep(100);
        TalvitecDocument document = (TalvitecDocument)((Holder)TestSupport.field(frame, "documentHolder")).value;
        assertEquals("P", ((Template)document.getElementsByTagName("template").item(0)).getName());
        final JTabbedPane tabs = (JTabbedPane)TestSupport.field(frame, "tabs");
        // Switching to tab 1 succeeds, so the window still works after the error.
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    tabs.setSelectedIndex(1);
                }
            });
        assertEquals(1, tabs.getSelectedIndex());
        frame.dispose();
    }
}
