/*
 * Stand-in for appcompat-v7's AppCompatActivity, which no reachable registry serves. The app uses
 * only what support-v4's FragmentActivity gives (getSupportFragmentManager), so it is that alone.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Unlike appcompat's, it has no theme check or action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
