package de.velledor.client.api;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.objects.BSCWAppointmentRule;
import de.velledor.client.objects.BSCWArtifact;
import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.util.AdvancedDate;

/**
 * Client of the groupware server's XML-RPC API (at the applet parameter "serverpath"). Each method
 * makes one XML-RPC call of the same name.
 * <p>
 * Wire format. Ids are strings. Every scalar inside a struct is a string; a field that is unset
 * is left out (XML-RPC has no null). Dates are strings of epoch milliseconds, except floating
 * ones (AdvancedDate.isFloating), which are their wall-clock time with no zone,
 * "yyyy-MM-dd'T'HH:mm:ss.SSS", written and read in the default time zone. Lists are arrays.
 * <ul>
 * <li>getName(containerId) -> name; getBSCWContactsOfContactList(containerId) -> array of
 * contacts; getAppointmentsAsAppointmentList(containerId) -> array of appointments;
 * addContact(containerId, contact) and addAppointment(containerId, appointment) -> new id;
 * changeContact(id, contact) -> id; updateAppointment(appointment with its "id") -> id;
 * deleteObject(id, containerId) -> boolean; getLastModificationDate(id) -> epoch ms.</li>
 * <li>Every listed object has "id", "modified" (epoch ms, changes with every change),
 * "mayEdit" and "mayCut" ("true"/"false"); the server ignores these four when given.</li>
 * <li>Contact: the text fields givenname, surname, middlename, honor_praefix, honor_suffix,
 * title, org, orgunit, phone, phone2, fax, home_phone, home_phone2, home_fax, mobile, mail,
 * mail2, mail3, url, home_url, adr_work_pob, adr_work_ext, adr_work_zip, adr_work_location,
 * adr_work_region, adr_work_country, adr_work_street, description, image_url (the picture's
 * address; any other text field is kept as it comes); birthday (epoch ms); categories (array of
 * strings).</li>
 * <li>Appointment: name, start, end (epoch ms; a whole-day appointment has midnight UTC of its
 * first and last day), wholeday ("true"/"false"), tzid ("FLOATING" marks floating times), descr,
 * location, priority ("high", "low", "normal"), categories (array of strings), recurrences and
 * exceptions (arrays of rules), exceptionappointments (array of appointments).</li>
 * <li>Rule: freq, interv (1 when left out), count, expire (epoch ms), byday (array of strings
 * like "2MO"), bymoday, bymonth, bysetpos, byweekno, byyearday, byhour, byminute (arrays of
 * numbers as strings), simpledate (epoch ms).</li>
 * </ul>
 * A fault keeps its code (see XmlRpcErrorCodeTranslation) for ClientException.getXmlRpcFaultCode.
 */
public class HighLevelAPI {

	/**
	 * Floating dates have no zone; they are written and read in the default time zone.
	 */
	private static final String FLOATING_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private final XmlRpcClient client = new XmlRpcClient();
	private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	/**
	 * Read when each request's headers are built, so a cookie set after construction applies from
	 * the next call on.
	 */
	private String cookie;

