/*
 * Builds a tabbed settings page for server notifications (SMTP email, a status page with address
 * restrictions, technician presence options, event logging and session summaries) and copies it to
 * and from a ServerConfig. load fills every control from the config and then runs checkEnabled and
 * checkValid, save writes the controls back, and saveComplete refreshes the stored email flag
 * afterwards. One shared CheckBoxListener and one ValidationKeyListener react to ticks and key
 * releases by re-running those checks and passing the validity result to contentChanged.
 * checkValid paints red borders on the fields listed by checkAndMarkValid. The test button asks
 * for a recipient and hands the SMTP fields to EmailTestThread, which calls TechClient.testEmail
 * on its own thread.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.ServerManagement;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.TechClient;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.shelp.util.JFixedWidthPasswordField;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.SwingUtil;
import com.syrorio.shelp.util.listui.AbstractListUI;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.gui.JWrapLabel;
import com.syrorio.utils.gui.pagedproperties.PageListener;
import com.syrorio.utils.gui.pagedproperties.PropertiesPage;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

/**
 * Settings live only in the Swing controls below. The one value cached apart from them is
 * isEmailEnabled, which holds the email flag as last loaded or saved, not the live emailBox tick.
 */
public class AdminNotification extends PropertiesPage {


    //logging tab vars
    JCheckBox verboseLogBox;

    JCheckBox logTechToFile;

    JCheckBox logPerTech;

    /**
     * Recipient for technician activity mail. checkAndMarkValid requires it to be non-empty
     * whenever logTechEmail is ticked. checkEnabled enables it only when that box is ticked and
     * email was on at the last load or save.
     */
    JTextField logTechToEmailField;
    JCheckBox logTechEmail;

    JCheckBox logTechLogins;

    JCheckBox logTechLogouts;

    JCheckBox logTechJoin;

    JCheckBox logTechLeave;

    JCheckBox logTechRemoteJoin;

    JCheckBox logTechRemoteLeave;

    JCheckBox logCustToFile;

    JCheckBox logPerCust;

    /**
     * Customer counterpart of logTechToEmailField, with the same rule: it must be non-empty while
     * logCustEmail is ticked, and it is enabled only when that box is ticked and the saved email
     * flag is on.
     */
    JTextField logCustToEmailField;
    JCheckBox logCustEmail;



    JCheckBox logCustJoinQueue;

    JCheckBox logCustLeaveQueue;

    JCheckBox logCustJoinTech;

    JCheckBox logCustLeaveTech;

    /**
     * Turns the status page on. checkEnabled uses it to enable or disable statusPageList.
     */
    JCheckBox enableStatusPage;

    /**
     * Holds the status page restriction entries. load fills it from config.statusPageRestrictions,
     * and save rebuilds that array from each entry's toString.
     */
    StatusPageList statusPageList;

    //email config
    JCheckBox emailBox;

    /**
     * Required, and only while emailBox is ticked. An empty value puts it in the invalid list.
     */
    JTextField smtpHostField;

    /**
     * Required while emailBox is ticked, and it must parse to a port from 1 to 65535. testEmail
     * receives the raw text, while save parses it into config.smtpPort.
     */
    JTextField smtpPortField;

    /**
     * Optional. When it is blank or only spaces, EmailTestThread sends the test with auth false.
     */
    JTextField smtpUserField;

    /**
     * Optional and never checked for emptiness. Its characters are turned into a String both for
     * the test and in save.
     */
    JPasswordField smtpPasswordField;

    JTextField smtpFromEmailField;

    JTextField smtpFromNameField;

    JCheckBox smtpSSL;

    JCheckBox smtpTLS;

    /**
     * Its enabled state is set twice on every change: checkEnabled sets it from emailBox alone,
     * then checkAndMarkValid also requires that the SMTP fields pass.
     */
    JButton testConnection;


    //remote presence
    JCheckBox remoteCustomersBox;

    /**
     * Always created and always loaded and saved, even on products where initTechnicianDialogPanel
     * leaves it off the screen.
     */
    JCheckBox remoteMachinesBox;

    //session summary tab...
    JCheckBox summaryBox;

    JCheckBox summaryChat;
    JCheckBox summaryCustomerDetails;

    /**
     * Switch for mailing summaries. It is enabled only when summaryBox is ticked and the saved
     * email flag is on. Together with summaryBox it decides whether the arbField rule in
     * checkAndMarkValid applies.
     */
    private JCheckBox emailSummary;
    private JCheckBox techCommentsBox;
    private JCheckBox techEmailBox;
    private JCheckBox custBox;
    private JCheckBox arbBox;
    private JCheckBox allowSkip;
    /**
     * Non-editable choice of customer detail lines supplied by setDetails. save stores its
     * selected item as sessionSummaryEmailCustDetail.
     */
    private JComboBox custEmailAddress;
    private JTextField arbField;

    /**
     * A single instance shared by every checkbox on all tabs and by the custEmailAddress combo.
     * Each event re-runs checkEnabled and then checkValid.
     */
    CheckBoxListener checkBoxListener = new CheckBoxListener();

    /**
     * A single instance shared by the text fields whose contents affect validity. Each key release
     * re-validates the whole page.
     */
    ValidationKeyListener validateListener = new ValidationKeyListener();

    TestListener testListener = new TestListener();

    /**
     * Written by TestListener before the test thread starts and hidden by EmailTestThread when the
     * test ends. Thread.start makes the assigned dialog visible to the new thread.
     */
    PleaseWaitDialog pleaseWaitDialog;

    /**
     * Used only to build currentServerExampleUrl, which the status page tab shows as example
     * addresses.
     */
    String currentServerHost;
    int currentServerPort;
    String currentServerExampleUrl;
    /**
     * One label shared by two tabs. Swing gives a component only one parent, so the later of
     * initLoggingPanel and initSessionPanel decides where it shows. checkEnabled makes it visible
     * only while isEmailEnabled is false.
     */
    private JWrapLabel emailWarningLabel = new JWrapLabel(
        ImageLoader.getImageIcon("images/16/general/warning.png"), "<html>" + SimpleDesktop.DEFLANG.getString("EMAIL_WARNING_LABEL") + "</html>");
    /**
     * Copied from config.emailSettingsEnabled only in load and saveComplete. Ticking emailBox does
     * not change it, so the email-dependent logging and summary options unlock only after the
     * settings have been saved.
     */
    private boolean isEmailEnabled;
    /**
     * Used only by EmailTestThread to send the test message.
     */
    private TechClient techClient;

    public AdminNotification(PageListener pageListener, String serverHost,
                             int serverPort, TechClient techClient) {
        // The page listener goes to PropertiesPage. The controls exist after this constructor, but
        // they hold no config values until load is called.
        super(pageListener);
        this.techClient = techClient;
        currentServerHost = serverHost;
        currentServerPort = serverPort;
        currentServerExampleUrl = "http://" + currentServerHost + ":" +
                                  serverPort + "/";
        initUI();

    }

    /**
     * Method setDetails.
     * @param lines
     */
    public void setDetails(String[] lines) {

        // Trims each line into a new array so padded lines become clean choices. For example, ["
        // Email ", "Name"] becomes ["Email", "Name"].
        String[] newDetails = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            newDetails[i] = lines[i].trim();
        }

        // The earlier choice is read before setModel replaces the list, so it can be restored if
        // the new lines still contain it.
        Object selected = custEmailAddress.getSelectedItem();
        custEmailAddress.setModel(new DefaultComboBoxModel(newDetails));

