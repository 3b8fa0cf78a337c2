package com.syrorio.utils.gui.pagedproperties;

/**
 * An interface used to listen to changes on the PropertiesPage.  Each PropertiesPage
 * will have one of these set up, so the page and the parent can communicate
 * state information.
 *
 * @see PropertiesPage
 * @see PropertiesPanel
 */
public interface PageListener {
    /**
     * A function called when the content of a PropertiesPage has changed.
     * This means that the values have changed from the data originally loaded.
     */

   public void contentChanged(boolean enableSave);
}
