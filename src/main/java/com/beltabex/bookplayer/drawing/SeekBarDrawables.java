/*
 * Builds the bitmaps, drawables and paints that skin seek bars in three styles: a layered progress
 * drawable made of striped track bitmaps, a circular thumb that changes with view state, a solid
 * color strip, and fill or gradient paints whose alpha is parsed from string resources. Every size
 * is a dp resource value multiplied by the theme's density. The constructor renders a thumb
 * drawable for each BarStyle and a fill paint for the two fine-tune styles, and stores them on the
 * enum constants. That makes them state shared by all instances, and the last SeekBarDrawables
 * built wins.
 */
package com.beltabex.bookplayer.drawing;

import static com.beltabex.bookplayer.drawing.ReaderDrawables.withAlpha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import com.beltabex.bookplayer.R;

public class SeekBarDrawables {

    /**
     * Trapeze paddings in dp, read once from integer resources in the constructor and not scaled
     * by density.
     */
    public int trapezeTopPaddingDp;
    public int trapezeBottomPaddingDp;

    /**
     * Each style pairs a color resource with a string resource (labelRes) whose text is parsed as
     * a float alpha. isBookline picks the bookline transparency strings in createProgressDrawable.
     */
    public static enum BarStyle {
        BOOKLINE(R.color.bookline, true, R.string.trapeze_bookline),

        FINETUNE60(R.color.tunebar60, false, R.string.trapeze_alpha_60),

        FINETUNE06(R.color.tunebar06, false, R.string.trapeze_alpha_06);

        private final int colorRes;

        private final boolean bookline;

        private final int labelRes;

        /**
         * Enum constants are single shared instances, so this drawable and the paint below are
         * global mutable state that SeekBarDrawables fills in. getDrawable returns null until one
         * has been constructed.
         */
        private Drawable drawable;

        private Paint paint;

        BarStyle(final int aColorRes, final boolean aBookline, final int aLabelRes) {
            this.colorRes = aColorRes;
            this.bookline = aBookline;
            this.labelRes = aLabelRes;
        }

        public int getColorRes() {
            return this.colorRes;
        }

        public Drawable getDrawable() {
            return this.drawable;
        }

        public boolean isBookline() {
            return this.bookline;
        }

        private void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        private void setPaint(Paint paint) {
            this.paint = paint;
        }
    }

    private final ReaderDrawables theme;

    /**
     * Thumb drawables and fill paints are rendered eagerly here, replacing whatever an earlier
     * instance stored on the BarStyle constants.
     */
    public SeekBarDrawables(ReaderDrawables aTheme) {
        this.theme = aTheme;
        initDrawables();
        initPaints();
        this.trapezeTopPaddingDp = this.theme.resources.getInteger(R.integer.trapeze_top_padding_dp);
        this.trapezeBottomPaddingDp = this.theme.resources.getInteger(R.integer.trapeze_bottom_padding_dp);
    }

    private Bitmap createThumbBitmap() {
        // Side length is rounded to the nearest pixel: for example, 24 dp at density 1.5 is 36.0,
        // plus 0.5 gives 36.5, which truncates to 36. Every thumb bitmap is square with this side,
        // and each thumb variant reads the size back through getHeight.
        final int thumbDim =
                (int) (this.theme.resources.getInteger(R.integer.thumb_size_dp) * this.theme.density + 0.5);
        return Bitmap.createBitmap(thumbDim, thumbDim, Bitmap.Config.ARGB_8888);
    }

    public Drawable createProgressDrawable(final BarStyle aStyle, final int aWidth, final int aHeight) {
        // The three layer colors are the style color at track alpha, at secondary alpha, and as
        // given. Their order must match the background, secondaryProgress and progress layer order
        // in createLayeredDrawable. A transparency string that is not a float makes parseFloat
        // throw NumberFormatException.
        final int color = this.theme.resources.getColor(aStyle.getColorRes());
        final float trackTransparency = Float.parseFloat(
                this.theme.resources.getString(aStyle.isBookline() ? R.string.progress_bookline_track_transparency
                        : R.string.progress_finebar_track_transparency));
        final float secondaryTransparency = Float.parseFloat(
                this.theme.resources.getString(aStyle.isBookline() ? R.string.progress_bookline_secondary_transparency
                        : R.string.progress_finebar_secondary_transparency));
        return createLayeredDrawable(new int[] {
                withAlpha(color, trackTransparency), withAlpha(color, secondaryTransparency), color
        }, aWidth, aHeight);
    }

