/*
 * Builds and drives an AWT status window for the server process. A background thread lays out a
 * black grid of caption/value labels with connection bulbs and menus, then repaints them every
 * five seconds from static state held in ServerConfig, AppConfig, ClientRegistry, BucketRegistry,
 * QueueManager, ThreadCounter and FrameProcessor. Layout, title and menus branch on
 * ServerConfig.serverType == 8, which adds the server ID and path rows, the second bulb and the
 * Configure item; other types get the Activate toggle instead. The inner ConfigDialog edits up to
 * four server addresses, the ID and proxy settings, and writes them back through ServerConfig;
 * StatusLabel, AboutPanel and ImagePanel are display helpers.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Main GUI frame for the CM application.
 * Displays server status, connection info, client counts, and system stats.
 */
public class MainFrame extends Frame implements Runnable {
    /**
     * Handle to the most recently constructed frame; both constructors set it before starting the
     * refresh thread.
     */
    public  static MainFrame instance = null;
    /**
     * One caption and one value label per server, indexed like AppConfig connections; only the
     * counted constructor allocates these arrays. With the no-arg constructor they stay null, but
     * serverCount stays 0, so the per-server loops never index them.
     */
    private StatusLabel[] nameLabels;
    private StatusLabel[] valueLabels;
    /**
     * Number of per-server rows; when serverType is 8 it also adds 20 pixels of window height per
     * server.
     */
    private int serverCount = 0;

    private Label blankLabel = new Label();
    private Panel topPanel = new Panel(new java.awt.GridLayout(1,2,2,2));

    /**
     * Tracks the quote connection: green while it is connected, red otherwise.
     */
    private ImagePanel redBulb;
    /**
     * Tracks the trade connection, and is checked only while the quote connection is up.
     */
    private ImagePanel blueBulb;
    private ImagePanel bulb;
    /**
     * Shows the bracketed host of the quote connection while it is connected. The run of spaces
     * reserves width before the first refresh and is written back when the connection drops.
     */
    private Label stateLabel;

    private MenuBar menuBar = new MenuBar();
    public  Menu fileMenu = new Menu();
    /**
     * Toggles ServerConfig.remoteCmMode; its listener reaches it through the static
     * getActivateItem accessor.
     */
    private MenuItem activateItem = new MenuItem();
    private MenuItem configureItem = new MenuItem();
    private MenuItem exitItem = new MenuItem();
    private Menu helpMenu = new Menu();
    private MenuItem aboutItem = new MenuItem();
    private BorderLayout borderLayout = new BorderLayout();

    // Stats panel labels
    private Panel statsPanel;
    private StatusLabel cmIdValue;
    private StatusLabel pathValue;
    private StatusLabel maxHeapValue;
    private StatusLabel heapAllocValue;
    private StatusLabel heapUtilValue;
    private StatusLabel twsValue;
    private StatusLabel netClientValue;
    private StatusLabel dealerClientValue;
    private StatusLabel proPlusValue;
    private StatusLabel scmsValue;
    private StatusLabel receivedValue;
    private StatusLabel inQueueValue;
    private StatusLabel outQueueValue;
    private StatusLabel tradesValue;
    private StatusLabel threadsValue;
    private StatusLabel realTimeValue;
    private StatusLabel realTimeZipValue;
    private StatusLabel backlogValue;

    /**
     * Created in initUi with pattern "#,##0.00", so for example 1234.5 is shown as "1,234.50".
     */
    private DecimalFormat decimalFormat;

    /**
     * Starts the refresh thread without allocating the per-server label arrays, so no server rows
     * are laid out.
     */
    public MainFrame() {
        instance = this;
        Thread t = new Thread(this);
        // Priority 8 is above Thread.NORM_PRIORITY (5), so this display thread is favoured over
        // default-priority threads.
        t.setPriority(8);
        t.start();
    }

    /**
     * _serverCount sizes both label arrays. If AppConfig connections has fewer entries, initUi's
     * loop throws at the first missing index and its catch stops adding rows there.
     */
    public MainFrame(int _serverCount) {
        valueLabels = new StatusLabel[_serverCount];
        nameLabels = new StatusLabel[_serverCount];
        serverCount = _serverCount;
        instance = this;
        Thread t = new Thread(this);
        t.setPriority(8);
        t.start();
    }

    /**
     * Main GUI refresh loop - updates status every 5 seconds.
     */
    public void run() {
        // Incremented on entry and decremented only after the loop ends, so the Threads row counts
        // this thread while it runs.
        ThreadCounter.monitorThreads++;
        // Initialize the UI
        boolean guiRunning = true;
        try {
            // Layout failures are caught here and the window is still shown; refreshStatus then
            // relies on its own catches for any label left null.
            initUi();
        } catch (Exception e) {
        }

        try {
            show();
            while (guiRunning) {
                // Each cycle refreshes the labels, updates the title, then sleeps 5000 ms. The
                // first refresh runs right after the window appears, with no initial delay.
                refreshStatus();
                updateTitle();
                pause(5 * 1000);
                // Sets connected only when the primary bucket is empty; nothing in this
                // loop sets it back to false.
                if (BucketRegistry.getPrimaryBucket().size() == 0) {
                    ServerConfig.connected = true;
                }
            }

        } catch (Exception e) {
        }
        ThreadCounter.monitorThreads--;
    }

