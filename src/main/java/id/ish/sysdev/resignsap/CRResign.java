/*
 * Polls the recruitment database in an endless loop and, for each due row of chagerequestresign,
 * calls an HTTP API with the row id and logs the JSON reply. Each pass reads app.enable, opens a
 * connection, fetches at most set.throughput ids, sends one GET per id with retryHandler deciding
 * retries, closes the connection and sleeps set.sleep milliseconds. A failure on one id is logged
 * and the batch goes on; a failure outside the per-id block ends the loop and run, after a
 * Telegram alert on a new thread.
 */
package id.ish.sysdev.resignsap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class CRResign extends AppBase implements Runnable{
	
	/**
	 * Null between passes: opened at the start of an enabled pass, then closed and reset at its
	 * end, so each pass gets a fresh connection.
	 */
	private Connection con = null;

	public void run() {
		try {
			// Re-reading app.enable on every pass lets the work be paused from the properties
			// without ending the thread; a disabled pass only sleeps.
			while (true) {
				//CHECK APP STATUS
				if (config.getBoolean("app.enable")) {
					
					//CHECK CONNECTION
					if(con == null) {
						con = DriverManager.getConnection(config.getString("server.dbrecruitment.url"));
					}
					// The LIMIT caps one pass: with set.throughput 50, at most 50 ids are sent and
					// the rest wait for later passes; rows are chosen only by date and status, so
					// an id still in those states is chosen again on the next pass.
					String sqlGetresign = "SELECT id FROM recruitment.chagerequestresign WHERE resigndate <= now() AND (status = 8 OR status = 7) LIMIT "+config.getInt("set.throughput");
					ResultSet rsGetresign = con.createStatement().executeQuery(sqlGetresign);
					int fetchCount = 0;
					String host = config.getString("host.api.gojobsresign");
					// Scheme and port are fixed; only host and path come from the config.
					int port = 80;
					String url_path = config.getString("path.api.gojobsresign");
					while (rsGetresign.next()) {
						CloseableHttpClient client = null;
						try {
							URI uri = new URIBuilder().setScheme("http").setHost(host).setPort(port).setPath(url_path)
									.setParameter("id", rsGetresign.getString("id")).build();
							// set.connection.timeout is in seconds: 10 gives 10000 ms for
							// connecting, for getting a connection from the pool and for waiting
							// on socket data.
							int timeout = config.getInt("set.connection.timeout"); 
							RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout * 1000)
									.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000)
									.build();
							// A new client is built for each id and closed in finally, so no
							// connection is reused between calls.
							client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
									.setRetryHandler(retryHandler()).build();
							HttpGet request = new HttpGet(uri);
							logger.info("Processed Resign " + rsGetresign.getString("id") + " " + uri);

							// response from api
							HttpResponse response = client.execute(request);
				            StatusLine statusLine = response.getStatusLine();
				            // Only a 200 reply is parsed; any other status is logged and alerted,
				            // and the id is not sent again in this pass.
				            if (statusLine.getStatusCode() == HttpStatus.SC_OK ) {
								// read response from api
								BufferedReader apiResult = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
								String line = "";
								// Only the first line of the body is read, so the JSON reply must
								// fit on one line.
								line = apiResult.readLine();
								logger.info("GoJobs Resign API Response " + line);
								
								// read json object from apiResult
								JSONObject jsonObject = new JSONObject(line);
								// getString throws when status is missing, which lands in the
								// catch below; a status other than OK or NOK is logged only
								// through the raw line above.
								String jsonStatus = jsonObject.getString("status");
								String jsonMessage = jsonObject.optString("message");
								if (jsonStatus.equals("OK")) {
									logger.info("Return API OK " + line);
									logger.info("Response " + jsonStatus + "|" + jsonMessage);
								}
								else if (jsonStatus.equals("NOK")) {
									logger.info("Return API NOK " + line);
									logger.info("Response " + jsonStatus);
									logger.info("Response Message " + jsonMessage);
								}
				            }
				            else {
				            	logger.fatal("GoJobs Resign HTTP Status of response: " + response.getStatusLine().getStatusCode());
				            	// The alert runs on its own thread so the loop does not wait for
				            	// Telegram.
				            	new Thread(new TelegramChannel("Problem GoJobs Resign HTTP Status of response: " + response.getStatusLine().getStatusCode())).start();
				            }
						} catch (Exception e) {
							// Catching per id keeps one failing row from stopping the rest of the
							// batch.
							logger.fatal(e.getMessage());
						} finally {
							HttpClientUtils.closeQuietly(client);
						}
						fetchCount++;
					}
					// Reached only when every row has been handled; an exception from the query or
					// the ResultSet jumps to the outer catch instead.
					con.close();
					con = null;
				}
				// set.sleep goes to Thread.sleep as milliseconds and applies whether or not the
				// app is enabled.
				Thread.sleep(config.getInt("set.sleep"));
			}
		} catch (Exception e) {
			// Anything caught here has left the while loop, so run returns and this thread stops
			// polling.
			logger.fatal(e.getMessage());
			new Thread(new TelegramChannel("Problem GoJobs Hiring " + e.getMessage())).start();
		}

	}
	
	/**
	 * HttpClient calls this after a failed attempt, with executionCount as the number of attempts
	 * made so far; returning true sends the request again.
	 */
	private static HttpRequestRetryHandler retryHandler() {
		return (exception, executionCount, context) -> {
			logger.info("Try request to GoJobs Resign API: " + executionCount);
			
			Connection conreport = null;
			if (conreport != null) {
				try {
					conreport.close();
				} catch (Exception e) {

				}
			}
			// Do not retry if over max retry count
			if (executionCount >= config.getInt("set.retry.connect")) {
				// With set.retry.connect 3, attempts 1 and 2 may retry and attempt 3 does not,
				// giving at most three tries.
				return false;
			}
			// Timeout
			if (exception instanceof InterruptedIOException) {
				// Connect and socket timeouts are InterruptedIOExceptions, so a slow API is not
				// retried.
				return false;
			}
			// Unknown host
			if (exception instanceof UnknownHostException) {
				return false;
			}
			// SSL handshake exception
			if (exception instanceof SSLException) {
				return false;
			}
			HttpClientContext clientContext = HttpClientContext.adapt(context);
			HttpRequest request = clientContext.getRequest();
			// HttpGet carries no entity, so requests sent from run always count as idempotent and
			// get retried here.
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				// Retry if the request is considered idempotent
				return true;
			}
			return false;
		};
	}

}