    private Bitmap createTrackBitmap(final int aColor, final int aWidth, final int aHeight) {
        final Bitmap bitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // The track is a centered solid band with a half-alpha shadow stripe of shadowHeight
        // directly above and below it. Example: aHeight 30, centerHeight 4 and shadowHeight 1 give
        // centerTop 13 and a band rect from 13 to 17. The top shadow runs 12 to 13, and after an
        // offset of 4+1 the bottom shadow runs 17 to 18.
        final int centerHeight =
                (int) (this.theme.resources.getInteger(R.integer.progress_center_height_dp) * this.theme.density + 0.5f);
        final int shadowHeight = (int) (Float.parseFloat(this.theme.resources.getString(R.string.progress_shadow_height_dp))
                * this.theme.density + 0.5f);
        final int centerTop = (aHeight - centerHeight) / 2;
        // If the band plus its shadows is taller than aHeight, shadowTop goes negative and the
        // bitmap edges clip the stripes.
        final int shadowTop = centerTop - shadowHeight;
        final Paint centerPaint = new Paint();
        centerPaint.setColor(aColor);
        centerPaint.setStyle(Paint.Style.FILL);
        final Rect centerRect = new Rect(0, centerTop, aWidth, centerTop + centerHeight);
        canvas.drawRect(centerRect, centerPaint);
        final int shadowColor = withAlpha(aColor, 0.5f);
        final Paint shadowPaint = new Paint();
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        final Rect topShadowRect = new Rect(0, shadowTop, aWidth, shadowTop + shadowHeight);
        canvas.drawRect(topShadowRect, shadowPaint);
        // bottomShadowRect is the same Rect object, not a copy. offset moves it down by
        // centerHeight + shadowHeight so it starts where the band ends, so topShadowRect no longer
        // holds the top stripe afterwards.
        final Rect bottomShadowRect = topShadowRect;
        bottomShadowRect.offset(0, centerHeight + shadowHeight);
        canvas.drawRect(bottomShadowRect, shadowPaint);
        return bitmap;
    }

