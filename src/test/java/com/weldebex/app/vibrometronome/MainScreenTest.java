package com.weldebex.app.vibrometronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.weldebex.app.vibrometronome.Utils.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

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
        assertEquals(dark, color(bars.getChildAt(0)));
        assertEquals(light, color(bars.getChildAt(1)));
        assertEquals(light, color(bars.getChildAt(2)));
        assertEquals("120", text(a, R.id.tvTempo));
        assertEquals("3", text(a, R.id.tvBarsSize));
        assertTrue(((LinearLayout) a.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStore).getVisibility());
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        assertNull(shadowOf(start()).getNextStartedActivity());
    }
}
