package utils.swing.customlaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.birosoft.liquid.skin.SkinImageCache;
import com.syrorio.shelp.util.SimpleHelpLiquidLnf;
import com.syrorio.shelp.util.SimpleHelpLiquidLnfFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicRadioButtonUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.Test;

public class SHLookAndFeelTest
{
	@Test
	public void frameInstallsTheShDelegatesAndPaints() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame("test");
				try
				{
					assertTrue(UIManager.getLookAndFeel() instanceof SimpleHelpLiquidLnf);
					JButton left = new JButton("Left"), right = new JButton("Right");
					SegmentedButtonGroup.createSegmentedButtonGroup(left, right);
					SHButtonUI.makeButtonRed(right);
					JCheckBox check = new JCheckBox("check", true);
					JRadioButton radio = new JRadioButton("radio");
					JSlider slider = new JSlider();
					JSeparator separator = new JSeparator();
					JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JLabel("a"), new JLabel("b"));
					JTextField field = new JTextField("text");
					JComboBox combo = new JComboBox(new String[] { "one" });
					combo.setEditable(true);
					JMenuBar bar = new JMenuBar();
					frame.setJMenuBar(bar);
					JPanel panel = new JPanel(new GridLayout(0, 2));
					panel.setBorder(SHStyle.INSTANCE.getBorder());
					panel.add(left);
					panel.add(right);
					panel.add(check);
					panel.add(radio);
					panel.add(slider);
					panel.add(separator);
					panel.add(split);
					panel.add(field);
					panel.add(combo);
					frame.getContentPane().add(panel);
					frame.pack();

					assertTrue(left.getUI() instanceof SHButtonUI);
					assertTrue(check.getUI() instanceof SHCheckBoxUI);
					assertTrue(((SHCheckBoxUI) check.getUI()).getDefaultIcon() instanceof SHCheckBoxIcon);
					assertTrue(radio.getUI() instanceof SHRadioButtonUI);
					assertTrue(((BasicRadioButtonUI) radio.getUI()).getDefaultIcon() instanceof SHRadioButtonIcon);
					assertTrue(slider.getUI() instanceof SHSliderUI);
					assertTrue(separator.getUI() instanceof SHSeparatorUI);
					assertTrue(split.getUI() instanceof SHSplitPaneUI);
					assertTrue(((BasicSplitPaneUI) split.getUI()).getDivider() instanceof SHSplitPaneDivider);
					assertTrue(bar.getUI() instanceof SHMenuBarUI);
					assertTrue(field.getBorder() instanceof SHTextFieldBorder);
					assertEquals("delete-previous", field.getInputMap().get(KeyStroke.getKeyStroke("BACK_SPACE")));
					assertTrue(combo.getEditor() instanceof SHComboBoxEditor);

					BufferedImage img = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics g = img.getGraphics();
					frame.getRootPane().paint(g);
					g.dispose();
					// The selected check box's icon is painted in the skin's blue selected frame.
					Point p = SwingUtilities.convertPoint(check, check.getInsets().left + 6, check.getHeight() / 2, frame.getRootPane());
					Color c = new Color(img.getRGB(p.x, p.y));
					assertTrue(c.toString(), c.getBlue() > c.getRed() + 50);
				}
				finally
				{
					frame.dispose();
				}
			}
		});
	}

	@Test
	public void skinImagesLoadFromTheClasspathAndMissingOnesGiveThePlaceholder()
	{
		new SimpleHelpLiquidLnf();
		Image menuRadio = SHImageLoader.loadImage("images/menuradio.png");
		assertNotSame(SHImageLoader.image, menuRadio);
		assertEquals(1, menuRadio.getWidth(null));
		assertSame(SHImageLoader.image, SHImageLoader.loadImage("images/none.png"));
		SkinImageCache cache = SkinImageCache.getInstance();
		assertTrue(cache instanceof SHImageCache);
		// Bare Liquid names are redirected to the SH copies.
		assertSame(cache.getAutomaticImage("images/checkbox.png"), cache.getAutomaticImage("checkbox.png"));
		assertNotSame(SHImageLoader.image, cache.getAutomaticImage("checkbox.png"));
	}
}
