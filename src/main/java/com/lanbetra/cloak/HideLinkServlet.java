/*
 * Serves an HTML frameset page whose single visible frame loads a configured target address, while
 * the browser keeps showing the servlet's own URL. GET requests are handed to doPost, so both
 * methods produce the same page. The page title and target come from servlet init parameters, with
 * built-in defaults when either is absent. init stores the servlet context that lookupFile needs
 * to resolve relative names.
 */
package com.lanbetra.cloak;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class HideLinkServlet extends HttpServlet {

	private static final String LINK = "link";
	private static final String TITLE = "title";

	/**
	 * Both fields are filled in by init, so they hold their initial values until the container
	 * calls it.
	 */
	private ServletContext context = null;
	private String separator = "/";
	private static final String DEF_TITLE = "Link";
	private static final String DEF_LINK = "http://www.vendor.example";
	private static final String VERSION = "ver. 1.1";
	private static final String CPR = "&copy; <a href=\"mailto:info@vendor.example\">Vendor</a> ";

	/**
	 * Initialize the State.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext();
		separator = System.getProperty("file.separator");
	}

	/**
	 * Process the HTTP <code>GET</code> request.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Delegating keeps GET and POST responses identical.
		doPost(request, response);
	}

	/**
	 * Process the HTTP <code>POST</code> request.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String location = null;
		String slave = "";
		String link;
		// A null init parameter means it was not configured, so the default is used instead.
		if ((link = getInitParameter(LINK)) == null)
			link = DEF_LINK;
		String title;
		if ((title = getInitParameter(TITLE)) == null)
			title = DEF_TITLE;
		String rURL = HttpUtils.getRequestURL(request).toString(), queryString, qLink;

		int qx;
		// The slave prefix is set only when '?' appears after the first character; otherwise it
		// stays empty.
		if ((qx = rURL.indexOf("?")) > 0)
			slave = rURL.substring(0, qx);

		// With no query string, qLink is empty rather than null.
		if ((queryString = request.getQueryString()) == null)
			qLink = "";
		else
			qLink = decode(queryString);

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// The rows value "100%,*" gives the first frame the full height and leaves the second
		// frame none. Title and link are placed into the markup as given.
		out
				.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\""
						+

						"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">"
						+

						"<head><meta http-equiv=\"Content-Type\"" +

						"content=\"text/html; charset=iso-8859-1\" />" +

						"<title>" + title + "</title>" +
						"<META name=\"robots\" content=\"noindex,nofollow\">" +
						"</head><frameset rows=\"100%,*\" border=\"0\">" +

						"<frame src=\"" + link + "\" frameborder=\"0\" />" +

						"<frame frameborder=\"0\" noresize />" +

						"</frameset>\n" + "<!-- " + CPR + " " + VERSION
						+ " -->" + "</html>");
		out.flush();
		out.close();
	}

	/*
	 * Returns the text following the given parameter name in the query,
	 * up to the next '&'.
	 */
	private String getFromQuery(String q, String parameter) {
		if (q == null)
			return "";
		int x = q.indexOf(parameter);
		if (x < 0)
			return "";
		// The first match of the parameter text anywhere in the query is used. For example, q
		// "a=1&link=x&b=2" with parameter "link=" gives "x&b=2" here, then "x".
		String rq = q.substring(x + parameter.length());
		if ((x = rq.indexOf("&")) < 0)
			return rq;
		return rq.substring(0, x);
	}

	/**
	 * Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "A HideLink servlet (c) Vendor  mailto: info@vendor.example";
	}

	/*
	 * URL Decoder
	 */
	private String decode(String s) {
		// Turns '+' into a space and "%xx" into the character with that hex value; for example
		// "%41" gives 4*16+1 = 65, which is 'A'. Other characters are copied unchanged.
		StringBuffer sbuf = new StringBuffer(0);
		int l = s.length();
		int ch;
		for (int i = 0; i < l; i++) {
			switch (ch = s.charAt(i)) {
			case '+':
				sbuf.append(' ');
				break;
			case '%':
				ch = 0;
				// At most two hex digits are read, and reading stops early at the end of the
				// string.
				for (int j = 0; j < 2 && i + 1 < l; j++) {
					ch *= 16;
					char c = s.charAt(++i);
					if (c >= '0' && c <= '9') {
						ch += c - '0';
					} else if ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
						switch (c) {
						case 'A':
						case 'a':
							ch += 10;
							break;
						case 'B':
						case 'b':
							ch += 11;
							break;
						case 'C':
						case 'c':
							ch += 12;
							break;
						case 'D':
						case 'd':
							ch += 13;
							break;
						case 'E':
						case 'e':
							ch += 14;
							break;
						case 'F':
						case 'f':
							ch += 15;
							break;
						}
					} else
						break;

				}
				sbuf.append((char) ch);
				break;
			default:
				sbuf.append((char) ch);
				break;
			}
		}
		return sbuf.toString();
	}

	/**
	 * Absolute names are returned as they are. Relative names resolve against the web
	 * application's real root path, which needs the context that init stores.
	 */
	private File lookupFile(String name) {
		File target = new File(name);
		if (target.isAbsolute())
			return target;
		return new File(context.getRealPath("/"), name);
	}
}
