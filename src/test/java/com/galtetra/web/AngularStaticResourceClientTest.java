/*
 * Runs a Jetty server on a free port that serves the web application merged with a few temporary
 * files, then fetches paths over HTTP and checks the status, content type and body. The server is
 * static: it starts once before all tests and stops after them, and each test relies on it
 * running. After the body is read, openFiles counts this process's open descriptors on the served
 * file to show that none stays open.
 */
package com.galtetra.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the web application from src/main/webapp at context path /app, as a container does
 * through web.xml, with a few files of the test's own beside it under /static/.
 */
public class AngularStaticResourceClientTest {

	/**
	 * As a class rule, JUnit creates the folder before start runs and deletes it after stop.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		File scripts = new File(folder.getRoot(), "static/scripts");
		scripts.mkdirs();
		Files.write(new File(scripts, "main.min.js").toPath(), "let a = 1;".getBytes("UTF-8"));
		Files.write(new File(scripts, "notes.txt").toPath(), "notes".getBytes("UTF-8"));
		WebAppContext context = new WebAppContext();
		context.setContextPath("/app");
		// The temporary root comes first, so a path found in both roots is served from it; the
		// relative path needs the project root as working directory.
		context.setBaseResource(new ResourceCollection(new String[] {folder.getRoot().getPath(), "src/main/webapp"}));
		// Port 0 lets the system pick a free port, which get reads back from the first connector.
		server = new Server(0);
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private HttpURLConnection get(String path) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Calling getResponseCode sends the request, so callers get a connection already checked
		// for status 200.
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static int openFiles(String name) {
		int count = 0;
		// Each entry links to what one descriptor refers to; toRealPath throws for sockets or
		// pipes, which are skipped.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			try {
				// Path.endsWith compares whole name elements, so "main.min.js" matches that file
				// but not "xmain.min.js".
				if (descriptor.toPath().toRealPath().endsWith(name)) {
					count++;
				}
			} catch (IOException notAFile) {
			}
		}
		return count;
	}

	@Test
	public void servesStaticFileWithTheTypeOfItsLastExtension() throws Exception {
		HttpURLConnection connection = get("/app/scripts/main.min.js");
		assertEquals("text/javascript", connection.getContentType());
		assertArrayEquals("let a = 1;".getBytes("UTF-8"), IOUtils.toByteArray(connection.getInputStream()));
		// Checked after the whole body is read, zero means the server released the file once it
		// was sent.
		assertEquals(0, openFiles("main.min.js"));

		connection = get("/app/scripts/notes.txt");
		assertNull(connection.getContentType());
		assertArrayEquals("notes".getBytes("UTF-8"), IOUtils.toByteArray(connection.getInputStream()));
	}

	@Test
	public void answersRouteWithIndexPageBasedOnContextPath() throws Exception {
		HttpURLConnection connection = get("/app/orders/42");
		// Splitting at ";" drops a parameter such as charset, so only the media type is compared.
		assertEquals("text/html", connection.getContentType().split(";")[0]);
		String index = new String(Files.readAllBytes(new File("src/main/webapp/static/index.html").toPath()), "UTF-8");
		// The expected body is the index page on disk with its base href moved from "/" to
		// "/app/", the context path set in start.
		assertEquals(index.replace("<base href=\"/\">", "<base href=\"/app/\">"), IOUtils.toString(connection.getInputStream(), "UTF-8"));
		assertEquals(0, openFiles("index.html"));
	}
}
