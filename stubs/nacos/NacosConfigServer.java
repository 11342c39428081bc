// Stand-in for a Nacos server: answers the two HTTP calls that nacos-client 1.4 makes to publish
// (POST) and to read (GET) a configuration at /nacos/v1/cs/configs, keeping them in memory.
// Start it by hand as the README says (port 8848 by default).
package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.util.StreamUtils;

public class NacosConfigServer {

	private final Map<String, String> configs = new ConcurrentHashMap<>();
	private final HttpServer server;

	public NacosConfigServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/nacos/v1/cs/configs", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// the parameters come in the query (GET) or as a form (POST)
	private void handle(HttpExchange exchange) throws IOException {
		String form = exchange.getRequestURI().getRawQuery() + "&"
				+ StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		// Tenant is ignored, unlike Nacos, which keeps configs apart per namespace.
		String key = params.get("dataId") + "+" + params.get("group");
		String answer = "true";
		if ("POST".equals(exchange.getRequestMethod())) {
			configs.put(key, params.get("content"));
		} else {
			// Every non-POST method reads here, while Nacos deletes on DELETE.
			answer = configs.get(key);
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new NacosConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
	}
}
