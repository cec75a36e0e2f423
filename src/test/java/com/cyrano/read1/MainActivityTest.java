package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        activity.findViewById(R.id.txt_person).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.txt_person).isSelected());
    }
}
