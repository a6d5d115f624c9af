/*
 * Stand-in for the bank's portal server, which is not served: a small HTTPS server on localhost.
 * The login check takes the form's j_username and j_password, compares them with
 * stubs/portal/users.properties and sets a new X-Auth-Token cookie or answers 401; the mobile
 * page sets a new XSRF-TOKEN cookie. Its key pair comes from javax.net.ssl.keyStore.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class PortalServer {

	private static final SecureRandom random = new SecureRandom();

	public static HttpsServer start(int port) throws Exception {
		Properties users = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/portal/users.properties"))) {
			users.load(in);
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/portalserver/j_spring_security_check", exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(URLDecoder.decode(parts[0], "UTF-8"),
						parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			String password = users.getProperty(form.getOrDefault("j_username", ""));
			if (password != null && password.equals(form.get("j_password"))) {
				exchange.getResponseHeaders().add("Set-Cookie", "X-Auth-Token=" + token() + "; HttpOnly");
				reply(exchange, 200, "{}");
			} else {
				reply(exchange, 401, "");
			}
		});
		server.createContext("/portalserver/mobile", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + token());
			reply(exchange, 200, "<html><body><h1>Mobile banking</h1></body></html>");
		});
		server.start();
		return server;
	}

	private static String token() {
		return new BigInteger(128, random).toString(16);
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		System.out.println("portal: " + exchange.getRequestMethod() + " "
				+ exchange.getRequestURI() + " " + status);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
