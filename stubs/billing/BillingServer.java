// Stand-in for the billing server and the connectivity probe host: a plain HTTP server on
// 127.0.0.1 that the app's HttpURLConnection traffic reaches through the JVM's http.proxyHost /
// http.proxyPort. It keeps the billings and results it is sent in memory, serves the default
// payment data from src/main/assets, and answers every payment unpaid unless a test
// calls markPaid. One line per request goes to System.out.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BillingServer {
	private static final String DATA_DIR = "src/main/assets/";
	private static HttpServer server;
	private static ServerSocket front;
	private static final List<JSONObject> billings = new ArrayList<JSONObject>();
	private static final List<JSONObject> results = new ArrayList<JSONObject>();
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> disabledChannels = new HashSet<String>();
	private static final Set<String> mobileProxyChannels = new HashSet<String>();
	private static int randomCodes = 100000;

	/** Starts the server once and points the JVM's HTTP proxy at it; returns its port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", BillingServer::handle);
			server.start();
			// The connectivity probe asks the proxy for "http://www.baidu.com", with no path, which
			// HttpServer cannot route: a front on the proxy port adds the "/" to each request line.
			front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				try {
					for (;;) {
						Socket client = front.accept();
						new Thread(() -> relay(client)).start();
					}
				} catch (IOException e) {
				}
			});
			accept.setDaemon(true);
			accept.start();
		}
		int port = front.getLocalPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// one request a connection, so each request line passes the front
		System.setProperty("http.keepAlive", "false");
		return port;
	}

	private static void relay(Socket client) {
		try (Socket c = client; Socket s = new Socket("127.0.0.1", server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1 && b != '\n';)
				line.write(b);
			s.getOutputStream().write((line.toString("UTF-8").replaceFirst("^(\\S+ http://[^/ ]+) ", "$1/ ") + "\n")
					.getBytes(StandardCharsets.UTF_8));
			new Thread(() -> {
				try {
					in.transferTo(s.getOutputStream());
					s.shutdownOutput();
				} catch (IOException e) {
				}
			}).start();
			s.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
		}
	}

	// ---- test-only API ----

	/** Marks a billing (by its orderid or id) or a mobile proxy random code as paid. */
	public static synchronized void markPaid(String orderidOrCode) {
		paid.add(orderidOrCode);
	}

	/** The channel check answers 404 for this channel id from now on. */
	public static synchronized void disableChannel(String cid) {
		disabledChannels.add(cid);
	}

	/** The channel check answers isMobileProxy 1 for this channel id from now on. */
	public static synchronized void mobileProxyChannel(String cid) {
		mobileProxyChannels.add(cid);
	}

	/** The billings received, each with the id the server gave it and its latest client state. */
	public static synchronized List<JSONObject> billings() {
		return new ArrayList<JSONObject>(billings);
	}

	/** The payment results received, each with the id the server gave it. */
	public static synchronized List<JSONObject> results() {
		return new ArrayList<JSONObject>(results);
	}

	// ---- requests ----

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 404;
		String answer = "";
		try {
			synchronized (BillingServer.class) {
				String[] r = route(ex.getRequestMethod(), host, path, uri.getQuery(), body);
				code = Integer.parseInt(r[0]);
				answer = r[1];
			}
		} catch (Exception e) {
			code = 400;
			answer = String.valueOf(e);
		}
		System.out.println("billing: " + ex.getRequestMethod() + " "
				+ (path.startsWith("/totalpayserver/") ? path : host + path) + " -> " + code);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if (code == 304) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		}
		ex.close();
	}

	private static String[] route(String method, String host, String path, String query, String body) throws Exception {
		if ("www.baidu.com".equals(host)) {
			// the connectivity probe looks for this word
			return answer(200, "<html><title>百度</title></html>");
		}
		if (path.equals("/cardpro/req.jsp")) {
			// a card is taken (code 1) for an order id the server gave out; the card stays unpaid
			Matcher order = Pattern.compile("p2_Order=([^&]*)").matcher(query == null ? "" : query);
			String orderid = order.find() ? order.group(1) : "";
			boolean known = false;
			for (JSONObject billing : billings)
				known |= billing.optString("orderid").equals(orderid);
			return answer(200, "订单的提交状态[r1_Code：" + (known ? 1 : -1) + "]");
		}
		if (!path.startsWith("/totalpayserver/")) {
			return answer(404, "");
		}
		String p = path.substring("/totalpayserver/".length());
		Matcher m;
		if ((m = Pattern.compile("channel/(.+)").matcher(p)).matches()) {
			if (disabledChannels.contains(m.group(1))) {
				return answer(404, "");
			}
			return answer(200, new JSONObject().put("channelName", "channel " + m.group(1))
					.put("isMobileProxy", mobileProxyChannels.contains(m.group(1)) ? 1 : 0)
					.put("isPopMsg", 0).put("popMsg", "付款成功后道具立即到账").put("consumerInfo", "").toString());
		}
		if (p.startsWith("payments/")) {
			return file("totalpay.conf");
		}
		if (p.startsWith("escrow/") && method.equals("GET")) {
			return file("escrow.conf");
		}
		if (p.equals("blacklist")) {
			return file("blacklist.conf");
		}
		if (p.equals("billingSDK-plugins") || p.startsWith("userLimitPay")) {
			// no newer plugin, no offline limits: keep what the app has
			return answer(304, "");
		}
		if (p.equals("tpbilling") && method.equals("POST")) {
			JSONObject billing = new JSONObject(body);
			int id = billings.size() + 1;
			billing.put("id", id);
			billings.add(billing);
			return answer(201, new JSONObject().put("id", id).put("orderid", "TP" + id).toString());
		}
		if ((m = Pattern.compile("tpbilling/(\\d+)").matcher(p)).matches()) {
			int id = Integer.parseInt(m.group(1));
			if (id < 1 || id > billings.size()) {
				return answer(404, "");
			}
			JSONObject billing = billings.get(id - 1);
			if (method.equals("GET")) {
				boolean isPaid = paid.contains(String.valueOf(id)) || paid.contains(billing.optString("orderid"));
				return answer(200, isPaid ? new JSONObject().put("serState", "1").put("balanceamt", "0").toString()
						: new JSONObject().put("serState", "2").put("failRemark", "未支付").toString());
			}
			JSONObject update = new JSONObject(body);
			if (update.optInt("cliState") == 6) {
				// a request for the order id of an escrow payment
				billing.put("paymenttype", update.getInt("paymenttype"));
				billing.put("orderid", "TP" + id);
				return answer(200, new JSONObject().put("orderid", "TP" + id).toString());
			}
			for (java.util.Iterator<String> keys = update.keys(); keys.hasNext();) {
				String key = keys.next();
				billing.put(key, update.get(key));
			}
			return answer(200, "");
		}
		if (p.equals("result") && method.equals("POST")) {
			JSONObject result = new JSONObject(body);
			int id = results.size() + 1;
			result.put("id", id);
			results.add(result);
			return answer(201, String.valueOf(id));
		}
		if (p.equals("mobileProxy/randomCode")) {
			return answer(200, String.valueOf(randomCodes++));
		}
		if ((m = Pattern.compile("mobileProxy/(.+)/order").matcher(p)).matches()) {
			// once paid, the amount of the order a proxy client made with this code
			boolean isPaid = paid.contains(m.group(1));
			int amount = 0;
			for (JSONObject b : billings)
				if (isPaid && m.group(1).equals(b.optString("randomCode")))
					amount = b.optInt("paymentamt");
			return answer(200, new JSONObject().put("cliState", isPaid ? 1 : 0).put("paymentActAmt", amount).toString());
		}
		return answer(404, "");
	}

	private static String[] file(String name) throws IOException {
		return answer(200, new String(Files.readAllBytes(Paths.get(DATA_DIR + name)), StandardCharsets.UTF_8));
	}

	private static String[] answer(int code, String body) {
		return new String[] { String.valueOf(code), body };
	}
}
