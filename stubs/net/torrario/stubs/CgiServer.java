/*
 * Stand-in for the download server, which can't be had here: its get.cgi and the files under it.
 * It serves the files of one folder on a free port of the loopback address, and points the JVM's
 * http.proxyHost and http.proxyPort at itself, so that the app's own URLs reach it unchanged as
 * the absolute-URI requests of a proxied connection.
 *   POST .../get.cgi  mode=listbuy                 a line "local,server,size" for each file
 *   POST .../get.cgi  mode=get&file=NAME&offset=N  the bytes of NAME from N to its end
 *   GET  .../NAME                                  the file NAME
 * Anything else, or a file it doesn't have, is answered 404. With chunked set, answers come in
 * chunks, with no length.
 */
package net.torrario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CgiServer {
	/** What it was asked, a line each: method, URI and body. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile boolean chunked;
	private final File folder;
	private final HttpServer server;

	public CgiServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		byte[] data = null;
		if (!exchange.getRequestURI().getPath().endsWith("/get.cgi")) {
			data = read(exchange.getRequestURI().getPath(), 0);
		} else if ("listbuy".equals(form.get("mode"))) {
			data = list();
		} else if ("get".equals(form.get("mode")) && form.containsKey("file")) {
			data = read(form.get("file"), Long.parseLong(form.getOrDefault("offset", "0")));
		}
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, chunked ? 0 : data.length == 0 ? -1 : data.length);
			exchange.getResponseBody().write(data);
		}
		exchange.close();
	}

	private byte[] list() {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		StringBuilder list = new StringBuilder();
		for (File file : files) {
			list.append(file.getName()).append(',').append(file.getName()).append(',')
					.append(file.length()).append('\n');
		}
		return list.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The bytes of the file named by the last part of name, from offset on; null when it has none. */
	private byte[] read(String name, long offset) throws IOException {
		File file = new File(folder, new File(name).getName());
		if (!file.isFile()) {
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] data = new byte[(int) Math.max(0, in.length() - offset)];
			in.seek(Math.min(offset, in.length()));
			in.readFully(data);
			return data;
		}
	}
}
