/*
 * A Liquid combo box editor whose text field gets a fixed pale background when created. The nested
 * UIResource subclass marks the editor as look-and-feel supplied.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidComboBoxEditor;

import java.awt.Color;

import javax.swing.JTextField;

public class SHComboBoxEditor extends LiquidComboBoxEditor
{

    private static final Color EDITOR_BACKGROUND_COLOR;

    public SHComboBoxEditor()
    {
    }

    protected JTextField createEditorComponent()
    {
        JTextField textfield = super.createEditorComponent();
        textfield.setBackground(EDITOR_BACKGROUND_COLOR);
        return textfield;
    }

    static 
    {
        EDITOR_BACKGROUND_COLOR = new Color(246, 250, 253);
    }

	public static class UIResource extends SHComboBoxEditor implements javax.swing.plaf.UIResource
	{
	}

}
