// Stand-in for the county's permit-system REST API, which can't be had here. It serves the calls
// the app makes (see the README) from a data file it loads, on 127.0.0.1 only: it logs in, checks
// tokens, searches, pages, stores and changes records and inspections.
// Run: mvn -q test-compile exec:java -Dexec.args="8080 stubs/permit-server/sample.json"
package permitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class PermitServer {
	private static final String[] UPCOMING = {"5 - Requested", "4 - Concrete Requested", "2 - Claimed", "1 - En Route"};

	private final HttpServer server;
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private JSONObject data;
	private int nextInspectionId = 9000;

	public static void main(String[] args) throws Exception {
		PermitServer server = new PermitServer(Integer.parseInt(args[0]), new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
		System.out.println("Permit-system stand-in on http://127.0.0.1:" + server.port());
	}

	public PermitServer(int port, JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Replaces the data (and forgets every token). */
	public synchronized void load(JSONObject newData) {
		data = newData;
		tokens.clear();
	}

	public synchronized JSONObject data() {
		return data;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = readBody(exchange.getRequestBody());
		JSONObject reply;
		int status = 200;
		try {
			if (path.equals("/oauth2/token")) {
				reply = login(parseQuery(body));
			} else if (path.startsWith("/v4/settings/notices/")) {
				reply = notice(path.substring("/v4/settings/notices/".length()));
			} else if (!validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply = error(401, "invalid_token", "The token is missing, unknown or expired.");
			} else {
				reply = route(method, path, query, body);
			}
		} catch (JSONException | ParseException | RuntimeException e) {
			reply = error(500, "server_error", String.valueOf(e.getMessage()));
		}
		if (reply.has("code")) {
			status = reply.optInt("status");
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private JSONObject route(String method, String path, Map<String, String> query, String body) throws JSONException, ParseException {
		String[] parts = path.substring(1).split("/");
		if (method.equals("POST") && path.equals("/v4/search/records")) {
			return searchRecords(new JSONObject(body), Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit")));
		}
		if (method.equals("POST") && path.equals("/v4/search/inspections")) {
			return searchInspections(new JSONObject(body));
		}
		if (method.equals("POST") && path.equals("/v4/search/inspections/scheduled")) {
			return searchScheduled(new JSONObject(body).getJSONObject("filter"));
		}
		if (method.equals("GET") && path.equals("/v4/professionals")) {
			JSONArray result = new JSONArray();
			JSONObject professional = professional(query.get("licenseNumber"));
			if (professional != null) {
				result.put(professional);
			}
			return ok().put("result", result);
		}
		if (method.equals("GET") && parts.length == 5 && path.startsWith("/v4/settings/records/types/")) {
			JSONObject type = data.getJSONObject("recordTypes").optJSONObject(parts[4]);
			return type == null ? error(404, "not_found", "No record type " + parts[4]) : ok().put("recordType", type);
		}
		if (method.equals("GET") && path.equals("/v4/inspections/availableDates")) {
			return availableDates(query.get("startDate"), Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit")));
		}
		if (method.equals("POST") && path.equals("/v4/inspections/schedule")) {
			return schedule(new JSONObject(body));
		}
		if (parts.length == 4 && parts[1].equals("records")) {
			JSONObject record = record(parts[2]);
			if (record == null) {
				return error(404, "not_found", "No record " + parts[2]);
			}
			return recordPart(record, parts[3]);
		}
		if (parts.length >= 3 && parts[1].equals("inspections")) {
			if (method.equals("DELETE") && parts.length == 4 && parts[3].equals("cancel")) {
				return cancel(parts[2]);
			}
			JSONObject inspection = inspection(parts[2]);
			if (inspection == null) {
				return error(404, "not_found", "No inspection " + parts[2]);
			}
			if (method.equals("PUT") && parts.length == 4 && parts[3].equals("reschedule")) {
				return reschedule(inspection, new JSONObject(body));
			}
			if (method.equals("PUT") && parts.length == 3) {
				return update(inspection, new JSONObject(body));
			}
		}
		return error(404, "not_found", method + " " + path);
	}

	// Login and tokens

	private JSONObject login(Map<String, String> form) throws JSONException {
		JSONObject client = data.getJSONObject("client");
		for (String key : new String[] {"client_id", "client_secret", "environment", "username", "password", "grant_type", "scope", "agency_name"}) {
			if (!client.getString(key).equals(form.get(key))) {
				return new JSONObject().put("error", "invalid_grant").put("error_description", "Wrong " + key);
			}
		}
		String token = UUID.randomUUID().toString();
		int lifetime = data.optInt("tokenLifetimeSeconds", 3600);
		tokens.put(token, System.currentTimeMillis() + lifetime * 1000L);
		return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", lifetime);
	}

	private boolean validToken(String token) {
		Long expiry = token == null ? null : tokens.get(token);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	private JSONObject notice(String key) throws JSONException {
		JSONObject notice = data.getJSONObject("notices").optJSONObject(key);
		return notice == null ? error(404, "not_found", "No settings for " + key) : notice;
	}

	// Records

	private JSONObject searchRecords(JSONObject filter, int offset, int limit) throws JSONException {
		JSONArray found = new JSONArray();
		JSONArray records = data.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			if (matches(records.getJSONObject(i), filter)) {
				found.put(expand(records.getJSONObject(i)));
			}
		}
		JSONArray page = new JSONArray();
		for (int i = offset; i < Math.min(found.length(), offset + limit); i++) {
			page.put(found.get(i));
		}
		JSONObject paging = new JSONObject().put("offset", offset).put("limit", limit).put("hasmore", offset + limit < found.length());
		return ok().put("page", paging).put("result", page);
	}

	private boolean matches(JSONObject record, JSONObject filter) throws JSONException {
		JSONObject type = filter.optJSONObject("type");
		JSONObject status = filter.optJSONObject("status");
		JSONObject professional = filter.optJSONObject("professional");
		JSONObject address = filter.optJSONObject("address");
		if (!same(type == null ? "" : type.optString("group"), record.getString("group"))
				|| !same(filter.optString("module"), record.getString("module"))
				|| !same(status == null ? "" : status.optString("value"), record.getString("status"))
				|| !customIdMatches(filter.optString("customId"), record.getString("customId"))) {
			return false;
		}
		String license = professional == null ? "" : professional.optString("licenseNumber");
		if (!license.isEmpty() && !contains(record.getJSONArray("professionals"), license)) {
			return false;
		}
		if (address != null) {
			JSONObject recordAddress = record.getJSONArray("addresses").getJSONObject(0);
			JSONObject suffix = address.optJSONObject("streetSuffix");
			String number = address.has("houseNumberStart") ? address.getString("houseNumberStart") : address.optString("streetStart");
			return same(address.optString("streetName"), recordAddress.getString("streetName"))
					&& same(number, recordAddress.getString("streetStart"))
					&& same(suffix == null ? "" : suffix.optString("value"), recordAddress.getJSONObject("streetSuffix").getString("value"));
		}
		return true;
	}

	private static boolean same(String wanted, String value) {
		return wanted.isEmpty() || wanted.equalsIgnoreCase(value);
	}

	private static boolean customIdMatches(String pattern, String customId) {
		if (pattern.isEmpty()) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		String[] pieces = pattern.split("%", -1);
		for (int i = 0; i < pieces.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(pieces[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(customId).matches();
	}

	private static boolean contains(JSONArray values, String value) throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** The record as the search returns it: professionals and addresses in full. */
	private JSONObject expand(JSONObject record) throws JSONException {
		JSONObject result = new JSONObject(record.toString());
		result.remove("group");
		result.remove("module");
		result.remove("inspectionTypes");
		result.put("serviceProviderCode", data.getString("serviceProviderCode"));
		result.put("status", new JSONObject().put("value", record.getString("status")));
		result.put("professionals", professionals(record));
		return result;
	}

	private JSONArray professionals(JSONObject record) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray licenses = record.getJSONArray("professionals");
		for (int i = 0; i < licenses.length(); i++) {
			JSONObject professional = new JSONObject(professional(licenses.getString(i)).toString());
			professional.remove("ivrUserNumber");
			result.put(professional);
		}
		return result;
	}

	private JSONObject professional(String licenseNumber) throws JSONException {
		JSONArray professionals = data.getJSONArray("professionals");
		for (int i = 0; i < professionals.length(); i++) {
			if (professionals.getJSONObject(i).getString("licenseNumber").equalsIgnoreCase(licenseNumber)) {
				return professionals.getJSONObject(i);
			}
		}
		return null;
	}

	/** A record by its id, with or without the "<serviceProviderCode>-" prefix. */
	private JSONObject record(String id) throws JSONException {
		JSONArray records = data.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			String recordId = records.getJSONObject(i).getString("id");
			if (recordId.equals(id) || recordId.equals(data.getString("serviceProviderCode") + "-" + id)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject recordPart(JSONObject record, String part) throws JSONException {
		if (part.equals("professionals")) {
			return ok().put("result", professionals(record));
		}
		if (part.equals("inspectionTypes")) {
			JSONObject types = new JSONObject().put("recordId", record.getString("id")).put("inspectionTypes", record.getJSONArray("inspectionTypes"));
			return ok().put("result", new JSONArray().put(types));
		}
		if (part.equals("addresses")) {
			JSONArray addresses = new JSONArray();
			JSONArray recordAddresses = record.getJSONArray("addresses");
			for (int i = 0; i < recordAddresses.length(); i++) {
				JSONObject address = recordAddresses.getJSONObject(i);
				addresses.put(new JSONObject().put("isPrimary", address.optString("isPrimary", "FALSE")).put("display", display(address)));
			}
			return ok().put("addresses", addresses);
		}
		return error(404, "not_found", part);
	}

	private static String display(JSONObject address) throws JSONException {
		return address.getString("streetStart") + " " + address.getString("streetName") + " " + address.getJSONObject("streetSuffix").getString("value")
				+ ", " + address.getString("city") + ", " + address.getJSONObject("state").getString("value") + " " + address.getString("postalCode");
	}

	// Inspections

	private JSONObject searchInspections(JSONObject filter) throws JSONException {
		String recordId = filter.getJSONObject("recordId").getString("id");
		String from = filter.optString("scheduleDateFrom");
		String to = filter.optString("scheduleDateTo");
		JSONObject status = filter.optJSONObject("status");
		JSONArray recordTypes = filter.optJSONArray("recordTypes");
		JSONObject record = record(recordId);
		JSONArray result = new JSONArray();
		if (record == null || (recordTypes != null && !same(recordTypes.getJSONObject(0).optString("group"), record.getString("group")))) {
			return ok().put("result", result);
		}
		JSONArray inspections = data.getJSONArray("inspections");
		for (int i = 0; i < inspections.length(); i++) {
			JSONObject inspection = inspections.getJSONObject(i);
			String day = inspection.getString("scheduleDate").substring(0, 10);
			if (inspection.getString("recordId").equals(record.getString("id"))
					&& (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)
					&& same(status == null ? "" : status.optString("value"), inspection.getString("status"))) {
				result.put(describe(inspection));
			}
		}
		return ok().put("result", result);
	}

	private JSONObject searchScheduled(JSONObject filter) throws JSONException {
		JSONObject record = record(filter.getString("recordId"));
		JSONArray types = filter.getJSONArray("types");
		JSONArray result = new JSONArray();
		JSONArray inspections = data.getJSONArray("inspections");
		for (int i = 0; record != null && i < inspections.length(); i++) {
			JSONObject inspection = inspections.getJSONObject(i);
			for (int t = 0; t < types.length(); t++) {
				for (String type : types.getString(t).split(",")) {
					if (inspection.getString("recordId").equals(record.getString("id")) && inspection.getString("typeId").equals(type.trim())
							&& upcoming(inspection.getString("status"))) {
						result.put(describe(inspection));
					}
				}
			}
		}
		return ok().put("inspections", result);
	}

	private static boolean upcoming(String status) {
		for (String value : UPCOMING) {
			if (value.equalsIgnoreCase(status)) {
				return true;
			}
		}
		return false;
	}

	/** The inspection as the searches return it. */
	private JSONObject describe(JSONObject inspection) throws JSONException {
		JSONObject record = record(inspection.getString("recordId"));
		String typeName = typeName(record, inspection.getString("typeId"));
		JSONObject result = new JSONObject()
				.put("id", inspection.getString("id"))
				.put("type", new JSONObject().put("id", inspection.getString("typeId")).put("text", typeName).put("value", typeName))
				.put("recordId", new JSONObject().put("id", record.getString("id")).put("value", record.getString("customId")).put("customId", record.getString("customId")))
				.put("status", new JSONObject().put("value", inspection.getString("status")))
				.put("address", record.getJSONArray("addresses").getJSONObject(0))
				.put("contact", new JSONObject().put("fullName", inspection.optString("requestorFirstName")).put("phone1", inspection.optString("requestorPhone")))
				.put("requestorFirstName", inspection.optString("requestorFirstName"))
				.put("requestorPhone", inspection.optString("requestorPhone"))
				.put("inspectorFullName", inspection.opt("inspectorFullName"))
				.put("scheduleDate", inspection.getString("scheduleDate"))
				.put("submitDate", inspection.optString("submitDate"));
		JSONArray comments = new JSONArray();
		JSONArray texts = inspection.optJSONArray("comments");
		for (int i = 0; texts != null && i < texts.length(); i++) {
			comments.put(new JSONObject().put("content", texts.getString(i)));
		}
		return result.put("comments", comments);
	}

	private static String typeName(JSONObject record, String typeId) throws JSONException {
		JSONArray types = record.getJSONArray("inspectionTypes");
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).getString("id").equals(typeId)) {
				return types.getJSONObject(i).getString("value");
			}
		}
		return typeId;
	}

	private JSONObject inspection(String id) throws JSONException {
		JSONArray inspections = data.getJSONArray("inspections");
		for (int i = 0; i < inspections.length(); i++) {
			if (inspections.getJSONObject(i).getString("id").equals(id)) {
				return inspections.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject schedule(JSONObject request) throws JSONException, ParseException {
		JSONObject record = record(request.getJSONObject("recordId").getString("id"));
		String typeId = request.getJSONObject("type").getString("id");
		if (record == null || typeName(record, typeId).equals(typeId)) {
			return error(400, "bad_request", "Unknown record or inspection type");
		}
		String time = request.has("scheduleStartTime") ? request.getString("scheduleStartTime") : "08:00:00";
		JSONObject inspection = new JSONObject()
				.put("id", String.valueOf(nextInspectionId++))
				.put("recordId", record.getString("id"))
				.put("typeId", typeId)
				.put("status", "5 - Requested")
				.put("scheduleDate", day(request.getString("scheduleDate")) + " " + time)
				.put("submitDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()))
				.put("requestorFirstName", request.optString("requestorFirstName"))
				.put("requestorPhone", request.optString("requestorPhone"))
				.put("requestComment", request.optString("requestComment"));
		data.getJSONArray("inspections").put(inspection);
		return ok().put("result", new JSONObject().put("id", inspection.getString("id")));
	}

	private JSONObject reschedule(JSONObject inspection, JSONObject request) throws JSONException, ParseException {
		String time = request.optString("desiredAMPM").equals("PM") ? "13:00:00" : "08:00:00";
		inspection.put("scheduleDate", day(request.getString("scheduleDate")) + " " + time);
		inspection.put("scheduleStartAMPM", request.optString("scheduleStartAMPM"));
		inspection.put("requestorFirstName", request.optString("requestorFirstName"));
		inspection.put("requestorPhone", request.optString("requestorPhone"));
		inspection.put("requestComment", request.optString("requestComment"));
		return ok().put("result", describe(inspection));
	}

	private JSONObject update(JSONObject inspection, JSONObject request) throws JSONException {
		if (request.has("status")) {
			inspection.put("status", request.getJSONObject("status").getString("value"));
		}
		if (request.has("requestorFirstName")) {
			inspection.put("requestorFirstName", request.getString("requestorFirstName"));
			inspection.put("requestorPhone", request.getString("requestorPhone"));
		}
		return ok().put("result", describe(inspection));
	}

	private JSONObject cancel(String ids) throws JSONException {
		JSONArray result = new JSONArray();
		for (String id : ids.split(",")) {
			JSONObject inspection = inspection(id);
			boolean cancelled = inspection != null && upcoming(inspection.getString("status"));
			if (cancelled) {
				inspection.put("status", "Cancelled");
			}
			result.put(new JSONObject().put("id", id).put("isSuccess", String.valueOf(cancelled)));
		}
		return ok().put("result", result);
	}

	/** limit calendar days from startDate (after offset of them); the app drops weekends itself. */
	private static JSONObject availableDates(String startDate, int offset, int limit) throws JSONException, ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(startDate));
		calendar.add(Calendar.DATE, offset);
		JSONArray result = new JSONArray();
		for (int i = 0; i < limit; i++) {
			result.put(format.format(calendar.getTime()));
			calendar.add(Calendar.DATE, 1);
		}
		return ok().put("result", result);
	}

	private static String day(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(format.parse(date));
	}

	// Plumbing

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 200);
	}

	private static JSONObject error(int status, String code, String message) {
		try {
			return new JSONObject().put("status", status).put("code", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
				values.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
