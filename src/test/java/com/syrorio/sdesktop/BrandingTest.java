package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class BrandingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverLogosAreCachedAndMissingOrBrokenOnesFallBackToStock() throws Exception
	{
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		final byte[][] bodies = { png.toByteArray(), "<html>not here</html>".getBytes() };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/branding/", exchange -> {
			boolean logo32 = exchange.getRequestURI().getPath().endsWith("/logo32.png");
			byte[] body = bodies[logo32 ? 0 : 1];
			exchange.sendResponseHeaders(logo32 ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try
		{
			Branding b = new Branding();
			b.loadBrandingFromServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertEquals(16, Branding.getLogo32(true).getIconWidth());
			assertEquals(32, Branding.getLogo32(false).getIconWidth());
			assertEquals(256, b.appletSplashLogo.getWidth(null));

			// the cached copy brands the next run; one that is no image does not
			bodies[0] = bodies[1];
			new Branding().loadFromCacheDir();
			assertEquals(16, Branding.getLogo32(true).getIconWidth());
			b.loadBrandingFromServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertEquals(32, Branding.getLogo32(true).getIconWidth());
		}
		finally
		{
			server.stop(0);
			System.setProperty("user.home", home);
		}
	}
}
