package id.ish.sysdev.resignsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs CRResign on the installed config's database, with fake APIs on 127.0.0.1:80 and :443.
 */
public class CRResignTest {

	static final List<String> sent = new CopyOnWriteArrayList<String>();
	static final BlockingQueue<String> alerts = new LinkedBlockingQueue<String>();
	/**
	 * Ids that the API handler answers with status 500 or drops without a response; null disables
	 * both.
	 */
	static String failing, dropping;
	static final StringWriter log = new StringWriter();

	@BeforeClass
	public static void startPeers() throws Exception {
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		api.createContext(AppBase.config.getString("path.api.gojobsresign"), exchange -> {
			// The query is expected as "id=N", so cutting three characters leaves N; "id=12" gives
			// "12".
			String id = exchange.getRequestURI().getQuery().substring(3);
			sent.add(id);
			if (id.equals(dropping)) {
				// Closing without headers makes the client see a broken call, which the retry test
				// counts.
				exchange.close();
				return;
			}
			// Only the first request since reset gets OK; later ones get NOK with message "done",
			// so one run logs both branches.
			String body = sent.size() == 1 ? "{\"status\":\"OK\"}" : "{\"status\":\"NOK\",\"message\":\"done\"}";
			exchange.sendResponseHeaders(id.equals(failing) ? 500 : 200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		api.start();
		HttpsServer telegram = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		telegram.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		telegram.createContext("/", exchange -> {
			// The raw query is decoded so alerted can match plain text after the chat_id prefix.
			alerts.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		telegram.start();
		// Added once for the class; reset empties the buffer so each test sees only its own log
		// lines.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	@Before
	public void reset() {
		sent.clear();
		alerts.clear();
		failing = dropping = null;
		AppBase.config.setProperty("app.enable", true);
		AppBase.config.setProperty("set.sleep", 60000);
		AppBase.config.setProperty("set.throughput", 10);
		log.getBuffer().setLength(0);
	}

	/** Stores rows as id, status, resign date in days from now. */
	void rows(int... rows) throws Exception {
		try (Connection db = DriverManager.getConnection(AppBase.config.getString("server.dbrecruitment.url"))) {
			db.createStatement().execute("DELETE FROM recruitment.chagerequestresign");
			// A negative day count puts resigndate in the past, so -1 makes a row already due and
			// 1 one day ahead.
			PreparedStatement insert = db.prepareStatement("INSERT INTO recruitment.chagerequestresign (id, status, resigndate) VALUES (?, ?, now() + ? * interval '1 day')");
			// Arguments are read in triples; a trailing partial triple would throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < rows.length; i += 3) {
				insert.setInt(1, rows[i]);
				insert.setInt(2, rows[i + 1]);
				insert.setInt(3, rows[i + 2]);
				insert.execute();
			}
		}
	}

	/** Runs a cycle until the fake API has the given number of requests, then stops the loop. */
	void cycle(int requests) throws Exception {
		Thread worker = new Thread(new CRResign());
		worker.start();
		// Waits at most 50 × 100 ms = 5 s before stopping the worker anyway.
		for (int i = 0; i < 50 && sent.size() < requests; i++) {
			Thread.sleep(100);
		}
		worker.interrupt();
		worker.join(10000);
	}

	/** Whether an alert with this text comes; alerts of stopped loops may come first. */
	boolean alerted(String text) throws Exception {
		// Each poll waits up to 10 s, so a missing alert costs 10 s after the last one received.
		for (String alert; (alert = alerts.poll(10, TimeUnit.SECONDS)) != null;) {
			if (alert.startsWith("chat_id=<CHAT_ID>&text=" + text)) {
				return true;
			}
		}
		return false;
	}

	/** Connections to port 80 whose client end is still open. */
	long openCalls() throws Exception {
		// 0050 is port 80 in hex and state 01 is ESTABLISHED, so this counts connections whose
		// remote port is 80 and still open.
		return Files.readAllLines(Paths.get("/proc/net/tcp6")).stream().filter(line -> line.matches(".*:0050 01 .*")).count();
	}

	@Test
	public void sendsDueRowsWithStatus7Or8UpToThroughput() throws Exception {
		AppBase.config.setProperty("set.throughput", 3);
		// Ids 1–4 are due with status 7 or 8; id 5 has status 5 and id 6 is due tomorrow, so with
		// throughput 3 exactly three of ids 1–4 are expected.
		rows(1, 7, -1, 2, 8, -1, 3, 7, -1, 4, 8, -1, 5, 5, -1, 6, 7, 1);
		cycle(3);
		assertEquals(3, sent.size());
		assertEquals(3, sent.stream().distinct().count());
		assertTrue(Arrays.asList("1", "2", "3", "4").containsAll(sent));
		assertTrue(log.toString().contains("Return API OK"));
		assertTrue(log.toString().contains("Response Message done"));
		assertEquals(0, openCalls());
	}

	@Test
	public void sendsNothingWhenDisabled() throws Exception {
		AppBase.config.setProperty("app.enable", false);
		AppBase.config.setProperty("set.sleep", 100);
		rows(1, 7, -1);
		cycle(1);
		assertEquals(0, sent.size());
	}

	@Test
	public void alertsOnHttpErrorAndGoesOn() throws Exception {
		failing = "1";
		rows(1, 7, -1, 2, 8, -1);
		cycle(2);
		assertTrue(log.toString().contains("GoJobs Resign HTTP Status of response: 500"));
		assertTrue(alerted("Problem GoJobs Resign HTTP Status of response: 500"));
		assertEquals(2, sent.size());
	}

	@Test
	public void alertsAndStopsWhenLoopFails() throws Exception {
		String url = AppBase.config.getString("server.dbrecruitment.url");
		// Port 1 refuses connections, so the loop fails and run returns on this thread without
		// interrupt.
		AppBase.config.setProperty("server.dbrecruitment.url", "jdbc:postgresql://localhost:1/none");
		try {
			new CRResign().run();
		} finally {
			AppBase.config.setProperty("server.dbrecruitment.url", url);
		}
		assertTrue(alerted("Problem GoJobs Hiring "));
	}

	@Test
	public void retriesDroppedRequestSetTimes() throws Exception {
		dropping = "1";
		rows(1, 7, -1, 2, 8, -1);
		// Three attempts for dropped id 1 plus one for id 2 make the four requests awaited.
		cycle(4);
		assertEquals(3, Collections.frequency(sent, "1"));
		assertEquals(1, Collections.frequency(sent, "2"));
	}

}
