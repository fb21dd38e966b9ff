/*
 * Sends one text message to a Telegram chat through the Bot API sendMessage method, as a Runnable
 * so callers can start it on a new thread without waiting. The message given to the constructor
 * becomes the text query parameter, and any failure is only logged.
 */
package id.ish.sysdev.resignsap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClientBuilder;

public class TelegramChannel extends AppBase implements Runnable{
	
	private String message = null;
	   
	public TelegramChannel(String message)  {
		this.message = message;
	}
	    
	public void run() {
		try {
			String name = "Telegram Bot API";
			String host = "api.telegram.org";
			int port = 443;
			String url_path = "/bot<BOT_TOKEN>/sendMessage";
			// URIBuilder encodes the message into the query, so spaces and symbols in the alert
			// text are carried as they are.
			URI uri = new URIBuilder().setScheme("https").setHost(host).setPort(port).setPath(url_path).setParameter("chat_id", "<CHAT_ID>").setParameter("text", message).build();
			HttpClient client = HttpClientBuilder.create().build();
			HttpGet httpGet = new HttpGet(uri);
			// the full URI carries the bot token, so only the host is logged
			logger.info("Request " + name + " " + host);
			// The reply status is not checked, so only exceptions reach the log.
			HttpResponse response = client.execute(httpGet);
			BufferedReader apiResult = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			HttpClientUtils.closeQuietly(client);
		} catch (Exception e) {
			logger.fatal(e.getMessage());
		}
	}

}
