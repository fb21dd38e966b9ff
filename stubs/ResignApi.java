// Stand-in for the GoJobs resign API, which can't be had here: HTTP on 127.0.0.1:80, serving
// path.api.gojobsresign of the installed config. GET ?id=N answers OK for an id not resigned yet
// and remembers it, NOK for one already resigned or a missing id; other paths get 404.
// Run from the repository: java stubs/ResignApi.java
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ResignApi {

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		config.load(new FileReader("/var/www/html/rekrut/app/commands/resignsap/config/config.properties"));
		String path = config.getProperty("path.api.gojobsresign");
		Set<String> resigned = new HashSet<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String id = query != null && query.matches("id=\\d+") ? query.substring(3) : "";
			String body;
			int status = 200;
			if (!exchange.getRequestURI().getPath().equals(path)) {
				status = 404;
				body = "{\"status\":\"NOK\",\"message\":\"not found\"}";
			} else if (id.isEmpty()) {
				body = "{\"status\":\"NOK\",\"message\":\"id is missing\"}";
			} else if (resigned.add(id)) {
				body = "{\"status\":\"OK\",\"message\":\"resigned " + id + "\"}";
			} else {
				body = "{\"status\":\"NOK\",\"message\":\"" + id + " is already resigned\"}";
			}
			System.out.println(exchange.getRequestURI() + " " + status + " " + body);
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
	}

}
