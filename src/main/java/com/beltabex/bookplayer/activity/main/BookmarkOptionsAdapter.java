/*
 * Supplies the three rows of the bookmark options list, each a dialog_option layout whose text
 * comes from bookmark_actions_array at the row's position.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;

public class BookmarkOptionsAdapter extends BaseAdapter {
  BaseActivity activity;

  public BookmarkOptionsAdapter(BaseActivity context) {
    this.activity = context;
  }
  
  @Override
  public int getCount() {
    // Fixed at three; the string array must hold at least three entries or getView throws.
    return 3;
  }
  
  @Override
  public Object getItem(int position) {
    // No data objects back the rows; taps are resolved by position alone.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is not reused, so each call inflates a new row.
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup v = (ViewGroup)inflater.inflate(R.layout.dialog_option, parent, false);
    
    TextView textView = (TextView)v.findViewById(R.id.dialogOption);
    String text = activity.getResources().getStringArray(R.array.bookmark_actions_array)[position];
    textView.setText(text);

    return v;
  }
}
