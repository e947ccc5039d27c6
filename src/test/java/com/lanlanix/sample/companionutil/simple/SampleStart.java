package com.lanlanix.sample.companionutil.simple;

import android.widget.Spinner;

import com.lanlanix.ericapairing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.game.GameStandIn;

/**
 * The README's start (mvn -Pstart verify; not part of the test run): launches the sample app under
 * Robolectric with the console, sign-in and game stand-ins on loopback, does a person's taps and
 * prints each screen, each tap and what the game screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleStart {

    @Test
    public void start() throws Exception {
        try (GameStandIn game = GameStandIn.start(GameSession.VERSION_MAJOR, GameSession.VERSION_MINOR);
                SampleHost host = new SampleHost(System.out)) {
            host.launch();
            if (!host.runUntil(() -> host.game().contains("Connected to the game"), 120000)) {
                System.out.println("start: the app went no further");
                return;
            }
            GameDiscovery screen = host.find(GameDiscovery.class);
            host.tap("Send (" + ((Spinner) screen.findViewById(R.id.sample_shape)).getSelectedItem() + ", "
                    + ((Spinner) screen.findViewById(R.id.sample_color)).getSelectedItem() + ")",
                    screen.findViewById(R.id.sample_send)::performClick);
            host.runUntil(() -> host.game().contains("shape"), 10000);
            host.tap("Disconnect", screen.findViewById(R.id.sample_disconnect)::performClick);
            host.runUntil(() -> host.game().contains("Disconnected"), 10000);
        }
    }
}