        // With an earlier choice, the combo tries to keep it; a non-editable JComboBox ignores
        // setSelectedItem for a value that is not in its model. With no earlier choice, the first
        // line is picked only when there is at least one.
        if (selected != null) {
            custEmailAddress.setSelectedItem(selected);

            // If restoring left no selection, fall back to the first line. For example, if "Phone"
            // was chosen and the new lines are ["Email", "Name"], "Email" ends up selected.
            if (custEmailAddress.getSelectedIndex() == -1) {
                custEmailAddress.setSelectedIndex(0);
            }
        } else if (newDetails.length > 0) {
            custEmailAddress.setSelectedIndex(0);
        }

    }

    /**
     * Method initUI.
     */
    private void initUI() {
        // A 1x1 grid makes the single tab pane fill the whole page.
        this.setLayout(new GridLayout(1, 1));

        JTabbedPane tabs = new JTabbedPane();

        JPanel loggingPanel = new TitleBorderPanel();

        JPanel statusPagePanel = new TitleBorderPanel();

        JPanel emailPanel = new TitleBorderPanel();
        JPanel technicianDialogPanel = new JPanel();

        JPanel sessionPanel = new TitleBorderPanel();

        // Each init method creates its tab's controls and attaches the shared listeners. The
        // logging tab is built before the session tab, so the session tab is the one that finally
        // holds emailWarningLabel.
        initLoggingPanel(loggingPanel);

        initStatusPagePanel(statusPagePanel);
        initEmailPanel(emailPanel);
        initTechnicianDialogPanel(technicianDialogPanel);
        initSessionPanel(sessionPanel);

        // Tabs are added in a different order from the order they were built; the email tab is
        // first and the session tab last.
        tabs.addTab(SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_EMAIL_TAB"),
                    ImageLoader.getImageIcon("images/16/computer/at.png"),
                    emailPanel);

        tabs.addTab(SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_STATUSPAGE_TAB"),
                    ImageLoader.getImageIcon("images/16/general/info.png"),
                    statusPagePanel);
        tabs.addTab(SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_TECH_DIALOG_TAB"),
                    ImageLoader.getImageIcon("images/16/people/user.png"),
                    technicianDialogPanel);
        tabs.addTab(SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_LOGGING_TAB"),
                    ImageLoader.getImageIcon("images/16/general/page.png"),
                    loggingPanel);
        tabs.addTab(SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_SESSION_TAB"),
                    ImageLoader.getImageIcon("images/16/general/tick.png"),
                    sessionPanel);
        this.add(tabs);

    }

    /**
     * Method initSessionPanel.
     * @param sessionPanel
     */
    private void initSessionPanel(final JPanel sessionPanel) {
        // Switch for session summaries. checkEnabled enables the chat, skip, customer detail,
        // comment and email summary boxes only while it is ticked.
        summaryBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                   "ADMIN_SUMMARY_ENABLE"));

        JWrapLabel desc = new JWrapLabel("<html>" +
                                         SimpleDesktop.DEFLANG.getString(
                                                 "ADMIN_SUMMARY_DESC") + "</html>");

        // Added first to the email sub-panel and then to configPanel. Swing moves it on the second
        // add, so it appears in configPanel at row 1, where its gbl constraints apply.
        techCommentsBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                        "ADMIN_SUMMARY_TECH_COMMENTS"));

        summaryChat = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                    "ADMIN_ENABLE_CHAT"));
        summaryCustomerDetails = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                "ADMIN_ENABLE_CUSTOMER_DETAILS"));

        JPanel panel = new JPanel();
        GridBagLayout gbl2 = new GridBagLayout();
        panel.setLayout(gbl2);

        emailSummary = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                     "ADMIN_SUMMARY_EMAIL"));

        custBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                "ADMIN_SUMMARY_CUST_EMAIL"));

        // Not editable, so it offers only the lines set by setDetails.
        custEmailAddress = new JComboBox();
        custEmailAddress.setEditable(false);
        arbBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                               "ADMIN_SUMMARY_ARB_EMAIL"));
        arbField = new JTextField();

        techEmailBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                     "ADMIN_SUMMARY_TECH_EMAIL"));

        // Y is the row counter. Only the right-hand cell of a two-cell row increments it, so a
        // checkbox and its input share a row. The rows are: 0 emailSummary, 1 techEmailBox, 2
        // custBox and combo, 3 arbBox and field, 4 warning label.
        int Y = 0;
        gbl2.setConstraints(emailSummary,
                            new GridBagConstraints(0, Y++, 2, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 5, 5), 0, 0));

        // The left inset of 30 indents the recipient options under emailSummary.
        gbl2.setConstraints(techEmailBox,
                            new GridBagConstraints(0, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 30, 3, 5), 0, 0));
        gbl2.setConstraints(custBox,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 30, 3, 5), 0, 0));
        // Weight 100 against 1 gives the input column almost all the spare width.
        gbl2.setConstraints(custEmailAddress,
                            new GridBagConstraints(1, Y++, 1, 1, 100, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));

        gbl2.setConstraints(arbBox,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 30, 3, 5), 0, 0));
        gbl2.setConstraints(arbField,
                            new GridBagConstraints(1, Y++, 1, 1, 100, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        // The warning spans both columns and stretches horizontally so its wrapped text uses the
        // full width.
        gbl2.setConstraints(emailWarningLabel,
                            new GridBagConstraints(0, Y++, 2, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        // Fixed width so the address field does not shrink to fit its text.
        SwingUtil.setWidth(arbField, 300);

        panel.add(emailSummary);
        panel.add(techEmailBox);

        // This add is undone by the add to configPanel below, because a component can have only
        // one parent.
        panel.add(techCommentsBox);
        panel.add(custBox);
        panel.add(custEmailAddress);
        panel.add(arbBox);
        panel.add(arbField);
        panel.add(emailWarningLabel);
        JPanel configPanel = new TitleBorderPanel(SimpleDesktop.DEFLANG.getString(
                                 "ADMIN_SUMMARY_CONFIG_TITLE"));
        GridBagLayout gbl = new GridBagLayout();
        configPanel.setLayout(gbl);
        allowSkip = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                  "ADMIN_SUMMARY_ALLOW_SKIP"));
        // configPanel rows: 0 allowSkip, 1 techCommentsBox, 2 summaryChat, 3
        // summaryCustomerDetails, 4 the email sub-panel.
        int Y1 = 0;
        gbl.setConstraints(allowSkip,
                           new GridBagConstraints(0, Y1++, 2, 1, 1, 1,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 3, 5), 0, 0));
        // The top inset of 20 separates the content options from allowSkip.
        gbl.setConstraints(techCommentsBox,
                           new GridBagConstraints(0, Y1++, 2, 1, 1, 1,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(20, 0, 3, 5), 0, 0));
        gbl.setConstraints(summaryChat,
                           new GridBagConstraints(0, Y1++, 2, 1, 1, 1,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 3, 5), 0, 0));
        gbl.setConstraints(summaryCustomerDetails,
                           new GridBagConstraints(0, Y1++, 2, 1, 1, 1,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 3, 5), 0, 0));

        // The email sub-panel spans both columns and fills horizontally. The top inset of 20 sets
        // it apart from the content options.
        gbl.setConstraints(panel,
                           new GridBagConstraints(0, Y1++, 2, 1, 1, 1,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(20, 0, 3, 5), 0, 0));

        configPanel.add(techCommentsBox);
        configPanel.add(summaryChat);
        configPanel.add(summaryCustomerDetails);
        configPanel.add(panel);
        configPanel.add(allowSkip);

        // Empty filler that takes up the leftover height.
        JPanel paddy = new JPanel();
        GridBagLayout gbl1 = new GridBagLayout();
        sessionPanel.setLayout(gbl1);
        int Y2 = 0;
        gbl1.setConstraints(desc,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 10, 0), 0, 0));
        gbl1.setConstraints(summaryBox,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 10, 5), 0, 0));
        gbl1.setConstraints(configPanel,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 10, 0), 0, 0));

        // Weight 1000 against 1 gives the filler nearly all the spare height, which keeps the rows
        // above pinned to the top.
        gbl1.setConstraints(paddy,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0,
                                                   1000.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        sessionPanel.add(desc);
        sessionPanel.add(summaryBox);
        sessionPanel.add(configPanel);
        sessionPanel.add(paddy);

        // Every toggle on this tab re-runs checkEnabled and checkValid, because the enabled states
        // and the arbField rule depend on these boxes.
        summaryBox.addActionListener(checkBoxListener);
        summaryChat.addActionListener(checkBoxListener);
        allowSkip.addActionListener(checkBoxListener);
        summaryCustomerDetails.addActionListener(checkBoxListener);

        emailSummary.addActionListener(checkBoxListener);
        techCommentsBox.addActionListener(checkBoxListener);
        custBox.addActionListener(checkBoxListener);
        arbBox.addActionListener(checkBoxListener);
        techEmailBox.addActionListener(checkBoxListener);
        // JComboBox fires action events on selection changes, including ones made from code such
        // as in setDetails and load. Those events also reach checkBoxListener.
        custEmailAddress.addActionListener(checkBoxListener);
        // arbField is text, so it is re-validated on key release instead of on action.
        arbField.addKeyListener(validateListener);
    }

    /**
     * Method initEmailPanel.
     * @param emailPanel
     */
    private void initEmailPanel(final JPanel emailPanel) {
        // Switch for the SMTP settings. Unlike isEmailEnabled, it acts at once on the SMTP fields
        // and on the rules that check them.
        emailBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                 "ADMIN_EMAIL_ENABLE"));

        JWrapLabel desc = new JWrapLabel("<html>" +
                                         SimpleDesktop.DEFLANG.getString(
                                                 "ADMIN_EMAIL_DESC") + "</html>");

        JLabel smtpHostLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_EMAIL_HOSTNAME"));
        smtpHostField = new JTextField();

        JLabel smtpPortLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_EMAIL_PORT"));
        smtpPortField = new JTextField();
        // The DigitDocument is installed on the port field, and isValidPortField still checks the
        // range.
        smtpPortField.setDocument(new DigitDocument());

        JLabel smtpUserLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_EMAIL_USERNAME"));
        smtpUserField = new JTextField();

        JLabel smtpPasswordLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                                  "ADMIN_EMAIL_PASSWORD"));
        // Password input. It is sized explicitly below instead of by setWidth.
        smtpPasswordField = new JFixedWidthPasswordField();

        JLabel smtpFromEmailLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                                   "ADMIN_EMAIL_FROM_EMAIL"));
        smtpFromEmailField = new JTextField();

        JLabel smtpFromNameLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                                                  "ADMIN_EMAIL_FROM_NAME"));
        smtpFromNameField = new JTextField();
        smtpSSL = new JCheckBox(SimpleDesktop.DEFLANG.getString("ADMIN_EMAIL_SSL"));
        smtpTLS = new JCheckBox(SimpleDesktop.DEFLANG.getString("ADMIN_EMAIL_TLS"));
        testConnection = new JButton(SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_EMAIL_TEST_CONNECTION"),
                                     ImageLoader.getImageIcon(
                                         "images/24/general/tick.png"));

        JPanel paddy = new JPanel();

        // Fixed widths keep the text fields from collapsing to the width of their contents.
        SwingUtil.setWidth(smtpHostField, 300);
        SwingUtil.setWidth(smtpPortField, 60);
        SwingUtil.setWidth(smtpUserField, 200);
        // The password field takes its height from the port field's preferred height so it lines
        // up with the plain text fields.
        SwingUtil.setSize(smtpPasswordField, 200,
                          smtpPortField.getPreferredSize().height);
        SwingUtil.setWidth(smtpFromEmailField, 300);
        SwingUtil.setWidth(smtpFromNameField, 300);
        JPanel panel = new TitleBorderPanel(SimpleDesktop.DEFLANG.getString(
                                                "ADMIN_EMAIL_TITLE"));
        GridBagLayout gbl2 = new GridBagLayout();
        panel.setLayout(gbl2);

        // Labels go in column 0, aligned right with a 5-pixel gap; fields go in column 1, aligned
        // left. Only each field's constraint increments Y, so each label shares a row with its
        // field.
        int Y = 0;

        gbl2.setConstraints(smtpHostLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpHostField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));
        gbl2.setConstraints(smtpPortLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpPortField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));
        gbl2.setConstraints(smtpUserLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpUserField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));
        gbl2.setConstraints(smtpPasswordLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpPasswordField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));
        gbl2.setConstraints(smtpFromEmailLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpFromEmailField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));

        gbl2.setConstraints(smtpFromNameLabel,
                            new GridBagConstraints(0, Y, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(smtpFromNameField,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));

        // The SSL and TLS boxes sit in the field column with no label, one per row.
        gbl2.setConstraints(smtpSSL,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 3, 0), 0, 0));

        // The bottom inset of 10 separates the security boxes from the test button.
        gbl2.setConstraints(smtpTLS,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 10, 0), 0, 0));

        // The test button is aligned right and kept 50 pixels from the panel edge.
        gbl2.setConstraints(testConnection,
                            new GridBagConstraints(1, Y++, 1, 1, 1, 1,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 10, 50), 0, 0));

        panel.add(smtpHostLabel);
        panel.add(smtpHostField);

        panel.add(smtpPortLabel);
        panel.add(smtpPortField);

        panel.add(smtpUserLabel);
        panel.add(smtpUserField);

        panel.add(smtpPasswordLabel);
        panel.add(smtpPasswordField);

        panel.add(smtpFromEmailLabel);
        panel.add(smtpFromEmailField);

        panel.add(smtpFromNameLabel);
        panel.add(smtpFromNameField);

        panel.add(smtpSSL);
        panel.add(smtpTLS);

        panel.add(testConnection);



        GridBagLayout gbl = new GridBagLayout();
        emailPanel.setLayout(gbl);
        int Y1 = 0;
        // Outer layout of the email tab: description, emailBox, the bordered SMTP panel, then
        // filler.
        gbl.setConstraints(desc,
                           new GridBagConstraints(0, Y1++, 2, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));
        gbl.setConstraints(emailBox,
                           new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 10, 5), 0, 0));

        gbl.setConstraints(panel,
                           new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));

        // Weight 1000 gives the filler the spare height, so the content stays at the top.
        gbl.setConstraints(paddy,
                           new GridBagConstraints(0, Y1++, 1, 1, 1.0,
                                                  1000.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0, 0));


        emailPanel.add(desc);
        emailPanel.add(emailBox);
        emailPanel.add(panel);
        emailPanel.add(paddy);
        // Every SMTP field re-validates on key release. That includes the user and password
        // fields, which are never required but still trigger the refresh.
        testConnection.addActionListener(testListener);
        emailBox.addActionListener(checkBoxListener);
        smtpHostField.addKeyListener(validateListener);
        smtpPortField.addKeyListener(validateListener);
        smtpUserField.addKeyListener(validateListener);
        smtpPasswordField.addKeyListener(validateListener);
        smtpFromEmailField.addKeyListener(validateListener);
        smtpFromNameField.addKeyListener(validateListener);
        smtpSSL.addActionListener(checkBoxListener);
        smtpTLS.addActionListener(checkBoxListener);

    }

    /**
     * Handles the test button. It asks for a recipient, shows the wait dialog and starts
     * EmailTestThread.
     */
    class TestListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            try {
                // The parent window is the root pane's parent cast to RootPaneContainer. If that
                // cast fails, the catch below prints the error.
                String str = GlassOptionPane.showInputDialog(
                                 (RootPaneContainer) AdminNotification
                                 .this.getRootPane().getParent(),

                                 SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_TEST_EMAIL_MSG"),
                                 SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_TEST_EMAIL_TITLE"),
                                 ImageLoader.getImageIcon(
                                         "images/48/general/send_email.png"),
                                 SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_EMAIL_SEND_MSG"),
                                 "");

                // A null result skips the test. Any other string, even an empty one, is sent to
                // testEmail as the recipient.
                if (str != null) {

                    // The dialog is stored in the shared field before the thread starts, because
                    // the thread hides it when it finishes.
                    pleaseWaitDialog = new PleaseWaitDialog
                    (
                     (RootPaneContainer) AdminNotification
                     .this.getRootPane().getParent(),
                    SimpleDesktop.DEFLANG.getString("PLEASE_WAIT_TITLE"),
                    SimpleDesktop.DEFLANG.getString("PLEASE_WAIT_EMAILING"));
                    (new EmailTestThread(AdminNotification.this, str))
                    .start();
                }
            } catch (Throwable T) {
                // Any failure while prompting or starting the test is printed, and a wait dialog
                // that was already created is hidden so it is not left open.
                T.printStackTrace();

                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
            }
        }
    }

    /**
     * Runs the SMTP test on a separate thread. It reads the page's fields when it runs and reports
     * success or failure in a dialog.
     */
    static class EmailTestThread extends Thread {

        /**
         * Back-reference used to read the page's fields, its techClient and its wait dialog.
         */
        final AdminNotification notification;

        private String emailAddy;

        public EmailTestThread(final AdminNotification notification,
                               String emailAddy) {
            super("EmailTestThread");
            this.notification = notification;
            this.emailAddy = emailAddy;
        }

        public void run() {
            // The settings are read when the thread runs, so edits made after the button was
            // pressed can be part of the test.
            String host = notification.smtpHostField.getText();
            String port = notification.smtpPortField.getText();
            boolean tls = notification.smtpTLS.isSelected();
            boolean ssl = notification.smtpSSL.isSelected();
            String username = notification.smtpUserField.getText();
            // getPassword returns characters, which are turned into a String for the call.
            String password = new String(notification.smtpPasswordField.
                                         getPassword());
            String fromEmail = notification.smtpFromEmailField.getText();
            // authenticate only when a user name has been entered
            boolean auth = true;

            // A null or blank user name turns authentication off. For example, "  " trims to
            // length 0, so auth becomes false, while the password text is still passed.
            if ((username == null) || (username.trim().length() == 0)) {
                auth = false;
            }

            try {
                // The port goes to testEmail as raw text, with no parsing here.
                notification.techClient.testEmail(host, port, tls, ssl,
                                                  username, password, fromEmail,
                                                  emailAddy, auth);
                // On success, the wait dialog is hidden before the information dialog opens, so
                // the two never show at once.
                notification.pleaseWaitDialog.setVisible(false);
                GlassOptionPane.showInformationDialog(
                    (RootPaneContainer)
                    notification.getRootPane().getParent(),
                    SimpleDesktop.DEFLANG.getString("ADMIN_EMAIL_OK_MSG"),
                    SimpleDesktop.DEFLANG.getString("ADMIN_TEST_EMAIL_TITLE"));
            } catch (Throwable T) {
                // Any Throwable counts as a failure. Its message is appended after ": " to the
                // localized error text.
                T.printStackTrace();
                notification.pleaseWaitDialog.setVisible(false);
                GlassOptionPane.showErrorDialog(
                    (RootPaneContainer)
                    notification.getRootPane().getParent(),
                    SimpleDesktop.DEFLANG.getString("ADMIN_EMAIL_ERR_MSG") + ": " +
                    T.getMessage(),
                    SimpleDesktop.DEFLANG.getString("ADMIN_TEST_EMAIL_TITLE"));
            }
        }
    }

    /**
     * Method initTechnicianDialogPanel.
     * @param technicianDialogPanel
     */
    private void initTechnicianDialogPanel(final JPanel technicianDialogPanel) {
        // Description shown at the top of the technician dialog tab.
        JLabel desc = new JWrapLabel(
                "<html>" +
                SimpleDesktop.DEFLANG.getString("ADMIN_TD_DESC") +
                "</html>");

        remoteCustomersBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                           "ADMIN_TD_REMOTE_CUSTOMER"));

        remoteMachinesBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_TD_REMOTE_MACHINE"));
        JPanel paddy = new JPanel();

        GridBagLayout gbl = new GridBagLayout();
        technicianDialogPanel.setLayout(gbl);

        int Y = 0;
        gbl.setConstraints(desc,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));

        // remoteCustomersBox is placed only on the products checked here. Y advances only when the
        // box is placed, so the filler always follows the last visible row.
        if (ServerManagement.isServerSuite() || ServerManagement.isSimpleHelp()) {
            gbl.setConstraints(remoteCustomersBox,
                               new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL,
                                                      new Insets(0, 0, 5, 0), 0,
                                                      0));
            technicianDialogPanel.add(remoteCustomersBox);
        }

        // remoteMachinesBox is placed on the server suite or gateway product, with the same row
        // rule as above.
        if (ServerManagement.isServerSuite() ||
            ServerManagement.isSimpleGateway()) {
            gbl.setConstraints(remoteMachinesBox,
                               new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL,
                                                      new Insets(0, 0, 5, 0), 0,
                                                      0));
            technicianDialogPanel.add(remoteMachinesBox);
        }

        // Filler with weight 100 that absorbs the spare height.
        gbl.setConstraints(paddy,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 100.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 5, 0), 0,
                                                  0));

        technicianDialogPanel.add(desc);

        technicianDialogPanel.add(paddy);

        // Listeners are attached even to boxes that were not placed, so the controls still work
        // with load and save.
        remoteCustomersBox.addActionListener(checkBoxListener);
        remoteMachinesBox.addActionListener(checkBoxListener);
    }

    /**
     * Method initStatusPagePanel.
     */
    private void initStatusPagePanel(final JPanel statusPagePanel) {
        JLabel desc = new JWrapLabel("<html>" +
                                     SimpleDesktop.DEFLANG.getString(
                                             "ADMIN_NOTIFY_STATUS_DESC") +
                                     "<p></p>" + "<b>" +
                                     currentServerExampleUrl +
                                     "statuspage</b> - (" +
                                     SimpleDesktop.DEFLANG.getString(
                                             "ADMIN_NOTIFY_STATUS_XML_URL") +
                                     ")" +
                                     "<p></p>" + "<b>" +
                                     currentServerExampleUrl +
                                     "techsloggedin</b> - (" +
                                     SimpleDesktop.DEFLANG.getString(
                                             "ADMIN_NOTIFY_STATUS_TECH_URL") +
                                     ")" +
                                     "<p></p>" + "</html>"
                                     );

        enableStatusPage = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_NOTIFY_STATUS_ENABLE")
                                         );

        // Starts with no entries; load fills it from the config.
        statusPageList = new StatusPageList(this, SimpleDesktop.DEFLANG,
                                            new Object[] {
                                            });

        JLabel techrestrictionDesc = new JWrapLabel("<html>" +
                SimpleDesktop.DEFLANG.getString("ADMIN_NOTIFY_STATUS_REST_DESC") +
                "</html>");

        JPanel panel = new JPanel();

        GridBagLayout gbl = new GridBagLayout();
        statusPagePanel.setLayout(gbl);
        int Y = 0;

        gbl.setConstraints(desc,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));

        gbl.setConstraints(enableStatusPage,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));

        gbl.setConstraints(techrestrictionDesc,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 10, 0), 0, 0));

        // Weight 10 lets the list grow with the tab, while the filler below, at weight 1000, takes
        // most of the spare height.
        gbl.setConstraints(statusPageList,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 10,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));

        gbl.setConstraints(panel,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0,
                                                  1000.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));

        statusPagePanel.add(desc);

        statusPagePanel.add(enableStatusPage);

        statusPagePanel.add(techrestrictionDesc);

        statusPagePanel.add(statusPageList);
        statusPagePanel.add(panel);

        // Ticking the box re-runs checkEnabled, which enables or disables the restriction list.
        enableStatusPage.addActionListener(checkBoxListener);
    }


    /**
     * Re-validates the page after typing in a text field.
     */
    class ValidationKeyListener implements KeyListener {
        public void keyPressed(KeyEvent e) {}

        /**
         * keyReleased runs after the key's change has reached the field, so getText in the checks
         * sees the new contents. keyPressed and keyTyped run too early for that and are left
         * empty.
         */
        public void keyReleased(KeyEvent e) {
            // The validity result is passed to the inherited contentChanged.
            contentChanged(checkValid());
        }

        public void keyTyped(KeyEvent e) {}
    }

    /**
     * Handles ticks on every checkbox and selections on the customer detail combo.
     */
    class CheckBoxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // checkEnabled must run first. It sets testConnection from emailBox alone, and
            // checkValid then narrows that to complete SMTP settings; in the reverse order the
            // button would stay enabled with fields missing.
            checkEnabled();
            contentChanged(checkValid());

        }
    }

    /**
     * Accepts only whole numbers from 1 to 65535. For example, "25" gives true, while "0", "70000"
     * and "abc" give false.
     */
    private boolean isValidPortField(String portText) {

        try {
            int i = Integer.parseInt(portText);

            // The non-short-circuit | evaluates both comparisons; for plain int comparisons the
            // result is the same as with ||.
            if ((i < 1) | (i > 65535)) {
                return false;
            }
            return true;
        }

        catch (Exception ex) {
            // Any parse error, such as empty text, non-digits or a value beyond int range like
            // "99999999999", counts as invalid.
            return false;
        }
    }



    /**
     * Method initLoggingPanel.
     */
    private void initLoggingPanel(final JPanel loggingPanel) {
        //create GUI
        JPanel techActivityPanel = new TitleBorderPanel(SimpleDesktop.DEFLANG.
                getString("ADMIN_LOG_TECH_ACT"));
        // Technician activity layout: 0 file logging, 1 file per technician, 2 email box plus
        // address, 3 events header, 4 to 6 event pairs, 7 filler.
        GridBagLayout gbl = new GridBagLayout();
        techActivityPanel.setLayout(gbl);
        logTechToFile = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                      "ADMIN_LOG_TECH_FILE"));
        logPerTech = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                   "ADMIN_LOG_TECH_PER_FILE"));
        logTechEmail = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                     "ADMIN_LOG_TECH_EMAIL_ENABLE"));
        JLabel logTechToEmailLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                "ADMIN_LOG_TECH_EMAIL_LABEL"));
        logTechToEmailField = new JTextField();

        // These listeners make ticks re-run the enabling and validation. The address field uses
        // the key listener because its emptiness matters while logTechEmail is ticked.
        logTechToFile.addActionListener(checkBoxListener);
        logPerTech.addActionListener(checkBoxListener);
        logTechToEmailField.addKeyListener(validateListener);
        logTechEmail.addActionListener(checkBoxListener);
        SwingUtil.setWidth(logTechToEmailField, 300);

        JLabel logEvents = new JLabel(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_LOG_EVENTS"));
        logTechLogins = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                          "ADMIN_LOG_TECH_LOGINS"));
        logTechLogouts = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                           "ADMIN_LOG_TECH_LOGOUTS"));
        logTechJoin = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                        "ADMIN_LOG_TECH_JOINS"));

        logTechLeave = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                         "ADMIN_LOG_TECH_LEAVES"));

        logTechRemoteJoin = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                              "ADMIN_LOG_TECH_REMOTE_JOINS"));

        logTechRemoteLeave = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                               "ADMIN_LOG_TECH_REMOTE_LEAVES"));
        JPanel paddy = new JPanel();

        logTechLogins.addActionListener(checkBoxListener);
        logTechLogouts.addActionListener(checkBoxListener);
        logTechJoin.addActionListener(checkBoxListener);
        logTechLeave.addActionListener(checkBoxListener);
        logTechRemoteJoin.addActionListener(checkBoxListener);
        logTechRemoteLeave.addActionListener(checkBoxListener);


        // Nested label-and-field panel, so the address lines up beside logTechEmail in a single
        // grid cell.
        JPanel emailPanel = new JPanel();
        GridBagLayout emailLayout = new GridBagLayout();
        emailPanel.setLayout(emailLayout);
        emailLayout.setConstraints(logTechToEmailLabel,
                                   new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));
        // Weight 100 lets the address field take the spare width inside the nested panel.
        emailLayout.setConstraints(logTechToEmailField,
                                   new GridBagConstraints(1, 0, 1, 1, 100, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        emailPanel.add(logTechToEmailLabel);
        emailPanel.add(logTechToEmailField);
        int Y = 0;
        gbl.setConstraints(logTechToFile,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logPerTech,
                           new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        // logTechEmail takes column 0 of row 2, and the nested address panel takes column 1 of the
        // same row.
        gbl.setConstraints(logTechEmail,
                           new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(emailPanel,
                           new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));
        // The events header spans both columns, with a top inset of 10 to separate it from the
        // output options.
        gbl.setConstraints(logEvents,
                           new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(10, 0, 0, 0), 0,
                                                  0));
        // Events come in pairs, start in column 0 and end in column 1. Only the second of each
        // pair increments Y.
        gbl.setConstraints(logTechLogins,
                           new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logTechLogouts,
                           new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logTechJoin,
                           new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logTechLeave,
                           new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logTechRemoteJoin,
                           new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(logTechRemoteLeave,
                           new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

        // The filler spans both columns with weight 1000 and pushes the rows to the top of the
        // bordered panel.
        gbl.setConstraints(paddy,
                           new GridBagConstraints(0, Y++, 2, 1, 1.0,
                                                  1000.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));

        // The order of adding does not affect placement, because the constraints were set before
        // each add.
        techActivityPanel.add(logEvents);
        techActivityPanel.add(logTechToFile);
        techActivityPanel.add(logPerTech);
        techActivityPanel.add(logTechEmail);
        techActivityPanel.add(emailPanel);

        techActivityPanel.add(logTechLogins);
        techActivityPanel.add(logTechLogouts);
        techActivityPanel.add(logTechJoin);
        techActivityPanel.add(logTechLeave);
        techActivityPanel.add(logTechRemoteJoin);
        techActivityPanel.add(logTechRemoteLeave);
        techActivityPanel.add(paddy);

        //---------------------------------------------------------------------------
        // cust activity
        //---------------------------------------------------------------------------


        JPanel custActivityPanel = new TitleBorderPanel(SimpleDesktop.DEFLANG.getString(
                                       "ADMIN_LOG_CUST_ACT"));
        // Customer activity layout, with the same row plan as the technician panel but only two
        // event pairs.
        GridBagLayout gbl1 = new GridBagLayout();
        custActivityPanel.setLayout(gbl1);
        logCustToFile = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                      "ADMIN_LOG_CUST_FILE"));
        logPerCust = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                   "ADMIN_LOG_CUST_PER_FILE"));
        logCustEmail = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                     "ADMIN_LOG_CUST_EMAIL_ENABLE"));
        JLabel logCustToEmailLabel = new JLabel(SimpleDesktop.DEFLANG.getString(
                "ADMIN_LOG_CUST_EMAIL_LABEL"));
        logCustToEmailField = new JTextField();
        SwingUtil.setWidth(logCustToEmailField, 300);

        logCustToFile.addActionListener(checkBoxListener);
        logPerCust.addActionListener(checkBoxListener);
        logCustToEmailField.addKeyListener(validateListener);
        logCustEmail.addActionListener(checkBoxListener);
        JLabel logEvents1 = new JLabel(SimpleDesktop.DEFLANG.getString(
                                           "ADMIN_LOG_EVENTS"));
        logCustJoinQueue = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                             "ADMIN_LOG_CUST_JOINQ"));
        logCustLeaveQueue = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                              "ADMIN_LOG_CUST_LEAVEQ"));
        logCustJoinTech = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                            "ADMIN_LOG_CUST_JOINT"));
        logCustLeaveTech = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                             "ADMIN_LOG_CUST_LEAVET"));
        JPanel paddy1 = new JPanel();

        logCustJoinQueue.addActionListener(checkBoxListener);
        logCustLeaveQueue.addActionListener(checkBoxListener);
        logCustJoinTech.addActionListener(checkBoxListener);
        logCustLeaveTech.addActionListener(checkBoxListener);

        // Nested address panel for customer mail, built the same way as the technician one.
        JPanel emailPanel1 = new JPanel();
        GridBagLayout emailLayout1 = new GridBagLayout();
        emailPanel1.setLayout(emailLayout1);
        emailLayout1.setConstraints(logCustToEmailLabel,
                                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));
        emailLayout1.setConstraints(logCustToEmailField,
                                    new GridBagConstraints(1, 0, 1, 1, 100, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        emailPanel1.add(logCustToEmailLabel);
        emailPanel1.add(logCustToEmailField);
        int Y1 = 0;
        gbl1.setConstraints(logCustToFile,
                            new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl1.setConstraints(logPerCust,
                            new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        // logCustEmail and its address panel share row 2.
        gbl1.setConstraints(logCustEmail,
                            new GridBagConstraints(0, Y1, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl1.setConstraints(emailPanel1,
                            new GridBagConstraints(1, Y1++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
        gbl1.setConstraints(logEvents1,
                            new GridBagConstraints(0, Y1++, 2, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(10, 0, 0, 0), 0,
                                                   0));
        gbl1.setConstraints(logCustJoinQueue,
                            new GridBagConstraints(0, Y1, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl1.setConstraints(logCustLeaveQueue,
                            new GridBagConstraints(1, Y1++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl1.setConstraints(logCustJoinTech,
                            new GridBagConstraints(0, Y1, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl1.setConstraints(logCustLeaveTech,
                            new GridBagConstraints(1, Y1++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));

        // The filler with weight 1000 keeps the customer rows at the top.
        gbl1.setConstraints(paddy1,
                            new GridBagConstraints(0, Y1++, 2, 1, 1.0,
                                                   1000.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));

        custActivityPanel.add(logEvents1);
        custActivityPanel.add(logCustToFile);
        custActivityPanel.add(logPerCust);
        custActivityPanel.add(logCustEmail);
        custActivityPanel.add(emailPanel1);
        custActivityPanel.add(logCustJoinQueue);
        custActivityPanel.add(logCustLeaveQueue);
        custActivityPanel.add(logCustJoinTech);
        custActivityPanel.add(logCustLeaveTech);
        custActivityPanel.add(paddy1);

        //---------------------------------------------------------------------------
        // verbose log
        //---------------------------------------------------------------------------
        JPanel verboseLogPanel = new TitleBorderPanel(SimpleDesktop.DEFLANG.getString(
                                     "ADMIN_LOG_DESC"));
        // A default GridLayout gives the single verbose checkbox the whole cell.
        verboseLogPanel.setLayout(new GridLayout());
        verboseLogBox = new JCheckBox(SimpleDesktop.DEFLANG.getString(
                                      "ADMIN_LOG_VERBOSE"));

        verboseLogBox.addActionListener(checkBoxListener);
        verboseLogPanel.add(verboseLogBox);

        JPanel paddy2 = new JPanel();


        // Outer logging layout: 0 verbose box, 1 technician panel, 2 customer panel, 3 warning
        // label, 4 filler.
        GridBagLayout gbl2 = new GridBagLayout();
        loggingPanel.setLayout(gbl2);

        int Y2 = 0;
        gbl2.setConstraints(verboseLogPanel,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));


        // The technician and customer panels fill both ways with equal weight, so they share the
        // height in proportion.
        gbl2.setConstraints(techActivityPanel,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        gbl2.setConstraints(custActivityPanel,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));

        // Constraints for the shared warning label. initSessionPanel runs later and moves the
        // label into its own email sub-panel.
        gbl2.setConstraints(emailWarningLabel,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(5, 0, 5, 0), 0, 0));

        // The filler has weight 100 here, against 1 for each row above.
        gbl2.setConstraints(paddy2,
                            new GridBagConstraints(0, Y2++, 1, 1, 1.0, 100.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        loggingPanel.add(verboseLogPanel);

        loggingPanel.add(techActivityPanel);
        loggingPanel.add(custActivityPanel);
        loggingPanel.add(emailWarningLabel);

        loggingPanel.add(paddy2);
    }

    /**
     * Fills every control from a ServerConfig; any other type fails the cast. Because setSelected
     * and setSelectedItem can fire action events, the listeners may also run during loading.
     */
    public void load(Object loadFromObject) {
        ServerConfig config = (ServerConfig) loadFromObject;

        // Null details leave the combo's current lines alone. This must come before the
        // custEmailAddress selection below, since the non-editable combo selects only values
        // already in its list.
        if (config.details != null) {
            setDetails(config.details.split("\n"));
        }

        verboseLogBox.setSelected(config.logInfo);
        enableStatusPage.setSelected(config.statusPage);
        // The list gets the stored restriction objects; save later rebuilds them from their
        // toString values.
        statusPageList.setObjects(config.statusPageRestrictions);
        logTechToFile.setSelected(config.logTechToFile);
        logPerTech.setSelected(config.logFilePerTech);
        logTechEmail.setSelected(config.logTechEmail);
        logTechToEmailField.setText(config.logTechEmailAddress);
        logTechLogins.setSelected(config.logTechLogins);
        logTechLogouts.setSelected(config.logTechLogouts);
        logTechJoin.setSelected(config.logTechJoins);
        logTechLeave.setSelected(config.logTechLeaves);
        logTechRemoteJoin.setSelected(config.logTechRemoteJoins);
        logTechRemoteLeave.setSelected(config.logTechRemoteLeaves);
        logCustToFile.setSelected(config.logCustToFile);
        logPerCust.setSelected(config.logFilePerCust);
        logCustEmail.setSelected(config.logCustEmail);
        logCustToEmailField.setText(config.logCustEmailAddress);
        logCustJoinQueue.setSelected(config.logCustJoinQueue);
        logCustLeaveQueue.setSelected(config.logCustLeaveQueue);
        logCustJoinTech.setSelected(config.logCustJoins);
        logCustLeaveTech.setSelected(config.logCustLeaves);

        emailBox.setSelected(config.emailSettingsEnabled);
        smtpHostField.setText(config.smtpHost);
        // The int port is shown as text, so a stored 25 appears as "25".
        smtpPortField.setText(Integer.toString(config.smtpPort));
        smtpUserField.setText(config.smtpUser);
        smtpPasswordField.setText(config.smtpPassword);
        smtpFromEmailField.setText(config.smtpFromEmail);
        smtpFromNameField.setText(config.smtpFromName);
        smtpSSL.setSelected(config.smtpSSL);
        smtpTLS.setSelected(config.smtpTLS);

        summaryBox.setSelected(config.sessionSummaryEnabled);
        summaryChat.setSelected(config.sessionSummaryChat);
        allowSkip.setSelected(config.sessionSummaryAllowSkip);
        summaryCustomerDetails.setSelected(config.sessionSummaryCustomer);
        emailSummary.setSelected(config.sessionSummaryEmailEnabled);
        techCommentsBox.setSelected(config.sessionSummaryTechComment);
        custBox.setSelected(config.sessionSummaryCustEmail);
        arbBox.setSelected(config.sessionSummaryArbEmail);
        techEmailBox.setSelected(config.sessionSummaryEmailTech);
        // Takes effect only when the stored value is one of the lines loaded by setDetails above;
        // otherwise the current selection stays.
        custEmailAddress.setSelectedItem(config.
                                         sessionSummaryEmailCustDetail);
        arbField.setText(config.sessionSummaryArbEmailAddress);

        remoteCustomersBox.setSelected(config.remoteCustomersTechPresence);

        remoteMachinesBox.setSelected(config.remoteMachinesTechPresence);

        // The saved email flag is cached before checkEnabled, so the email-dependent controls
        // match the loaded configuration.
        isEmailEnabled = config.emailSettingsEnabled;
        checkEnabled();
        // Called for its side effects: it marks borders and sets the test button. The result is
        // not passed to contentChanged here.
        checkValid();
    }

    /**
     * Copies every control into a ServerConfig without validating. checkValid and contentChanged
     * are the only gates this class offers.
     */
    public void save(Object saveToObject) {
        ServerConfig config = (ServerConfig) saveToObject;
        config.logInfo = verboseLogBox.isSelected();
        config.statusPage = enableStatusPage.isSelected();

        Object[] objects = statusPageList.getObjects();
        // The restriction array is replaced with a new one sized to the list's current entries, so
        // removed entries disappear from the config.
        config.statusPageRestrictions = new PatternWrapper[objects.length];

        for (int i = 0; i < objects.length; i++) {
            // Each entry is stored by its text. For example, an entry shown as "*" becomes new
            // PatternWrapper("*", false).
            config.statusPageRestrictions[i] = new PatternWrapper(objects[i].
                    toString(), false);
        }

        config.logTechToFile = logTechToFile.isSelected();
        config.logFilePerTech = logPerTech.isSelected();
        config.logTechEmail = logTechEmail.isSelected();
        config.logTechEmailAddress = logTechToEmailField.getText();
        config.logTechLogins = logTechLogins.isSelected();
        config.logTechLogouts = logTechLogouts.isSelected();
        config.logTechJoins = logTechJoin.isSelected();
        config.logTechLeaves = logTechLeave.isSelected();
        config.logTechRemoteJoins = logTechRemoteJoin.isSelected();
        config.logTechRemoteLeaves = logTechRemoteLeave.isSelected();
        config.logCustToFile = logCustToFile.isSelected();
        config.logFilePerCust = logPerCust.isSelected();
        config.logCustEmail = logCustEmail.isSelected();
        config.logCustEmailAddress = logCustToEmailField.getText();
        config.logCustJoinQueue = logCustJoinQueue.isSelected();
        config.logCustLeaveQueue = logCustLeaveQueue.isSelected();
        config.logCustJoins = logCustJoinTech.isSelected();
        config.logCustLeaves = logCustLeaveTech.isSelected();

        config.emailSettingsEnabled = emailBox.isSelected();
        config.smtpHost = smtpHostField.getText();

        // An empty or non-numeric port makes parseInt throw. The trace is printed and
        // config.smtpPort keeps its earlier value.
        try {
            config.smtpPort = Integer.parseInt(smtpPortField.getText());
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
        }

        config.smtpUser = smtpUserField.getText();
        // The password characters are stored as a String in the config.
        config.smtpPassword = new String(smtpPasswordField.getPassword());
        config.smtpFromEmail = smtpFromEmailField.getText();
        config.smtpFromName = smtpFromNameField.getText();
        config.smtpSSL = smtpSSL.isSelected();
        config.smtpTLS = smtpTLS.isSelected();

        config.remoteCustomersTechPresence = remoteCustomersBox.isSelected();

        config.remoteMachinesTechPresence = remoteMachinesBox.isSelected();

        config.sessionSummaryEnabled = summaryBox.isSelected();
        config.sessionSummaryChat = summaryChat.isSelected();
        config.sessionSummaryAllowSkip = allowSkip.isSelected();
        config.sessionSummaryCustomer = summaryCustomerDetails.isSelected();
        config.sessionSummaryEmailEnabled = emailSummary.isSelected();
        config.sessionSummaryArbEmail = arbBox.isSelected();
        config.sessionSummaryEmailTech = techEmailBox.isSelected();
        config.sessionSummaryArbEmailAddress = arbField.getText();
        config.sessionSummaryCustEmail = custBox.isSelected();
        config.sessionSummaryTechComment = techCommentsBox.isSelected();

        // With nothing selected, the stored customer detail keeps its earlier value instead of
        // being cleared.
        if (custEmailAddress.getSelectedItem() != null) {
            config.sessionSummaryEmailCustDetail = custEmailAddress.
                                                   getSelectedItem().toString();
        }

    }

    /**
     * Lists the components whose values are missing or invalid. It resets the border of each field
     * that passes its rule and leaves failing ones for checkValid to paint red. It also sets the
     * test button to allow tests only with complete SMTP settings.
     */
    private ArrayList checkAndMarkValid() {
        ArrayList list = new ArrayList();

        // An address is required whenever the log email box is ticked, even when checkEnabled has
        // disabled that box because the saved email flag is off.
        if (logTechEmail.isSelected() &&
            (logTechToEmailField.getText().length() == 0)) {
            list.add(logTechToEmailField);
        } else {
            logTechToEmailField.setBorder(Common.normalJTextFieldBorder);
        }

        if (logCustEmail.isSelected() &&
            (logCustToEmailField.getText().length() == 0)) {

            list.add(logCustToEmailField);
        } else {
            logCustToEmailField.setBorder(Common.normalJTextFieldBorder);
        }

        // The arbitrary-address rule applies only while both the summary switch and the email
        // summary box are ticked. isEmailEnabled is not consulted here.
        boolean emailEnabled = emailSummary.isSelected() &&
                               summaryBox.isSelected();

        if (emailEnabled) {
            if (arbBox.isSelected() &&
                (arbField.getText().length() == 0)) {
                list.add(arbField);
            } else {
                arbField.setBorder(Common.normalJTextFieldBorder);
            }
        } else {
            arbField.setBorder(Common.normalJTextFieldBorder);
        }

        // entries added after this point belong to the SMTP settings
        int oldSize = list.size();

        // Everything added from here on is an SMTP problem, so comparing with oldSize below tells
        // whether the SMTP fields alone are complete.
        if (emailBox.isSelected()) {
            if (smtpHostField.getText().length() == 0) {
                list.add(smtpHostField);
            } else {
                smtpHostField.setBorder(Common.normalJTextFieldBorder);
            }
            // The port is listed once, either for being empty or for failing isValidPortField. A
            // valid port gets its normal border back.
            if (smtpPortField.getText().length() == 0) {
                list.add(smtpPortField);
            } else {
                if (isValidPortField(smtpPortField.getText())) {
                    smtpPortField.setBorder(Common.normalJTextFieldBorder);
                } else {
                    list.add(smtpPortField);
                }

            }

            // The sender address and name are required; the user name and password are never
            // checked.
            if (smtpFromEmailField.getText().length() == 0) {
                list.add(smtpFromEmailField);
            } else {
                smtpFromEmailField.setBorder(Common.normalJTextFieldBorder);
            }

            if (smtpFromNameField.getText().length() == 0) {
                list.add(smtpFromNameField);
            } else {
                smtpFromNameField.setBorder(Common.normalJTextFieldBorder);
            }


        } else {
            // With SMTP off, no SMTP rule applies, so all six SMTP inputs get their normal border
            // back.
            smtpHostField.setBorder(Common.normalJTextFieldBorder);
            smtpPortField.setBorder(Common.normalJTextFieldBorder);

            smtpUserField.setBorder(Common.normalJTextFieldBorder);
            smtpPasswordField.setBorder(Common.normalJTextFieldBorder);
            smtpFromEmailField.setBorder(Common.normalJTextFieldBorder);
            smtpFromNameField.setBorder(Common.normalJTextFieldBorder);
        }

        // For example, if the technician log address is missing, the list already holds 1 entry;
        // if all SMTP fields pass, the size stays 1, so the test button is enabled even though the
        // page as a whole is invalid.
        boolean emailConfigComplete = list.size() == oldSize;
        // The non-short-circuit & evaluates both operands, and for booleans the result equals &&.
        testConnection.setEnabled(emailBox.isSelected() & emailConfigComplete);
        return list;
    }

    /**
     * Method checkValid.
     * @return boolean
     */
    public boolean checkValid() {

        // Builds the problem list; fields that pass have already been reset to the normal border.
        ArrayList list = checkAndMarkValid();

        // Every entry is one of the text or password fields added above, so the cast to JComponent
        // holds.
        for (int i = 0; i < list.size(); i++) {
            JComponent comp = (JComponent) list.get(i);
            comp.setBorder(Common.redJTextFieldBorder);
        }

        // Valid exactly when no field was listed.
        if (list.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes only enabled and visible states; selections, text and borders stay as they are.
     * Controls tied to the email feature follow the saved isEmailEnabled, while the SMTP fields
     * follow the live emailBox.
     */
    public void checkEnabled() {

        // The warning stays visible for as long as the saved configuration has email turned off.
        emailWarningLabel.setVisible(!isEmailEnabled);

        // The log email boxes can be ticked only while the saved email flag is on.
        logTechEmail.setEnabled(isEmailEnabled);
        logCustEmail.setEnabled(isEmailEnabled);


        // An address field is usable only when its log email box is ticked and email is on in the
        // saved settings.
        logTechToEmailField.setEnabled(logTechEmail.isSelected() &&
                                       isEmailEnabled);
        logCustToEmailField.setEnabled(logCustEmail.isSelected() &&
                                       isEmailEnabled);
        statusPageList.setEnabled(enableStatusPage.isSelected());
        // The SMTP inputs follow the live emailBox tick, so they can be edited before the settings
        // are saved.
        smtpHostField.setEnabled(emailBox.isSelected());
        smtpPortField.setEnabled(emailBox.isSelected());
        smtpUserField.setEnabled(emailBox.isSelected());
        smtpPasswordField.setEnabled(emailBox.isSelected());
        smtpFromEmailField.setEnabled(emailBox.isSelected());
        smtpFromNameField.setEnabled(emailBox.isSelected());
        smtpSSL.setEnabled(emailBox.isSelected());
        smtpTLS.setEnabled(emailBox.isSelected());

        // This value is later overwritten by checkAndMarkValid whenever checkValid runs after this
        // method.
        testConnection.setEnabled(emailBox.isSelected());

        // The summary content options depend only on the summary switch.
        summaryChat.setEnabled(summaryBox.isSelected());
        allowSkip.setEnabled(summaryBox.isSelected());
        summaryCustomerDetails.setEnabled(summaryBox.isSelected());
        // Summary mail also needs email to be on in the saved settings.
        emailSummary.setEnabled(summaryBox.isSelected() &&
                                isEmailEnabled);
        techCommentsBox.setEnabled(summaryBox.isSelected());

        // The recipient options need the summary switch, the email summary box and the saved email
        // flag. The combo and the address field also need their own boxes ticked.
        boolean emailEnabled = (emailSummary.isSelected() &&
                                summaryBox.isSelected() && isEmailEnabled);
        custBox.setEnabled(emailEnabled);
        arbBox.setEnabled(emailEnabled);
        techEmailBox.setEnabled(emailEnabled);
        custEmailAddress.setEnabled(emailEnabled && custBox.isSelected());
        arbField.setEnabled(emailEnabled && arbBox.isSelected());

    }

    /**
     * List of status page restriction entries. Each change to the list re-validates the page and
     * reports the result.
     */
    static class StatusPageList extends AbstractListUI {
        final AdminNotification notification;

        public StatusPageList(AdminNotification notification,
                              ResourceBundle lang, Object[] initialList) {
            super(lang, initialList, false, false);
            this.notification = notification;
        }

        /**
         * Every entry shows the same internet icon, whatever its value.
         */
        protected Icon getIconForObject(Object element) {
            return ImageLoader.getImageIcon("images/16/general/internet.png");
        }

        /**
         * Asks for a new entry with "*" pre-filled, and returns whatever the dialog returns for
         * the base list to handle.
         */
        protected Object getNewObject() {
            return GlassOptionPane.showInputDialog(
                (RootPaneContainer) notification.getRootPane().getParent(),
                "<html>" +
                lang.getString("ADMIN_NOTIFY_STATUS_NEW_MSG") +
                "<br><br>" +
                lang.getString("ADMIN_IP_RESTRICTION_1") + "<br>" +
                lang.getString("ADMIN_IP_RESTRICTION_2") + "</html>",
                lang.getString("ADMIN_NOTIFY_STATUS_NEW_TITLE"),
                ImageLoader.getImageIcon("images/48/general/internet.png"),
                lang.getString("OK"), "*");
        }

        /**
         * No rule checks the list entries, but this call still reports the change through
         * contentChanged with the page's current validity.
         */
        protected void listChanged() {
            notification.contentChanged(notification.checkValid());

        }
    }

    /**
     * After a save, the cached email flag is refreshed from the saved config, and checkEnabled
     * unlocks or locks the email-dependent options. checkValid is not re-run here.
     */
    public void saveComplete(Object saveObject) {
        ServerConfig config = (ServerConfig) saveObject;
        isEmailEnabled = config.emailSettingsEnabled;
        checkEnabled();
    }

}
