package com.zenredor.air_set_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() throws Exception {
        controller = Launch.start(true, true);
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the button that shares a page with the status view, as a user would. */
    private void press(int status, int label) {
        ViewGroup page = (ViewGroup) activity.findViewById(status).getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            View view = page.getChildAt(i);
            if (view instanceof TextView && ((TextView) view).getText().equals(activity.getString(label))) view.performClick();
        }
    }

    @Test
    public void startShowsThreeTabsAndTheHelpTabShowsHelp() throws Exception {
        start();
        ViewGroup tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(Arrays.asList("Program", "DMX", "Help"),
                Launch.shown(tabs, new ArrayList<String>()));
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Program", "DMX", "Help", activity.getString(R.string.help)),
                Launch.shown(activity.findViewById(android.R.id.content), new ArrayList<String>()));
    }

    @Test
    public void withoutNfcTheActivityFinishes() throws Exception {
        activity = Launch.<MainActivity>start(false, false).get();
        assertEquals(activity.getString(R.string.No_NFC_Function), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nfcSwitchedOffIsToldAndArmsNothing() throws Exception {
        activity = Launch.<MainActivity>start(true, false).get();
        assertEquals(activity.getString(R.string.NFC_Is_Disabled), ShadowToast.getTextOfLatestToast());
        press(R.id.txv_main, R.string.read);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.press_a_button), text(R.id.txv_main));
    }

    @Test
    public void foregroundDispatchIsForNfcVWhileResumed() throws Exception {
        start();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertSame(activity, nfc.getEnabledActivity());
        assertArrayEquals(new String[][] {{NfcV.class.getName()}}, nfc.getTechLists());
        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }
}
