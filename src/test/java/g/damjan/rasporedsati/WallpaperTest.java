/*
 * Checks the live wallpaper's texts, shading, countdowns, day choice and tap handling against a
 * timetable saved through both week pages. setUp fills lessons 1 and 2 and copies the even week to
 * the odd one, then changes Monday and the lesson length there. It then starts the service and its
 * engine. Each check moves the clock with Device.clock, forces a redraw with
 * onVisibilityChanged(true) and reads what WallpaperHost captured; taps go through
 * WallpaperHost.touch.
 */
package g.damjan.rasporedsati;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static java.util.Calendar.FRIDAY;
import static java.util.Calendar.SATURDAY;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.WEDNESDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Job 16: the live wallpaper's engine, on a timetable saved through both week pages. The even
 * week has 45-minute lessons from 7:10 (lesson 0), 8:00 and, after a 10-minute break, 8:55; the
 * odd week the same lessons, 30 minutes long, and ODD in place of EVEN on Monday.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.class)
public class WallpaperTest {
    private TimetableWallpaperService service;
    private WallpaperService.Engine engine;
    private long taps;

    @Before
    public void setUp() {
        Device.mount();
        Device.grant();
        MainActivity main = Device.launch();
        MyFragment even = Device.page(main, 0);
        // Indices 5 to 9 are lesson 1 from Monday to Friday, and 12 is Wednesday's lesson 2.
        String[] lessons = {"EVEN", "BIO 7", "MATH 12", "ART 3", "MUSIC"};
        for (int day = 0; day < 5; day++) {
            even.editTexts.get(5 + day).setText(lessons[day]);
        }
        even.editTexts.get(12).setText("PE");
        // With the default 8:00 start, lesson 0 begins at 480 - 45 - 5 = 430 minutes, 7:10, and
        // lesson 2 begins at 8:00 + 45 + 10 = 8:55.
        even.breaks.get(0).setText("5");
        even.breaks.get(1).setText("10");
        even.lessonDurationPicker.setText("45");
        even.saveButton.performClick();
        // Copying after saving gives the odd week the same lessons before its Monday and its
        // length are changed.
        even.copyButton.performClick();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        MyFragment odd = Device.page(main, 1);
        odd.editTexts.get(5).setText("ODD");
        odd.lessonDurationPicker.setText("30");
        odd.saveButton.performClick();

        service = Robolectric.setupService(TimetableWallpaperService.class);
        engine = service.onCreateEngine();
        // The engine is created and its surface made, as a host would do, before any test redraws.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
    }

    /** Redraws at the given time of a week of the given parity, and gives the texts drawn. */
    private List<String> at(int parity, int day, int hour, int minute) {
        Device.clock(parity, day, hour * 60 + minute);
        // Becoming visible makes the engine draw a frame at the new time.
        engine.onVisibilityChanged(true);
        return WallpaperHost.texts;
    }

