package com.beltabex.bookplayer.activity.setting;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the chosen option text to applySetting, which parses the seconds out of it.
 */
class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
{
    final SettingsAdapter adapter;
    final int option;

    SpinnerSelectionListener(SettingsAdapter _adapter, int _option)
    {
        adapter = _adapter;
        option = _option;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The position is valid in options because the spinner is filled from the same string
        // array.
        adapter.activity.applySetting(option, adapter.options[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }
}
