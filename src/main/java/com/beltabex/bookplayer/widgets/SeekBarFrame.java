/*
 * Base frame shared by BookLine and FineTuneBar. It holds the activity reference and the current
 * SeekBar, and builds one themed progress drawable, cached, from the activity's theme styler.
 */
package com.beltabex.bookplayer.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;

public class SeekBarFrame extends FrameLayout {
    protected BookPlayerActivity activity;
    public SeekBar seekBar;
    private Drawable cachedDrawable;

    public SeekBarFrame(Context context) {
        super(context);
    }

    public SeekBarFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The drawable is built once, from the first call's style and from the given bar's current
     * progress drawable bounds. It is then returned for every later call, whatever barStyle or
     * view is passed; activity must already be set.
     */
    protected Drawable themedProgressDrawable(SeekBarDrawables.BarStyle barStyle, SeekBar view) {
        if (cachedDrawable == null) {
            SeekBarDrawables styler = activity.themeManager.styler;
            Rect bounds = view.getProgressDrawable().getBounds();
            cachedDrawable = styler.createProgressDrawable(barStyle, bounds.width(), bounds.height());
        }
        return cachedDrawable;
    }
}
