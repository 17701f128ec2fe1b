/*
 * Builds the six settings rows on demand for SettingsActivity: checkbox rows for the boolean
 * options and spinner rows for the rewind and fast-forward intervals. Each row is inflated fresh,
 * labelled and set from the activity's current preferences. Each row also gets a listener that
 * reports its row position back to applySetting, so positions here must match the option numbers
 * there.
 */
package com.beltabex.bookplayer.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltabex.bookplayer.R;

public class SettingsAdapter extends BaseAdapter
{
    final SettingsActivity activity;
    /**
     * Spinner labels, loaded from the same array the spinners display, so a spinner position
     * indexes this array directly.
     */
    final String[] options;

    public SettingsAdapter(SettingsActivity _activity)
    {
        activity = _activity;
        options = activity.getResources().getStringArray(R.array.setting_rewind_ff_options_sec);
    }

    @Override
    public int getCount()
    {
        // Fixed at six to match the options handled by SettingsActivity.applySetting.
        return 6;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Scans from the last label down for the first one that starts with the value's decimal
     * digits; if the labels were "10 sec", "30 sec", "60 sec", value 30 gives 1, and a value that
     * no label starts with gives -1.
     */
    int findOptionIndex(int value)
    {
        int result;
        String findString = Integer.toString(value);
        for (result = options.length - 1; result >= 0 && !options[result].startsWith(findString); --result);
        return result;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Stays null for a position outside 0 to 5, which getCount never offers.
        ViewGroup result = null;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position)
        {
            case 0:
            case 1:
            case 4:
            case 5:
                // A new row is inflated on every call, so its listener and label always match this
                // position.
                result = (ViewGroup)inflater.inflate(R.layout.setting_checkbox, parent, false);
                CheckBox settingCheckBox = (CheckBox)result.findViewById(R.id.settings_option_checkBox);

                // Checkbox clicks go straight to applySetting without refreshing the list, since
                // the checkbox already shows its new state.
                settingCheckBox.setOnClickListener(new SettingClickListener(this, position));
                switch (position)
                {
                    case 0:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.smartSorting);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.smartSorting_hint);
                        settingCheckBox.setChecked(activity.settings.smartNameSorting);
                        break;
                    case 1:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.lockScreenButtons);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.lockScreenButtons_hint);
                        settingCheckBox.setChecked(activity.settings.mediaButtons);
                        break;
                    case 4:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.downloadWifiOnly);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.downloadWifiOnly_hint);
                        // The row is labelled with the downloadWifiOnly strings, so it is checked
                        // when mobile download is off; a click still flips mobileBookDownload.
                        settingCheckBox.setChecked(!activity.settings.mobileBookDownload);
                        break;
                    case 5:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.enableACRA);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.enableACRA_hint);
                        settingCheckBox.setChecked(activity.settings.enableACRA);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                result = (ViewGroup)inflater.inflate(R.layout.settings_spinner, parent, false);
                Spinner spinner = (Spinner)result.findViewById(R.id.settings_option_spinner);
                // Built from the same array resource as options, so spinner positions line up with
                // the labels passed to applySetting.
                ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity, R.array.setting_rewind_ff_options_sec,
                        android.R.layout.simple_spinner_item);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, position));
                switch (position)
                {
                    case 2:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.rewindInterval);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.rewindInterval_hint);
                        // Preselects the label that matches the stored rewind seconds.
                        spinner.setSelection(findOptionIndex(activity.settings.deltaRewindSec));
                        break;
                    case 3:
                        ((TextView)result.findViewById(R.id.settings_option)).setText(R.string.ffInterval);
                        ((TextView)result.findViewById(R.id.settings_option_hint)).setText(R.string.ffInterval_hint);
                        spinner.setSelection(findOptionIndex(activity.settings.deltaFFSec));
                        break;
                }
                break;
        }
        return result;
    }
}
