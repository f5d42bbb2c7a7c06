/*
 * Stand-in for the app's backend (not the real service): the in-memory state of the stub server.
 * Every answer of the stub is read from here; nothing is kept on disk. Callers hold the State's
 * monitor (StubServer does this around every handler and relay event).
 */
package com.priletro.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class State {
    public static final class User {
        public final long id;
        /** Registration fields and the basic profile: email, password, full_name, city, bio, gender, ... */
        public final JSONObject u;
        public JSONObject ext = new JSONObject(), privacy = defaults(PRIVACY), settings = defaults(SETTINGS), prefs = prefs();
        public JSONArray prompts = new JSONArray();
        public final List<Long> photos = new ArrayList<>(); // primary first
        public final Set<String> pushTokens = new LinkedHashSet<>();
        public String locale = "en", verification = "none", note = "", challenge = "";
        public double[] location;
        public byte[] selfie;
        public long seen, challengeAt;
        User(long id, JSONObject u) { this.id = id; this.u = u; }
        public String name() { return u.optString("full_name"); }
    }
    public static final class Photo { public long id, owner; public String type; public byte[] data; }
    public static final class Msg {
        public long id, from, to, rev, created = now(), edited, delivered, read, deleted;
        public String text = "", clientId = "", fileName = "";
        public byte[] file, audio;
        public final Set<Long> hiddenFor = new HashSet<>();
    }
    /** A call between two members; the calls signalling creates these, history/heartbeat/relay read them. */
    public static final class Call {
        public final String key; public final long caller, callee;
        public String mode = "audio", state = "ringing";
        public long created = now(), connected, ended, beat;
        public final Set<Long> hiddenFor = new HashSet<>();
        public Call(String key, long caller, long callee) { this.key = key; this.caller = caller; this.callee = callee; }
        public long peerOf(long user) { return user == caller ? callee : user == callee ? caller : 0; }
    }
    public static final class Note { public long id, user, actor; public String type, key, text; public boolean read; }
    public static final class Session { public String token, client; public long user, started = now(); public boolean unfamiliar; }
    public static final class Flow { public String id, proof, email = "", name = "", ticket = ""; public boolean opened; public long expires = now() + 600_000; }

    static final String[] PRIVACY = {"discoverable", "show_online", "show_last_seen", "read_receipts", "show_distance"};
    static final String[] SETTINGS = {"notifications", "notify_messages", "notify_likes", "notify_matches", "notification_preview", "notification_sound", "notification_vibration"};
    static final String[] LISTS = {"genders", "marital_statuses", "goals", "countries", "languages", "interests", "smoking", "drinking", "family_plans"};
    static final String[] EXT = {"relationship_goal", "hobbies", "languages", "occupation", "company", "education", "hometown", "personality", "pronouns", "children", "pets", "drinking", "smoking", "exercise", "diet", "lifestyle"};

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<Long, Photo> photos = new HashMap<>();
    /** user -> (target -> "like" | "pass" | "superlike"), in swipe order (for rewind). */
    public final Map<Long, LinkedHashMap<Long, String>> swipes = new HashMap<>();
    /** "a:b" -> time: a pending request from a to b; matches use "low:high"; blocks "blocker:blocked"; typing "from:to" -> until. */
    public final Map<String, Long> requests = new LinkedHashMap<>(), matches = new LinkedHashMap<>(), blocks = new LinkedHashMap<>(), typing = new HashMap<>();
    /** user -> (member whose request the user declined -> time). */
    public final Map<Long, LinkedHashMap<Long, Long>> rejected = new HashMap<>();
    /** "user:peer" -> {cleared_upto_id, cleared_at}. */
    public final Map<String, long[]> cleared = new HashMap<>();
    public final TreeMap<Long, Msg> messages = new TreeMap<>();
    public final Map<String, Call> calls = new LinkedHashMap<>();
    public final List<Note> notes = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>(), tickets = new ArrayList<>();
    public final Map<String, Flow> flows = new HashMap<>();
    /** Emails of accounts a password-reset link was sent to (the mail itself is outside the stand-in). */
    public final List<String> resets = new ArrayList<>();
    /** The update on offer: APK bytes (null = none), its version code and name. */
    public byte[] apk; public long apkVersion; public String apkName = "", packageName = System.getProperty("stub.package", "com.priletro.app");
    public long nextId = 1, rev;
    final SecureRandom random = new SecureRandom();

    State() {
        try {
            String file = System.getProperty("stub.apk", "");
            if (!file.isEmpty()) { apk = Files.readAllBytes(Path.of(file)); apkVersion = Long.getLong("stub.apk.version", 0); apkName = System.getProperty("stub.apk.name", ""); }
        } catch (Exception e) { throw new IllegalStateException("stub.apk: " + e.getMessage(), e); }
    }

    public static long now() { return System.currentTimeMillis(); }
    public static Object iso(long ms) { return ms == 0 ? JSONObject.NULL : Instant.ofEpochMilli(ms).toString(); }
    public static String k(long a, long b) { return a + ":" + b; }
    public static String pair(long a, long b) { return Math.min(a, b) + ":" + Math.max(a, b); }
    /** A new JSON object from key/value pairs; a null value becomes JSON null. */
    public static JSONObject o(Object... kv) { return set(new JSONObject(), kv); }
    /** Puts key/value pairs into the object (Android's org.json declares put's JSONException as checked). */
    public static JSONObject set(JSONObject into, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) into.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            return into;
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    static JSONObject defaults(String[] keys) { JSONObject r = new JSONObject(); for (String k : keys) set(r, k, true); return r; }
    static JSONObject prefs() {
        JSONObject p = o("min_age", null, "max_age", null, "min_height", null, "max_height", null, "max_distance_km", null, "own_family_plan", ""), modes = new JSONObject();
        for (String k : LISTS) { set(p, k, new JSONArray()); set(modes, k, "preferred"); }
        return set(p, "modes", set(modes, "height", "preferred", "distance", "preferred", "genders", "required", "age", "required"));
    }
    public String token() { byte[] b = new byte[24]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    public static String sha256(byte[] data) {
        try { StringBuilder s = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b)); return s.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public User addUser(JSONObject fields) {
        JSONObject u = new JSONObject();
        for (String key : new String[]{"email", "full_name", "phone_number", "date_of_birth", "country_code", "city", "gender", "marital_status", "terms_version", "privacy_version"}) set(u, key, fields.optString(key).trim());
        set(u, "password", fields.optString("password"), "bio", "");
        User user = new User(nextId++, u);
        for (String key : EXT) set(user.ext, key, "");
        set(user.ext, "height_cm", null);
        // The opposite gender is preselected, by the app's Match preferences rule ("male" -> Female, "female" -> Male).
        String gender = u.optString("gender").toLowerCase(Locale.ROOT);
        if (gender.equals("male") || gender.equals("female")) user.prefs.optJSONArray("genders").put(gender.equals("male") ? "Female" : "Male");
        users.put(user.id, user);
        return user;
    }
    public User byEmail(String email) {
        for (User u : users.values()) if (u.u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }
    public Session session(User user, String client) {
        Session s = new Session(); s.token = token(); s.user = user.id; s.client = client == null ? "Unknown client" : client;
        // A client this account never signed in from before counts as unfamiliar.
        boolean known = false, any = false;
        for (Session other : sessions.values()) if (other.user == user.id) { any = true; known |= other.client.equals(s.client); }
        s.unfamiliar = any && !known;
        sessions.put(s.token, s);
        return s;
    }
    public void removeUser(User user) {
        users.remove(user.id);
        sessions.values().removeIf(s -> s.user == user.id);
        String me = user.id + ":";
        for (Map<String, Long> m : List.of(requests, matches, blocks, typing)) m.keySet().removeIf(key -> key.startsWith(me) || key.endsWith(":" + user.id));
        photos.values().removeIf(p -> p.owner == user.id);
        notes.removeIf(n -> n.user == user.id || n.actor == user.id);
    }

    public LinkedHashMap<Long, String> swipes(long user) { return swipes.computeIfAbsent(user, x -> new LinkedHashMap<>()); }
    /** Members whose request this user declined. */
    public LinkedHashMap<Long, Long> declined(long user) { return rejected.computeIfAbsent(user, x -> new LinkedHashMap<>()); }
    public boolean blocked(long a, long b) { return blocks.containsKey(k(a, b)) || blocks.containsKey(k(b, a)); }
    public boolean matched(long a, long b) { return matches.containsKey(pair(a, b)); }
    /** The other member as seen by me: it must exist, not be me, and no block stands between us. */
    public User visible(long me, long id) {
        User u = users.get(id);
        if (u == null || id == me || blocked(me, id)) throw new StubServer.Err(404, "Member not found.");
        return u;
    }
    public static Integer age(User u) {
        try { return Period.between(LocalDate.parse(u.u.optString("date_of_birth")), LocalDate.now()).getYears(); } catch (Exception e) { return null; }
    }
    public boolean online(User u) { return u.privacy.optBoolean("show_online", true) && now() - u.seen < 45_000; }
    public static Double distance(User a, User b) {
        if (a.location == null || b.location == null) return null;
        double la = Math.toRadians(a.location[0]), lb = Math.toRadians(b.location[0]), dl = Math.toRadians(b.location[1] - a.location[1]);
        double h = Math.pow(Math.sin((lb - la) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dl / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
    public JSONObject brief(User u) { return o("id", u.id, "full_name", u.name(), "city", u.u.optString("city")); }
    public JSONObject msgJson(Msg m) {
        return o("id", m.id, "sender_id", m.from, "recipient_id", m.to, "message", m.deleted > 0 ? "" : m.text, "created_at", iso(m.created),
                "edited_at", iso(m.edited), "delivered_at", iso(m.delivered), "read_at", iso(m.read), "deleted_at", iso(m.deleted));
    }
    public JSONObject callJson(Call c, long viewer) {
        User peer = users.get(c.peerOf(viewer));
        return o("call_id", c.key, "peer_id", c.peerOf(viewer), "caller_id", c.caller, "full_name", peer == null ? "" : peer.name(),
                "direction", c.caller == viewer ? "outgoing" : "incoming", "mode", c.mode, "state", c.state,
                "created_at", iso(c.created), "connected_at", iso(c.connected), "ended_at", iso(c.ended));
    }
    /** Messages of the pair that this user still sees (not hidden for them, not cleared by them). */
    public List<Msg> chat(long me, long peer) {
        long upto = cleared.getOrDefault(k(me, peer), new long[2])[0];
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values())
            if ((m.from == me && m.to == peer || m.from == peer && m.to == me) && m.id > upto && !m.hiddenFor.contains(me)) list.add(m);
        return list;
    }
    /** Adds an activity notification unless the recipient switched that kind off ("like" -> notify_likes, "match" -> notify_matches). */
    public void notify(long to, long actor, String type, String text) {
        User user = users.get(to);
        if (user == null || !user.settings.optBoolean("notify_" + type + (type.equals("match") ? "es" : "s"), true)) return;
        Note n = new Note(); n.id = nextId++; n.user = to; n.actor = actor; n.type = type; n.key = type + ":" + actor; n.text = text;
        notes.add(n);
    }
    public void readNotes(long user, String key, long upto) {
        for (Note n : notes) if (n.user == user && n.key.equals(key) && n.id <= upto) n.read = true;
    }
}
