/*
 * Runs the same launch, two-second wait and Continue click as the first test in SongListTest, but
 * prints host.screen() after each step instead of asserting anything.
 */
package com.ixletro;

import com.horsesounds.audiobunny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric from its launcher and prints what the screens show: the splash,
 * then, after Continue, the song list. Not part of the test run (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.launch();
        System.out.println(host.screen());
        host.waitFor(Duration.ofSeconds(2));
        System.out.println(host.screen());
        host.click(R.id.button_continue);
        System.out.println(host.screen());
    }
}
