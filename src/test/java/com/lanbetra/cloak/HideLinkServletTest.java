/*
 * Starts an embedded Jetty server on a free port for each test, fetches pages over HTTP, and
 * checks that each response is a robots-blocking frameset page framing an expected link under an
 * expected title. One test serves the webapp directory, so its defaults must hold for GET, POST
 * and malformed queries; the other mounts HideLinkServlet directly with init parameters. The
 * @After stop relies on start having set server.
 */
package com.lanbetra.cloak;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

public class HideLinkServletTest {

	private Server server;

	private String start(Handler handler) throws Exception {
		// Port 0 lets the OS pick a free port, which is read back from the first connector to
		// build the base URL.
		server = new Server(0);
		server.setHandler(handler);
		server.start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private String fetch(String url, String method) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		InputStream in = c.getInputStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole body as
		// one token, and ISO-8859-1 maps each byte to one char.
		String page = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
		in.close();
		return page;
	}

	private void assertPage(String page, String link, String title) {
		assertTrue(page, page.contains("<title>" + title + "</title>"));
		assertTrue(page, page.contains("<META name=\"robots\" content=\"noindex,nofollow\">"));
		assertTrue(page, page.contains("<frame src=\"" + link + "\" frameborder=\"0\" />"
				+ "<frame frameborder=\"0\" noresize /></frameset>"));
		assertTrue(page, page.contains("ver. 1.1 --></html>"));
	}

	@Test
	public void webAppServesDefaultPageOnGetAndPost() throws Exception {
		String base = start(new WebAppContext("src/main/webapp", "/"));
		assertPage(fetch(base + "/any/path?a%41+b&c=%2f", "GET"), "http://www.vendor.example", "Link");
		// "%4" is a truncated percent escape, and the default page must still come back.
		assertPage(fetch(base + "/cut?a%4", "GET"), "http://www.vendor.example", "Link");
		assertPage(fetch(base + "/", "POST"), "http://www.vendor.example", "Link");
	}

	@Test
	public void initParametersReplaceLinkAndTitle() throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(HideLinkServlet.class, "/*");
		holder.setInitParameter("link", "http://localhost:9/shown");
		holder.setInitParameter("title", "My Page");
		assertPage(fetch(start(context) + "/x", "GET"), "http://localhost:9/shown", "My Page");
	}
}
