package com.tallabex.arcangel;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void explore() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.start(new Intent(host.app, ActivityMain.class).putExtra("fragment", "newsfeed"));
        boolean ok = host.run(() -> host.texts().contains("Welcome to ArcAngel"));
        System.out.println("TEXTS " + ok + " " + host.texts());
    }
}
