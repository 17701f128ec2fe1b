/*
 * Row click listener used in selection mode. It flips the row's check box, and the box's own
 * change listener then updates the selection flags.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
    final GotoFragment fragment;
    final CheckBox checkBox;
    
    CheckBoxToggleListener(GotoFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }
    
    
    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());            
    }
}
