/*
 * Checks that MyReceiver writes wallpaper.png under the Timetable folder and that booting
 * schedules its daily alarm. setUp saves one even-week Monday through page 0, then sets the clock
 * to Monday 10:00 of an even week. Each test sends a broadcast and idles the main looper, so the
 * receiver has run before any assertion. CreateImageTask.doInBackground is also called directly,
 * to get a bitmap for a chosen day and parity to compare against. tearDown restores the default
 * time zone that Device.clock replaced.
 */
package g.damjan.rasporedsati;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Jobs 14 and 15: the lock-screen image that MyReceiver draws, and its alarm after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File image = Device.file("wallpaper.png");

    /** Monday of the even week: MATH 12 and PE, saved through the week page. */
    @Before
    public void setUp() {
        Device.mount();
        Device.grant();
        MyFragment even = Device.page(Device.launch(), 0);
        // Cells run five to a lesson, Monday first, so indices 0 and 5 are Monday's lessons 0 and
        // 1.
        even.editTexts.get(0).setText("math 12");
        even.editTexts.get(5).setText("PE");
        even.saveButton.performClick();
        // 600 minutes is 10:00, and parity 0 picks a week whose WEEK_OF_YEAR is even.
        Device.clock(0, Calendar.MONDAY, 600);
    }

    @After
    public void tearDown() {
        // Null returns TimeZone to the system default, so a later test does not inherit the
        // shifted clock.
        TimeZone.setDefault(null);
    }

    @Test
    public void alarmDrawsTheImage() throws Exception {
        app.sendBroadcast(new Intent(app, MyReceiver.class).putExtra(SettingsActivity.PREF_LOCKSCREEN_KEY, true));
        // Broadcasts are delivered on the main looper, so the receiver has not run until it is
        // idled.
        idleMainLooper();
        // Decoding proves the file holds a real image, and its width must equal the display's
        // width in pixels.
        Bitmap drawn = BitmapFactory.decodeStream(new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, drawn.getWidth());
    }

    @Test
    public void dateChangeDrawsTheImage() {
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idleMainLooper();
        assertTrue(image.exists());
    }

    @Test
    public void nothingIsDrawnBeforeATimetableIsSavedOrLoaded() {
        // readyToShow is static, so clearing it here stands for a process in which no timetable
        // has yet been saved or loaded.
        TimetableConstants.readyToShow = false;
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idleMainLooper();
        assertFalse(image.exists());
    }

    @Test
    public void bootSchedulesTheDailyAlarm() {
        SettingsActivity.alarmManager = null; // as in a process that has just booted
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMainLooper();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC fires on wall-clock time without waking the device, and the interval repeats it
        // daily.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The PendingIntent must target MyReceiver with the same lock-screen extra that
        // alarmDrawsTheImage sends.
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra(SettingsActivity.PREF_LOCKSCREEN_KEY, false));
    }

    /** en-US starts the week on Sunday, so an odd week's Sunday comes before its own Monday. */
    @Test
    public void sundayDrawsTheComingMonday() throws Exception {
        Device.clock(1, Calendar.SUNDAY, 600);
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idleMainLooper();
        byte[] drawn = Files.readAllBytes(image.toPath());
        // Drawing Monday of parity 1 directly rewrites the same file, so equal bytes mean the
        // Sunday broadcast drew that Monday.
        new CreateImageTask(app).doInBackground(Calendar.MONDAY, 1);
        assertArrayEquals(Files.readAllBytes(image.toPath()), drawn);
    }

    @Test
    public void weekendShowsMondayOfTheOtherWeek() {
        Bitmap evenMonday = new CreateImageTask(app).doInBackground(Calendar.MONDAY, 0);
        Bitmap oddMonday = new CreateImageTask(app).doInBackground(Calendar.MONDAY, 1);
        // The odd week has no saved lessons, so the two Mondays differ and the swaps below are
        // meaningful.
        assertFalse(evenMonday.sameAs(oddMonday));
        // Weekends take the other parity's Monday: an odd Saturday shows the even Monday, and an
        // even Sunday shows the odd one.
        assertTrue(new CreateImageTask(app).doInBackground(Calendar.SATURDAY, 1).sameAs(evenMonday));
        assertTrue(new CreateImageTask(app).doInBackground(Calendar.SUNDAY, 0).sameAs(oddMonday));
    }
}
