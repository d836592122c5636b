/*
 * Drives MainActivity and its even-week page through their buttons and checks the fields, the
 * toasts and the files under Timetable. setUp mounts storage, grants write permission, launches
 * the activity and keeps page 0, whose save and load use the file named oddWeek. Each lesson row
 * in a file is a line of ten pipe-terminated fields, a name and a number for each weekday. The
 * rows are followed by the breaks, the lesson length, the start in minutes, the day of the year
 * and a warning line. Permission and wallpaper requests are answered through the results recorded
 * by the activity's shadow.
 */
package g.damjan.rasporedsati;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-9: the main screen and its two week pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;
    private MyFragment even;

    @Before
    public void setUp() {
        Device.mount();
        Device.grant();
        main = Device.launch();
        even = Device.page(main, 0);
    }

    private static String read(String name) throws Exception {
        // Reads a file under Timetable whole, as text in the platform charset.
        return new String(Files.readAllBytes(Device.file(name).toPath()));
    }

    @Test
    public void mainScreenShowsBothWeeks() {
        TabLayout tabs = main.findViewById(R.id.tl);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.even_week), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.odd_week), tabs.getTabAt(1).getText());
        assertTrue(Device.page(main, 1) != null);
    }

    @Test
    public void firstOpenWritesDefaultFiles() throws Exception {
        // 480 is the default start, 8:00 as minutes after midnight, and it comes before the day of
        // the year of the first open.
        assertTrue(read("evenWeek").endsWith("480\n" + java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
                + "\nDo not modify this file!\n"));
        // A new file's first lesson row is ten empty fields.
        assertTrue(read("oddWeek").startsWith("||||||||||\n"));
    }

    @Test
    public void saveThenLoadReadsTheLessonsBack() throws Exception {
        even.editTexts.get(0).setText("math 12");
        even.editTexts.get(1).setText("PE");
        even.breaks.get(0).setText("10");
        even.saveButton.performClick();
        // Cells are upper-cased and split at the space, so "math 12" becomes MATH|12 and "PE"
        // becomes PE with an empty number.
        assertTrue(read("oddWeek").startsWith("MATH|12|PE||||||||\n"));

        // Clearing first makes the checks below prove that the values came from the file, rejoined
        // with a space.
        even.clearButton.performClick();
        even.loadButton.performClick();
        assertEquals("MATH 12", even.editTexts.get(0).getText().toString());
        assertEquals("PE", even.editTexts.get(1).getText().toString());
        assertEquals("10", even.breaks.get(0).getText().toString());
    }

    @Test
    public void badCellIsEmptiedWithAWarning() {
        even.editTexts.get(7).setText("x!");
        even.saveButton.performClick();
        // The "!" fails isAlNum, so save empties that cell and warns.
        assertEquals(main.getString(R.string.pls_use_letters), ShadowToast.getTextOfLatestToast());
        assertEquals("", even.editTexts.get(7).getText().toString());
    }

    @Test
    public void loadWithoutAFileTellsSo() {
        // Page 0 loads oddWeek, so deleting it leaves load with no file.
        Device.file("oddWeek").delete();
        even.loadButton.performClick();
        assertEquals(main.getString(R.string.error_wrong_path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesAll() {
        // Index 49 is the last of the fifty cells, and 8 is the last of the nine breaks.
        even.editTexts.get(49).setText("PE");
        even.breaks.get(8).setText("5");
        even.lessonDurationPicker.setText("40");
        even.clearButton.performClick();
        assertEquals("", even.editTexts.get(49).getText().toString());
        assertEquals("", even.breaks.get(8).getText().toString());
        assertEquals("", even.lessonDurationPicker.getText().toString());
        // Clear puts the start back to 8:00, the default 480 minutes.
        assertEquals("8:00", even.pick.getText().toString());
    }

    @Test
    public void copyShowsTheLessonsOnTheOtherWeek() {
        even.editTexts.get(3).setText("ART 4");
        even.lessonDurationPicker.setText("40");
        even.saveButton.performClick();
        // Copy gives the other week this page's saved lessons and duration, which the odd page
        // shows after the pager moves there.
        even.copyButton.performClick();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        MyFragment odd = Device.page(main, 1);
        assertEquals("ART 4", odd.editTexts.get(3).getText().toString());
        assertEquals("40", odd.lessonDurationPicker.getText().toString());
    }

    @Test
    public void pickTogglesThePickerAndRaisesEarlyTimes() throws Exception {
        even.pick.performClick();
        assertEquals(View.VISIBLE, even.timePicker.getVisibility());
        assertEquals(main.getString(R.string.set), even.pick.getText().toString());
        // 3:30 is before 4:00, so Set raises it to 04:00 and save writes 240 minutes.
        even.timePicker.setHour(3);
        even.timePicker.setMinute(30);
        even.pick.performClick();
        assertEquals(View.GONE, even.timePicker.getVisibility());
        assertEquals("04:00", even.pick.getText().toString());
        even.saveButton.performClick();
        assertTrue(read("oddWeek").contains("\n240\n"));
    }

    @Test
    public void loadedStartTimeIsSavedBack() throws Exception {
        even.pick.performClick();
        even.timePicker.setHour(9);
        even.timePicker.setMinute(0);
        even.pick.performClick();
        even.saveButton.performClick();

        // A new launch shows the saved 540 minutes as 09:00, and saving again must keep 540 rather
        // than fall back to 480.
        MyFragment again = Device.page(Device.launch(), 0);
        assertEquals("09:00", again.pick.getText().toString());
        again.saveButton.performClick();
        assertTrue(read("oddWeek").contains("\n540\n"));
    }

    @Test
    public void saveWithoutPermissionAsksForIt() {
        // With the permission denied, the first save's request is answered with a refusal and
        // pls_grant is shown; a second save answered with a grant shows permission_granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.pls_grant), ShadowToast.getTextOfLatestToast());
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(main.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
    }

    /** Save asks; the permission dialog answers as the device's would. */
    private void answer(int grant) {
        even.saveButton.performClick();
        // Robolectric records the permission dialog as an activity started for result, holding the
        // names asked for.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Returning the names with matching results runs the activity's permission callback as a
        // device would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void setWallpaperAsksForTheLiveWallpaper() {
        even.setWallpaperButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
        // The request names TimetableWallpaperService as the live wallpaper to preview.
        assertEquals(new ComponentName(main, TimetableWallpaperService.class),
                started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // The result code picks the toast: RESULT_OK gives activity_result_ok and RESULT_CANCELED
        // gives activity_result_notok.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.activity_result_ok), ShadowToast.getTextOfLatestToast());
        even.setWallpaperButton.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.activity_result_notok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperWhenNotAllowedTellsSo() {
        shadowOf(WallpaperManager.getInstance(main)).setIsSetWallpaperAllowed(false);
        even.setWallpaperButton.performClick();
        assertEquals(main.getString(R.string.wallpaper_not_allowed), ShadowToast.getTextOfLatestToast());
        // When setting the wallpaper is disallowed, no picker is started at all.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void cellsTakeLettersDigitsSpacesAndPeriods() {
        // Non-ASCII letters, digits, spaces and periods pass, but lower case and empty text fail,
        // so save upper-cases a cell before checking it.
        assertTrue(MainActivity.isAlNum("ČŠ. 12"));
        assertFalse(MainActivity.isAlNum("math"));
        assertFalse(MainActivity.isAlNum("X!"));
        assertFalse(MainActivity.isAlNum(""));
    }

    @Test
    public void breaksTakeTheirFirstTwoDigits() {
        // Only the first two characters are checked: "12x" passes while "x1" and "1x" fail; a
        // single digit is enough and empty text fails.
        assertTrue(MainActivity.isNum("5"));
        assertTrue(MainActivity.isNum("12x"));
        assertFalse(MainActivity.isNum("x1"));
        assertFalse(MainActivity.isNum("1x"));
        assertFalse(MainActivity.isNum(""));
    }

    @Test
    public void saveCorrectsBreaksAndDuration() throws Exception {
        even.editTexts.get(0).setText("a b c");
        even.breaks.get(0).setText("x");
        even.breaks.get(1).setText("7");
        even.lessonDurationPicker.setText("y");
        even.saveButton.performClick();
        assertEquals(main.getString(R.string.for_brks), ShadowToast.getTextOfLatestToast());
        // A bad break becomes 5 and a bad duration becomes 45, with the for_brks toast, and breaks
        // left empty are saved as 0.
        assertEquals("5", even.breaks.get(0).getText().toString());
        assertEquals("45", even.lessonDurationPicker.getText().toString());
        // "a b c" keeps the first word and joins the rest without spaces, giving A|BC.
        assertTrue(read("oddWeek").startsWith("A|BC|"));
        assertTrue(read("oddWeek").contains("\n5|7|0|0|0|0|0|0|0|\n45\n"));
    }

    @Test
    public void loadTellsAnUnreadableStorageAndADamagedFile() throws Exception {
        // Too short, a duration of x, and cells missing before the breaks' line.
        for (String damaged : new String[]{"ab", "\n".repeat(11) + "x\n480\n", "|\n".repeat(11)}) {
            try (FileWriter out = new FileWriter(Device.file("oddWeek"))) {
                out.write(damaged);
            }
            // The reset means a toast left from an earlier pass cannot satisfy the check.
            ShadowToast.reset();
            even.loadButton.performClick();
            assertEquals(main.getString(R.string.error_corrupt_file), ShadowToast.getTextOfLatestToast());
        }

        // With storage removed, load reports it as unreadable rather than as a missing or damaged
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        even.loadButton.performClick();
        assertEquals(main.getString(R.string.error_not_readable), ShadowToast.getTextOfLatestToast());
    }
}
