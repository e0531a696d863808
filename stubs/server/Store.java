// Stand-in for the app's microblog servers, written for this project: the in-memory store
// (users, statuses with comments/reposts/retweets, favourites, follows, blocks, direct messages,
// venues, cells, pictures, notices, sessions) and every answer computed from it.
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state of the replacement server. Every method is synchronized. The int results of the
 * actions are the HTTP status the server answers: 200 done, 403 not allowed / nothing to change,
 * 404 no such user, status or message.
 */
public final class Store {

	/** Radius of location_timeline.json and venues.json, in km. */
	public static final double RADIUS_KM = 5;
	/** Page size of followlist.php / followerslist.php. */
	public static final int FOLLOW_PAGE = 30;
	/** Base of uploaded picture URLs: PICTURE_BASE + n + ".jpg". */
	public static final String PICTURE_BASE = "http://pic.news.example/p/";

	private static final Pattern MENTION = Pattern.compile("@([^\\s@:：,，.。!！?？/()（）#]+)");
	private static final Pattern TOPIC = Pattern.compile("#([^#\\r\\n]{1,40})#");

	public static final class User {
		public final long id;
		public final String name;
		public String password, screenName, location = "", gender = "0", url = "";

		User(long id, String name, String password, String screenName) {
			this.id = id;
			this.name = name;
			this.password = password;
			this.screenName = screenName;
		}
	}

	/**
	 * A post. replyTo set: a comment on that status; repostOf set: a repost of it. inTimeline
	 * false: a comment only (shown in replylist.php, not in timelines).
	 */
	public static final class Status {
		public final long id, userId, createdAt;
		public final String text, source;
		public final Double lat, lng;
		public final Long venueId, replyTo, repostOf;
		public final boolean inTimeline;
		final long seq;

		Status(long id, long seq, long userId, long createdAt, String text, String source, Double lat, Double lng,
				Long venueId, Long replyTo, Long repostOf, boolean inTimeline) {
			this.id = id;
			this.seq = seq;
			this.userId = userId;
			this.createdAt = createdAt;
			this.text = text;
			this.source = source;
			this.lat = lat;
			this.lng = lng;
			this.venueId = venueId;
			this.replyTo = replyTo;
			this.repostOf = repostOf;
			this.inTimeline = inTimeline;
		}
	}

	public static final class Message {
		public final long id, senderId, recipientId, createdAt;
		public final String text;
		public boolean deletedBySender, deletedByRecipient;

		Message(long id, long senderId, long recipientId, long createdAt, String text) {
			this.id = id;
			this.senderId = senderId;
			this.recipientId = recipientId;
			this.createdAt = createdAt;
			this.text = text;
		}
	}

	public static final class Venue {
		public final long id;
		public final String name, address, state, province, city;
		public final double lat, lng;

		Venue(long id, String name, String address, String state, String province, String city, double lat, double lng) {
			this.id = id;
			this.name = name;
			this.address = address;
			this.state = state;
			this.province = province;
			this.city = city;
			this.lat = lat;
			this.lng = lng;
		}
	}

	public static final class Notice {
		public final int version, times;
		public final String appVersion, title, content;

		Notice(int version, int times, String appVersion, String title, String content) {
			this.version = version;
			this.times = times;
			this.appVersion = appVersion;
			this.title = title;
			this.content = content;
		}
	}

	/** follow (from follows to), block, favourite / retweet (from user, to status). */
	private static final class Link {
		final long from, to, time, seq;

		Link(long from, long to, long time, long seq) {
			this.from = from;
			this.to = to;
			this.time = time;
			this.seq = seq;
		}
	}

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final TreeMap<Long, Status> statuses = new TreeMap<Long, Status>();
	private final TreeMap<Long, Message> messages = new TreeMap<Long, Message>();
	private final Map<Long, Venue> venues = new LinkedHashMap<Long, Venue>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<String, double[]> cells = new HashMap<String, double[]>();
	private final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<Long, long[]> pollMarks = new HashMap<Long, long[]>();
	private final List<Link> follows = new ArrayList<Link>();
	private final List<Link> blocks = new ArrayList<Link>();
	private final List<Link> favourites = new ArrayList<Link>();
	private final List<Link> retweets = new ArrayList<Link>();
	private final SecureRandom random = new SecureRandom();
	private long lastUser, lastStatus, lastMessage, lastVenue, seq, clockOffset;
	private int lastPicture;

