/*
 * Lists the release notes that the host activity gathered in newChanges before showing this
 * dialog. Each entry holds a version name, a space, and then the change text. The dialog splits
 * each entry at its first space and shows the version and the text as separate paragraphs.
 */
package com.beltabex.bookplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class WhatsNewDialog extends DialogFragment 
{
	BaseActivity activity;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        StringBuilder changesBuilder = new StringBuilder();
        // Example: "5.1.0 Fixed seeking" becomes "5.1.0", a blank line, "Fixed seeking", and
        // another blank line before the next entry.
        for(String changesStr : activity.newChanges)
        {
        	int versionNameEndIndex = changesStr.indexOf(' ');
        	String versionNameStr = changesStr.substring(
        			0, versionNameEndIndex);
        	int changeIndex = changesStr.indexOf(' ') + 1;
        	String changeStr = changesStr.substring(changeIndex);

        	changesBuilder.append(versionNameStr)
        				  .append("\n\n")
        				  .append(changeStr)
        				  .append("\n\n");
        }
        
        builder.setTitle(R.string.dialog_whatsnew_title)
        .setMessage(changesBuilder.toString())
        .setPositiveButton(R.string.dialog_whatsnew_yes, 
        		new WhatsNewListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
