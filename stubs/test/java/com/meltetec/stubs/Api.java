package com.meltetec.stubs;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the email-list service's JSON API (version 1.3), served by StubServer from the
 * sample data (stubs/sample-data.json). It checks the key, pages, filters and orders, and computes
 * every figure from the member and campaign records; only list rating, target rate and rewards are
 * stored. listSubscribe adds members to the in-memory data.
 */
class Api {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	static final Pattern MERGE = Pattern.compile("merge_vars\\[(\\w+)\\](?:\\[(\\w+)\\])?(?:\\[(\\w+)\\])?");

	/** An error answer: {"error": message, "code": code}. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final JSONObject data;

	/** Keeps the data, adding each account's extra empty lists and each list's generated members. */
	Api(JSONObject data) throws JSONException {
		this.data = data;
		JSONArray countries = data.getJSONObject("countries").names(), clients = data.getJSONObject("clients").names();
		for (JSONObject a : objs(data.getJSONArray("accounts"))) {
			JSONArray lists = a.getJSONArray("lists");
			for (int i = 1; i <= a.optInt("extra_lists"); i++) {
				lists.put(new JSONObject().put("id", String.format("e0%08d", i)).put("name", String.format("Archive %02d", i)));
			}
			for (JSONObject l : objs(lists)) {
				if (!l.has("members")) l.put("members", new JSONArray());
				JSONObject g = l.optJSONObject("generate");
				for (int i = 1; g != null && i <= g.getInt("count"); i++) {
					boolean imported = i <= g.getInt("imported");
					LocalDateTime t = parse(g.getString("from")).plusHours(imported ? 0 : (long) i * g.getInt("hours"));
					JSONObject m = new JSONObject().put("email", "reader" + i + "@example.net").put("time", TIME.format(t))
							.put("merges", new JSONObject().put("FNAME", "Reader").put("LNAME", "No. " + i)).put("rating", 1 + i % 5)
							.put("cc", countries.get(i % countries.length())).put("client", clients.get(i % clients.length()));
					if (imported) m.put("source", "import");
					if (i % g.getInt("unsub_every") == 0) m.put("status", "unsubscribed").put("out", TIME.format(t.plusHours(240)));
					l.getJSONArray("members").put(m);
				}
			}
		}
	}

	/** Answers one API call: a JSONObject, a JSONArray or Boolean.TRUE. */
	synchronized Object call(String method, Map<String, String> p) {
		try {
			return answer(String.valueOf(method), p, account(p.get("apikey")));
		} catch (Fail f) {
			return error(f.code, f.getMessage());
		} catch (NumberFormatException e) {
			return error(-90, "Invalid number: " + e.getMessage());
		} catch (JSONException e) {
			return error(-99, "Unexpected error: " + e.getMessage());
		}
	}

	static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("error", message).put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The account of a key; the key's datacenter (after its last '-') must be the account's. */
	private JSONObject account(String key) {
		String k = key == null ? "" : key;
		for (JSONObject a : objs(data.optJSONArray("accounts"))) {
			String own = a.optString("key");
			if (own.equals(k)) return a;
			if (k.contains("-") && own.startsWith(k.substring(0, k.lastIndexOf('-') + 1))) {
				throw new Fail(104, "Invalid API key: datacenter " + k.substring(k.lastIndexOf('-') + 1) + " is not this account's");
			}
		}
		throw new Fail(104, "Invalid API key: " + k);
	}

