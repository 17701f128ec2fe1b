/*
 * Base view for a timeline of bookmark markers, a selected marker and a playhead, which turns taps
 * into activity actions. Subclasses fill the marker arrays with clearMarkers and addMarker, then
 * call the draw methods. onDraw recomputes the band geometry on each draw. onTouch records the
 * touch point before click handling reads it. handleTap depends on both: geometry from the last
 * draw and coordinates from the last touch.
 */
package com.beltabex.bookplayer.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.util.AppPreferences;

public class TimeMarkerView extends View
		implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	protected BookPlayerActivity activity;
	protected AppPreferences preferences;

	private float rangeTop;
	private float rangeBottom;
	private float mirrorRangeTop;
	private float mirrorRangeBottom;

	protected float centerY;
	private float touchX;
	private float touchY;

	protected float iconY;
	protected float labelY;
	protected float lowerLimitY;

	/**
	 * Parallel arrays with a fixed capacity of 200; addMarker does not check it, so a 201st marker
	 * throws ArrayIndexOutOfBoundsException.
	 */
	float[] markerX = new float[200];
	int[] markerPositions = new int[200];
	int[] markerIconIds = new int[200];
	int markerCount;

	/**
	 * A value of 0 or below means no selected marker; both handleTap and drawSelectedMarker test
	 * for > 0.
	 */
	float selectedMarkerX;
	int selectedMarkerIndex;

	/**
	 * The playhead line is drawn at 0, but a tap only reaches it when playheadX > 0.
	 */
	float playheadX;
	int playheadIndex;

	public TimeMarkerView(Context context) {
		super(context);

		initCaches(context);
	}

	public TimeMarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initCaches(context);
	}

	public TimeMarkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initCaches(context);
	}

	protected void addMarker(float x, int position, int iconId) {
		markerX[markerCount] = x;
		markerPositions[markerCount] = position;
		markerIconIds[markerCount] = iconId;
		markerCount++;
	}

	protected void drawMarkers(Canvas canvas) {
		for (int i = 0; i < markerCount; i++) {
			float x = markerX[i];
			canvas.drawLine(x, centerY, x, iconY + 8, activity.themeManager.paints.bookmarkStroke);

			Bitmap img = activity.themeManager.bitmaps
					.getBookmark(markerIconIds[i]);
			// Subtracting half the bitmap width centres the icon on the marker line.
			canvas.drawBitmap(img, x - img.getWidth() / 2, iconY, null);
		}
	}

	protected void drawPlayhead(Canvas canvas, boolean playing) {
		if (playheadX >= 0)
			canvas.drawLine(playheadX, centerY, playheadX, lowerLimitY - activity.themeManager.bitmaps.getRibbonCenterY(), activity.themeManager.paints.watermarkLinePaint);

		Bitmap img = activity.themeManager.bitmaps.getRibbon(playing);
		canvas.drawBitmap(img, playheadX + activity.themeManager.bitmaps.getRibbonOffset(playing), lowerLimitY - img.getHeight(), null);
	}

	protected void drawSelectedMarker(Canvas canvas) {
		if (selectedMarkerX > 0)
			canvas.drawLine(selectedMarkerX, centerY, selectedMarkerX,
					labelY + activity.themeManager.bitmaps.getNotchY(),
					activity.themeManager.paints.watermarkLinePaint);
		Bitmap img = activity.themeManager.bitmaps.getRibbonBitmap();
		canvas.drawBitmap(img, selectedMarkerX - activity.themeManager.bitmaps.getNotchX(), labelY, null);
	}

	private void initCaches(Context context) {
		preferences = AppPreferences.getInstance(context);
		// The cast requires the view to be inflated inside a BookPlayerActivity; any other context
		// throws ClassCastException.
		activity = (BookPlayerActivity) context;

		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	// Upper band: selected marker or bookmarks; lower band: playhead.
	public boolean handleTap(boolean force) {
		// A tap counts within half a band height of a marker.
		float TOLERANCE = activity.themeManager.sizes.bandHeight / 2.0f;

		if (touchY >= rangeTop && touchY < rangeBottom) {
			if (selectedMarkerX > 0 && Math.abs(selectedMarkerX - touchX) <= TOLERANCE) {
				if (!force)
					activity.skipBack(selectedMarkerIndex);
				else
					activity.showDeleteWatermarkDialog();
			} else {

				// Starting above TOLERANCE lets the first marker in range win. Because the test is
				// <=, ties go to the later index: markers at 100 and 120 with a touch at 110
				// select 120.
				float minDistance = TOLERANCE + 1;
				int markerIndex = -1;
				int markerPosition = -1;
				for (int i = 0; i < markerCount; i++) {
					float aDist = Math.abs(markerX[i] - touchX);
					if (aDist <= TOLERANCE && aDist <= minDistance) {
						markerPosition = markerPositions[i];
						markerIndex = i;
						minDistance = aDist;
					}
				}
				if (markerIndex >= 0) {
					if (!force)
						activity.seekToPosition(markerPosition);
					else
						activity.showBookmarkActions(markerPosition);
				}
			}
		} else if (touchY >= mirrorRangeTop && touchY < mirrorRangeBottom && !force) {
			if (playheadX > 0 && Math.abs(playheadX - touchX) <= TOLERANCE) {
				activity.skipBack(playheadIndex);
			}
		}
		// Always returning true means long clicks are consumed, even when nothing was hit.
		return true;
	}

	@Override
	public void onClick(View view) {
		handleTap(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Height 400 with centerShift 20 gives centerY 210.
		centerY = ((getHeight() + activity.themeManager.sizes.centerShift) / 2.0f);
		// The top band sits markerOffset above centre, clamped to topMargin. centerY 210,
		// markerOffset 40 and bandHeight 60 give rangeTop 110 and rangeBottom 170. The mirror band
		// then reflects across centre to 250–310.
		rangeTop = Math.max(centerY - activity.themeManager.sizes.markerOffset - activity.themeManager.sizes.bandHeight, (float) activity.themeManager.sizes.topMargin);
		rangeBottom = rangeTop + activity.themeManager.sizes.bandHeight;
		mirrorRangeBottom = centerY + (centerY - rangeTop);
		mirrorRangeTop = mirrorRangeBottom - activity.themeManager.sizes.bandHeight;

		iconY = rangeTop + activity.themeManager.density * 2;
		labelY = rangeTop + activity.themeManager.density * 6;

		// 2*centerY minus centerShift equals the view height, so the limit is the lower band's
		// bottom or height minus topMargin, whichever is smaller, raised by 6 dp.
		lowerLimitY = Math.min(centerY + activity.themeManager.sizes.markerOffset + activity.themeManager.sizes.bandHeight, (centerY * 2) - activity.themeManager.sizes.centerShift - activity.themeManager.sizes.topMargin)
				- activity.themeManager.density * 6;
	}

	@Override
	public boolean onLongClick(View view) {
		return handleTap(true);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		touchX = motionEvent.getX();
		touchY = motionEvent.getY();

		// Returning false leaves the event unconsumed, so click and long-click still fire after
		// the coordinates are stored.
		return false;
	}

	protected void clearMarkers() {
		// Only the count is reset; stale array entries are overwritten by later addMarker calls.
		markerCount = 0;
	}
}
