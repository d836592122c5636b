package g.damjan.rasporedsati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;

public class TimetableWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new TimetableWallpaperEngine();
    }

    private class TimetableWallpaperEngine extends Engine {
        class TickReceiver extends BroadcastReceiver {
            public TickReceiver() {}

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    draw();
                }
            }
        }

        private final Handler handler = new Handler();
        private final Runnable r = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        TickReceiver tickReceiver;

        private TimetableWallpaperEngine() {super();}
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Touch events are off by default. onTouchEvent needs them for the three-tap day switch.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            tickReceiver = new TickReceiver();
            // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered
            // at runtime. It redraws the countdown.
            registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            draw();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(r);
            // Both onDestroy and onSurfaceDestroyed unregister the receiver. Clearing the field
            // prevents a second unregisterReceiver, which would throw.
            if(tickReceiver != null) {
                unregisterReceiver(tickReceiver);
                tickReceiver = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            TimetableWallpaperService.this.visible = visible;
            if(TimetableWallpaperService.this.visible) {
                draw();
            } else {
                // A hidden wallpaper drops any pending redraw.
                handler.removeCallbacks(r);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            TimetableWallpaperService.this.visible = false;
            handler.removeCallbacks(r);
            if(tickReceiver != null) {
                unregisterReceiver(tickReceiver);
                tickReceiver = null;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            draw();
        }

        void draw() {
            final SurfaceHolder dHolder = getSurfaceHolder();
            final Calendar c = Calendar.getInstance();
            // Minutes since midnight, e.g. 14:35 gives 60*14 + 35 = 875. Every timetable start and
            // end time is compared in this unit.
            currentTime = 60*(c.get(Calendar.HOUR_OF_DAY))+(c.get(Calendar.MINUTE));
            // Keep the previous day and week parity so a change since the last draw can be
            // detected below.
            int tempDayofWeek = dayOfWeek;
            boolean tempOdd = displayedIsOdd;
            // Calendar numbers Sunday as 1 and Saturday as 7. Sunday is moved to 8 so that
            // subtracting 2 gives Monday 0, Saturday 5 and Sunday 6.
            dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // Week parity comes from WEEK_OF_YEAR. Odd week numbers select the odd timetable, so
            // the two timetables alternate weekly. Where the locale's week starts on Sunday, a
            // Sunday already has the coming week's number, so it takes the parity of the week
            // ending on it.
            displayedIsOdd = (c.get(Calendar.WEEK_OF_YEAR) % 2) == 1;
            if(dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 8;
                if(c.getFirstDayOfWeek() == Calendar.SUNDAY) displayedIsOdd = !displayedIsOdd;
            }
            dayOfWeek -= 2;
            // dayOfWeek is 0 for Monday, ..., 6 for Sunday.
            if(!isAlreadySetUp) {
                isOdd = displayedIsOdd;
                displayedDay = dayOfWeek;
            }
            if(dayOfWeek > 4 && !overriding) {
                displayedDay = 0;
                isOdd = !displayedIsOdd;
            }
            // Override mode survives only while it is on and both the day and the week parity are
            // unchanged. Otherwise the view snaps back to today and the current week.
            if(tempDayofWeek != dayOfWeek || !overriding || displayedIsOdd != tempOdd) {
                overriding = false;
                displayedDay = dayOfWeek;
                isOdd = displayedIsOdd;
            }
            // Leave override mode when the swiped-to day is the one the automatic logic would show
            // anyway. That is today before its last lesson ends, or tomorrow after it ends. A day
            // with no lessons (-16) has no end time, so the override stays.
            if(overriding && lastLessonOfDay(dayOfWeek) != -16) {
                // Izađi iz moda ako se prikazuje dan koji bi se ionako prikazao.
                if((displayedDay == dayOfWeek && currentTime < TimetableConstants.getEndTimes(displayedIsOdd ? (byte)1 : (byte)0, lastLessonOfDay(dayOfWeek))) || (displayedDay == dayOfWeek + 1 && currentTime > TimetableConstants.getEndTimes(displayedIsOdd ? (byte)1 : (byte)0, lastLessonOfDay(dayOfWeek)))) {
                    overriding = false;
                }
            }
            // Continue when data is already present (dateChanged set and a sample slot non-null)
            // or when both parity tables load with result 1. With short-circuit evaluation,
            // loadData runs only if the first test fails.
            if((TimetableConstants.dateChanged != 0 && TimetableConstants.getSubject(isOdd ? 1 : 0, 3, 3) != null) || (TimetableConstants.loadData(isOdd) == 1 && TimetableConstants.loadData(!isOdd) == 1)) {
                // Slot 9's end time above 1440 minutes (24:00) marks the times as invalid.
                // drawLoadFailed then shows the invalid_time text, and nothing is drawn over it.
                if(TimetableConstants.getEndTimes(isOdd ? (byte)1 : (byte)0, 9) > 1440) {
                    invalidTimes = true;
                    drawLoadFailed(TimetableConstants.permissionGranted);
                    return;
                }
                else {
                    invalidTimes = false;
                }
                // Weekend days 5 and 6 have no timetable row, so they wrap to Monday of the other
                // week parity.
                if(displayedDay > 4) {
                    displayedDay = 0;
                    isOdd = !isOdd;
                }
                // -16 is the sentinel for a day with no lessons at all.
                if(firstLessonOfDay(displayedDay) != -16) {
                    // Once today's last lesson has ended, show the next weekday. Friday wraps to
                    // Monday and flips the parity.
                    if(displayedDay == dayOfWeek && !overriding && currentTime >= TimetableConstants.getEndTimes(isOdd ? (byte) 1 : (byte) 0, lastLessonOfDay(dayOfWeek))) {
                        displayedDay++;
                        if(displayedDay > 4) {
                            displayedDay = 0;
                            isOdd = !isOdd;
                        }
                    }
                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    final Point size = new Point();
                    display.getSize(size);
                    canvasWidth = size.x;
                    canvasHeight = size.y;
                    margin = 20;
                    // cm is 10 mm converted to pixels, so topEdge below is 5 mm.
                    cm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, getResources().getDisplayMetrics());
                    prviSat = firstLessonOfDay(displayedDay);
                    zadnjiSat = lastLessonOfDay(displayedDay);
                    // Rows run from the first to the last non-empty slot inclusive, so empty slots
                    // in between still get a row.
                    numberOfRows = zadnjiSat - prviSat + 1;
                    if (prviSat == -16) {
                        drawLoadFailed(TimetableConstants.permissionGranted);
                    } else {
                        leftEdge = margin;
                        rightEdge = canvasWidth - margin;
                        topEdge = (float) (0.5 * cm);
                        // The table ends two thirds of the way down from topEdge, leaving the
                        // lower third for the day name and message. For example, height 1920 and
                        // topEdge 30 give bottomEdge 1920 - 630 = 1290.
                        bottomEdge = canvasHeight - (canvasHeight - topEdge) / 3;
                        tableWidth = canvasWidth - 2 * margin;
                        tableHeight = bottomEdge - topEdge;
                        rowHeight = tableHeight / numberOfRows;
                        // Text is 90% of a row's height, capped at 12% of the table width so short
                        // rows on wide screens stay readable.
                        textHeight = min((float) (rowHeight * 0.9), (float) (tableWidth * 0.12));
                        TimetableConstants.setUpColors(getApplicationContext());
                        currentRow = -1;
                        remainingTime = -1;
                        percentage = -1;
                        paintOrNot = true;
                        // Provjeri gdje u rasporedu smo...
                        // Otkad je nastava? => Jel to dan koji gledamo?
                        if (displayedDay == dayOfWeek && isOdd == displayedIsOdd) {
                            // Je li trenutno vrijeme nakon početka nastave?
                            if (currentTime >= TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, prviSat)) {
                                int i;
                                // Find the last lesson whose start has passed. Stop early when the
                                // time is inside that lesson or in the gap before the next one.
                                for (i = prviSat; i < numberOfRows + prviSat; i++) {
                                    if (currentTime >= TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, i)) {
                                        currentRow = i - prviSat;
                                        // Je li to isti sat koji je trenutno u progresu?
                                        if (currentTime < TimetableConstants.getEndTimes(isOdd ? (byte) 1 : (byte) 0, i)) {
                                            // Preostalo vrijeme do kraja sata.
                                            remainingTime = TimetableConstants.getEndTimes(isOdd ? (byte) 1 : (byte) 0, i) - currentTime;
                                            // Progress uses the shown week's lesson duration. For
                                            // example, duration 45 and 15 minutes left give 30/45
                                            // = 0.667.
                                            percentage = (float) (TimetableConstants.duration[isOdd ? 1 : 0] - remainingTime) / TimetableConstants.duration[isOdd ? 1 : 0];
                                            isOver = false;
                                            is2Early = false;
                                            isBreak = false;
                                            isCounting = true;
                                            break;
                                        } else {
                                            // Je li to pauza?
                                            if (i < numberOfRows + prviSat - 1) {
                                                if (currentTime < TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, i + 1)) {
                                                    isBreak = true;
                                                    isOver = false;
                                                    is2Early = false;
                                                    isCounting = false;
                                                    remainingTime = TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, i + 1) - currentTime;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The loop finished without a break, so every lesson is over.
                                // Setting currentRow to numberOfRows makes setupTable shade all
                                // rows.
                                if (i >= numberOfRows + prviSat) {
                                    isOver = true;
                                    is2Early = false;
                                    isBreak = false;
                                    isCounting = false;
                                    currentRow = numberOfRows;
                                }
                            } else {
                                // Before the first lesson nothing is shaded. remainingTime holds
                                // the minutes until the first start.
                                is2Early = true;
                                isOver = false;
                                isBreak = false;
                                paintOrNot = false;
                                remainingTime = TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, prviSat) - currentTime;
                            }
                        } else {
                            // A day other than today shows no progress shading and no countdown.
                            paintOrNot = false;
                            isBreak = false;
                            isOver = false;
                            is2Early = false;
                            isCounting = false;
                        }
                        Log.i("Varijable", "Displayed day = " + displayedDay);
                        Log.i("Varijable", "Current day = " + dayOfWeek);
                        Log.i("Varijable", "Displayed week = " + isOdd);
                        Log.i("Varijable", "Current week = " + displayedIsOdd);
                        Log.i("Varijable", "Override = " + overriding);
                        Log.i("Varijable", "Current time = " + currentTime + "\nEnd time = " + (lastLessonOfDay(dayOfWeek) == -16 ? "none" : TimetableConstants.getEndTimes(displayedIsOdd ? (byte) 1 : (byte) 0, lastLessonOfDay(dayOfWeek))));
                        canvas = null;
                        try {
                            // lockCanvas can return null when the surface is not ready. The
                            // finally block posts the canvas even if drawing throws, but only when
                            // it was locked.
                            canvas = dHolder.lockCanvas();
                            if (canvas != null) {
                                setupTable();
                                fillTable();
                                printMsg();
                                Log.d("Canvas width", "" + canvasWidth);
                            }
                        } finally {
                            if (canvas != null) {
                                dHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                        handler.removeCallbacks(r);
                        // Until the first full table draw succeeds, draw() takes displayedDay and
                        // isOdd from today.
                        isAlreadySetUp = true;
                    }
                }
                else {
                    drawLoadFailed(TimetableConstants.permissionGranted);
                }
            }
            else {
                drawLoadFailed(TimetableConstants.permissionGranted);
            }
        }

        void setupTable() {
            counter = currentRow;
            Paint background = new Paint();
            background.setARGB(TimetableConstants.background[0], TimetableConstants.background[1], TimetableConstants.background[2], TimetableConstants.background[3]);
            background.setStyle(Paint.Style.FILL);
            canvas.drawPaint(background);
            // Nacrtaj podlogu.
            Paint linePaint = new Paint();
            linePaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1], TimetableConstants.foreground[2], TimetableConstants.foreground[3]);
            linePaint.setStrokeWidth(3);
            if(paintOrNot) {
                // Označi sate koji su prošli
                // Sve do trenutnog sata.
                Paint gotovSat = new Paint();
                gotovSat.setARGB(255, 111, 222, 111);
                gotovSat.setStyle(Paint.Style.FILL);
                // Every row before the current one is finished and filled green. When all lessons
                // are over, currentRow equals numberOfRows and every row is filled.
                for (int i = 0; i < currentRow; i++) {
                    canvas.drawRect(leftEdge, topEdge + i * rowHeight, rightEdge, topEdge + (i + 1) * rowHeight, gotovSat);
                }
                // Obojaj trenutni sat
                // Ako je trenutno trenutačni sat pauza
                if(isBreak) {
                    // During a break, currentRow is the lesson that just ended, so it is filled
                    // completely.
                    canvas.drawRect(leftEdge, topEdge + currentRow * rowHeight, rightEdge, topEdge + (currentRow + 1) * rowHeight, gotovSat);
                }
                else if (isCounting) {
                    // Ako trenutno traje sat, od zadnjeg do trenutnog
                    Paint trajeSat = new Paint();
                    trajeSat.setARGB(255, 164, 198, 57);
                    trajeSat.setStyle(Paint.Style.FILL);
                    // The bar grows from the left edge in proportion to the elapsed share of the
                    // lesson.
                    canvas.drawRect(leftEdge, topEdge + currentRow * rowHeight, leftEdge + tableWidth * percentage, topEdge + (currentRow + 1) * rowHeight, trajeSat);
                    counter = (int)(percentage*100);
                }
            }
            // Nacrtaj horizontalne linije
            for(int i = 0; i < numberOfRows+1; i ++) {
                canvas.drawLine(leftEdge, topEdge + i*rowHeight, rightEdge, topEdge + i*rowHeight, linePaint);
            }
            // Nacrtaj vertikalne linije
            canvas.drawLine(leftEdge, topEdge, leftEdge, bottomEdge, linePaint);
            canvas.drawLine(rightEdge, topEdge, rightEdge, bottomEdge, linePaint);
            Paint dividerLinePaint = new Paint();
            dividerLinePaint.setARGB(255, 100,100,100);
            for(int i = 0; i < numberOfRows; i++) {
                // The divider at 75% width separates subject and classroom from the time column.
                // It is inset 5% of the row height at the top and bottom.
                canvas.drawLine((float) (leftEdge + tableWidth*0.75), (float) (topEdge + rowHeight*0.05 + i*rowHeight), (float) (leftEdge + tableWidth*0.75), (float) (topEdge + rowHeight * 0.95 + i * rowHeight), dividerLinePaint);
            }
        }

        void fillTable() {
            Paint mainTextPaint = new Paint();
            mainTextPaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1], TimetableConstants.foreground[2], TimetableConstants.foreground[3]);
            mainTextPaint.setTextSize(textHeight);
            mainTextPaint.setFakeBoldText(true);
            Paint classPaint = new Paint();
            classPaint.setARGB(TimetableConstants.classNTime[0], TimetableConstants.classNTime[1], TimetableConstants.classNTime[2], TimetableConstants.classNTime[3]);
            classPaint.setTextSize(textHeight);
            Rect bounds = new Rect();
            for(int i = 0; i < numberOfRows; i ++) {
                // The current lesson's row shows the minutes left instead of its start and end
                // times.
                if(displayedDay == dayOfWeek && displayedIsOdd == isOdd && isCounting && (i == currentRow)) {
                    mainTextPaint.getTextBounds(remainingTime+"", 0, (remainingTime+"").length(), bounds);
                    float tempWidth = classPaint.measureText(remainingTime+"");
                    // Centres the text in the right 25% column. For example, width 1000 and text
                    // 60 give x = left + 750 + (250 - 60)/2 = left + 845.
                    float txtX = (float) (leftEdge + tableWidth - tempWidth - (tableWidth*0.25 - tempWidth) / 2);
                    float txtY = topEdge + rowHeight*(currentRow+1) - (rowHeight - bounds.height()) / 2;
                    canvas.drawText(remainingTime + "", txtX, txtY, mainTextPaint);
                }
                else {
                    // Minutes become HH:MM with leading zeros, e.g. 495 gives "08:15".
                    String startTime = addOh(TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, prviSat + i) / 60) + ":" + addOh(TimetableConstants.getStartTimes(isOdd ? (byte) 1 : (byte) 0, prviSat + i) % 60);
                    String endTime = addOh(TimetableConstants.getEndTimes(isOdd ? (byte) 1 : (byte) 0, prviSat + i) / 60) + ":" + addOh(TimetableConstants.getEndTimes(isOdd ? (byte) 1 : (byte) 0, prviSat + i) % 60);
                    Paint startEndPaint = new Paint();
                    startEndPaint.setARGB(TimetableConstants.classNTime[0], TimetableConstants.classNTime[1], TimetableConstants.classNTime[2], TimetableConstants.classNTime[3]);
                    startEndPaint.setTextSize((float) (textHeight/1.5));
                    // The height of the digit "8" sets the vertical placement. The start time sits
                    // in the upper half of the row and the end time in the lower half.
                    startEndPaint.getTextBounds("8", 0, 1, bounds);
                    float startWidth = startEndPaint.measureText(startTime);
                    float endWidth = startEndPaint.measureText(endTime);
                    float txtX = (float) (leftEdge + tableWidth - startWidth - (tableWidth*0.25 - startWidth) / 2);
                    float txtY = (float) (topEdge + rowHeight*(i+0.5) - (rowHeight/2 - bounds.height())/2);
                    canvas.drawText(startTime, txtX, txtY, startEndPaint);
                    txtX = (float) (leftEdge + tableWidth - endWidth - (tableWidth*0.25 - endWidth) / 2);
                    txtY = topEdge + rowHeight*(i+1) - (rowHeight/2 - bounds.height())/2;
                    canvas.drawText(endTime, txtX, txtY, startEndPaint);
                }
            }
            for(int i = 0; i < numberOfRows; i ++) {
                // Sizes are reset for every row because the shrink below applies to one row only.
                classPaint.setTextSize(textHeight);
                mainTextPaint.setTextSize(textHeight);
                mainTextPaint.getTextBounds(TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i), 0, TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i).length(), bounds);
                float txtHeight = bounds.height();
                float txtWidth = mainTextPaint.measureText(TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i));
                classPaint.getTextBounds(TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i), 0, TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i).length(), bounds);
                float classWidth = classPaint.measureText(TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i));
                float classHeight = bounds.height();
                // When subject and classroom together exceed the left 75%, this row uses size
                // 0.75*width/8. textHeight stays, so later rows and the countdown keep the
                // normal size.
                if(txtWidth+classWidth>tableWidth*0.75) {
                    // Smanji font i reizračunaj širine i visine.
                    mainTextPaint.setTextSize((float) (tableWidth*0.75/8));
                    classPaint.setTextSize((float) (tableWidth*0.75/8));
                    mainTextPaint.getTextBounds(TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i), 0, TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i).length(), bounds);
                    txtHeight = bounds.height();
                    txtWidth = mainTextPaint.measureText(TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i));
                    classPaint.getTextBounds(TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i), 0, TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i).length(), bounds);
                    classWidth = classPaint.measureText(TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i));
                    classHeight = bounds.height();
                }
                canvas.drawText(TimetableConstants.getSubject(isOdd ? 1 : 0, displayedDay, prviSat + i), leftEdge*2, topEdge + rowHeight - (rowHeight - txtHeight)/2 + rowHeight*i, mainTextPaint);
                // The classroom is right-aligned against the divider.
                canvas.drawText(TimetableConstants.getClassroom(isOdd ? 1 : 0, displayedDay, prviSat + i), (float) (tableWidth*0.75 - classWidth), topEdge + rowHeight - (rowHeight - classHeight)/2 + rowHeight*i, classPaint);
            }
        }

        void printMsg() {
            float topBorder = bottomEdge;
            float bottomBorder = canvasHeight - (canvasHeight - topEdge)/5;
            int len = 13;
            boolean hrvatski = Locale.getDefault().getLanguage().equals(new Locale("hr").getLanguage());
            String[] dani = new String[5];
            dani[0] = getString(R.string.monday);
            dani[1] = getString(R.string.tuesday);
            dani[2] = getString(R.string.wednesday);
            dani[3] = getString(R.string.thursday);
            dani[4] = getString(R.string.friday);
            // displayedDay is always 0..4 here because draw() wraps weekend values before calling
            // this.
            String dan = dani[displayedDay].toUpperCase();
            String msg = "", msg2 = "";
            Paint danPaint = new Paint();
            // len is the divisor of the canvas width for text size. 13 gives large text, and
            // longer messages switch it to 20.
            danPaint.setTextSize(canvasWidth/13);
            danPaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1], TimetableConstants.foreground[2], TimetableConstants.foreground[3]);
            String minuta;
            if(hrvatski) {
                // Croatian plural forms: 11-20 take the minutes10 form, a last digit of 1 takes
                // minutes1, 2-4 take minutes4, and the rest take minutes10. For example, 21 gives
                // minutes1, 22 gives minutes4 and 12 gives minutes10.
                if((remainingTime%60 > 10) && (remainingTime%60 < 21))
                    minuta = getString((R.string.minutes10));
                else if(remainingTime%10 == 1)
                    minuta = getString(R.string.minutes1);
                else if((remainingTime%10 < 5) && (remainingTime%10 != 0))
                    minuta = getString(R.string.minutes4); // minute
                else
                    minuta = getString(R.string.minutes10); // minuta
                // From 60 minutes the text becomes "H hours and M minutes". The minute part is
                // dropped when M is 0, and the hour word follows the same plural rules.
                if(remainingTime >= 60) {
                    minuta = " " + getString(R.string.and) + " " + remainingTime % 60 + " " + minuta;
                    if(remainingTime%60 == 0)
                        minuta = "";
                    if((remainingTime / 60)%24 > 10 && (remainingTime / 60)%24 < 21)
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours10) + minuta;
                    else if((remainingTime / 60)%10 == 1)
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours1) + minuta;
                    else if((remainingTime / 60)%10 < 5)
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours4) + minuta;
                    else
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours10) + minuta;
                }
                else {
                    minuta = " " + remainingTime%60 + " " + minuta;
                }
            }
            else {
                // English uses only singular and plural. The word "and" appears only when there is
                // at least one hour.
                if(remainingTime%60 > 1) {
                    minuta = " " + (((remainingTime/60) > 0) ? getString(R.string.and) + " " : "") + remainingTime % 60 + " " + getString(R.string.minutes10);
                    if (remainingTime / 60 > 1)
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours10) + minuta;
                    else if(remainingTime / 60 == 1)
                        minuta = " " + 1 + " " + getString(R.string.hours1) + minuta;
                }
                else {
                    if(remainingTime%60 == 0)
                        minuta = "";
                    else
                        minuta = " " + (((remainingTime/60) > 0) ? getString(R.string.and) + " " : "") + 1 + " " + getString(R.string.minutes1);
                    if (remainingTime / 60 > 1)
                        minuta = " " + remainingTime/60 + " " + getString(R.string.hours10) + minuta;
                    else if(remainingTime / 60 > 0)
                        minuta = " " + 1 + " " + getString(R.string.hours1) + minuta;
                }
            }
            // From 23:00 (1380 minutes) the over2 message wins regardless of the lesson state.
            if (currentTime >= 1380) {
                msg += getString(R.string.over2);
                canvas.drawText(dan, leftEdge, bottomBorder + canvasWidth/len, danPaint);
            }
            else if(is2Early) {
                msg += getString(R.string.too_early) + minuta + ".";
                len = 20;
                msg2 = getString(R.string.too_early3);
            }
            else if(isBreak) {
                msg += getString(R.string.is_break) + minuta + ".";
                len = 20;
            }
            else if (isOver) {
                msg += getString(R.string.over);
                len = 20;
                msg2 = getString(R.string.over3);
            }
            else if (dayOfWeek > 4) {
                msg += getString(R.string.weekend);
                canvas.drawText(dan, leftEdge, bottomBorder + canvasWidth/len, danPaint);
            }
            Paint msgPaint = new Paint();
            msgPaint.setARGB(255, 77, 188, 77);
            msgPaint.setTextSize(canvasWidth/len);
            msgPaint.setTextAlign(Paint.Align.CENTER);
            msgPaint.setFakeBoldText(true);
            Rect tempRect = new Rect();
            msgPaint.getTextBounds(msg, 0, msg.length(), tempRect);
            // With no message, the day name is drawn just below the table.
            if(msg.equals(""))
                canvas.drawText(dan, leftEdge, bottomEdge + canvasWidth/len, danPaint);
            // A single line is centred in the band between the table and bottomBorder. Two lines
            // are placed above and below that midpoint.
            if(msg2.equals(""))
                canvas.drawText(msg, canvasWidth/2, (bottomBorder - topBorder)/2 + topBorder, msgPaint);
            else {
                canvas.drawText(msg, canvasWidth/2, (bottomBorder - topBorder)/2 + topBorder - tempRect.height()/2, msgPaint);
                canvas.drawText(msg2, canvasWidth/2, (bottomBorder - topBorder)/2 + topBorder + (float)(tempRect.height()/1.5), msgPaint);
            }
        }

        /**
         * Returns the highest slot 0..9 with a non-empty subject, or -16 if there is none. Weekend
         * values are clamped to Friday.
         */
        int lastLessonOfDay(int weekDay) {
            int zadnji = -16;
            if(weekDay > 4)
                weekDay = 4;
            for(int i = 0; i < 10; i ++) {
                if(!TimetableConstants.getSubject(isOdd ? 1 : 0, weekDay, i).equals("")) {
                    zadnji = i;
                }
            }
            return zadnji;
        }

        /**
         * Returns the lowest slot 0..9 with a non-empty subject, or -16 if there is none. Weekend
         * values are clamped to Friday.
         */
        int firstLessonOfDay(int weekDay) {
            int prvi = -16;
            if(weekDay > 4)
                weekDay = 4;
            for(int i = 0; i < 10; i ++) {
                if(!TimetableConstants.getSubject(isOdd ? 1 : 0, weekDay, i).equals("")) {
                    prvi = i;
                    break;
                }
            }
            return prvi;
        }

        String addOh(int n) {
            return (n < 10) ? ("0" + n) : ("" + n);
        } // Samo dodaje '0' u broju. Jednostavno.

        /**
         * Draws a two-line notice centred on the screen. An invalid-times state overrides the
         * permission and empty-timetable texts.
         */
        void drawLoadFailed(boolean permissionGranted) {
            final SurfaceHolder dHolder = getSurfaceHolder();
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            canvasWidth = size.x;
            canvasHeight = size.y;
            canvas = null;
            try {
                canvas = dHolder.lockCanvas();
                if(canvas != null) {
                    String text;
                    String secondText;
                    if(permissionGranted) {
                        text = getString(R.string.empty_tt);
                        secondText = getString(R.string.empty_tt2);
                    }
                    else {
                        text = getString(R.string.permissions);
                        secondText = getString(R.string.permissions2);
                    }
                    if(invalidTimes) {
                        text = getString(R.string.invalid_time);
                        secondText = "";
                    }
                    Paint background = new Paint();
                    background.setARGB(TimetableConstants.background[0], TimetableConstants.background[1], TimetableConstants.background[2], TimetableConstants.background[3]);
                    background.setStyle(Paint.Style.FILL);
                    canvas.drawPaint(background); // Podloga
                    Paint mainTextPaint = new Paint();
                    mainTextPaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1], TimetableConstants.foreground[2], TimetableConstants.foreground[3]); // Boja teksta je kao i boje rowa
                    mainTextPaint.setTextSize(canvasWidth / 20);
                    mainTextPaint.setFakeBoldText(true);
                    float textWidth = mainTextPaint.measureText(text);
                    Rect tempRect = new Rect();
                    mainTextPaint.getTextBounds(text, 0, text.length(), tempRect);
                    float textHeight = tempRect.height();
                    canvas.drawText(text, canvasWidth / 2 - textWidth / 2, canvasHeight / 2 - textHeight / 2, mainTextPaint);
                    canvas.drawText(secondText, canvasWidth / 2 - textWidth / 2, canvasHeight / 2 + textHeight / 2, mainTextPaint);
                }
            } finally {
                if(canvas != null) {
                    dHolder.unlockCanvasAndPost(canvas);
                }
            }
            handler.removeCallbacks(r);
        }

        float min(float a, float b) {
            return (a > b) ? b : a;
        }

        float abs(float a) {
            return (a > 0) ? a : -a;
        }

        /**
         * Keeps the last two taps. A tap within 1500 ms of both earlier taps, with the oldest tap
         * and this one on the same half, returns 1 for the left half and -1 for the right. The
         * -0.1 sentinel fails both side checks, so history is cleared after a match.
         */
        int addTap(long second, float x) {
            boolean isLeft0 = tapLoc[0] < canvasWidth/2 && tapLoc[0] >= 0 && tapLoc[0] < canvasWidth/2 &&
                    tapLoc[0] >= 0 && x < canvasWidth/2;
            boolean isRight0 = tapLoc[0] > canvasWidth/2 && tapLoc[0] > canvasWidth/2 && x > canvasWidth/2;
            boolean isFast0 = (((second-tapSec[0]) < 1500) && ((second-tapSec[1]) < 1500));
            if(isLeft0 && isFast0) {
                tapLoc[0] = -0.1f;
                tapLoc[1] = -0.1f;
                tapSec[0] = 0;
                tapSec[1] = 0;
                return 1;
            }
            else if (isRight0 && isFast0) {
                tapLoc[0] = -0.1f;
                tapLoc[1] = -0.1f;
                tapSec[0] = 0;
                tapSec[1] = 0;
                return -1;
            }
            // No gesture matched, so this tap is shifted into the two-tap history.
            tapLoc[0] = tapLoc[1];
            tapLoc[1] = x;
            tapSec[0] = tapSec[1];
            tapSec[1] = second;
            return 0;
        }

        @Override
        public void onTouchEvent(MotionEvent me) {
            int action = me.getAction();
            int move;
            if(MotionEvent.ACTION_UP == action) {
                // Counts as a tap only if released within 200 ms of the press and moved at most 20
                // px horizontally.
                if((me.getEventTime() - downSec) <= 200 && !(abs(me.getX() - downX) > 20)) {
                    move = addTap(me.getEventTime(), me.getX());
                    // The right side moves forward a day. Friday wraps to Monday and flips the
                    // parity.
                    if(move == -1) {
                        overriding = true;
                        if(displayedDay == 4) {
                            displayedDay = 0;
                            isOdd = !isOdd;
                        }
                        else
                            displayedDay++;
                        draw();
                    }
                    else if(move == 1) {
                        overriding = true;
                        if(displayedDay == 0) {
                            displayedDay = 4;
                            isOdd = !isOdd;
                        }
                        else
                            displayedDay--;
                        draw();
                    }
                }
            }
            else if(action == MotionEvent.ACTION_DOWN) {
                downSec = me.getDownTime();
                downX = me.getX();
            }
        }
    }

    /**
     * Index 0..4 (Monday to Friday) of the day being shown.
     */
    int displayedDay;
    int currentTime;
    int dayOfWeek;
    int numberOfRows;

    /**
     * isOdd is the parity of the week being shown. displayedIsOdd is the parity of the current
     * calendar week.
     */
    boolean isOdd, displayedIsOdd;
    boolean isAlreadySetUp = false;
    boolean invalidTimes = false;
    float leftEdge, rightEdge, topEdge, bottomEdge, tableWidth, tableHeight, rowHeight, textHeight, cm, canvasHeight, canvasWidth, margin;
    int counter = 0;
    boolean isOver;
    boolean is2Early = false;
    boolean isBreak = false;
    boolean isCounting = false;
    int currentRow, remainingTime, prviSat, zadnjiSat;
    boolean paintOrNot;
    private boolean visible;
    boolean overriding = false;
    float percentage;
    Canvas canvas;

    /**
     * -0.1 marks an empty tap slot. It is negative, so it counts as neither half.
     */
    float[] tapLoc = {-0.1f, -0.1f};
    long[] tapSec = {0, 0};
    float downX;
    long downSec;
}