	private Object answer(String method, Map<String, String> p, JSONObject a) throws JSONException {
		JSONArray out = new JSONArray();
		switch (method) {
		case "getAccountDetails":
			// Only username and rewards are returned here. The service's getAccountDetails answers
			// with many more account fields, such as the plan and the timezone.
			return new JSONObject().put("username", a.get("username")).put("rewards", a.get("rewards"));
		case "chimpChatter":
			return chatter(a);
		case "lists": {
			List<JSONObject> lists = new ArrayList<>();
			for (JSONObject l : objs(a.getJSONArray("lists"))) {
				if (!p.containsKey("filters[list_id]") || l.getString("id").equals(p.get("filters[list_id]"))) lists.add(l);
			}
			for (JSONObject l : page(lists, p, 25)) out.put(listInfo(a, l));
			return new JSONObject().put("total", lists.size()).put("data", out);
		}
		case "listGrowthHistory":
			return growth(list(a, p.get("id")));
		case "listClients": {
			List<JSONObject> ms = members(list(a, p.get("id")), "subscribed");
			Map<String, Integer> n = new TreeMap<>();
			for (JSONObject m : ms) add(n, m.optString("client"));
			int known = 0;
			for (int c : n.values()) known += c;
			JSONObject kinds = data.getJSONObject("clients"), clients = new JSONObject();
			for (String kind : new String[] {"desktop", "mobile"}) {
				JSONArray list = new JSONArray();
				int share = 0;
				for (Map.Entry<String, Integer> e : byCount(n)) {
					if (!kinds.optString(e.getKey(), "desktop").equals(kind)) continue;
					list.put(new JSONObject().put("client", e.getKey()).put("percent", round(e.getValue() / (double) known, 4)).put("members", e.getValue()));
					share += e.getValue();
				}
				clients.put(kind, new JSONObject().put("penetration", known == 0 ? 0 : round(share / (double) known, 4)).put("clients", list));
			}
			return clients;
		}
		case "listLocations": {
			List<JSONObject> ms = members(list(a, p.get("id")), "subscribed");
			Map<String, Integer> n = new TreeMap<>();
			for (JSONObject m : ms) add(n, m.optString("cc"));
			for (Map.Entry<String, Integer> e : byCount(n)) {
				out.put(new JSONObject().put("country", country(e.getKey())).put("cc", e.getKey())
						.put("percent", round(100.0 * e.getValue() / ms.size(), 2)).put("total", e.getValue()));
			}
			return out;
		}
		case "listMembers": {
			List<JSONObject> ms = members(list(a, p.get("id")), p.getOrDefault("status", "subscribed"));
			for (JSONObject m : page(ms, p, 100)) out.put(new JSONObject().put("email", m.get("email")).put("timestamp", m.get("time")));
			return new JSONObject().put("total", ms.size()).put("data", out);
		}
		case "listMemberInfo":
			// Only one email_address is read here. The service's listMemberInfo takes an array of
			// up to 50 addresses and answers for each of them.
			return memberInfo(list(a, p.get("id")), p.getOrDefault("email_address", ""));
		case "listMergeVars":
			return mergeVars(list(a, p.get("id")));
		case "listInterestGroupings": {
			JSONObject l = list(a, p.get("id"));
			List<JSONObject> ms = members(l, "subscribed");
			for (JSONObject g : objs(l.optJSONArray("groupings"))) {
				JSONArray names = g.getJSONArray("groups"), groups = new JSONArray();
				for (int i = 0; i < names.length(); i++) {
					int n = 0;
					for (JSONObject m : ms) n += groupsOf(m, g.getString("name")).contains(names.getString(i)) ? 1 : 0;
					groups.put(new JSONObject().put("bit", 1 << i).put("name", names.get(i)).put("display_order", i + 1).put("subscribers", n));
				}
				out.put(new JSONObject().put("id", out.length() + 1).put("name", g.get("name")).put("form_field", g.get("form_field"))
						.put("display_order", out.length() + 1).put("groups", groups));
			}
			return out;
		}
		case "listSubscribe":
			return subscribe(list(a, p.get("id")), p);
		case "campaigns": {
			boolean exact = !"false".equals(p.get("filters[exact]"));
			List<JSONObject> cs = new ArrayList<>();
			for (JSONObject c : objs(a.getJSONArray("campaigns"))) {
				if (match(c, "status", p, exact) && match(c, "type", p, exact) && match(c, "list_id", p, true)) cs.add(c);
			}
			cs.sort(Comparator.comparing((JSONObject c) -> c.optString("send_time")).reversed());
			for (JSONObject c : page(cs, p, 25)) {
				String id = c.getString("id");
				out.put(new JSONObject().put("id", id).put("list_id", c.get("list_id")).put("title", c.get("title")).put("subject", c.optString("subject", c.getString("title")))
						.put("type", c.get("type")).put("status", c.get("status")).put("send_time", c.optString("send_time"))
						.put("emails_sent", stats(a, c).get("emails_sent")).put("archive_url", "http://archive.example/c/" + id));
			}
			return new JSONObject().put("total", cs.size()).put("data", out);
		}
		case "campaignStats":
			return stats(a, campaign(a, p));
		case "campaignGeoOpens": {
			JSONObject c = campaign(a, p), l = list(a, c.getString("list_id"));
			Map<String, Integer> n = new TreeMap<>();
			for (JSONArray o : arrays(rows(c, "opens"))) {
				JSONObject m = member(l, o.getString(0));
				add(n, o.optString(2, m == null ? "" : m.optString("cc")));
			}
			for (Map.Entry<String, Integer> e : byCount(n)) out.put(new JSONObject().put("code", e.getKey()).put("name", country(e.getKey())).put("opens", e.getValue()));
			return out;
		}
		case "campaignEcommOrders": {
			JSONObject c = campaign(a, p);
			List<JSONArray> orders = arrays(rows(c, "orders"));
			for (JSONArray o : page(orders, p, 100)) {
				out.put(new JSONObject().put("order_id", c.getString("id") + "-" + (orders.indexOf(o) + 1)).put("campaign_id", c.get("id"))
						.put("email", o.get(0)).put("order_total", o.getDouble(1)).put("order_date", o.get(2)));
			}
			return new JSONObject().put("total", orders.size()).put("data", out);
		}
		case "campaignEepUrlStats": {
			String first = "", last = "";
			for (JSONArray t : arrays(rows(campaign(a, p), "tweets"))) {
				out.put(new JSONObject().put("status", t.get(0)).put("screen_name", t.get(1)).put("datetime", t.get(2)));
				first = first.isEmpty() || t.getString(2).compareTo(first) < 0 ? t.getString(2) : first;
				last = t.getString(2).compareTo(last) > 0 ? t.getString(2) : last;
			}
			return new JSONObject().put("twitter", new JSONObject().put("tweets", out.length()).put("first_tweet", first).put("last_tweet", last).put("statuses", out));
		}
		}
		throw new Fail(-32601, "Unknown method: " + method);
	}

