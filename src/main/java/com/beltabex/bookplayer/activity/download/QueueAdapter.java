/*
 * Supplies the import queue rows for a ListView. loadItems replaces the list with summaries from
 * the database and sorts them with QueueItemComparator. Callers must then call
 * notifyDataSetChanged, as QueueFragment.refresh does. Each row shows the folder name, the path,
 * the state label, the percentage and a progress bar.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.ImportState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter holding the queue list items;
 * when loadItems() is invoked the items are recreated from the database
 */
public class QueueAdapter extends BaseAdapter{

	private final Context context;
	private List<QueueItem> items = new ArrayList<QueueItem>();

	public QueueAdapter(Context ctx){
		this.context = ctx;
	}

	@Override public int getCount() { return items.size();}

	@Override public Object getItem(int pos) { return items.get(pos);}

	/**
	 * Every id is 0, so rows are told apart only by position.
	 */
	@Override public long getItemId(int pos) { return 0;}

	@Override public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		QueueItem item = (QueueItem)getItem(pos);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled row views are reused, and a view is inflated only when none is passed in.
		ViewGroup view = (convertView == null) ? 
				(ViewGroup) inflater.inflate(R.layout.download_queue_item , viewGroup, false) :
					(ViewGroup)convertView;
				((TextView)view.findViewById(R.id.book_folder)).setText(item.getBookFolder());
				((TextView)view.findViewById(R.id.book_path)).setText(item.getBookPath());
				((TextView)view.findViewById(R.id.state)).setText(item.getState().getLabel(context));
				((TextView)view.findViewById(R.id.percentage)).setText((item.getBytesDownloaded() * 100) / item.getBytesTotal() + "%");
				// For example, 250 of 1000 bytes gives 250*100/1000 = 25%. The overflow icon is
				// hidden for LIBRARY and COMPLETED rows, which offer no actions. Both progress
				// values are divided by 100 to fit the int range of ProgressBar: a 5,000,000-byte
				// total gives a max of 50000.
				view.findViewById(R.id.overflow_image).setVisibility((item.getState() == ImportState.LIBRARY ||
						item.getState() == ImportState.COMPLETED) ? View.INVISIBLE : View.VISIBLE);
				((ProgressBar)view.findViewById(R.id.import_progress)).setMax((int)(item.getBytesTotal()/100));
				((ProgressBar)view.findViewById(R.id.import_progress)).setProgress((int)(item.getBytesDownloaded()/100));
				return view;
	}

	@Override public int getViewTypeCount() { return 1;}

	public void loadItems(){
		// The list is replaced rather than merged, so rows removed from the database disappear on
		// the next refresh.
		items = BookDatabase.getInstance(context).getImportSummaries();
		Collections.sort(items, new QueueItemComparator(this));
	}
}
