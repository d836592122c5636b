/*
 * Opens Info and SettingsActivity from MainActivity's options menu, checks that Up leads back, and
 * taps SettingsFragment's rows to see what each preference changes. The lock-screen row enables or
 * disables MyReceiver and sets or cancels its daily alarm, even across separate visits. The
 * dark-theme row swaps the ARGB colour arrays in TimetableConstants. Rows are tapped through the
 * fragment's ListView, so the preference's own click handling runs.
 */
package g.damjan.rasporedsati;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10-13: the Info and Settings screens and what the settings turn on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the main menu's item as a tap does, through its android:onClick. */
    private static Intent menuItem(int position) {
        MainActivity main = Device.launch();
        // The menu is filled by hand into a MenuBuilder, and the activity its item starts is then
        // read back from the shadow.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.getItem(position), 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Up, the action bar's home, is handled and leads to the declared parent. */
    private static void goesUpToMain(android.app.Activity screen) {
        // clickMenuItem returns whether the screen's menu handling accepted home.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // NavUtils reads the parent from the activity's declared parent in the manifest.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(screen));
    }

    @Test
    public void infoOpensFromTheMenuAndGoesUp() {
        // Item 0 is Info and item 1 is Settings.
        Intent intent = menuItem(0);
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());
        goesUpToMain(Robolectric.buildActivity(Info.class, intent).setup().get());
    }

    @Test
    public void settingsOpenFromTheMenuAndGoUp() {
        Intent intent = menuItem(1);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preferences live in the framework FragmentManager, in android.R.id.content.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference(SettingsActivity.PREF_LOCKSCREEN_KEY) != null);
        assertTrue(fragment.findPreference(SettingsActivity.PREF_DARK_THEME_KEY) != null);
        goesUpToMain(settings);
    }

    /** Ticks the preference at the position, as a tap on its row does. */
    private static void tick(SettingsActivity settings, int position) {
        ListView list = ((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // A click on the row's view reaches the preference's own click handling, as a finger's tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** On in one visit, off in a later one: the alarm set on the first visit goes too. */
    @Test
    public void lockScreenSettingTurnsTheReceiverAndItsAlarmOnAndOff() {
        // The controller is kept so this visit can be ended before the second one begins.
        ActivityController<SettingsActivity> visit = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = visit.get();
        ComponentName receiver = new ComponentName(settings, MyReceiver.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(android.content.Context.ALARM_SERVICE));

        // Row 0 is the lock-screen preference: ticking it enables MyReceiver and schedules a daily
        // alarm aimed at it.
        tick(settings, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, settings.getPackageManager().getComponentEnabledSetting(receiver));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(receiver, shadowOf(alarm.operation).getSavedIntent().getComponent());

        // Because the first visit has ended, turning the setting off must find and cancel the
        // alarm from a new SettingsActivity.
        visit.pause().stop().destroy();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tick(settings, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, settings.getPackageManager().getComponentEnabledSetting(receiver));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void darkThemeSettingSwitchesTheColours() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tick(settings, 1); // dark when unset, as the wallpaper draws
        // Colours are {alpha, red, green, blue}: this tick gives an opaque white background and a
        // black foreground, and the next tick swaps them.
        assertArrayEquals(new int[]{255, 255, 255, 255}, TimetableConstants.background);
        assertArrayEquals(new int[]{255, 0, 0, 0}, TimetableConstants.foreground);
        tick(settings, 1);
        assertArrayEquals(new int[]{255, 0, 0, 0}, TimetableConstants.background);
        assertArrayEquals(new int[]{255, 255, 255, 255}, TimetableConstants.foreground);
    }
}