	/** Empties the store; ids start again at 1. */
	public synchronized void clear() {
		users.clear();
		statuses.clear();
		messages.clear();
		venues.clear();
		notices.clear();
		cells.clear();
		pictures.clear();
		sessions.clear();
		pollMarks.clear();
		follows.clear();
		blocks.clear();
		favourites.clear();
		retweets.clear();
		lastUser = lastStatus = lastMessage = lastVenue = seq = clockOffset = 0;
		lastPicture = 0;
	}

	/** Moves the store's clock forward (ages everything stored, e.g. for topRetweets periods). */
	public synchronized void advance(long millis) {
		clockOffset += millis;
	}

	synchronized long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	// ---- users and sessions

	/** Adds a user; screenName null or empty = name. Throws if the name is empty or taken. */
	public synchronized long addUser(String name, String password, String screenName) {
		if (name == null || name.length() == 0 || lookup(name, false) != null)
			throw new IllegalArgumentException("user name empty or taken: " + name);
		User u = new User(++lastUser, name, password == null ? "" : password,
				screenName == null || screenName.length() == 0 ? name : screenName);
		users.put(u.id, u);
		return u.id;
	}

	public synchronized void setProfile(long userId, String location, String gender, String url) {
		User u = users.get(userId);
		u.location = location == null ? "" : location;
		u.gender = gender == null ? "0" : gender;
		u.url = url == null ? "" : url;
	}

	public synchronized User user(long id) {
		return users.get(id);
	}

	/** A user by name, then screen name, then numeric id (idFirst: id before the names). */
	public synchronized User lookup(String s, boolean idFirst) {
		if (s == null)
			return null;
		User byId = null;
		if (s.matches("\\d{1,18}"))
			byId = users.get(Long.valueOf(s));
		if (idFirst && byId != null)
			return byId;
		for (User u : users.values())
			if (u.name.equals(s))
				return u;
		for (User u : users.values())
			if (u.screenName.equals(s))
				return u;
		return byId;
	}

	/** Registration: "success" or "used". */
	public synchronized String register(String name, String password) {
		if (lookup(name, false) != null)
			return "used";
		addUser(name, password, name);
		return "success";
	}

	/** The user with this name (or screen name) and password, or null. */
	public synchronized User authenticate(String name, String password) {
		User u = lookup(name, false);
		return u == null || password == null || !u.password.equals(password) ? null : u;
	}

	/** Checks name (or screen name) and password; returns a new session value, or null. */
	public synchronized String signIn(String name, String password) {
		User u = authenticate(name, password);
		if (u == null)
			return null;
		StringBuilder sb = new StringBuilder();
		byte[] b = new byte[16];
		random.nextBytes(b);
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		sessions.put(sb.toString(), u.id);
		return sb.toString();
	}

	/** The user of a session value, or null. */
	public synchronized Long sessionUser(String session) {
		return session == null ? null : sessions.get(session);
	}

	// ---- statuses

	public long addStatus(long userId, String text) {
		return addStatus(userId, text, null, null, null, null, null);
	}

	/** A timeline status; replyTo makes it also a comment on that status, repostOf a repost of it. */
	public synchronized long addStatus(long userId, String text, Double lat, Double lng, Long venueId, Long replyTo,
			Long repostOf) {
		return post(userId, text, "web", lat, lng, venueId, replyTo, repostOf, true).id;
	}

	/** A comment on a status that does not show in timelines. */
	public synchronized long addComment(long userId, long statusId, String text) {
		return post(userId, text, "web", null, null, null, statusId, null, false).id;
	}

	synchronized Status post(long userId, String text, String source, Double lat, Double lng, Long venueId,
			Long replyTo, Long repostOf, boolean inTimeline) {
		if (!users.containsKey(userId))
			throw new IllegalArgumentException("no user " + userId);
		if (venueId != null && !venues.containsKey(venueId))
			throw new IllegalArgumentException("no venue " + venueId);
		if (replyTo != null && !statuses.containsKey(replyTo) || repostOf != null && !statuses.containsKey(repostOf))
			throw new IllegalArgumentException("no status " + replyTo + "/" + repostOf);
		Status s = new Status(++lastStatus, ++seq, userId, now(), text == null ? "" : text, source, lat, lng, venueId,
				replyTo, repostOf, inTimeline);
		statuses.put(s.id, s);
		return s;
	}