	/** A list entry with its stats: counts, since-last-send counts, monthly rates, campaign rates. */
	private JSONObject listInfo(JSONObject a, JSONObject l) throws JSONException {
		List<JSONObject> sent = sent(a, l.getString("id"));
		String lastSend = sent.isEmpty() ? "" : sent.get(0).getString("send_time");
		int[] n = new int[6]; // subscribed, unsubscribed, cleaned; then each since the last send
		for (JSONObject m : members(l, null)) {
			int k = List.of("subscribed", "unsubscribed", "cleaned").indexOf(status(m));
			if (k < 0) continue;
			n[k]++;
			if (m.optString(k == 0 ? "time" : "out").compareTo(lastSend) > 0) n[k + 3]++;
		}
		int opens = 0, clicks = 0, emails = 0;
		for (JSONObject c : sent) {
			JSONObject s = stats(a, c);
			opens += s.getInt("unique_opens");
			clicks += s.getInt("unique_clicks");
			emails += s.getInt("emails_sent");
		}
		JSONArray growth = growth(l);
		int months = Math.max(1, growth.length()), subs = 0;
		for (JSONObject g : objs(growth)) subs += g.getInt("optins") + g.getInt("imports");
		JSONObject stats = new JSONObject().put("member_count", n[0]).put("unsubscribe_count", n[1]).put("cleaned_count", n[2])
				.put("member_count_since_send", n[3]).put("unsubscribe_count_since_send", n[4]).put("cleaned_count_since_send", n[5])
				.put("campaign_count", sent.size()).put("merge_var_count", mergeVars(l).length())
				.put("avg_sub_rate", round(subs / (double) months, 1)).put("avg_unsub_rate", round(n[1] / (double) months, 1))
				.put("target_sub_rate", l.optDouble("target_sub_rate", 0))
				.put("open_rate", emails == 0 ? 0 : round(100.0 * opens / emails, 2)).put("click_rate", emails == 0 ? 0 : round(100.0 * clicks / emails, 2));
		return new JSONObject().put("id", l.get("id")).put("name", l.get("name")).put("list_rating", l.optDouble("list_rating", 0))
				.put("subscribe_url_short", "http://eepurl.example/" + l.get("id")).put("stats", stats);
	}

