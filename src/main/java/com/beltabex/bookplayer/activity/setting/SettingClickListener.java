/*
 * Click listener for one settings checkbox that passes its fixed option number, with no data, to
 * the activity's applySetting.
 */
package com.beltabex.bookplayer.activity.setting;

import android.view.View;

class SettingClickListener implements View.OnClickListener
{
    final SettingsAdapter adapter;
    final int option;

    SettingClickListener(SettingsAdapter _adapter, int _option)
    {
        adapter = _adapter;
        option = _option;
    }

    @Override
    public void onClick(View view)
    {
        adapter.activity.applySetting(option, null);
    }
}