	public synchronized Status status(long id) {
		return statuses.get(id);
	}

	/** All posts of a user (timeline statuses and comments), newest first. */
	public synchronized List<Status> statusesOf(long userId) {
		List<Status> l = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (s.userId == userId)
				l.add(s);
		return l;
	}

	/** Comments on a status, newest first. */
	public synchronized List<Status> comments(long statusId) {
		List<Status> l = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (s.replyTo != null && s.replyTo == statusId)
				l.add(s);
		return l;
	}

	public synchronized int commentsCount(long statusId) {
		return comments(statusId).size();
	}

	/** Plain retweets plus reposts of a status. */
	public synchronized int retweetCount(long statusId) {
		int n = 0;
		for (Link l : retweets)
			if (l.to == statusId)
				n++;
		for (Status s : statuses.values())
			if (s.repostOf != null && s.repostOf == statusId)
				n++;
		return n;
	}

	public synchronized boolean retweeted(long userId, long statusId) {
		return find(retweets, userId, statusId) != null;
	}

	/** A plain retweet (rebroadcast). 403 for one's own status or a second retweet. */
	public synchronized int retweet(long userId, long statusId) {
		Status s = statuses.get(statusId);
		if (s == null || !users.containsKey(userId))
			return 404;
		if (s.userId == userId || find(retweets, userId, statusId) != null)
			return 403;
		retweets.add(new Link(userId, statusId, now(), ++seq));
		return 200;
	}

	/** statuses/destroy: undoes the user's retweet of the status, else deletes the user's own status. */
	public synchronized int destroy(long userId, long statusId) {
		Link l = find(retweets, userId, statusId);
		if (l != null) {
			retweets.remove(l);
			return 200;
		}
		Status s = statuses.get(statusId);
		if (s == null)
			return 404;
		if (s.userId != userId)
			return 403;
		statuses.remove(statusId);
		removeTo(retweets, statusId);
		removeTo(favourites, statusId);
		return 200;
	}

	// ---- favourites, follows, blocks

	public synchronized int favourite(long userId, long statusId) {
		if (!statuses.containsKey(statusId) || !users.containsKey(userId))
			return 404;
		if (find(favourites, userId, statusId) != null)
			return 403;
		favourites.add(new Link(userId, statusId, now(), ++seq));
		return 200;
	}

	public synchronized int unfavourite(long userId, long statusId) {
		return favourites.remove(find(favourites, userId, statusId)) ? 200 : 404;
	}

	public synchronized boolean favourited(long userId, long statusId) {
		return find(favourites, userId, statusId) != null;
	}

	/** Status ids a user favourited, highest id first. */
	public synchronized List<Long> favourites(long userId) {
		List<Long> l = new ArrayList<Long>();
		for (Link f : favourites)
			if (f.from == userId)
				l.add(f.to);
		Collections.sort(l, Collections.reverseOrder());
		return l;
	}

	/** 403 for oneself, an existing follow, or when the other user blocks the follower. */
	public synchronized int follow(long follower, long followee) {
		if (!users.containsKey(follower) || !users.containsKey(followee))
			return 404;
		if (follower == followee || find(follows, follower, followee) != null || find(blocks, followee, follower) != null)
			return 403;
		follows.add(new Link(follower, followee, now(), ++seq));
		return 200;
	}

	public synchronized int unfollow(long follower, long followee) {
		return follows.remove(find(follows, follower, followee)) ? 200 : 404;
	}

	public synchronized boolean follows(long follower, long followee) {
		return find(follows, follower, followee) != null;
	}