    /**
     * The progress layers are drawn from 3-pixel-wide bitmaps, and BitmapDrawable's default fill
     * gravity stretches them to the layer bounds, so only their vertical profile matters. Each
     * ClipDrawable reveals its bitmap from the left in proportion to its level, which ProgressBar
     * sets through the ids assigned below. aColors needs at least three entries.
     */
    private LayerDrawable createLayeredDrawable(final int[] aColors, final int aWidth, final int aHeight) {
        final Drawable trackBackgroundDrawable = new BitmapDrawable(this.theme.resources,
                createTrackBitmap(aColors[0], aWidth, aHeight));
        final Bitmap secondaryTrackBitmap = createTrackBitmap(aColors[1], 3, aHeight);
        final Drawable secondaryProgressDrawable =
                new ClipDrawable(new BitmapDrawable(this.theme.resources, secondaryTrackBitmap), Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
        final Bitmap progressTrackBitmap = createTrackBitmap(aColors[2], 3, aHeight);
        final Drawable progressDrawable =
                new ClipDrawable(new BitmapDrawable(this.theme.resources, progressTrackBitmap), Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
        final Drawable[] progressDrawables =
                new Drawable[] {
                        trackBackgroundDrawable, secondaryProgressDrawable, progressDrawable
                };
        final LayerDrawable layerDrawable = new LayerDrawable(progressDrawables);
        // ProgressBar looks up these layer ids to set the level of the secondary and primary
        // progress clips separately.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Disabled thumb: a disc in the disabled color with a smaller disc of the style color on top,
     * both centered in the square bitmap. Radii are unrounded floats; for example, a 12 dp
     * diameter at density 1.5 gives a 9.0 px radius. Diameters larger than the bitmap side are
     * clipped.
     */
    private Bitmap createDisabledThumbBitmap(final int aColor, final int aDisabledColor) {
        final Bitmap bitmap = createThumbBitmap();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final int thumbDim = bitmap.getHeight();
        final float outerRadius =
                this.theme.resources.getInteger(R.integer.thumb_disabled_diameter_dp) * this.theme.density / 2;
        final float centerRadius =
                this.theme.resources.getInteger(R.integer.thumb_disabled_center_diameter_dp) * this.theme.density / 2;
        final Paint outerPaint = new Paint();
        outerPaint.setColor(aDisabledColor);
        outerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, outerRadius, outerPaint);
        final Paint centerPaint = new Paint();
        centerPaint.setColor(aColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, centerRadius, centerPaint);
        return bitmap;
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so order sets priority:
     * disabled beats pressed, and pressed beats selected. The empty set is the catch-all and must
     * stay last. Each state gets its own freshly rendered bitmap.
     */
    private Drawable createThumbDrawable(final BarStyle aStyle) {
        final int color = this.theme.resources.getColor(aStyle.getColorRes());
        final int disabledColor = this.theme.resources.getColor(R.color.disabledThumbBck);
        final StateListDrawable drawable = new StateListDrawable();
        // A negated attribute matches when that state is absent, that is, when the view is
        // disabled.
        drawable.addState(new int[] {
                -android.R.attr.state_enabled
        }, new BitmapDrawable(this.theme.resources, createDisabledThumbBitmap(color, disabledColor)));
        drawable.addState(new int[] {
                android.R.attr.state_pressed
        }, new BitmapDrawable(this.theme.resources, createPressedThumbBitmap(color)));
        drawable.addState(new int[] {
                android.R.attr.state_selected
        }, new BitmapDrawable(this.theme.resources, createFocusedThumbBitmap(color)));
        drawable.addState(new int[] {}, new BitmapDrawable(this.theme.resources, createNormalThumbBitmap(color)));
        return drawable;
    }

    /**
     * Selected thumb: a 30% alpha halo disc under a solid center, sized by the focused diameter
     * resources.
     */
    private Bitmap createFocusedThumbBitmap(final int aColor) {
        final Bitmap bitmap = createThumbBitmap();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final int thumbDim = bitmap.getHeight();
        final float outerRadius =
                this.theme.resources.getInteger(R.integer.thumb_focused_diameter_dp) * this.theme.density / 2;
        final float centerRadius =
                this.theme.resources.getInteger(R.integer.thumb_focused_center_diameter_dp) * this.theme.density / 2;
        final Paint outerPaint = new Paint();
        outerPaint.setColor(withAlpha(aColor, 0.3f));
        outerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, outerRadius, outerPaint);
        final Paint centerPaint = new Paint();
        centerPaint.setColor(aColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, centerRadius, centerPaint);
        return bitmap;
    }

    /**
     * Default thumb, drawn like the selected one but with a 60% alpha halo and the normal
     * diameters.
     */
    private Bitmap createNormalThumbBitmap(final int aColor) {
        final Bitmap bitmap = createThumbBitmap();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final int thumbDim = bitmap.getHeight();
        final float outerRadius =
                this.theme.resources.getInteger(R.integer.thumb_normal_diameter_dp) * this.theme.density / 2;
        final float centerRadius =
                this.theme.resources.getInteger(R.integer.thumb_normal_center_diameter_dp) * this.theme.density / 2;
        final Paint outerPaint = new Paint();
        outerPaint.setColor(withAlpha(aColor, 0.6f));
        outerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, outerRadius, outerPaint);
        final Paint centerPaint = new Paint();
        centerPaint.setColor(aColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, centerRadius, centerPaint);
        return bitmap;
    }

    /**
     * Pressed thumb: 40% alpha disc, solid center, and a solid ring stroked on the outer radius.
     * Half the stroke falls outside outerRadius, so the outer diameter plus the thickness must fit in
     * the thumb bitmap.
     */
    private Bitmap createPressedThumbBitmap(final int aColor) {
        final Bitmap bitmap = createThumbBitmap();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final int thumbDim = bitmap.getHeight();
        final float outerRadius =
                this.theme.resources.getInteger(R.integer.thumb_pressed_diameter_dp) * this.theme.density / 2;
        final float centerRadius =
                this.theme.resources.getInteger(R.integer.thumb_pressed_center_diameter_dp) * this.theme.density / 2;
        final Paint outerPaint = new Paint();
        outerPaint.setColor(withAlpha(aColor, 0.4f));
        outerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, outerRadius, outerPaint);
        final Paint centerPaint = new Paint();
        centerPaint.setColor(aColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, centerRadius, centerPaint);
        final Paint ringPaint = new Paint();
        ringPaint.setColor(aColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        final float strokeWidth =
                this.theme.resources.getInteger(R.integer.thumb_pressed_line_thickness_dp) * this.theme.density;
        ringPaint.setStrokeWidth(strokeWidth);
        // Drawn last so the ring lies over the halo's edge. It uses the halo's radius, so it
        // outlines that disc exactly.
        canvas.drawCircle(thumbDim / 2f, thumbDim / 2f, outerRadius, ringPaint);
        return bitmap;
    }

    /**
     * Solid strip of the style's color, aWidth pixels wide and 3 dp tall rounded to whole pixels
     * (density 2.0 gives 6.5, truncated to 6). aWidth must be positive or createBitmap throws.
     */
    public Bitmap createColorBitmap(final BarStyle aStyle, final int aWidth) {
        final Bitmap bitmap =
                Bitmap.createBitmap(aWidth, (int) (3 * this.theme.density + 0.5f), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final int color = this.theme.resources.getColor(aStyle.getColorRes());
        canvas.drawColor(color);
        return bitmap;
    }

    private Paint createFillPaint(final BarStyle aStyle) {
        final Paint paint = new Paint();

        // Only styles with an alpha string get a color; otherwise the paint stays a default Paint
        // with no color set.
        if (aStyle.labelRes != 0) {
            final int color = this.theme.resources.getColor(aStyle.colorRes);
            final float transparency = Float.parseFloat(this.theme.resources.getString(aStyle.labelRes));
            paint.setColor(withAlpha(color, transparency));
            paint.setStyle(Paint.Style.FILL);
        }
        return paint;
    }

    /**
     * Vertical gradient from y=aStartY to y=aEndY between the two styles' colors at their labelRes
     * alphas; MIRROR reflects it beyond those bounds instead of clamping.
     */
    public Paint createGradientPaint(final BarStyle aStartStyle, final BarStyle aEndStyle,
                                     final float aStartY, final float aEndY) {
        final Paint paint = new Paint();
        final int startColor = this.theme.resources.getColor(aStartStyle.colorRes);
        // Both styles need a labelRes string that parses as a float; getString on a missing
        // resource id throws Resources.NotFoundException.
        final float startTransparency = Float.parseFloat(this.theme.resources.getString(aStartStyle.labelRes));
        final int endColor = this.theme.resources.getColor(aEndStyle.colorRes);
        final float endTransparency = Float.parseFloat(this.theme.resources.getString(aEndStyle.labelRes));
        paint.setShader(new LinearGradient(0, aStartY, 0, aEndY, withAlpha(startColor, startTransparency), withAlpha(endColor,
                endTransparency), Shader.TileMode.MIRROR));
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Each call renders new thumbs and overwrites the drawables held by all three constants.
     */
    void initDrawables() {
        BarStyle.BOOKLINE.setDrawable(createThumbDrawable(BarStyle.BOOKLINE));
        BarStyle.FINETUNE06.setDrawable(createThumbDrawable(BarStyle.FINETUNE06));
        BarStyle.FINETUNE60.setDrawable(createThumbDrawable(BarStyle.FINETUNE60));
    }

    /**
     * BOOKLINE gets no fill paint, so its paint stays null.
     */
    private void initPaints() {
        BarStyle.FINETUNE06.setPaint(createFillPaint(BarStyle.FINETUNE06));
        BarStyle.FINETUNE60.setPaint(createFillPaint(BarStyle.FINETUNE60));
    }
}
