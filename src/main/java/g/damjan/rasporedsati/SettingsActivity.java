/*
 * Shows the preference screen and acts on two of its settings while the screen is in front.
 * Turning the lock-screen preference on enables the MyReceiver component and schedules a daily
 * inexact repeating broadcast to it. Turning it off disables the component and cancels that alarm
 * by rebuilding a matching PendingIntent. Turning the dark theme preference on or off recolours
 * the shared colour arrays in TimetableConstants. The change listener lives on the default shared
 * preferences between onResume and onPause, and onCreate must have stored the alarm manager before
 * either lock-screen method runs.
 */
package g.damjan.rasporedsati;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences preferences;

    public static final String PREF_LOCKSCREEN_KEY = "pref_lockscreen";
    public static final String PREF_DARK_THEME_KEY = "pref_dark_theme";

    /**
     * Assigned in onCreate and read by setUpLockScreen and setDownLockScreen; because it is
     * static, it holds the manager of the last created instance.
     */
    protected static AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    //set up a new fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The settings fragment takes over the whole content area, so the activity needs no layout
        // of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // Shows the up arrow, whose press arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //set up the default preferences
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    @Override
    //register preferences listener
    protected void onResume() {
        super.onResume();
        // Listens on the default preferences, where the preference screen writes, and only while
        // this screen is resumed.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    //unregister preferences listener
    protected void onPause() {
        super.onPause();
        if (preferences!=null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    //return to parent on press of the home button
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    //call to set up updates on preference change
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.w("Proba", "PreferenceChanged");
        if (key.equals(PREF_LOCKSCREEN_KEY)) {
            Log.w("Proba", "keyJeDobar");
            // A missing value reads as false, which disables the receiver and cancels the alarm.
            if (sharedPreferences.getBoolean(key, false))
                setUpLockScreen();
            else
                setDownLockScreen();
        }
        else if (key.equals(PREF_DARK_THEME_KEY)) {
            TimetableConstants.setUpColors(sharedPreferences.getBoolean(key, false));
        }
    }

    void setUpLockScreen() {
        //enable the receiver
        ComponentName receiver = new ComponentName(this, MyReceiver.class);

        PackageManager pm = getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Log.w("Proba", "settingUpLockScreen");
        //prepare some alarms
        Intent i = new Intent(this, MyReceiver.class);
        i.putExtra(PREF_LOCKSCREEN_KEY, true);
        // Request code 0 and no flags give back an existing PendingIntent for an equal intent
        // (extras are not compared), so the cancel below drops any earlier alarm before a new one
        // is set, leaving one alarm at a time.
        pendingIntent = PendingIntent.getBroadcast(this, 0, i , 0);
        if (alarmManager!=null)
            alarmManager.cancel(pendingIntent);
        //prepare broadcaster
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Only the hour changes: at 14:37 the trigger becomes 01:37 today, which has already
        // passed, so the first broadcast comes soon and later ones come about a day apart; RTC
        // does not wake a sleeping device.
        c.set(Calendar.HOUR_OF_DAY, 1);
        alarmManager.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    void setDownLockScreen() {
        ComponentName receiver = new ComponentName(this, MyReceiver.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // The same intent and request code as in setUpLockScreen and MyReceiver, so this also
        // cancels an alarm set on an earlier visit or after boot.
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MyReceiver.class), 0);
        if (alarmManager!=null)
            alarmManager.cancel(pendingIntent);
    }

}