	public HighLevelAPI(String serverpath) throws ClientException {
		try {
			config.setServerURL(new URL(serverpath));
		} catch (MalformedURLException e) {
			throw new ClientException("Bad server address: " + serverpath, e, ClientException.CRITICAL);
		}
		client.setConfig(config);
		// The transport is subclassed only to add the cookie header to each request.
		client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client) {
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(client) {
					protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
						super.initHttpHeaders(request);
						// Without a cookie no Cookie header is sent; the Basic credentials still
						// are.
						if (cookie != null) {
							setRequestHeader("Cookie", "bscw_auth=" + cookie);
						}
					}
				};
			}
		});
	}

	/** Sends these HTTP Basic credentials with every call. */
	public void setAuthentication(String user, String password) {
		config.setBasicUserName(user);
		config.setBasicPassword(password);
	}

	/** Sends the cookie bscw_auth=cookie with every call. */
	public void setAuthCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getName(String containerId) throws ClientException {
		return (String) call("getName", containerId);
	}

	public List<BSCWContact> getBSCWContactsOfContactList(String containerId) throws ClientException {
		List<BSCWContact> list = new ArrayList<BSCWContact>();
		// The XML-RPC client returns an array as Object[]; each element is one contact struct.
		for (Object o : (Object[]) call("getBSCWContactsOfContactList", containerId)) {
			list.add(toContact((Map<?, ?>) o));
		}
		return list;
	}

	public List<BSCWAppointment> getAppointmentsAsAppointmentList(String containerId) throws ClientException {
		List<BSCWAppointment> list = new ArrayList<BSCWAppointment>();
		for (Object o : (Object[]) call("getAppointmentsAsAppointmentList", containerId)) {
			list.add(toAppointment((Map<?, ?>) o));
		}
		return list;
	}

	/** @return the id of the new contact */
	public String addContact(String containerId, BSCWContact contact) throws ClientException {
		return (String) call("addContact", containerId, fromContact(contact));
	}

	/** @return the id of the new appointment */
	public String addAppointment(String containerId, BSCWAppointment appointment) throws ClientException {
		return (String) call("addAppointment", containerId, fromAppointment(appointment));
	}

	/** @return the contact's id after the change */
	public String changeContact(String id, BSCWContact contact) throws ClientException {
		return (String) call("changeContact", id, fromContact(contact));
	}

	/** Writes the appointment over the one with its id. */
	public void updateAppointment(BSCWAppointment appointment) throws ClientException {
		Map<String, Object> struct = fromAppointment(appointment);
		// fromAppointment never writes "id", so it is added here for the server to find the
		// appointment.
		struct.put("id", appointment.getIdentifier());
		call("updateAppointment", struct);
	}

	/** @return true when the object was deleted */
	public boolean deleteObject(String id, String containerId) throws ClientException {
		return ((Boolean) call("deleteObject", id, containerId)).booleanValue();
	}

	public Date getLastModificationDate(String id) throws ClientException {
		// The server sends epoch milliseconds as a string; a non-numeric answer throws
		// NumberFormatException, not ClientException.
		return new Date(Long.parseLong((String) call("getLastModificationDate", id)));
	}

	private Object call(String method, Object... params) throws ClientException {
		Log.log(this, "XML-RPC call " + method);
		try {
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			// Every fault becomes a CRITICAL ClientException prefixed with the method name; the
			// fault itself is kept as the cause.
			throw new ClientException(method + ": " + e.getMessage(), e, ClientException.CRITICAL);
		}
	}

	// ==================== objects to structs ====================

	private static Map<String, Object> fromContact(BSCWContact c) {
		// A copy, so the contact's own field map is never changed; birthday and categories below
		// override any text field of the same name.
		Map<String, Object> m = new HashMap<String, Object>(c.getFields());
		put(m, "birthday", c.getBirthday());
		put(m, "categories", c.getCategories());
		return m;
	}

	private static Map<String, Object> fromAppointment(BSCWAppointment a) {
		Map<String, Object> m = new HashMap<String, Object>();
		put(m, "name", a.getName());
		put(m, "start", a.getStart());
		put(m, "end", a.getEnd());
		put(m, "wholeday", a.isWholeDay());
		put(m, "tzid", a.getTzid());
		put(m, "descr", a.getDescr());
		put(m, "location", a.getLocation());
		put(m, "priority", a.getPriority());
		put(m, "categories", a.getCategories());
		put(m, "recurrences", fromRules(a.getRecurrences()));
		put(m, "exceptions", fromRules(a.getExceptions()));
		if (a.getExceptionAppointments() != null) {
			List<Object> list = new ArrayList<Object>();
			for (BSCWAppointment e : a.getExceptionAppointments()) {
				list.add(fromAppointment(e));
			}
			// Each exception appointment is sent as a nested struct, converted the same way.
			m.put("exceptionappointments", list.toArray());
		}
		return m;
	}

	private static Object[] fromRules(Vector<BSCWAppointmentRule> rules) {
		// null goes through put, which then leaves the key out.
		if (rules == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (BSCWAppointmentRule r : rules) {
			Map<String, Object> m = new HashMap<String, Object>();
			put(m, "freq", r.freq);
			// count 0 is sent as "0" and read back as 0, the same as a missing count.
			put(m, "interv", r.interv);
			put(m, "count", r.count);
			put(m, "expire", r.expire);
			put(m, "byday", r.byday);
			put(m, "bymoday", r.bymoday);
			put(m, "bymonth", r.bymonth);
			put(m, "bysetpos", r.bysetpos);
			put(m, "byweekno", r.byweekno);
			put(m, "byyearday", r.byyearday);
			put(m, "byhour", r.byhour);
			put(m, "byminute", r.byminute);
			put(m, "simpledate", r.simpleDate);
			list.add(m);
		}
		return list.toArray();
	}

	/**
	 * Puts value in its wire form: nothing for null, epoch ms for a date, an array for a list or
	 * array (structs stay structs, anything else becomes a string), a string for anything else.
	 */
	private static void put(Map<String, Object> m, String key, Object value) {
		// Arrays are wrapped so that they take the same path as collections.
		if (value instanceof Object[]) {
			value = Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				// Structs stay structs; anything else becomes its string, e.g. bymonth [1, 12]
				// becomes {"1", "12"}.
				list.add(o instanceof Map ? o : String.valueOf(o));
			}
			m.put(key, list.toArray());
		} else if (value instanceof AdvancedDate && ((AdvancedDate) value).isFloating()) {
			m.put(key, new SimpleDateFormat(FLOATING_FORMAT).format((Date) value));
		} else if (value instanceof Date) {
			// For example, one second after the epoch is sent as "1000".
			m.put(key, Long.toString(((Date) value).getTime()));
		} else if (value != null) {
			m.put(key, String.valueOf(value));
		}
	}

	// ==================== structs to objects ====================

	private static BSCWContact toContact(Map<?, ?> m) {
		// The contact is created with the surname as its name.
		BSCWContact c = new BSCWContact((String) m.get("surname"), (String) m.get("id"));
		for (Map.Entry<?, ?> e : m.entrySet()) {
			// Only string values become fields; arrays such as categories are read separately
			// below.
			if (e.getValue() instanceof String) {
				c.getFields().put((String) e.getKey(), (String) e.getValue());
			}
		}
		// Server state and the birthday are dropped from the text fields, so fromContact never
		// sends them back as text.
		for (String serverKey : new String[] { "id", "modified", "mayEdit", "mayCut", "birthday" }) {
			c.getFields().remove(serverKey);
		}
		readServerState(c, m);
		c.setBirthday(date(m, "birthday"));
		c.setCategories(strings(m, "categories"));
		return c;
	}

	private static BSCWAppointment toAppointment(Map<?, ?> m) {
		BSCWAppointment a = new BSCWAppointment((String) m.get("name"), (String) m.get("id"));
		readServerState(a, m);
		a.setTzid((String) m.get("tzid"));
		a.setStart(date(m, "start"));
		a.setEnd(date(m, "end"));
		// Anything but "true", a missing value included, means not whole-day.
		a.setWholeDay("true".equals(m.get("wholeday")));
		a.setDescr((String) m.get("descr"));
		a.setLocation((String) m.get("location"));
		a.setPriority((String) m.get("priority"));
		a.setCategories(strings(m, "categories"));
		a.setRecurrences(toRules(m.get("recurrences")));
		a.setExceptions(toRules(m.get("exceptions")));
		if (m.get("exceptionappointments") != null) {
			Vector<BSCWAppointment> list = new Vector<BSCWAppointment>();
			for (Object o : (Object[]) m.get("exceptionappointments")) {
				list.add(toAppointment((Map<?, ?>) o));
			}
			a.setExceptionAppointments(list);
		}
		return a;
	}

	private static Vector<BSCWAppointmentRule> toRules(Object array) {
		if (array == null) {
			return null;
		}
		Vector<BSCWAppointmentRule> rules = new Vector<BSCWAppointmentRule>();
		for (Object o : (Object[]) array) {
			Map<?, ?> m = (Map<?, ?>) o;
			BSCWAppointmentRule r = new BSCWAppointmentRule();
			r.freq = (String) m.get("freq");
			// A missing interval counts as 1 and a missing count as 0.
			r.interv = m.get("interv") == null ? 1 : Integer.parseInt((String) m.get("interv"));
			r.count = m.get("count") == null ? 0 : Integer.parseInt((String) m.get("count"));
			r.expire = date(m, "expire");
			String[] byday = strings(m, "byday");
			r.byday = byday == null ? null : new Vector<String>(Arrays.asList(byday));
			r.bymoday = ints(m, "bymoday");
			r.bymonth = ints(m, "bymonth");
			r.bysetpos = ints(m, "bysetpos");
			r.byweekno = ints(m, "byweekno");
			r.byyearday = ints(m, "byyearday");
			r.byhour = ints(m, "byhour");
			r.byminute = ints(m, "byminute");
			r.simpleDate = date(m, "simpledate");
			rules.add(r);
		}
		return rules;
	}

	private static void readServerState(BSCWArtifact a, Map<?, ?> m) {
		a.setLastModified(date(m, "modified"));
		// A right is withheld only by an exact "false"; a missing value grants it.
		a.setRights(!"false".equals(m.get("mayEdit")), !"false".equals(m.get("mayCut")));
	}

	private static Date date(Map<?, ?> m, String key) {
		String v = (String) m.get(key);
		if (v == null) {
			return null;
		} else if (v.indexOf('T') < 0) {
			return new Date(Long.parseLong(v));
		}
		AdvancedDate floating = new AdvancedDate(new SimpleDateFormat(FLOATING_FORMAT).parse(v, new ParsePosition(0)).getTime());
		floating.setFloating(true);
		return floating;
	}

	private static String[] strings(Map<?, ?> m, String key) {
		Object[] array = (Object[]) m.get(key);
		if (array == null) {
			return null;
		}
		String[] s = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			s[i] = (String) array[i];
		}
		return s;
	}

	private static Vector<Integer> ints(Map<?, ?> m, String key) {
		String[] s = strings(m, key);
		if (s == null) {
			return null;
		}
		Vector<Integer> v = new Vector<Integer>();
		for (String x : s) {
			// For example, {"1", "15"} becomes [1, 15].
			v.add(Integer.valueOf(x));
		}
		return v;
	}
}
