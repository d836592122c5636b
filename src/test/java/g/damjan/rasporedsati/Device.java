package g.damjan.rasporedsati;

import android.Manifest;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: the storage, the permission, the launcher and the clock.
 */
final class Device {

    static void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The week page at position 0 (even) or 1 (odd), as the pager adapter tags it. */
    static MyFragment page(MainActivity main, int position) {
        return (MyFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Timetable/" + name);
    }

    /**
     * Sets the clock's time zone so that it is now the given day and time of a week whose
     * WEEK_OF_YEAR has the given parity.
     */
    static void clock(int parity, int dayOfWeek, int minutes) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 1);
        while (c.get(Calendar.WEEK_OF_YEAR) % 2 != parity) {
            c.add(Calendar.DAY_OF_MONTH, 7);
        }
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "Device"));
    }
}
