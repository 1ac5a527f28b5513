// Stand-in for the maker's IPM web service (not available): a SOAP 1.2 endpoint on 127.0.0.1 that
// speaks the JSON + MD5 sign format of ipmcore.connection.Connection. It answers Update from its own
// record of the latest version and records each FeedBack.
package ipmservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IpmService {
	// the port of the ipm_* strings of res/values/ipm.xml
	private static final int PORT = 18731;
	// the same values as the ipm_account_* strings of res/values/ipm.xml
	static final String APP_KEY = "arcnote-local";
	static final String APP_SECRET = "6f1e0c3b9a2d4e57";
	static final String ANDROID_SERVICE = "/AndroidService.asmx";
	static final String WEB_SERVICE = "/WebService.asmx";
	static final String ANDROID_NAMESPACE = "urn:ipm:androidservice";
	static final String WEB_NAMESPACE = "urn:ipm:webservice";

	private static final String CODE_OK = "200";
	private static final String CODE_EMAIL_INVALID = "-203";
	private static final String CODE_SIGN_INVALID = "-206";
	private static final String CODE_APPKEY_INVALID = "-207";

	private static final Pattern BODY = Pattern.compile("<soap12:Body>\\s*<(\\w+)\\s+xmlns=\"([^\"]*)\">");
	private static final Pattern JSON = Pattern.compile("<RequestJson>(.*)</RequestJson>", Pattern.DOTALL);
	private static final Pattern PAIR = Pattern.compile("\"(\\w+)\":(?:\"([^\"]*)\"|null)");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private static HttpServer sServer;
	private static String sVersion, sUrl, sSize, sNotes;
	private static final List<Map<String, String>> sFeedbacks = new ArrayList<Map<String, String>>();

	private IpmService() {
	}

	/** Starts the service once, on 127.0.0.1:18731. */
	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		if (System.getProperty("ipm.latest.version") != null) {
			publish(System.getProperty("ipm.latest.version"), System.getProperty("ipm.latest.url"),
					Long.parseLong(System.getProperty("ipm.latest.size", "0")), System.getProperty("ipm.latest.notes"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext(ANDROID_SERVICE, IpmService::handle);
		server.createContext(WEB_SERVICE, IpmService::handle);
		server.start();
		sServer = server;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** Records the latest version offered by Update; notes are the ';'-separated changes, or null. */
	public static synchronized void publish(String version, String url, long size, String notes) {
		sVersion = version;
		sUrl = url;
		sSize = String.valueOf(size);
		sNotes = notes;
	}

	/** The FeedBack requests received so far, each with its decoded fields. */
	public static synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<Map<String, String>>(sFeedbacks);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Matcher body = BODY.matcher(request);
		Matcher json = JSON.matcher(request);
		String method = body.find() ? body.group(1) : null;
		String path = exchange.getRequestURI().getPath();
		String reply = null;
		if (method != null && json.find()) {
			if (path.equals(ANDROID_SERVICE) && ANDROID_NAMESPACE.equals(body.group(2)) && method.equals("Update")) {
				reply = update(json.group(1));
			} else if (path.equals(WEB_SERVICE) && WEB_NAMESPACE.equals(body.group(2)) && method.equals("FeedBack")) {
				reply = feedback(json.group(1));
			}
		}
		byte[] out;
		int status;
		if (reply != null) {
			status = 200;
			out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><"
					+ method + "Response xmlns=\"" + body.group(2) + "\"><" + method + "Result>" + reply + "</" + method
					+ "Result></" + method + "Response></soap:Body></soap:Envelope>").getBytes("UTF-8");
		} else {
			status = 500;
			out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code></soap:Fault></soap:Body></soap:Envelope>"
					.getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static synchronized String update(String json) throws UnsupportedEncodingException {
		Map<String, String> in = new LinkedHashMap<String, String>();
		String code = check(json, in);
		if (code != null) {
			return reply(code, null, null);
		}
		String sent = in.get("version");
		Map<String, String> out = new LinkedHashMap<String, String>();
		out.put("isnew", sVersion != null && compare(sVersion, sent) > 0 ? "yes" : "no");
		out.put("version", sVersion != null ? sVersion : sent);
		if (sVersion != null) {
			out.put("updateurl", sUrl);
			out.put("size", sSize);
		}
		return reply(CODE_OK, out, sVersion != null ? sNotes : null);
	}

	private static synchronized String feedback(String json) throws UnsupportedEncodingException {
		Map<String, String> in = new LinkedHashMap<String, String>();
		String code = check(json, in);
		if (code == null) {
			String email = in.get("email");
			if (email == null || !EMAIL.matcher(email).matches()) {
				code = CODE_EMAIL_INVALID;
			} else {
				sFeedbacks.add(in);
				code = CODE_OK;
			}
		}
		return reply(code, null, null);
	}

	/** Decodes the request's fields into in; returns null when sign and appkey are good, else the error code. */
	private static String check(String json, Map<String, String> in) throws UnsupportedEncodingException {
		int sign = json.lastIndexOf(",\"sign\":\"");
		if (sign < 0) {
			return CODE_SIGN_INVALID;
		}
		int end = json.indexOf('"', sign + 9);
		if (end < 0) {
			return CODE_SIGN_INVALID;
		}
		String signed = json.substring(0, sign) + json.substring(end + 1);
		if (!md5(signed + APP_SECRET).equalsIgnoreCase(json.substring(sign + 9, end))) {
			return CODE_SIGN_INVALID;
		}
		Matcher pair = PAIR.matcher(signed);
		while (pair.find()) {
			in.put(pair.group(1), pair.group(2) != null ? URLDecoder.decode(pair.group(2), "UTF-8") : null);
		}
		return APP_KEY.equals(in.get("appkey")) ? null : CODE_APPKEY_INVALID;
	}

	/** Builds the signed reply: every value a URL-encoded string, the sign appended last. */
	private static String reply(String code, Map<String, String> values, String notes) throws UnsupportedEncodingException {
		StringBuilder json = new StringBuilder("{\"app_res_code\":\"" + code + "\"");
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				json.append(",\"").append(e.getKey()).append("\":\"").append(URLEncoder.encode(e.getValue(), "UTF-8")).append('"');
			}
		}
		if (notes != null) {
			json.append(",\"Lists\":[{\"fun\":\"").append(URLEncoder.encode(notes, "UTF-8")).append("\"}]");
		}
		json.append('}');
		return json.insert(json.length() - 1, ",\"sign\":\"" + md5(json + APP_SECRET) + "\"").toString();
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\D+"), y = (b != null ? b : "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) {
				return u < v ? -1 : 1;
			}
		}
		return 0;
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
