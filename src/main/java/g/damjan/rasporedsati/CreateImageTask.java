/*
 * Renders one day's timetable into a screen-sized bitmap on a background thread and saves it as a
 * PNG on external storage. doInBackground reads the screen size and maps the Calendar day and week
 * parity it is given to a timetable day index. It then finds the first and last occupied lesson
 * slots, hands a canvas to draw, and passes the finished bitmap to storeImage. The fields carry
 * these values between the steps, so getLastLesson, getFirstLesson and draw need currentDay and
 * isOdd set first, and draw needs numberOfRows.
 */
package g.damjan.rasporedsati;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class CreateImageTask extends AsyncTask<Integer, Integer, Bitmap>
{
    private Context mContext;
    /**
     * x and y hold the screen width and height in pixels; firstLesson and lastLesson are slot
     * indexes 0 to 9; margin is the 20-pixel gap kept at the top, left and right of the table.
     */
    private int x, y,isOdd, currentDay, numberOfRows, lastLesson, firstLesson, margin = 20;

    public CreateImageTask(Context c)
    {
        mContext = c;
    }

    @Override
    protected Bitmap doInBackground(Integer... params)
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        x = size.x;
        y = size.y;

        Bitmap image = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);

        // params[0] is read as a Calendar day-of-week constant and params[1] as the week parity,
        // which the flip below treats as 0 or 1.
        currentDay = params[0];
        isOdd = params[1];

        // Sunday (1) becomes 8 so that after subtracting 2, Monday (2) to Friday (6) map to 0 to
        // 4, Saturday to 5 and Sunday to 6.
        if(currentDay == Calendar.SUNDAY)
        {
            currentDay = 8;
        }

        currentDay = currentDay - 2;

        // Saturday and Sunday show the next Monday instead, so the parity flips too: (0 - 1) * -1
        // = 1 and (1 - 1) * -1 = 0.
        if(currentDay > 4)
        {
            currentDay = 0;
            isOdd = (isOdd - 1) * -1;
        }

        // Both scans must run before numberOfRows is computed; empty slots between the first and
        // last lesson still get a row, so lessons in slots 1 and 5 give 5 rows.
        getLastLesson();
        getFirstLesson();

        numberOfRows = (lastLesson - firstLesson + 1);



        Canvas canvas = new Canvas(image);
        draw(canvas);

        storeImage(image);

        return image;
    }

    /**
     * Walks all ten slots and keeps overwriting lastLesson, so it ends on the highest slot with a
     * non-empty subject; if there is none, lastLesson keeps its previous value, 0 for a new task.
     */
    private void getLastLesson()
    {
        for(int i = 0;i < 10;i++)
        {
            if(!TimetableConstants.getSubject(isOdd, currentDay, i).equals(""))
            {
                lastLesson = i;
            }
        }
    }

    /**
     * Stops at the lowest slot with a non-empty subject; with no lessons, firstLesson keeps its
     * previous value.
     */
    private void getFirstLesson()
    {
        for(int i = 0;i < 10;i++)
        {
            if(!TimetableConstants.getSubject(isOdd, currentDay, i).equals(""))
            {
                firstLesson = i;
                break;
            }
        }
    }

    /**
     * Lays out rows of equal height in the upper part of the screen. Each row is split at three
     * quarters of the width: subject and classroom sit on the left, start and end times on the
     * right.
     */
    private void draw(Canvas canvas)
    {
        Paint backgroundPaint = new Paint();

        int leftEdge = margin;
        int topEdge = margin;
        int rightEdge = x - margin;
        // The table ends three quarters of the way down the space below the top margin; for y =
        // 1920 that is 1920 - 1900 / 4 = 1445.
        int bottomEdge = y - (y - topEdge)/4;
        int tableWidth = rightEdge - leftEdge;

        // Integer division; with bottomEdge 1445 and 5 rows, rowHeight = 1425 / 5 = 285.
        int rowHeight = (bottomEdge - topEdge)/numberOfRows;
        // Text size is capped by both the row height and the width: rowHeight 285 and tableWidth
        // 1040 give min(256.5, 124.8) = 124.8.
        float textHeight = min((float)(rowHeight * 0.9),(float)(tableWidth * 0.12));


        //Draw background
        backgroundPaint.setARGB(TimetableConstants.background[0], TimetableConstants.background[1],
                TimetableConstants.background[2], TimetableConstants.background[3]);
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(backgroundPaint);

        //Draw borders
        Paint borderPaint = new Paint();
        borderPaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1],
                TimetableConstants.foreground[2], TimetableConstants.foreground[3]);
        borderPaint.setStrokeWidth(3);

        canvas.drawLine(leftEdge, topEdge, leftEdge, bottomEdge, borderPaint);
        canvas.drawLine(rightEdge, topEdge, rightEdge, bottomEdge, borderPaint);


        //Draw line on 3/4
        Paint linePaint = new Paint();
        linePaint.setARGB(255, 100, 100, 100);

        // Each row gets a short divider, inset by 5% of the row height at top and bottom, between
        // the text column and the time column.
        for(int i = 0; i < numberOfRows; i ++)
        {
            canvas.drawLine((float)(leftEdge + tableWidth * 0.75),
                    (float)(topEdge + rowHeight * 0.05 + i * rowHeight),
                    (float)(leftEdge + tableWidth * 0.75),
                    (float)(topEdge + rowHeight * 0.95 + i * rowHeight), linePaint);
        }

        Paint mainTextPaint = new Paint();
        mainTextPaint.setARGB(TimetableConstants.foreground[0], TimetableConstants.foreground[1],
                TimetableConstants.foreground[2], TimetableConstants.foreground[3]);

        mainTextPaint.setTextSize(textHeight);
        mainTextPaint.setFakeBoldText(true);

        Paint classPaint = new Paint();
        classPaint.setARGB(TimetableConstants.classNTime[0], TimetableConstants.classNTime[1],
                TimetableConstants.classNTime[2], TimetableConstants.classNTime[3]);

        classPaint.setTextSize(textHeight);

        Rect bounds = new Rect();

        //draw last line
        canvas.drawLine(leftEdge, numberOfRows * rowHeight + topEdge, rightEdge, numberOfRows * rowHeight + topEdge, borderPaint);



        // Row i shows slot firstLesson + i.
        for(int i = 0; i < numberOfRows; i++)
        {

            //draw separate lines
            canvas.drawLine(leftEdge, i * rowHeight + topEdge, rightEdge, i * rowHeight + topEdge, borderPaint);

            // The sizes are reset every row because the shrink step below leaves mainTextPaint and
            // classPaint smaller.
            classPaint.setTextSize(textHeight);
            mainTextPaint.setTextSize(textHeight);

            mainTextPaint.getTextBounds(TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i), 0,
                    TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i).length(), bounds);

            float txtHeight = bounds.height();
            float txtWidth = mainTextPaint.measureText(TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i));

            classPaint.getTextBounds(TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i), 0,
                    TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i).length(), bounds);

            float classWidth = classPaint.measureText(TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i));
            float classHeight = bounds.height();


            // Times are held as minutes since midnight, split into hours and minutes and
            // zero-padded: 485 gives 485 / 60 = 8 and 485 % 60 = 5, so 08:05.
            String startTime = addOh(TimetableConstants.getStartTimes((byte) isOdd, firstLesson + i) / 60) +
                    ":" + addOh(TimetableConstants.getStartTimes((byte)isOdd, firstLesson + i)%60);
            String endTime = addOh(TimetableConstants.getEndTimes((byte) isOdd, firstLesson + i) / 60) +
                    ":" + addOh(TimetableConstants.getEndTimes((byte)isOdd, firstLesson + i)%60);

            Paint startEndPaint = new Paint();
            startEndPaint.setARGB(TimetableConstants.classNTime[0], TimetableConstants.classNTime[1],
                    TimetableConstants.classNTime[2], TimetableConstants.classNTime[3]);
            startEndPaint.setTextSize((float)(textHeight / 1.5));
            // The bounds of a single digit give the glyph height used to centre the time strings
            // vertically.
            startEndPaint.getTextBounds("8", 0, 1, bounds);

            float startWidth = startEndPaint.measureText(startTime);
            float endWidth = startEndPaint.measureText(endTime);

            // Centres the start time horizontally in the right quarter and vertically in the upper
            // half of the row; the end time below gets the same treatment in the lower half.
            float txtX = (float) (leftEdge + tableWidth - startWidth - (tableWidth * 0.25 - startWidth) / 2);
            float txtY = (float) (topEdge + (rowHeight) * (i + 0.5) - (rowHeight / 2 - bounds.height()) / 2);

            canvas.drawText(startTime, txtX, txtY, startEndPaint);

            txtX = (float) (leftEdge + tableWidth - endWidth - (tableWidth * 0.25 - endWidth) / 2);
            txtY = topEdge + (i + 1) * rowHeight - (rowHeight / 2 - bounds.height()) / 2;

            canvas.drawText(endTime, txtX, txtY, startEndPaint);

            // Shrink the text for this row only if subject and classroom don't fit
            if((txtWidth + classWidth) > tableWidth * 0.75)
            {
                // textHeight stays, so only this row uses one eighth of the 3/4 column. Example:
                // 1040 * 0.75 / 8 = 97.5.
                mainTextPaint.setTextSize((float)(tableWidth * 0.75/8));
                classPaint.setTextSize((float)(tableWidth * 0.75/8));

                mainTextPaint.getTextBounds(TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i), 0,
                        TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i).length(), bounds);

                txtHeight = bounds.height();
                txtWidth = mainTextPaint.measureText(TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i));

                classPaint.getTextBounds(TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i), 0,
                        TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i).length(), bounds);

                classWidth = classPaint.measureText(TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i));

                classHeight = bounds.height();
            }


            // The baseline sits (rowHeight - text height) / 2 above the bottom of row i, which
            // centres the measured text height in the row. The subject starts at twice the margin,
            // and the classroom ends at three quarters of the table width.
            canvas.drawText(TimetableConstants.getSubject(isOdd, currentDay, firstLesson + i),
                    leftEdge * 2,
                    topEdge + rowHeight - (rowHeight - txtHeight)/2 + rowHeight * i,
                    mainTextPaint);
            canvas.drawText(TimetableConstants.getClassroom(isOdd, currentDay, firstLesson + i),
                    (float) (tableWidth * 0.75 - classWidth),
                    topEdge + rowHeight - (rowHeight - classHeight)/2 + rowHeight * i,
                    classPaint);

        }

    }

    /**
     * Returns a unless it is greater than b.
     */
    float min(float a, float b)
    {
        return !(a > b) ? a : b;
    }

    /**
     * Pads values below 10 to two digits, so 7 becomes 07; 10 and above are unchanged.
     */
    String addOh(int number)
    {
        if((number) < 10)
            return "0" + number ;
        else return "" + number;
    }

    /**
     * Writes the bitmap to a Timetable folder in external storage as wallpaper.png, replacing any
     * earlier file. If the folder is missing and cannot be created, nothing is written. I/O errors
     * are only printed, so doInBackground still returns the bitmap.
     */
    private void storeImage(Bitmap image)
    {
        File pictureFile = new File(Environment.getExternalStorageDirectory() + "/Timetable");
        boolean success = true;
        if (!pictureFile.exists())
        {
            success = pictureFile.mkdir();
        }
        if (success)
        {
            File file = new File(pictureFile.getAbsolutePath(), "wallpaper.png");
            try
            {
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // The quality value has no effect for PNG, which is lossless.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }


            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
