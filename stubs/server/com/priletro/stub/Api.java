/*
 * Stand-in for the app's backend (not the real service): the stub server's route table, one entry
 * per endpoint that the app's code calls, with the bodies and fields its callers send and read.
 * Every answer is built from State. Paths are under origin + "/api" except the two update files.
 */
package com.priletro.stub;

import static com.priletro.stub.State.*;

import com.priletro.stub.StubServer.Err;
import com.priletro.stub.StubServer.Handler;
import com.priletro.stub.StubServer.Raw;
import com.priletro.stub.StubServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final List<String> PROMPTS = List.of("My ideal weekend", "I'm looking for", "A fact about me that surprises people", "The way to win me over", "My simple pleasures");
    /** Catalog lists: fixed choices (genders and marital statuses as the signup form offers them) plus values members entered. */
    static final String[][] CATALOG = {
            {"genders", "Male", "Female", "Non-binary", "Transgender man", "Transgender woman", "Genderfluid", "Agender", "Other", "Prefer not to say"},
            {"marital_statuses", "Unmarried", "Married", "Divorced", "Widowed", "Separated", "Prefer not to say"},
            {"goals", "Long-term", "Short-term", "Friendship", "Not sure yet"}, {"countries"},
            {"languages", "English", "Spanish", "French", "German"}, {"interests", "Hiking", "Jazz", "Cooking", "Travel", "Reading"},
            {"smoking", "Never", "Sometimes", "Often"}, {"drinking", "Never", "Socially", "Often"},
            {"family_plans", "Want children", "Don't want children", "Have children", "Not sure"}};
    /** Match-preference list -> the member's field it is compared with (registration, extended profile or own prefs). */
    static final String[][] FIELDS = {{"marital_statuses", "marital_status"}, {"goals", "relationship_goal"}, {"countries", "country_code"},
            {"languages", "languages"}, {"interests", "hobbies"}, {"smoking", "smoking"}, {"drinking", "drinking"}, {"family_plans", "own_family_plan"}};

    static void routes(StubServer s) {
        State S = s.state;
        // Auth and sessions
        s.api("POST", "/register", r -> {
            JSONObject b = r.body();
            if (b.optString("email").isBlank() || b.optString("password").isEmpty() || b.optString("full_name").isBlank()) throw new Err(422, "Name, email and password are required.");
            terms(b);
            if (S.byEmail(b.optString("email")) != null) throw new Err(409, "An account with this email already exists.");
            S.addUser(b);
            return ok();
        });
        s.api("POST", "/login", r -> {
            // The app shows detail whatever the status; 400, not 401, because the JDK's HttpURLConnection (tests) drops the body of a 401 to a streamed POST.
            User u = S.byEmail(r.body().optString("email"));
            if (u == null || u.u.optString("password").isEmpty() || !u.u.optString("password").equals(r.body().optString("password"))) throw new Err(400, "Incorrect email or password.");
            return token(S, u, r);
        });
        s.api("POST", "/password-reset/request", r -> {
            if (!r.body().optString("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Err(422, "Enter a valid email address.");
            User u = S.byEmail(r.body().optString("email"));
            if (u != null) S.resets.add(u.u.optString("email"));
            return ok();
        });
        s.api("GET", "/auth/google/config", r -> o("configured", true));
        s.api("POST", "/auth/google/start", r -> {
            Flow f = new Flow(); f.id = S.token(); f.proof = S.token();
            S.flows.put(f.id, f);
            String page = r.origin() + "/api/auth/google/signin/" + f.id;
            // The app opens only accounts.google.com addresses; the stand-in's own sign-in page is signin_url.
            return o("flow_id", f.id, "proof", f.proof, "signin_url", page,
                    "authorization_url", "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&state=" + f.id + "&redirect_uri=" + URLEncoder.encode(page, StandardCharsets.UTF_8));
        });
        // Opening this page stands for choosing a Google account: ?email=&name=, else the stub.google.* settings.
        s.api("GET", "/auth/google/signin/{}", r -> {
            Flow f = S.flows.get(r.param(0));
            if (f == null || f.expires < now() || f.opened) throw new Err(404, "This sign-in attempt is no longer available.");
            f.email = r.q("email", System.getProperty("stub.google.email", "google.user@example.com"));
            f.name = r.q("name", System.getProperty("stub.google.name", "Google User"));
            f.opened = true;
            return new Raw("text/html; charset=utf-8", ("<!doctype html><title>Sign-in</title><p>Signed in as " + f.email.replace("<", "&lt;") + ". Return to the app.").getBytes(StandardCharsets.UTF_8));
        });
        s.api("POST", "/auth/google/poll", r -> {
            Flow f = S.flows.get(r.body().optString("flow_id"));
            if (f == null || !f.proof.equals(r.body().optString("proof")) || f.expires < now()) throw new Err(404, "This Google sign-in attempt is no longer available.");
            if (!f.opened) return o("pending", true);
            S.flows.remove(f.id);
            if (S.byEmail(f.email) != null) return token(S, S.byEmail(f.email), r);
            f.ticket = S.token();
            S.flows.put("ticket:" + f.ticket, f);
            return o("needs_profile", true, "ticket", f.ticket, "name", f.name, "email", f.email);
        });
        s.api("POST", "/auth/google/native-signup", r -> {
            JSONObject b = r.body();
            Flow f = S.flows.get("ticket:" + b.optString("ticket"));
            if (f == null || f.expires < now()) throw new Err(404, "This Google signup is no longer available.");
            terms(b);
            if (S.byEmail(f.email) != null) throw new Err(409, "An account with this email already exists.");
            S.flows.remove("ticket:" + f.ticket);
            User u = S.addUser(set(new JSONObject(b.toString()), "email", f.email, "full_name", f.name));
            if (!b.optString("photo_data_url").isEmpty()) addPhoto(S, u, b.getString("photo_data_url"));
            return token(S, u, r);
        });
        s.api("GET", "/auth/sessions", r -> {
            Session me = r.session(); JSONArray list = new JSONArray();
            for (Session x : S.sessions.values()) if (x.user == me.user) list.put(o("current", x == me, "unfamiliar", x.unfamiliar, "client", x.client, "started_at", iso(x.started)));
            return o("sessions", list);
        });
        s.api("POST", "/auth/logout-all", r -> { long id = r.me().id; S.sessions.values().removeIf(x -> x.user == id); return ok(); });
        s.api("GET", "/account/restriction", r -> o("restricted", r.me().u.optBoolean("restricted"), "reason", r.me().u.optString("restriction_reason")));

        // Account and profile
        s.api("GET", "/me", r -> o("user", me(r.me())));
        s.api("PATCH", "/me", r -> {
            User me = r.me(); JSONObject b = r.body();
            if (b.has("full_name") && b.optString("full_name").isBlank()) throw new Err(422, "Your name is required.");
            for (String k : new String[]{"full_name", "city", "bio"}) if (b.has(k)) me.u.put(k, b.optString(k).trim());
            return ok();
        });
        s.api("GET", "/me/extended", r -> o("profile", r.me().ext));
        s.api("PUT", "/me/extended", r -> merge(r.me().ext, r.body()));
        s.api("GET", "/me/profile-preview", r -> {
            User me = r.me();
            return o("profile", o("full_name", me.name(), "age", age(me), "gender", me.u.optString("gender"), "city", me.u.optString("city"), "bio", me.u.optString("bio"),
                    "discoverable", me.privacy.optBoolean("discoverable", true)), "photos", new JSONArray(me.photos));
        });
        s.api("PUT", "/me/location", r -> { r.me().location = new double[]{r.body().getDouble("latitude"), r.body().getDouble("longitude")}; return ok(); });
        s.api("DELETE", "/me/account", r -> {
            User me = r.me(); JSONObject b = r.body(); String password = me.u.optString("password");
            if (!me.u.optString("email").equalsIgnoreCase(b.optString("confirm_email").trim())) throw new Err(400, "The email does not match this account.");
            if (!password.isEmpty() && !password.equals(b.optString("current_password"))) throw new Err(400, "The password is incorrect.");
            S.removeUser(me);
            return ok();
        });
        s.api("GET", "/experience/prompts", r -> o("choices", new JSONArray(PROMPTS), "prompts", r.me().prompts));
        s.api("PUT", "/experience/prompts", r -> {
            JSONArray in = r.body().optJSONArray("prompts"), out = new JSONArray();
            Set<String> asked = new HashSet<>();
            for (int i = 0; in != null && i < in.length(); i++) {
                String q = in.getJSONObject(i).optString("question"), a = in.getJSONObject(i).optString("answer").trim();
                if (a.isEmpty()) continue;
                if (!PROMPTS.contains(q) || !asked.add(q) || a.length() > 240 || out.length() == 3) throw new Err(422, "Choose up to three different prompts, each answered in at most 240 characters.");
                out.put(o("question", q, "answer", a));
            }
            r.me().prompts = out;
            return ok();
        });
        s.api("GET", "/members/{}", r -> {
            User me = r.me(), m = r.member(0);
            return o("member", set(card(S, me, m), "matched", S.matched(me.id, m.id), "received", S.requests.containsKey(k(m.id, me.id)), "sent", S.requests.containsKey(k(me.id, m.id))), "profile", m.ext);
        });
        s.api("GET", "/experience/member/{}", r -> {
            User me = r.me(), m = r.member(0);
            JSONArray shared = shared(me, m), starters = new JSONArray();
            for (int i = 0; i < shared.length(); i++) starters.put("You both like " + shared.getString(i) + ". What got you into it?");
            for (int i = 0; i < m.prompts.length(); i++) starters.put("You answered \"" + m.prompts.getJSONObject(i).optString("answer") + "\" to \"" + m.prompts.getJSONObject(i).optString("question") + "\". Tell me more?");
            return o("prompts", m.prompts, "starters", starters, "photo_verified", m.verification.equals("approved"), "relationship_goal", m.ext.optString("relationship_goal"), "shared_interests", shared);
        });

        // Discovery, swipes, likes and match preferences
        s.api("GET", "/mobile/discover", r -> {
            User me = r.me(); JSONArray list = new JSONArray();
            for (User m : S.users.values())
                if (list.length() < r.limit() && m.id != me.id && !S.blocked(me.id, m.id) && !S.matched(me.id, m.id) && !S.swipes(me.id).containsKey(m.id)
                        && !S.declined(me.id).containsKey(m.id) && m.privacy.optBoolean("discoverable", true) && fits(me, m)) list.put(card(S, me, m));
            return o("profiles", list);
        });
        s.api("POST", "/mobile/swipe/{}", r -> {
            User me = r.me(), m = r.member(0);
            String action = r.body().optString("action");
            if (!List.of("like", "pass", "superlike").contains(action)) throw new Err(422, "Unknown swipe action.");
            S.swipes(me.id).remove(m.id);
            S.swipes(me.id).put(m.id, action);
            if (action.equals("pass") || S.matched(me.id, m.id)) return o("matched", S.matched(me.id, m.id));
            if (S.requests.containsKey(k(m.id, me.id))) { match(S, me, m); return o("matched", true); }
            if (!S.declined(m.id).containsKey(me.id) && S.requests.putIfAbsent(k(me.id, m.id), now()) == null)
                S.notify(m.id, me.id, "like", me.name() + (action.equals("superlike") ? " super liked you" : " liked you"));
            return o("matched", false);
        });
        s.api("POST", "/mobile/rewind", r -> {
            Map<Long, String> mine = S.swipes(r.me().id);
            if (mine.isEmpty()) throw new Err(404, "There is no swipe to rewind.");
            long last = new ArrayList<>(mine.keySet()).get(mine.size() - 1);
            if (!mine.remove(last).equals("pass")) S.requests.remove(k(r.me().id, last));
            return ok();
        });
        s.api("GET", "/likes/received", r -> o("likes", requests(S, r.me(), false, false)));
        s.api("GET", "/likes/sent", r -> o("likes", requests(S, r.me(), true, false)));
        s.api("GET", "/community/sent-requests", r -> o("requests", requests(S, r.me(), true, true)));
        s.api("GET", "/matches", r -> {
            User me = r.me(); JSONArray list = new JSONArray();
            for (String key : S.matches.keySet()) if (peer(key, me.id) > 0) add(S, me, list, peer(key, me.id));
            return o("matches", list);
        });
        s.api("GET", "/match-preferences", r -> o("preferences", r.me().prefs));
        s.api("PUT", "/match-preferences", r -> merge(r.me().prefs, r.body()));
        s.api("GET", "/match-preferences/catalog", r -> {
            JSONObject c = new JSONObject();
            for (String[] list : CATALOG) {
                Set<String> values = new LinkedHashSet<>(Arrays.asList(list).subList(1, list.length));
                String field = Map.of("countries", "country_code", "interests", "hobbies", "languages", "languages").get(list[0]);
                for (User u : S.users.values()) if (field != null) values.addAll(values(u, field));
                c.put(list[0], new JSONArray(values));
            }
            return c;
        });

        // Community requests, passes, rejections, blocks and reports ({} is the other member's id)
        s.api("POST", "/community/requests/{}/accept", r -> {
            User me = r.me(), m = r.member(0);
            if (!S.requests.containsKey(k(m.id, me.id))) throw new Err(404, "There is no pending request from this member.");
            match(S, me, m);
            return ok();
        });
        s.api("POST", "/community/requests/{}/reject", r -> {
            long me = r.me().id, id = r.id(0);
            if (S.matches.remove(pair(me, id)) != null) return ok();
            if (S.requests.remove(k(id, me)) == null) throw new Err(404, "There is no pending request from this member.");
            S.declined(me).put(id, now());
            return ok();
        });
        s.api("POST", "/community/requests/{}/cancel", r -> {
            if (S.requests.remove(k(r.me().id, r.id(0))) == null) throw new Err(404, "There is no pending request to this member.");
            S.swipes(r.me().id).remove(r.id(0));
            return ok();
        });
        s.api("GET", "/community/passed", r -> {
            User me = r.me(); JSONArray list = new JSONArray();
            for (Map.Entry<Long, String> e : S.swipes(me.id).entrySet()) if (e.getValue().equals("pass")) add(S, me, list, e.getKey());
            return o("members", list);
        });
        s.api("POST", "/community/passed/{}/cancel", r -> {
            if (!"pass".equals(S.swipes(r.me().id).get(r.id(0)))) throw new Err(404, "You have not passed this member.");
            S.swipes(r.me().id).remove(r.id(0));
            return ok();
        });
        s.api("GET", "/community/rejected", r -> {
            User me = r.me(); JSONArray list = new JSONArray();
            for (long id : S.declined(me.id).keySet()) add(S, me, list, id);
            return o("members", list);
        });
        s.api("POST", "/community/rejected/{}/cancel", r -> {
            if (S.declined(r.me().id).remove(r.id(0)) == null) throw new Err(404, "You have not declined this member.");
            return ok();
        });
        s.api("GET", "/blocks", r -> {
            User me = r.me(); JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> e : S.blocks.entrySet()) {
                User u = S.users.get(ids(e.getKey())[1]);
                if (ids(e.getKey())[0] == me.id && u != null) list.put(o("id", u.id, "full_name", u.name(), "created_at", iso(e.getValue())));
            }
            return o("users", list);
        });
        s.api("POST", "/users/{}/block", r -> {
            long me = r.me().id, id = r.id(0);
            if (!S.users.containsKey(id) || id == me) throw new Err(404, "Member not found.");
            S.blocks.putIfAbsent(k(me, id), now());
            S.matches.remove(pair(me, id)); S.requests.remove(k(me, id)); S.requests.remove(k(id, me));
            return ok();
        });
        Handler unblock = r -> { S.blocks.remove(k(r.me().id, r.id(0))); return ok(); };
        s.api("DELETE", "/users/{}/block", unblock);
        s.api("POST", "/users/{}/unblock", unblock);
        s.api("POST", "/users/{}/report", r -> {
            User me = r.me(); long id = r.id(0);
            if (!S.users.containsKey(id) || id == me.id) throw new Err(404, "Member not found.");
            S.reports.add(o("id", S.nextId++, "reporter_id", me.id, "user_id", id, "reason", r.body().optString("reason"), "details", r.body().optString("details"), "created_at", iso(now())));
            return ok();
        });

        // Chat, presence and typing
        s.api("GET", "/mobile/conversations", r -> {
            User me = r.me(); TreeMap<String, JSONObject> rows = new TreeMap<>(); // latest conversation first
            for (String key : S.matches.keySet()) {
                User m = S.users.get(peer(key, me.id));
                if (m == null || S.blocked(me.id, m.id)) continue;
                List<Msg> chat = S.chat(me.id, m.id);
                Msg last = chat.isEmpty() ? null : chat.get(chat.size() - 1);
                int unread = 0;
                for (Msg x : chat) if (x.to == me.id && x.read == 0 && x.deleted == 0) unread++;
                rows.put(String.format("%019d:%d", Long.MAX_VALUE - (last == null ? 0 : last.id), m.id),
                        o("id", m.id, "full_name", m.name(), "last_message", last == null ? "" : preview(last), "unread_count", unread, "is_online", S.online(m)));
            }
            return o("contacts", new JSONArray(rows.values()));
        });
        // The cursor is the change counter: without "since" every row comes with reset, else the rows changed after it.
        s.api("GET", "/experience/chat/{}/sync", r -> {
            User me = r.me(), m = r.member(0);
            boolean reset = !r.q("since", "").matches("\\d+");
            long from = reset ? 0 : Long.parseLong(r.q("since", ""));
            JSONArray rows = new JSONArray(), removed = new JSONArray(), hide = new JSONArray();
            for (Msg x : S.chat(me.id, m.id)) if (x.rev > from) rows.put(S.msgJson(x));
            for (Msg x : S.messages.values()) if (x.hiddenFor.contains(me.id) && (x.from == m.id || x.to == m.id)) removed.put(x.id);
            if (!m.privacy.optBoolean("read_receipts", true)) hide.put(m.id);
            long[] c = S.cleared.getOrDefault(k(me.id, m.id), new long[2]);
            return o("messages", rows, "cursor", String.valueOf(S.rev), "reset", reset, "cleared_upto_id", c[0], "cleared_at", iso(c[1]), "removed_ids", removed, "hide_read_for", hide);
        });
        s.api("GET", "/experience/chat/{}/extras", r -> {
            JSONArray list = new JSONArray();
            for (Msg x : S.chat(r.me().id, r.member(0).id)) if (x.deleted == 0 && (x.file != null || x.audio != null))
                list.put(o("message_id", x.id, "has_audio", x.audio != null, "has_attachment", x.file != null, "attachment_name", x.fileName));
            return o("messages", list);
        });
        s.api("POST", "/experience/chat/{}/messages", r -> {
            User me = r.me(), m = r.member(0); JSONObject b = r.body();
            if (!S.matched(me.id, m.id)) throw new Err(403, "You can only message your matches.");
            Msg x = new Msg(); x.text = b.optString("message").trim(); x.clientId = b.optString("client_id");
            for (Msg old : S.messages.values()) if (!x.clientId.isEmpty() && old.from == me.id && old.clientId.equals(x.clientId)) return o("id", old.id);
            JSONObject file = b.optJSONObject("attachment");
            if (file != null) {
                x.fileName = file.optString("name", "attachment");
                x.file = Base64.getDecoder().decode(file.getString("data_base64"));
                if (x.text.isEmpty()) x.text = "Attachment: " + x.fileName;
            }
            if (!b.optString("audio").isEmpty()) x.audio = dataUrl(b.getString("audio"), "data:audio/");
            if (x.text.isEmpty() && x.audio == null) throw new Err(422, "The message is empty.");
            x.id = S.nextId++; x.from = me.id; x.to = m.id; x.rev = ++S.rev;
            S.messages.put(x.id, x);
            S.typing.remove(k(me.id, m.id));
            S.notify(m.id, me.id, "message", preview(x));
            return o("id", x.id);
        });
        s.api("GET", "/chat/{}/messages", r -> {
            List<Msg> chat = S.chat(r.me().id, r.member(0).id);
            JSONArray list = new JSONArray();
            for (Msg x : chat.subList(Math.max(0, chat.size() - r.limit()), chat.size())) list.put(S.msgJson(x));
            return o("messages", list);
        });
        s.api("PATCH", "/chat/messages/{}", r -> {
            Msg x = S.messages.get(r.id(0)); String text = r.body().optString("message").trim();
            if (x == null || x.from != r.me().id || x.deleted > 0) throw new Err(404, "Message not found.");
            if (text.isEmpty()) throw new Err(422, "The message is empty.");
            x.text = text; x.edited = now(); x.rev = ++S.rev;
            return ok();
        });
        s.api("DELETE", "/chat/messages/{}", r -> {
            long me = r.me().id; Msg x = S.messages.get(r.id(0));
            if (x == null || x.from != me && x.to != me) throw new Err(404, "Message not found.");
            if (!r.body().optString("scope").equals("everyone")) x.hiddenFor.add(me);
            else if (x.from != me) throw new Err(403, "Only the sender can delete a message for everyone.");
            else if (x.deleted == 0) { x.deleted = now(); x.text = ""; x.file = null; x.audio = null; x.rev = ++S.rev; }
            return ok();
        });
        s.api("POST", "/chat/conversations/delete", r -> {
            long me = r.me().id; JSONArray peers = r.body().optJSONArray("peer_ids");
            for (int i = 0; peers != null && i < peers.length(); i++) {
                long peer = peers.getLong(i), upto = S.cleared.getOrDefault(k(me, peer), new long[2])[0];
                for (Msg x : S.chat(me, peer)) upto = x.id;
                S.cleared.put(k(me, peer), new long[]{upto, now()});
                S.readNotes(me, "message:" + peer, Long.MAX_VALUE);
            }
            return ok();
        });
        s.api("POST", "/chat/{}/delivered", r -> mark(S, r, false));
        s.api("POST", "/chat/{}/read", r -> mark(S, r, true));
        s.api("PUT", "/chat/{}/typing", r -> {
            String key = k(r.me().id, r.id(0));
            if (r.body().optBoolean("typing")) S.typing.put(key, now() + 6000); else S.typing.remove(key);
            return ok();
        });
        s.api("GET", "/chat/{}/typing", r -> o("typing", S.typing.getOrDefault(k(r.id(0), r.me().id), 0L) > now()));
        s.api("POST", "/presence/heartbeat", r -> { r.me().seen = now(); return ok(); });
        s.api("GET", "/members/{}/presence", r -> {
            return o("is_online", S.online(r.member(0)));
        });

        // Media: gallery, photos, attachments and voice notes
        s.api("GET", "/gallery/{}", r -> {
            User u = r.id(0) == r.me().id ? r.me() : r.member(0); JSONArray list = new JSONArray();
            for (int i = 0; i < u.photos.size(); i++) list.put(o("id", u.photos.get(i), "is_primary", i == 0));
            return o("photos", list);
        });
        s.api("GET", "/gallery/photo/{}", r -> {
            Photo p = S.photos.get(r.id(0));
            if (p == null) throw new Err(404, "Photo not found.");
            if (p.owner != r.me().id) S.visible(r.me().id, p.owner);
            return new Raw(p.type, p.data);
        });
        s.api("POST", "/gallery", r -> { addPhoto(S, r.me(), r.body().optString("data_url")); return ok(); });
        Handler deletePhoto = r -> { User me = r.me(); Photo p = own(S, me, r.id(0)); S.photos.remove(p.id); me.photos.remove(p.id); return ok(); };
        s.api("DELETE", "/gallery/photo/{}", deletePhoto);
        s.api("DELETE", "/profile/photo/{}", deletePhoto);
        s.api("PUT", "/me/profile-photo", r -> primary(S, r.me(), r.body().getLong("photo_id")));
        s.api("POST", "/photos/{}/primary", r -> primary(S, r.me(), r.id(0)));
        s.api("GET", "/experience/messages/{}/file", r -> new Raw("application/octet-stream", media(S, r, false)));
        s.api("GET", "/experience/messages/{}/audio", r -> new Raw("audio/mp4", media(S, r, true)));

        // Calls: history and heartbeat (the signalling that creates calls is added in its own file)
        s.api("GET", "/calls/history", r -> {
            long me = r.me().id; JSONArray list = new JSONArray();
            List<Call> calls = new ArrayList<>(S.calls.values());
            for (int i = calls.size() - 1; i >= 0 && list.length() < r.limit(); i--) {
                Call c = calls.get(i);
                if (c.peerOf(me) > 0 && !c.hiddenFor.contains(me) && S.users.containsKey(c.peerOf(me)) && !S.blocked(me, c.peerOf(me))) list.put(S.callJson(c, me));
            }
            return o("calls", list);
        });
        s.api("DELETE", "/calls/{}/history", r -> {
            long me = r.me().id; Call c = S.calls.get(r.param(0));
            if (c == null || c.peerOf(me) == 0) throw new Err(404, "Call not found.");
            if (r.body().optString("scope").equals("everyone")) {
                if (c.caller != me) throw new Err(403, "Only the caller can delete a call for everyone.");
                c.hiddenFor.add(c.callee);
            }
            c.hiddenFor.add(me);
            return ok();
        });
        s.api("POST", "/calls/{}/heartbeat", r -> {
            Call c = S.calls.get(r.param(0));
            if (c == null) throw new Err(404, "Call not found.");
            if (c.peerOf(r.me().id) == 0) throw new Err(403, "Not your call.");
            if (c.ended > 0) throw new Err(409, "Call ended.");
            c.beat = now();
            return ok();
        });

        // Notifications and push devices: unread notes grouped by kind and actor
        s.api("GET", "/experience/notification-feed", r -> {
            User me = r.me(); Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (Note n : S.notes) {
                if (n.user != me.id || n.read || !S.users.containsKey(n.actor) || S.blocked(me.id, n.actor)) continue;
                int count = groups.containsKey(n.key) ? groups.get(n.key).getInt("unread_count") + 1 : 1;
                groups.put(n.key, o("key", n.key, "notification_type", n.type, "id", n.id, "actor_id", n.actor, "actor_name", S.users.get(n.actor).name(), "message", n.text, "unread_count", count));
            }
            JSONObject settings = new JSONObject();
            for (String k : new String[]{"notifications", "notification_preview", "notification_sound", "notification_vibration"}) settings.put(k, me.settings.optBoolean(k, true));
            return o("settings", settings, "groups", new JSONArray(groups.values()));
        });
        s.api("POST", "/experience/notification-group/{}/read", r -> {
            for (Note n : S.notes) if (n.id == r.id(0) && n.user == r.me().id) { S.readNotes(n.user, n.key, n.id); return ok(); }
            throw new Err(404, "Notification not found.");
        });
        s.api("GET", "/notifications", r -> {
            long me = r.me().id; JSONArray list = new JSONArray();
            for (int i = S.notes.size() - 1; i >= 0; i--) {
                Note n = S.notes.get(i);
                if (n.user == me) list.put(o("message", n.text, "is_read", n.read));
            }
            return o("notifications", list);
        });
        s.api("POST", "/notifications/read-all", r -> { long me = r.me().id; for (Note n : S.notes) if (n.user == me) n.read = true; return ok(); });
        s.api("POST", "/experience/push-device", r -> { r.me().pushTokens.add(r.body().getString("token")); return ok(); });
        s.api("DELETE", "/experience/push-device", r -> { r.me().pushTokens.remove(r.body().optString("token")); return ok(); });

        // Settings, privacy and international
        s.api("GET", "/experience/settings", r -> r.me().settings);
        s.api("PUT", "/experience/settings", r -> merge(r.me().settings, r.body()));
        s.api("GET", "/privacy", r -> r.me().privacy);
        s.api("POST", "/privacy", r -> merge(r.me().privacy, r.body()));
        s.api("GET", "/international/settings", r -> o("locale", r.me().locale));
        s.api("PUT", "/international/language", r -> {
            if (r.body().optString("locale").isBlank()) throw new Err(422, "Choose a language.");
            r.me().locale = r.body().optString("locale").trim();
            return ok();
        });
        // Cities members registered in that country whose name contains q.
        s.api("GET", "/international/cities", r -> {
            TreeSet<String> names = new TreeSet<>();
            for (User u : S.users.values()) {
                String city = u.u.optString("city");
                if (!city.isEmpty() && u.u.optString("country_code").equalsIgnoreCase(r.q("country_code", "")) && city.toLowerCase().contains(r.q("q", "").trim().toLowerCase())) names.add(city);
            }
            JSONArray list = new JSONArray();
            for (String name : names) if (list.length() < r.limit()) list.put(o("name", name));
            return o("cities", list);
        });

        // Verification (approval happens outside the app) and support tickets
        s.api("GET", "/experience/verification", r -> o("status", r.me().verification, "note", r.me().note));
        s.api("POST", "/experience/verification/challenge", r -> {
            User me = r.me();
            me.challenge = String.format("PRL-%06d", S.random.nextInt(1_000_000)); me.challengeAt = now();
            return o("challenge", me.challenge, "instructions", "Take a selfie holding a paper with " + me.challenge + " written on it within 15 minutes.");
        });
        s.api("POST", "/experience/verification", r -> {
            User me = r.me(); JSONObject b = r.body();
            if (me.challenge.isEmpty() || !me.challenge.equals(b.optString("challenge")) || now() - me.challengeAt > 15 * 60_000) throw new Err(422, "The selfie code expired. Start the verification again.");
            me.selfie = dataUrl(b.optString("data_url"), "data:image/");
            me.verification = "pending"; me.note = ""; me.challenge = "";
            return ok();
        });
        s.api("POST", "/experience/tickets", r -> {
            JSONObject b = r.body();
            if (!List.of("Bug", "Account", "Safety", "Suggestion").contains(b.optString("category")) || b.optString("message").isBlank()) throw new Err(422, "Choose a category and describe the request.");
            S.tickets.add(o("id", S.nextId++, "user_id", r.me().id, "category", b.optString("category"), "message", b.optString("message").trim(), "created_at", iso(now())));
            return ok();
        });

        // App updates, at the origin root without auth: the APK on offer (stub.apk) and its real SHA-256
        s.route("GET", "/app-update.json", r -> {
            JSONObject m = o("package_name", S.packageName, "version_code", S.apk == null ? 0 : S.apkVersion, "version_name", S.apkName);
            return S.apk == null ? m : set(m, "sha256", sha256(S.apk));
        });
        s.route("GET", "/download/priletro-direct.apk", r -> {
            if (S.apk == null) throw new Err(404, "No update is available.");
            return new Raw("application/vnd.android.package-archive", S.apk);
        });
    }

    static JSONObject ok() { return o("ok", true); }
    static void terms(JSONObject b) { if (!b.optBoolean("terms_accepted")) throw new Err(422, "Accept the terms to continue."); }
    static JSONObject token(State S, User u, Req r) { return o("access_token", S.session(u, r.exchange.getRequestHeaders().getFirst("User-Agent")).token); }
    static long[] ids(String key) { String[] p = key.split(":"); return new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])}; }
    /** The other side of a "low:high" pair key, or 0 when the user is not in it. */
    static long peer(String key, long me) { long[] p = ids(key); return p[0] == me ? p[1] : p[1] == me ? p[0] : 0; }
    static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) { String key = keys.next(); into.put(key, from.get(key)); }
        return into;
    }
    /** Adds the member's short row (id, full_name, city and the extra pairs) unless they are gone or blocked. */
    static void add(State S, User me, JSONArray list, long id, Object... extra) {
        if (S.users.containsKey(id) && !S.blocked(me.id, id)) list.put(set(S.brief(S.users.get(id)), extra));
    }
    /** Pending requests I sent (or received), with status and sent_at when asked. */
    static JSONArray requests(State S, User me, boolean sent, boolean dated) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> e : S.requests.entrySet()) {
            long[] p = ids(e.getKey());
            if (p[sent ? 0 : 1] == me.id) add(S, me, list, p[sent ? 1 : 0], dated ? new Object[]{"status", "pending", "sent_at", iso(e.getValue())} : new Object[0]);
        }
        return list;
    }
    static JSONObject me(User u) { return o("id", u.id, "email", u.u.optString("email"), "full_name", u.name(), "city", u.u.optString("city"), "bio", u.u.optString("bio"), "gender", u.u.optString("gender")); }
    static JSONObject card(State S, User me, User m) {
        Double d = distance(me, m);
        return o("id", m.id, "full_name", m.name(), "age", age(m), "city", m.u.optString("city"), "bio", m.u.optString("bio"),
                "distance_km", d != null && m.privacy.optBoolean("show_distance", true) ? Math.round(d) : null, "photo_verified", m.verification.equals("approved"),
                "relationship_goal", m.ext.optString("relationship_goal"), "shared_interests", shared(me, m), "is_online", S.online(m));
    }
    /** Values of a member field from registration, the extended profile or the member's own preferences; comma lists split. */
    static List<String> values(User u, String field) {
        String raw = u.u.has(field) ? u.u.optString(field) : u.ext.has(field) ? u.ext.optString(field) : u.prefs.optString(field);
        List<String> out = new ArrayList<>();
        for (String v : raw.split(",")) if (!v.isBlank()) out.add(v.trim());
        return out;
    }
    static JSONArray shared(User me, User m) {
        List<String> out = values(m, "hobbies");
        out.retainAll(values(me, "hobbies"));
        return new JSONArray(out);
    }
    /** Whether the member meets my match preferences that must match (genders and age always do). */
    static boolean fits(User me, User m) {
        JSONObject p = me.prefs, modes = p.optJSONObject("modes") == null ? new JSONObject() : p.optJSONObject("modes");
        JSONArray genders = p.optJSONArray("genders");
        if (genders != null && genders.length() > 0 && !contains(genders, m.u.optString("gender"))) return false;
        Integer age = age(m);
        if (age != null && (!p.isNull("min_age") && age < p.optInt("min_age") || !p.isNull("max_age") && age > p.optInt("max_age"))) return false;
        Double d = distance(me, m);
        int cm = m.ext.optInt("height_cm", 0);
        if (modes.optString("distance").equals("required") && !p.isNull("max_distance_km") && (d == null || d > p.optDouble("max_distance_km"))) return false;
        if (modes.optString("height").equals("required") && (!p.isNull("min_height") && cm < p.optInt("min_height") || !p.isNull("max_height") && (cm == 0 || cm > p.optInt("max_height")))) return false;
        for (String[] f : FIELDS) {
            JSONArray want = p.optJSONArray(f[0]);
            if (!modes.optString(f[0]).equals("required") || want == null || want.length() == 0) continue;
            boolean any = false;
            for (String v : values(m, f[1])) any |= contains(want, v);
            if (!any) return false;
        }
        return true;
    }
    static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) if (list.optString(i).equalsIgnoreCase(value)) return true;
        return false;
    }
    static void match(State S, User a, User b) {
        S.requests.remove(k(a.id, b.id)); S.requests.remove(k(b.id, a.id));
        S.matches.put(pair(a.id, b.id), now());
        S.readNotes(a.id, "like:" + b.id, Long.MAX_VALUE); S.readNotes(b.id, "like:" + a.id, Long.MAX_VALUE);
        S.notify(a.id, b.id, "match", "You matched with " + b.name());
        S.notify(b.id, a.id, "match", "You matched with " + a.name());
    }
    /** Marks the peer's messages to me up to upto_id as delivered, or as read (which implies delivered and reads their notifications). */
    static JSONObject mark(State S, Req r, boolean read) throws JSONException {
        User me = r.me(), m = r.member(0);
        for (Msg x : S.chat(me.id, m.id)) {
            if (x.from != m.id || x.id > r.body().optLong("upto_id") || (read ? x.read : x.delivered) > 0) continue;
            if (x.delivered == 0) x.delivered = now();
            if (read) x.read = now();
            x.rev = ++S.rev;
        }
        if (read) S.readNotes(me.id, "message:" + m.id, Long.MAX_VALUE);
        return ok();
    }
    static String preview(Msg x) { return x.deleted > 0 ? "Message deleted" : !x.text.isEmpty() ? x.text : x.audio != null ? "Voice message" : "Attachment: " + x.fileName; }
    static byte[] dataUrl(String url, String prefix) {
        int comma = url.indexOf(',');
        if (!url.startsWith(prefix) || comma < 0 || !url.substring(0, comma).endsWith(";base64")) throw new Err(422, "Send the file as a base64 data URL.");
        return Base64.getDecoder().decode(url.substring(comma + 1));
    }
    static Photo addPhoto(State S, User u, String url) {
        Photo p = new Photo();
        p.data = dataUrl(url, "data:image/"); p.type = url.substring(5, url.indexOf(';'));
        p.id = S.nextId++; p.owner = u.id;
        S.photos.put(p.id, p);
        u.photos.add(p.id);
        return p;
    }
    static Photo own(State S, User me, long id) {
        Photo p = S.photos.get(id);
        if (p == null || p.owner != me.id) throw new Err(404, "Photo not found.");
        return p;
    }
    static JSONObject primary(State S, User me, long id) {
        me.photos.remove(own(S, me, id).id);
        me.photos.add(0, id);
        return ok();
    }
    /** The attachment or voice note of a chat message that the signed-in member may download. */
    static byte[] media(State S, Req r, boolean audio) {
        long me = r.me().id; Msg x = S.messages.get(r.id(0));
        byte[] data = x == null || x.from != me && x.to != me || x.hiddenFor.contains(me) ? null : audio ? x.audio : x.file;
        if (data == null) throw new Err(404, "Not found.");
        return data;
    }
}
