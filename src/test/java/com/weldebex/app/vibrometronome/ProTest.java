/*
 * Robolectric tests of the paid Pro tier: the pay screen and its billing calls, the free countdown
 * that opens the pay screen, the save menu that free users can't use, and bar sets kept in shared
 * preferences. A test reaches Pro only through becomePro, which calls the purchase callback
 * directly; MainActivity instances started after that call act as Pro. The dialog, press and pick
 * helpers run pending main-looper work so that the latest dialog exists before it is clicked and
 * its result has landed afterwards. Within one test, later activities read back what earlier ones
 * saved.
 */
package com.weldebex.app.vibrometronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProTest extends AppTest {
    /** The store of a phone whose user cancels every purchase: it only notes what was asked for. */
    static class CancellingStore extends IInAppBillingService.Stub {
        /**
         * Each product id passed to either buy-intent method, in call order, so a test can count
         * purchase attempts.
         */
        final List<String> asked = new ArrayList<>();

        /**
         * Every Bundle-returning method answers with this, and RESPONSE_CODE 1 is the billing
         * API's user-cancelled result, so no purchase ever completes.
         */
        Bundle cancelled() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 1);
            return b;
        }
        /**
         * A result of 0 makes billing look supported, so the pay screen goes on to request a buy
         * intent.
         */
        public int isBillingSupported(int v, String p, String t) { return 0; }
        public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return cancelled(); }
        public Bundle getBuyIntent(int v, String p, String sku, String t, String d) { asked.add(sku); return cancelled(); }
        public Bundle getPurchases(int v, String p, String t, String c) { return cancelled(); }
        public int consumePurchase(int v, String p, String t) { return 1; }
        public int stub(int v, String p, String t) { return 1; }
        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> o, String s, String t, String d) { return cancelled(); }
        public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { asked.add(s); return cancelled(); }
        public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) { return cancelled(); }
        public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
    }

    /**
     * setup() drives the activity through create, start and resume, so its views and listeners are
     * ready to click.
     */
    static PayActivity payScreen() {
        return Robolectric.buildActivity(PayActivity.class).setup().get();
    }

    /** The only way to Pro: the billing library's purchase callback, called by the test itself. */
    static Intent becomePro() {
        PayActivity pay = payScreen();
        // Null is passed as the transaction details; only the product id is supplied.
        pay.onProductPurchased("pro_version", null);
        // The intent the pay screen started after the purchase, or null if it started none, so
        // callers can check where it navigated.
        return shadowOf(pay).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        // Runs pending main-looper work first, so a dialog posted by the last click is the latest
        // one.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    static void pick(AlertDialog d, String name) {
        ListView list = d.getListView();
        // Clicks every row whose item equals name; with no match nothing is clicked, and with
        // duplicates each one is.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name))
                list.performItemClick(null, i, i);
        idle(0);
    }

    static void saveMenu(MainActivity a, String item) {
        click(a, R.id.ibMenuSave);
        clickMenuItem(item);
    }

    @Test
    public void payScreenAsksTheStoreAndAPurchaseMakesTheAppPro() throws Exception {
        CancellingStore store = new CancellingStore();
        // Binding to this component now connects to store, so the pay screen's billing calls land
        // in asked.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        PayActivity pay = payScreen();
        idle(0);
        // The buy button and the recovery link each ask the store for pro_version once, which
        // gives the two entries checked below.
        pay.findViewById(R.id.btnBuy).performClick();
        idle(1000);
        click(pay, R.id.recoveryTv);
        assertEquals(List.of("pro_version", "pro_version"), store.asked);
        // Back alone leaves the pay screen open; only the cancel button finishes it.
        pay.onBackPressed();
        assertFalse(pay.isFinishing());
        pay.findViewById(R.id.btnCancel).performClick();
        assertTrue(pay.isFinishing());
        // A cancelled purchase leaves the buyed preference false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pay).getBoolean("buyed", false));

        Intent restart = becomePro();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(pay.getString(R.string.thank_your_purchase), ShadowToast.getTextOfLatestToast());
        MainActivity a = start();
        // Once Pro, the ad container stays empty and the store button is gone.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.adView)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.btnStore).getVisibility());
    }

    @Test
    public void freeCountdownStopsThePlayerAndOpensThePayScreen() throws Exception {
        ShadowChoreographer.setPaused(true);   // animation frames only as the clock moves
        MainActivity a = start();
        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.btnStartStop);
        // Setting the field through reflection puts the countdown near its end, so the test
        // doesn't wait the full time.
        java.lang.reflect.Field seconds = MainActivity.class.getDeclaredField("timeSecondToPayDialog");
        seconds.setAccessible(true);
        seconds.setInt(a, 3);   // the last seconds of the 5 minutes
        boolean bounced = false;
        // Polls until an activity is started; bounced records whether the store button was ever
        // shifted sideways, showing its animation ran. idle(50) moves the clock by 50 ms and the
        // sleep lets real time pass as well.
        while (shadowOf(a).peekNextStartedActivity() == null) {
            bounced |= a.findViewById(R.id.btnStore).getTranslationX() != 0;
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(bounced);
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.barPlayer.isPlayed);
        assertEquals("Start", text(a, R.id.btnStartStop));

        click(a, R.id.btnStore);
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second activity, paused with no seconds left, must start nothing while it stays in the
        // background.
        ActivityController<MainActivity> away = Robolectric.buildActivity(MainActivity.class).setup().pause();
        seconds.setInt(away.get(), 0);
        Thread.sleep(2000);   // in the background the countdown waits
        idle(50);
        assertNull(shadowOf(a).getNextStartedActivity());
        // After resuming, its countdown goes on, and waitFor polls until the pay screen has been
        // started.
        away.resume();
        ClientServerTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeSaveMenuOpensThePayScreen() {
        MainActivity a = start();
        for (String item : new String[]{"Save", "Load bars", "Delete"}) {
            // Clearing first means each assertion sees only the intent started by its own menu
            // item.
            shadowOf(a).clearNextStartedActivities();
            saveMenu(a, item);
            assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void proSavesLoadsAndDeletesBarSetsThatSurviveARestart() {
        becomePro();
        MainActivity a = start();
        saveMenu(a, "Load bars");   // nothing saved yet: an empty list
        assertEquals(0, dialog().getListView().getCount());
        press(DialogInterface.BUTTON_NEGATIVE);

        // Adds a bar (3 to 4), then clicks the third bar, which the load check below expects to be
        // a downbeat.
        click(a, R.id.btnPlusTakt);
        ((LinearLayout) a.findViewById(R.id.linearLayoutBars)).getChildAt(2).performClick();
        ((SeekBar) a.findViewById(R.id.sbTempo)).setProgress(90);
        saveMenu(a, "Save");
        ((EditText) dialog().findViewById(R.id.name_new_bar)).setText("Rock");
        press(DialogInterface.BUTTON_POSITIVE);

        // A new instance starts with 3 bars; the saved set applies only once it is picked from
        // Load bars.
        MainActivity b = start();   // after a restart
        assertEquals("3", text(b, R.id.tvBarsSize));
        saveMenu(b, "Load bars");
        pick(dialog(), "Rock");
        assertEquals("4", text(b, R.id.tvBarsSize));
        assertEquals(4, ((LinearLayout) b.findViewById(R.id.linearLayoutBars)).getChildCount());
        assertEquals(Beat.Downbeat, b.barPlayer.getTaktsArray().get(2).getBeat());
        assertEquals("90", text(b, R.id.tvTempo));

        saveMenu(b, "Delete");
        pick(dialog(), "Rock");
        press(DialogInterface.BUTTON_NEGATIVE);   // not sure after all
        // Saved bar sets live in the data preference, so the name still being there shows nothing
        // was deleted.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(b).getString("data", "").contains("Rock"));
        saveMenu(b, "Delete");
        pick(dialog(), "Rock");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(b).getString("data", "").contains("Rock"));
    }

    @Test
    public void lastBarsAreSavedOnPauseAndOnlyProRestoresThem() {
        // Pausing this activity with 4 bars stores them; a free start still shows 3, while a start
        // after becomePro shows 4.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        click(first.get(), R.id.btnPlusTakt);
        first.pause();
        assertEquals("3", text(start(), R.id.tvBarsSize));   // free
        becomePro();
        assertEquals("4", text(start(), R.id.tvBarsSize));
    }
}
