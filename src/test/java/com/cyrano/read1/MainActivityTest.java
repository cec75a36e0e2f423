/*
 * Launches the main screen and checks that it starts on the 首页 tab, selected, over a pager of four
 * pages. It then taps every bottom tab and checks that the pager follows and that only the tapped
 * tab is selected and coloured.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.fragment.ControlViewPager;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithFourTabsAndTheHomePage() {
        MainActivity activity = launch(MainActivity.class, null);
        assertEquals("首页", text(activity.getWindow().getDecorView(), R.id.txt_main));
        assertTrue(activity.findViewById(R.id.txt_main).isSelected());
        ControlViewPager pager = (ControlViewPager) activity.findViewById(R.id.viewpager_main);
        assertEquals(4, pager.getAdapter().getCount());
        // Each id's index in this array must equal the page that tab shows, because the loop
        // compares that index with getCurrentItem().
        int[] tabs = {R.id.txt_main, R.id.txt_attention, R.id.txt_download, R.id.txt_person};
        for (int i : new int[]{3, 1, 2, 0}) { // J2: each bottom tab shows its page and alone is selected and red
            // Starting at 3 leaves the initial page first, so a tab that never moves the pager
            // fails at once.
            activity.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            for (int t = 0; t < tabs.length; t++) {
                TextView tab = (TextView) activity.findViewById(tabs[t]);
                assertEquals(t == i, tab.isSelected());
                assertEquals(Color.parseColor(t == i ? "#F44336" : "#656565"), tab.getCurrentTextColor());
            }
        }
    }
}
