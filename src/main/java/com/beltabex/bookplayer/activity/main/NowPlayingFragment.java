/*
 * Shows the current book's progress bar and two fine-tune bars, plus a background bitmap with
 * shaded trapezes linking them. onAttach registers the fragment as the activity's playingFragment.
 * onResume starts a wait for the player to load the book, after which refreshPlayingView updates
 * the bars and redraws the overlay. drawPlaybackOverlay redraws only the trapezes whose bars have
 * their changed flag set, then clears the flags. The options menu swaps in a timer item that
 * depends on whether the sleep timer is running.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.task.WaitForConditionTask;
import com.beltabex.bookplayer.widgets.BookLine;
import com.beltabex.bookplayer.widgets.FineTuneBar;

public class NowPlayingFragment extends Fragment {
	/**
	 * Set in onAttach and nulled in onDetach; PlayingReadyCondition treats null as a reason to
	 * stop waiting.
	 */
	BookPlayerActivity activity;

	/**
	 * A value indicating if the page is visible to the user
	 */
	boolean visible;

	/**
	 * These view references are cached in onCreateView and used by refresh and drawing.
	 */
	ViewGroup rootView;
	ImageView backgroundView;
	BookLine bookLine;
	FineTuneBar fineTuneStart, fineTuneEnd;

	/**
	 * Clears the overlay background and marks the bars as changed, so it is
	 * redrawn upon the next refresh
	 */
	public void resetBackground() {
		ImageView background = (ImageView) rootView
				.findViewById(R.id.DynamicBackround);
		background.setImageBitmap(null);
		background.invalidate();

		((BookLine) rootView.findViewById(R.id.BookSeekBar00)).changed = true;
		((FineTuneBar) rootView.findViewById(R.id.FineTuneBar01)).changed = true;
		((FineTuneBar) rootView.findViewById(R.id.FineTuneBar02)).changed = true;
	}

	/* Refreshes the seek bars and the overlay, or asks the user to pick a book */
	public void refreshPlayingView() {
		// Nothing is done while the library is loading; with no book the views are hidden and the
		// user is asked to choose one.
		if (visible
				&& ((BookPlayerActivity) getActivity()).getCurrentBook().currentBook != null
				&& !((BookPlayerActivity) getActivity()).libraryLoading) {
			rootView.setVisibility(View.VISIBLE);
			// recalculate positions
			bookLine.updateProgress();
			fineTuneStart.updateFineTune();
			fineTuneEnd.updateFineTune();
			drawPlaybackOverlay();
		} else if (visible && !((BookPlayerActivity) getActivity()).libraryLoading) {
			// hide rootView (still laid out, so it can be shown again when a book is chosen)
			rootView.setVisibility(View.INVISIBLE);
			// The toast uses the attached activity field, which is non-null between onAttach and
			// onDetach.
			Toast.makeText(activity,
					R.string.select_book_from_library,
					Toast.LENGTH_LONG).show();
		}
	}

	/* Invalidates the seek bars */
	public void updateWidgets() {
		// Nothing is invalidated while the fragment is paused.
		if (visible) {
			((BookLine) rootView.findViewById(R.id.BookSeekBar00))
					.invalidateProgress();

			((FineTuneBar) rootView.findViewById(R.id.FineTuneBar01))
					.invalidateFineTune();
			((FineTuneBar) rootView.findViewById(R.id.FineTuneBar02))
					.invalidateFineTune();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (BookPlayerActivity) activity;
		// The activity's calls such as updateWidgets and refreshPlayingView reach the most
		// recently attached instance through this field.
		this.activity.playingFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_now_playing_layout, container, false);

		Drawable coverDrawable = ((BookPlayerActivity) getActivity()).themeManager
				.createCoverDrawable(((BookPlayerActivity) getActivity())
						.getCurrentBook());

		// The cover image becomes the root background only when one is available; otherwise the
		// layout's own background stays.
		if (coverDrawable != null)
			rootView.setBackgroundDrawable(coverDrawable);

		backgroundView = (ImageView) rootView.findViewById(R.id.DynamicBackround);
		bookLine = (BookLine) rootView.findViewById(R.id.BookSeekBar00);
		fineTuneStart = (FineTuneBar) rootView.findViewById(R.id.FineTuneBar01);
		fineTuneEnd = (FineTuneBar) rootView.findViewById(R.id.FineTuneBar02);

		return rootView;
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		// With visible false, refreshPlayingView and updateWidgets do nothing until the next
		// onResume.
		visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		visible = true;

		// Polls every 200 ms for up to 600000 ms (10 min) until the player has loaded the current
		// book, then refreshes; a detach ends the wait, and a hidden fragment refreshes nothing.
		new WaitForConditionTask(new RefreshOnLoadCallback(this),
				new PlayingReadyCondition(this)).execute(600000, 200);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment declares its menu and then asks the activity to rebuild it, so the timer
		// item reflects the sleep timer state.
		setHasOptionsMenu(true);
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/* Draws the trapezes joining the seek bars onto the background image */
	private void drawPlaybackOverlay() {
		// When no bar has changed, the existing overlay stays and no bitmap is built.
		if (bookLine.changed || fineTuneStart.changed || fineTuneEnd.changed) {
			int[] bookLineLocation = new int[2];
			bookLine.getLocationOnScreen(bookLineLocation);

			int[] fineTuneStartLocation = new int[2];
			fineTuneStart.getLocationOnScreen(fineTuneStartLocation);

			int[] fineTuneEndLocation = new int[2];
			fineTuneEnd.getLocationOnScreen(fineTuneEndLocation);

			int[] rootLocation = new int[2];
			// Every location is taken on screen, and the root's y is subtracted below to get y
			// within the fragment.
			rootView.getLocationOnScreen(rootLocation);
			
			float density = activity.themeManager.density;
			SeekBar progress = bookLine.seekBar;
			SeekBar fineTuneStartSeekBar = fineTuneStart.seekBar;
			SeekBar fineTuneEndSeekBar = fineTuneEnd.seekBar;
			
			Canvas canvas = new Canvas();
			// backgroundView must already be laid out, because a zero width or height makes bitmap
			// creation fail. The old image is drawn first so that a trapeze that is not redrawn
			// keeps its previous pixels.
			Bitmap bit = Bitmap.createBitmap(backgroundView.getWidth(),
					backgroundView.getHeight(), Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bit);
			Drawable backDrawable = backgroundView.getDrawable();
			if (backDrawable != null) {
				backDrawable.draw(canvas);
			}

			// This is the width of the seek track, without padding; every x below is scaled to it.
			int contentWidth = progress.getWidth()
					- progress.getPaddingLeft() - progress.getPaddingRight();

			// draw the trapeze between the BookLine and the first fine tune bar
			if (bookLine.changed || fineTuneStart.changed) {
				// The top and bottom edges sit at the vertical middle of each bar, pulled 4 dp
				// inward.
				int topHeight = bookLineLocation[1]
						+ (bookLine.getHeight() + progress.getPaddingTop()) / 2
						- rootLocation[1] + (int) (4 * density);
				int bottomHeight = fineTuneStartLocation[1]
						+ (fineTuneStart.getHeight() + fineTuneStartSeekBar.getPaddingTop()) / 2
						- rootLocation[1] - (int) (4 * density);

				// The strip is erased one pixel beyond both edges before it is redrawn.
				canvas.drawRect(
						new Rect(bookLine.getPaddingLeft(), topHeight - 1,
								bookLine.getPaddingLeft()
										+ progress.getWidth(), bottomHeight + 1),
						activity.themeManager.paints.clearPaint);

				// Half-width of the top edge: fineTuneStart.maxRange times 1000 as a share of the
				// total duration. For example, a 1000 px track, maxRange 60 and totalDuration
				// 600000 give 100 px. At position 300000, avgPixel is 500, so the top edge runs
				// from 400 to 600 before padding.
				int trapezeForward = (int) (contentWidth * (fineTuneStart.maxRange
						* 1000.0f / activity.getCurrentBook().currentBook.totalDuration));
				int avgPixel = (int) (contentWidth
						* ((float) activity.getCurrentBook().currentBook.position
						/ activity.getCurrentBook().currentBook.totalDuration));

				// Near the start or end, the top corners are clamped to 0 and contentWidth so that
				// they stay on the bar.
				int topLeft = Math.max(avgPixel - trapezeForward, 0)
						+ progress.getPaddingLeft() + bookLine.getPaddingLeft();
				int topRight = Math.min(avgPixel + trapezeForward,
						contentWidth)
						+ progress.getPaddingLeft()
						+ bookLine.getPaddingLeft();
				// The bottom edge spans the whole content width of the first fine-tune bar.
				int bottomLeft = fineTuneStartSeekBar.getPaddingLeft() + fineTuneStart.getPaddingLeft();
				int bottomRight = fineTuneStart.getPaddingLeft()
						+ progress.getWidth()
						- fineTuneStartSeekBar.getPaddingRight();

				Path trapeze = new Path();
				trapeze.moveTo(topLeft, topHeight);
				trapeze.lineTo(topRight, topHeight);
				trapeze.lineTo(bottomRight, bottomHeight);
				trapeze.lineTo(bottomLeft, bottomHeight);
				trapeze.lineTo(topLeft, topHeight);

				// The fill blends the progress bar style into the fine-tune style over the
				// trapeze's height.
				canvas.drawPath(
						trapeze,
						activity.themeManager.styler.createGradientPaint(
								SeekBarDrawables.BarStyle.BOOKLINE, SeekBarDrawables.BarStyle.FINETUNE60,
								topHeight, bottomHeight));

				// draw line boundaries
				Paint linePaint = new Paint();
				linePaint.setColor(activity.themeManager.colors.tuneBarHighColor);
				linePaint.setStyle(Paint.Style.STROKE);
				// A stroke width of 0 draws hairline edges.
				linePaint.setStrokeWidth(0f);

				canvas.drawLine(topLeft, topHeight, bottomLeft, bottomHeight, linePaint);
				canvas.drawLine(topRight, topHeight, bottomRight, bottomHeight, linePaint);
			}

			// This trapeze is redrawn only when the second fine-tune bar has changed.
			if (fineTuneEnd.changed) {
				// draw the trapeze between the two fine tune bars
				int topHeight = fineTuneStartLocation[1]
						+ (fineTuneStart.getHeight() + fineTuneStartSeekBar.getPaddingTop())
						/ 2
						- rootLocation[1]
						+ (int) (activity.themeManager.styler.trapezeTopPaddingDp * density);
				int bottomHeight = fineTuneEndLocation[1]
						+ (fineTuneEnd.getHeight() + fineTuneEndSeekBar.getPaddingTop()) / 2
						- rootLocation[1]
						- (int) (activity.themeManager.styler.trapezeBottomPaddingDp * density);

				canvas.drawRect(
						new Rect(bookLine.getPaddingLeft(), topHeight - 1,
								bookLine.getPaddingLeft()
										+ progress.getWidth(), bottomHeight + 1),
						activity.themeManager.paints.clearPaint);

				// Half-width of the top edge: the ratio of the two fine-tune ranges times the
				// track width, rounded. For example, 6 over 60 on 1000 px gives 100, so the top
				// edge spans 200 px around the centre.
				int avgPixel = (int) (fineTuneEnd.maxRange * contentWidth * 1.0f / fineTuneStart.maxRange + 0.5f);

				int topLeft = contentWidth
						/ 2
						+ progress.getPaddingLeft()
						+ bookLine.getPaddingLeft()
						- avgPixel;
				// Both top corners are clamped to the content edges of the first fine-tune bar.
				topLeft = Math.max(topLeft, fineTuneStartSeekBar.getPaddingLeft() + fineTuneStart.getPaddingLeft());
				int topRight = contentWidth / 2
						+ progress.getPaddingLeft()
						+ bookLine.getPaddingLeft() + avgPixel;
				topRight = Math
						.min(topRight,
								fineTuneStart.getPaddingLeft()
										+ progress.getWidth()
										- fineTuneStartSeekBar.getPaddingRight());
				int bottomLeft = fineTuneEndSeekBar.getPaddingLeft() + fineTuneEnd.getPaddingLeft();
				int bottomRight = fineTuneEnd.getPaddingLeft()
						+ progress.getWidth() - fineTuneEndSeekBar.getPaddingRight();

				Path trapeze = new Path();
				trapeze.moveTo(topLeft, topHeight);
				trapeze.lineTo(topRight, topHeight);
				trapeze.lineTo(bottomRight, bottomHeight);
				trapeze.lineTo(bottomLeft, bottomHeight);
				trapeze.lineTo(topLeft, topHeight);

				canvas.drawPath(
						trapeze,
						activity.themeManager.styler.createGradientPaint(
								SeekBarDrawables.BarStyle.FINETUNE60, SeekBarDrawables.BarStyle.FINETUNE06,
								topHeight, bottomHeight));

				// draw line separator
				Paint linePaint = new Paint();
				linePaint.setColor(activity.themeManager.colors.tuneBarLowColor);
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeWidth(0f);

				canvas.drawLine(topLeft, topHeight, bottomLeft, bottomHeight, linePaint);
				canvas.drawLine(topRight, topHeight, bottomRight, bottomHeight, linePaint);
			}

			// After the new image is installed, the changed flags are cleared so that later
			// refreshes skip drawing until a bar changes again.
			backgroundView.setImageBitmap(bit);
			backgroundView.invalidate();
			
			bookLine.changed = false;
			fineTuneStart.changed = false;
			fineTuneEnd.changed = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The timer item is removed before inflating, so only one timer item is present, chosen by
		// whether the sleep timer is running.
		menu.removeItem(R.id.timer);
		activity.getMenuInflater().inflate(
				PipelineThread.getInstance().getSleepTimer().isRunning() ? R.menu.timer_on
						: R.menu.timer, menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onPrepareOptionsMenu(menu);

		// Same swap as in onPrepareOptionsMenu, so the item is right when the menu is first built.
		menu.removeItem(R.id.timer);
		inflater.inflate(PipelineThread.getInstance().getSleepTimer()
				.isRunning() ? R.menu.timer_on : R.menu.timer, menu);
	}
}
