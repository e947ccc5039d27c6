/*
 * Robolectric tests driving the sample app end to end through SampleHost. Each test starts a game
 * at a given version, launches the app and runs its main thread and a person's taps. This
 * continues until the game screen reports a connection or a refusal. Assertions read the game
 * screen's status text, the console's running title and log entries under the "erica_pairing" tag.
 * tearDown closes the game and then the host.
 */
package com.lanlanix.sample.companionutil.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.lanlanix.ericapairing.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.game.GameStandIn;

/** The sample app's jobs, from the launcher through GameDiscovery, against the console, sign-in and game stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
    /**
     * Null when the host constructor threw, which tearDown checks before closing it.
     */
    private SampleHost host;
    private GameStandIn game;

    /** Launches MainActivity with a game of this version and plays until the game screen has a session. */
    private void startWithGame(int major, int minor) throws Exception {
        // The game starts before the app is launched.
        game = GameStandIn.start(major, minor);
        host = new SampleHost(System.out);
        host.launch();
        // One wait covers both outcomes, connected or refused, so both tests share it. Sixty
        // seconds leaves time for sign-in, discovery and starting the game.
        assertTrue(host.runUntil(() -> host.game().contains("game, version") || host.game().contains("refused"), 60000));
    }

    private void tap(int button) {
        // The button is looked up on the game screen, and its label names the printed tap.
        Button b = (Button) host.find(GameDiscovery.class).findViewById(button);
        host.tap(b.getText().toString(), b::performClick);
    }

    @After
    public void tearDown() throws Exception {
        game.close();
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void gameSessionConnectsCustomizesForwardsAndDisconnects() throws Exception {
        startWithGame(1, 2);
        assertTrue(host.game(), host.game().contains("Console " + SampleHost.CONSOLE + " at 127.0.0.1 started the game"));
        assertEquals("SMPL00001_00", host.console.runningTitleId);
        assertTrue(host.game().contains("Connected to the game, version 1.2"));
        // Index 1 picks the second shape, which the game then reports as "shape 1".
        host.find(GameDiscovery.class).<android.widget.Spinner>findViewById(R.id.sample_shape).setSelection(1);
        tap(R.id.sample_send);
        assertTrue(host.runUntil(() -> host.game().contains("Player 1: shape 1, colour #FFFF0000"), 5000));
        // A 4-byte payload is logged as length 12, and the 5000-byte one below as 5008. The
        // forwarded length is therefore the payload plus 8.
        game.sendFrame(Packet.ID_TOUCH, new byte[4]);
        assertTrue(host.runUntil(() -> !ShadowLog.getLogsForTag("erica_pairing").isEmpty(), 5000));
        assertEquals("forwardPacket id=0x200 length=12", ShadowLog.getLogsForTag("erica_pairing").get(0).msg);
        game.sendFrame(Packet.ID_TOUCH, new byte[5000]); // longer than one read of the app's buffer
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("erica_pairing").size() > 1, 5000));
        // The full 5008 shows that one frame spanning several reads is forwarded whole.
        assertEquals("forwardPacket id=0x200 length=5008", ShadowLog.getLogsForTag("erica_pairing").get(1).msg);
        tap(R.id.sample_disconnect);
        assertTrue(host.runUntil(() -> host.game().contains("Disconnected from the game"), 5000));
    }

    @Test
    public void versionMismatchIsReportedAndNotTakenAsConnected() throws Exception {
        // Version 0.9 is refused with result 1, and the app must then report a disconnect.
        startWithGame(0, 9);
        assertTrue(host.game().contains("Game refused the connection (result 1, version 0.9)"));
        assertTrue(host.runUntil(() -> host.game().contains("Disconnected from the game"), 5000));
        tap(R.id.sample_send);
        // Within one second of the tap, no shape may reach the game, because the refused session
        // is not treated as connected.
        assertFalse(host.runUntil(() -> host.game().contains("shape"), 1000));
    }
}
