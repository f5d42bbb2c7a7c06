package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priletro.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The stand-in backend, reached through the app's own NativeApi with the app's request shapes. */
public class StubServerTest {
    @Test
    public void twoMembersLikeEachOtherMatchAndReadEachOthersMessage() throws Exception {
        StubServer server = new StubServer().start(0);
        try {
            NativeApi ana = account(server, "Ana", "Female"), ben = account(server, "Ben", "Male");
            long anaId = ana.get("/me").getJSONObject("user").getLong("id"), benId = ben.get("/me").getJSONObject("user").getLong("id");
            assertEquals(benId, ana.get("/mobile/discover?limit=100").getJSONArray("profiles").getJSONObject(0).getLong("id"));

            assertFalse(ana.request("/mobile/swipe/" + benId, "POST", new JSONObject().put("action", "like")).optBoolean("matched"));
            assertTrue(ben.request("/mobile/swipe/" + anaId, "POST", new JSONObject().put("action", "like")).optBoolean("matched"));
            assertEquals(benId, ana.get("/matches?limit=100").getJSONArray("matches").getJSONObject(0).getLong("id"));

            ana.request("/experience/chat/" + benId + "/messages", "POST", new JSONObject().put("message", "Hi Ben").put("client_id", "native_a1"));
            ben.request("/experience/chat/" + anaId + "/messages", "POST", new JSONObject().put("message", "Hi Ana").put("client_id", "native_b1"));
            assertEquals(List.of("Hi Ben", "Hi Ana"), texts(ana.get("/experience/chat/" + benId + "/sync?after=0")));
            assertEquals(List.of("Hi Ben", "Hi Ana"), texts(ben.get("/experience/chat/" + anaId + "/sync?after=0")));
        } finally {
            server.stop();
        }
    }

    private static NativeApi account(StubServer server, String name, String gender) throws Exception {
        NativeApi api = new NativeApi(server.origin());
        String email = name.toLowerCase() + "@example.com";
        api.request("/register", "POST", new JSONObject().put("full_name", name).put("email", email).put("password", "secret-" + name)
                .put("terms_accepted", true).put("terms_version", "2026-10-26").put("privacy_version", "2026-10-26").put("phone_number", "+33600000000")
                .put("date_of_birth", "1995-04-12").put("country_code", "FR").put("city", "Lyon").put("gender", gender).put("marital_status", "Unmarried"));
        api.token = api.request("/login", "POST", new JSONObject().put("email", email).put("password", "secret-" + name)).getString("access_token");
        return api;
    }

    private static List<String> texts(JSONObject sync) throws Exception {
        JSONArray messages = sync.getJSONArray("messages");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) texts.add(messages.getJSONObject(i).getString("message"));
        return texts;
    }
}
