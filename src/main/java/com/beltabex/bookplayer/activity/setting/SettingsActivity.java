/*
 * Settings screen with six rows, each tied by index to one AppPreferences field: rows 0, 1, 4 and
 * 5 are boolean toggles, and rows 2 and 3 pick the rewind and fast-forward seconds from spinners.
 * Row taps, checkbox clicks and spinner choices all end in applySetting, which changes the field
 * and then saves the preferences.
 */
package com.beltabex.bookplayer.activity.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.download.service.DownloadService;
import com.beltabex.bookplayer.util.AppPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends android.support.v7.app.ActionBarActivity implements ListView.OnItemClickListener
{
    ListView settingsList;
    BaseAdapter adapter;

    AppPreferences settings;

    /**
     * Returns the first whole-number token bounded by the start, the end or whitespace, so "30
     * sec" gives 30 but "x30" gives no match; returns -1 when there is none, and a digit run too
     * long for int makes parseInt throw.
     */
    int parseSeconds(String value)
    {
        int result = -1;
        Pattern findNumber = Pattern.compile("(^|\\s)([0-9]+)($|\\s)");
        Matcher findMatcher = findNumber.matcher(value);
        if (findMatcher.find())
        {
            result = Integer.parseInt(findMatcher.group(2));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preferences are loaded before the adapter is built, because its getView reads
        // activity.settings for every row.
        settings = AppPreferences.getInstance(this);
        setContentView(R.layout.activity_settings);
        settingsList = (ListView)findViewById(R.id.settings_list);
        settingsList.setAdapter(adapter = new SettingsAdapter(this));
        settingsList.setOnItemClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only toggle rows react to a row tap, and the list is refreshed so the checkbox redraws
        // with the flipped value; spinner rows handle their own selection.
        switch (position)
        {
            case 0:
            case 1:
            case 4:
            case 5:
                applySetting(position, null);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void applySetting(int option, String data)
    {
        // Option numbers match SettingsAdapter row positions, and data is read only for the two
        // interval rows; an unknown option changes nothing but still saves.
        switch (option)
        {
            case 0:
                settings.smartNameSorting = !settings.smartNameSorting;
                break;

            case 1:
                settings.mediaButtons = !settings.mediaButtons;
                break;

            case 2:
                settings.deltaRewindSec = parseSeconds(data);
                break;

            case 3:
                settings.deltaFFSec = parseSeconds(data);
                break;

            case 4:
                settings.mobileBookDownload = !settings.mobileBookDownload;
                if (settings.mobileBookDownload)
                {
                    DownloadService.startWithAttempt(this, 0);
                }
                break;

            case 5:
                settings.enableACRA = !settings.enableACRA;
                break;

            default:
                break;
        }
        settings.save();
    }
}
