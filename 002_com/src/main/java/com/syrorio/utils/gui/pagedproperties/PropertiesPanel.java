package com.syrorio.utils.gui.pagedproperties;

import com.syrorio.utils.FixedToolbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Each page is a CardLayout card named by its button text. The save and revert buttons being
 * enabled is the only record that the pages differ from the loaded data.
 */
public abstract class PropertiesPanel
    extends JPanel
    implements MouseListener, PageListener, ActionListener {

    /**
     * The color of the line in the darkLine border.
     */
    protected Color hoverBorderColor = new Color(0,0,170);
    /**
     * The borders below read these colours once, during field initialisation, so changing these
     * fields afterwards has no effect.
     */
    protected Color selectedBorderColor = new Color(120,120,255);
    
    /**
     * The border used to surround a button
     */
    private Border empty = new EmptyBorder(6, 6, 6, 6);
    /**
     * The border drawn around a button while the mouse is over it.
     */
    private Border darkLine = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(2, 2, 2, 2),
        BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(hoverBorderColor, 1),
        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    /**
     * The border drawn around the selected button.
     */
    private Border lightLine = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(2, 2, 2, 2),
        BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(selectedBorderColor, 1),
        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    /**
     * The JToolBar that holds each of the page's buttons.
     */

    protected JToolBar buttonPanel;
    /**
     * The size of the widest button.  This is used to make the buttons all the same size.
     */
    private Dimension buttonPanelButtonSize = null;
    
    /**
     * This rebuilds the border for the selected button. The button currently selected keeps its
     * old border until drawBorder runs for it again.
     */
    public void setSelectedBorder(Color c) {
    	lightLine = BorderFactory.createCompoundBorder(
    			BorderFactory.createEmptyBorder(2, 2, 2, 2),
    			BorderFactory.createCompoundBorder(
    			BorderFactory.createLineBorder(c, 1),
    			BorderFactory.createEmptyBorder(3, 3, 3, 3)));

    }

    /**
     * This rebuilds the hover border. It takes effect at the next mouseEntered.
     */
    public void setHoverBorder(Color c) {
    	darkLine = BorderFactory.createCompoundBorder(
    			BorderFactory.createEmptyBorder(2, 2, 2, 2),
    			BorderFactory.createCompoundBorder(
    			BorderFactory.createLineBorder(c, 1),
    			BorderFactory.createEmptyBorder(3, 3, 3, 3)));

    	}
    
    /**
     * The JPanel that holds all of our properties pages once they are added
     */
    private JPanel contentPanel;
    /**
     * The last pressed button.
     */
    private JButton selectedButton = null;

    /**
     * An ArrayList of the PropertiesPage objects.
     */
    protected ArrayList panels = new ArrayList();
    /**
     * The button which applies the values stored in the visual components.
     */
    private JButton saveButton;
    /**
     * The button that reverts the visual components to their original state.
     */
    private JButton revertButton;

    /**
     * The resource bundle holding the button labels.
     */
    private ResourceBundle lang;

    /**
     * The JPanel which holds the save and revert buttons.
     */
    private JPanel savePanel;

    /**
     * The object which holds the properties to be manipulated.
     */
    protected Object currentProperties = null;

    /**
     * Constructor that shows the save panel and wraps the pages in a scroll pane.
     */
    public PropertiesPanel(ResourceBundle l) {
        this(l, true, true);
    }

    protected void initButtonPanel(){
      // The column starts hidden. addPropertiesPage shows it only once a second page is added.
      buttonPanel = new JToolBar(JToolBar.VERTICAL);
      buttonPanel.setUI(new BasicToolBarUI());
      buttonPanel.setRollover(true);
      buttonPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
      buttonPanel.setBackground(Color.white);
      buttonPanel.setFloatable(false);
      buttonPanel.setVisible(false);

    }

    /**
     * Constructor
     */
    protected PropertiesPanel(ResourceBundle l, boolean showSavePanel, boolean createScrollPane) {
        lang = l;
        // The bundle must hold the keys APPLY and REVERT. The icon getters and loadProperties are
        // called here, before any subclass field initialisers have run.
        saveButton = new JButton(l.getString("APPLY"), getSaveIcon());
        revertButton = new JButton(l.getString("REVERT"), getRevertIcon());
        saveButton.addActionListener(this);
        revertButton.addActionListener(this);

        JToolBar bar = new FixedToolbar(JToolBar.HORIZONTAL, true);
	
        bar.add(revertButton);
	bar.add(new JToolBar.Separator(new Dimension(10,5)));
        bar.add(saveButton);
	bar.add(new JToolBar.Separator(new Dimension(10,5)));

        savePanel = new JPanel();
        savePanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
        savePanel.add(bar);
	initButtonPanel();

        contentPanel  = new JPanel();
        contentPanel.setLayout(new CardLayout());

        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        setLayout(new BorderLayout(5,5));

        add(buttonPanel, BorderLayout.WEST);
        if(createScrollPane)
            add(new JScrollPane(contentPanel), BorderLayout.CENTER);
        else
	    add(contentPanel, BorderLayout.CENTER);

        if(showSavePanel)
        add(savePanel, BorderLayout.SOUTH);


        // The buttons are disabled after loading, so any contentChanged fired while loading does
        // not leave the panel marked as changed.
        loadProperties();
        saveButton.setEnabled(false);
        revertButton.setEnabled(false);
    }


    /**
     * Add a properties page to the list to offer to a user.  These pages each remain in memory
     * until the panel is closed.
     *
     * @param text The button text to present the user.
     * @param 	icon The icon to be shown on the button.
     * @param target The actual page to add to the panel.
     */
    public void addPropertiesPage(String text, Icon icon, PropertiesPage target) {
        panels.add(target);

	// The count is taken before this page is added, so a lone page shows no button column. The
	// column appears only when the second page is added.
	if(contentPanel.getComponentCount() > 0)
	    buttonPanel.setVisible(true);


            JButton button = new JButton(text, icon);
            button.setVerticalTextPosition(JButton.BOTTOM);
            button.setHorizontalTextPosition(JButton.CENTER);
            button.setBorder(empty);
            button.setUI(new BasicButtonUI());
            button.addMouseListener(this);
            buttonPanel.add(button);

            // All buttons share the widest preferred size, height included. For example, with
            // widths 80 and then 95, both buttons become 95 wide, while a later 70-wide button is
            // stretched to 95.
            if(buttonPanelButtonSize == null ||
               button.getPreferredSize().width > buttonPanelButtonSize.width) {
                buttonPanelButtonSize = button.getPreferredSize();
                for(int i = 0; i < buttonPanel.getComponentCount(); i++) {
                    Component c = buttonPanel.getComponent(i);
                    if(c instanceof JButton) {
                        ((JButton)c).setPreferredSize(buttonPanelButtonSize);
                        ((JButton)c).setMinimumSize(buttonPanelButtonSize);
                        ((JButton)c).setMaximumSize(buttonPanelButtonSize);
                    }
                }
            }
            else {
                button.setPreferredSize(buttonPanelButtonSize);
                button.setMinimumSize(buttonPanelButtonSize);
                button.setMaximumSize(buttonPanelButtonSize);
            }

            // The card name is the button text, so labels must differ between pages. With a
            // repeated label, that name maps only to the last page added.
            contentPanel.add((Component)target, button.getText());

            // The first page added is selected, which matches the card that CardLayout shows
            // first.
            if(selectedButton == null)
                selectedButton = button;

            drawBorder(button);
            // The page is loaded from whatever loadProperties left in currentProperties, which may
            // still be null.
            target.load(currentProperties);
            saveButton.setEnabled(false);
            revertButton.setEnabled(false);


    }

    /**
     * Function that is called when the mouse is clicked on a component.  In this class
     * this function does nothing.
     *
     * @param e The mouse event
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Draw the border in the correct state for the click.  If the button is selected then it gets
     * lightLine, if not selected it is not shown.
     *
     * @param button The button to draw the border around.
     */
    private void drawBorder(JButton button) {
        // JButton equality is identity. While selectedButton is null every button gets the empty
        // border.
        if(button.equals(selectedButton))
            button.setBorder(lightLine);
        else
            button.setBorder(empty);
    }

    /**
     * Function called as the UI detects the mouse has entered a zone that has been associated
     * with the MouseEvent.
     *
     * @param e The mouse event
     */
    public void mouseEntered(MouseEvent e) {
        // The hover border replaces the selected border as well. mouseExited restores the right
        // one through drawBorder.
        if (e.getSource() instanceof JButton) {
            ((JButton) e.getSource()).setBorder(darkLine);
	     ((JButton) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * Whenever the mouse exits an area that it entered, this method restores the button's border.
     *
     * @param e The mouse event
     */
    public void mouseExited(MouseEvent e) {
        if (e.getSource() instanceof JButton) {
            drawBorder((JButton) e.getSource());
	    ((JButton) e.getSource()).setCursor(Cursor.getDefaultCursor());
	}
    }

    /**
     * When a button is pressed, this method is called. This method swaps the card layout pages.
     *
     * @param e The mouse event
     */
    public void mousePressed(MouseEvent e) {
        // selectedButton is updated before the old button is redrawn, so the old button gets the
        // empty border. The pressed button keeps the hover border until the mouse leaves it.
        JButton button = (JButton)e.getSource();
        JButton oldSelected = selectedButton;
        selectedButton = button;
        drawBorder(oldSelected);
        CardLayout contentCardLayout = (CardLayout)contentPanel.getLayout();
        contentCardLayout.show(contentPanel, button.getText());
    }

    /**
     * Button release does nothing at this time because the mousePressed method already
     * swaps to the correct card.
     * @param e The mouse event
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * This marks the panel as unchanged without reloading or saving anything.
     */
    protected void disableButtons(){
      saveButton.setEnabled(false);
      revertButton.setEnabled(false);
    }

    /**
     * Called by a PropertiesPage when its content has changed.
     */
    public void contentChanged(boolean enableSave) {
        // Save is enabled only if every page passes checkValid, and the check stops at the first
        // failure. Revert is enabled whatever the result.
        if(enableSave) {
        boolean valid = true;
        for(int i = 0; i < panels.size(); i++) {
            if(!((PropertiesPage)panels.get(i)).checkValid()) {
                valid = false;
                break;
            }
        }
        saveButton.setEnabled(valid);
        }
        else {
            saveButton.setEnabled(false);
        }
        revertButton.setEnabled(true);
    }

    /**
     * Called whenever the save or revert button is pressed.  It either saves the values in the
     * panel to the data object, or stores the object's data into the visual elements.
     */
    public void actionPerformed(ActionEvent e) {
        // Any source other than the save button is treated as revert. A page whose load throws is
        // reported, and the remaining pages are still loaded.
        if(!e.getSource().equals(saveButton)) {
            loadProperties();
            for(int i = 0; i < panels.size(); i++) {
                PropertiesPage page = (PropertiesPage)panels.get(i);
                try {
                    page.load(currentProperties);
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        else {
            saveProperties();
        }

        // After either save or revert the panel counts as unchanged.
        saveButton.setEnabled(false);
        revertButton.setEnabled(false);
    }

    protected abstract void loadProperties();

    public abstract void saveProperties();

    public abstract Icon getSaveIcon();

    public abstract Icon getRevertIcon();

   /**
     * Check to see if the UI is requiring a save or revert operation
     *
     * @return return true if either the save or revert buttons are enabled, false otherwise.
     */

    public boolean isRequiringSave(){
      // Revert is enabled after any contentChanged call, so a change counts as unsaved even when
      // the pages are invalid.
      if(saveButton.isEnabled() || revertButton.isEnabled())
        return true;
      return false;
    }
}
