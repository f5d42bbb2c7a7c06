package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The app's start: the login screen, then a log-in that reaches Discover. */
public class MainActivityTest extends AppHarness {
    @Test
    public void startShowsLoginAndLoggingInReachesDiscover() throws Exception {
        member("Ana", "Female");
        member("Ben", "Male");
        launch();
        assertEquals("login", activity.screen);
        assertNotNull(find("Forgot password?"));
        logIn("Ana");
        until("Ben's card", () -> texts().contains("Ben"));
    }
}
