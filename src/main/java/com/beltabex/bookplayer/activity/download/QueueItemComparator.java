/*
 * Sorts queue items by state rank, then by submission order within the same rank.
 */
package com.beltabex.bookplayer.activity.download;

import java.util.Comparator;

//
// Sort items by state rank, then by order
//
class QueueItemComparator implements Comparator{

	final QueueAdapter adapter;
	
	QueueItemComparator(QueueAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((QueueItem)lhs, (QueueItem)rhs);
	}

	public int compareItems(QueueItem lhs, QueueItem rhs){
		// For example, ranks 1 and 2 give -1, so rank 1 sorts first; equal ranks with orders 3 and
		// 5 give -2.
		return (lhs.getState().getRank() == rhs.getState().getRank()) ?
				(lhs.getOrder() - rhs.getOrder()) :
					(lhs.getState().getRank() - rhs.getState().getRank());
	}
}
