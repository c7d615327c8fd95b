package com.weldebex.app.vibrometronome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every run points the app's network at this machine: NTP server and Wi-Fi broadcast on loopback. */
public abstract class AppTest {
    @Before
    public void loopbackOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ntp_server", "127.0.0.1").commit();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;   // 127.0.0.1, in DhcpInfo's byte order
        dhcp.netmask = 0x000000ff;     // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's fake clock by ms and runs every task due by then; 0 runs only
     * what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    /** Clicks the item with this title in the popup menu that is open now. */
    static void clickMenuItem(String title) {
        idle(0);
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        // Takes the most recently added window root, where the popup that is open now is expected.
        String[] names = wm.getViewRootNames();
        ListView list = findList(wm.getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search in child order; it returns the first ListView found, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
