// Stand-in for Telegram's Bot API, which can't be had here: HTTPS on 127.0.0.1:443 with the key
// store that install.sh makes (stubs/telegram.p12, the javax.net.ssl.keyStore of stubs/start).
// GET /bot<token>/sendMessage?chat_id=..&text=.. prints the chat and text and answers ok; an
// empty text gets 400.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import javax.net.ssl.SSLContext;

public class TelegramApi {

	public static void main(String[] args) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/bot", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean text = query != null && query.matches("(.*&)?text=[^&]+(&.*)?");
			String body = "{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: message text is empty\"}";
			if (text) {
				System.out.println(URLDecoder.decode(query, "UTF-8"));
				body = "{\"ok\":true}";
			}
			exchange.sendResponseHeaders(text ? 200 : 400, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
	}

}
