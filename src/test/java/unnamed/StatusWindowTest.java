package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Assume;
import org.junit.Test;

/** The status window shows the SCM's figures and File > Configure saves to scm.ini. */
public class StatusWindowTest {

    @Test
    public void windowShowsFiguresAndConfigureSavesSettings() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        new File("config").mkdirs();
        new File("logs").mkdirs();
        new File("images").mkdirs();
        Files.copy(new File("../../config/scm.ini").toPath(), new File("config/scm.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (File gif : new File("../../images").listFiles()) {
            Files.copy(gif.toPath(), new File("images", gif.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // What SiteConnectionManager sets before it opens the window; the links are built with the
        // constructor that starts no thread, CM-R up and CM-B down.
        ServerConfig.serverType = 8;
        ServerConfig.loadSettings("./config/scm.ini");
        ServerConfig.cmId = ServerConfig.getString("CM_ID");
        ServerConfig.defaultExchange = ServerConfig.getString("DEFAULT_EXCHANGE");
        ServerConnector realTime = new ServerConnector();
        realTime.name = "CM-R";
        realTime.hosts = ServerConfig.getString("SERVER_IP").split(",");
        realTime.hostIndex = 0;
        realTime.connected = true;
        realTime.linesRead = 42;
        ServerConfig.primaryHost = realTime.hosts[0];
        ServerConnector backlog = new ServerConnector();
        backlog.name = "CM-B";
        backlog.hosts = realTime.hosts;
        AppConfig.getInstance().quoteConnection = realTime;
        AppConfig.getInstance().tradeConnection = backlog;

        new MainFrame();
        MainFrame frame = MainFrame.instance;
        try {
            // The window shows once built; the backlog delays are the last figure each refresh sets.
            for (int i = 0; i < 100 && (!frame.isShowing() || "-/-/-".equals(valueOf(frame, "   BackLog"))); i++) Thread.sleep(100);
            List<String> shown = labels(frame);
            assertTrue(frame.getTitle().startsWith("Meridian SCM-R "));
            assertTrue(shown.toString(), shown.contains("[ 10.200.0.2 ]"));
            assertEquals("SCM1", valueOf(frame, "Server ID"));
            assertTrue(valueOf(frame, "Max Heap (MB)").matches("[1-9][0-9.,]*"));
            assertTrue(valueOf(frame, "Heap Utilized (%)").matches("[0-9][0-9.,]*"));
            assertEquals("42", valueOf(frame, "Received"));
            assertEquals("0/0", valueOf(frame, "Out Queue"));
            assertEquals("0", valueOf(frame, "TDWL - # Trades "));

            // File > Configure: the modal dialog opens on the event thread; edit the SCM id and press OK.
            MainFrame.ConfigDialog shownDialog = openConfigure(frame);
            assertEquals("10.200.0.2", shownDialog.serverIp1Field.getText());
            EventQueue.invokeAndWait(() -> {
                shownDialog.cmIdField.setText("SCM7");
                shownDialog.serverIp2Field.setText("10.200.0.3");
                shownDialog.okButton.doClick();
            });
            assertFalse(shownDialog.isDisplayable());

            Properties saved = new Properties();
            try (InputStream in = new FileInputStream("config/scm.ini")) {
                saved.load(in);
            }
            assertEquals("SCM7", saved.getProperty("CM_ID"));
            assertEquals("10.200.0.2,10.200.0.3", saved.getProperty("SERVER_IP"));
            assertEquals("0", saved.getProperty("USE_PROXY"));
            assertEquals("TDWL", saved.getProperty("DEFAULT_EXCHANGE"));
            assertEquals(2, realTime.hosts.length);

            // A blank first server field leaves no empty host in front of the second.
            MainFrame.ConfigDialog again = openConfigure(frame);
            EventQueue.invokeAndWait(() -> {
                again.serverIp1Field.setText("");
                again.serverIp2Field.setText("10.200.0.3");
                again.okButton.doClick();
            });
            try (InputStream in = new FileInputStream("config/scm.ini")) {
                saved.load(in);
            }
            assertEquals("10.200.0.3", saved.getProperty("SERVER_IP"));
            assertEquals(1, realTime.hosts.length);
        } finally {
            for (Window w : Window.getWindows()) w.dispose();
        }
    }

    private static MainFrame.ConfigDialog openConfigure(MainFrame frame) throws Exception {
        MenuItem configure = frame.fileMenu.getItem(0);
        assertEquals("Configure", configure.getLabel());
        EventQueue.invokeLater(() -> configure.dispatchEvent(new ActionEvent(configure, ActionEvent.ACTION_PERFORMED, "")));
        MainFrame.ConfigDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof MainFrame.ConfigDialog && w.isShowing()) dialog = (MainFrame.ConfigDialog) w;
            }
        }
        assertTrue(dialog != null);
        return dialog;
    }

    private static String valueOf(Container c, String caption) {
        List<String> shown = labels(c);
        return shown.get(shown.indexOf(caption) + 1);
    }

    private static List<String> labels(Container c) {
        List<String> texts = new ArrayList<>();
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof Label) texts.add(((Label) k).getText());
            if (k instanceof Container) texts.addAll(labels((Container) k));
        }
        return texts;
    }
}
