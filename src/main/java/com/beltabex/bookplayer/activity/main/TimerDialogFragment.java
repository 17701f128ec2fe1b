/*
 * Controls the sleep timer shared through PipelineThread from a dialog with an on/off switch, a
 * time picker, a live clock and the remaining time. The switch schedules or stops the timer, the
 * picker reschedules it, and each change rewrites the interval text from
 * sleepTimer.getDelayMillis(). Picker listeners are attached only through DelayTask callbacks
 * after the picker has been set from the timer, and the clock is kept current by TimeTickReceiver
 * between onResume and onPause.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.pipeline.PipelineThread.SleepTimer;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.task.DelayTask;

public class TimerDialogFragment extends DialogFragment {
  /**
   * One minute in milliseconds, used for rounding in formatInterval.
   */
  private static long minuteMillis = 60000;
  /**
   * Delay used each time the switch is turned on.
   */
  private static int defaultMinutes = 15;
  
  AppPreferences settings;

  private BookPlayerActivity activity;
  private Resources res;
  private Switch timerSwitch;
  private View timerRegion;
  private TextView currentTimeText;
  private TextView intervalText;
  private CheckBox playSoundBox;
  /**
   * Taken from the PipelineThread singleton in onAttach, so every instance of this dialog reads
   * and changes the same timer.
   */
  private SleepTimer sleepTimer;
  TimePicker timePicker;
  
  class TimeChangeListener implements TimePicker.OnTimeChangedListener {
    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
      // Reschedules to the picked time, then refreshes the interval; the delay shown comes from
      // the timer, not from the picker.
      sleepTimer.scheduleAt(hour, minute);
      updateInterval();
    }
  }

  class TimerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private TimerSwitchListener() {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean on) {
      if(on) {
        // Turning on always starts from the default 15 minutes, discarding any time picked
        // earlier.
        sleepTimer.scheduleInMinutes(defaultMinutes);

        timerRegion.setVisibility(View.VISIBLE);
        
        // The picker is set from the scheduled time, not the other way round, so it shows the time
        // the timer computed.
        timePicker.setCurrentHour(sleepTimer.getHour());
        timePicker.setCurrentMinute(sleepTimer.getMinute());
        
        updateInterval();
        
        // The time listener is attached only after a short delay.
        DelayTask task = new DelayTask(new TimerSwitchCallback(TimerDialogFragment.this));
        task.execute(200);
      }
      else {
        timerRegion.setVisibility(View.GONE);
        
        // Stops the timer; detaching the listener below keeps later picker moves from calling
        // scheduleAt.
        sleepTimer.setRunning(false);
        
        timePicker.setOnTimeChangedListener(null);
      }
      
      // Rebuilds the options menu after either branch.
      activity.invalidateOptionsMenu();
    }
  }
  
  /**
   * Created with the fragment and registered only while it is resumed.
   */
  BroadcastReceiver tickReceiver = new TimeTickReceiver(this);
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (BookPlayerActivity)activity;

    // Read in onAttach so sleepTimer and res exist before onCreateDialog and the listeners use
    // them.
    sleepTimer = PipelineThread.getInstance().getSleepTimer();
    res = this.activity.getResources();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    settings = activity.getSettings();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    LayoutInflater inflater = activity.getLayoutInflater();
    ViewGroup layout = (ViewGroup)inflater.inflate(
        R.layout.dialog_timer, null);

    timerSwitch = (Switch)layout.findViewById(R.id.timerSwitch);

    currentTimeText = (TextView)layout.findViewById(R.id.currentTime);

    timePicker = (TimePicker)layout.findViewById(R.id.timePicker);
    // The picker follows the device's 12/24-hour setting.
    timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));

    // The switch shows a running timer before its listener is attached, so this reschedules nothing.
    timerSwitch.setChecked(sleepTimer.isRunning());
    timerSwitch.setOnCheckedChangeListener(new TimerSwitchListener());

    intervalText = (TextView)layout.findViewById(R.id.timeInterval);

    playSoundBox = (CheckBox)layout.findViewById(R.id.playSound);
    // Set before the listener is attached, so loading the saved value does not trigger another
    // save.
    playSoundBox.setChecked(settings.playTimerSound);
    playSoundBox.setOnCheckedChangeListener(new PlaySoundListener(this));

    ImageView divider1 = (ImageView)layout.findViewById(R.id.timerDivider1);
    ImageView divider2 = (ImageView)layout.findViewById(R.id.timerDivider2);
    // Dividers are drawn as bitmaps as wide as the screen.
    int dividerWidth = activity.themeManager.screenWidth;
    divider1.setImageBitmap(activity.themeManager.styler.createColorBitmap(SeekBarDrawables.BarStyle.BOOKLINE, dividerWidth));
    divider2.setImageBitmap(activity.themeManager.styler.createColorBitmap(SeekBarDrawables.BarStyle.FINETUNE06, dividerWidth));

    timerRegion = layout.findViewById(R.id.timerRegion);

    // A running timer is shown with its scheduled time and remaining interval; otherwise the
    // picker region stays hidden.
    if(sleepTimer.isRunning()) {
      timePicker.setCurrentHour(sleepTimer.getHour());
      timePicker.setCurrentMinute(sleepTimer.getMinute());
      updateInterval();
    }
    else {
      timerSwitch.setChecked(false);
      timerRegion.setVisibility(View.GONE);
    }

    // Fills the clock at once instead of waiting for the first tick.
    updateClock();

    builder.setTitle(R.string.timer_dialog_title).setView(layout)
      .setNegativeButton(R.string.close, new TimerNegativeListener(this));

    if(sleepTimer.isRunning()) {
      // The time listener is attached only after a short delay.
      new DelayTask(new TimerPickerCallback(this)).execute(200);
    }

    return builder.create();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the clock, since no ticks arrive while the fragment is paused.
    updateClock();

    // Each registration here must be matched by the unregister in onPause.
    activity.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
  }

  @Override
  public void onPause() {
    super.onPause();
    activity.unregisterReceiver(tickReceiver);
  }

  final void updateClock() {
    java.text.DateFormat fmt = DateFormat.getTimeFormat(activity);
    String timeOfDay = fmt.format(System.currentTimeMillis());
    currentTimeText.setText(timeOfDay);
  }

  private String formatInterval(long milli) {
    // Rounds up to whole minutes, so 61000 ms gives (61000 + 59999) / 60000 = 2.
    int min = (int)((milli + minuteMillis - 1) / minuteMillis);
    // Splits minutes into hours and minutes, so 90 gives 1 and 30.
    return res.getString(R.string.timer_interval_fmt, min / 60, min % 60);
  }

  final void updateInterval() {
    // Called after each schedule change and each tick, so the text tracks the timer's current
    // delay.
    intervalText.setText(formatInterval(sleepTimer.getDelayMillis()));
  }
}