    /**
     * An interrupt is ignored and only cuts the sleep short; the loop carries on with the next
     * cycle.
     */
    private final void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Performs an orderly shutdown of the CM server.
     */
    public void exit() {
        // Logs the exit and closes the server, client and database/default logs in that order
        // before System.exit(0) ends the JVM; System.exit does not return, so nothing can follow
        // it.
        LogManager.logServer("SERVER EXIT FROM GUI");
        LogManager.closeServerLog();
        LogManager.closeClientLog();
        LogManager.closeDbAndDefault();
        System.exit(0);
    }

    /**
     * Shows the about dialog with version information.
     */
    public void showAbout() {
        // serverType 8 selects the SCM wording. The AboutPanel becomes the message body of a modal
        // plain dialog.
        if (ServerConfig.serverType == 8)
            JOptionPane.showMessageDialog(this, new AboutPanel("Meridian Regional SCM Version " + AppConfig.version), "About", JOptionPane.PLAIN_MESSAGE);
        else
            JOptionPane.showMessageDialog(this, new AboutPanel("Meridian Regional CM Version " + AppConfig.version), "About", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Opens the configuration dialog.
     */
    public void showConfig() {
        // The dialog is modal and its constructor calls setVisible(true), so this call blocks
        // until the dialog closes. The settings are applied inside its saveSettings, so no result
        // is read back here.
        new ConfigDialog(this, "Meridian Server Configuration", true, true);
    }

    private final void initUi() throws Exception {
        // For serverType 8 the height grows with the server rows: for example 3 servers give 520 +
        // 3 * 20 = 580, so the window is 370x580. Other types use a fixed 370x390.
        setLayout(borderLayout);
        if (ServerConfig.serverType == 8)
            setSize(new Dimension(370, 520 + serverCount * 20));
        else
            setSize(new Dimension(370, 390));

        // Initial title only; updateTitle replaces it on every refresh cycle.
        if (ServerConfig.serverType == 8)
            setTitle("Meridian SCM-R " + AppConfig.version);
        else if (ServerConfig.netPlusMode) {
            setTitle("Meridian NetPlus CM " + AppConfig.version);
        } else {
            setTitle("Meridian CM-R");
        }
        // Relative image paths such as this one are resolved by Toolkit.getImage against the
        // process working directory.
        setIconImage(getToolkit().getImage("images/main.gif"));
        setBackground(SystemColor.control);

        blankLabel.setText(" ");
        FlowLayout spareFlow = new FlowLayout();
        spareFlow.setAlignment(FlowLayout.LEFT);

        FlowLayout leftFlow = new FlowLayout();
        leftFlow.setAlignment(FlowLayout.LEFT);

        redBulb = new ImagePanel();
        redBulb.setBoundsRect(new Rectangle(0, 0, 20, 25));
        redBulb.loadImage("images/red_bulb_R.gif");
        // Components are placed left to right in the order they are added: red bulb, optional blue
        // bulb, then stateLabel.
        Panel topRedPanel = new Panel(leftFlow);
        topRedPanel.setSize(200, 20);
        stateLabel = new Label("                                    ");
        stateLabel.setSize(100, 10);
        topRedPanel.add(redBulb);

        // Created in every mode, though shown only when serverType is 8, so refreshStatus can load
        // images into it without a null check.
        blueBulb = new ImagePanel();
        blueBulb.setBoundsRect(new Rectangle(0, 0, 20, 25));
        blueBulb.loadImage("images/red_bulb_B.gif");
        if (ServerConfig.serverType == 8) {
            topRedPanel.add(blueBulb);
        }

        topRedPanel.add(stateLabel);

        bulb = new ImagePanel();
        bulb.setBoundsRect(new Rectangle(0, 0, 20, 25));
        bulb.loadImage("images/red_bulb.gif");
        ImagePanel red1 = new ImagePanel();
        red1.setBoundsRect(new Rectangle(0, 0, 20, 25));

        FlowLayout f1 = new FlowLayout();
        f1.setAlignment(FlowLayout.CENTER);

        stateLabel.setAlignment(Label.LEFT);
        topPanel.add(topRedPanel);

        // Menubar stuff
        fileMenu.setLabel("File");
        exitItem.setLabel("Exit");
        // Each menu listener is an anonymous inner class that calls back into the enclosing frame.
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });

        configureItem.setLabel("Configure");
        configureItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showConfig();
            }
        });

        // The Activate item is wired here and added to the menu below only for non-8 types.
        if (ServerConfig.serverType != 8) {
            activateItem.setLabel("Activate Remote CM");
            activateItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The label always names the mode the next click switches to. For example,
                    // with remoteCmMode false a click sets it true and relabels the item "Activate
                    // Local CM". updateTitle shows the new mode on its next cycle.
                    if (ServerConfig.remoteCmMode) {
                        // MainFrame.this is needed because inside the anonymous listener "this" is
                        // the listener, not the frame.
                        MainFrame.getActivateItem(MainFrame.this).setLabel("Activate Remote CM");
                        System.out.println("<GUI> Activating Local CM Functionality");
                        ServerConfig.remoteCmMode = false;
                    } else {
                        MainFrame.getActivateItem(MainFrame.this).setLabel("Activate Local CM");
                        System.out.println("<GUI> Activating Remote CM Functionality");
                        ServerConfig.remoteCmMode = true;
                    }
                }
            });
        }

        helpMenu.setLabel("Help");
        aboutItem.setLabel("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        });
        // Configure is offered only when serverType is 8 and Activate only otherwise, matching the
        // title and about branches.
        if (ServerConfig.serverType == 8)
            fileMenu.add(configureItem);

        if (ServerConfig.serverType != 8)
            fileMenu.add(activateItem);
        // Exit is added last in every mode, so it is always the bottom item of the File menu.
        fileMenu.add(exitItem);

        menuBar.add(fileMenu);
        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        setMenuBar(menuBar);

        decimalFormat = new DecimalFormat("#,##0.00");

        // Two columns hold caption and value. There are 19 row specs; the rows added are 17, or 19
        // when serverType is 8, plus one per server.
        String[] colSpecs = new String[]{"100", "250"};
        String[] rowSpecs = new String[]{
                "0", "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0"
        };

        // Labels are added in caption/value pairs so each caption lands in the first column and
        // its value in the second. Every row added below must keep that pairing or the rest of the
        // grid shifts by one cell.
        statsPanel = new Panel(new ProportionalGridLayout(colSpecs, rowSpecs, 5, 0, true, true));
        statsPanel.setBackground(Color.BLACK);

        if (ServerConfig.serverType == 8) {
            statsPanel.add(new StatusLabel("Server ID"));
            // CM_ID is read once at layout time; refreshStatus does not update this label.
            cmIdValue = new StatusLabel(ServerConfig.getString("CM_ID"), true);
            statsPanel.add(cmIdValue);
            statsPanel.add(new StatusLabel("Path"));
            pathValue = new StatusLabel("N/A", true);
            statsPanel.add(pathValue);
        }
        statsPanel.add(new StatusLabel("Max Heap (MB)"));
        maxHeapValue = new StatusLabel("0", true);
        statsPanel.add(maxHeapValue);
        statsPanel.add(new StatusLabel("Heap Alloc. (MB)"));
        heapAllocValue = new StatusLabel("0", true);
        statsPanel.add(heapAllocValue);
        statsPanel.add(new StatusLabel("Heap Utilized (%)"));
        heapUtilValue = new StatusLabel("0", true);
        statsPanel.add(heapUtilValue);
        statsPanel.add(new StatusLabel("TWs"));
        twsValue = new StatusLabel("0", true);
        statsPanel.add(twsValue);
        statsPanel.add(new StatusLabel("Meridian Net"));
        netClientValue = new StatusLabel("0", true);
        statsPanel.add(netClientValue);
        statsPanel.add(new StatusLabel("Dealer Client"));
        dealerClientValue = new StatusLabel("0", true);
        statsPanel.add(dealerClientValue);
        statsPanel.add(new StatusLabel("Pro Plus"));
        proPlusValue = new StatusLabel("0", true);
        statsPanel.add(proPlusValue);
        statsPanel.add(new StatusLabel("SCMs"));
        scmsValue = new StatusLabel("0", true);
        statsPanel.add(scmsValue);
        statsPanel.add(new StatusLabel("Received"));
        receivedValue = new StatusLabel("0", true);
        statsPanel.add(receivedValue);
        statsPanel.add(new StatusLabel("In Queue"));
        inQueueValue = new StatusLabel("0", true);
        statsPanel.add(inQueueValue);
        statsPanel.add(new StatusLabel("Out Queue"));
        outQueueValue = new StatusLabel("0", true);
        statsPanel.add(outQueueValue);
        // The caption embeds defaultExchange when the layout is built; refreshStatus looks up
        // trades for the same exchange.
        statsPanel.add(new StatusLabel(ServerConfig.defaultExchange + " - # Trades "));
        tradesValue = new StatusLabel("0", true);
        statsPanel.add(tradesValue);
        statsPanel.add(new StatusLabel("Threads"));
        threadsValue = new StatusLabel("0", true);
        statsPanel.add(threadsValue);
        
        // Max heap is set once here rather than in refreshStatus. Bytes are converted to MB: for
        // example 268435456 / 1048576 = 256, shown as "256.00".
        maxHeapValue.setText(decimalFormat.format(Runtime.getRuntime().maxMemory() / (1024f * 1024f)));
        
        // Header row of two captions with no value field; the second caption gives the
        // slash-separated format of the three rows below.
        statsPanel.add(new StatusLabel("Process Delays"));
        statsPanel.add(new StatusLabel("Current(mS)/Maximum(mS)/Max Size(B)", true));
        statsPanel.add(new StatusLabel("   Real Time"));
        realTimeValue = new StatusLabel("-/-/-", true);
        statsPanel.add(realTimeValue);
        statsPanel.add(new StatusLabel("   Real Time Zip"));
        realTimeZipValue = new StatusLabel("-/-/-", true);
        statsPanel.add(realTimeZipValue);
        statsPanel.add(new StatusLabel("   BackLog"));
        backlogValue = new StatusLabel("-/-/-", true);
        statsPanel.add(backlogValue);
        
        try {
            // Adds one row per server, with its name as caption and its display address as value.
            // The catch ends the loop at the first failure, leaving later servers without rows.
            for (int i = 0; i < serverCount; i++) {
                nameLabels[i] = new StatusLabel(AppConfig.getInstance().connections[i].getServerName());
                statsPanel.add(nameLabels[i]);
                valueLabels[i] = new StatusLabel(AppConfig.getInstance().connections[i].getDisplayAddress(), true);
                statsPanel.add(valueLabels[i]);
            }
        } catch (Exception e) {
        }
        // The bulb strip goes north and the stats grid takes the remaining centre space.
        add(topPanel,BorderLayout.NORTH);
        add(BorderLayout.CENTER, statsPanel);

    }

    /**
     * The quote-connection block and the counters block each have their own try, so a failure in
     * one still lets the other update its labels.
     */
    private final void refreshStatus() {
        try {
            if (AppConfig.getInstance().quoteConnection.isConnected()) {
                // When connected to a local analyzer or data manager, the label shows the
                // connection's own address; otherwise it shows the configured primaryHost.
                if (ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager) {
                    stateLabel.setText("[ " + AppConfig.getInstance().quoteConnection.getDisplayAddress() + " ]");
                } else {
                    stateLabel.setText("[ " + ServerConfig.primaryHost + " ]");
                }
                // Bulb images are reloaded every cycle; loadImage repaints the panel each time.
                redBulb.loadImage("images/green_bulb_R.gif");
                receivedValue.setText(AppConfig.getInstance().quoteConnection.linesRead + "");

                // The trade bulb is evaluated only inside the connected branch; when the quote
                // connection is down, both bulbs are set red below.
                if (AppConfig.getInstance().tradeConnection.isConnected()) {
                    blueBulb.loadImage("images/green_bulb_B.gif");
                } else {
                    blueBulb.loadImage("images/red_bulb_B.gif");
                }
            } else {
                stateLabel.setText("                                    ");
                redBulb.loadImage("images/red_bulb_R.gif");
                blueBulb.loadImage("images/red_bulb_B.gif");
                receivedValue.setText("0");
            }
        } catch (Exception ex) {

        }
        // When connections is non-null this overwrites the quote connection count set above with
        // the sum of linesRead over all servers. The last write wins, so keep this after that
        // block.
        if (AppConfig.getInstance().connections != null) {
            // Sums linesRead over all servers: for example 120 and 80 give "200". A failing index
            // is printed, contributes nothing to the sum, and its address label keeps its old
            // text.
            int totalJobs = 0;
            for (int i = 0; i < serverCount; i++) {
                try {
                    valueLabels[i].setText(AppConfig.getInstance().connections[i].getDisplayAddress());
                    totalJobs += AppConfig.getInstance().connections[i].linesRead;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            receivedValue.setText(totalJobs + "");
        }

        try {
            // Sets the handler's sequenceCount to the current client count as a side effect of
            // each refresh, so it changes every five seconds.
            ClientRequestHandler.sequenceCount = ClientRegistry.getInstance().getClients().size();
            // Entries 0 to 4 feed the TWs, SCMs, Net, Dealer and Pro Plus rows in that order. A
            // shorter array throws here, and the catch then skips every later label in this block.
            int[] counts = ClientRegistry.getInstance().getClientTypeCounts();
            twsValue.setText(counts[0] +"");
            scmsValue.setText(counts[1] +"");
            netClientValue.setText(counts[2] + "");
            dealerClientValue.setText(counts[3] + "");
            proPlusValue.setText(counts[4] + "");
            inQueueValue.setText(BucketRegistry.getPrimaryBucket().size() + "");
            // Shown as global queue size, then the summed per-client queue sizes: for example
            // "3/45".
            outQueueValue.setText(QueueManager.getInstance().size() + "/" + ClientRegistry.getInstance().totalQueueSize());

            try{
                // Has its own catch, so a missing data store for the exchange keeps the previous
                // trade count while the heap and thread rows still update.
                tradesValue.setText(MarketDataCache.getInstance().getDataStore(ServerConfig.defaultExchange).getMarket().length + "");
            }catch (Exception e){
            }

            float totalMemory = Runtime.getRuntime().totalMemory();
            // Used heap is allocated minus free, as a percentage of allocated: for example 200 MB
            // allocated with 50 MB free gives 100 * 150 / 200 = 75.00.
            float memoryUtil = 100f * (totalMemory - Runtime.getRuntime().freeMemory()) / totalMemory;

            heapAllocValue.setText(decimalFormat.format(totalMemory / (1024f * 1024f)));
            heapUtilValue.setText(decimalFormat.format(memoryUtil));
            // Shown as listener/reader/writer/worker/monitor counts: for example "2/10/10/4/1".
            threadsValue.setText("" + ThreadCounter.listenerThreads + "/" + ThreadCounter.readerThreads + "/" + ThreadCounter.writerThreads + "/" + ThreadCounter.workerThreads + "/" +  ThreadCounter.monitorThreads);
            realTimeValue.setText(FrameProcessor.getRealtimeStats());
            realTimeZipValue.setText(FrameProcessor.getRealtimeZipStats());
            backlogValue.setText(FrameProcessor.getBacklogZipStats());
        } catch (Exception ex) {
        }

    }

    /**
     * Builds one record for each element whose client type is 8, made of user name, address,
     * out-queue size, connect time, alias and connection id, each followed by ";". Returns the
     * joined text and the record count as a string: two type-8 clients among five give result[1] =
     * "2". Every element must be a ClientConnection or the cast throws.
     */
    private final String[] buildServerList(ArrayList stats) {
        StringBuffer buffer = new StringBuffer(500);
        String[] result = new String[2];
        int len = 0;
        String ip = null;
        for (int j = 0; j < stats.size(); j++) {
            ClientConnection client = (ClientConnection) stats.get(j);
            if (client.getClientType() == 8) {
                buffer.append(client.getUserName());
                buffer.append(";");
                ip = client.getRemoteAddress();
                if (ip.startsWith("/")) {
                    ip = ip.substring(1);
                }
                buffer.append(ip);
                buffer.append(";");
                buffer.append(client.getOutQueueSize());
                buffer.append(";");
                buffer.append(client.connectTime);
                buffer.append(";");
                buffer.append(client.getAlias());
                buffer.append(";");
                buffer.append(client.getConnectionId());
                buffer.append(";");
                len++;
            }
            client = null;
        }
        result[0] = buffer.toString();
        result[1] = String.valueOf(len);
        return result;
    }

    private final void updateTitle() {
        String text = null;
        String clientKey = ServerConfig.clientKey;
        // A null key becomes "" so the title does not read "null".
        if (clientKey == null) {
            clientKey = text = "";
        }
        try {
            // The branch order decides the title: serverType 8 is checked first, then netPlusMode,
            // then remoteCmMode. A NetPlus server therefore never shows the remote title.
            if (ServerConfig.serverType == 8) { //SCM
                text = "Meridian SCM-R " + AppConfig.version + " : " + clientKey;
                setTitle(text);
                // pathValue exists only when serverType is 8, because initUi creates it only in
                // that branch; keep both conditions matched or this throws and the title update is
                // lost.
                pathValue.setText(clientKey);
            } else if (ServerConfig.netPlusMode) { //netplus
                text = "Meridian NetPlus CM " + AppConfig.version;
                setTitle(text);
            } else if (ServerConfig.remoteCmMode) {
                text = "Meridian Remote CM  : " + clientKey;
                setTitle(text);
            } else {
                text = "Meridian CM-R";
                setTitle(text);
            }
        } catch (Exception e) {
        }
    }

    // Inner classes
    /**
     * Inner class for a text label on the GUI.
     */
    class StatusLabel extends Label {

        /**
         * One-argument form for captions: yellow and left-aligned by default.
         */
        public StatusLabel(String text) {
            this(text, false);
        }

        /**
         * Yellow text suits the black stats panel; right = true right-aligns value labels against
         * the second column's edge.
         */
        public StatusLabel(String text, boolean right) {
            super(text);
            setForeground(Color.YELLOW);
            if (right) {
                setAlignment(Label.RIGHT);
            }

        }
    }

    /**
     * Modal form that loads SERVER_IP, CM_ID, USE_PROXY, PROXY_IP and PROXY_SOCKS_PORT from
     * ServerConfig. On OK it writes them back, updates the matching static fields and gives the
     * quote connection the new host list. Buttons dispatch on action commands "O", "C" and "P";
     * Enter on a focused button and Escape anywhere in the window map to the same actions.
     */
    class ConfigDialog extends JDialog implements ActionListener, KeyListener {

        public JTextField serverIp1Field;
        public JTextField serverIp2Field;
        public JTextField serverIp3Field;
        public JTextField serverIp4Field;

        public JTextField cmIdField;
        public JButton okButton;
        public JButton cancelButton;
        public JCheckBox useProxyCheck;
        public JComboBox unusedComboBox;
        public JTextField proxyIpField;
        public JTextField proxySocksPortField;
        /**
         * Set true only by saveSettings, just before it disposes the dialog.
         */
        public boolean confirmed = false;

        /**
         * buildUi runs before setVisible(true), and with modal true the constructor blocks until
         * the dialog is disposed. Build errors are caught, so a partly built dialog can still
         * appear.
         */
        public ConfigDialog(Frame parent, String title, boolean modal, boolean loadConfig) {
            super(parent, title, modal);
            try {
                buildUi();
            } catch (Exception e) {
            }
            setVisible(true);
        }

        public void buildUi() {
            setResizable(false);
            getContentPane().setLayout(new BorderLayout());
            JPanel main = new JPanel(new FlowLayout(FlowLayout.LEADING));
            getContentPane().add(main, BorderLayout.CENTER);

            // The label column and the field column both use an 8-row grid with the same 5-pixel
            // gap so each caption lines up with its field. A row added or removed must change both
            // grids, in the same order.
            GridLayout layout = new GridLayout(8, 1);
            layout.setVgap(5);
            JPanel labelPanel = new JPanel(layout);
            main.add(labelPanel);

            JLabel serverIp1Label = new JLabel("SERVER IP ONE");
            serverIp1Label.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(serverIp1Label);

            JLabel serverIp2Label = new JLabel("SERVER IP TWO");
            serverIp2Label.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(serverIp2Label);

            JLabel serverIp3Label = new JLabel("SERVER IP THREE");
            serverIp3Label.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(serverIp3Label);

            JLabel serverIp4Label = new JLabel("SERVER IP FOUR");
            serverIp4Label.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(serverIp4Label);

            JLabel cmIdLabel = new JLabel("SCM ID");
            cmIdLabel.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(cmIdLabel);

            JLabel proxyLabel = new JLabel("PROXY");
            proxyLabel.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(proxyLabel);

            JLabel proxyIpLabel = new JLabel("PROXY IP");
            proxyIpLabel.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(proxyIpLabel);

            JLabel proxySocksPortLabel = new JLabel("PROXY SOCKS PORT");
            proxySocksPortLabel.setPreferredSize(new Dimension(150, 20));
            labelPanel.add(proxySocksPortLabel);

            layout = new GridLayout(8, 1);
            layout.setVgap(5);
            JPanel textPanel = new JPanel(layout);
            main.add(textPanel);

            // SERVER_IP is a comma list: for example "a,b" fills the first two fields, and the
            // reads of cols[2] and cols[3] throw ArrayIndexOutOfBoundsException, so those fields
            // are cleared.
            String[] cols = ServerConfig.getString("SERVER_IP").split(",");
            serverIp1Field = new JTextField();
            serverIp1Field.addKeyListener(this);
            try {
                serverIp1Field.setText(cols[0]);
            } catch (Exception e) {
                serverIp1Field.setText(null);
            }
            serverIp1Field.setPreferredSize(new Dimension(100, 20));
            textPanel.add(serverIp1Field);

            serverIp2Field = new JTextField();
            serverIp2Field.addKeyListener(this);
            try {
                serverIp2Field.setText(cols[1]);
            } catch (Exception e) {
                serverIp2Field.setText(null);
            }
            serverIp2Field.setPreferredSize(new Dimension(100, 20));
            textPanel.add(serverIp2Field);

            serverIp3Field = new JTextField();
            serverIp3Field.addKeyListener(this);
            try {
                serverIp3Field.setText(cols[2]);
            } catch (Exception e) {
                serverIp3Field.setText(null);
            }
            serverIp3Field.setPreferredSize(new Dimension(100, 20));
            textPanel.add(serverIp3Field);

            serverIp4Field = new JTextField();
            serverIp4Field.addKeyListener(this);
            try {
                serverIp4Field.setText(cols[3]);
            } catch (Exception e) {
                serverIp4Field.setText(null);
            }
            serverIp4Field.setPreferredSize(new Dimension(100, 20));
            textPanel.add(serverIp4Field);

            cmIdField = new JTextField();
            cmIdField.addKeyListener(this);
            if (ServerConfig.getString("CM_ID") != null) {
                cmIdField.setText(ServerConfig.getString("CM_ID"));
            }
            cmIdField.setPreferredSize(new Dimension(100, 20));
            textPanel.add(cmIdField);

            useProxyCheck = new JCheckBox();
            useProxyCheck.addActionListener(this);
            // This initial selection is overwritten after pack by the stored USE_PROXY flag.
            useProxyCheck.setSelected(true);
            useProxyCheck.setActionCommand("P");
            textPanel.add(useProxyCheck);

            proxyIpField = new JTextField();
            proxyIpField.addKeyListener(this);
            if (ServerConfig.getString("PROXY_IP") != null) {
                proxyIpField.setText(ServerConfig.getString("PROXY_IP"));
            }
            proxyIpField.setPreferredSize(new Dimension(100, 20));
            textPanel.add(proxyIpField);

            proxySocksPortField = new JTextField();
            proxySocksPortField.addKeyListener(this);
            if (ServerConfig.getString("PROXY_SOCKS_PORT") != null) {
                proxySocksPortField.setText(ServerConfig.getString("PROXY_SOCKS_PORT"));
            }
            proxySocksPortField.setPreferredSize(new Dimension(100, 20));
            textPanel.add(proxySocksPortField);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            okButton = new JButton("OK");
            okButton.addActionListener(this);
            okButton.addKeyListener(this);
            okButton.setActionCommand("O");
            buttonPanel.add(okButton);

            cancelButton = new JButton("CANCEL");
            cancelButton.addActionListener(this);
            cancelButton.addKeyListener(this);
            cancelButton.setActionCommand("C");
            buttonPanel.add(cancelButton);
            // WHEN_IN_FOCUSED_WINDOW makes Escape fire action command "C" whichever component has
            // focus, so it closes the dialog without saving.
            cancelButton.registerKeyboardAction(this, "C", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            pack();
            // Only a stored "1" selects the box. updateProxyFields then enables or disables the
            // proxy fields to match.
            useProxyCheck.setSelected(parseFlag(ServerConfig.getString("USE_PROXY")));
            updateProxyFields();

            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres the dialog on the screen: for example a 1920x1080 screen and a 300x320
            // dialog give x = 810 and y = 380.
            setBounds((int) (dim.getWidth() / 2 - this.getWidth() / 2), (int) (dim.getHeight() / 2 - this.getHeight() / 2), getWidth(), getHeight());
        }

        /**
         * Builds a parentless, non-modal dialog that still runs buildUi and shows itself at once.
         */
        public ConfigDialog() {
            this(null, "", false, false);
        }

        /**
         * For a modal dialog show blocks until it is disposed, so the result reflects whether OK
         * saved; a non-modal dialog returns at once with the current value.
         */
        public boolean showAndConfirm() {
            show();
            return isConfirmed();
        }

        private final void reset() throws Exception {

        }

        /**
         * Accepts anything Integer.parseInt accepts: "1080" passes, while "10a" and "" fail and
         * trigger refresh.
         */
        private final boolean validateNumber(String textFieldText, String errorMessage) {
            try {
                Integer.parseInt(textFieldText);
                return true;
            } catch (Exception e) {
                refresh(errorMessage);
                return false;
            }
        }

        private final boolean validateIp(String ipString, String message) {
            StringTokenizer st = null;
            String single = null;
            try {
                st = new StringTokenizer(ipString, ".", true);
                if (st.countTokens() != 7) {
                    refresh(message);
                    st = null;
                    single = null;
                    return false;
                }
                while (st.hasMoreTokens()) {
                    single = st.nextToken();
                    if (!single.equals(".")) {
                        if (Integer.parseInt(single) > 255) {
                            refresh(message);
                            st = null;
                            single = null;
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                refresh(message);
                st = null;
                single = null;
                return false;
            }
            st = null;
            single = null;
            return true;
        }

        public void refresh(String warningMessage) {
            setVisible(false);
            setVisible(true);
        }

        /**
         * Joins the non-blank trimmed address fields with commas, adding a comma only once
         * something is in the buffer: fields "a", "", " b ", "" give "a,b" with no empty entries.
         */
        private final void saveSettings() {
            StringBuffer buffer = new StringBuffer();
            if (serverIp1Field.getText() != null && serverIp1Field.getText().trim().length() > 0) {
                buffer.append(serverIp1Field.getText().trim());
            }

            if (serverIp2Field.getText() != null && serverIp2Field.getText().trim().length() > 0) {
                buffer.append((buffer.length() > 0 ? "," : "") + serverIp2Field.getText().trim());
            }

            if (serverIp3Field.getText() != null && serverIp3Field.getText().trim().length() > 0) {
                buffer.append((buffer.length() > 0 ? "," : "") + serverIp3Field.getText().trim());
            }

            if (serverIp4Field.getText() != null && serverIp4Field.getText().trim().length() > 0) {
                buffer.append((buffer.length() > 0 ? "," : "") + serverIp4Field.getText().trim());
            }

            ServerConfig.setSetting("SERVER_IP", buffer.toString());

            ServerConfig.setSetting("CM_ID", cmIdField.getText().trim());
            ServerConfig.cmId = cmIdField.getText().trim();

            // Proxy host and port are written only while the box is checked, so unchecking keeps
            // the previously stored values. A non-numeric port throws from parseInt here, before
            // USE_PROXY, the hosts, the save and dispose, so the dialog stays open.
            if (useProxyCheck.isSelected()) {
                ServerConfig.setSetting("PROXY_IP", proxyIpField.getText().trim());
                ServerConfig.proxyHost = proxyIpField.getText().trim();
                ServerConfig.setSetting("PROXY_SOCKS_PORT", proxySocksPortField.getText().trim());
                ServerConfig.proxySocksPort = Integer.parseInt(proxySocksPortField.getText().trim());
            }
            if (useProxyCheck.isSelected()) {
                ServerConfig.setSetting("USE_PROXY", "1");
                ServerConfig.useProxy = 1;
            } else {
                ServerConfig.setSetting("USE_PROXY", "0");
                ServerConfig.useProxy = 0;
            }

            if (ServerConfig.consoleOutputEnabled) System.out.println("Saving Settings");

            // The quote connection gets the same host list that was stored under SERVER_IP. The
            // settings are persisted only after all in-memory updates.
            AppConfig.getInstance().quoteConnection.setHosts(buffer.toString().split(","));
            ServerConfig.saveSettings();

            if (ServerConfig.consoleOutputEnabled) System.out.println("Saved Settings");

            // confirmed is set before dispose so showAndConfirm reports the save.
            confirmed = true;
            dispose();
            buffer = null;
        }


        private final void closeDialog() {
            dispose();
        }

        public void actionPerformed(ActionEvent e) {
            // "O" saves and "P" syncs the proxy fields. Any other command, including "C" from the
            // Cancel button or from Escape, closes without saving.
            if (e.getActionCommand().equals("O")) {
                saveSettings();
            } else if (e.getActionCommand().equals("P")) {
                // confirmed becomes true only when OK saves the settings; toggling the proxy box
                // only updates the proxy fields.
                updateProxyFields();
            } else {
                closeDialog();
            }

        }

        private final void updateProxyFields() {
            if (useProxyCheck.isSelected()) {
                proxyIpField.setEnabled(true);
                proxySocksPortField.setEnabled(true);
            } else {
                proxyIpField.setEnabled(false);
                proxySocksPortField.setEnabled(false);
            }
        }

        public void keyPressed(KeyEvent e) {
            // Enter acts like a click only on the OK and Cancel buttons. The text fields share
            // this listener, but Enter there matches neither source and does nothing.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (e.getSource() == okButton) {
                    saveSettings();
                } else if (e.getSource() == cancelButton) {
                    closeDialog();
                }
            }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }



        /**
         * Only a value that parses to 1 is true: "0", "yes" or null all give false, with parse
         * failures caught.
         */
        private final boolean parseFlag(String st) {
            try {
                if (Integer.parseInt(st) == 1) {
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        public boolean isConfirmed() {
            return confirmed;
        }
    }

    class AboutPanel extends JPanel {

        public JLabel copyrightTitleLabel = new JLabel();
        public JLabel copyrightLabel = new JLabel();
        public JLabel orgLabel = new JLabel();
        public JLabel spareLabel1 = new JLabel();
        public JLabel spareLabel2 = new JLabel();
        public JLabel spareLabel3 = new JLabel();
        public JLabel titleLabel = new JLabel();
        public BorderLayout borderLayout = new BorderLayout();
        public String text = "";
        public String versionText = "";

        public AboutPanel(String message) {
            // The message is stored before buildLabels runs, because the title label reads it.
            this.text = message;
            buildVersion();
            try {
                buildLabels();
            } catch (Exception e) {
            }
        }

        private final void buildVersion() {
            versionText = "(" + AppConfig.buildDate + " : " + AppConfig.version + ")";
        }

        private final void buildLabels() throws Exception {
            titleLabel.setText(text);
            titleLabel.setHorizontalAlignment(JLabel.CENTER);
            copyrightLabel.setText("Copyright (c) 2005/2006 ESL " + versionText);

            copyrightLabel.setHorizontalAlignment(JLabel.CENTER);
            orgLabel.setText("Example Software Ltd");

            orgLabel.setHorizontalAlignment(JLabel.CENTER);
            this.setLayout(borderLayout);
            add(titleLabel, BorderLayout.NORTH);
            add(copyrightLabel, BorderLayout.CENTER);
            add(orgLabel, BorderLayout.SOUTH);
        }
    }

    /**
     * Small panel with a hand cursor that draws one image scaled to 16x16 at offset (2,2);
     * loadImage swaps the image and repaints.
     */
    class ImagePanel extends Panel {
        private Image image;
        private String imagePath;
        private Rectangle bounds = null;

        public ImagePanel() {
            try {
                layoutPanel();
            } catch (Exception e) {
            }
        }

        /**
         * Toolkit.getImage returns at once and loads the image in the background. Passing the
         * panel as ImageObserver in paint makes it repaint as data arrives.
         */
        public void loadImage(String path) {
            this.imagePath = path;
            try {
                image = getToolkit().getImage(path);
            } catch (Exception e) {
            }
            repaint();
        }

        public void setBoundsRect(Rectangle b) {
            this.bounds = b;
        }

        private final void layoutPanel() throws Exception {

            // No layout manager is needed because the panel has no children and only paints its
            // image.
            setLayout(null);
            setCursor(new Cursor(Cursor.HAND_CURSOR));

            if (bounds != null) {
                setBounds(bounds);
            } else {
                setBounds(new Rectangle(0, 0, 20, 20));
            }
        }

        @Override
        public void paint(Graphics g) {
            // Drawing 16x16 at (2,2) leaves a 2-pixel margin inside the 20x20 default bounds.
            g.drawImage(image, 2, 2, 16, 16, this);
            return;
        }

        public void reset() {

        }

    }

    /**
     * Static accessor the Activate listener uses to relabel the private menu item on its frame.
     */
    public static MenuItem getActivateItem(MainFrame frame) {
        return frame.activateItem;
    }


}
