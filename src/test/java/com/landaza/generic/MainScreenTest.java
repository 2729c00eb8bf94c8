/*
 * Stores a token under key.Token before any activity exists. It then checks that the splash
 * screen's next started activity is the main screen. Built from that same intent, the main screen
 * must show four bottom tabs, among them the files tab, and open titled with the news tab's title.
 */
package com.landaza.generic;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;

import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void connectedUserLandsOnTheTabs() {
        // The token is written before the splash is set up, because setup runs the activity's
        // create, start and resume steps at once. The next screen has already been chosen by the
        // time the assertion below reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key.Token", "token").commit();

        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.main_navigation);
        assertEquals(4, tabs.getMenu().size());
        assertNotNull(tabs.getMenu().findItem(R.id.tab_files));
        assertEquals(main.getString(R.string.tabBar_title_news), main.getTitle().toString());
    }
}
