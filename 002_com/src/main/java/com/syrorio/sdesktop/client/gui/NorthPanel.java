/*
 * Builds the top strip of the session window: a menu bar on the left, a centred row of eight
 * toolbar buttons each with a coloured indicator strip beneath it, and a link-status and timer
 * panel on the right. All registered menu items and buttons report to one dispatcher, which turns
 * them into calls on the GUI and the ClientController. The constructor wires everything, sends
 * default settings codes and leaves the main controls disabled until enableMainControls() and
 * connected() are called once a session exists. Toggle state is held in control_enabled,
 * continuous_refresh and the current text of the echo menu item, and each toggle updates menu
 * text, toolbar icon, tooltip and indicator colour together. Radio items become integer codes for
 * the controller, and the public int setters map codes back to items so the menus can follow the
 * remote side.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.ClientManagement;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.DualNodeLinkStatus;
import com.syrorio.sdesktop.util.GuiConstants;
import com.syrorio.sdesktop.util.TranscriptSaver;
import com.syrorio.sgateway.ServiceConfigureDialog;
import com.syrorio.shelp.applet.TimerPanel;
import com.syrorio.shelp.applet.properties.StaticProperties;
import com.syrorio.shelp.tech.AutomaticTechHelpUi;
import com.syrorio.shelp.tech.ElevationGlassDialog;
import com.syrorio.shelp.util.EncryptedArgs;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.GbPanel;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.shelp.util.NodeLinkStatus;
import com.syrorio.shelp.util.OS;
import com.syrorio.shelp.util.RunnerCfg;
import com.syrorio.shelp.util.Secure;
import com.syrorio.shelp.util.ShortcutDialog;
import com.syrorio.shelp.util.WinShortcut;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.gui.XYLayout;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.os.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

/**
 * Registers itself as the ActionListener of its items and buttons, so actionPerformed has to tell
 * sources apart by object identity rather than by command strings.
 */
