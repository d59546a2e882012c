/*
 * Drives MainActivity under Robolectric against an in-memory NFC-V tag, checking what each page
 * shows and which bytes end up in the tag's blocks. Each test starts the launcher activity through
 * Launch.start, with NFC present and on unless it says otherwise. It lays 32-byte frames into the
 * tag with store, then calls tap. tap types into a field, clicks the button on the status view's
 * page, delivers the tag as a new intent and drains the main looper before reading the status
 * text. failNextRead makes one read of block 32 fail, to show that a failed write sequence leaves
 * the tag as it was.
 */
package com.zenredor.air_set_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import nfcv.NfcVTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Set, the tag answers the next read of blocks 32.. with an error flag, as one taken away too soon. */
    private boolean failNextRead;
    /**
     * Overrides the tag's proxy handler so that a single read can fail, and passes every other
     * call to the stub unchanged.
     */
    private final NfcVTag tag = new NfcVTag(64) {
        @Override
        public Object invoke(Object service, Method method, Object[] args) {
            // args[1] is the command; the prefix {2, 0x23, 32} matches flags byte 2, read multiple
            // blocks, starting at block 32. Reads of other blocks are left alone.
            if (failNextRead && method.getName().equals("transceive")
                    && Arrays.equals(Arrays.copyOf((byte[]) args[1], 3), new byte[] {2, 0x23, 32})) {
                // Cleared at once, so only the first matching read after it is set fails.
                failNextRead = false;
                // A first byte of 1 sets the error flag in the answer, in place of the stub's 0
                // flags byte followed by block data.
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[] {1, 0x0F});
            }
            return super.invoke(service, method, args);
        }
    };
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void runTasksInPlace() {
        // AsyncTask.execute then runs the background work on the calling thread, so its result is
        // waiting on the main looper when tap idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() throws Exception {
        controller = Launch.start(true, true);
        activity = controller.get();
    }

    /** Fills the 8 blocks from first with the bytes, zero-padded, and their CRC in byte 31. */
    private void store(int first, int... bytes) {
        // Eight 4-byte blocks make one 32-byte frame; bytes not given stay 0.
        byte[] frame = new byte[32];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        // The checksum covers bytes 0 to 30, so a frame changed after this no longer matches its
        // byte 31.
        frame[31] = MainActivity.Checksum(frame, 31);
        // Frame bytes 4*i to 4*i+3 go to block first+i; store(32, ...) fills blocks 32 to 39.
        for (int i = 0; i < 8; i++) System.arraycopy(frame, 4 * i, tag.blocks[first + i], 0, 4);
    }

    private byte[] stored(int first) {
        byte[] frame = new byte[32];
        for (int i = 0; i < 8; i++) System.arraycopy(tag.blocks[first + i], 0, frame, 4 * i, 4);
        return frame;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the button that shares a page with the status view, as a user would. */
    private void press(int status, int label) {
        // The page is the status view's parent. Every TextView child whose text equals the label
        // is clicked, which includes Buttons; if none matches, nothing is clicked.
        ViewGroup page = (ViewGroup) activity.findViewById(status).getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            View view = page.getChildAt(i);
            if (view instanceof TextView && ((TextView) view).getText().equals(activity.getString(label))) view.performClick();
        }
    }

    /** Types the input, presses the button, holds the phone to the tag; gives the page's status. */
    private String tap(int input, int status, int label, String typed) {
        ((TextView) activity.findViewById(input)).setText(typed);
        press(status, label);
        // Given through newIntent, the intent reaches the activity as a foreground dispatch would
        // deliver it. Each call builds a fresh Tag over the same blocks.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
        shadowOf(Looper.getMainLooper()).idle();
        return text(status);
    }

    @Test
    public void startShowsThreeTabsAndTheHelpTabShowsHelp() throws Exception {
        start();
        ViewGroup tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(Arrays.asList("Program", "DMX", "Help"),
                Launch.shown(tabs, new ArrayList<String>()));
        // Clicks the third tab, Help, and the idle lets the page change run before the screen is
        // read.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Program", "DMX", "Help", activity.getString(R.string.help)),
                Launch.shown(activity.findViewById(android.R.id.content), new ArrayList<String>()));
    }

    @Test
    public void withoutNfcTheActivityFinishes() throws Exception {
        // With the NFC feature absent, the activity shows a toast and finishes.
        activity = Launch.<MainActivity>start(false, false).get();
        assertEquals(activity.getString(R.string.No_NFC_Function), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nfcSwitchedOffIsToldAndArmsNothing() throws Exception {
        activity = Launch.<MainActivity>start(true, false).get();
        assertEquals(activity.getString(R.string.NFC_Is_Disabled), ShadowToast.getTextOfLatestToast());
        press(R.id.txv_main, R.string.read);
        // A second toast follows the press, and the status keeps its starting prompt, so the press
        // does not wait for a tag.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.press_a_button), text(R.id.txv_main));
    }

    @Test
    public void foregroundDispatchIsForNfcVWhileResumed() throws Exception {
        start();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Resuming enables foreground dispatch with a tech list holding only NfcV; pausing
        // disables it.
        assertSame(activity, nfc.getEnabledActivity());
        assertArrayEquals(new String[][] {{NfcV.class.getName()}}, nfc.getTechLists());
        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void readTheFixture() throws Exception {
        start();
        store(0, 'L', 'E', 'D', '-', '4', '2');
        // Bytes 0x01 0x2C make 300, which the page then shows as the output current.
        store(32, 0x01, 0x2C, 0x09, 0xFF);
        assertEquals(activity.getString(R.string.read_cur_ok), tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.read, ""));
        assertEquals("LED-42", text(R.id.txv_ModelNumber));
        assertEquals("300", text(R.id.txv_OutputCurrent));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Block 0 changes but its stored checksum does not, so the next read of the same tag
        // reports failure.
        tag.blocks[0][0] = 'X';
        assertEquals(activity.getString(R.string.read_nfc_fail), tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.read, ""));
    }

    @Test
    public void setTheCurrentWithinTheTagsLimits() throws Exception {
        start();
        // Blocks 16 to 23 give the limits that the written current is held within.
        store(16, 0x03, 0xE8, 0x00, 0x64); // max 1000, min 100
        store(32, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01);
        assertEquals(activity.getString(R.string.set_cur_ok), tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.write, "700"));
        byte[] frame = stored(32);
        // 700 is 0x02BC. The write also puts 0x09 0xFF in bytes 2 and 3 and keeps the DMX bytes
        // 0x00 0x01 that were already there.
        assertArrayEquals(new byte[] {0x02, (byte) 0xBC, 0x09, (byte) 0xFF, 0x00, 0x01}, Arrays.copyOf(frame, 6));
        assertEquals(MainActivity.Checksum(frame, 31), frame[31]);
        assertEquals("700", text(R.id.txv_OutputCurrent));

        // 1500 is above the 1000 maximum, so 0x03E8 (1000) is stored.
        tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.write, "1500");
        assertArrayEquals(new byte[] {0x03, (byte) 0xE8}, Arrays.copyOf(stored(32), 2));
        assertEquals("1000", text(R.id.txv_OutputCurrent));

        frame = stored(32);
        // An empty field is rejected before anything is written.
        assertEquals(activity.getString(R.string.Err_Set_Cur_Val), tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.write, ""));
        assertArrayEquals(frame, stored(32));

        // A failed read of block 32 ends the write with set_nfc_fail and no block changed.
        failNextRead = true;
        assertEquals(activity.getString(R.string.set_nfc_fail), tap(R.id.edT_SetCurrent, R.id.txv_main, R.string.write, "700"));
        assertArrayEquals(frame, stored(32));
    }

    @Test
    public void readTheDmxAddress() throws Exception {
        start();
        store(0, 'L', 'E', 'D', '-', '4', '2');
        // Bytes 4 and 5, 0x00 0x2A, give DMX address 42.
        store(32, 0x01, 0x2C, 0x09, 0xFF, 0x00, 0x2A);
        assertEquals(activity.getString(R.string.read_dmx_ok), tap(R.id.edT_SetDMXaddr, R.id.txv_main_DMX, R.string.read, ""));
        assertEquals("LED-42", text(R.id.txv_ModelNumber_DMX));
        assertEquals("42", text(R.id.txv_DMX_Adr));
    }

    @Test
    public void setTheDmxAddressFrom1To512() throws Exception {
        start();
        store(32, 0x01, 0x2C, 0x09, 0xFF);
        assertEquals(activity.getString(R.string.set_dmx_ok), tap(R.id.edT_SetDMXaddr, R.id.txv_main_DMX, R.string.write, "300"));
        byte[] frame = stored(32);
        // 300 is 0x012C in bytes 4 and 5; the current bytes 0 to 3 stay as they were.
        assertArrayEquals(new byte[] {0x01, 0x2C, 0x09, (byte) 0xFF, 0x01, 0x2C}, Arrays.copyOf(frame, 6));
        assertEquals(MainActivity.Checksum(frame, 31), frame[31]);
        assertEquals("300", text(R.id.txv_DMX_Adr));

        // 600 is above 512, and 1 is stored.
        tap(R.id.edT_SetDMXaddr, R.id.txv_main_DMX, R.string.write, "600");
        assertArrayEquals(new byte[] {0x00, 0x01}, Arrays.copyOfRange(stored(32), 4, 6));
        assertEquals("1", text(R.id.txv_DMX_Adr));

        // Text that is not a number gives the DMX error message.
        assertEquals(activity.getString(R.string.Err_DMX_Adr_Val), tap(R.id.edT_SetDMXaddr, R.id.txv_main_DMX, R.string.write, "abc"));

        frame = stored(32);
        failNextRead = true;
        assertEquals(activity.getString(R.string.set_nfc_fail), tap(R.id.edT_SetDMXaddr, R.id.txv_main_DMX, R.string.write, "300"));
        assertArrayEquals(frame, stored(32));
    }

    @Test
    public void checksumIsCrc8WithPolynomial07() {
        // 0xF4 is the well-known CRC-8 check value for the nine ASCII bytes "123456789" with
        // polynomial 0x07.
        assertEquals((byte) 0xF4, MainActivity.Checksum("123456789".getBytes(), 9));
    }
}
