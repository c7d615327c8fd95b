/*
 * Robolectric tests of the Mi Band link, using a fake band built from Robolectric's Bluetooth
 * shadows. bandNearby registers a connected low-energy GATT device. switchOnAndConnect turns the
 * app's band switch on, takes the GATT object the app opened and wraps its callback so the band
 * answers as described on that method. It then offers the alert and basic services and reports the
 * connection. The tests read what the app wrote to the characteristics: a vibration per beat, the
 * button's notification setting, and the durations chosen on the settings screen.
 */
package com.weldebex.app.vibrometronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiBandTest extends AppTest {
    static final String BAND = "C8:0F:10:00:00:01";
    /**
     * These are instance fields, so each test gets fresh characteristics with no value left over
     * from another test.
     */
    BluetoothGattCharacteristic alert = characteristic(CustomBluetoothProfile.AlertNotification.alertCharacteristic);
    BluetoothGattCharacteristic button = characteristic(CustomBluetoothProfile.Basic.buttonAlertCharacteristic);
    BluetoothGattCharacteristic force = characteristic(CustomBluetoothProfile.ForceConnection.alertCharacteristic);

    /**
     * Writable and notifying, with a client configuration descriptor, so the app can both write
     * vibrations and turn on notifications.
     */
    static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CustomBluetoothProfile.clientConfigDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** A band connected for GATT, as the phone's Mi Fit app leaves it. */
    static void bandNearby() {
        BluetoothDevice band = ShadowBluetoothDevice.newInstance(BAND);
        shadowOf(band).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // Listed among the connected GATT devices, which is where the app finds the band; without
        // this, the switch shows the Mi Fit hint.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, band);
    }

    /**
     * The app's own callback; the wrapper set in switchOnAndConnect forwards to it.
     */
    BluetoothGattCallback app;
    byte[] buttonConfig;   // what the band was told of the button's notifications

    /**
     * Turns the Mi Band switch on and lets the band answer the app's GATT connection. Like a real
     * Bluetooth stack, the test band reports connection changes and written characteristics later,
     * not inside the app's call, and refuses another write until it has answered the last.
     */
    BluetoothGatt switchOnAndConnect(MainActivity a) {
        ((Switch) a.findViewById(R.id.swMiBandVibration)).setChecked(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND);
        java.util.List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT object on the device is the one the switch just opened.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                // Posted to the main looper, so the app sees the connection change only after its
                // connect call returns.
                new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getCharacteristic() == button) buttonConfig = d.getValue();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Further writes fail as busy until the posted answer below resets the result to
                // success and calls the app back.
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                new Handler(Looper.getMainLooper()).post(() -> {
                    shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicWrite(g, c, status);
                });
            }
        });
        // Lets the app's request for button notifications succeed.
        shadowOf(gatt).allowCharacteristicNotification(button);
        BluetoothGattService alertService = new BluetoothGattService(CustomBluetoothProfile.AlertNotification.service, 0);
        alertService.addCharacteristic(alert);
        BluetoothGattService basic = new BluetoothGattService(CustomBluetoothProfile.Basic.service, 0);
        basic.addCharacteristic(button);
        // Basic and ForceConnection name the same service UUID, so both characteristics sit in one
        // service.
        basic.addCharacteristic(force);
        shadowOf(gatt).addDiscoverableService(alertService);
        shadowOf(gatt).addDiscoverableService(basic);
        // Reports the connection to the wrapper, which posts it to the app.
        shadowOf(gatt).notifyConnection(BAND);
        idle(2500);   // the button notifications are asked for again after 2 s
        return gatt;
    }

    static byte[] vibration(int ms) {
        // Duration in ms, as low byte then high byte between fixed bytes: 130 gives 0x82, 0x00 and
        // 250 gives 0xfa, 0x00.
        return new byte[]{(byte) 0xff, (byte) ms, (byte) (ms >> 8), 0, 0, 1};
    }

    @Test
    public void bandVibratesOnEachBeatAndItsButtonActsAsTap() throws Exception {
        bandNearby();
        MainActivity a = start();
        BluetoothGatt gatt = switchOnAndConnect(a);
        // After connecting, the band settings icon shows and the band's address is stored under
        // miband.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivSetMiband).getVisibility());
        assertEquals(BAND, PreferenceManager.getDefaultSharedPreferences(a).getString("miband", ""));
        assertTrue(ShadowToast.showedToast("MiBand connected"));
        // the reconnect timer's two writes both reach the band, the second after the first's answer
        ClientServerTest.waitFor(() -> Arrays.equals(MiBand.hexStringToByteArray("0102e1070c0f0637360c"), shadowOf(gatt).getLatestWrittenBytes()));

        click(a, R.id.btnStartStop);
        assertArrayEquals(vibration(130), alert.getValue());   // downbeat: durationTack
        idle(500);
        assertArrayEquals(vibration(40), alert.getValue());    // backbeat: durationTick
        click(a, R.id.btnStartStop);

        // The app logs the result of asking for button notifications, and the button's descriptor
        // received the enable value.
        assertTrue(ShadowLog.getLogsForTag("MiBand").stream().anyMatch(l -> l.msg.equals("* Set notification status :true")));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, buttonConfig);
        // Calling the app's callback directly acts as a press of the band's button, which counts
        // as a tap and shows the tap hint.
        app.onCharacteristicChanged(gatt, button);   // the band's button
        idle(0);
        assertEquals(a.getString(R.string.clickHint), text(a, R.id.tvTapStatus));

        idle(4000);   // the tap hint times out
        // With handleButton off and the settings reloaded, a press leaves the tap status empty.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("handleButton", false).commit();
        a.barPlayer.setDurationVibrationMiBandFromSettings();
        app.onCharacteristicChanged(gatt, button);
        idle(0);
        assertEquals("", text(a, R.id.tvTapStatus));

        // Losing the connection shows a toast.
        shadowOf(gatt).notifyDisconnection(BAND);
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no connection with MiBand"));
    }

    @Test
    public void withNoBandTheSwitchShowsTheMiFitHint() {
        MainActivity a = start();
        ((Switch) a.findViewById(R.id.swMiBandVibration)).setChecked(true);
        // With no connected band, turning the switch on shows the Mi Fit hint.
        assertEquals(a.getString(R.string.launch_Mi_Fit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChooseTheBandAndDurationsThatThePlayerThenUses() {
        bandNearby();
        // The controller is kept so the main screen can be paused and resumed around the settings
        // screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        switchOnAndConnect(a);
        // Drops the intro and any other activity started so far, so the next one is the settings
        // screen.
        shadowOf(a).clearNextStartedActivities();
        // Tapping the settings icon turns the band switch off, hides the icon and opens settings
        // with the connected bands' addresses in the mibands extra.
        a.findViewById(R.id.ivSetMiband).performClick();
        assertFalse(((Switch) a.findViewById(R.id.swMiBandVibration)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.ivSetMiband).getVisibility());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Arrays.asList(BAND), Arrays.asList(intent.getStringArrayExtra("mibands")));

        main.pause();
        MibandSetingsActivity settings = Robolectric.buildActivity(MibandSetingsActivity.class, intent).setup().get();
        idle(0);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefs_content);
        // The first preference row opens a dialog listing the bands; choosing the first is
        // confirmed by a toast.
        fragment.getListView().performItemClick(null, 0, 0);   // "Select the Mi Band"
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        assertEquals("Selected " + BAND, ShadowToast.getTextOfLatestToast());
        ((EditTextPreference) fragment.findPreference("durationTack")).setText("250");

        // With the stored band removed, the same row shows the Mi Fit hint.
        PreferenceManager.getDefaultSharedPreferences(a).edit().remove("miband").commit();
        fragment.getListView().performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.launch_Mi_Fit), ShadowToast.getTextOfLatestToast());

        // After resuming and connecting again, the downbeat vibration uses the 250 ms set above.
        main.resume();
        switchOnAndConnect(a);
        click(a, R.id.btnStartStop);
        assertArrayEquals(vibration(250), alert.getValue());
    }
}