public class NorthPanel extends JPanel implements GuiConstants,
        ActionListener {
    /**
     * Receives the settings codes, remote commands, clipboard requests and connection close
     * requests produced by the dispatcher.
     */
    ClientController controller;

    /**
     * Supplies the parent frame for every dialog opened here and carries out mode switches, panel
     * toggles (as simulated key presses), exports and text echo.
     */
    GUI uinterface;
    // top row
    JMenuBar menubar = new JMenuBar();

    /**
     * Only placed on the menu bar when SimpleDesktop.CONNECT_TO_PROXY is false; its only item is
     * Exit.
     */
    JMenu conn_menu = new JMenu("Connection");
    JMenuItem conn_exit = new JMenuItem("Exit", ImageLoader
            .getImageIcon("images/ignored.gif"));

    JMenu view_menu = new JMenu(SimpleDesktop.DEFLANG.getString("VIEW_MENU"));
    ButtonGroup view_bgroup = new ButtonGroup();
    JMenuItem view_full = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("FULL_SCREEN_MODE"), ImageLoader
            .getImageIcon("images/16/tg/view-fullscreen.png"));
    /**
     * Label pair swapped on view_autorefresh: REF_DISABLE is shown while continuous refresh is on,
     * REF_ENABLE while it is off.
     */
    String REF_DISABLE = SimpleDesktop.DEFLANG
            .getString("DISABLE_SCREEN_UPDATES");
    String REF_ENABLE = SimpleDesktop.DEFLANG
            .getString("ENABLE_SCREEN_UPDATES");
    /**
     * Starts with REF_ENABLE, matching continuous_refresh starting false; connected() and
     * AutoRefresh rewrite the text.
     */
    JMenuItem view_autorefresh = new JMenuItem(REF_ENABLE, ImageLoader
            .getImageIcon("images/16/computer/screen_disable.png"));
    /**
     * The echo item's text doubles as its state: ECHO_DISABLE showing means echo is currently on.
     * turnOnTextEcho, turnOffTextEcho and the dispatcher compare against these strings, so the two
     * translations must differ.
     */
    String ECHO_DISABLE = SimpleDesktop.DEFLANG
            .getString("DISABLE_TEXT_ECHOING");
    String ECHO_ENABLE = SimpleDesktop.DEFLANG.getString("ENABLE_TEXT_ECHOING");
    /**
     * Starts showing ECHO_DISABLE, consistent with echo_showi being set to indicator_on in
     * initGraphics.
     */
    JMenuItem opt_echo = new JMenuItem(ECHO_DISABLE, ImageLoader
            .getImageIcon("images/16/general/page_disable.png"));
    /**
     * Mode radio items; view_bgroup keeps one selected, starting with the remote screen item.
     */
    JMenuItem view_rscreen = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
            .getString("REMOTE_SCREEN_MODE"), true);
    JMenuItem view_ftransfer = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
            .getString("FILE_TRANSFER_MODE"), false);
    JMenuItem view_diagnostics = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
            .getString("DIAGNOSTICS_MODE"), false);
    JMenuItem view_wboard = new JRadioButtonMenuItem("Whiteboard Mode",
            ImageLoader.getImageIcon("images/ignored.gif"), false);
    JMenuItem view_east = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("TOGGLE_CHAT_PANEL"), ImageLoader
            .getImageIcon("images/16/computer/application_right.png"));
    JMenuItem view_north = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("TOGGLE_MENU"), ImageLoader
            .getImageIcon("images/16/computer/application_top.png"));
    JMenuItem view_south = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("TOGGLE_STATUS_BAR"), ImageLoader
            .getImageIcon("images/16/computer/application_bottom.png"));
    /**
     * Ends the session from the View menu: the GUI's reconnect is switched off before the
     * controller closes the connection.
     */
    JMenuItem view_end = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("KILL_SESSION"), ImageLoader
            .getImageIcon("images/16/general/cross.png"));

    JMenu scal_menu = new JMenu("Scaling");
    ButtonGroup scal_bgroup = new ButtonGroup();
    JRadioButtonMenuItem scal_none = new JRadioButtonMenuItem(
            "No Scaling (100%)");
    JRadioButtonMenuItem scal_2 = new JRadioButtonMenuItem(
            "1/2 Size Scaling (50%)");
    JRadioButtonMenuItem scal_4 = new JRadioButtonMenuItem(
            "1/4 Size Scaling (25%)");

    JMenu opt_menu = new JMenu(SimpleDesktop.DEFLANG.getString("TOOLS_MENU"));
    /**
     * Label pair for opt_ctrl chosen from control_enabled each time it flips.
     */
    String OPT_CTRL_DISABLE = SimpleDesktop.DEFLANG.getString("DISABLE_CONTROL");
    String OPT_CTRL_ENABLE = SimpleDesktop.DEFLANG.getString("ENABLE_CONTROL");
    JMenuItem opt_ctrl = new JMenuItem(OPT_CTRL_DISABLE, ImageLoader
            .getImageIcon("images/16/computer/cursor_disable.png"));

    /**
     * Remote-control flag flipped by opt_ctrl; starting true matches the initial opt_ctrl text and
     * the cont_show indicator set to indicator_on.
     */
    boolean control_enabled = true;

    JMenuItem opt_transcript = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("SAVE_CHAT_TRANSCRIPT"), ImageLoader
            .getImageIcon("images/16/general/chat_save.png"));
    JMenuItem opt_optimize = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("OPTIMIZE_CONNECTION"), ImageLoader
            .getImageIcon("images/16/general/repair.png"));
    JMenuItem opt_tuning = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("CONNECTION_TUNING"), ImageLoader
            .getImageIcon("images/16/general/repair.png"));
    JMenuItem opt_cad = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("SEND_CTRL_ALT_DEL"), ImageLoader
            .getImageIcon("images/16/computer/cad.png"));
    JMenuItem opt_elevate = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("TOOLS_ELEVATE"), ImageLoader
            .getImageIcon("images/16/general/lock.png"));
    JMenuItem opt_reboot = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("REMOTE_REBOOT"), ImageLoader
            .getImageIcon("images/16/computer/reboot.png"));
    JMenuItem opt_shortcut = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("CREATE_MACHINE_SHORTCUT"), ImageLoader
            .getImageIcon("images/16/general/star.png"));
    JMenuItem opt_getdebuginfo = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("GET_DEBUG_INFO"), ImageLoader
            .getImageIcon("images/16/general/infograb.png"));
    JMenuItem opt_dupconnect = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("START_DUPLICATE_SESSION"), ImageLoader
            .getImageIcon("images/16/general/help.png"));
    JMenuItem opt_sginstall = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("INSTALL_SIMPLEGATEWAY_SESSION"), ImageLoader
            .getImageIcon("images/16/computer/install.png"));
    JMenuItem opt_sguninstall = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("UNINSTALL_SIMPLEGATEWAY_SESSION"), ImageLoader
            .getImageIcon("images/16/computer/uninstall.png"));
    JMenuItem opt_expscrwb = new JMenuItem("Export Screen and Whiteboard to an image...",
            ImageLoader.getImageIcon("images/ignored.gif"));
    JMenuItem opt_expscr = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("EXPORT_SCREEN_TO_IMAGE"), ImageLoader
            .getImageIcon("images/16/general/picture.png"));
    JMenuItem opt_expwb = new JMenuItem("Export Whiteboard only to an image...",
            ImageLoader.getImageIcon("images/ignored.gif"));
    JMenuItem opt_command = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("LAUNCH_REMOTE_COMMAND"), ImageLoader
            .getImageIcon("images/16/computer/cmd.png"));
    /**
     * Filtering choices; the constructor selects fil_scan and sends its code through setFiltering.
     */
    ButtonGroup fil_bgroup = new ButtonGroup();
    JRadioButtonMenuItem fil_scan64 = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
                    .getString("FAST_CONNECTION"));

    JRadioButtonMenuItem fil_scan = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
                    .getString("AVERAGE_CONNECTION"));
    JRadioButtonMenuItem fil_pix = new JRadioButtonMenuItem(SimpleDesktop.DEFLANG
                    .getString("SLOW_CONNECTION"));

    /**
     * Colour-depth choices; the constructor selects depth_medium but does not call setDepth, so no
     * depth code is sent until the user picks one.
     */
    ButtonGroup depth_bgroup = new ButtonGroup();
    JRadioButtonMenuItem depth_full = new JRadioButtonMenuItem(
            "True Colour (fast network OR slow server machine)");
    JRadioButtonMenuItem depth_high = new JRadioButtonMenuItem(
            SimpleDesktop.DEFLANG.getString("HIGH_COLOR"));
    JRadioButtonMenuItem depth_medium = new JRadioButtonMenuItem(
            SimpleDesktop.DEFLANG.getString("MEDIUM_COLOR"));
    JRadioButtonMenuItem depth_low = new JRadioButtonMenuItem(
            SimpleDesktop.DEFLANG.getString("LOW_COLOR"));

    /**
     * Compression choices; the constructor selects comp_gzip and sends its code through
     * setCompression.
     */
    ButtonGroup comp_bgroup = new ButtonGroup();
    JRadioButtonMenuItem comp_none = new JRadioButtonMenuItem(
            "No Data Compression (fast network OR slow server machine)");
    JRadioButtonMenuItem comp_gzip = new JRadioButtonMenuItem(
            "GZIP Data Compression (slow network)");
    JRadioButtonMenuItem comp_deflate = new JRadioButtonMenuItem(
            "DEFLATE Data Compression (zip)");
    JRadioButtonMenuItem comp_bzip2 = new JRadioButtonMenuItem(
            "BZIP2 Data Compression");

    JMenu help_menu = new JMenu("Help");
    JMenuItem help_tips = new JMenuItem("Tips", ImageLoader
            .getImageIcon("images/ignored.gif"));
    JMenuItem help_contents = new JMenuItem("Contents", ImageLoader
            .getImageIcon("images/ignored.gif"));
    JMenuItem help_about = new JMenuItem("About", ImageLoader
            .getImageIcon("images/ignored.gif"));

    /**
     * Whether continuous screen requests are on; flipped inside the AutoRefresh thread, forced
     * true by connected() and read by getAutoRefresh().
     */
    private boolean continuous_refresh = false;

    Border indicator_border = new SoftBevelBorder(SoftBevelBorder.LOWERED);

    Color indicator_off = new Color(150, 0, 0);

    Color indicator_on = new Color(0, 170, 0);

    /**
     * Captured once from a fresh JPanel; FlatPanel compares backgrounds to this exact object, so
     * blank indicators must be given this instance and not an equal colour.
     */
    Color indicator_blank = new JPanel().getBackground();

    // bottom row - icons
    JPanel button_panel = new JPanel();

    JButton auto_refresh = new JButton(ImageLoader
            .getImageIcon("images/24/general/refresh.png"));

    /**
     * Each FlatPanel field ending in i is the indicator strip drawn directly below the button of
     * the same name.
     */
    JPanel auto_refreshi = new FlatPanel();

    JButton cont_show = new JButton(ImageLoader
            .getImageIcon("images/24/computer/cursor.png"));

    JPanel cont_showi = new FlatPanel();

    JButton echo_show = new JButton(ImageLoader
            .getImageIcon("images/24/general/page.png"));

    JPanel echo_showi = new FlatPanel();

    JButton conn_show = new JButton(ImageLoader
            .getImageIcon("images/24/general/repair.png"));

    JPanel conn_showi = new FlatPanel();

    JButton tun_show = new JButton(ImageLoader
            .getImageIcon("images/24/general/repair.png"));

    JPanel tun_showi = new FlatPanel();

    /**
     * Pop-up mode button whose menu receives mode_rdesktop, mode_ftransfer and mode_diagnostics in
     * initGraphics; its icon is changed to match the active mode.
     */
    ShMenuButton mode_switch = new ShMenuButton(ImageLoader
            .getImageIcon("images/24/computer/control.png"));

    JPanel mode_switchi = new FlatPanel();

    /**
     * Mode items outside the menu bar; the dispatcher forwards each to the matching View radio
     * item.
     */
    JMenuItem mode_rdesktop = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("REMOTE_SCREEN_MODE"), ImageLoader
            .getImageIcon("images/24/computer/control.png"));

    JMenuItem mode_ftransfer = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("FILE_TRANSFER_MODE"), ImageLoader
            .getImageIcon("images/24/general/file_transfer.png"));

    JMenuItem mode_diagnostics = new JMenuItem(SimpleDesktop.DEFLANG
            .getString("DIAGNOSTICS_MODE"), ImageLoader
            .getImageIcon("images/24/general/barchart.png"));

    JButton clip_send = new JButton(ImageLoader.getImageIcon("images/24/general/clipboard_out.png"));

    JPanel clip_sendi = new FlatPanel();

    JButton clip_get = new JButton(ImageLoader.getImageIcon("images/24/general/clipboard_in.png"));

    JPanel clip_geti = new FlatPanel();

    JButton full_scr = new JButton(ImageLoader
            .getImageIcon("images/24/tg/view-fullscreen.png"));

    JPanel full_scri = new FlatPanel();

    /**
     * Indicator strip that paints as a flat block of its background colour unless that colour is
     * indicator_blank.
     */
    class FlatPanel extends JPanel {

        public void paint(Graphics g) {
            // Reference comparison: only the indicator_blank object gets normal Swing painting;
            // any other colour, even one equal in value, fills the whole panel and skips children
            // and borders.
            if (getBackground() == indicator_blank) {
                super.paint(g);
            } else {
                Graphics2D g2 = (Graphics2D)g;
                g2.setColor(getBackground());
                g2.fillRect(0,0,getWidth(),getHeight());
            }
        }

    }

    /**
     * Created once in the constructor and reused; the setOptimize* methods forward progress to it.
     */
    OptimizeDialog optimize_dialog;

    /**
     * Created on first use of the shortcut item and kept, so later shortcut dialogs reuse the same
     * chooser and its current directory.
     */
    JFileChooser scut_fc;

    /**
     * Removes both service install items, then collapses any doubled separator they leave: the
     * separator added before opt_sginstall and the one added before opt_transcript become
     * adjacent, and the second one is removed.
     */
    public void disableInstallSGService() {
        opt_sginstall.setEnabled(false);
        opt_sguninstall.setEnabled(false);
        try {
            opt_menu.remove(opt_sginstall);
            opt_menu.remove(opt_sguninstall);
            // Stops one short of the count so i + 1 stays valid; the break means at most one
            // doubled separator is removed per call.
            for (int i = 0; i < opt_menu.getMenuComponentCount() - 1; ++i) {
                Component current = opt_menu.getMenuComponent(i);
                Component next = opt_menu.getMenuComponent(i + 1);
                if (current instanceof JPopupMenu.Separator &&
                        next instanceof JPopupMenu.Separator) {
                    opt_menu.remove(next);
                    break;
                }
            }
        }
        catch (Throwable t) {
            // Any failure is only printed; both items were already disabled before the try, so
            // they stay unusable even if removal fails.
            t.printStackTrace();
        }
    }

    /**
     * Set by setRemoteOS; any value other than 0 removes Ctrl-Alt-Del and elevate and disables the
     * safe-mode option in the reboot dialog.
     */
    int remoteOsBase = 0;
    public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
        System.out.println("Remote OS = "+remoteOsBase+" , "+remoteOsVariant);
        this.remoteOsBase = remoteOsBase;
        if (remoteOsBase != 0) {
            opt_cad.setEnabled(false);
            // Each removal has its own try so a failure on one does not stop the other; the
            // Ctrl-Alt-Del failure is ignored silently.
            try { opt_menu.remove(opt_cad); } catch (Throwable t) { }
            try { opt_menu.remove(opt_elevate); } catch (Throwable t) { t.printStackTrace(); }
            opt_elevate.setEnabled(false);
        }
    }

    /**
     * Removes the chat-panel toggle and the transcript item from their menus; their listeners stay
     * registered.
     */
    void disableChat() {
        view_menu.remove(view_east);
        opt_menu.remove(opt_transcript);
    }

    /**
     * Greys out screen-related items and the three toggle buttons; they stay in their menus.
     */
    void disableDesktop() {
        view_full.setEnabled(false);
        view_autorefresh.setEnabled(false);
        opt_echo.setEnabled(false);
        view_rscreen.setEnabled(false);

        opt_dupconnect.setEnabled(false);
        opt_sginstall.setEnabled(false);
        opt_sguninstall.setEnabled(false);
        opt_expscr.setEnabled(false);
        opt_echo.setEnabled(false);
        opt_ctrl.setEnabled(false);
        depth_full.setEnabled(false);
        depth_high.setEnabled(false);
        depth_medium.setEnabled(false);
        depth_low.setEnabled(false);
        auto_refresh.setEnabled(false);
        cont_show.setEnabled(false);
        echo_show.setEnabled(false);
    }

    /**
     * Removes the uninstall item only when ClientManagement.isSimpleGateway() returns true.
     */
    void disableSgUninstall() {
        if (ClientManagement.isSimpleGateway()) {
            opt_menu.remove(opt_sguninstall);
        }
    }

    /**
     * Called at the end of the constructor; the Connection menu is left enabled so Exit stays
     * reachable before a session starts.
     */
    private void disableMainControls() {
        view_menu.setEnabled(false);
        opt_menu.setEnabled(false);
        auto_refresh.setEnabled(false);
        cont_show.setEnabled(false);
        echo_show.setEnabled(false);
        conn_show.setEnabled(false);
        tun_show.setEnabled(false);
        mode_switch.setEnabled(false);
        clip_send.setEnabled(false);
        clip_get.setEnabled(false);
        full_scr.setEnabled(false);
    }

    /**
     * Re-enables the same menus and buttons that disableMainControls() disabled.
     */
    public void enableMainControls() {
        view_menu.setEnabled(true);
        opt_menu.setEnabled(true);
        auto_refresh.setEnabled(true);
        cont_show.setEnabled(true);
        echo_show.setEnabled(true);
        mode_switch.setEnabled(true);
        tun_show.setEnabled(true);
        conn_show.setEnabled(true);
        clip_send.setEnabled(true);
        clip_get.setEnabled(true);
        full_scr.setEnabled(true);
    }

    /**
     * Order matters: showHelp is stored before initGraphics reads it, button groups exist before
     * defaults are selected so selection is exclusive, and listeners are attached before any
     * action can arrive.
     */
    public NorthPanel(ClientController c, GUI ui, boolean showHelp) {
        this.showHelp = showHelp;
        controller = c;
        uinterface = ui;
        optimize_dialog = new OptimizeDialog(ui.getParentFrame(), c);
        initBGroups();
        initGraphics();
        initIcons();
        initEventHandling();
        // Default selections; compression, filtering and scaling codes are sent to the controller
        // here, during construction and before any connection exists.
        comp_gzip.setSelected(true);
        fil_scan.setSelected(true);
        scal_none.setSelected(true);
        depth_medium.setSelected(true);
        setCompression(comp_gzip);
        setFiltering(fil_scan);
        setScaling(scal_none);

        disableMainControls(); // until connected
    }

    private void initIcons() {

    }

    /**
     * Group membership is what the dispatcher uses, through isInButtonGroup, to route an Options
     * radio item to setFiltering, setDepth or setCompression.
     */
    private void initBGroups() {
        fil_bgroup.add(fil_scan64);
        fil_bgroup.add(fil_scan);
        fil_bgroup.add(fil_pix);

        depth_bgroup.add(depth_high);
        depth_bgroup.add(depth_medium);
        depth_bgroup.add(depth_low);

        comp_bgroup.add(comp_none);
        comp_bgroup.add(comp_gzip);

        scal_bgroup.add(scal_none);
        scal_bgroup.add(scal_2);
        scal_bgroup.add(scal_4);
    }

    /**
     * Read by initGraphics to decide whether the help Contents item is added; set from the
     * constructor argument before that.
     */
    boolean showHelp = true;

    /**
     * Right-hand column that copies the size of sizey, here the menu bar, minus any overlap, so
     * the left and right columns stay the same width and the button strip between them stays
     * centred.
     */
    static class MirrorPanel extends JPanel {
        JComponent sizey;
        int minimumAssumption;
        int centreSize;
        JComponent holder;

        /**
         * Example with centreSize 409 (BPD.width), sizey width 200, minimumAssumption 150 and
         * holder width 700: actual = 409 + 200*2 + 7 = 816, so overlap is 116; with a holder 816
         * or wider the overlap is 0.
         */
        private int getOverlap() {
            int max = holder.getWidth();
            // Uses whichever is larger of the live sizey width and the width recorded by
            // setMinimumMirrorPanelSize, so a collapsed menu bar cannot shrink the estimate below
            // that recorded width.
            int actual = centreSize    + Math.max(minimumAssumption,sizey.getWidth())*2 + 7;
            return Math.max(0,actual - max);
        }

        public MirrorPanel(JComponent sizey) {
            minimumAssumption = 0;
            centreSize = 0;
            this.sizey = sizey;
        }
        /**
         * Each size getter copies the sizey dimension before subtracting, so the menu bar's own
         * Dimension objects are not changed; height is passed through untouched.
         */
        public Dimension getPreferredSize() {
            Dimension d = new Dimension(sizey.getPreferredSize());
            d.width -= getOverlap();
            return d;
        }
        public Dimension getMaximumSize() {
            Dimension d = new Dimension(sizey.getMaximumSize());
            d.width -= getOverlap();
            return d;
        }
        public Dimension getMinimumSize() {
            Dimension d = new Dimension(sizey.getMinimumSize());
            d.width -= getOverlap();
            return d;
        }
        /**
         * Precondition for the size getters: setContainerComponent must have supplied holder
         * before layout asks for a size, since getOverlap reads holder.getWidth().
         */
        public void setMinimumMirrorPanelSize(int w) {
            this.minimumAssumption = w;
        }
        public void setCentrePanelSize(int n) {
            this.centreSize = n;
        }
        public void setContainerComponent(JComponent jc) {
            holder = jc;
        }
    }

    /**
     * Shown beside nlinkstatus in the right column; both are driven through the listener returned
     * by getNodeLinkStatusListener().
     */
    TimerPanel timer = new TimerPanel("technician in help session");
    NodeLinkStatus nlinkstatus;
    private void initGraphics() {
        GridBagLayout gbl = new GridBagLayout();

        setLayout(gbl);

        // Created with the desktop language bundle and its text hidden.
        nlinkstatus = new NodeLinkStatus(SimpleDesktop.DEFLANG);
        nlinkstatus.showText(false);

        // nlinkstatus is anchored east and the timer west inside tmp, so the two sit next to each
        // other in the middle of the right column.
        MirrorPanel mp = new MirrorPanel(menubar);
        mp.setLayout(new BorderLayout());
        GbPanel tmp = new GbPanel(new Insets(0,2,0,2));
        mp.add(BorderLayout.CENTER,tmp);
        tmp.add(nlinkstatus,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        tmp.add(timer,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);

        JPanel cent = new JPanel();
        cent.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        cent.add(button_panel);
        add(menubar);
        add(cent);
        add(mp);

        // Weights of 1, 1000 and 1 give nearly all spare width to the centre cell; the outer cells
        // fill only vertically and keep their preferred widths.
        gbl.setConstraints(menubar, new GridBagConstraints(0, 0, 1, 1, 1.0,
                10.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(cent, new GridBagConstraints(1, 0, 1, 1, 1000.0,
                10.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(mp, new GridBagConstraints(2, 0, 1, 1, 1.0,
                10.0, GridBagConstraints.EAST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        // The Connection menu and Exit are only present when not connecting through a proxy, so
        // the Exit path in the dispatcher is unreachable otherwise.
        if (!SimpleDesktop.CONNECT_TO_PROXY) {
            menubar.add(conn_menu);
            conn_menu.add(conn_exit);
        }
        view_menu.setIcon(ImageLoader.getImageIcon("images/24/computer/screen.png"));
        opt_menu.setIcon(ImageLoader.getImageIcon("images/24/general/cog.png"));
        menubar.add(view_menu);
        view_menu.add(view_full);
        view_menu.addSeparator();
        view_menu.add(view_rscreen);
        view_menu.add(view_ftransfer);
        view_menu.add(view_diagnostics);
        view_menu.addSeparator();
        view_menu.add(view_east);
        view_menu.add(view_north);
        view_menu.add(view_south);
        view_menu.addSeparator();
        view_menu.add(view_end);

        view_bgroup.add(view_rscreen);
        view_bgroup.add(view_ftransfer);
        view_bgroup.add(view_diagnostics);
        view_bgroup.add(view_wboard);
        menubar.add(opt_menu);

        opt_menu.add(opt_ctrl);
        opt_menu.add(opt_echo);

        opt_menu.addSeparator();
        opt_menu.add(opt_tuning);
        opt_menu.addSeparator();
        opt_menu.add(opt_command);
        opt_menu.add(opt_reboot);
        // Elevate, duplicate session and service install items depend on ClientManagement flags;
        // setRemoteOS, disableSgUninstall and disableInstallSGService may remove items again after
        // this.
        if (ClientManagement.isSimpleHelp()) {
        opt_menu.add(opt_elevate);
        }
        opt_menu.add(opt_cad);

        if (ClientManagement.isSimpleGateway()) {
            opt_menu.add(opt_shortcut);
        }

        if (ClientManagement.isSimpleHelp()) {
            opt_menu.add(opt_dupconnect);
        }
        opt_menu.add(opt_getdebuginfo);

        if (ClientManagement.isSimpleHelp()) {
            opt_menu.addSeparator();
            opt_menu.add(opt_sginstall);
        }
        // Added under every flag combination; disableSgUninstall is what takes it out again.
        opt_menu.add(opt_sguninstall);

            // Chat transcript and screen export close the Options menu; disableChat later removes
            // the transcript item when chat is off.
            opt_menu.addSeparator();
            opt_menu.add(opt_transcript);
            opt_menu.add(opt_expscr);

        scal_menu.add(scal_none);
        scal_menu.add(scal_2);
        scal_menu.add(scal_4);

        // Help Contents only appears when showHelp was true at construction.
        if (showHelp) {
            help_menu.add(help_contents);
        }

        help_menu.add(help_about);

        // Pixel layout of the button strip: each button is 40 by 34 with a 7-high indicator under
        // it, 4 pixels apart, with an extra 10 after the mode button.
        int bseparator = 7;
        int bx = 0;
        int by = 0;
        int bw = 40;
        int bh = 34;
        int gap = 4;
        int ih = 7;
        int extragap = 10;

        int BUTTON_COUNT = 9;
        // With nine button slots BPD is 9*40 + 7 + 4*8 + 10 = 409 wide and 7 + 34 + 0 = 41 high.
        Dimension BPD = new Dimension(BUTTON_COUNT*bw + bseparator +gap*(BUTTON_COUNT-1) + extragap,ih+bh+2*by);

        // The mirror panel needs the strip width, this panel as the container to measure against
        // and the menu bar width as its floor.
        mp.setCentrePanelSize(BPD.width);
        mp.setContainerComponent(this);
        // Measured after all menus were added above, so moving this earlier would record a smaller
        // floor.
        mp.setMinimumMirrorPanelSize(menubar.getPreferredSize().width);

        // Every button and indicator added to button_panel later needs a rect() string constraint
        // for this layout.
        button_panel.setLayout(new XYLayout(BPD));

        // A one-pixel light grey line along the bottom, with one pixel of empty space on the top,
        // left and right.
        setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0,
                                Color.LIGHT_GRAY),
                        BorderFactory.createEmptyBorder(1, 1, 0, 1)));

        auto_refresh.setToolTipText(SimpleDesktop.DEFLANG
                .getString("AUTO_SCREEN_REFRESH"));
        cont_show.setToolTipText(SimpleDesktop.DEFLANG
                .getString("REMOTE_CONTROL_ON"));
        echo_show.setToolTipText(SimpleDesktop.DEFLANG
                .getString("TEXT_ECHOING_ON"));
        mode_switch
                .setToolTipText(SimpleDesktop.DEFLANG.getString("SWITCH_MODE"));

        tun_show.setToolTipText(SimpleDesktop.DEFLANG
                .getString("TUNE_CONNECTION"));
        full_scr.setToolTipText(SimpleDesktop.DEFLANG
                .getString("FULL_SCREEN_MODE"));
        clip_send.setToolTipText(SimpleDesktop.DEFLANG
                .getString("CLIPBOARD_SEND"));
        clip_get.setToolTipText(SimpleDesktop.DEFLANG
                .getString("CLIPBOARD_GET"));

        // Only these three indicators show state colours from the start: refresh off, control on,
        // echo on.
        auto_refreshi.setOpaque(true);
        cont_showi.setOpaque(true);
        echo_showi.setOpaque(true);

        // The buttons are added to jt first, but a component has a single parent, so the addButton
        // calls below move each one out of jt into button_panel at its own rectangle.
        JToolBar jt = new JToolBar();
        jt.add(this.mode_switch);
        jt.add(this.auto_refresh);
        jt.add(this.cont_show);
        jt.add(this.echo_show);
        jt.add(this.tun_show);
        jt.add(this.full_scr);
        jt.add(this.clip_send);
        jt.add(this.clip_get);
        button_panel.add(jt);

        // Resulting x positions: mode_switch 0, then 54 (40 + 4 + 10), 98, 142, 186, 230, 274 and
        // 318 for clip_get, which ends at 358 inside the 409-wide strip.
        addButton(bx, by, bw, bh, ih, mode_switch, mode_switchi, indicator_blank);
        bx += bw + gap+extragap;
        addButton(bx, by, bw, bh, ih, auto_refresh, auto_refreshi, indicator_off);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, cont_show, cont_showi, indicator_on);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, echo_show, echo_showi, indicator_on);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, tun_show, tun_showi, indicator_blank);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, full_scr, full_scri, indicator_blank);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, clip_send, clip_sendi, indicator_blank);
        bx += bw + gap;
        addButton(bx, by, bw, bh, ih, clip_get, clip_geti, indicator_blank);

        bx += bseparator;

        // Fills the pop-up menu of the mode button with the three mode items, whose actions are
        // routed to the View radio items.
        mode_switch.addMenuItem(mode_rdesktop);
        mode_switch.addMenuItem(mode_ftransfer);
        mode_switch.addMenuItem(mode_diagnostics);
    }

    /**
     * Places a button and its indicator in one column: for auto_refresh at bx 54 the constraints
     * are "54,0,40,34" and "54,34,40,7".
     */
    private void addButton(int bx, int by, int bw, int bh, int ih,
            JComponent button, JPanel indicator, Color ind_col) {
    if (button instanceof JLabel) {
        button.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
    }

        // The indicator starts at by + bh, directly under the button, and has height ih.
        button_panel.add(rect(bx, by, bw, bh), button);
        button_panel.add(rect(bx, by + bh, bw, ih), indicator);
        setupIndicator(indicator, ind_col);
    }



    /**
     * Builds the "x,y,w,h" string that XYLayout takes as a constraint, for example
     * rect(54,34,40,7) gives "54,34,40,7".
     */
    private String rect(int x, int y, int w, int h) {
        return new StringBuffer(String.valueOf(x)).append(",").append(y)
                .append(",").append(w).append(",").append(h).toString();
    }

    /**
     * Only changes the background; FlatPanel.paint turns that into a flat block, or normal
     * painting for indicator_blank.
     */
    private void setupIndicator(JPanel indicator, Color col) {
        indicator.setBackground(col);
    }

    /**
     * Every item and button listed here reports to this panel's actionPerformed; items never
     * placed in a menu still reach it directly by identity.
     */
    private void initEventHandling() {
        conn_exit.addActionListener(this);

        view_full.addActionListener(this);
        view_autorefresh.addActionListener(this);
        opt_echo.addActionListener(this);
        view_rscreen.addActionListener(this);
        view_ftransfer.addActionListener(this);
        view_diagnostics.addActionListener(this);
        view_wboard.addActionListener(this);
        view_east.addActionListener(this);
        view_north.addActionListener(this);
        view_south.addActionListener(this);
        view_end.addActionListener(this);

        fil_scan64.addActionListener(this);
        fil_scan.addActionListener(this);
        fil_pix.addActionListener(this);

        depth_full.addActionListener(this);
        depth_high.addActionListener(this);
        depth_medium.addActionListener(this);
        depth_low.addActionListener(this);

        comp_none.addActionListener(this);
        comp_gzip.addActionListener(this);
        comp_deflate.addActionListener(this);
        comp_bzip2.addActionListener(this);

        scal_none.addActionListener(this);
        scal_2.addActionListener(this);
        scal_4.addActionListener(this);

        opt_shortcut.addActionListener(this);
        opt_getdebuginfo.addActionListener(this);
        opt_cad.addActionListener(this);
        opt_elevate.addActionListener(this);
        opt_reboot.addActionListener(this);
        opt_ctrl.addActionListener(this);
            opt_transcript.addActionListener(this);

        opt_optimize.addActionListener(this);
        opt_tuning.addActionListener(this);
        opt_command.addActionListener(this);
        opt_dupconnect.addActionListener(this);
        opt_sginstall.addActionListener(this);
        opt_sguninstall.addActionListener(this);
        opt_expscrwb.addActionListener(this);
        opt_expscr.addActionListener(this);
        opt_expwb.addActionListener(this);

        help_tips.addActionListener(this);
        help_contents.addActionListener(this);
        help_about.addActionListener(this);

        auto_refresh.addActionListener(this);
        cont_show.addActionListener(this);
        echo_show.addActionListener(this);
        conn_show.addActionListener(this);
        tun_show.addActionListener(this);
        clip_get.addActionListener(this);
        clip_send.addActionListener(this);
        full_scr.addActionListener(this);

        mode_rdesktop.addActionListener(this);
        mode_ftransfer.addActionListener(this);
        mode_diagnostics.addActionListener(this);
    }

    /**
     * Events from Swing are treated as user actions, so settings changed by them are saved.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        actionPerformed(o, true);
    }

    /**
     * Acts only when the echo item shows ECHO_ENABLE, i.e. echo is off, so repeated calls do
     * nothing; fromUser is false so the saved preference is left alone.
     */
    public void turnOnTextEcho() {
        if (opt_echo.getText().equals(ECHO_ENABLE)) {
            actionPerformed(opt_echo,false);
        }
    }

    /**
     * Mirror of turnOnTextEcho: toggles only when echo is on and does not save the preference.
     */
    public void turnOffTextEcho() {
        if (opt_echo.getText().equals(ECHO_DISABLE)) {
            actionPerformed(opt_echo,false);
        }
    }

    /**
     * Collects the reply to the remote log request made by the debug-info action.
     */
    class LogTextFetcher implements CommandResponseListener {
        /**
         * volatile so the polling loop in the debug-info branch sees the value that response()
         * writes, whichever thread calls it.
         */
        volatile String logText;

        /**
         * Takes the first element of the message as the log text; until this runs logText stays
         * null, which the poller treats as no reply yet.
         */
        public void response(Message m) {
            logText = (String) m.get(0);
        }
    }

    /**
     * Handles an action on one of the menu items or buttons.
     * @param o the item to action (can be menu item or button pressed)
     * @param fromUser true when triggered by the user; only then are changed settings saved
     */
    public void actionPerformed(Object o, boolean fromUser) {
        // Menu items are routed first by which menu directly contains them; items in no menu (the
        // mode pop-up items and view_autorefresh) fall through to identity checks, and non-menu
        // sources are matched against the toolbar buttons.
        if (o instanceof JMenuItem) {
            JMenuItem mi = (JMenuItem) o;
            if (isInMenu(mi, conn_menu)) {
                if (mi == conn_exit) {
                    action_exit();
                }
                else {
                    Debugger.warning("Connection menu unknown JMenuItem "
                            + mi.getText());
                }
            }
            else if (isInMenu(mi, view_menu)) {
                // Full screen is requested from the GUI as an F12 key press, the same path the
                // full_scr button takes.
                if (mi == view_full) {
                    uinterface.keyPressed(KeyEvent.VK_F12);
                }
                else if (mi == view_rscreen) {
                    // Each mode branch switches the GUI and then sets the mode button icon to
                    // match the chosen mode.
                    uinterface.setRemoteScreenMode();
                    mode_switch.setIcon(ImageLoader.getImageIcon("images/24/computer/control.png"));
                }
                else if (mi == view_ftransfer) {
                    uinterface.setFileTransferMode();
                    mode_switch.setIcon(ImageLoader.getImageIcon("images/24/general/file_transfer.png"));
                }
                else if (mi == view_diagnostics) {
                    uinterface.setDiagnosticsMode();
                    mode_switch.setIcon(ImageLoader.getImageIcon("images/24/general/barchart.png"));
                }
                else if (mi == view_wboard) {
                    uinterface.setWhiteboardMode();
                }
                else if (mi == view_east) {
                    // Panel toggles are forwarded as F1, F2 and F3 key presses, passing fromUser
                    // on to the GUI.
                    uinterface.keyPressed(KeyEvent.VK_F1,fromUser);
                }
                else if (mi == view_north) {
                    uinterface.keyPressed(KeyEvent.VK_F2,fromUser);
                }
                else if (mi == view_south) {
                    uinterface.keyPressed(KeyEvent.VK_F3,fromUser);
                }
                else if (mi == view_end) {
                    uinterface.disableReconnect();
                    controller.closeConnection();
                }
            }
            else if (isInMenu(mi, opt_menu)) {
                // Group membership is checked before any identity test, so a radio item in one of
                // these groups goes to its setter even if it also matches a later branch.
                if (isInButtonGroup(mi, fil_bgroup)) {
                    setFiltering((JRadioButtonMenuItem) mi);
                }
                else if (isInButtonGroup(mi, depth_bgroup)) {
                    setDepth((JRadioButtonMenuItem) mi);
                }
                else if (isInButtonGroup(mi, comp_bgroup)) {
                    setCompression((JRadioButtonMenuItem) mi);
                }
                else if (mi == opt_expscrwb) {
                    uinterface.exportScreenAndWhiteboard();
                }
                else if (mi == opt_expscr) {
                    uinterface.exportScreen();
                }
                else if (mi == opt_dupconnect) {
                    uinterface.startDuplicateConnection();
                }
                else if (mi == opt_sginstall) {
                    new ServiceConfigureDialog(
                            uinterface.getParentFrame(), controller);
                }
                else if (mi == opt_sguninstall) {
                    controller.requestSimpleGatewayUninstallation();
                }
                else if (mi == opt_expwb) {
                    uinterface.exportWhiteboard();
                }
                else if (mi == opt_optimize) {
                    action_optimizeSilent();
                }
                else if (mi == opt_tuning) {
                    action_tune();
                }
                else if (mi == opt_command) {
                    action_command();
                }
                else if (mi == opt_cad) {
                    controller.sendControlAltDelete();
                }
                else if (mi == opt_elevate) {
                    // The dialog is built on the root pane's parent cast to RootPaneContainer, so
                    // this panel must sit in a window whose root pane parent is one, or the cast
                    // throws.
                    ElevationGlassDialog dialog = new ElevationGlassDialog(
                            (RootPaneContainer) getRootPane().getParent(),
                            SimpleDesktop.DEFLANG.getString("ADMINISTRATOR"));

                    // If the dialog asks to prompt on the remote side no credentials are sent;
                    // otherwise credentials are sent only when both are non-null, so a cancelled
                    // dialog sends nothing.
                    String username = dialog.getUName();
                    String password = dialog.getPass();
                    if (dialog.mustPromptRemote()) {
                        controller.sendElevateMouseMove();
                    }
                    else {
                        if (username != null && password != null) {
                            controller.sendElevateMouseMove(username,password);
                        }
                    }

                }
                else if (mi == opt_reboot) {
                    // Three-row panel: an optional warning label, then the normal and safe-mode
                    // choices, normal preselected.
                    JPanel panel = new JPanel();
                    panel.setLayout(new GridLayout(3,1));
                    JRadioButton normal = new JRadioButton(SimpleDesktop.DEFLANG.getString("REBOOT_NORMAL"));
                    JRadioButton safe = new JRadioButton(SimpleDesktop.DEFLANG.getString("REBOOT_SAFE_MODE"));
                    ButtonGroup bg = new ButtonGroup();
                    bg.add(normal);
                    bg.add(safe);
                    // Same rule as setRemoteOS: only a remote OS base of 0 allows a safe-mode
                    // reboot.
                    if (remoteOsBase != 0) {
                        safe.setEnabled(false);
                    }
                    if (ClientManagement.isSimpleHelp()) {
                        panel.add(new JLabel("<html>" +
                            SimpleDesktop.DEFLANG.getString("SG_REBOOT_WARNING_1")+"<br>" +
                            SimpleDesktop.DEFLANG.getString("SG_REBOOT_WARNING_2")+"</html>"));
                    }
                    panel.add(normal);
                    panel.add(safe);
                    normal.setSelected(true);
                    // The reboot request is sent only when the dialog is confirmed, with true
                    // meaning safe mode.
                    boolean OK = GlassOptionPane.showConfirmDialog(uinterface.getParentFrame(), panel,
                            SimpleDesktop.DEFLANG.getString("REBOOT_TITLE"),
                            ImageLoader.getImageIcon("images/48/computer/reboot.png"),
                            SimpleDesktop.DEFLANG.getString("RESTART"));
                            if (OK) {
                        if (safe.isSelected()) {
                            System.out.println("Requesting safe mode reboot of remote machine");
                        }
                        else {
                            System.out.println("Requesting normal reboot of remote machine");
                        }
                        controller.sendRemoteReboot(safe.isSelected());
                    }
                }
                else if (mi == opt_getdebuginfo) {
                    // A new chooser is created each time, unlike the shortcut chooser kept in
                    // scut_fc.
                    JFileChooser fc = new JFileChooser();
                    fc.setApproveButtonText(SimpleDesktop.DEFLANG.getString("SAVE"));
                    File file = GlassOptionPane.showFileChooser(uinterface.getParentFrame(), SimpleDesktop.DEFLANG.getString("GET_DEBUG_INFO"),
                            fc);
                    if (file == null) {
                        return;
                    }
                    String path = file.getAbsolutePath();
                    // force .txt file type
                    if (!path.toLowerCase().endsWith(".txt")) {
                        // For example "report" becomes "report.txt", while "NOTES.TXT" is kept
                        // because the check lowercases the path first.
                        path = path+".txt";
                    }
                    file = new File(path);
                    // Declining the overwrite prompt sets file to null, which skips writing
                    // without any further message.
                    if (file.exists()) {
                        if (!GlassOptionPane.showConfirmDialog(uinterface.getParentFrame(), SimpleDesktop.DEFLANG.getString("OVERWRITE_MSG"),
                                SimpleDesktop.DEFLANG.getString("OVERWRITE_TITLE"),ImageLoader.getImageIcon("images/48/general/warning.png"))) {
                            file = null;
                        }
                    }
                    if (file != null) {
                        try {
                            // Report order: header, current date, local system info and
                            // FixedByteBuffer contents, then the remote side's logs or a
                            // placeholder.
                            FileOutputStream fout = new FileOutputStream(file);
                            PrintStream pout = new PrintStream(fout);
                            try {
                                pout.println("**** Session Debug Information ****");
                                pout.println("");
                                pout.println(new Date());
                                pout.println("");
                                pout.println("**** Technician Side Information ****");
                                pout.println("");
                                pout.println(SystemInfo.getFullInfo());
                                FixedByteBuffer.INSTANCE.writeContentsTo(pout);
                                pout.println("");
                                pout.println("**** Customer Side Information ****");
                                pout.println("");
                                // A fresh listener per request, so a late reply from an earlier
                                // request cannot fill this report.
                                LogTextFetcher listener = new LogTextFetcher();
                                System.out.println("Sent request for logs...");
                                // ask the remote side for its log text
                                controller.doAsyncRemoteCommand(
                                        listener, new Message(MSG.CMD_FETCH_LOGS));
                                // Checks for the reply after each one-second sleep, for at most
                                // seven seconds; the thread that delivered the action waits here
                                // for that time.
                                for (int i = 0; i < 7; ++i) {
                                    try { Thread.sleep(1000); }
                                    catch (Exception e) { }
                                    if (listener.logText != null) {
                                        System.out.println("fetched logs OK");
                                        pout.println(listener.logText);
                                        break;
                                    }
                                }
                                // A reply arriving after the seven checks is not written; the
                                // placeholder line is written instead.
                                if (listener.logText == null) {
                                    pout.println("(customer side info not available)");
                                }
                                pout.println("");
                            }
                            catch (Exception e){
                            }

                            // The inner catch swallows write errors, so the stream is still closed
                            // after a partly written report; failure to open the file is swallowed
                            // by the outer catch.
                            pout.close();


                        }
                        catch (Exception e){

                        }
                    }
                }
                else if (mi == opt_shortcut) {
                    // Reused between calls so the chooser keeps its state from the previous
                    // shortcut.
                    if (scut_fc == null) {
                        scut_fc = new JFileChooser();
                    }
                    JFileChooser fc = scut_fc;
                    fc.setApproveButtonText(SimpleDesktop.DEFLANG.getString("SAVE"));
                    File file = GlassOptionPane.showFileChooser(uinterface.getParentFrame(),
                            SimpleDesktop.DEFLANG.getString("CREATE_MACHINE_SHORTCUT"),
                            fc);
                    if (file == null) {
                        return;
                    }
                    String path = file.getAbsolutePath();
                    // force .url file type on Windows
                    if (path.toLowerCase().endsWith(".lnk")) {
                        // Strips a ".lnk" suffix: "Server.lnk" becomes "Server", and on Windows
                        // then "Server.url".
                        path = path.substring(0, path.length()-4);
                    }
                    // When OS.isWindows() returns true, ".url" is added unless the path already
                    // ends with it in any letter case.
                    if (OS.isWindows()) {
                        if (!path.toLowerCase().endsWith(".url")) {
                            path = path+".url";
                        }
                    }
                    file = new File(path);
                    // Same overwrite prompt as the debug report; declining sets file to null but
                    // the password dialog below is still shown.
                    if (file.exists()) {
                        if (!GlassOptionPane.showConfirmDialog(uinterface.getParentFrame(),
                                SimpleDesktop.DEFLANG.getString("OVERWRITE_MSG"),
                                SimpleDesktop.DEFLANG.getString("OVERWRITE_TITLE"),ImageLoader.getImageIcon("images/48/general/warning.png"))) {
                            file = null;
                        }
                    }
                    // The password dialog is shown after the file is chosen; its result decides
                    // whether anything is created.
                    ShortcutDialog sg = new ShortcutDialog(uinterface.getParentFrame());
                    sg.setVisible(true);
                    String techpass = sg.getPassword();
                    // Any password not equal to SimpleDesktop.TECHPASS cancels creation and shows
                    // an error.
                    if (!techpass.equals(SimpleDesktop.TECHPASS)) {
                        file = null;
                            GlassOptionPane.showMessageDialog(uinterface.getParentFrame(),
                                    SimpleDesktop.DEFLANG.getString("INCORRECT_PASSWORD"),
                                    SimpleDesktop.DEFLANG.getString("INCORRECT_PASSWORD"),ImageLoader.getImageIcon("images/48/general/error.png"));
                    }

                    // Creation runs only when a path survived the overwrite prompt and the
                    // password check.
                    if (file != null) {
                        try {
                            // One id built from the current time in milliseconds names the copied
                            // executable (id.exe) and the shell script (id) in the working
                            // directory and keys the runner.cfg entry.
                            String id = "scut"+System.currentTimeMillis();
                            File target =
                                new File (id+".exe");
                            File shtarget =
                                new File (id);
                            // Copies the bundled /exegreen.exe resource to id.exe in chunks of up
                            // to 10000 bytes.
                            InputStream in = NorthPanel.class.getResourceAsStream("/exegreen.exe");
                            FileOutputStream fout = new FileOutputStream (target);
                            int n = 0;
                            byte[] buf = new byte[10000];
                            // n starts at 0 so the loop runs at least once; a read of 0 writes
                            // nothing and -1 ends the loop.
                            while (n != -1) {
                              n = in.read(buf);
                              if (n > 0) {
                                  fout.write (buf,0,n);
                              }
                            }
                            in.close();
                            fout.close();
                            // The launch arguments are encrypted under the id; the result is
                            // passed as the last command argument.
                            String argsId = EncryptedArgs.encryptArgs(id, SimpleDesktop.LAUNCH_ARGS);

                            String[] commands;
                            // Both command forms start the Java executable with a quoted class
                            // path and -Xmx128m; when Secure.isSecureJar() is true, SecureRunner1
                            // is inserted before the AutomaticTechHelpUi class name.
                            if (Secure.isSecureJar()) {
                                commands   = new String[] {VMFork.getJavaExe(),
                                        "-cp",
                                        "\""+VMFork.getClassPath(null)+"\"",
                                        "-Xmx128m",
                                        "SecureRunner1",
                                        AutomaticTechHelpUi.class.getName(),

                                        argsId};

                            } else {
                                commands = new String[] {VMFork.getJavaExe(),
                                   "-cp",
                                   "\""+VMFork.getClassPath(null)+"\"",
                                   "-Xmx128m",
                                        AutomaticTechHelpUi.class.getName(),
                                    argsId};
                            }
                            // Stores the command list in runner.cfg under this id, replacing an
                            // existing entry with the same id.
                            RunnerCfg.appendOrReplace(new File("runner.cfg"), id, commands);
                            FileOutputStream shout = new FileOutputStream(shtarget);
                            PrintStream pout = new PrintStream(shout);
                            // The script changes to the canonical working directory and then runs
                            // the command.
                            pout.println("#!/bin/sh");
                            pout.println("cd \""+new File(".").getCanonicalPath()+"\"");
                            // The first element, the Java executable, is wrapped in quotes; every
                            // element is trimmed and followed by a space.
                            for (int i = 0; i < commands.length; i++){
                                if (i == 0){ //the java executable
                                    pout.print('"');
                                    pout.print(commands[0].trim());
                                    pout.print('"');
                                }else {
                                    pout.print(commands[i].trim());
                                }
                                pout.print(' ');
                            }

                            // The trailing ampersand makes the shell start the command in the
                            // background.
                            pout.println(" &");
                            pout.close();
                            // On Windows the ".url" suffix is stripped again before writing the
                            // shortcut, which gets the executable's canonical path twice and the
                            // working directory.
                            if (OS.isWindows()){
                                String fpath = file.getCanonicalPath();
                                if (fpath.toLowerCase().endsWith(".url"))
                                    fpath = fpath.substring(0,fpath.length()-4);
                                WinShortcut.writeShortcut(fpath,target.getCanonicalPath(),
                                    new File(".").getCanonicalPath(),
                                        target.getCanonicalPath(), 0);
                            }else {
                                // Elsewhere the script is made executable with chmod 755 and a
                                // symbolic link to it is made at the chosen path; each process is
                                // waited for and its output printed.
                                System.out.print("Setting link executable: ");
                                Process p = Runtime.getRuntime().exec(new String[] {"chmod","755",new File(id).getCanonicalPath()});
                                new ProcessPrinter(p,System.out,System.err);
                                p.waitFor();
                                System.out.println("Done");
                                System.out.print("Creating the symbolic link: ");
                                // The link points at the script file named by the id, not at
                                // id.exe.
                                Process p1 = Runtime.getRuntime().exec(new String[] {"ln","-s",new File(id).getCanonicalPath(),file.getCanonicalPath()});
                                new ProcessPrinter(p1,System.out,System.err);
                                p1.waitFor();
                                System.out.println ("Done");
                            }
                        }
                        catch (Exception e) {
                            // Any failure in the copy, script, shortcut or link steps is printed
                            // and the remaining steps are skipped.
                            e.printStackTrace();
                        }
                    }
                }
                else if (mi == opt_ctrl) {
                    // Flips control_enabled and brings the GUI, toolbar icon, tooltip, menu icon,
                    // menu text and indicator in line with the new value.
                    control_enabled = !control_enabled;
                    uinterface.setControlEnabled(control_enabled);
                    if (control_enabled) {
                        cont_show.setIcon(ImageLoader.getImageIcon("images/24/computer/cursor.png"));
                        cont_show.setToolTipText(SimpleDesktop.DEFLANG.getString("REMOTE_CONTROL_ON"));
                        opt_ctrl.setIcon(ImageLoader.getImageIcon("images/16/computer/cursor_disable.png"));
                        opt_ctrl.setText(OPT_CTRL_DISABLE);
                        setupIndicator(cont_showi, indicator_on);
                    }
                    else {
                        cont_show.setIcon(ImageLoader.getImageIcon("images/24/computer/cursor_off.png"));
                        cont_show.setToolTipText(SimpleDesktop.DEFLANG.getString("REMOTE_CONTROL_OFF"));
                        opt_ctrl.setIcon(ImageLoader.getImageIcon("images/16/computer/cursor.png"));
                        opt_ctrl.setText(OPT_CTRL_ENABLE);
                        setupIndicator(cont_showi, indicator_off);
                    }
                }
                else if (mi == opt_echo) {
                    // The current text decides the direction: ECHO_ENABLE showing means echo is
                    // off and this click turns it on.
                    if (opt_echo.getText().equals(ECHO_ENABLE)) {
                        opt_echo.setText(ECHO_DISABLE);
                        opt_echo.setIcon(ImageLoader.getImageIcon("images/16/general/page_disable.png"));
                        echo_show.setIcon(ImageLoader.getImageIcon("images/24/general/page.png"));
                        echo_show.setToolTipText(SimpleDesktop.DEFLANG.getString("TEXT_ECHOING_ON"));
                        uinterface.setTextEcho(true);
                        setupIndicator(echo_showi, indicator_on);
                        // The preference is saved only for user actions, so restoring echo from
                        // connected() does not rewrite it.
                        if (fromUser) {
                            StaticProperties.setPropAndSave(StaticProperties.PROP_TEXTECHO,"true");
                        }
                    }
                    else {
                        opt_echo.setText(ECHO_ENABLE);
                        opt_echo.setIcon(ImageLoader.getImageIcon("images/16/general/page.png"));
                        echo_show.setIcon(ImageLoader.getImageIcon("images/24/general/page_off.png"));
                        echo_show.setToolTipText(SimpleDesktop.DEFLANG.getString("TEXT_ECHOING_OFF"));
                        uinterface.setTextEcho(false);
                        setupIndicator(echo_showi, indicator_off);
                        if (fromUser) {
                            StaticProperties.setPropAndSave(StaticProperties.PROP_TEXTECHO,"false");
                        }
                    }
                }
                else if (mi == opt_transcript) {
                    // Saves the chat document from the GUI through TranscriptSaver, using the
                    // GUI's parent frame.
                    TranscriptSaver.saveTranscript(uinterface
                            .getParentFrame(), uinterface.getChatDocument());
                }
                else {
                    Debugger.warning("Connection menu unknown JMenuItem "
                            + mi.getText());
                }
            }
            else if (isInMenu(mi, scal_menu)) {
                // Every item added to scal_menu is a JRadioButtonMenuItem, so the cast holds for
                // items it contains.
                setScaling((JRadioButtonMenuItem) mi);
            }
            else if (o == mode_rdesktop) {
                // Mode pop-up items select the matching View radio item and re-dispatch it with
                // fromUser true, whatever value the caller passed.
                view_rscreen.setSelected(true);

                actionPerformed(view_rscreen,true);
            }
            else if (o == mode_ftransfer) {
                view_ftransfer.setSelected(true);

                actionPerformed(view_ftransfer,true);
            }
            else if (o == mode_diagnostics) {
                view_diagnostics.setSelected(true);

                actionPerformed(view_diagnostics,true);
            }
            else if (mi == view_autorefresh) {
                // view_autorefresh is in no menu, so it is matched here and forwarded to the
                // auto_refresh button path.
                actionPerformed(this.auto_refresh,fromUser);
            }
        }
        else if (o == auto_refresh) {
            // Toolbar toggles first hand keyboard focus back to the GUI; full_scr and the
            // clipboard buttons do not.
            uinterface.getKeyFocus();
            action_autoRefresh();
        }
        else if (o == cont_show) {
            uinterface.getKeyFocus();
            actionPerformed(opt_ctrl,fromUser);
        }
        else if (o == echo_show) {
            uinterface.getKeyFocus();
            actionPerformed(opt_echo,fromUser);
        }
        else if (o == conn_show) {
            uinterface.getKeyFocus();
            action_optimizeSilent();
        }
        else if (o == tun_show) {
            uinterface.getKeyFocus();
            action_tune();
        }
        else if (o == full_scr) {
            // Full screen from the toolbar reuses the View menu branch.
            actionPerformed(view_full, fromUser);
        }
        else if (o == clip_send) {
            controller.sendClipboard();
        }
        else if (o == clip_get) {
            controller.fetchClipboard();
        }
        else {
            Debugger.warning("action performed on unknown Component " + o);
        }
    }

    /**
     * Optimisation progress setters forward straight to the single OptimizeDialog created in the
     * constructor.
     */
    public void setOptimizeText(String description) {
        optimize_dialog.setOptimizeText(description);
    }

    public void setOptimizeMax(int max) {
        optimize_dialog.setOptimizeMax(max);
    }

    public void setOptimizeProgress(int progress) {
        optimize_dialog.setOptimizeProgress(progress);
    }

    public void setOptimizeFinished(boolean ok) {
        optimize_dialog.setOptimizeFinished(ok);
    }

    /**
     * Identity scan over the group's buttons; an empty group returns false.
     */
    private boolean isInButtonGroup(JMenuItem item, ButtonGroup group) {
        Enumeration ennum = group.getElements();
        while (ennum.hasMoreElements()) {
            if (ennum.nextElement() == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the direct components of the menu, by identity, so items added nowhere return
     * false for every menu.
     */
    private boolean isInMenu(JMenuItem mi, JMenu menu) {
        Component[] ca = menu.getMenuComponents();
        for (int i = 0; i < ca.length; ++i) {
            if (ca[i] == mi) {
                return true;
            }
        }
        return false;
    }

    /**
     * The input dialog starts with an empty string; only cancel (null) is ignored, and any other
     * input, even empty, is sent to run in directory ".".
     */
    private void action_command() {
        String input = GlassOptionPane.showInputDialog(uinterface
                .getParentFrame(), SimpleDesktop.DEFLANG
                .getString("ENTER_COMMAND_TO_RUN"), SimpleDesktop.DEFLANG
                .getString("RUN_COMMAND_TITLE"), ImageLoader
                .getImageIcon("images/48/computer/cmd.png"), null, "");
        if (input != null) {
            controller.runProgram(input, ".");
        }
    }

    /**
     * A new TuneDialog is built for each call rather than reused.
     */
    private void action_tune() {
        TuneDialog tune_dialog = new TuneDialog(uinterface.getParentFrame(),
                controller);
        tune_dialog.setVisible(true);
        // Runs once setVisible(true) returns, asking the controller to resend the screen.
        controller.requestScreenResend();
    }

    /**
     * Shows the optimise dialog and marks the conn_show indicator as on.
     */
    private void action_optimize() {
        optimize_dialog.setVisible(true);
        setupIndicator(conn_showi, indicator_on);
    }

    /**
     * Starts the dialog in its automatic mode instead of plain setVisible, and marks the same
     * indicator on.
     */
    private void action_optimizeSilent() {
        optimize_dialog.setVisibleAutoOptimize();
        setupIndicator(conn_showi, indicator_on);
    }

    /**
     * Read by connected(); when true the automatic optimise dialog is started as the session
     * connects.
     */
    boolean autoOptimize = false;

    private void action_closeConnection() {
        controller.closeConnection();
    }

    /**
     * Passes a null event to the GUI's windowClosing, so that handler must not use its event
     * argument.
     */
    private void action_exit() {
        uinterface.windowClosing(null);
    }

    /**
     * Each call starts a new AutoRefresh thread, so the toggle happens after this method returns.
     */
    private void action_autoRefresh() {
        new AutoRefresh(this).start();
    }

    /**
     * Flips continuous_refresh and updates the controller, menu text, tooltip, icon and indicator
     * to match the new value.
     */
    static class AutoRefresh extends Thread {
        AutoRefresh(NorthPanel out) {
            outer=out;
        }
        final NorthPanel outer;
        public void run()
        {
            // The flag is flipped inside the thread, so callers reading getAutoRefresh() right
            // after starting it may still see the old value.
            outer.continuous_refresh=!outer.continuous_refresh;
            if (outer.continuous_refresh) {
                System.out.println("Turning screen updates on");
                outer.controller.setContinuousRequestScreen(true);
                outer.setupIndicator(outer.auto_refreshi, outer.indicator_on);
                outer.view_autorefresh.setText(outer.REF_DISABLE);
                outer.auto_refresh.setToolTipText(SimpleDesktop.DEFLANG
                        .getString("AUTO_SCREEN_REFRESH_ON"));
                outer.auto_refresh.setIcon(ImageLoader
                        .getImageIcon("images/24/general/refresh.png"));

                // Besides turning continuous requests on, asks for one screen at once.
                outer.controller.requestScreen();
            }
            else {
                System.out.println("Turning screen updates off");
                outer.controller.setContinuousRequestScreen(false);
                outer.view_autorefresh.setText(outer.REF_ENABLE);
                outer.auto_refresh.setToolTipText(SimpleDesktop.DEFLANG
                        .getString("AUTO_SCREEN_REFRESH_OFF"));
                outer.setupIndicator(outer.auto_refreshi, outer.indicator_off);
                outer.auto_refresh.setIcon(ImageLoader
                        .getImageIcon("images/24/general/refresh_off.png"));
            }
        }
    } 

    /**
     * Toggles only when the wanted value differs from the current flag; for example
     * setAutoRefresh(true) while the flag is true does nothing.
     */
    public void setAutoRefresh(boolean b) {
        if (b != getAutoRefresh()) {
            action_autoRefresh();
        }
    }

    /**
     * Reads the flag without waiting for a pending AutoRefresh thread to finish.
     */
    public boolean getAutoRefresh() {
        return continuous_refresh;
    }

    /**
     * Session start: echo is restored from the saved preference, refresh is forced on directly
     * without a thread, one screen is requested, and optimisation may start.
     */
    public void connected() {
        // Defaults to true when the preference is absent; both calls pass fromUser false, so the
        // value is not saved again.
        if (StaticProperties.getBooleanProp(StaticProperties.PROP_TEXTECHO,true)) {
            turnOnTextEcho();
        }
        else {
            turnOffTextEcho();
        }
        // reset auto refresh to on
        continuous_refresh = true;

        // Sets the refresh state directly rather than through AutoRefresh, so it ends on
        // regardless of the previous value.
        controller.setContinuousRequestScreen(true);
        view_autorefresh.setText(REF_DISABLE);
        setupIndicator(auto_refreshi, indicator_on);
        auto_refresh.setToolTipText(SimpleDesktop.DEFLANG
                .getString("AUTO_SCREEN_REFRESH_ON"));
        controller.requestScreen();

        // Uses the same automatic optimise path as action_optimizeSilent but leaves the conn_show
        // indicator unchanged.
        if (autoOptimize) {
            optimize_dialog.setVisibleAutoOptimize();
        }
    }

    /**
     * Maps the compression items to codes 100 (none), 101 (gzip), 102 (deflate) and 103 (bzip2)
     * for the controller.
     */
    private void setCompression(JRadioButtonMenuItem mi) {
        if (mi == comp_none) {
            controller.setCompression(100);
        }
        else if (mi == comp_gzip) {
             controller.setCompression(101);
        }
         else if (mi == comp_deflate) {
             controller.setCompression(102);
         }
         else if (mi == comp_bzip2) {
             controller.setCompression(103);
        }
        else {
            Debugger.warning("setCompression on unknown menuitem "
                    + mi.getText());
        }
    }

    private void setEncoding(JRadioButtonMenuItem mi) {
        repaint();
    }

    /**
     * Reverse mapping from a filtering code: 53, 52 and 51 select fil_scan64, fil_pix and
     * fil_scan; any other code is ignored.
     */
    public void setFiltering(int fil) {
        JRadioButtonMenuItem mi = null;
        if ( fil == 53 ) {
            mi = fil_scan64;
        } else if ( fil == 52 ) {
            mi = fil_pix;         
        } else if ( fil == 51 ) {
            mi = fil_scan;        
        }
        if (mi != null) {
            mi.setSelected(true);
            setFiltering(mi);
        }
    }

    /**
     * Reverse mapping from a compression code; after selecting the item the same code is sent back
     * to the controller, and unknown codes change nothing.
     */
    public void setCompression(int comp) {
        JRadioButtonMenuItem mi = null;
        if (comp == 101) {
            mi = comp_gzip;
        } else if (comp == 100) {
            mi = comp_none;
        } else if (comp == 103) {
            mi = comp_bzip2;
        } else if (comp == 102) {
            mi = comp_deflate;
        }
        if (mi != null) {
            mi.setSelected(true);
            setCompression(mi);
        }
    }

    /**
     * fil_scan64, fil_scan and fil_pix send 53, 51 and 52; anything else only logs a warning.
     */
    private void setFiltering(JRadioButtonMenuItem mi) {
        if (mi == fil_scan64) {
            controller.setFiltering(53);
        }
        else if (mi == fil_scan) {
            controller.setFiltering(51);
        }
        else if (mi == fil_pix) {
            controller.setFiltering(52);
        }
        else {
            Debugger.warning("setFiltering on unknown menuitem "
                    + mi.getText());
        }
    }

    /**
     * depth_full, depth_high, depth_medium and depth_low send 256, 32, 8 and 4 to the controller.
     */
    private void setDepth(JRadioButtonMenuItem mi) {
        if (mi == depth_full) {
           controller.setColourDepth(256);
        }
        else if (mi == depth_high) {
            controller.setColourDepth(32);
        }
        else if (mi == depth_medium) {
            controller.setColourDepth(8);
        }
        else if (mi == depth_low) {
            controller.setColourDepth(4);
        }
        else {
            Debugger.warning("setDepth on unknown menuitem " + mi.getText());
        }
    }

    /**
     * scal_none, scal_2 and scal_4 send 150, 151 and 152 to the controller.
     */
    private void setScaling(JRadioButtonMenuItem mi) {
        if (mi == scal_none) {
            controller.setScaling(150);
        }
        else if (mi == scal_2) {
            controller.setScaling(151);
        }
        else if (mi == scal_4) {
            controller.setScaling(152);
        }
        else {
            Debugger.warning("setFiltering on unknown menuitem "
                    + mi.getText());
        }
    }

    /**
     * These mode setters only select the radio item; setSelected fires no ActionEvent, so the GUI
     * is not called back and the mode button icon stays as it is.
     */
    public void setRemoteScreenMode() {
        view_rscreen.setSelected(true);
    }

    public void setFileTransferMode() {
        view_ftransfer.setSelected(true);
    }

    public void setDiagnosticsMode() {
        view_diagnostics.setSelected(true);
    }

    public void setWhiteboardMode() {
        view_wboard.setSelected(true);
    }

    /**
     * Returns a new DualNodeLinkStatus on each call, wrapping the same nlinkstatus and timer, so
     * every returned listener updates both.
     */
    public NodeLinkStatusListener getNodeLinkStatusListener() {
        return new DualNodeLinkStatus(nlinkstatus, timer);
    }
}
