package com.zenredor.air_set_2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android starts it from the manifest's launcher entry, on a
 * device with NFC present and switched on, and prints what the screen shows. It asserts nothing:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The launcher activity, created and resumed, on a device with or without NFC, on or off. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(boolean nfc, boolean enabled) throws Exception {
        // The adapter exists only when the NFC feature is present, so the feature is set before
        // the adapter is looked up and switched.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        if (nfc) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Unchecked: the caller's T must be the manifest's launcher class, or the cast fails where
        // the result is used.
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out.
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** The texts on screen, in order, with the hint of an empty field. */
    static List<String> shown(View view, List<String> texts) {
        // A hidden or off-screen view ends the walk here, so none of its children are listed
        // either.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return texts;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets; a field with no hint gives "[null]".
            texts.add(text.length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        Activity activity = start(true, true).get();
        for (String text : shown(activity.getWindow().getDecorView(), new ArrayList<String>())) System.out.println(text);
    }
}
