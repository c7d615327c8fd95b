/*
 * Robolectric tests of the main screen, each on one MainActivity. They cover the default three
 * bars at 120 BPM and start and stop with sounds, active-bar text and notification. They also
 * cover tempo from the seek bar, buttons and tapping; adding, removing and flipping bars; the
 * sound, vibration and light outputs; and the menu's intents. Two tests use ActionsManager and
 * BarNew directly. Timing is checked by advancing the main looper's fake clock, with one beat
 * every 500 ms at 120 BPM. Beat sounds are seen through ShadowSoundPool: tik2 for a downbeat, tik1
 * for a backbeat.
 */
package com.weldebex.app.vibrometronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;
import com.weldebex.app.vibrometronome.Utils.IntroActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    /**
     * Reads the solid colour of a bar view; the cast requires its background to be a
     * GradientDrawable.
     */
    static int color(View bar) {
        return ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void startShowsBarsTempoAdAndIntroOnFirstStartOnly() {
        MainActivity a = start();
        LinearLayout bars = a.findViewById(R.id.linearLayoutBars);
        assertEquals(3, bars.getChildCount());
        int dark = a.getResources().getColor(R.color.color_blue_dark);
        int light = a.getResources().getColor(R.color.color_blue_light);
        // Bar 1 starts as the downbeat, shown dark; the others are backbeats, shown light.
        assertEquals(dark, color(bars.getChildAt(0)));
        assertEquals(light, color(bars.getChildAt(1)));
        assertEquals(light, color(bars.getChildAt(2)));
        assertEquals("120", text(a, R.id.tvTempo));
        assertEquals("3", text(a, R.id.tvBarsSize));
        assertTrue(((LinearLayout) a.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStore).getVisibility());
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // A second start in the same test opens no intro, so the first start's flag outlives the
        // activity.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void startStopPlaysBeatsShowsActiveBarAndNotification() {
        MainActivity a = start();
        ShadowSoundPool sound = shadowOf(a.barPlayer.sp);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        click(a, R.id.btnStartStop);
        // Starting plays bar 1 at once, a downbeat, so only tik2 has sounded.
        assertEquals("1", text(a, R.id.tvActiveBar));
        assertTrue(sound.wasResourcePlayed(R.raw.tik2));
        assertFalse(sound.wasResourcePlayed(R.raw.tik1));
        assertEquals("Metronome running", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        idle(500);
        assertEquals("2", text(a, R.id.tvActiveBar));
        assertTrue(sound.wasResourcePlayed(R.raw.tik1));
        // Bars 2 and 3 sound at 500 and 1000 ms, so at 1500 ms it is back to bar 1.
        idle(1000);
        assertEquals("1", text(a, R.id.tvActiveBar));

        click(a, R.id.btnStartStop);
        assertEquals("STOP", text(a, R.id.tvActiveBar));
        assertEquals("Start", text(a, R.id.btnStartStop));
        assertNull(shadowOf(nm).getNotification(1));
        sound.clearPlayed();
        // Two more seconds pass with no beat at all, so stopping also ends the beats already
        // scheduled.
        idle(2000);
        assertFalse(sound.wasResourcePlayed(R.raw.tik1) || sound.wasResourcePlayed(R.raw.tik2));
    }

    @Test
    public void tempoFromSeekBarAndButtonsWithZeroRaisedToOne() {
        MainActivity a = start();
        ((SeekBar) a.findViewById(R.id.sbTempo)).setProgress(60);
        assertEquals("60", text(a, R.id.tvTempo));
        // Tempo is held in milliseconds per beat: 60000 / 60 = 1000.
        assertEquals(1000, a.barPlayer.getTaktsArray().get(0).getTempo());
        click(a, R.id.btnPlusTempo);
        assertEquals("61", text(a, R.id.tvTempo));
        // Integer division: 60000 / 61 gives 983.
        assertEquals(60000 / 61, a.barPlayer.getTaktsArray().get(0).getTempo());
        ((SeekBar) a.findViewById(R.id.sbTempo)).setProgress(1);
        // From 1 BPM the minus button would reach 0; it stays at 1 BPM, which is 60000 ms per
        // beat.
        click(a, R.id.btnMinTempo);
        assertEquals("1", text(a, R.id.tvTempo));
        assertEquals(60000, a.barPlayer.getTaktsArray().get(0).getTempo());
    }

    @Test
    public void barsAddAndRemoveKeepingOne() {
        MainActivity a = start();
        LinearLayout bars = a.findViewById(R.id.linearLayoutBars);
        click(a, R.id.btnPlusTakt);
        assertEquals("4", text(a, R.id.tvBarsSize));
        assertEquals(4, bars.getChildCount());
        // The added bar is a backbeat.
        assertEquals(Beat.Backbeat, a.barPlayer.getTaktsArray().get(3).getBeat());
        // Five removals from four bars: only three take effect and one bar remains.
        for (int i = 0; i < 5; i++)
            click(a, R.id.btnMinTakt);
        assertEquals("1", text(a, R.id.tvBarsSize));
        assertEquals(1, bars.getChildCount());
        assertEquals(1, a.barPlayer.size());
    }

    @Test
    public void tappingABarFlipsItsBeatAndColour() {
        MainActivity a = start();
        LinearLayout bars = a.findViewById(R.id.linearLayoutBars);
        // Each click on a bar view swaps Backbeat and Downbeat and recolours the bar.
        bars.getChildAt(1).performClick();
        assertEquals(Beat.Downbeat, a.barPlayer.getTaktsArray().get(1).getBeat());
        assertEquals(a.getResources().getColor(R.color.color_blue_dark), color(bars.getChildAt(1)));
        bars.getChildAt(1).performClick();
        assertEquals(Beat.Backbeat, a.barPlayer.getTaktsArray().get(1).getBeat());
        assertEquals(a.getResources().getColor(R.color.color_blue_light), color(bars.getChildAt(1)));
    }

    @Test
    public void tapTwiceQuicklyTogglesAndThreeTapsSetTheTempo() {
        MainActivity a = start();
        // Two taps 100 ms apart toggle playback on; two more with no time between them toggle it
        // off.
        click(a, R.id.btnTap);
        idle(100);
        click(a, R.id.btnTap);
        assertTrue(a.barPlayer.isPlayed);
        click(a, R.id.btnTap);
        click(a, R.id.btnTap);
        assertFalse(a.barPlayer.isPlayed);

        click(a, R.id.btnTap);
        idle(600);
        click(a, R.id.btnTap);
        // Two taps 600 ms apart neither toggle playback nor set a tempo yet; the third tap sets
        // the tempo and starts playing.
        assertFalse(a.barPlayer.isPlayed);
        idle(600);
        click(a, R.id.btnTap);
        assertEquals("100", text(a, R.id.tvTempo));   // 1200 ms over two beats
        // 600 ms per beat is 60000 / 600 = 100 BPM.
        assertEquals(600, a.barPlayer.getTaktsArray().get(0).getTempo());
        assertTrue(a.barPlayer.isPlayed);
    }

    @Test
    public void outputSwitchesActOnEveryBeatOnlyWhileOn() {
        MainActivity a = start();
        ShadowSoundPool sound = shadowOf(a.barPlayer.sp);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        View bars = a.findViewById(R.id.linearLayoutBars);
        ((Switch) a.findViewById(R.id.swSound)).setChecked(false);
        // Sound is off and the vibration and light switches are in their starting state, so a
        // second of playing gives no sound, no vibration and no flash.
        click(a, R.id.btnStartStop);
        idle(1000);
        assertFalse(sound.wasResourcePlayed(R.raw.tik2) || sound.wasResourcePlayed(R.raw.tik1));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertEquals(1f, bars.getAlpha(), 0f);

        click(a, R.id.btnStartStop);
        ((Switch) a.findViewById(R.id.swSound)).setChecked(true);
        ((Switch) a.findViewById(R.id.swPhoneVibration)).setChecked(true);
        ((Switch) a.findViewById(R.id.swLight)).setChecked(true);
        idle(2000);   // the bars grow for the flash
        a.findViewById(R.id.btnStartStop).performClick();
        // Started without idling and then stepped one task at a time, so the checks run right
        // after the downbeat's effects and before the flash fades in.
        while (!sound.wasResourcePlayed(R.raw.tik2))   // up to bar 1, a downbeat
            shadowOf(a.getMainLooper()).runOneTask();
        // The downbeat vibrates the phone for 120 ms; the backbeat below vibrates it for 60 ms.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        assertEquals(0f, bars.getAlpha(), 0f);   // the flash fades in from dark
        idle(500);   // bar 2, a backbeat
        assertTrue(sound.wasResourcePlayed(R.raw.tik1));
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void mainMenuOpensPayStoreFeedbackShareAndInfo() {
        MainActivity a = start();
        shadowOf(a).getNextStartedActivity();   // the intro
        String[][] items = {
                {"Buy Pro", PayActivity.class.getName()},
                {"Store page", "market://details?id=com.weldebex.app.vibrometronome"},
                {"Feedback", "message/rfc822"},
                {"Share", "text/plain"},
                {"Info", IntroActivity.class.getName()}};
        for (String[] item : items) {
            click(a, R.id.ibMenu);
            clickMenuItem(item[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            // Chooser intents are unwrapped to the intent they carry before the check.
            if (Intent.ACTION_CHOOSER.equals(started.getAction()))
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // Compared by class name for app screens, by data URI for the store page, and
            // otherwise by MIME type.
            String seen = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getData() != null ? started.getData().toString() : started.getType();
            assertEquals(item[0], item[1], seen);
        }
    }

    @Test
    public void introClosesWithItsButton() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btnIntroClose).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void actionsManagerHandsEveryPlayedBeatToItsActions() {
        MainActivity a = start();
        final List<Beat> heard = new ArrayList<>();
        PlayAction action = new PlayAction() {
            public void playAction(Beat beat) {
                heard.add(beat);
            }
        };
        // ActionsManager is one shared instance, so the action is removed again and gets no
        // further beats.
        ActionsManager.getInstance().addAction(action);
        click(a, R.id.btnStartStop);
        idle(1000);
        ActionsManager.getInstance().removeAction(action);
        idle(1000);
        // The beats at 0, 500 and 1000 ms reach the action; the one at 1500 ms comes after
        // removal.
        assertEquals(java.util.Arrays.asList(Beat.Downbeat, Beat.Backbeat, Beat.Backbeat), heard);
    }

    @Test
    public void barNewHoldsBeatsAndTempo() {
        BarNew bar = new BarNew(3);
        // A new bar of three starts with one downbeat followed by backbeats.
        assertEquals(java.util.Arrays.asList(Beat.Downbeat, Beat.Backbeat, Beat.Backbeat), bar.getBeatList());
        bar.setBPM(120);
        // 120 BPM is stored as 60000 / 120 = 500 ms.
        assertEquals(500, bar.getTempo());
        assertEquals(120, bar.getBPM());
        bar.removeBeat();
        bar.removeBeat();
        bar.removeBeat();
        // Three removals from three beats leave one, because the last beat is never removed.
        assertEquals(1, bar.getSizeBar());
        bar.addBeat();
        // addBeat appends a backbeat.
        assertEquals(Beat.Backbeat, bar.getBeatList().get(1));
    }
}
