/*
 * Stand-in for the license server, not the real one: it refuses every request. It listens on
 * 127.0.0.1 at the port given as its argument and takes requests for any path, also in the proxy
 * form that the plug-in sends when -Dhttp.proxyHost/-Dhttp.proxyPort point at it. .../verify
 * answers 404; .../request answers 401 when no EMAIL was sent, else 404. It prints the parameters
 * of each request it gets.
 * Run: java stubs/LicenseServerStandIn.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseServerStandIn {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", LicenseServerStandIn::handle);
		server.start();
		System.out.println("License server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		int status = path.endsWith("/request") && !params.containsKey("EMAIL") ? 401 : 404;
		StringBuilder out = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
		params.forEach((name, value) -> out.append("  ").append(name).append('=').append(value).append('\n'));
		out.append("-> ").append(status);
		System.out.println(out);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
