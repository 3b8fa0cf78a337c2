package com.syrorio.sgateway;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientController;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The gateway configure panel in a dialog over the session window (modal, shown by the
 * constructor). Continue sends the settings to the customer's machine, which installs the gateway
 * service with them; Cancel closes it.
 */
public class ServiceConfigureDialog extends JDialog implements ServiceConfigureListener
{
	ClientController controller;
	SimpleGatewayServiceConfigure panel;

	public ServiceConfigureDialog(JFrame frame, ClientController controller)
	{
		super(frame, SimpleDesktop.DEFLANG.getString("INSTALL_SIMPLEGATEWAY_SESSION"), true);
		this.controller = controller;
		panel = new SimpleGatewayServiceConfigure(new SimpleGatewayConfig(), this);
		setContentPane(panel);
		setSize(640, 560);
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	public void done()
	{
		SimpleGatewayConfig config = panel.createConfigFromSettings();
		if (config != null)
		{
			dispose();
			controller.requestSimpleGatewayInstallation(config);
		}
	}

	public void cancelled()
	{
		dispose();
	}
}