	/** Months from the first subscribe to the last activity, oldest first. */
	private JSONArray growth(JSONObject l) throws JSONException {
		List<JSONObject> ms = members(l, null);
		JSONArray out = new JSONArray();
		if (ms.isEmpty()) return out;
		String end = "";
		for (JSONObject m : ms) {
			for (String t : new String[] {m.optString("time"), m.optString("out")}) end = t.compareTo(end) > 0 ? t : end;
		}
		for (YearMonth ym = YearMonth.parse(ms.get(0).getString("time").substring(0, 7)); ym.toString().compareTo(end) <= 0; ym = ym.plusMonths(1)) {
			int existing = 0, imports = 0, optins = 0;
			for (JSONObject m : ms) {
				if (on(m, ym + "-01 00:00:00")) existing++;
				else if (m.getString("time").startsWith(ym.toString())) {
					if (m.optString("source").equals("import")) imports++;
					else optins++;
				}
			}
			out.put(new JSONObject().put("month", ym.toString()).put("existing", existing).put("imports", imports).put("optins", optins));
		}
		return out;
	}

	private JSONObject memberInfo(JSONObject l, String email) throws JSONException {
		JSONObject m = member(l, email);
		if (m == null) {
			return new JSONObject().put("success", 0).put("errors", 1).put("data", new JSONArray().put(new JSONObject()
					.put("email_address", email).put("error", "There is no record of \"" + email + "\" in the list").put("code", 232)));
		}
		JSONObject merges = new JSONObject().put("EMAIL", m.get("email")), own = m.optJSONObject("merges");
		for (JSONObject f : objs(mergeVars(l))) {
			String tag = f.getString("tag");
			if (!tag.equals("EMAIL")) merges.put(tag, own == null || !own.has(tag) ? "" : own.get(tag));
		}
		JSONArray groupings = new JSONArray();
		for (JSONObject g : objs(l.optJSONArray("groupings"))) {
			List<String> names = new ArrayList<>();
			for (String s : groupsOf(m, g.getString("name"))) names.add(s.replace(",", "\\,"));
			groupings.put(new JSONObject().put("id", groupings.length() + 1).put("name", g.get("name")).put("groups", String.join(", ", names)));
		}
		merges.put("GROUPINGS", groupings);
		JSONObject info = new JSONObject().put("id", Integer.toHexString(m.getString("email").hashCode())).put("email", m.get("email"))
				.put("email_type", "html").put("status", status(m)).put("timestamp", m.get("time")).put("member_rating", m.optInt("rating"))
				.put("list_id", l.get("id")).put("list_name", l.get("name")).put("merges", merges);
		if (m.has("cc")) info.put("geo", new JSONObject().put("cc", m.get("cc")).put("region", m.optString("region")));
		if (m.has("client")) info.put("clients", new JSONObject().put("name", m.get("client")));
		return new JSONObject().put("success", 1).put("errors", 0).put("data", new JSONArray().put(info));
	}