	/** Users a user follows, latest follow first. */
	public synchronized List<Long> following(long userId) {
		List<Long> l = new ArrayList<Long>();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i).from == userId)
				l.add(follows.get(i).to);
		return l;
	}

	/** Followers of a user, latest follow first. */
	public synchronized List<Long> followers(long userId) {
		List<Long> l = new ArrayList<Long>();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i).to == userId)
				l.add(follows.get(i).from);
		return l;
	}

	/** Blocking also ends the blocked user's follow of the blocker. */
	public synchronized int block(long userId, long blockedId) {
		if (!users.containsKey(userId) || !users.containsKey(blockedId))
			return 404;
		if (userId == blockedId || find(blocks, userId, blockedId) != null)
			return 403;
		blocks.add(new Link(userId, blockedId, now(), ++seq));
		follows.remove(find(follows, blockedId, userId));
		return 200;
	}

	public synchronized int unblock(long userId, long blockedId) {
		return blocks.remove(find(blocks, userId, blockedId)) ? 200 : 404;
	}

	public synchronized boolean blocks(long userId, long blockedId) {
		return find(blocks, userId, blockedId) != null;
	}

	// ---- direct messages

	/** Stores a message as it is (no rules checked). */
	public synchronized long addMessage(long senderId, long recipientId, String text) {
		if (!users.containsKey(senderId) || !users.containsKey(recipientId))
			throw new IllegalArgumentException("no user " + senderId + "/" + recipientId);
		Message m = new Message(++lastMessage, senderId, recipientId, now(), text);
		messages.put(m.id, m);
		return m.id;
	}

	/** sendmsg.php: 404 no such receiver; 403 receiver is the sender or does not follow him. */
	public synchronized int sendMessage(long senderId, String receiver, String text) {
		User r = lookup(receiver, false);
		if (r == null)
			return 404;
		if (r.id == senderId || !follows(r.id, senderId))
			return 403;
		addMessage(senderId, r.id, text);
		return 200;
	}

	/** Deletes a message from the user's side (inbox or outbox). */
	public synchronized int deleteMessage(long userId, long messageId) {
		Message m = messages.get(messageId);
		if (m != null && m.recipientId == userId && !m.deletedByRecipient) {
			m.deletedByRecipient = true;
			return 200;
		}
		if (m != null && m.senderId == userId && !m.deletedBySender) {
			m.deletedBySender = true;
			return 200;
		}
		return 404;
	}

	public synchronized Message message(long id) {
		return messages.get(id);
	}

	/** Messages a user received (not deleted by him), newest first. */
	public synchronized List<Message> messagesTo(long userId) {
		return messageList(userId, true);
	}

	/** Messages a user sent (not deleted by him), newest first. */
	public synchronized List<Message> messagesFrom(long userId) {
		return messageList(userId, false);
	}

	private List<Message> messageList(long userId, boolean received) {
		List<Message> l = new ArrayList<Message>();
		for (Message m : messages.descendingMap().values())
			if (received ? m.recipientId == userId && !m.deletedByRecipient
					: m.senderId == userId && !m.deletedBySender)
				l.add(m);
		return l;
	}

	// ---- venues, cells, pictures, notices

	public synchronized long addVenue(String name, String address, String state, String province, String city,
			double lat, double lng) {
		Venue v = new Venue(++lastVenue, name, address == null ? "" : address, state == null ? "" : state,
				province == null ? "" : province, city == null ? "" : city, lat, lng);
		venues.put(v.id, v);
		return v.id;
	}

	public synchronized Venue venue(long id) {
		return venues.get(id);
	}

	/** A cell for /loc/json, keyed by the cell_id the app sends. */
	public synchronized void addCell(String cellId, double lat, double lng) {
		cells.put(cellId, new double[] { lat, lng });
	}

	public synchronized double[] cell(String cellId) {
		return cellId == null ? null : cells.get(cellId);
	}

	/** Stores an uploaded picture; it is served at PICTURE_BASE + n + ".jpg". */
	public synchronized int addPicture(byte[] data) {
		pictures.put(++lastPicture, data);
		return lastPicture;
	}

	public synchronized byte[] picture(int n) {
		return pictures.get(n);
	}

	/** appVersion null: the notice is for every app version (the key is left out). */
	public synchronized void addNotice(int version, int times, String appVersion, String title, String content) {
		notices.add(new Notice(version, times, appVersion, title, content));
	}

	// ---- views for the server (JSON-ready maps and lists)

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(new Date(millis));
	}

	static String avatarPath(long userId) {
		return "/avatar/" + userId + ".png";
	}

	Map<String, Object> brief(User u) {
		return Json.obj("id", u.id, "name", u.name, "screen_name", u.screenName, "profile_image_url", avatarPath(u.id));
	}

	synchronized Map<String, Object> userView(User u, Long viewer) {
		int statusesCount = 0;
		for (Status s : statuses.values())
			if (s.userId == u.id && s.inTimeline)
				statusesCount++;
		return Json.obj("id", u.id, "name", u.name, "screen_name", u.screenName, "location", u.location,
				"friends_count", following(u.id).size(), "followers_count", followers(u.id).size(),
				"statuses_count", statusesCount, "favourites_count", favourites(u.id).size(), "url", u.url,
				"gender", u.gender, "following", viewer != null && follows(viewer, u.id),
				"followed_by", viewer != null && follows(u.id, viewer),
				"blocking", viewer != null && blocks(viewer, u.id), "profile_image_url", avatarPath(u.id));
	}

	synchronized Map<String, Object> statusView(Status s, Long viewer) {
		int count = 0;
		long lastSeq = -1;
		Long lastUser = null;
		for (Link l : retweets)
			if (l.to == s.id) {
				count++;
				if (l.seq > lastSeq) {
					lastSeq = l.seq;
					lastUser = l.from;
				}
			}
		for (Status r : statuses.values())
			if (r.repostOf != null && r.repostOf == s.id) {
				count++;
				if (r.seq > lastSeq) {
					lastSeq = r.seq;
					lastUser = r.userId;
				}
			}
		Status root = null;
		Long ref = ref(s);
		for (int guard = 0; ref != null && guard < 100; guard++) {
			Status r = statuses.get(ref);
			if (r == null)
				break;
			root = r;
			ref = ref(r);
		}
		User rootUser = root == null ? null : users.get(root.userId);
		Venue v = s.venueId == null ? null : venues.get(s.venueId);
		return Json.obj("id", s.id, "cursor_id", s.id, "text", s.text, "created_at", date(s.createdAt),
				"source", "<a href=\"http://t.163.com\">" + html(s.source) + "</a>",
				"favorited", viewer != null && favourited(viewer, s.id),
				"is_retweet_by_user", viewer != null && retweeted(viewer, s.id),
				"retweet_count", count, "comments_count", commentsCount(s.id),
				"retweet_user_id", lastUser, "retweet_user_name", lastUser == null ? null : users.get(lastUser).name,
				"root_in_reply_to_status_id", root == null ? null : root.id,
				"root_in_reply_to_screen_name", rootUser == null ? null : rootUser.screenName,
				"root_in_reply_to_user_name", rootUser == null ? null : rootUser.name,
				"root_in_reply_to_status_text", root == null ? null : root.text,
				"user", brief(users.get(s.userId)),
				"geo", s.lat == null || s.lng == null ? null
						: Json.obj("coordinates", new double[] { s.lat.doubleValue(), s.lng.doubleValue() }),
				"venue", v == null ? null : Json.obj("name", v.name, "coordinates", new double[] { v.lat, v.lng }));
	}

	/**
	 * Pages a newest-first list. max_id: the count items just newer than it (gapless refresh);
	 * since_id: the count items just older than it; neither: the newest count.
	 */
	private List<Object> page(List<Status> desc, Long maxId, Long sinceId, int count, Long viewer) {
		List<Status> sel = new ArrayList<Status>();
		for (Status s : desc)
			if ((maxId == null || s.id > maxId) && (sinceId == null || s.id < sinceId))
				sel.add(s);
		int from = 0, to = Math.min(count, sel.size());
		if (maxId != null && sinceId == null && sel.size() > count) {
			from = sel.size() - count;
			to = sel.size();
		}
		List<Object> out = new ArrayList<Object>();
		for (Status s : sel.subList(from, to))
			out.add(statusView(s, viewer));
		return out;
	}

	/**
	 * myfriend.php: the user's and followed users' statuses, and statuses they retweeted.
	 * withMax: the page ends with the max_id status itself (the polling host's page).
	 */
	synchronized List<Object> friendsTimeline(long viewer, Long maxId, Long sinceId, int count, boolean withMax) {
		Set<Long> circle = new HashSet<Long>(following(viewer));
		circle.add(viewer);
		Set<Long> retweetedByCircle = new HashSet<Long>();
		for (Link l : retweets)
			if (circle.contains(l.from))
				retweetedByCircle.add(l.to);
		List<Status> desc = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (s.inTimeline && !blocks(viewer, s.userId)
					&& (circle.contains(s.userId) || retweetedByCircle.contains(s.id)))
				desc.add(s);
		List<Object> out = page(desc, maxId, sinceId, count, viewer);
		if (withMax && maxId != null && desc.contains(statuses.get(maxId)))
			out.add(statusView(statuses.get(maxId), viewer));
		return out;
	}

	/** mention.php: statuses and comments by others that name @the user (name or screen name). */
	synchronized List<Object> mentions(long viewer, Long maxId, Long sinceId, int count) {
		List<Status> desc = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (mentionsUser(s, viewer))
				desc.add(s);
		return page(desc, maxId, sinceId, count, viewer);
	}

	private boolean mentionsUser(Status s, long userId) {
		User u = users.get(userId);
		if (u == null || s.userId == userId || blocks(userId, s.userId))
			return false;
		Matcher m = MENTION.matcher(s.text);
		while (m.find())
			if (m.group(1).equals(u.name) || m.group(1).equals(u.screenName))
				return true;
		return false;
	}

	/** usertimeline.php: one user's timeline statuses. */
	synchronized List<Object> userTimeline(long userId, Long viewer, Long maxId, Long sinceId, int count) {
		List<Status> desc = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (s.inTimeline && s.userId == userId)
				desc.add(s);
		return page(desc, maxId, sinceId, count, viewer);
	}

	/** cont.php: everyone's timeline statuses. */
	synchronized List<Object> publicTimeline(Long viewer, Long maxId, Long sinceId, int count) {
		List<Status> desc = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values())
			if (s.inTimeline && (viewer == null || !blocks(viewer, s.userId)))
				desc.add(s);
		return page(desc, maxId, sinceId, count, viewer);
	}

	/** favorites/<name>.json: the statuses a user favourited, by status id. */
	synchronized List<Object> favouritesOf(long userId, Long viewer, Long maxId, Long sinceId, int count) {
		List<Status> desc = new ArrayList<Status>();
		for (Long id : favourites(userId))
			if (statuses.containsKey(id))
				desc.add(statuses.get(id));
		return page(desc, maxId, sinceId, count, viewer);
	}

	/** location_timeline.json: timeline statuses placed (geo, else venue) within RADIUS_KM, newest first. */
	synchronized List<Object> nearby(double lat, double lng, Long viewer, Long maxId, Long sinceId, int count) {
		List<Status> desc = new ArrayList<Status>();
		for (Status s : statuses.descendingMap().values()) {
			double[] p = position(s);
			if (s.inTimeline && p != null && km(lat, lng, p[0], p[1]) <= RADIUS_KM)
				desc.add(s);
		}
		return page(desc, maxId, sinceId, count, viewer);
	}

	/** replylist.php: comments on a status, newest first; olderThan = its max_id. */
	synchronized List<Object> replyList(long statusId, Long viewer, Long olderThan, int count) {
		List<Object> out = new ArrayList<Object>();
		for (Status s : comments(statusId))
			if ((olderThan == null || s.id < olderThan) && out.size() < count)
				out.add(statusView(s, viewer));
		return out;
	}

	/** remessage.php / semessage.php: newest first; olderThan 0 = from the newest. */
	synchronized List<Object> messageView(long userId, boolean received, long olderThan, int count) {
		List<Object> out = new ArrayList<Object>();
		for (Message m : messageList(userId, received))
			if ((olderThan <= 0 || m.id < olderThan) && out.size() < count)
				out.add(Json.obj("id", m.id, "text", m.text, "created_at", date(m.createdAt), "sender",
						brief(users.get(m.senderId)), "recipient", brief(users.get(m.recipientId))));
		return out;
	}

	/** followlist.php / followerslist.php: offset paging, FOLLOW_PAGE a page, latest follow first. */
	synchronized Map<String, Object> followPage(long userId, boolean ofFollowers, int offset, Long viewer) {
		List<Long> ids = ofFollowers ? followers(userId) : following(userId);
		offset = Math.max(0, offset);
		List<Object> out = new ArrayList<Object>();
		for (int i = offset; i < ids.size() && i < offset + FOLLOW_PAGE; i++) {
			User u = users.get(ids.get(i));
			Map<String, Object> m = brief(u);
			m.put("following", viewer != null && follows(viewer, u.id));
			m.put("followed_by", viewer != null && follows(u.id, viewer));
			out.add(m);
		}
		int next = offset + FOLLOW_PAGE < ids.size() ? offset + FOLLOW_PAGE : 0;
		return Json.obj("users", out, "next_cursor", next, "previous_cursor", Math.max(0, offset - FOLLOW_PAGE));
	}

	/** hottopic.php / hot_topics.txt: the #topic# used in most timeline statuses, 10 at most. */
	synchronized List<Object> hotTopics() {
		final Map<String, long[]> counts = new HashMap<String, long[]>();
		for (Status s : statuses.values()) {
			if (!s.inTimeline)
				continue;
			Set<String> seen = new LinkedHashSet<String>();
			Matcher m = TOPIC.matcher(s.text);
			while (m.find())
				if (m.group(1).trim().length() > 0)
					seen.add(m.group(1).trim());
			for (String t : seen) {
				long[] c = counts.get(t);
				if (c == null)
					counts.put(t, c = new long[2]);
				c[0]++;
				c[1] = s.id;
			}
		}
		List<String> topics = new ArrayList<String>(counts.keySet());
		Collections.sort(topics, new Comparator<String>() {
			public int compare(String a, String b) {
				long[] x = counts.get(a), y = counts.get(b);
				return x[0] != y[0] ? Long.compare(y[0], x[0]) : Long.compare(y[1], x[1]);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (String t : topics.subList(0, Math.min(10, topics.size())))
			out.add(Json.obj("title", "#" + t + "#", "url", "http://microblog.example/search?act=search&q=" + enc(t)));
		return out;
	}

	/** hot_users.txt: the most-followed users, 10 at most; summary = latest status text. */
	synchronized List<Object> hotUsers() {
		List<User> list = new ArrayList<User>(users.values());
		final Map<Long, Integer> followerCount = new HashMap<Long, Integer>();
		for (User u : list)
			followerCount.put(u.id, followers(u.id).size());
		Collections.sort(list, new Comparator<User>() {
			public int compare(User a, User b) {
				int c = followerCount.get(b.id) - followerCount.get(a.id);
				return c != 0 ? c : Long.compare(a.id, b.id);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (User u : list.subList(0, Math.min(10, list.size()))) {
			String summary = "";
			for (Status s : statuses.descendingMap().values())
				if (s.userId == u.id && s.inTimeline) {
					summary = s.text;
					break;
				}
			out.add(Json.obj("displayName", u.screenName, "url", "http://t.163.com/" + u.screenName,
					"profile_image_url", avatarPath(u.id), "summary", summary));
		}
		return out;
	}

	/** searchuser.php: name or screen name contains q (any case); most followed first. */
	synchronized List<Object> searchUsers(String q, int page, int perPage, Long viewer) {
		List<Object> out = new ArrayList<Object>();
		List<User> hits = new ArrayList<User>();
		String lq = q.toLowerCase(Locale.ROOT);
		for (User u : users.values())
			if (lq.length() > 0 && (u.name.toLowerCase(Locale.ROOT).contains(lq)
					|| u.screenName.toLowerCase(Locale.ROOT).contains(lq)))
				hits.add(u);
		final Map<Long, Integer> fc = new HashMap<Long, Integer>();
		for (User u : hits)
			fc.put(u.id, followers(u.id).size());
		Collections.sort(hits, new Comparator<User>() {
			public int compare(User a, User b) {
				int c = fc.get(b.id) - fc.get(a.id);
				return c != 0 ? c : Long.compare(a.id, b.id);
			}
		});
		for (int i = (page - 1) * perPage; i >= 0 && i < hits.size() && i < page * perPage; i++) {
			Map<String, Object> v = userView(hits.get(i), viewer);
			out.add(Json.obj("id", v.get("id"), "name", v.get("name"), "followers_count", v.get("followers_count"),
					"statuses_count", v.get("statuses_count"), "friends_count", v.get("friends_count"),
					"following", v.get("following"), "profile_image_url", v.get("profile_image_url")));
		}
		return out;
	}

	/** search.php: timeline statuses whose text contains q (any case), newest first. */
	synchronized Map<String, Object> searchStatuses(String q, int page, int perPage) {
		List<Object> out = new ArrayList<Object>();
		String lq = q.toLowerCase(Locale.ROOT);
		int i = 0;
		for (Status s : statuses.descendingMap().values()) {
			if (!s.inTimeline || lq.length() == 0 || !s.text.toLowerCase(Locale.ROOT).contains(lq))
				continue;
			if (i >= (page - 1) * perPage && i < page * perPage) {
				User u = users.get(s.userId);
				out.add(Json.obj("id", s.id, "from_user_name", u.name, "text", s.text, "created_at", date(s.createdAt),
						"profile_image_url", avatarPath(u.id)));
			}
			i++;
		}
		return Json.obj("page", page, "results", out);
	}

	/** venues.json: venues within RADIUS_KM whose name or address holds q, nearest first. */
	synchronized List<Object> venuesNear(final double lat, final double lng, String q, int count) {
		List<Venue> hits = new ArrayList<Venue>();
		for (Venue v : venues.values())
			if (km(lat, lng, v.lat, v.lng) <= RADIUS_KM
					&& (q == null || q.length() == 0 || v.name.contains(q) || v.address.contains(q)))
				hits.add(v);
		Collections.sort(hits, new Comparator<Venue>() {
			public int compare(Venue a, Venue b) {
				return Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng));
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Venue v : hits.subList(0, Math.min(Math.max(count, 0), hits.size())))
			out.add(Json.obj("id", v.id, "name", v.name, "address", v.address, "state", v.state, "province",
					v.province, "city", v.city, "coordinates", new double[] { v.lat, v.lng }));
		return out;
	}

	/** topRetweets: statuses by retweets + reposts made within the period, most first, 20 at most. */
	synchronized List<Object> topRetweets(long periodMillis, Long viewer) {
		long since = now() - periodMillis;
		final Map<Long, Integer> counts = new HashMap<Long, Integer>();
		for (Link l : retweets)
			if (l.time >= since)
				counts.put(l.to, counts.containsKey(l.to) ? counts.get(l.to) + 1 : 1);
		for (Status s : statuses.values())
			if (s.repostOf != null && s.createdAt >= since)
				counts.put(s.repostOf, counts.containsKey(s.repostOf) ? counts.get(s.repostOf) + 1 : 1);
		List<Long> ids = new ArrayList<Long>();
		for (Long id : counts.keySet())
			if (statuses.containsKey(id))
				ids.add(id);
		Collections.sort(ids, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				int c = counts.get(b) - counts.get(a);
				return c != 0 ? c : Long.compare(b, a);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Long id : ids.subList(0, Math.min(20, ids.size())))
			out.add(Json.obj("count", counts.get(id), "status", statusView(statuses.get(id), viewer)));
		return out;
	}

	/** now.php: mentions, new followers and received messages since this user's last poll. */
	synchronized Map<String, Object> poll(long userId) {
		long[] mark = pollMarks.get(userId);
		if (mark == null)
			mark = new long[3];
		int replies = 0, followed = 0, dms = 0;
		for (Status s : statuses.tailMap(mark[0], false).values())
			if (mentionsUser(s, userId))
				replies++;
		for (Link l : follows)
			if (l.to == userId && l.seq > mark[1])
				followed++;
		for (Message m : messages.tailMap(mark[2], false).values())
			if (m.recipientId == userId && !m.deletedByRecipient)
				dms++;
		pollMarks.put(userId, new long[] { lastStatus, seq, lastMessage });
		return Json.obj("replyCount", replies, "followedCount", followed, "directMessageCount", dms);
	}

	/** notice.json: the notices, highest version first. */
	synchronized List<Object> noticeView() {
		List<Notice> l = new ArrayList<Notice>(notices);
		Collections.sort(l, new Comparator<Notice>() {
			public int compare(Notice a, Notice b) {
				return b.version - a.version;
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Notice n : l) {
			Map<String, Object> m = Json.obj("version", n.version, "times", n.times);
			if (n.appVersion != null)
				m.put("app_version", n.appVersion);
			m.put("title", n.title);
			m.put("content", n.content);
			out.add(m);
		}
		return out;
	}

	// ---- helpers

	double[] position(Status s) {
		if (s.lat != null && s.lng != null)
			return new double[] { s.lat, s.lng };
		Venue v = s.venueId == null ? null : venues.get(s.venueId);
		return v == null ? null : new double[] { v.lat, v.lng };
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Long ref(Status s) {
		return s.repostOf != null ? s.repostOf : s.replyTo;
	}

	private static Link find(List<Link> links, long from, long to) {
		for (Link l : links)
			if (l.from == from && l.to == to)
				return l;
		return null;
	}

	private static void removeTo(List<Link> links, long to) {
		for (int i = links.size() - 1; i >= 0; i--)
			if (links.get(i).to == to)
				links.remove(i);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
