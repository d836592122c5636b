/*
 * Edits one week's timetable, even or odd as chosen by isOdd, as a grid of 50 text fields, 9 break
 * fields, a lesson length and a start time. onCreateView wires the widgets and fills the grid from
 * TimetableConstants, or clears the grid and saves it when loading does not return 1. The save and
 * load buttons go through resolvePermissions, which on Android M and later asks for storage
 * permission before calling saveData or loadData. getData checks the fields, copies them into
 * TimetableConstants and builds the text that saveData writes under the Timetable folder. setIsOdd
 * must run before the view is created.
 */
package g.damjan.rasporedsati;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the permission callback so the storage request made in resolvePermissions reports
 * back to onRequestPermissionsResult.
 */
public class MyFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code matched in onRequestPermissionsResult; any int works as long as the request and
     * the check use the same value.
     */
    private final int PERMISSION_EXTERNAL_STORAGE = 31;

    /**
     * False for the even timetable and true for the odd one, passed as index 0 or 1 in every
     * TimetableConstants call here; set only through setIsOdd.
     */
    private boolean isOdd;
    /**
     * Grid cells in row-major order, so index = period * 5 + day, with day 0 for Monday through 4
     * for Friday and periods 0 to 9.
     */
    ArrayList<EditText> editTexts;
    /**
     * Nine break fields, picker0 to picker8, mapped to break indices 0 to 8 in TimetableConstants.
     */
    ArrayList<EditText> breaks;
    ScrollView mainView;
    EditText lessonDurationPicker;
    TimePicker timePicker;
    TextView pick;
    Button setWallpaperButton;
    Button saveButton;
    Button clearButton;
    Button loadButton;
    Button copyButton;
    String data;

    /**
     * Records whether the picker is showing, so the next tap on pick knows whether to open it or
     * read it back.
     */
    private boolean isTimePickerVisible;
    /**
     * Start of the day in minutes after midnight; 450 + 30 = 480 is 8:00, the same time clearTable
     * writes on the label.
     */
    private int startTime = 450+30;
    private int lessonDuration = 45;

    /**
     * Links the startActivityForResult call for the wallpaper screen to the check in
     * onActivityResult.
     */
    private final int WALLPAPER_CODE = 16;

    TextView debugger;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because onCreateView must return a detached view that the
        // fragment manager adds to container itself.
        mainView = (ScrollView) inflater.inflate(R.layout.fragment_main, container, false);

        // The order of these adds defines the index mapping used by populateTable and getData;
        // reordering or inserting a line shifts every cell after it.
        editTexts = new ArrayList<>();
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon0));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue0));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed0));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu0));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri0));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon1));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue1));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed1));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu1));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri1));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon2));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue2));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed2));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu2));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri2));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon3));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue3));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed3));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu3));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri3));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon4));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue4));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed4));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu4));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri4));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon5));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue5));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed5));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu5));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri5));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon6));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue6));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed6));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu6));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri6));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon7));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue7));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed7));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu7));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri7));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon8));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue8));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed8));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu8));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri8));
        editTexts.add( (EditText) mainView.findViewById(R.id.Mon9));
        editTexts.add( (EditText) mainView.findViewById(R.id.Tue9));
        editTexts.add( (EditText) mainView.findViewById(R.id.Wed9));
        editTexts.add( (EditText) mainView.findViewById(R.id.Thu9));
        editTexts.add( (EditText) mainView.findViewById(R.id.Fri9));

        breaks = new ArrayList<>();
        breaks.add( (EditText) mainView.findViewById(R.id.picker0));
        breaks.add( (EditText) mainView.findViewById(R.id.picker1));
        breaks.add( (EditText) mainView.findViewById(R.id.picker2));
        breaks.add( (EditText) mainView.findViewById(R.id.picker3));
        breaks.add( (EditText) mainView.findViewById(R.id.picker4));
        breaks.add( (EditText) mainView.findViewById(R.id.picker5));
        breaks.add( (EditText) mainView.findViewById(R.id.picker6));
        breaks.add( (EditText) mainView.findViewById(R.id.picker7));
        breaks.add( (EditText) mainView.findViewById(R.id.picker8));

        lessonDurationPicker = (EditText) mainView.findViewById(R.id.lesson_duration_picker);

        setWallpaperButton = (Button) mainView.findViewById(R.id.set_wallpaper);
        saveButton = (Button) mainView.findViewById(R.id.save);
        clearButton = (Button) mainView.findViewById(R.id.clear);
        loadButton = (Button) mainView.findViewById(R.id.load);
        copyButton = (Button) mainView.findViewById(R.id.copy);
        debugger = (TextView) mainView.findViewById(R.id.debugger);
        timePicker  = (TimePicker) mainView.findViewById(R.id.start_time_picker);
        // Starts hidden; tapping pick toggles it.
        timePicker.setVisibility(View.GONE);
        isTimePickerVisible = false;
        pick = (TextView) mainView.findViewById(R.id.pick);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Second tap: read the picker, store minutes since midnight and show hours and
                // minutes; 7:45 gives 7 * 60 + 45 = 465, split back as 465 / 60 = 7 and 465 % 60 =
                // 45.
                if (isTimePickerVisible) {
                    timePicker.setVisibility(View.GONE);
                    // getHour and getMinute exist from API 23; older versions use the deprecated
                    // getCurrentHour and getCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startTime = timePicker.getHour() * 60 + timePicker.getMinute();
                    } else {
                        startTime = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
                    }

                    // Times before 4:00 (240 minutes) are raised to 4:00, so picking 2:30 stores
                    // 240.
                    if (startTime < 240) {
                        startTime = 240;
                    }

                    pick.setText(MainActivity.addOh(startTime / 60) + ":" + MainActivity.addOh(startTime % 60));
                } else {
                    // First tap only shows the picker and relabels pick; startTime stays unchanged
                    // until the next tap reads the picker.
                    timePicker.setVisibility(View.VISIBLE);
                    pick.setText(getString(R.string.set));
                }

                // Flipped after either branch so the flag matches the picker's visibility for the
                // next tap.
                isTimePickerVisible = !isTimePickerVisible;
            }
        });
        timePicker.setIs24HourView(true);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True selects the save path in resolvePermissions, false the load path.
                resolvePermissions(true);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTable();
            }
        });

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolvePermissions(false);
            }
        });

        // Only the even page relabels the copy button; the odd page keeps the layout's text. This
        // reads isOdd, so setIsOdd must already have run.
        if (!isOdd) {
            copyButton.setText(getString(R.string.copy_odd));
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this page's parity as a byte, 1 for odd and 0 for even.
                TimetableConstants.copyData((byte) (isOdd ? 1 : 0));
            }
        });

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    WallpaperManager wm = WallpaperManager.getInstance(getContext());
                    // on android >= N the current user may not be allowed to change the wallpaper
                    if (!wm.isSetWallpaperAllowed()) {
                        Toast toast = Toast.makeText(getContext(), getString(R.string.wallpaper_not_allowed), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // this only works for Android 4.1 and higher
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    // The component is built from the service class's own package and canonical
                    // name, so the screen opens with this app's live wallpaper chosen.
                    String pkg = TimetableWallpaperService.class.getPackage().getName();
                    String cls = TimetableWallpaperService.class.getCanonicalName();
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            new ComponentName(pkg, cls));
                } else { // older versions only offer the live wallpaper chooser
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }

                // The outcome arrives in onActivityResult under WALLPAPER_CODE.
                startActivityForResult(intent, WALLPAPER_CODE);
            }
        });

        // loadData returns 1 on success. Any other value clears the grid and saves, so the cleared
        // fields and the 8:00 start are written to storage and TimetableConstants.
        int isLoaded = TimetableConstants.loadData(isOdd);
        if (isLoaded != 1) {
            clearTable();saveData();
        } else {
            populateTable();
        }

        return mainView;
    }

    /**
     * Saves when saveUpitnik is true and loads when it is false. On Android M and later without
     * WRITE_EXTERNAL_STORAGE it only requests the permission and returns;
     * onRequestPermissionsResult then only shows a toast, so the user must tap the button again.
     * Below M it acts at once.
     */
    void resolvePermissions(boolean saveUpitnik) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_EXTERNAL_STORAGE);
            } else {
                if (saveUpitnik) {
                    saveData();
                } else {
                    // On success the grid is refilled; any other return value is used as a string
                    // resource id and its text is shown.
                    int loaded = TimetableConstants.loadData(isOdd);
                    if (loaded == 1) {
                        populateTable();
                    } else {
                        Toast toast = Toast.makeText(getContext(), getString(loaded), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } else {
            if (saveUpitnik) {
                saveData();
            } else {
                // The same load path as above, for versions before M.
                int loaded = TimetableConstants.loadData(isOdd);
                if (loaded == 1) {
                    populateTable();
                } else {
                    Toast toast = Toast.makeText(getContext(), getString(loaded), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Logged for every request code, before the code is checked.
        Log.i("Permission", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Granted" : "Not granted");
        if (requestCode == PERMISSION_EXTERNAL_STORAGE) {
            // An empty grantResults counts as a denial here.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.permission_granted), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getContext(), getString(R.string.pls_grant), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WALLPAPER_CODE) {
            // Result codes other than OK and CANCELED show nothing.
            if (resultCode == Activity.RESULT_OK) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.activity_result_ok), Toast.LENGTH_SHORT);
                toast.show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.activity_result_notok), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Fills every widget from TimetableConstants for this page's parity, the reverse of getData.
     * Cell i reads day i % 5 and period i / 5, so i = 13 gives day 3 and period 2, the Thu2 field.
     */
    void populateTable() {
        for (int i = 0; i < 50; i++) {
            // Subject and classroom are joined by one space only when the classroom is non-empty:
            // MATH with 12 shows "MATH 12", and MATH with "" shows "MATH". getData splits the text
            // again at that space.
            editTexts.get(i).setText(TimetableConstants.getSubject(isOdd ? 1 : 0, i % 5, i / 5) + (TimetableConstants.getClassroom(isOdd ? 1 : 0, i % 5, i / 5).equals("")?"":" ")+TimetableConstants.getClassroom(isOdd ? 1 : 0, i % 5, i / 5));
        }

        for (int i = 0; i < 9; i++) {
            Log.i("Break", "" + i);
            breaks.get(i).setText("" + TimetableConstants.getBreak(isOdd ? 1 : 0, i));
        }

        // Also resets startTime, so a later save without touching the picker keeps the loaded
        // time.
        startTime = TimetableConstants.startTime[isOdd?1:0];
        pick.setText(MainActivity.addOh(TimetableConstants.startTime[isOdd?1:0] / 60) + ":" + MainActivity.addOh(TimetableConstants.startTime[isOdd?1:0] % 60));
        lessonDurationPicker.setText("" + TimetableConstants.duration[isOdd?1:0]);
    }


    /**
     * Does nothing but show a toast unless external storage is mounted. getData runs only inside
     * the write, so TimetableConstants takes the field values only when the folder exists or can
     * be created.
     */
    void saveData() {
        if (!isExternalStorageWritable()) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.chk_dsk), Toast.LENGTH_LONG);
            toast.show();
        } else {
            Log.i("Saving", "Started");
            // A Timetable folder at the top of external storage, holding one file per parity,
            // named in TimetableConstants.
            File docsFolder = new File(Environment.getExternalStorageDirectory() + "/Timetable");
            boolean isPresent = true;
            if (!docsFolder.exists()) {
                // mkdir creates only this last folder; if it fails, the error toast below is
                // shown.
                isPresent = docsFolder.mkdir();
            }
            if (isPresent) {
               File file = new File(docsFolder.getAbsolutePath(), isOdd ? TimetableConstants.oddFileName : TimetableConstants.evenFileName);
                try {
                    // createNewFile returns false when the file already exists, and that result is
                    // ignored; FileOutputStream then truncates the file, so the old content is
                    // replaced.
                    file.createNewFile();
                    try (FileOutputStream fOut = new FileOutputStream(file);
                         OutputStreamWriter myOutWriter =
                            new OutputStreamWriter(fOut)) {
                        // OutputStreamWriter uses the platform's default charset.
                        // Try-with-resources closes the writer and the stream even when write
                        // throws, and the IOException reaches the catch below.
                        myOutWriter.write(getData());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(getContext(), getString(R.string.chk_dsk), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Log.e("Directory Timetable", "Creation failed");
                Toast toast = Toast.makeText(getContext(), getString(R.string.chk_dsk), Toast.LENGTH_LONG);
                toast.show();
            }
            // Runs whether or not the write above succeeded, as long as storage was mounted.
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SettingsActivity.PREF_LOCKSCREEN_KEY, false)) {
                MyReceiver.setUpImage(getContext());
            }
            // lets the receiver set up the lock screen image from now on
            TimetableConstants.readyToShow = true;
            TimetableConstants.loadData(isOdd); // reload the data that was just saved
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as not
     * writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks every field, corrects bad ones both on screen and in TimetableConstants, and returns
     * the file text: ten lines of five "subject|classroom|" cells, a line of nine breaks each
     * followed by "|", then the duration, the start minutes, the day of year and a closing
     * warning, each on its own line.
     */
    String getData() {
        String output = "";

        boolean error = false;
        for (int i = 0; i < 50; i++) {
            // A newline before cells 5, 10 and so on up to 45 ends each period's line; the last
            // grid line gets its newline further down.
            if (i % 5 == 0 && i != 0) {
                output += "\n";
            }
            String temp1 = editTexts.get(i).getText().toString().toUpperCase();
            // A cell rejected by isAlNum gets an empty subject and classroom, is written as "||"
            // and is cleared on screen.
            if (!MainActivity.isAlNum(temp1)) {
                output += "||";
                TimetableConstants.setSubject(isOdd ? 1 : 0, i % 5, i / 5, "");
                TimetableConstants.setClassroom(isOdd ? 1 : 0, i % 5, i / 5, "");
                editTexts.get(i).setText("");
                // Once true, error stays true; it is set only when a rejected cell held text, so
                // empty cells alone raise no toast.
                if (!error) {
                    if (temp1.length() > 0) {
                        error = true;
                    } else {
                        error = false;
                    }
                }
            } else {
                // Accepted text is kept upper-cased and written back to the field.
                editTexts.get(i).setText(temp1);
                boolean saveToClassRoom = false;
                String subject = "";
                String classNum = "";
                // Text before the first space becomes the subject and everything after it the
                // classroom, with all spaces dropped: "MATH 12" gives MATH and 12, and "A B C"
                // gives A and BC.
                for(byte j = 0; j < temp1.length(); j++) {
                    if (' ' == temp1.charAt(j)) {
                        saveToClassRoom = true;
                    } else {
                        if(!saveToClassRoom) {
                            subject += Character.toString(temp1.charAt(j));
                        } else {
                            classNum += Character.toString(temp1.charAt(j));
                        }
                    }
                }

                TimetableConstants.setSubject(isOdd ? 1 : 0, i % 5, i / 5, subject);
                output += subject + "|";
                TimetableConstants.setClassroom(isOdd ? 1 : 0, i % 5, i / 5, classNum);
                output += classNum + "|";
            }
        }
        // One toast covers every grid error; error is then reset, so the break check below raises
        // its own toast only for bad breaks.
        if (error) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.pls_use_letters), Toast.LENGTH_LONG);
            toast.show();
            error = false;
        }
        output += "\n";
        for (byte i = 0; i < 9; i++) {
            String temp1 = breaks.get(i).getText().toString();
            // An empty break becomes 0 without a warning; any other non-numeric text becomes 5 in
            // the field and in TimetableConstants, and sets error.
            if (!MainActivity.isNum(temp1)) {
                if (temp1.length() == 0 ) {
                    TimetableConstants.setBreak(isOdd ? 1 : 0, i, 0);
                    output += "0|";
                } else {
                    breaks.get(i).setText("5");
                    TimetableConstants.setBreak(isOdd ? 1 : 0, i, 5);
                    error = true;
                    output += "5|";
                }
            } else {
                // A single digit is padded, so "7" becomes "07" and is parsed as 0 * 10 + 7 = 7;
                // characters past the second are never read.
                if (temp1.length() == 1) {
                    temp1 = "0" + temp1;
                }
                int brk = (temp1.charAt(0) - '0')*10 + (temp1.charAt(1) - '0');
                TimetableConstants.setBreak(isOdd ? 1 : 0, i, brk);
                output += brk +"|";
            }
        }
        if (error) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.for_brks), Toast.LENGTH_LONG);
            toast.show();
        }
        output += "\n";
        String temp1 = lessonDurationPicker.getText().toString();
        // A duration that is not numeric falls back to 45 minutes, both on screen and in
        // TimetableConstants.
        if (!MainActivity.isNum(temp1)) {
            lessonDurationPicker.setText("45");
            TimetableConstants.duration[isOdd?1:0] = 45;
            output += 45 + "\n";
        } else {
            if (temp1.length() == 1) {
                temp1 = "0" + temp1;
            }
            // The same two-digit parse as for breaks; the largest result, 99, fits in a byte.
            byte brk = (byte) ((temp1.charAt(0) - '0')*10 + (temp1.charAt(1) - '0'));
            TimetableConstants.duration[isOdd?1:0] = brk;
            output += brk + "\n";
        }
        // The time shown in pick: the picker's, the loaded one or the default.
        TimetableConstants.startTime[isOdd?1:0] = startTime;
        output += startTime + "\n";
        Calendar c = Calendar.getInstance();
        // Day of year, 1 to 366, recorded as the save date both in TimetableConstants.dateChanged
        // and in the file.
        int currentDate = c.get(Calendar.DAY_OF_YEAR);
        TimetableConstants.dateChanged = currentDate;
        output += currentDate + "\n";
        output += "Do not modify this file!" + "\n";

        return output;
    }

    /**
     * Clears only the widgets and startTime; TimetableConstants stays unchanged until getData runs
     * on the next save.
     */
    protected void clearTable() {
        for (int i = 0; i < 50; i++) {
            editTexts.get(i).setText("");
        }

        for (byte i = 0; i < 9; i++) {
            breaks.get(i).setText("");
        }

        lessonDurationPicker.setText("");
        pick.setText("8:00");
        startTime = 450+30;
    }

    /**
     * Must be called before onCreateView, which reads isOdd for the copy label and for the first
     * load.
     */
    void setIsOdd(boolean odd) {
        isOdd = odd;
    }

    /**
     * When the page becomes visible and TimetableConstants.applyCopying is set, the grid is
     * refilled and the flag cleared, so the refresh happens once.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && TimetableConstants.applyCopying) {
            populateTable();
            TimetableConstants.applyCopying = false;
        }
    }
}