	/** The list's fields in form order: the shared ones, then its own; "required" names the extra required tags. */
	private JSONArray mergeVars(JSONObject l) throws JSONException {
		List<JSONObject> fields = objs(data.getJSONArray("merge_vars"));
		fields.addAll(objs(l.optJSONArray("merge_vars")));
		JSONArray out = new JSONArray();
		for (JSONObject f : fields) {
			JSONObject v = new JSONObject(f.toString()).put("req", f.optBoolean("req") || strings(l.optJSONArray("required")).contains(f.getString("tag")));
			out.put(v.put("order", out.length() + 1).put("public", true).put("show", true).put("default", "").put("size", "25"));
		}
		return out;
	}

	/** Checks the email, the required fields and the groups, then adds the member. */
	private Object subscribe(JSONObject l, Map<String, String> p) throws JSONException {
		String email = p.getOrDefault("email_address", p.getOrDefault("merge_vars[EMAIL]", "")).trim(), name = l.getString("name");
		if (!EMAIL.matcher(email).matches()) throw new Fail(502, "Invalid Email Address: " + email);
		JSONObject old = member(l, email);
		// An address already subscribed always fails here. update_existing, which makes the
		// service update that member instead, is ignored.
		if (old != null && status(old).equals("subscribed")) {
			throw new Fail(214, email + " is already subscribed to list " + name + ". <a href=\"http://lists.example/profile?e=" + email + "\">Click here to update your profile.</a>");
		}
		if (old != null) throw new Fail(212, email + " is " + status(old) + " from list " + name + " and cannot be resubscribed here.");
		JSONObject given = new JSONObject(), merges = new JSONObject(), groups = new JSONObject();
		Map<String, JSONObject> groupings = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher x = MERGE.matcher(e.getKey());
			if (!x.matches() || x.group(3) != null && !x.group(1).equals("GROUPINGS")) continue;
			if (x.group(1).equals("GROUPINGS")) {
				if (!groupings.containsKey(x.group(2))) groupings.put(x.group(2), new JSONObject());
				groupings.get(x.group(2)).put(String.valueOf(x.group(3)), e.getValue());
			} else if (x.group(2) != null) {
				if (!given.has(x.group(1))) given.put(x.group(1), new JSONObject());
				given.getJSONObject(x.group(1)).put(x.group(2), e.getValue());
			} else {
				given.put(x.group(1), e.getValue());
			}
		}
		for (JSONObject f : objs(mergeVars(l))) {
			String tag = f.getString("tag");
			if (tag.equals("EMAIL")) continue;
			if (f.getBoolean("req") && given.optString(tag).trim().isEmpty()) throw new Fail(250, f.getString("name") + " must be provided - Please enter a value");
			if (given.has(tag)) merges.put(tag, given.get(tag));
		}
		for (JSONObject gv : groupings.values()) {
			JSONObject g = null;
			for (JSONObject each : objs(l.optJSONArray("groupings"))) if (each.getString("name").equals(gv.optString("name"))) g = each;
			if (g == null) throw new Fail(270, "\"" + gv.optString("name") + "\" is not a valid Interest Grouping on the list: " + name);
			JSONArray chosen = new JSONArray();
			for (String s : gv.optString("groups").split("(?<!\\\\),")) {
				String group = s.trim().replace("\\,", ",");
				if (group.isEmpty()) continue;
				if (!strings(g.getJSONArray("groups")).contains(group)) throw new Fail(270, "\"" + group + "\" is not a valid Interest Group for \"" + g.get("name") + "\" on the list: " + name);
				chosen.put(group);
			}
			groups.put(g.getString("name"), chosen);
		}
		// The member is stored as subscribed at once, and double_optin and send_welcome are
		// ignored. The service, with its default double opt-in, adds the address only after the
		// confirmation email is answered.
		l.getJSONArray("members").put(new JSONObject().put("email", email).put("merges", merges).put("groups", groups).put("rating", 2)
				.put("time", TIME.format(LocalDateTime.now())));
		return Boolean.TRUE;
	}

	/** A campaign's figures from its recipients (the list's members at send time) and their activity. */
	private JSONObject stats(JSONObject a, JSONObject c) throws JSONException {
		String send = c.optString("send_time");
		int sent = 0, syntax = 0, hard = 0;
		for (JSONObject m : send.isEmpty() ? List.<JSONObject>of() : members(list(a, c.getString("list_id")), null)) {
			if (!on(m, send)) continue;
			sent++;
			if (!EMAIL.matcher(m.getString("email")).matches()) syntax++;
		}
		JSONArray opens = rows(c, "opens"), clicks = rows(c, "clicks"), bounces = rows(c, "bounces"), series = new JSONArray();
		for (JSONArray b : arrays(bounces)) hard += b.optString(1).equals("hard") ? 1 : 0;
		LocalDateTime hour = send.isEmpty() ? null : parse(send).truncatedTo(ChronoUnit.HOURS);
		for (int i = 0; hour != null && i < 24; i++, hour = hour.plusHours(1)) {
			String h = TIME.format(hour);
			series.put(new JSONObject().put("timestamp", h).put("emails_sent", i == 0 ? sent : 0)
					.put("unique_opens", distinct(opens, h.substring(0, 13))).put("recipients_click", distinct(clicks, h.substring(0, 13))));
		}
		return new JSONObject().put("emails_sent", sent).put("syntax_errors", syntax).put("hard_bounces", hard).put("soft_bounces", bounces.length() - hard)
				.put("unsubscribes", rows(c, "unsubscribes").length()).put("abuse_reports", rows(c, "complaints").length()).put("forwards", rows(c, "forwards").length())
				.put("opens", opens.length()).put("unique_opens", distinct(opens, "")).put("last_open", latest(opens))
				.put("clicks", clicks.length()).put("unique_clicks", distinct(clicks, "")).put("users_who_clicked", distinct(clicks, "")).put("last_click", latest(clicks))
				.put("timeseries", series);
	}

	/** Subscribes, unsubscribes, profile updates and imports of the account's lists, and forwards, newest first. */
	private JSONArray chatter(JSONObject a) throws JSONException {
		List<JSONObject> events = new ArrayList<>();
		for (JSONObject l : objs(a.getJSONArray("lists"))) {
			String id = l.getString("id"), name = l.getString("name");
			Map<String, Integer> imports = new TreeMap<>();
			for (JSONObject m : members(l, null)) {
				String email = m.getString("email");
				if (m.optString("source").equals("import")) add(imports, m.getString("time"));
				else events.add(event("lists:new-subscriber", email + " subscribed to " + name, id, "", m.getString("time")));
				if (status(m).equals("unsubscribed")) events.add(event("lists:unsubscribes", email + " unsubscribed from " + name, id, "", m.getString("out")));
				if (m.has("updated")) events.add(event("lists:profile-updates", email + " updated their profile on " + name, id, "", m.getString("updated")));
			}
			for (Map.Entry<String, Integer> e : imports.entrySet()) events.add(event("lists:imports", e.getValue() + " members imported into " + name, id, "", e.getKey()));
		}
		for (JSONObject c : objs(a.getJSONArray("campaigns"))) {
			for (JSONArray f : arrays(rows(c, "forwards"))) {
				events.add(event("campaigns:forward-to-friend", f.getString(0) + " forwarded " + c.getString("title"), c.getString("list_id"), c.getString("id"), f.getString(1)));
			}
		}
		events.sort(Comparator.comparing((JSONObject e) -> e.optString("update_time")).reversed());
		return new JSONArray(events.subList(0, Math.min(50, events.size())));
	}

	private static JSONObject event(String type, String message, String listId, String campaignId, String time) throws JSONException {
		return new JSONObject().put("message", message).put("type", type).put("list_id", listId).put("campaign_id", campaignId).put("update_time", time);
	}

	// lookups

	private JSONObject list(JSONObject a, String id) throws JSONException {
		for (JSONObject l : objs(a.getJSONArray("lists"))) if (l.getString("id").equals(id)) return l;
		throw new Fail(200, "Invalid List ID: " + id);
	}

	private JSONObject campaign(JSONObject a, Map<String, String> p) throws JSONException {
		for (JSONObject c : objs(a.getJSONArray("campaigns"))) if (c.getString("id").equals(p.get("cid"))) return c;
		throw new Fail(300, "Invalid Campaign ID: " + p.get("cid"));
	}

	/** The list's sent campaigns, newest first. */
	private List<JSONObject> sent(JSONObject a, String listId) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : objs(a.getJSONArray("campaigns"))) if (c.getString("list_id").equals(listId) && c.getString("status").equals("sent")) out.add(c);
		out.sort(Comparator.comparing((JSONObject c) -> c.optString("send_time")).reversed());
		return out;
	}

	/** The list's members with that status (all for null), oldest subscription first. */
	static List<JSONObject> members(JSONObject l, String status) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : objs(l.optJSONArray("members"))) if (status == null || status.equals(status(m))) out.add(m);
		out.sort(Comparator.comparing((JSONObject m) -> m.optString("time")));
		return out;
	}

	static JSONObject member(JSONObject l, String email) {
		for (JSONObject m : objs(l.optJSONArray("members"))) if (m.optString("email").equalsIgnoreCase(email)) return m;
		return null;
	}

	static String status(JSONObject m) {
		return m.optString("status", "subscribed");
	}

	/** Whether the member was on the list at that time. */
	static boolean on(JSONObject m, String time) {
		return m.optString("time").compareTo(time) <= 0 && (m.optString("out").isEmpty() || m.optString("out").compareTo(time) > 0);
	}

	static List<String> groupsOf(JSONObject m, String grouping) {
		JSONObject g = m.optJSONObject("groups");
		return strings(g == null ? null : g.optJSONArray(grouping));
	}

	private String country(String cc) throws JSONException {
		return data.getJSONObject("countries").optString(cc, cc);
	}

	// helpers

	static boolean match(JSONObject c, String field, Map<String, String> p, boolean exact) {
		String want = p.get("filters[" + field + "]");
		if (want == null || want.isEmpty()) return true;
		for (String w : want.split(",")) if (exact ? c.optString(field).equals(w.trim()) : c.optString(field).contains(w.trim())) return true;
		return false;
	}

	/** Page number "start" (0 first) of size "limit". */
	static <T> List<T> page(List<T> all, Map<String, String> p, int limit) {
		// limit has no upper bound here, whereas the service caps the page size of each method.
		int size = Math.max(1, Integer.parseInt(p.getOrDefault("limit", String.valueOf(limit)).trim()));
		int from = (int) Math.min(all.size(), (long) Math.max(0, Integer.parseInt(p.getOrDefault("start", "0").trim())) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	static JSONArray rows(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	/** People (first column) whose first time (second column) starts with the prefix. */
	static int distinct(JSONArray rows, String prefix) {
		Map<String, String> first = new HashMap<>();
		for (JSONArray r : arrays(rows)) first.merge(r.optString(0).toLowerCase(), r.optString(1), (x, y) -> x.compareTo(y) <= 0 ? x : y);
		int n = 0;
		for (String t : first.values()) n += t.startsWith(prefix) ? 1 : 0;
		return n;
	}

	static String latest(JSONArray rows) {
		String last = "";
		for (JSONArray r : arrays(rows)) last = r.optString(1).compareTo(last) > 0 ? r.optString(1) : last;
		return last;
	}

	static void add(Map<String, Integer> counts, String key) {
		if (!key.isEmpty()) counts.merge(key, 1, Integer::sum);
	}

	static List<Map.Entry<String, Integer>> byCount(Map<String, Integer> counts) {
		List<Map.Entry<String, Integer>> out = new ArrayList<>(counts.entrySet());
		out.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		return out;
	}

	static double round(double x, int digits) {
		return Math.round(x * Math.pow(10, digits)) / Math.pow(10, digits);
	}

	static LocalDateTime parse(String time) {
		return LocalDateTime.parse(time, TIME);
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
		return out;
	}

	static List<JSONObject> objs(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
		return out;
	}

	static List<JSONArray> arrays(JSONArray a) {
		List<JSONArray> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONArray(i));
		return out;
	}
}