    @Test
    public void lessonUnderWayIsCountedAndShaded() {
        // At 8:15, MATH 12 runs from 8:00 to 8:45 with 30 minutes left, and PE follows from 08:55
        // to 09:40.
        List<String> texts = at(0, WEDNESDAY, 8, 15);
        for (String text : new String[]{"MATH", "12", "30", "PE", "08:55", "09:40", "WEDNESDAY"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // The progress bar lies 5 mm plus 10 px down, and 15 of 45 minutes is a third, so a
        // quarter of the width is shaded green and half of it is not.
        float top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics()) + 10;
        int width = WallpaperHost.frame.getWidth();
        assertEquals(Color.rgb(164, 198, 57), WallpaperHost.frame.getPixel(width / 4, (int) top));
        assertEquals(Color.BLACK, WallpaperHost.frame.getPixel(width / 2, (int) top));
    }

    @Test
    public void progressUsesTheShownWeeksLessonLength() {
        at(1, WEDNESDAY, 8, 15);
        // In the odd week lessons last 30 minutes, so 8:15 is 15/30 = 0.5 of the way through.
        assertEquals(0.5f, service.percentage, 0.001f);
    }

    @Test
    public void breakAndEarlyMomentsCountDown() {
        // 8:50 falls in the 10-minute break after 8:45. At 7:35, Wednesday's first lesson, at
        // 8:00, is 25 minutes off because its lesson 0 is empty.
        assertTrue(at(0, WEDNESDAY, 8, 50).contains("The break ends in 5 minutes."));
        List<String> texts = at(0, WEDNESDAY, 7, 35);
        assertTrue(texts.contains("Lessons start in 25 minutes."));
        assertTrue(texts.contains("Get ready!"));
    }

    @Test
    public void afterTheLastLessonTheNextSchoolDayIsShown() {
        // Wednesday's last lesson ends at 9:40, so 10:00 shows Thursday with ART.
        List<String> texts = at(0, WEDNESDAY, 10, 0);
        assertTrue(texts.contains("ART"));
        assertTrue(texts.contains("THURSDAY"));
    }

    @Test
    public void fridayAndTheWeekendLeadToMondayOfTheOtherWeek() {
        // After Friday's lessons the next school day is Monday of the other parity.
        assertTrue(at(0, FRIDAY, 10, 0).contains("ODD"));
        assertTrue(at(1, FRIDAY, 10, 0).contains("EVEN"));
        List<String> texts = at(0, SATURDAY, 10, 0);
        assertTrue(texts.contains("ODD"));
        assertTrue(texts.contains("MONDAY"));
        assertTrue(texts.contains("It's the weekend!"));
        assertTrue(at(1, SUNDAY, 10, 0).contains("ODD")); // en-US: Sunday opens week 1's parity
    }

    @Test
    public void withoutATimetableFileItSaysItIsEmpty() {
        Device.file("evenWeek").delete();
        Device.file("oddWeek").delete();
        TimetableConstants.dateChanged = 0; // as in a new process
        assertTrue(at(0, WEDNESDAY, 8, 15).contains("The timetable is empty."));
    }

    @Test
    public void lessonsPastMidnightLeaveOnlyTheNotice() {
        MyFragment even = Device.page(Device.launch(), 0);
        even.pick.performClick();
        even.timePicker.setHour(23);
        even.timePicker.setMinute(0);
        even.pick.performClick();
        // Lesson 1 now starts at 23:00 and lesson 2 ends at 00:40, past midnight, so only the
        // notice and an empty string are drawn.
        even.saveButton.performClick();
        assertEquals(Arrays.asList("Lessons end after midnight.", ""), at(0, WEDNESDAY, 8, 15));
    }

    private void tap(float x, long pressed, float moved) {
        // Each tap starts 300 ms after the previous one; pressed is how long it is held and moved
        // is how far it slides.
        long down = SystemClock.uptimeMillis() + (taps += 300);
        WallpaperHost host = Shadow.extract(engine);
        host.touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100, 0));
        host.touch(MotionEvent.obtain(down, down + pressed, MotionEvent.ACTION_UP, x + moved, 100, 0));
    }

    private void taps(float x) {
        for (int i = 0; i < 3; i++) {
            tap(x, 50, 0);
        }
    }

    @Test
    public void threeTapsShowTheDayAfterOrBefore() {
        // x = 300 lies in the right half and x = 10 in the left: three taps on the right go from
        // Wednesday to Thursday, and six taps on the left then reach Tuesday's BIO.
        at(0, WEDNESDAY, 8, 15);
        taps(300);
        assertTrue(WallpaperHost.texts.contains("ART"));
        taps(10);
        taps(10);
        assertTrue(WallpaperHost.texts.contains("BIO"));
    }

    @Test
    public void threeTapsLeaveADayWithoutLessons() {
        MainActivity main = Device.launch();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        MyFragment odd = Device.page(main, 1);
        // Emptying the odd Wednesday's lessons 1 and 2 leaves that day empty, yet three taps still
        // move on to Thursday.
        odd.editTexts.get(7).setText("");
        odd.editTexts.get(12).setText("");
        odd.saveButton.performClick();
        assertTrue(at(1, WEDNESDAY, 8, 15).contains("The timetable is empty."));
        taps(300);
        assertTrue(WallpaperHost.texts.contains("ART"));
    }

    @Test
    public void onlyThreeQuickShortTapsOnOneHalfCount() {
        at(0, WEDNESDAY, 8, 15);
        int posted = WallpaperHost.posted;
        // None of these taps make three quick short taps on one half. A left tap breaks the run,
        // followed by a 250 ms press, a 30 px slide and a 2 s gap, so nothing is redrawn.
        tap(10, 50, 0);
        tap(300, 50, 0);
        tap(300, 50, 0);
        tap(300, 250, 0);
        tap(300, 50, 30);
        taps += 2000;
        tap(300, 50, 0);
        assertEquals(posted, WallpaperHost.posted);
    }

    @Test
    public void eachMinuteTickRedraws() {
        Device.clock(0, WEDNESDAY, 8 * 60 + 15);
        int posted = WallpaperHost.posted;
        // The minute tick is delivered on the main looper and must post exactly one frame.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleMainLooper();
        assertEquals(posted + 1, WallpaperHost.posted);
    }

    @Test
    public void englishCountsHoursAndMinutes() {
        // With the 8:00 start, 7:00 gives one hour, 6:59 gives an hour and a minute, and 5:30
        // gives two hours and 30 minutes.
        assertTrue(at(0, WEDNESDAY, 7, 0).contains("Lessons start in 1 hour."));
        assertTrue(at(0, WEDNESDAY, 6, 59).contains("Lessons start in 1 hour and 1 minute."));
        assertTrue(at(0, WEDNESDAY, 5, 30).contains("Lessons start in 2 hours and 30 minutes."));
    }

    @Test
    @Config(qualifiers = "hr")
    public void croatianTakesItsThreeWordForms() {
        // The times cover each ending the Croatian text uses: 1, 2 and 5 hours, and 22, 12 and 21
        // minutes.
        String[][] cases = {{"7:00", "1 sat"}, {"6:59", "1 sat i 1 minuta"}, {"5:55", "2 sata i 5 minuta"},
                {"3:00", "5 sati"}, {"7:38", "22 minute"}, {"7:48", "12 minuta"}, {"7:39", "21 minuta"}};
        for (String[] c : cases) {
            String[] time = c[0].split(":");
            List<String> texts = at(0, WEDNESDAY, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            assertTrue(c[1] + " in " + texts, texts.contains("Nastava počinje za " + c[1] + "."));
        }
    }
}
