/*
 * Redraws the lock screen timetable image through setUpImage when a daily alarm or a date change
 * arrives and TimetableConstants.readyToShow is set. After boot it schedules that daily alarm.
 * setUpImage works out the weekday and week parity and passes them to CreateImageTask.
 */
package g.damjan.rasporedsati;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Proba", intent.toString());
        // The extra is checked first, so the alarm intents built below, which have no action,
        // never reach getAction.
        if (intent.hasExtra(SettingsActivity.PREF_LOCKSCREEN_KEY) || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            if (TimetableConstants.readyToShow) {
                setUpImage(context);
            }
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Set the alarm here.
            Intent alarmIntent = new Intent(context, MyReceiver.class);
            alarmIntent.putExtra(SettingsActivity.PREF_LOCKSCREEN_KEY, true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the matching PendingIntent first keeps repeated boots from stacking
            // alarms.
            alarmManager.cancel(pendingIntent);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour is changed, so the first trigger is at 1 o'clock today at the current
            // minute and second; RTC alarms do not wake the device.
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        }
    }

    static void setUpImage(Context context) {

        CreateImageTask task = new CreateImageTask(context);

        Calendar calendar = Calendar.getInstance();
        Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Week parity: week 14 gives 0 and week 15 gives 1. dayOfWeek is the Calendar constant,
        // where Sunday is 1. A Sunday that starts the locale's week takes the parity of the week
        // ending on it.
        Integer displayedIsOdd = calendar.get(Calendar.WEEK_OF_YEAR) % 2;
        if (dayOfWeek == Calendar.SUNDAY && calendar.getFirstDayOfWeek() == Calendar.SUNDAY)
            displayedIsOdd = (displayedIsOdd - 1) * -1;
        task.doInBackground(dayOfWeek, displayedIsOdd);
    }
}
