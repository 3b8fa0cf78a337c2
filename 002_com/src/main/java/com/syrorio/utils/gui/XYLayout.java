/*
 * Places components at absolute rectangles stored in a map keyed by component, with the rectangles
 * coming from the add-time name string or from setComponentRect. Minimum and preferred size are
 * both the fixed layout_size, and layoutContainer applies only the rectangles that are present.
 */
package com.syrorio.utils.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * XYLayout lays out a container using the XY layout paradigm.
 */
public class XYLayout implements LayoutManager {
    /**
     * Maps each component to its bounds Rectangle.
     */
    HashMap components = new HashMap();

    /**
     * The current Dimension of the layout
     */
    Dimension layout_size;

    /**
     * Creates a layout with the given size.
     */
    public XYLayout(Dimension dim) {
        // The given Dimension object is kept and later returned as both the minimum and the
        // preferred size.
        layout_size = dim;
    }


    public void setSize(Dimension dim) {
        layout_size = dim;
    }


    public void setComponentRect(Component comp, Rectangle r) {
        // Replaces any rectangle already stored for comp, including one parsed from its add-time
        // name.
        components.put(comp,r);
    }


    /**
     * @param name A String with the form "x,y,w,h" or "x,y"
     */
    public void addLayoutComponent(String name, Component comp) {
        Rectangle r = new Rectangle();

        String s = null;
        int oldi=0;
        // "10,20" gives x=10 and y=20, with the size taken from the preferred size at that moment.
        // "10,20,30,40" gives x=10, y=20, width 30 and height 40. A name with no comma, or with
        // exactly three numbers, makes substring throw StringIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException.
        int i=name.indexOf(",");
        s = name.substring(oldi,i);
        r.x = Integer.parseInt(s);
        oldi = i+1;
        i = name.indexOf(",",oldi);
        if (i==-1) {
            s = name.substring(oldi,name.length());
            r.y = Integer.parseInt(s);
            // The preferred size is read only once, here, so later changes to it do not move or
            // resize the component.
            Dimension d = comp.getPreferredSize();
            r.width = d.width;
            r.height = d.height;
            components.put(comp,r);
            return;
        }

        s = name.substring(oldi,i);
        r.y = Integer.parseInt(s);

        oldi = i+1;
        i = name.indexOf(",",oldi);
        s = name.substring(oldi,i);
        r.width = Integer.parseInt(s);

        s = name.substring(i+1,name.length());
        r.height = Integer.parseInt(s);
        components.put(comp,r);
    }


    public void removeLayoutComponent(Component comp) {
        // The entry is set to null rather than removed, which layoutContainer treats the same as
        // having no rectangle.
        components.put(comp,null);
    }


    public Dimension minimumLayoutSize(Container target) {
        return layout_size;
    }


    public Dimension preferredLayoutSize(Container target) {
        return layout_size;
    }


    public void layoutContainer(Container target) {
        Component[] elems = target.getComponents();
        for (int i=0; i<elems.length; i++) {
            Rectangle curr_bounds = (Rectangle)components.get(elems[i]);
            // Components without a stored rectangle keep whatever bounds they already had.
            if (curr_bounds!=null)
                elems[i].setBounds(curr_bounds.x, curr_bounds.y,
   	                               curr_bounds.width,curr_bounds.height);
        }
    }

}
