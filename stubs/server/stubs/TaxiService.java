/*
 * Stand-in for two outside services the app talks to, which can't be had here:
 *  - the taxi company's booking web service (SOAP-style XML over HTTP POST, as
 *    com.sollanor.service.Remoter builds it): users, bookings, favourites, feedback,
 *    fare rates, routes, address-book updates and reverse geocoding;
 *  - the directions service (Directions JSON), giving the straight line between two points.
 * It keeps users, bookings, favourites, feedback and issue reports in memory; its reference data
 * (suburbs, streets with coordinates, fare rates, address-book versions) comes from a plain data
 * file (stubs/server/taxi-data.txt). A stand-in dispatcher command moves bookings along.
 * Loopback only. Run: java stubs/server/stubs/TaxiService.java [port] [dataFile]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

public class TaxiService {
	public static final Path DATA_FILE = Path.of("stubs/server/taxi-data.txt");
	static final String NS = "http://wsi.taxiservice.example/";
	static final double MAX_ADDRESS_METRES = 5000;

	static class Suburb {
		long id; String name, pickup;
	}
	static class Street {
		long id, suburbId; String name, designation; int designationId; double lat, lng;
	}
	/** One address-book change: a suburb or a street, added/renamed or deleted. */
	static class Change {
		Suburb suburb; Street street; boolean deleted;
	}
	public static class User {
		public String email, pwd, name, phone;
		public User(String email, String pwd, String name, String phone) {
			this.email = email; this.pwd = pwd; this.name = name; this.phone = phone;
		}
	}
	public static class Booking {
		public long id; public String user, contactName, contactPhone, fleet, status = "Dispatching", carNumber = "";
		public List<String> conditions = new ArrayList<>();
		/** The locations as sent: element name to text, PickUp first. */
		public List<Map<String, String>> locations = new ArrayList<>();
		public double carLat, carLng;
	}
	public static class Favourite {
		public long id; public String user, name;
		public List<String> conditions = new ArrayList<>();
		public List<Map<String, String>> locations = new ArrayList<>();
	}
	public record Feedback(String user, String comments) {}
	public record IssueReport(String user, long bookingId, String reason, String notes) {}

	// store (tests may read or seed these)
	public final Map<String, User> users = new ConcurrentHashMap<>();	// key: lower-case email
	public final Map<Long, Booking> bookings = new ConcurrentSkipListMap<>();
	public final Map<Long, Favourite> favourites = new ConcurrentSkipListMap<>();
	public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
	public final List<IssueReport> issueReports = new CopyOnWriteArrayList<>();
	public final Set<Integer> failingVersions = ConcurrentHashMap.newKeySet();	// address-book versions whose upgrade fails

	// reference data
	final Map<Long, Suburb> suburbs = new LinkedHashMap<>();
	final List<Street> streets = new ArrayList<>();	// every street any version knows
	final Map<String, String> fares = new LinkedHashMap<>();
	final TreeMap<Integer, List<Change>> versions = new TreeMap<>();
	long nextBookingId = 1, nextFavouriteId = 1, nextCar = 101;
	HttpServer server;

	public static void main(String[] args) throws IOException {
		TaxiService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, args.length > 1 ? Path.of(args[1]) : DATA_FILE);
		System.out.println("Booking service: " + s.url());
		System.out.println("Directions:      " + s.directionsUrl());
		System.out.println("Dispatcher:      http://127.0.0.1:" + s.port() + "/dispatch?booking=ID&status=Assigned|PickedUp|Completed");
	}

	public static TaxiService start(int port, Path dataFile) throws IOException {
		TaxiService s = new TaxiService();
		s.load(dataFile);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::soap);
		s.server.createContext("/directions", s::directions);
		s.server.createContext("/dispatch", s::dispatchCommand);
		s.server.start();
		return s;
	}

	public int port() { return server.getAddress().getPort(); }
	public String url() { return "http://127.0.0.1:" + port() + "/ExternalAppService.asmx"; }
	public String directionsUrl() { return "http://127.0.0.1:" + port() + "/directions"; }
	public void stop() { server.stop(0); }

	void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\|");
			if (f[0].equals("fare")) { fares.put(f[1], f[2]); continue; }
			boolean version = f[0].equals("version");
			int v = version ? Integer.parseInt(f[1]) : 1;
			if (version) f = Arrays.copyOfRange(f, 2, f.length);
			Change c = new Change();
			if (f[0].equals("suburb")) {
				c.suburb = new Suburb();
				c.suburb.id = Long.parseLong(f[1]); c.suburb.name = f[2]; c.suburb.pickup = f[3];
				suburbs.putIfAbsent(c.suburb.id, c.suburb);
			} else {
				Street s = c.street = new Street();
				s.id = Long.parseLong(f[1]); s.name = f[2]; s.designationId = Integer.parseInt(f[3]); s.designation = f[4];
				s.suburbId = Long.parseLong(f[5]); s.lat = Double.parseDouble(f[6]); s.lng = Double.parseDouble(f[7]);
				if (!version || !f[8].equals("1")) streets.add(s);
			}
			if (version) {
				c.deleted = f[f.length - 1].equals("1");
				versions.computeIfAbsent(v, k -> new ArrayList<>()).add(c);
			}
		}
	}

	// ---- the booking web service ----

	void soap(HttpExchange ex) throws IOException {
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);
		try {	// like a real SOAP service, a request that is not well-formed XML is refused
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			parser.setErrorHandler(new DefaultHandler());
			parser.parse(new ByteArrayInputStream(raw));
		} catch (Exception e) {
			reply(ex, 400, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ esc("Request is not well-formed XML: " + e.getMessage()) + "</faultstring></soap:Fault>"));
			return;
		}
		Matcher m = Pattern.compile("<soap:Body>\\s*<(\\w+)").matcher(body);
		String method = m.find() ? m.group(1) : "";
		String result;
		try {
			synchronized (this) { result = call(method, body); }
		} catch (RuntimeException e) {
			reply(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
					+ esc(method + ": " + e) + "</faultstring></soap:Fault>"));
			return;
		}
		reply(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>"
				+ result + "</" + method + "Result></" + method + "Response>"));
	}

	/** Answers one method: the inside of its Result element. */
	String call(String method, String body) {
		if (method.equals("SaveUser")) return saveUser(get(body, "UserInfo"), get(body, "Authentication"));
		if (method.equals("ResetPassword"))
			return error(users.containsKey(key(get(body, "Email"))) ? "" : "No account found for that email address");
		String a = get(body, "Authentication");
		User u = users.get(key(get(a, "Username")));
		if (u == null || !u.pwd.equals(get(a, "Pwd"))) {
			// the ids the caller reads as numbers come as 0 with the refusal
			String ids = switch (method) {
			case "CreateBooking" -> el("BookingID", "0");
			case "SaveFavourite" -> el("FavouriteID", "0");
			case "GetNextDbVersion" -> el("DBVersion", "0");
			case "GetAddressForLatLong" -> el("suburb_id", "0") + el("street_id", "0") + el("designation_id", "0");
			default -> "";
			};
			return ids + error("Invalid username or password. Please check My Details in Settings");
		}
		switch (method) {
		case "CreateBooking": return createBooking(u, get(body, "BookingInfo"));
		case "GetBookingStatus": return bookingStatus(u, get(body, "BookingID"));
		case "GetBookingHistory": return bookingHistory(u);
		case "CancelBooking": return cancelBooking(u, get(body, "BookingID"));
		case "SendIssueReport": return issueReport(u, get(body, "IssueInfo"));
		case "GetFavourites": return favouritesOf(u);
		case "SaveFavourite": return saveFavourite(u, get(body, "FavouriteInfo"));
		case "DeleteFavourite": return deleteFavourite(u, get(body, "FavouriteID"));
		case "CustomerFeedback":
			feedback.add(new Feedback(u.email, get(get(body, "FeedbackRequest"), "Comments")));
			return error("");
		case "GetFareEstimatorParams": {
			StringBuilder sb = new StringBuilder();
			fares.forEach((k, v) -> sb.append(el(k, v)));
			return sb + error("");
		}
		case "GetRoute": return route(all(get(body, "Points"), "Address"));
		case "GetNextDbVersion": {
			Integer next = versions.higherKey(Integer.parseInt(get(body, "CurrentVersion").trim()));
			return el("DBVersion", String.valueOf(next == null ? 0 : next)) + error("");
		}
		case "UpgradeToDbVersion": return upgrade(Integer.parseInt(get(body, "DBVersion").trim()));
		case "GetAddressForLatLong":
			return addressFor(Double.parseDouble(get(body, "Latitude")), Double.parseDouble(get(body, "Longitude")));
		default: throw new IllegalArgumentException("unknown method");
		}
	}

	String saveUser(String info, String auth) {
		String email = get(info, "Username"), pwd = get(info, "Pwd");
		User signedIn = users.get(key(get(auth, "Username")));
		if (signedIn != null && !signedIn.pwd.equals(get(auth, "Pwd"))) signedIn = null;
		User known = users.get(key(email));
		User u;
		if (known != null && known != signedIn) {
			if (!known.pwd.equals(pwd)) return error("The password does not match the one registered for " + email);
			u = known;
		} else if (signedIn != null) {
			u = signedIn;	// signed in: the email and password may change too
			users.remove(key(u.email));
		} else {
			u = new User(email, pwd, "", "");
		}
		u.email = email; u.pwd = pwd; u.name = get(info, "FullName"); u.phone = get(info, "Phone");
		users.put(key(email), u);
		return error("");
	}

	String createBooking(User u, String info) {
		Booking b = new Booking();
		b.user = u.email;
		b.contactName = get(info, "ContactName");
		b.contactPhone = get(info, "ContactPhone");
		b.fleet = get(info, "FleetID");
		b.conditions.addAll(all(get(info, "Conditions"), "int"));
		for (String loc : all(get(info, "Locations"), "CreateBookingRequestLocation")) b.locations.add(children(loc));
		if (b.locations.isEmpty() || street(b.locations.get(0)) == null)
			return el("BookingID", "0") + error("The pickup address is not in our service area");
		b.id = nextBookingId++;
		bookings.put(b.id, b);
		return el("BookingID", String.valueOf(b.id)) + error("");
	}

	Booking booking(User u, String id) {
		Booking b = bookings.get(Long.parseLong(id.trim()));
		return b != null && b.user.equalsIgnoreCase(u.email) ? b : null;
	}

	String bookingStatus(User u, String id) {
		Booking b = booking(u, id);
		if (b == null) return error("Booking " + id + " not found");
		Street p = street(b.locations.get(0));
		boolean car = b.carNumber.length() > 0;
		return el("Status", b.status) + el("CarNumber", b.carNumber)
				+ el("VehicleLat", car ? String.valueOf(b.carLat) : "0") + el("VehicleLng", car ? String.valueOf(b.carLng) : "0")
				+ el("PickupLat", String.valueOf(p.lat)) + el("PickupLng", String.valueOf(p.lng))
				+ el("DistanceToPickup", car ? String.valueOf(Math.round(metres(p.lat, p.lng, b.carLat, b.carLng))) : "")
				+ error("");
	}

	String bookingHistory(User u) {
		StringBuilder sb = new StringBuilder();
		for (Booking b : bookings.values()) {
			if (!b.user.equalsIgnoreCase(u.email)) continue;
			sb.append("<WSBooking>").append(el("BookingID", String.valueOf(b.id)))
					.append(el("ContactName", b.contactName)).append(el("ContactPhone", b.contactPhone))
					.append(list("Conditions", "WSCondition", b.conditions)).append(locations("WSLocation", b.locations))
					.append(el("Status", b.status)).append("</WSBooking>");
		}
		return (sb.length() > 0 ? "<Bookings>" + sb + "</Bookings>" : "") + error("");
	}

	String cancelBooking(User u, String id) {
		Booking b = booking(u, id);
		if (b == null) return error("Booking " + id + " not found");
		if (b.status.equals("Cancelled")) return error("Booking " + id + " cannot be cancelled in its current state");
		if (!b.status.equals("Dispatching") && !b.status.equals("Assigned"))
			return error("Booking " + id + " is " + b.status + " and can no longer be cancelled");
		b.status = "Cancelled";
		return error("");
	}

	String issueReport(User u, String info) {
		Booking b = booking(u, get(info, "BookingID"));
		if (b == null) return error("Booking " + get(info, "BookingID") + " not found");
		issueReports.add(new IssueReport(u.email, b.id, get(info, "Reason"), get(info, "Notes")));
		return error("");
	}

	String favouritesOf(User u) {
		StringBuilder sb = new StringBuilder();
		for (Favourite f : favourites.values()) {
			if (!f.user.equalsIgnoreCase(u.email)) continue;
			sb.append("<WSFavourite>").append(el("FavouriteID", String.valueOf(f.id))).append(el("FavouriteName", f.name))
					.append(list("Conditions", "WSCondition", f.conditions))
					.append(locations("WSFavouriteLocation", f.locations)).append("</WSFavourite>");
		}
		return (sb.length() > 0 ? "<Favourites>" + sb + "</Favourites>" : "") + error("");
	}

	String saveFavourite(User u, String info) {
		long id = Long.parseLong(get(info, "FavouriteID").trim());
		Favourite f = id == 0 ? new Favourite() : favourites.get(id);
		if (f == null || (id != 0 && !f.user.equalsIgnoreCase(u.email)))
			return el("FavouriteID", "0") + error("Favourite " + id + " not found");
		if (id == 0) {
			f.id = nextFavouriteId++;
			f.user = u.email;
		}
		f.name = get(info, "FavouriteName");
		f.conditions = all(get(info, "Conditions"), "int");
		f.locations = new ArrayList<>();
		for (String loc : all(get(info, "Locations"), "SaveFavouriteRequestLocation")) f.locations.add(children(loc));
		favourites.put(f.id, f);
		return el("FavouriteID", String.valueOf(f.id)) + error("");
	}

	String deleteFavourite(User u, String id) {
		Favourite f = favourites.get(Long.parseLong(id.trim()));
		if (f == null || !f.user.equalsIgnoreCase(u.email)) return error("Favourite " + id + " not found");
		favourites.remove(f.id);
		return error("");
	}

	/** Places each address at its street in its suburb (or the suburb's middle when no street matches). */
	String route(List<String> addresses) {
		StringBuilder legs = new StringBuilder();
		double[] prev = null;
		for (String a : addresses) {
			double[] p = place(get(a, "street_name"), get(a, "designation_name"), get(a, "suburb_name"));
			if (p == null) return error("Address not found: " + get(a, "street_name") + " " + get(a, "designation_name") + ", " + get(a, "suburb_name"));
			if (prev != null)
				legs.append("<Leg><StartAddress>").append(latLng(prev)).append("</StartAddress>")
						.append("<EndAddress>").append(latLng(p)).append("</EndAddress></Leg>");
			prev = p;
		}
		return (legs.length() > 0 ? "<Legs>" + legs + "</Legs>" : "") + error("");
	}

	double[] place(String street, String designation, String suburb) {
		double lat = 0, lng = 0;
		int n = 0;
		for (Street s : streets) {
			if (!suburbs.get(s.suburbId).name.equalsIgnoreCase(suburb.trim())) continue;
			if (s.name.equalsIgnoreCase(street.trim()) && s.designation.equalsIgnoreCase(designation.trim()))
				return new double[] { s.lat, s.lng };
			lat += s.lat; lng += s.lng; n++;
		}
		return n == 0 ? null : new double[] { lat / n, lng / n };
	}

	String upgrade(int version) {
		if (failingVersions.contains(version)) throw new IllegalStateException("address book version " + version + " unavailable");
		List<Change> changes = versions.get(version);
		if (changes == null) return error("Unknown address book version " + version);
		StringBuilder sub = new StringBuilder(), str = new StringBuilder();
		for (Change c : changes) {
			if (c.suburb != null)
				sub.append("<WSSuburb>").append(el("SuburbID", String.valueOf(c.suburb.id))).append(el("SuburbName", c.suburb.name))
						.append(el("IsPickupSuburb", c.suburb.pickup)).append(el("Deleted", String.valueOf(c.deleted))).append("</WSSuburb>");
			else
				str.append("<WSStreet>").append(el("SuburbID", String.valueOf(c.street.suburbId))).append(el("StreetID", String.valueOf(c.street.id)))
						.append(el("StreetName", c.street.name)).append(el("DesignationID", String.valueOf(c.street.designationId)))
						.append(el("DesignationName", c.street.designation)).append(el("Deleted", String.valueOf(c.deleted))).append("</WSStreet>");
		}
		return (sub.length() > 0 ? "<Suburbs>" + sub + "</Suburbs>" : "") + (str.length() > 0 ? "<Streets>" + str + "</Streets>" : "") + error("");
	}

	String addressFor(double lat, double lng) {
		Street s = nearest(lat, lng);
		double d = metres(lat, lng, s.lat, s.lng);
		if (d > MAX_ADDRESS_METRES)
			return el("suburb_id", "0") + el("street_id", "0") + el("designation_id", "0") + error("No address found near this location");
		return el("place", "") + el("unit_number", "") + el("street_number", houseNumber(d))
				+ el("suburb_id", String.valueOf(s.suburbId)) + el("suburb_name", suburbs.get(s.suburbId).name)
				+ el("street_id", String.valueOf(s.id)) + el("street_name", s.name)
				+ el("designation_id", String.valueOf(s.designationId)) + el("designation_name", s.designation) + error("");
	}

	Street nearest(double lat, double lng) {
		Street best = null;
		for (Street s : streets)
			if (best == null || metres(lat, lng, s.lat, s.lng) < metres(lat, lng, best.lat, best.lng)) best = s;
		return best;
	}

	/** Stand-in house numbering: one number every 10 m from the street's reference point. */
	static String houseNumber(double metres) {
		return String.valueOf(1 + (int) (metres / 10));
	}

	/** The data's street of a sent location (StreetID, DesignationID and SuburbID). */
	Street street(Map<String, String> loc) {
		for (Street s : streets)
			if (String.valueOf(s.id).equals(loc.get("StreetID")) && String.valueOf(s.suburbId).equals(loc.get("SuburbID"))
					&& String.valueOf(s.designationId).equals(loc.get("DesignationID"))) return s;
		return null;
	}

	// ---- the stand-in dispatcher ----

	/** Moves a booking to Assigned (a car near the pickup), PickedUp or Completed; returns what it did. */
	public synchronized String dispatch(long bookingId, String status) {
		Booking b = bookings.get(bookingId);
		if (b == null) throw new IllegalArgumentException("no booking " + bookingId);
		if (!List.of("Assigned", "PickedUp", "Completed").contains(status)) throw new IllegalArgumentException("bad status " + status);
		if (b.status.equals("Cancelled")) throw new IllegalArgumentException("booking " + bookingId + " is Cancelled");
		if (status.equals("Assigned")) {
			Street p = street(b.locations.get(0));
			b.carNumber = String.valueOf(nextCar++);
			b.carLat = p.lat + 0.004;	// about 450 m north of the pickup
			b.carLng = p.lng;
		}
		b.status = status;
		return "booking " + bookingId + " " + status + (b.carNumber.isEmpty() ? "" : " car " + b.carNumber);
	}

	void dispatchCommand(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		try {
			reply(ex, 200, "text/plain", dispatch(Long.parseLong(q.getOrDefault("booking", "0")), q.get("status")) + "\n");
		} catch (IllegalArgumentException e) {
			reply(ex, 400, "text/plain", e.getMessage() + "\n");
		}
	}

	// ---- the directions stand-in: the straight line between the two points ----

	void directions(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		double[] o, d;
		try {
			o = point(q.get("origin"));
			d = point(q.get("destination"));
		} catch (RuntimeException e) {
			// A point that is missing or not "lat,lng" answers HTTP 400 here, whereas Directions
			// JSON also takes addresses and reports INVALID_REQUEST with status 200.
			reply(ex, 400, "application/json", "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
			return;
		}
		long m = Math.round(metres(o[0], o[1], d[0], d[1]));
		String end = address(d[0], d[1]);
		String distance = "{\"value\":" + m + ",\"text\":\"" + (m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000.0)) + "\"}";
		// Steps and legs carry no duration, and steps no polyline, though Directions JSON replies
		// give both.
		String step = "{\"travel_mode\":" + str(q.getOrDefault("mode", "driving").toUpperCase()) + ",\"start_location\":" + loc(o)
				+ ",\"end_location\":" + loc(d) + ",\"distance\":" + distance
				+ ",\"html_instructions\":" + str("Head to " + end) + "}";
		String leg = "{\"start_address\":" + str(address(o[0], o[1])) + ",\"end_address\":" + str(end)
				+ ",\"start_location\":" + loc(o) + ",\"end_location\":" + loc(d) + ",\"distance\":" + distance
				+ ",\"steps\":[" + step + "]}";
		reply(ex, 200, "application/json; charset=UTF-8", "{\"status\":\"OK\",\"routes\":[{\"summary\":" + str("Straight line to " + end)
				+ ",\"copyrights\":\"Stand-in directions\",\"warnings\":[],\"overview_polyline\":{\"points\":\"\"}"	// the app draws the steps' points
				+ ",\"legs\":[" + leg + "]}]}");
	}

	/** "N STREET DESIG, SUBURB" of the nearest street. */
	String address(double lat, double lng) {
		Street s = nearest(lat, lng);
		return houseNumber(metres(lat, lng, s.lat, s.lng)) + " " + s.name + " " + s.designation + ", " + suburbs.get(s.suburbId).name;
	}

	static double[] point(String latLng) {
		String[] p = latLng.split(",");
		return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
	}

	static String loc(double[] p) { return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}"; }

	static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	// ---- helpers ----

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String key(String email) { return email.trim().toLowerCase(); }

	/** Text of the first element named tag, unescaped; "" when absent. */
	static String get(String xml, String tag) {
		List<String> l = all(xml, tag);
		return l.isEmpty() ? "" : l.get(0);
	}

	static List<String> all(String xml, String tag) {
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) out.add(unesc(m.group(1)));
		return out;
	}

	/** The child elements of a flat element, in order. */
	static Map<String, String> children(String xml) {
		Map<String, String> out = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(xml);
		while (m.find()) out.put(m.group(1), unesc(m.group(2)));
		return out;
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String name, String value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }

	static String error(String message) { return el("ErrorMessage", message); }

	static String latLng(double[] p) { return el("latitude", String.valueOf(p[0])) + el("longitude", String.valueOf(p[1])); }

	/** Array of ids (Conditions) as items with an ID element; nothing when empty. */
	static String list(String name, String item, List<String> ids) {
		if (ids.isEmpty()) return "";
		StringBuilder sb = new StringBuilder("<" + name + ">");
		for (String id : ids) sb.append("<" + item + ">").append(el("ID", id)).append("</" + item + ">");
		return sb + "</" + name + ">";
	}

	static String locations(String item, List<Map<String, String>> locs) {
		if (locs.isEmpty()) return "";
		StringBuilder sb = new StringBuilder("<Locations>");
		for (Map<String, String> l : locs) {
			sb.append("<" + item + ">");
			l.forEach((k, v) -> sb.append(el(k, v)));
			sb.append("</" + item + ">");
		}
		return sb + "</Locations>";
	}

	static String envelope(String inner) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ inner + "</soap:Body></soap:Envelope>";
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}
}
