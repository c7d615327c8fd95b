package com.weldebex.app.vibrometronome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Every run points the app's network at this machine: NTP server and Wi-Fi broadcast on loopback. */
public abstract class AppTest {
    @Before
    public void loopbackOnly() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ntp_server", "127.0.0.1").commit();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;   // 127.0.0.1, in DhcpInfo's byte order
        dhcp.netmask = 0x000000ff;     // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }
}
