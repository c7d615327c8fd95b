/*
 * Robolectric tests of server and client mode between two MainActivity instances in one process,
 * which talk over UDP broadcasts and NTP on loopback as AppTest sets up. setModes drives the mode
 * screen the way a user does and feeds its result back to the main activity. waitFor polls,
 * because the network work runs on real threads while the looper's clock is fake. The tests check
 * that the client mirrors the server's bars and its start and stop, locks its controls meanwhile,
 * unlocks them when client mode ends, and survives malformed messages.
 */
package com.weldebex.app.vibrometronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.weldebex.app.vibrometronome.ClientServer.UDPHelper;

import java.net.DatagramSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientServerTest extends AppTest {
    /** Opens the server icon's screen, sets both switches, closes it and hands its result back. */
    static void setModes(MainActivity a, boolean server, boolean client) {
        click(a, R.id.btnServer);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClientServerActivity.REQUEST_CODE, started.requestCode);
        // Built from the intent MainActivity sent, so the switches start from its current flags.
        ClientServerActivity screen = Robolectric.buildActivity(ClientServerActivity.class, started.intent).setup().get();
        ((Switch) screen.findViewById(R.id.swServer)).setChecked(server);
        ((Switch) screen.findViewById(R.id.swClient)).setChecked(client);
        screen.findViewById(R.id.btnClientServerOk).performClick();
        assertTrue(screen.isFinishing());
        // Passes the result that returnModes set on the last switch change into MainActivity's
        // onActivityResult.
        shadowOf(a).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper, 50 ms at a time, until the condition holds or 10 s have passed. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, since the fake clock moves 50 ms per round whatever
        // the real time. The 20 ms sleep gives the socket and NTP threads real time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(20);
        }
    }

    @Test
    public void clientFollowsTheServersBarsTicksStopAndTime() throws Exception {
        final MainActivity server = start();
        final MainActivity client = start();
        setModes(server, true, false);
        assertEquals(server.getString(R.string.server_metronome), text(server, R.id.tvClientServerStatus));
        assertTrue(server.findViewById(R.id.btnStartStop).isEnabled());
        assertTrue(server.findViewById(R.id.btnTap).isEnabled());
        setModes(client, false, true);
        assertEquals(client.getString(R.string.client_metronome), text(client, R.id.tvClientServerStatus));
        for (int id : new int[]{R.id.btnPlusTakt, R.id.btnMinTakt, R.id.btnPlusTempo, R.id.btnMinTempo,
                R.id.sbTempo, R.id.btnStartStop, R.id.btnTap})
            assertFalse(client.findViewById(id).isEnabled());
        waitFor(() -> !ShadowLog.getLogsForTag(BarPlayer.TAG).isEmpty());   // NTP offset from the server
        assertTrue(ShadowLog.getLogsForTag(BarPlayer.TAG).get(0).msg.contains("NTP timeOffset"));

        // Adding a bar gives four. Clicking the third bar view turns its Backbeat into a Downbeat,
        // and the client must show both changes.
        click(server, R.id.btnPlusTakt);
        ((android.view.ViewGroup) server.findViewById(R.id.linearLayoutBars)).getChildAt(2).performClick();
        waitFor(() -> client.barPlayer.size() == 4 && client.barPlayer.getTaktsArray().get(2).getBeat() == Beat.Downbeat);
        assertEquals("4", text(client, R.id.tvBarsSize));

        click(server, R.id.btnStartStop);
        waitFor(() -> client.barPlayer.isPlayed);
        waitFor(() -> !text(client, R.id.tvActiveBar).isEmpty());
        click(server, R.id.btnStartStop);
        waitFor(() -> !client.barPlayer.isPlayed);

        setModes(client, false, false);
        assertEquals("", text(client, R.id.tvClientServerStatus));
        assertTrue(client.findViewById(R.id.btnStartStop).isEnabled());
        assertTrue(client.findViewById(R.id.sbTempo).isEnabled());

        setModes(server, false, false);
        // A plain socket, opened without address reuse, holds the port while server mode starts
        // again.
        try (DatagramSocket taken = new DatagramSocket(UDPHelper.PORT)) {   // another app holds the port
            setModes(server, true, false);
            click(server, R.id.btnStartStop);
            idle(1000);
            assertNotEquals("STOP", text(server, R.id.tvActiveBar));   // it still plays here
            click(server, R.id.btnStartStop);
        }
    }

    @Test
    public void clientIgnoresMalformedMessages() throws Exception {
        final MainActivity client = start();
        setModes(client, false, true);
        // This helper's thread is never started, so it only sends; the client's helper receives
        // all three messages on the shared port.
        UDPHelper sender = new UDPHelper(client, (message, ip) -> { });
        sender.send("0;{not a bar set");
        sender.send("1;x;12345");
        sender.send("0;[{\"beat\":\"Downbeat\",\"tempo\":500},{\"beat\":\"Downbeat\",\"tempo\":500}]");
        waitFor(() -> client.barPlayer.size() == 2);   // the receiver lived through the bad ones
        // A bar-list message alone does not start playback.
        assertFalse(client.barPlayer.isPlayed);
        sender.end();
    }
}
