/*
 * A Swing window that lists each connected technician as a TechnicianInfoPanel stacked in a
 * vertical grid. Adding a panel grows the window by that panel's height and re-centres it;
 * removing one shrinks it the same way and hides the window when the last panel goes. UI_LOCK
 * guards the panel list both for callers and for the tasks queued with invokeLater. The close
 * button text switches between singular and plural keys, and the close box does nothing, so hiding
 * happens through actionPerformed or setVisible(false).
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.Branding;
import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.syrorio.utils.os.OSXAdapter;
import com.syrorio.utils.gui.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHStyle;
import com.syrorio.utils.ImageLoader;

/**
 * The technician presence dialog which appears on the consumer client to
 * indicate that a remote technician is controlling their computer.
 */
public class TechPresenceVisibilityDialog extends SimpleHelpLiquidLnfFrame implements ActionListener {
	private GbPanel main;

	private JButton chatButton, endSessionsButton;
	
	/**
	 * Held while reading or changing main's children, both on the caller's thread and in the
	 * queued Swing tasks.
	 */
	private Object UI_LOCK = new Object();
	
	public TechPresenceVisibilityDialog(String title, boolean showChatOption) {
		super(title);
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int W, H;
		// The width stays 500; the height starts as the button row plus 10 and changes by each
		// panel's height.
		W = 500;
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		try {
			setIconImage(Branding.getLogo32(true).getImage());
		} catch (Throwable t) { 
			t.printStackTrace();
		}

		this.chatButton = new JButton(SimpleDesktop.DEFLANG
				.getString("CHAT_CUSTOMER_TITLE"), ImageLoader
				.getImageIcon("images/16/general/chat.png"));
		this.endSessionsButton = new JButton(SimpleDesktop.DEFLANG
				.getString("CLOSE_SESSION"), ImageLoader
				.getImageIcon("images/16/general/cross.png"));

		main = new GbPanel(new Insets(3, 3, 3, 3));

		GbPanel buttonPanel = new GbPanel();
		JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 10));
		buttons.add(endSessionsButton);
		if (showChatOption)
			buttons.add(chatButton);

		buttonPanel.add(buttons, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(3, 3, 5, 5));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(main, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(panel);

		H = buttonPanel.getPreferredSize().height + 10;

		// Centres the window; on a 1920x1080 screen with H of 50, it is placed at x 710, y 515.
		setBounds(d.width / 2 - W / 2, d.height / 2 - H / 2, W, H);
	}

	/**
	 * A panel is found only when name, start time and host all match, and only the first match is
	 * removed. Every child of main must be a TechnicianInfoPanel, because the cast is unchecked.
	 */
	public void removeTechnicianInfo(String name,long startTime,String from) {
		synchronized(UI_LOCK) {
			int componentCount = main.getComponentCount();
			for(int i = 0; i<componentCount; i++) {
				final TechnicianInfoPanel infoPanel = (TechnicianInfoPanel) main.getComponent(i);
				if (infoPanel.technicianName.equals(name) && infoPanel.sessionStartTime == startTime && infoPanel.hostname.equals(from)) {
						
					// componentCount was read before removal, so 1 means the last panel is going
					// and the window is hidden.
					if(componentCount == 1)
						SwingUtilities.invokeLater(new Runnable() {public void run(){
							setVisible(false);
						}} );
						
					// The removal itself is deferred to the event thread and takes UI_LOCK again
					// there.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							synchronized(UI_LOCK) {
								main.remove(infoPanel);
								// Height shrinks by what addTechnicianInfo added: the panel's
								// preferred height, the insets, and the extra space of the
								// first panel once the last one goes.
								int heightToRemove = infoPanel.getPreferredSize().height
										+ main.getGbPanelInsets().top
										+ main.getGbPanelInsets().bottom + (componentCount == 1 ? 5 : 0);
			
								int W = getWidth();
								int H = getHeight() - heightToRemove;
			
								Dimension d = Toolkit.getDefaultToolkit()
										.getScreenSize();
								setBounds(d.width / 2 - W / 2, d.height / 2 - H / 2, W, H);
							}
						}
					});
					return;
				}
			}
		} 
		
	}

	/**
	 * Updates every panel with that name, not just the first one; avatar must be non-null because
	 * setAvatar reads its image.
	 */
	public void updateTechnicianAvatar(String name, ImageIcon avatar) {
		synchronized(UI_LOCK) {

			// update the technician avatar panel (matched by display name)
			int componentCount = main.getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				Component c = main.getComponent(i);
				if (c instanceof TechnicianInfoPanel) {
					TechnicianInfoPanel tip = (TechnicianInfoPanel) c;
					if (tip.technicianName.equals(name))
						tip.setAvatar(avatar);
				}
			}
		}
		
		// Repaints on the event thread after the lock is released.
		SwingUtilities.invokeLater(new Runnable(){ public void run() {
			repaint();
		}
		});
		
	}

	public void addTechnicianInfo(String name, long startTime,
			ImageIcon avatar, String from) {
		synchronized(UI_LOCK) {
			int componentCount = main.getComponentCount();

			// Five extra pixels for the first panel; removal takes them back when the last panel
			// goes.
			int extraSpace = 0;
			if (componentCount == 0) {
				extraSpace = 5;
			}

			// Now insert the technician panel

			TechnicianInfoPanel infoPanel = new TechnicianInfoPanel(this, name,
					startTime, avatar, from);
			// For example, a panel 70 high with top and bottom insets of 3, being the first panel,
			// adds 81 pixels.
			int additionalHeightNeeded = infoPanel.getPreferredSize().height
					+ main.getGbPanelInsets().top
					+ main.getGbPanelInsets().bottom + extraSpace;

			int W = getWidth();
			int H = getHeight() + additionalHeightNeeded;

			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds(d.width / 2 - W / 2, d.height / 2 - H / 2, W, H);

			// Each panel goes in the row below the panels already there, so rows follow insertion
			// order.
			main.add(infoPanel, 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

			main.revalidate();

			// componentCount is the count before this insert, so above 0 means at least two
			// sessions and the plural label.
			if (componentCount > 0)
				endSessionsButton.setText(SimpleDesktop.DEFLANG
						.getString("CLOSE_SESSIONS"));
			else
				endSessionsButton.setText(SimpleDesktop.DEFLANG
						.getString("CLOSE_SESSION"));
			
		}
	}

	/**
	 * The chat listener is attached even when the chat button was not shown.
	 */
	public void addActionListeners(ActionListener endSessionListener,
			ActionListener chatListener) {
		this.endSessionsButton.addActionListener(endSessionListener);
		this.chatButton.addActionListener(chatListener);
	}
	
	/**
	 * When showing, the window also comes to the front, takes focus and asks the OS to bring the
	 * app forward.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			this.toFront();
			this.requestFocus();
			OSXAdapter.requestForeground(false);
		}
	}
	
	public void actionPerformed(ActionEvent e){
		this.setVisible(false);
	}

	/**
	 * Keeps the technician name, start time and host that removeTechnicianInfo matches on.
	 */
	static class TechnicianInfoPanel extends GbPanel {
		private ImageIcon avatar;
		private long sessionStartTime;
		private String technicianName;
		private AvatarPanel avatarPanel;
		private String hostname;

		public TechnicianInfoPanel(TechPresenceVisibilityDialog dialog,
				String technicianName, long sessionStartTime,
				ImageIcon avatar, String hostname) {
			super(new Insets(3, 3, 3, 3));
			this.technicianName = technicianName;
			this.sessionStartTime = sessionStartTime;
			this.avatar = avatar;
			this.hostname = hostname;
			this.initUI();
		}

		public void setAvatar(ImageIcon avatar) {
			this.avatar = avatar;
			this.avatarPanel.setAvatarImage(avatar.getImage());
		}

		private void initUI() {
			// Falls back to a stock person icon when no avatar is given.
			if (this.avatar == null)
				this.avatar = ImageLoader
						.getImageIcon("images/48/general/person.png");

			this.avatarPanel = new AvatarPanel(52, 52, this.avatar.getImage(),
					null, null);
			this.avatarPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(SHStyle.BORDER_COLOR),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));

			String formattedStartDate = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT).format(
					new Date(this.sessionStartTime));

			// Drops the alpha byte from the hex ARGB value; for an opaque 0xFF808080, ff808080
			// becomes 808080.
			String fontColor = Integer.toHexString(
					SHStyle.EXAMPLE_TEXT_COLOR.getRGB()).substring(2);

			String text = this.technicianName
					+ " "
					+ SimpleDesktop.DEFLANG
							.getString("REMOTE_TECHNICIAN_CONNECTED_MSG_2")
					+ ".";
			JLabel connectedLabel = new JWrapLabel("<html>" 
					+ text
					+ "</html>");
			JLabel fromLabel = new JLabel("<html><font color="
					+ fontColor
					+ ">"
					+ SimpleDesktop.DEFLANG.getString("FROM")
					+ ":" + "</font> " + this.hostname);
			JLabel sinceLabel = new JLabel("<html><font color="
					+ fontColor
					+ ">"
					+ SimpleDesktop.DEFLANG.getString("SINCE")
					+ ":" + "</font> " + formattedStartDate);

			fromLabel.setFont(fromLabel.getFont().deriveFont(10f));
			sinceLabel.setFont(sinceLabel.getFont().deriveFont(10f));

			// The three labels fill rows 0 to 2 of column 1, and the avatar in column 0 spans Y+1
			// rows. The spacer goes in row 3, and its weight of 1000 takes the spare height.
			int Y = 0;

			this.add(connectedLabel, 1, Y++, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(2, 3, 2, 3));
			this.add(fromLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3));
			this.add(sinceLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(1, 3, 2, 3));

			this.add(this.avatarPanel, 0, 0, 1, Y + 1, 0, 0,
					GridBagConstraints.NORTH, GridBagConstraints.NONE);

			// just spacer that is allowed to shrink
			this.add(new JPanel(), 1, Y++, 1, 1, 1, 1000,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
	}
}
