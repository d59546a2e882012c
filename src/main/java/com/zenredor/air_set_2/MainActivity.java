/*
 * Reads and writes settings on an ISO 15693 (NfcV) tag: a NUL-terminated string from blocks 0-7, a
 * 16-bit value held in current in block 32, and a DMX address in the same block group. Four button
 * methods set the read_tag and dmx_tag flags. When foreground dispatch hands a tag to onNewIntent,
 * it stores the tag in the shared tag field and starts one of four AsyncTasks chosen by those
 * flags. Each task exchanges 32-byte frames of eight 4-byte blocks in doInBackground, where byte
 * 31 is a CRC-8 from Checksum over bytes 0-30, then updates views found by id in onPostExecute and
 * vibrates on success. Writes first read the block group, change a few bytes, write all eight
 * blocks and read them back to confirm.
 */
package com.zenredor.air_set_2;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    /**
     * Mode flags set by the four button methods and read in onNewIntent: read_tag picks read over
     * write, and dmx_tag picks the DMX task pair. With the defaults, a tag seen before any button
     * press starts StartReadTask.
     */
    private boolean read_tag=true;
    private boolean dmx_tag = false;
    private NfcAdapter nfcAdapter;
    /**
     * Last tag delivered to onNewIntent; each task calls NfcV.get on this field when its
     * doInBackground begins.
     */
    private Tag tag;
    /**
     * The pending intent, filters and tech list are built once in onCreate and passed to
     * enableForegroundDispatch on every resume.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techList;
    private Vibrator vibrator;


    /**
     * Connects the pager to the tab strip first, then prepares NFC, so the pages exist even when
     * the NFC checks below warn or finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
         viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(),MainActivity.this));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.No_NFC_Function, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // finish plus return leaves the dispatch fields unset; onResume and onPause test
            // nfcAdapter for null before using them.
            finish();
            return;
        }

        // A disabled adapter only warns here; the activity keeps running and each button method
        // repeats this check.
        if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.NFC_Is_Disabled, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Only tags that expose NfcV match the tech list, and the filter listens for
        // ACTION_TECH_DISCOVERED.
        techList =new String[][]{new String[]{NfcV.class.getName()}};
        intentFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
        // FLAG_ACTIVITY_SINGLE_TOP makes the dispatched tag arrive at this running instance
        // through onNewIntent instead of starting a new activity.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    }



    /**
     * Arms a read for the next tag, which will start StartReadTask. With NFC off it returns before
     * touching the flags, so the previously armed mode stays in effect.
     */
    public void read (View v )
    {
        TextView txv_main;
        txv_main = (TextView) findViewById(R.id.txv_main);
        if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.NFC_Is_Disabled, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        txv_main.setText(R.string.read_fixture);
        read_tag=true;
        dmx_tag =false;
    }

    /**
     * Arms a write of the number typed in edT_SetCurrent; the text is parsed only when a tag
     * arrives, so edits made after pressing the button are still picked up.
     */
    public void write (View v )
    {
        TextView txv_main;
        txv_main = (TextView) findViewById(R.id.txv_main);
        if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.NFC_Is_Disabled, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        txv_main.setText(R.string.write_fixture);
        read_tag=false;
        dmx_tag =false;
    }


    /**
     * DMX-page counterpart of read, arming StartReadDMXtask and reporting in txv_main_DMX.
     */
    public void read_DMX (View v )
    {
        TextView txv_main_DMX;
        txv_main_DMX = (TextView) findViewById(R.id.txv_main_DMX);
        if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.NFC_Is_Disabled, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        txv_main_DMX.setText(R.string.read_fixture);
        read_tag=true;
        dmx_tag =true;
    }

    /**
     * Arms StartWriteDMXtask; the address is taken from edT_SetDMXaddr when the tag arrives.
     */
    public void write_DMX (View v )
    {
        TextView txv_main_DMX;
        txv_main_DMX = (TextView) findViewById(R.id.txv_main_DMX);
        if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.NFC_Is_Disabled, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        txv_main_DMX.setText(R.string.write_fixture);
        read_tag=false;
        dmx_tag =true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The tag is stored before anything else so that the task started below reads this tag
        // from the field.
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        TextView txv_main;
        TextView txv_main_DMX;
        txv_main = (TextView) findViewById(R.id.txv_main);
        txv_main_DMX = (TextView) findViewById(R.id.txv_main_DMX);
        EditText edT_SetDMXaddr = (EditText) findViewById(R.id.edT_SetDMXaddr);
        EditText edT_SetCurrent = (EditText) findViewById(R.id.edT_SetCurrent);


        // The two flags select one of four tasks: DMX read, DMX write, current read or current
        // write.
        if (dmx_tag) {

            if(read_tag) {
                try {
                    // If the DMX page view is not found, setText throws, the empty catch swallows
                    // it and no read task starts.
                    txv_main_DMX.setText(R.string.scan_tag);

                    new StartReadDMXtask().execute();
                } catch (Exception e) {
                }
            }

            else
            {
                try {
                    // new Integer throws NumberFormatException on empty or non-numeric text such
                    // as 12a; the catch then shows Err_DMX_Adr_Val and nothing is sent to the tag.
                    // The range check happens inside the task.
                    Integer val = new Integer(edT_SetDMXaddr.getText().toString());
                    new StartWriteDMXtask().execute(val);
                }
                catch (Exception e)
                {
                    // The null test covers the case where the DMX page's views are not in the
                    // hierarchy, so the error path cannot throw again.
                    if (txv_main_DMX!= null)
                    {
                        txv_main_DMX.setText(R.string.Err_DMX_Adr_Val);
                    }
                }
            }

        }
        else {
            if (read_tag) {
                try {
                    txv_main.setText(R.string.scan_tag);
                    new StartReadTask().execute();

                } catch (Exception e) {
                }
            }
            else{
                try
                {
                    // Same parse as the DMX branch; the value is clamped to the tag's limits
                    // inside StartWriteTask, not here.
                    Integer val = new Integer (edT_SetCurrent.getText().toString());
                    new StartWriteTask().execute(val);

                } catch (Exception e) {
                    if (txv_main!= null)
                    {
                        txv_main.setText(R.string.Err_Set_Cur_Val);
                    }
                }
            }

        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch is paired with onResume, so tags are routed to this activity only
        // while it is in the foreground.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techList);
    }


    /**
     * Reads the string from blocks 0-7 and the value from block 32 over one connection and returns
     * both as strings; each slot stays null if its step fails.
     */
    private class StartReadTask extends AsyncTask<Void,Void,String[]> {

        @Override
        protected String[] doInBackground(Void...params) {


            byte[] readModelNumberCmd = null;
            byte[] readModelNumberAnsw = null;
            byte[] readCurrentCmd = null;
            byte[] readCurrentAnsw = null;
            // Each command is flags 0x02 then a command byte. 35 (0x23) is read-multiple-blocks
            // with the first block and count-1, so 7 means 8 blocks of 4 bytes, giving 32 bytes.
            readModelNumberCmd  = new byte[] {2,35,00,07};
            readCurrentCmd      = new byte[] {2,35,32,07};
            // Get a NfcV instance from our tag
            byte[] NFCframe = new byte[32];
            String[] NFC_Out = new String[2];
            NFC_Out[0] = null;
            NFC_Out[1] = null;
            // One handle serves every step: each step connects only if not yet connected, and the
            // handle is closed once at the end.
            NfcV nfcV = NfcV.get(tag);


            // Pre-filling with 0xFF means any bytes a short answer does not cover hold 0xFF rather
            // than zeros when the CRC is computed.
            for (byte i=0 ; i<32; i++ )
            {NFCframe[i] = (byte)0xFF;}

            //Get Fixture Model Number
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                readModelNumberAnsw = nfcV.transceive(readModelNumberCmd);

                // The first answer byte is the ISO 15693 response flags, where 0 means no error,
                // so the data starts at index 1. An answer with more than 32 data bytes overruns
                // NFCframe, throws and is caught, leaving NFC_Out[0] null.
                if (readModelNumberAnsw[0]==0) {

                    for (int i=1 ; i<readModelNumberAnsw.length; i++ )
                    {
                        NFCframe[i-1] = readModelNumberAnsw[i];
                    }

                    // The CRC covers data bytes 0-30 and must equal byte 31.
                    byte checksum = Checksum(NFCframe, 31);

                    if (NFCframe[31] == checksum ) {

                        NFC_Out[0] = "";
                        for (byte i=0 ; i<NFCframe.length; i++ )
                        {
                            // Each byte is cast straight to char, so bytes 0x80-0xFF are
                            // sign-extended into U+FF80-U+FFFF rather than mapped to Latin-1.
                            NFC_Out[0] =NFC_Out[0] + String.valueOf((char)NFCframe[i]);
                        }
                        // The model string ends at the first NUL character. If there is none,
                        // indexOf returns -1, substring throws, and the model keeps all 32
                        // characters.
                        NFC_Out[0]=NFC_Out[0].substring(0,NFC_Out[0].indexOf(0));
                    }
                }
            } catch (Exception e) {}



            //Get Curret value
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                readCurrentAnsw = nfcV.transceive(readCurrentCmd);

                if (readCurrentAnsw[0]==0) {

                    // Big-endian 16-bit value from data bytes 0-1 of block 32, found at answer
                    // indexes 1-2 because of the flags byte. For example, 0x01, 0x2C gives
                    // 1*256+44 = 300; masking with 0xff keeps bytes above 0x7F from turning
                    // negative.
                    NFC_Out[1] = String.valueOf((readCurrentAnsw[1] & 0xff)*256+(readCurrentAnsw[2] & 0xff));
                }
            } catch (Exception e) {}



            // close is reached even after a failed step, because each step has its own catch.
            try {
                // Make sure we disconnect
                nfcV.close();
            } catch (Exception e) {}

            return NFC_Out;
        }

        // This in is ui thread when doInBackground is finished.  In here we can safely access the UI
        @Override
        protected void onPostExecute(String[] result) {
            TextView txv_main;
            TextView txv_ModelNumber;
            TextView txv_OutputCur;
            txv_main = (TextView) findViewById(R.id.txv_main);
            txv_ModelNumber = (TextView) findViewById(R.id.txv_ModelNumber);
            txv_OutputCur = (TextView) findViewById(R.id.txv_OutputCurrent);



            // Both values must be present; if either step failed, only read_nfc_fail is shown and
            // the previous values stay on screen.
            if (result[0]!=null && result[1]!=null)
            {
                try {
                    txv_ModelNumber.setText(result[0]);
                    txv_OutputCur.setText(result[1]);
                    txv_main.setText(R.string.read_cur_ok);
                    if (vibrator.hasVibrator())
                    {vibrator.vibrate(200);}
                } catch (Exception e) {}
            }
            else {
                try {


                    txv_main.setText(R.string.read_nfc_fail);
                } catch (Exception e) {}
            }


        }


    }


    /**
     * Writes params[0] into block 32 after clamping it to limits read from blocks 16-23. It then
     * reads the block back and returns the value only if it matches; otherwise it returns 0.
     */
    private class StartWriteTask extends AsyncTask<Integer,Void,Integer> {

        @Override
        protected Integer doInBackground(Integer...params) {

            byte[] readNfcStatusCmd =   new byte[] {2,35,16,07};
            byte[] readNfcDataCmd   =   new byte[] {2,35,32,07};
            byte[] WriteDataCmd =       new byte[] {2,33,32,0,0,0,0};
            byte[] NFC_frame = new byte[32];
            byte checksum;
            int current =0;
            int maxcur =0;
            int mincur =0;
            boolean limits_ok = false;
            int ret_val=0;
            NfcV nfcV = NfcV.get(tag);

            ///////////////////Check current limits////////////////
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                byte[] NFC_ans = nfcV.transceive(readNfcStatusCmd);

                if (NFC_ans[0]==0) {
                    for (int i=1 ; i<NFC_ans.length; i++ )
                    {
                        NFC_frame[i-1] = NFC_ans[i];
                    }

                    if (NFC_frame[31] == Checksum(NFC_frame, 31) ) {

                        // The limits are status data bytes 0-1 (maxcur) and 2-3 (mincur),
                        // big-endian. NFC_ans indexes run one ahead of NFC_frame because of the
                        // flags byte.
                        maxcur= (NFC_ans[1] & 0xff)*256+(NFC_ans[2] & 0xff);
                        mincur= (NFC_ans[3] & 0xff)*256+(NFC_ans[4] & 0xff);
                        limits_ok = true;
                    }
                }
            } catch (Exception e) {}

            // current is taken from params even when the limits read failed, and in that case it
            // is written without clamping.
            current = params[0];

            // A limit of 0 means no limit
            if (limits_ok)
            {
                // Example: with maxcur 700 and mincur 200, 900 becomes 700 and 150 becomes 200;
                // with maxcur 0, 900 stays 900.
                if (current>maxcur && maxcur!=0) current = maxcur;
                if (current<mincur && mincur!=0) current = mincur;
            }


            // Without this reset, status bytes from the limits read would remain wherever the data
            // answer is short.
            for (byte i=0 ; i<32; i++ )
            {NFC_frame[i] = (byte)0xff;}

            // Blocks 32..39 are read first so the write keeps the bytes it doesn't change. If this
            // read fails, nothing is written.
            boolean frame_read = false;
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                byte[] NFC_ans = nfcV.transceive(readNfcDataCmd);

                if (NFC_ans[0]==0) {
                    for (int i=1 ; i<NFC_ans.length; i++ )
                    {
                        NFC_frame[i-1] = NFC_ans[i];
                    }
                    frame_read = true;
                }
            } catch (Exception e) {}

            // Bytes 0-1 hold current big-endian. A value above 65535 loses its high bits, for
            // example 70000 is stored as 4464, so the read-back no longer equals current and the
            // task returns 0.
            NFC_frame[0] = (byte) (current>>8);
            NFC_frame[1] = (byte) current;
            NFC_frame[2] = (byte) 0x09;// Set cur. value
            NFC_frame[3] = (byte) 0xff;


            // The CRC is recomputed after the edit, over bytes 0-30, so the read-back check below,
            // which applies the same test, can pass.
            checksum = Checksum(NFC_frame, 31);
            NFC_frame[31] = checksum;


            // nfc_ok is set true on entry and cleared by any block answer with a nonzero flags
            // byte or by an exception; the loop still sends all eight blocks.
            boolean nfc_ok =false;


            //WR data
            if (frame_read) try {
                nfc_ok=true;
                if (!nfcV.isConnected()) nfcV.connect();

                // Command 33 (0x21) is the ISO 15693 Write Single Block, taking one block number
                // and 4 data bytes. Blocks 32-39 receive frame bytes 0-31 in order; for example,
                // i=2 writes bytes 8-11 to block 34.
                int block_num=32;

                for(int i = 0; i<8 ; i++)
                {
                    WriteDataCmd[2] = (byte) block_num ;
                    WriteDataCmd[3] = NFC_frame[i*4];
                    WriteDataCmd[4] = NFC_frame[(i*4)+1];
                    WriteDataCmd[5] = NFC_frame[(i*4)+2];
                    WriteDataCmd[6] = NFC_frame[(i*4)+3];
                    block_num=block_num+1;

                    byte[] NFC_ans = nfcV.transceive(WriteDataCmd);

                    if (NFC_ans[0]!=0)
                    {nfc_ok =false;}

                }
            } catch (Exception e) {nfc_ok=false;}



            //R data

            if (nfc_ok)
            {
                // Reset here so that only a matching read-back reports success.
                nfc_ok=false;

                try {
                    if (!nfcV.isConnected()) nfcV.connect();
                    byte[] NFC_ans = nfcV.transceive(readNfcDataCmd);

                    if (NFC_ans[0]==0) {
                        for (int i=1 ; i<NFC_ans.length; i++ )
                        {
                            NFC_frame[i-1] = NFC_ans[i];
                        }

                        // The write counts only if the read-back frame's CRC holds and its data
                        // bytes 0-1 equal current; otherwise ret_val stays 0.
                        if (NFC_frame[31] == Checksum(NFC_frame, 31) ) {
                            // Output current value
                            if (current==((NFC_ans[1] & 0xff)*256+(NFC_ans[2] & 0xff))) {
                                ret_val=current;
                            }
                        }
                    }
                } catch (Exception e) {}
            }

            try {
                // Make sure we disconnect
                nfcV.close();
            } catch (Exception e) {}

            return ret_val;
        }

        // This in is ui thread when doInBackground is finished.  In here we can safely access the UI
        @Override
        protected void onPostExecute(Integer result) {


            TextView txv_main;
            TextView txv_OutputCur;
            EditText edT_SetCurrent = (EditText) findViewById(R.id.edT_SetCurrent);

            txv_main = (TextView) findViewById(R.id.txv_main);
            txv_OutputCur = (TextView) findViewById(R.id.txv_OutputCurrent);


            // 0 is the failure value from doInBackground, so only positive results are treated as
            // success.
            if (result>0)
            {
                try {
                    txv_main.setText(R.string.set_cur_ok);
                    txv_OutputCur.setText(String.valueOf(result));
                    // Puts the stored value, which may have been clamped, back into the input
                    // field so the next write starts from it.
                    edT_SetCurrent.setText(String.valueOf(result));

                    if (vibrator.hasVibrator())
                    {
                       // Pattern: no delay, 200 ms on, 50 ms off, 200 ms on; -1 means the pattern
                       // plays once.
                       vibrator.vibrate(new long[]{0,200,50,200}, -1);
                    }
                } catch (Exception e) {}
            }
            else {
                try {
                    txv_main.setText(R.string.set_nfc_fail);
                } catch (Exception e) {}
            }
        }


    }

    /**
     * Writes a DMX address into data bytes 4-5 of blocks 32-39, keeping the other bytes from a
     * prior read, and returns the address only if the read-back matches; otherwise it returns 0.
     */
    private class StartWriteDMXtask extends AsyncTask<Integer,Void,Integer> {

        @Override
        protected Integer doInBackground(Integer...params) {

        // Cmd,  flags 0x02, cmd0x23
        byte[] readNfcDMXdataCmd   =   new byte[] {2,35,32,07};
        byte[] WriteNfcDataCmd =   new byte[] {2,33,32,0,0,0,0};
        byte[] NFC_frame = new byte[32];
        int addr = params[0];
        byte checksum;
        int ret_val=0;
        NfcV nfcV = NfcV.get(tag);

            for (byte i=0 ; i<32; i++ )
            {NFC_frame[i] = (byte)0xff;}

            // If this read fails, nothing is written.
            boolean frame_read = false;
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                byte[] NFC_ans = nfcV.transceive(readNfcDMXdataCmd);

                if (NFC_ans[0]==0) {
                    for (int i=1 ; i<NFC_ans.length; i++ )
                    {
                        NFC_frame[i-1] = NFC_ans[i];
                    }
                    frame_read = true;
                }
            } catch (Exception e) {}

            // Out-of-range input falls back to 1, so 0 or 600 both become 1, while 1-512 pass
            // through unchanged.
            if (addr<1 || addr>512) addr=1;

            // Bytes 4-5 hold the address big-endian, for example 300 gives 0x01, 0x2C. Bytes 6 and
            // 7 get fixed values on every write, and all other bytes keep what the tag returned.
            NFC_frame[4] = (byte)(addr>>8);
            NFC_frame[5] = (byte)addr;
            NFC_frame[6] = (byte) 0xFF;
            NFC_frame[7] = (byte) 0x01;

            // The CRC is recomputed over bytes 0-30 after the edit, as in StartWriteTask.
            checksum = Checksum(NFC_frame, 31);
            NFC_frame[31] = checksum;


        boolean nfc_ok =false;


        //WR data
        if (frame_read) try {
            // Same loop as StartWriteTask: eight Write Single Block commands for blocks 32-39, and
            // any nonzero flags byte clears nfc_ok without stopping the loop.
            nfc_ok=true;
            if (!nfcV.isConnected()) nfcV.connect();

            int block_num=32;

            for(int i = 0; i<8 ; i++)
                {
                    WriteNfcDataCmd[2] = (byte) block_num ;
                    WriteNfcDataCmd[3] = NFC_frame[i*4];
                    WriteNfcDataCmd[4] = NFC_frame[(i*4)+1];
                    WriteNfcDataCmd[5] = NFC_frame[(i*4)+2];
                    WriteNfcDataCmd[6] = NFC_frame[(i*4)+3];
                    block_num=block_num+1;

                    byte[] NFC_ans = nfcV.transceive(WriteNfcDataCmd);

                   if (NFC_ans[0]!=0)
                    {nfc_ok =false;}

                }
        } catch (Exception e) {nfc_ok=false;}



        //R data

        if (nfc_ok)
        {
            nfc_ok=false;

            try {
                if (!nfcV.isConnected()) nfcV.connect();
                byte[] NFC_ans = nfcV.transceive(readNfcDMXdataCmd);

                if (NFC_ans[0]==0) {
                    for (int i=1 ; i<NFC_ans.length; i++ )
                    {
                        NFC_frame[i-1] = NFC_ans[i];
                    }

                    // Answer indexes 5-6 are data bytes 4-5; they are compared with the address
                    // that was written.
                    if (NFC_frame[31] == Checksum(NFC_frame, 31) ) {
                        // DMX address value
                        if (addr==(NFC_ans[5] & 0xff)*256+(NFC_ans[6] & 0xff))
                        {
                            ret_val=addr;
                        }
                    }
                }
            } catch (Exception e) {}
        }

            try {
                // Make sure we disconnect
                nfcV.close();
            } catch (Exception e) {}

        return ret_val;
    }

    // This in is ui thread when doInBackground is finished.  In here we can safely access the UI
    @Override
    protected void onPostExecute(Integer result) {

        TextView txv_main_DMX;
        TextView txv_DMX_Adr;
        EditText edT_SetDMXaddr = (EditText) findViewById(R.id.edT_SetDMXaddr);

        txv_main_DMX = (TextView) findViewById(R.id.txv_main_DMX);
        txv_DMX_Adr = (TextView) findViewById(R.id.txv_DMX_Adr);


        // As in StartWriteTask, 0 means failure and a positive result is the stored address.
        if (result>0)
        {
            try {
                txv_main_DMX.setText(R.string.set_dmx_ok);
                txv_DMX_Adr.setText(String.valueOf(result));
                edT_SetDMXaddr.setText(String.valueOf(result));

                if (vibrator.hasVibrator())
                {
                    vibrator.vibrate(new long[]{0,200,50,200}, -1);
                }
            } catch (Exception e) {}
        }
        else {
            try {
                txv_main_DMX.setText(R.string.set_nfc_fail);
            } catch (Exception e) {}
        }
    }


}

    // CRC-8 (polynomial 0x07) over the first len bytes of the frame
    static public byte Checksum (byte NFCframe[], int len)
    {
        // CRC is a signed byte, and CRC << 1 promotes it to int, but the cast keeps only the low 8
        // bits, so the result equals an unsigned CRC-8 with initial value 0 and no final XOR.
        // Example: the single byte 0x01 shifts to 0x80 after seven rounds, and the eighth gives
        // (0x80<<1)^0x07, which is cast to 0x07. A len of 0 returns 0.
        byte CRC = 0;
        for (int i = 0 ; i <len ; i++ )
        {
            CRC = (byte) (CRC ^ NFCframe[i]);
            for (byte a = 0 ; a < 8; a++ )
            {
                if ((CRC & 0x80) != 0) {CRC = (byte) ((CRC << 1) ^ 0x07);}
                else CRC = (byte)(CRC << 1);
            }
        }

        return  CRC;
    }


    /**
     * Same connection flow as StartReadTask, but the second step checks the CRC of blocks 32-39
     * and takes the DMX address from data bytes 4-5.
     */
    private class StartReadDMXtask extends AsyncTask<Void,Void,String[]> {


        @Override
        protected String[] doInBackground(Void...params) {

            // Cmds to read blocks (flags 0x02, cmd 0x23, first block, block count - 1)
            byte[] readModelNumberCmd = null;
            byte[] readModelNumberAnsw = null;
            byte[] readDMXaddrCmd = null;
            byte[] readDMXaddrAnsw = null;
            readModelNumberCmd  = new byte[] {2,35,00,07};
            readDMXaddrCmd      = new byte[] {2,35,32,07};
            // Get a NfcV instance from our tag
            byte[] NFCframe = new byte[32];
            String[] NFC_Out = new String[2];
            NFC_Out[0] = null;
            NFC_Out[1] = null;
            NfcV nfcV = NfcV.get(tag);


            for (byte i=0 ; i<32; i++ )
            {NFCframe[i] = (byte)0xFF;}

            //Get Fixture Model Number
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                readModelNumberAnsw = nfcV.transceive(readModelNumberCmd);

                if (readModelNumberAnsw[0]==0) {

                    for (int i=1 ; i<readModelNumberAnsw.length; i++ )
                    {
                        NFCframe[i-1] = readModelNumberAnsw[i];
                    }


                    if (NFCframe[31] == Checksum(NFCframe, 31) ) {

                        NFC_Out[0] = "";
                        for (byte i=0 ; i<NFCframe.length; i++ )
                        {
                            NFC_Out[0] =NFC_Out[0] + String.valueOf((char)NFCframe[i]);
                        }
                        NFC_Out[0]=NFC_Out[0].substring(0,NFC_Out[0].indexOf(0));
                    }
                }
            } catch (Exception e) {}



            //Get dmx address
            try {
                if (!nfcV.isConnected()) nfcV.connect();
                readDMXaddrAnsw = nfcV.transceive(readDMXaddrCmd);

                if (readDMXaddrAnsw[0]==0) {

                    for (int i=1 ; i<readDMXaddrAnsw.length; i++ )
                    {
                        NFCframe[i-1] = readDMXaddrAnsw[i];
                    }

                    if (NFCframe[31] == Checksum(NFCframe, 31) ) {

                        // Answer indexes 5-6 are data bytes 4-5. Values outside 1-512, such as a
                        // stored 0 or 0xFFFF, are shown as 1, the same fallback StartWriteDMXtask
                        // applies.
                        long dmx = (readDMXaddrAnsw[5] & 0xff)*256+(readDMXaddrAnsw[6] & 0xff);
                        if (dmx<1 || dmx>512) dmx=1;
                        NFC_Out[1] = String.valueOf(dmx);
                    }
                }
            } catch (Exception e) {}



            try {
                // Make sure we disconnect
                nfcV.close();
            } catch (Exception e) {}





            return NFC_Out;
        }

        // This in is ui thread when doInBackground is finished.  In here we can safely access the UI
        @Override
        protected void onPostExecute(String[] result) {
            TextView txv_main_DMX;
            TextView txv_ModelNumber_DMX;
            TextView txv_DMX_Adr;
            txv_main_DMX = (TextView) findViewById(R.id.txv_main_DMX);
            txv_ModelNumber_DMX = (TextView) findViewById(R.id.txv_ModelNumber_DMX);
            txv_DMX_Adr = (TextView) findViewById(R.id.txv_DMX_Adr);


            // Both the string and the address must be present; otherwise only read_nfc_fail is
            // shown on the DMX page.
            if (result[0]!=null && result[1]!=null)
            {
                try {
                    txv_ModelNumber_DMX.setText(result[0]);
                    txv_DMX_Adr.setText(result[1]);
                    txv_main_DMX.setText(R.string.read_dmx_ok);
                    if (vibrator.hasVibrator())
                    {vibrator.vibrate(200);}
                } catch (Exception e) {}
            }
            else {
                try {
                    txv_main_DMX.setText(R.string.read_nfc_fail);
                } catch (Exception e) {}
            }


        }


    }
}
