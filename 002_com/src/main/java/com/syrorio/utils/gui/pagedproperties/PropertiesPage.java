package com.syrorio.utils.gui.pagedproperties;

import javax.swing.JPanel;

/**
 *
 * An abstract implementation of a JPanel which can hold properties to be set
 * by a user.  It must implement routines which can load and save properties.
 *
 * @see PropertiesPanel
 * @see PageListener
 */
public abstract class PropertiesPage extends JPanel {

    /**
     * The object which is "listening" to changes in the Panel.
     */
    protected PageListener listener;

    /**
     * Called to save the changes in the parent panel to the data object.
     *
     * @param o The object that will store the properties.
     */
    public abstract void save(Object o);

    /**
     * Called to load the properties from the data object into the panel.
     *
     * @param o The object that will populate the properties.
     */
    public abstract void load(Object o);

    /**
     * Takes the properties and runs against any data requirements to ensure that the data is complete
     * and can be stored.  For instance null strings etc.
     *
     * @return true if the data stored in the UI is complete and valid. False if not.
     */
    public abstract boolean checkValid();




    /**
     * Constructor
     *
     * @param listener The object "listening" to this panel.
     */
    public PropertiesPage(PageListener listener) {
        // The listener must not be null, because contentChanged calls it without a check.
        this.listener = listener;
    }

    /**
     * Function used by the implementing class to notify the "Listener" that its data has changed.
     * Must be called by the PropertiesPage that has had a property changed.
     */

    protected void contentChanged(boolean enableSave) {
        // PropertiesPanel runs checkValid on every page when enableSave is true. It enables revert
        // whether or not enableSave is set.
        listener.contentChanged(enableSave);
    }


    /**
     * Called once the data has been saved.  Does nothing by default.
     */
    public void saveComplete(Object o) {
    }



}
