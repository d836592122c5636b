/*
 * Keeps the whole timetable in static state shared by the app, indexed by week variant (0 or 1),
 * day (0 to 4) and lesson (0 to 9). It holds subject and classroom names, per-week break lengths,
 * lesson duration and a start time from which every lesson's start and end are derived. loadData
 * fills one week from a text file in the Timetable folder on external storage, then
 * setStartEndTimes rebuilds that week's time tables, and copyData mirrors one week onto the other.
 * setUpColors switches the colour arrays between a light and a dark palette, and static flags
 * record load and permission state for readers elsewhere.
 */
package g.damjan.rasporedsati;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TimetableConstants {
    static final String oddFileName = "evenWeek";
    static final String evenFileName = "oddWeek";

    static boolean permissionGranted = false;                                                                                               //do we have permission to read persistent storage

    static boolean readyToShow = false;                                                                                                     //is timetable data loaded and ready to show

    /**
     * Set by copyData for other code to read; this class never clears it.
     */
    static boolean applyCopying = false;

    static byte[] duration = {45,45};                                                                                                       //duration of lessons by week even if 0, odd if 1

    /**
     * Each end time is its start time plus the week's duration, e.g. 430 + 45 = 475;
     * setStartEndTimes overwrites both tables after a load.
     */
    private static final int[][] startTimes =
            {{430,480,530,580,650,700,750,800,850,900},
                    {430,480,530,580,650,700,750,800,850,900}};                                                                             //start times of the lessons by week even if 0, odd if 1

    private static final int[][] endTimes =
            {{475,525,575,625,695,745,795,845,895,945},
                    {475,525,575,625,695,745,795,845,895,945}};                                                                             //end times of the lessons by week even if 0, odd if 1


    private static String[][][] subjects = new String[2][5][10];                                                                          //name of the subjects

    private static String[][][] classrooms = new String[2][5][10];                                                                         //classes name

    /**
     * Nine gaps for ten lessons: breaks[w][i] lies between lesson i and i + 1, and break 0 also
     * places lesson 0 before startTime.
     */
    private static int[][] breaks = new int[2][9];                                                                                         //grand time break

    /**
     * Four-entry colour arrays; setUpColors switches only indices 1 to 3 and leaves index 0 at
     * 255.
     */
    protected static int[] background = new int[]{255, 255, 255, 255};                                                                      //background
    protected static int[] foreground = new int[]{255, 0, 0, 0};                                                                            //foreground
    protected static int[] classNTime = new int[]{255, 63, 63, 63};                                                                         //light colors
    static int[] startTime = new int[]{480,480};                                                                                          //helper in IO. if 0 even, if 1, odd
    static int dateChanged = 0;                                                                                                          //date has been recently changed

    static String getSubject(int isOdd, int dayInWeek, int lessonNum) {                                                                  //get subject
        return subjects[isOdd][dayInWeek][lessonNum];
    }

    static String getClassroom(int isOdd, int dayInWeek, int lessonNum){                                                                 //get classroom
        return classrooms[isOdd][dayInWeek][lessonNum];
    }

    static int getBreak(int isOdd, int lessonNum) {                                                                                      //get break
        return breaks[isOdd][lessonNum];
    }

    static void setSubject(int isOdd, int dayInWeek, int lessonNum, String subject) {                                                    //set new subject
        subjects[isOdd][dayInWeek][lessonNum] = subject;
    }

    static void setClassroom(int isOdd, int dayInWeek, int lessonNum, String classroom) {                                               //set new classroom
        classrooms[isOdd][dayInWeek][lessonNum] = classroom;
    }

    static void setBreak(int isOdd, int lessonNum, int breaks_) {                                                                       //set new break
        breaks[isOdd][lessonNum] = breaks_;
    }

    //is external storage readable?
    static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    //load data from timetable
    static int loadData(boolean odd) {                                                                  //returns 1 on success and string id of error on failure
        // On an error return readyToShow stays false, while the tables may already hold part of
        // the new file; permissionGranted is set true up front and falls back to false only on a
        // SecurityException.
        try {
            permissionGranted = true;
            if (!isExternalStorageReadable())
                return R.string.error_not_readable;
            //get ready
            readyToShow = false;
            File sdCard = new File(Environment.getExternalStorageDirectory()+"/Timetable");
            if (!sdCard.exists()) return R.string.error_wrong_path;
            File file = new File(sdCard.getAbsolutePath(),odd?oddFileName:evenFileName);
            if (!file.exists()) return R.string.error_wrong_path;
            StringBuilder text = new StringBuilder();
            //TODO add proper error warnings
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
            catch (IOException e) {
                // A read error is only logged, so parsing goes on with whatever text was read
                // before it.
                e.printStackTrace();
            }
            String data = text.toString();
            byte currentLineNumber = 0;
            int objectNumber=0;
            String temp="";
            byte isOdd = (byte)(odd?1:0);

            // An empty or nearly empty text, including one cut short by a read error, is reported
            // as corrupt.
            if (data.length()<5) return R.string.error_corrupt_file;

            for (int i = 0;i<data.length();i++) {                                                                                               //parsing string
                if (data.charAt(i)=='\n') {
                    // A trailing '|' on these lines therefore leaves temp empty, so parseInt fails
                    // and the file is reported as corrupt.
                    if (currentLineNumber == 11) {
                        // Values above 127 wrap when cast to byte, e.g. 130 becomes -126. A
                        // non-numeric field, like cells out of place, marks the file as damaged
                        // (see the catch below).
                        duration[isOdd] = (byte) Integer.parseInt(temp);
                    }
                    else if (currentLineNumber == 12){
                        startTime[isOdd] = Integer.parseInt(temp);
                    }
                    currentLineNumber ++;
                    temp = "";
                }
                else if (data.charAt(i) == '|') {
                    if (objectNumber < 100) {
                        Log.i("objectnumber", objectNumber + " " + currentLineNumber + " " + temp + " " + objectNumber % 2);
                        // Example: field 13 is odd, so it is a classroom, for day 13 / 2 % 5 = 1;
                        // field 10 starts day 0 again, which fits when each line holds exactly ten
                        // fields.
                        if (objectNumber % 2 == 1)
                            setClassroom(isOdd, objectNumber / 2 % 5, currentLineNumber, temp);
                        else
                            setSubject(isOdd, objectNumber / 2 % 5, currentLineNumber, temp);
                    }
                    else
                        setBreak(isOdd, (objectNumber - 100) % 10, Integer.parseInt(temp));
                    objectNumber++;
                    temp="";
                }
                else if (data.charAt(i)!=' ')
                    temp += Character.toString (data.charAt(i));
            }
            // Times are recomputed only after the whole file has parsed.
            setStartEndTimes(isOdd);
        }
        catch (SecurityException e) {
            permissionGranted = false;
            return R.string.error_security;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Covers non-numeric breaks, duration or start time, and fields that overflow the
            // arrays.
            return R.string.error_corrupt_file;
        }
        readyToShow = true;
        dateChanged = 120;
        return 1;
    }

    /**
     * Works backwards from startTime, which ends up as the start of lesson 1. Example with
     * startTime 480, duration 45 and break 0 of 5: lesson 0 runs 430 to 475, lesson 1 starts at
     * 475 + 5 = 480 and ends at 525, and each later lesson begins at the previous end plus the
     * break between them.
     */
    private static void setStartEndTimes(byte odd01) {
        startTimes[odd01][0] = startTime[odd01]-duration[odd01]-getBreak(odd01,0);
        endTimes[odd01][0] =  startTimes[odd01][0]+duration[odd01];
        for (int i = 1;i<10;i++) {
            startTimes[odd01][i] = endTimes[odd01][i-1] + getBreak(odd01,i-1);
            endTimes[odd01][i] = startTimes[odd01][i]+duration[odd01];
        }
    }

    static int getStartTimes(byte odd01, int lessonNumber) {
        return startTimes[odd01][lessonNumber];
    }

    static int getEndTimes(byte odd01, int lessonNumber) {
        return endTimes[odd01][lessonNumber];
    }

    /**
     * (odd01 - 1) * -1 maps 0 to 1 and 1 to 0, so the given week is copied over the other. Subject
     * and classroom strings are shared by reference, and only the inputs of setStartEndTimes are
     * copied, not the computed time tables.
     */
    static void copyData(byte odd01){
        for (int j = 0;j<10;j++)
            for (int k = 0;k<5;k++) {
                classrooms[(odd01 - 1) * -1][k][j] = classrooms[odd01][k][j];
                subjects[(odd01 - 1) * -1][k][j] = subjects[odd01][k][j];
            }
        for (int i = 0;i<9;i++)
            breaks[(odd01 - 1) * -1][i] = breaks[odd01][i];
        duration[(odd01 - 1) * -1] = duration[odd01];
        startTime[(odd01-1)*-1] = startTime[odd01];
        applyCopying = true;
    }

    //TODO maybe make a class TimetableColor?
    static void setUpColors(Context context) {
        // A missing preference counts as dark here.
        boolean isDark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.PREF_DARK_THEME_KEY, true);
        Log.v("context",isDark? "true" : "false");
        if (isDark) {
            for (int i = 1;i<4;i++){
                background[i] = 0;
                foreground[i] = 255;
                classNTime[i] = 192;
            }
        }
        else {
            for (int i = 1;i<4;i++){
                background[i] = 255;
                foreground[i] = 0;
                classNTime[i] = 63;
            }
        }
    }

    /**
     * Applies the same two palettes from a flag; SettingsActivity calls it with the new value when
     * the dark theme preference changes.
     */
    static void setUpColors(boolean isDark) {
        Log.v("isDark", isDark? "true" : "false");
        if (isDark) {
            for (int i = 1;i<4;i++){
                background[i] = 0;
                foreground[i] = 255;
                classNTime[i] = 192;
            }
        }
        else {
            for (int i = 1;i<4;i++){
                background[i] = 255;
                foreground[i] = 0;
                classNTime[i] = 63;
            }
        }
    }
}
