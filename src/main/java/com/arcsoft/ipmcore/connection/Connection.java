/*
 * Sends one SOAP 1.2 request over HTTP POST and turns the JSON reply back into a map, then reports
 * the result through the Parameter's delegate. doSoap runs a fixed chain on a single Parameter: it
 * validates the fields, encodes params as URL-encoded JSON with an MD5 sign appended and any data
 * as Base64, and posts the envelope. It then takes the JSON out of the <methodResult> element,
 * checks its sign and converts it into a new params map. Each step reads the fields the step
 * before it set and nulls what it used, so the order must not change. The dump flag and the
 * timeout are static and shared by every call.
 */
package com.arcsoft.ipmcore.connection;

import android.util.Base64;

import com.arcsoft.ipmcore.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
	private static final String TAG = "Connection ";
	/**
	 * Used as both the connect timeout and the socket read timeout, so a request may wait up to 60
	 * s in each phase.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 60000; // ms

	/**
	 * When true, URLs, SOAP bodies, raw responses and signs are written to the log.
	 */
	private static boolean gEnableDumpData = false;
	/**
	 * Read when each request is built, so a change only affects requests made after it.
	 */
	private static int gConnectOutTime = DEFAULT_CONNECT_TIMEOUT;

	/**
	 * enable dump data to log
	 * 
	 * @param enable
	 *            - enable or disable
	 * @return void
	 */
	public static void enableDumpData(boolean enable) {
		gEnableDumpData = enable;
	}

	/**
	 * Set HTTP connect time out; a negative value restores the default
	 * 
	 * @param milliSec
	 *            - time out in milliseconds
	 * @return void
	 */
	public static void setConnectOutTime(int milliSec) {
		// For example, -1 becomes 60000, while 0 is passed through unchanged, which HttpClient
		// treats as no timeout.
		gConnectOutTime = milliSec < 0 ? DEFAULT_CONNECT_TIMEOUT : milliSec;
	}

	/**
	 * do a soap request
	 * 
	 * @param param
	 *            - request parameter
	 * @return true or false
	 */
	public static boolean doSoap(Parameter param) {
		// The do/while(false) lets any failed step break out to the shared failure reporting
		// below.
		boolean res = false;
		if (param == null) {
			return res;
		}

		LogUtils.LOG(4, TAG + "doSoap: " + param.method + " <----");

		do {
			if (!isParameterValid(param)) {
				LogUtils.LOG(4, TAG + "Error: doSoap call isParameterValid failed!");
				break;
			}

			if (!encodeParameter(param)) {
				LogUtils.LOG(4, TAG + "Error: doSoap call encodeParameter failed!");
				break;
			}

			if (!sendHTTPRequest(param)) {
				LogUtils.LOG(4, TAG + "Error: doSoap call sendHTTPRequest failed!");
				break;
			}

			if (!parseResponse(param)) {
				LogUtils.LOG(4, TAG + "Error: doSoap call parseResponse failed!");
				break;
			}

			if (!decodeParameter(param)) {
				LogUtils.LOG(4, TAG + "Error: doSoap call decodeParameter failed!");
				break;
			}

			res = true;
		} while (false);

		// On success decodeParameter has already notified the delegate, and on any failure it has
		// not, so the delegate hears exactly once for each non-null call. After a failure past
		// encodeParameter, params is null and errCode holds whatever the failed step left.
		if (!res)
			showSoapResonse(param);

		LogUtils.LOG(4, TAG + "doSoap:  " + param.method + " res= " + res + " ---->");

		return res;
	}

	private static void showSoapResonse(Parameter param) {
		if (param != null) {
			if (gEnableDumpData)
				LogUtils.LOG(4, TAG + "showSoapResonse " + param.method + " errCode= " + param.errCode + " " + param.params);
			param.notifyResponse();
		}
	}

	/**
	 * Requires url, method, nameSpace, appSecret and params; data is optional. The result fields
	 * are cleared even when the check fails, so a reused Parameter starts without stale results.
	 */
	private static boolean isParameterValid(Parameter param) {
		boolean res = true;
		if (param == null || param.url == null || param.method == null || param.nameSpace == null || param.appSecret == null
		        || param.params == null) {
			res = false;
		}

		param.response = null;
		param.json = null;
		param.base64Binary = null;

		return res;
	}

	/**
	 * Succeeds only if both the signed JSON text and the optional Base64 text were built.
	 */
	private static boolean encodeParameter(Parameter param) {
		boolean res = false;

		do {
			if (!genJson(param)) {
				LogUtils.LOG(4, TAG + "Error: encodeParameter call genJson failed!");
				break;
			}

			if (!genBase64(param)) {
				LogUtils.LOG(4, TAG + "Error: encodeParameter call genBase64 failed!");
				break;
			}

			// clear() empties the caller's own map object, not just this reference. After this
			// call the request exists only as strJSON and base64Binary.
			param.data = null;
			param.params.clear();
			param.params = null;

			res = true;
		} while (false);

		return res;
	}

	/**
	 * Builds the envelope from strJSON and base64Binary, posts it with a fresh client, and stores
	 * the response for parseResponse. It returns false on any exception.
	 */
	private static boolean sendHTTPRequest(Parameter param) {
		boolean res = false;
		DefaultHttpClient httpClient = null;
		try {
			String soapMessage = genSoapBody(param.method, param.nameSpace, param.strJSON, param.base64Binary);

			StringEntity se = new StringEntity(soapMessage, HTTP.UTF_8);
			se.setContentType("text/xml");

			if (gEnableDumpData) {
				LogUtils.LOG(4, TAG + "sendHTTPRequest url: " + param.url);
			}

			HttpPost request = new HttpPost(param.url);
			request.addHeader("Content-Type", "application/soap+xml; charset=utf-8");
			request.setEntity(se);

			httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, gConnectOutTime);
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, gConnectOutTime);

			HttpResponse response = httpClient.execute(request);
			// The body is read into memory here because the finally block shuts the connection
			// manager down before parseResponse reads it.
			if (response.getEntity() != null)
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			param.response = response;

			res = true;
		} catch (IOException e) {
			LogUtils.LOG(4, TAG + "sendHTTPRequest exception caught!");
			LogUtils.LOG(4, TAG + "the exception is :" + e.toString());
		} catch (Exception e) {
			LogUtils.LOG(4, TAG + "sendHTTPRequest system error!");
			e.printStackTrace();
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		// Cleared whether the request succeeded or not, because the encoded request is no longer
		// needed.
		param.json = null;
		param.strJSON = null;
		param.base64Binary = null;

		return res;
	}

	private static boolean genJson(Parameter param) {
		boolean res = false;

		do {
			if (!convertMap2JSON(param)) {
				LogUtils.LOG(4, TAG + "Error: genJson call convertMap2JSON failed!");
				break;
			}

			if (!signJSON(param)) {
				LogUtils.LOG(4, TAG + "Error: genJson call signJSON failed!");
				break;
			}

			res = true;
		} while (false);

		return res;
	}

	/**
	 * Each value must be a String or null. Strings are URL-encoded as UTF-8 and null becomes
	 * JSONObject.NULL. For example, "a b&c" is sent as "a+b%26c". Any other value type stops the
	 * conversion and returns false.
	 */
	private static boolean convertMap2JSON(Parameter param) {
		boolean res = false;
		if (param == null || param.params == null) {
			return res;
		}

		param.json = new JSONObject();

		Map<String, Object> map = param.params;
		Set<Map.Entry<String, Object>> entrys = map.entrySet();
		Iterator<Map.Entry<String, Object>> it = entrys.iterator();
		String encodeString = null;
		try {
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object ojb = entry.getValue();

				if (ojb != null && !(ojb instanceof String)) {
					LogUtils.LOG(1, TAG + "convertMap2JSON currently not support non string value !");
					return res;
				}

				if (ojb != null)
					encodeString = URLEncoder.encode((String) ojb, "UTF-8");

				// encodeString is only assigned for non-null values, and null values take the
				// JSONObject.NULL branch, so a value left over from an earlier key is never
				// written.
				param.json.put(key, ojb != null ? encodeString : JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		res = true;
		return res;
	}

	/**
	 * The sign is inserted as the last member, before the final closing brace. For example,
	 * {"a":"1"} becomes {"a":"1","sign":"<32 hex chars>"}. The sign is computed over the exact
	 * text before the insertion.
	 */
	private static boolean signJSON(Parameter param) {
		boolean res = false;
		if (param == null || param.appSecret == null || param.json == null) {
			return res;
		}

		String jsonString = param.json.toString();
		// Only the text form is needed from here on, and it is what gets sent.
		param.json = null;
		String strSign = genSignString(jsonString, param.appSecret);

		if (strSign != null) {
			StringBuffer buf = new StringBuffer(jsonString);
			int pos = buf.lastIndexOf("}");
			buf.insert(pos, ",\"sign\":\"" + strSign + "\"");

			param.strJSON = buf.toString();

			res = true;
		}

		return res;
	}

	// reentry API
	private static synchronized String genSignString(String json, String secret) {
		// The sign is the MD5 of the JSON text followed by the secret, written as hex. It returns
		// null if either input is null or MD5 is unavailable.
		if (json == null || secret == null) {
			return null;
		}

		String signString = null;
		String encode = json + secret;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(encode.getBytes(), 0, encode.getBytes().length);
			signString = byte2ASCII(messageDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return signString;
	}

	// bytes to lower-case hex string
	private static String byte2ASCII(byte[] in) {
		// Each byte becomes two characters, high nibble first. Masking before the shift keeps
		// negative bytes correct. For example, 0xA5 gives "a5", and a 16-byte MD5 digest gives 32
		// characters.
		byte[] out = new byte[in.length * 2];
		int tmp;
		for (int i = 0; i < in.length; i++) {
			tmp = (in[i] & 0xf0) >> 4;
			out[i * 2] = (byte) (tmp < 10 ? tmp + 48 : tmp + 87);
			tmp = in[i] & 0x0f;
			out[i * 2 + 1] = (byte) (tmp < 10 ? tmp + 48 : tmp + 87);
		}

		return new String(out);
	}

	private static boolean genBase64(Parameter param) {
		// data is optional. Without it, base64Binary stays null and the <bytes> element is left
		// out, so this step always succeeds. Base64.DEFAULT wraps the output with newlines.
		if (param != null && param.data != null) {
			byte[] tmp = Base64.encode(param.data, 0, param.data.length, Base64.DEFAULT);
			param.base64Binary = new String(tmp);
		}

		return true;
	}

	/**
	 * Wraps the request in a SOAP 1.2 envelope whose body element is named after method in
	 * namespace, with an optional <bytes> element and a <RequestJson> element. It returns null if
	 * method, namespace or json is null.
	 */
	private static String genSoapBody(String method, String namespace, String json, String base64Binary) {
		String ret = null;
		if (method == null || namespace == null || json == null) {
			return ret;
		}

		if (gEnableDumpData) {
			LogUtils.LOG(1, TAG + "genSoapBody method: " + method);
			LogUtils.LOG(1, TAG + "genSoapBody namespace: " + namespace);
			LogUtils.LOG(1, TAG + "genSoapBody json: " + json);
		}

		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		request.append("<soap12:Body>");
		request.append("<" + method + " xmlns=\"" + namespace + "\">");
		if (base64Binary != null && base64Binary.length() != 0)
			request.append("<bytes>" + base64Binary + "</bytes>");
		request.append("<RequestJson>" + json + "</RequestJson>");
		request.append("</" + method + ">");
		request.append("</soap12:Body>");
		request.append("</soap12:Envelope>");

		ret = request.toString();

		if (gEnableDumpData)
			LogUtils.LOG(4, TAG + "genSoapBody xml:\n" + ret);

		return ret;
	}

	/**
	 * Only an HTTP 200 reply is parsed. The JSON is the text between <methodResult> and
	 * </methodResult>; for a method "Login" these are <LoginResult> and </LoginResult>.
	 */
	private static boolean parseResponse(Parameter param) {
		boolean res = false;
		if (param == null || param.response == null) {
			return res;
		}

		param.json = null;

		HttpResponse response = param.response;
		do {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String data;
				try {
					data = EntityUtils.toString(response.getEntity());
					if (gEnableDumpData)
						LogUtils.LOG(4, TAG + "parseResponse data: " + data);

					String header = "<" + param.method + "Result>";
					String foot = "</" + param.method + "Result>";
					int begin = data.indexOf(header) + header.length();
					int end = data.indexOf(foot);
					String jsonString = data.substring(begin, end);

					if (jsonString != null) {
						JSONObject obj = new JSONObject(jsonString);
						// A missing app_res_code yields the UNKNOWN code.
						param.errCode = obj.optInt("app_res_code", Define.kIPMM_Res_Code_UNKNOWN);
						// param.json is set only when the server code equals the OK code and the
						// sign checks out. Otherwise this step still returns true, but
						// decodeParameter then fails on the null json. doSoap then reports through
						// its failure path with the server's errCode.
						if (param.errCode == Define.kIPMM_Res_Code_OK) {
							if (checkJsonSign(jsonString, param.appSecret)) {
								param.json = obj;
							}
						}

						res = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else {
				if (gEnableDumpData)
					LogUtils.LOG(4, TAG + "parseResponse Failed: " + response.getStatusLine().getStatusCode());
			}

			// Any non-200 status or parse exception replaces errCode with the PhaseInv code.
			if (!res)
				param.errCode = Define.kIPMM_Res_Code_PhaseInv;
		} while (false);

		param.response = null;

		return res;
	}

	/**
	 * Replaces params with a new ordered map of the decoded reply. The delegate is notified here,
	 * and only when the conversion succeeds.
	 */
	private static boolean decodeParameter(Parameter param) {
		boolean res = false;
		if (param == null || param.json == null) {
			return res;
		}

		JSONObject response = param.json;
		param.params = new LinkedHashMap<String, Object>();

		if (gEnableDumpData)
			LogUtils.LOG(1, TAG + " decodeParameter " + param.method + " response: " + response);

		if (convertJSON2Map(response, param.params)) {
			showSoapResonse(param);
			res = true;
		}

		return res;
	}

	/**
	 * Removes the sign pair from the raw reply text, recomputes the MD5 over what remains plus the
	 * secret, and compares the two case-insensitively. The raw substring is used instead of a
	 * re-serialized object, so the text matches what the server signed.
	 */
	private static boolean checkJsonSign(String json, String appSercet) {
		boolean res = false;
		if (json == null) {
			return res;
		}

		if (gEnableDumpData)
			LogUtils.LOG(4, TAG + "checkJsonSign: " + json);

		StringBuffer buf = new StringBuffer(json);
		String strSign = pickSignString(buf);

		if (gEnableDumpData)
			LogUtils.LOG(4, TAG + "pickSignString: " + strSign + " buf: " + buf);

		if (strSign == null) {
			LogUtils.LOG(4, TAG + "checkJsonSign pickSignString failed.");
			return res;
		}

		String genStrSign = genSignString(buf.toString(), appSercet);
		if (gEnableDumpData)
			LogUtils.LOG(4, TAG + "genSignString: " + genStrSign);

		if (genStrSign != null && genStrSign.equalsIgnoreCase(strSign)) {
			res = true;
		}

		if (!res) {
			LogUtils.LOG(4, TAG + "checkJsonSign failed.");
		}

		return res;
	}

	// extracts the "sign" value and removes the ,"sign":"..." pair from buf
	private static String pickSignString(StringBuffer buf) {
		// For {"a":"1","sign":"ab"}, the key sits at index 9, so the value is taken between the
		// quotes at 16 and 19 and is "ab". The last comma before the key is at 8, so delete(8, 20)
		// leaves {"a":"1"}. A sign that is the first member has no preceding comma, so the result
		// is null.
		String signString = null;

		if (buf == null) {
			return signString;
		}

		String sign = "\"sign\"";
		int index = buf.indexOf(sign);
		int begin;
		int end = -1;
		if (index == -1) {
			return signString;
		}

		String comma = "\"";
		begin = buf.indexOf(comma, index + sign.length());
		end = buf.indexOf(comma, begin + comma.length());
		if (begin != -1 && end != -1) {
			signString = buf.substring(begin + 1, end);
		} else {
			return signString;
		}

		comma = ",";
		begin = buf.lastIndexOf(comma, index);
		if (begin == -1) {
			signString = null;
			return signString;
		}

		buf.delete(begin, end + 1);

		return signString;
	}

	/**
	 * Walks the object's names recursively. Null values become empty strings, strings are
	 * URL-decoded, and numbers become their string form, for example 5 becomes "5". Nested objects
	 * become maps and arrays become lists of maps. Any other type, such as a Boolean, makes the
	 * whole conversion return false.
	 */
	private static boolean convertJSON2Map(JSONObject json, Map<String, Object> obj) {
		boolean res = false;
		try {
			JSONArray names = json.names();

			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				Object object = json.get(name);
				if (object == null || object == JSONObject.NULL) {
				    obj.put(name, new String());
				    continue;
				}

				if (object instanceof JSONArray) {
					JSONArray array = (JSONArray) object;
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < array.length(); j++) {
						// Every array element must be an object; any other element throws
						// JSONException, which makes the conversion return false.
						JSONObject obj2 = array.getJSONObject(j);
						Map<String, Object> map2 = new LinkedHashMap<String, Object>();
						if (!convertJSON2Map(obj2, map2)) {
							return false;
						}
						list.add(map2);
					}
					obj.put(name, list);
				} else if (object instanceof String) {
					String decode = URLDecoder.decode((String) object, "UTF-8");
					obj.put(name, decode);
				} else if (object instanceof JSONObject) {
					JSONObject obj2 = (JSONObject) object;
					Map<String, Object> map2 = new LinkedHashMap<String, Object>();
					if (!convertJSON2Map(obj2, map2)) {
						return false;
					}
					obj.put(name, map2);
				} else if (object instanceof Number) {
					obj.put(name, String.valueOf(object));
				} else {
					LogUtils.LOG(1, TAG + "convertJSON2Map unknow obj: " + object);
					return false;
				}
			}

			res = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return res;
	}
}
