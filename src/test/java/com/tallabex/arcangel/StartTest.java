package com.tallabex.arcangel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void newUserSignsInWithGoogleAndSeesTheWalkthrough() {
        host.addGoogleAccount("tom.becker@example.invalid", "google-token-tom");
        host.launch();
        assertTrue(host.run(() -> host.current() instanceof ActivityWalkthrough));
        assertEquals("Tom Becker", host.app.mState.getProfile().attributes.name);
    }
}
