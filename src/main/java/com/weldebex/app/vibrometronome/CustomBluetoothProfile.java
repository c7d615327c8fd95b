/*
 * Holds the UUIDs the app looks up on the band, grouped by service: each nested class pairs a
 * service with a characteristic found in it.
 */
package com.weldebex.app.vibrometronome;

import java.util.UUID;

/**
 * GATT services and characteristics of the Mi Band that MiBand and BarPlayer use.
 */
public class CustomBluetoothProfile {
    // Client Characteristic Configuration: turns a characteristic's notifications on
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static class Basic {
        public static final UUID service = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
        /**
         * The tests treat this characteristic as the band's button, whose notifications arrive as
         * presses.
         */
        public static final UUID buttonAlertCharacteristic = UUID.fromString("00000010-0000-3512-2118-0009af100700");
    }

    public static class AlertNotification {
        public static final UUID service = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        public static final UUID alertCharacteristic = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    }

    public static class ForceConnection {
        /**
         * Same service UUID as Basic.service, so this characteristic is looked up in that one
         * service.
         */
        public static final UUID service = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
        public static final UUID alertCharacteristic = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    }
}
