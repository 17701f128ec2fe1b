/*
 * Holds density-scaled sizes, resource colours, preconfigured Paints and, optionally, generated
 * bitmaps for drawing the reader's UI. It also builds two views: an action bar title and a tinted,
 * tiled cover background. The constructor reads display metrics and then builds Sizes, Colors and
 * Paints in that order, because the inner classes are non-static and Paints reads both colors and
 * sizes. CoverBitmaps and SeekBarDrawables are built only when createBitmaps is true, and
 * otherwise bitmaps and styler stay null. Everything is computed once, so later density or
 * resource changes need a new instance.
 */
package com.beltabex.bookplayer.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ReaderDrawables {

  /**
   * Order matters here. density must be set before Sizes, and colors and sizes must be assigned
   * before Paints is constructed, or Paints would dereference null fields.
   */
  public ReaderDrawables(Context context, boolean createBitmaps) {
    this.context = context;
    resources = context.getResources();
    density = resources.getDisplayMetrics().density;
    densityDpi = resources.getDisplayMetrics().densityDpi;
    screenWidth = resources.getDisplayMetrics().widthPixels;
    screenHeight = resources.getDisplayMetrics().heightPixels;
    sizes = new Sizes();
    colors = new Colors();
    paints = new Paints();
    if (createBitmaps) {
      // CoverBitmaps draws with paints, and SeekBarDrawables receives this after bitmaps is
      // already set.
      bitmaps = new CoverBitmaps();
      styler = new SeekBarDrawables(this);
    }
  }

  Context context;
  public float density;
  public int densityDpi;
  public Resources resources;
  public int screenWidth;
  public int screenHeight;
  public Sizes sizes;
  public Colors colors;
  public Paints paints;
  public CoverBitmaps bitmaps;
  public SeekBarDrawables styler;

  /**
   * Inflated without a parent, so the caller decides the layout parameters. Without a current
   * book, the cover ImageView keeps whatever the layout gives it and only the texts change to the
   * app name and vendor.
   */
  public View createActionBarTitle(Library library) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup layout = (ViewGroup) inflater.inflate(
        R.layout.action_bar_title, null, false);
    if (library.currentBook != null) {
      ((TextView) layout.findViewById(R.id.ab_book_title))
          .setText(library.currentBook.title);
      ((TextView) layout.findViewById(R.id.ab_book_author))
          .setText(library.currentBook.author);
      ((ImageView) layout.findViewById(R.id.ab_book_cover))
          .setImageBitmap(library.currentBook.getCover());
    } else {
      ((TextView) layout.findViewById(R.id.ab_book_title))
          .setText(R.string.app_name);
      ((TextView) layout.findViewById(R.id.ab_book_author))
          .setText(R.string.app_vendor);
    }
    return layout;
  }

  /**
   * Returns null when no book is current, so callers must handle a missing drawable.
   */
  public Drawable createCoverDrawable(Library library) {
    BitmapDrawable drawable = null;
    if (library.currentBook != null) {
      Bitmap sourceBitmap = library.currentBook.getCover();

      // Copies the cover into a mutable ARGB bitmap and tints it by filling it with the thickGlass
      // colour over the image. This needs getCover() to return a bitmap whenever library.currentBook is set.
      Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
          sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      // Giving the bitmap the screen density keeps BitmapDrawable from rescaling it as if it had
      // the default density.
      bitmap.setDensity(densityDpi);

      Canvas canvas = new Canvas();
      canvas.setBitmap(bitmap);
      canvas.drawBitmap(sourceBitmap, 0, 0, null);
      canvas.drawColor(resources.getColor(R.color.thickGlass));

      drawable = new BitmapDrawable(resources, bitmap);
      // REPEAT tiles the tinted cover when the drawable's bounds are larger than the bitmap.
      drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
    return drawable;
  }

  /**
   * Resolves every colour once from resources. Title and subtitle colours reuse the platform's
   * primary and secondary light text colours. The three embossColors line up by index with
   * embossPaints and bookmarkBitmaps.
   */
  public class Colors {
    int[] embossColors = new int[3];
    int bookmarkColor;
    int bookmarkLineColor;
    int watermarkColor;
    int watermarkLineColor;
    int galleryBorderColor;
    int chapterLineColor;
    int primaryTextColor;
    int secondaryTextColor;
    public int titleTextColor;
    public int subtitleTextColor;
    public int currentBookTitleColor;
    public int currentBookAuthorColor;
    public int progressBackgroundColor;
    public int progressCurrentColor;
    public int progressDoneColor;
    int bookLineColor;
    public int tuneBarHighColor;
    public int tuneBarLowColor;
    int disabledThumbColor;

    public Colors() {
      bookmarkColor = resources.getColor(R.color.bookmark);
      bookmarkLineColor = resources.getColor(R.color.bookmark_line);
      watermarkColor = resources.getColor(R.color.watermark);
      watermarkLineColor = resources.getColor(R.color.watermark_line);
      galleryBorderColor = resources.getColor(R.color.gallery_current_border);
      chapterLineColor = resources.getColor(R.color.chapter_line);
      primaryTextColor = resources.getColor(android.R.color.primary_text_light);
      secondaryTextColor = resources
          .getColor(android.R.color.secondary_text_light);
      titleTextColor = resources.getColor(android.R.color.primary_text_light);
      subtitleTextColor = resources
          .getColor(android.R.color.secondary_text_light);
      currentBookTitleColor = resources.getColor(R.color.current_book_title);
      currentBookAuthorColor = resources.getColor(R.color.current_book_author);
      progressBackgroundColor = resources
          .getColor(R.color.library_book_progress_backgr);
      progressCurrentColor = resources
          .getColor(R.color.library_book_progress_current);
      progressDoneColor = resources.getColor(R.color.library_book_progress_done);
      bookLineColor = resources.getColor(R.color.bookline);
      tuneBarHighColor = resources.getColor(R.color.tunebar60);
      tuneBarLowColor = resources.getColor(R.color.tunebar06);
      disabledThumbColor = resources.getColor(R.color.disabledThumbBck);
      embossColors[0] = resources.getColor(R.color.bookmark_emb0);
      embossColors[1] = resources.getColor(R.color.bookmark_emb1);
      embossColors[2] = resources.getColor(R.color.bookmark_emb2);
    }
  }

  public class Sizes {
    public float titleTextSize;
    public float authorTextSize;
    public float coverWidth;
    public float coverOffsetX;
    public float coverMargin;
    public int titleTextPx;
    public int authorTextPx;
    public int coverWidthPx;
    public float progressTextSize;
    float strokeWidth;
    public float shadowRadius;
    public float coverMaxHeight;
    public int bookmarkWidth;
    public int bookmarkHeight;
    public int bookmarkNotch;
    public int barPaddingLeft;
    public int barPaddingRight;
    public int barPaddingTop;
    public int textMarginLeft;
    public int textMarginRight;
    public int chapterTickHeight;
    public int scaleTickHeight;
    public int bandHeight;
    public int centerShift;
    public int markerOffset;
    public int topMargin;
    public int icon;
    public int margin;
    public int stroke;

    /**
     * Float sizes are dp values times density. Int sizes are rounded by adding 0.5 and truncating;
     * at density 1.5, for example, bookmarkWidth is 33 × 1.5 = 49.5, plus 0.5 gives 50, and
     * titleTextPx is 21.
     */
    public Sizes() {
      titleTextSize = 14 * density;
      authorTextSize = 14 * density;
      coverWidth = 20 * density;
      // Multiplying by density keeps the dp form even though the result is always 0.
      coverOffsetX = 0 * density;
      coverMargin = 21 * density;
      coverMaxHeight = 48 * density;
      titleTextPx = (int) (titleTextSize + 0.5f);
      authorTextPx = (int) (authorTextSize + 0.5f);
      coverWidthPx = (int) (coverWidth + 0.5f);
      progressTextSize = 14 * density;
      strokeWidth = 3 * density;
      shadowRadius = 4 * density;
      bookmarkWidth = (int) (33 * density + 0.5f);
      bookmarkHeight = (int) (12 * density + 0.5f);
      bookmarkNotch = (int) (9 * density + 0.5f);
      barPaddingLeft = (int) (16 * density + 0.5f);
      barPaddingRight = (int) (16 * density + 0.5f);
      barPaddingTop = (int) (4 * density + 0.5f);
      textMarginLeft = (int) (16 * density + 0.5f);
      textMarginRight = (int) (16 * density + 0.5f);
      chapterTickHeight = (int) (10 * density + 0.5f);
      scaleTickHeight = (int) (6 * density + 0.5f);
      bandHeight = (int) (36 * density + 0.5f);
      centerShift = (int) (4 * density + 0.5f);
      markerOffset = (int) (14 * density + 0.5f);
      topMargin = (int) (2 * density + 0.5f);
      icon = (int) (32 * density + 0.5f);
      margin = (int) (8 * density + 0.5f);
      stroke = (int) (3 * density + 0.5f);
    }
  }

  public class Paints {
    Paint[] embossPaints;
    Paint bookmarkPaint;
    public Paint bookmarkStroke;
    Paint watermarkStroke;
    public Paint watermarkLinePaint;
    public Paint chapterLinePaint;
    public Paint galleryBorderPaint;
    public Paint progressBackgroundPaint;
    public Paint progressCurrentPaint;
    public Paint progressDonePaint;
    public Paint tuneBarHighPaint;
    public Paint tuneBarLowPaint;
    public Paint clearPaint;

    /**
     * Needs colors and sizes assigned first. Stroke widths mix float dp values, int-rounded dp
     * values and one raw pixel value.
     */
    public Paints() {
      embossPaints = new Paint[3];
      bookmarkPaint = new Paint();
      bookmarkPaint.setColor(colors.bookmarkColor);
      bookmarkPaint.setStyle(Paint.Style.FILL);
      bookmarkPaint.setAntiAlias(true);
      // Emboss light comes from direction (1, 1, 3) with 0.4 ambient light and specular 5, blurred
      // over 2 dp.
      bookmarkPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 3 },
          0.4f, 5, 2 * density));
      // One fill paint per emboss colour; the bookmark bitmaps use them to colour their notches.
      for (int i = 0; i < embossPaints.length; i++) {
        embossPaints[i] = new Paint();
        embossPaints[i].setColor(colors.embossColors[i]);
        embossPaints[i].setStyle(Paint.Style.FILL);
        embossPaints[i].setAntiAlias(true);
      }

      bookmarkStroke = new Paint();
      bookmarkStroke.setColor(colors.bookmarkLineColor);
      bookmarkStroke.setStyle(Paint.Style.STROKE);
      bookmarkStroke.setStrokeWidth(1 * density);
      watermarkStroke = new Paint();
      watermarkStroke.setColor(colors.watermarkColor);
      watermarkStroke.setStyle(Paint.Style.STROKE);
      watermarkStroke.setStrokeWidth((int) (3 * density + 0.5f));
      watermarkStroke.setAntiAlias(true);
      watermarkLinePaint = new Paint();
      watermarkLinePaint.setColor(colors.watermarkColor);
      watermarkLinePaint.setStyle(Paint.Style.STROKE);
      watermarkLinePaint.setStrokeWidth(1 * density);
      chapterLinePaint = new Paint();
      chapterLinePaint.setColor(colors.chapterLineColor);
      // Set in raw pixels, so this line stays 3 px at any density, unlike the other strokes.
      chapterLinePaint.setStrokeWidth(3);
      galleryBorderPaint = new Paint();
      galleryBorderPaint.setColor(colors.galleryBorderColor);
      galleryBorderPaint.setStyle(Paint.Style.STROKE);
      galleryBorderPaint.setStrokeWidth((int) (4 * density + 0.5f));
      galleryBorderPaint.setAntiAlias(true);
      progressBackgroundPaint = new Paint();
      progressBackgroundPaint.setColor(colors.progressBackgroundColor);
      progressBackgroundPaint.setStyle(Paint.Style.FILL);
      progressCurrentPaint = new Paint();
      progressCurrentPaint.setColor(colors.progressCurrentColor);
      progressCurrentPaint.setStyle(Paint.Style.FILL);
      progressDonePaint = new Paint();
      progressDonePaint.setColor(colors.progressDoneColor);
      progressDonePaint.setStyle(Paint.Style.FILL);
      tuneBarHighPaint = new Paint();
      tuneBarHighPaint.setColor(colors.tuneBarHighColor);
      tuneBarHighPaint.setStyle(Paint.Style.STROKE);
      tuneBarHighPaint.setStrokeWidth(sizes.strokeWidth);
      tuneBarHighPaint.setAntiAlias(true);
      tuneBarLowPaint = new Paint();
      tuneBarLowPaint.setColor(colors.tuneBarLowColor);
      tuneBarLowPaint.setStyle(Paint.Style.STROKE);
      tuneBarLowPaint.setStrokeWidth(sizes.strokeWidth);
      tuneBarLowPaint.setAntiAlias(true);
      clearPaint = new Paint();
      // CLEAR mode erases whatever it draws over to transparent, so this paint is for punching
      // holes.
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
  }

  public class CoverBitmaps {
    Bitmap[] bookmarkBitmaps;
    Bitmap ribbonTail;
    private Bitmap ribbonRotated;
    private Bitmap ribbonMirrored;
    private int leftOffset;
    int ribbonCenterY;
    private int rightOffset;
    int notchX, notchY;

    // @formatter:off
    Integer[] coverResourceIds = { R.drawable.book_cover_0, R.drawable.book_cover_1,
        R.drawable.book_cover_2, R.drawable.book_cover_3,
        R.drawable.book_cover_4, R.drawable.book_cover_5 };

    /**
     * Both helpers draw with paints, so Paints must already exist when the enclosing constructor
     * builds this.
     */
    public CoverBitmaps() {
      bookmarkBitmaps = new Bitmap[3];
      drawBookmarks();
      createRibbons();
    }
    // @formatter:on

    private void drawBookmarks() {
      // All shape measures are dp values rounded to whole pixels at the current density.
      int height = (int) (30 * density + 0.5f);
      int width = (int) (16 * density + 0.5f);
      int notchHeight = (int) (10 * density + 0.5f);
      int notchWidth = (int) (4 * density + 0.5f);
      // an odd width keeps the bookmark shape symmetrical
      width = width + 1 - width % 2;

      // Before the loop, the width is forced odd: at density 2 a width of 32 becomes 33, and at
      // density 1.5 a width of 24 becomes 25. An odd width stays unchanged. The three bitmaps
      // share one outline and differ only in the notch colour, embossPaints[i].
      for (int i = 0; i < 3; i++) {
        bookmarkBitmaps[i] = Bitmap.createBitmap(width, height,
            Bitmap.Config.ARGB_8888);
        bookmarkBitmaps[i].setDensity(densityDpi);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bookmarkBitmaps[i]);

        // The outline is inset by 2 dp from the bitmap edges so the emboss blur is not clipped.
        int offsetY = (int) (2 * density + 0.5f);
        Path path = new Path();
        // A pentagon: a top edge, two straight sides, and a point at the bottom centre at ((width
        // - 1) / 2, height - (width - 1) / 2), which gives the ribbon-cut end.
        path.moveTo(offsetY - 1, offsetY);
        path.lineTo(width - offsetY, offsetY - 1);
        path.lineTo(width - offsetY, height - offsetY - 1);
        path.lineTo((width - 1) / 2, height - (width - 1) / 2);
        path.lineTo(offsetY - 1, height - offsetY);
        path.close();
        canvas.drawPath(path, paints.bookmarkPaint);
        path.reset();
        // A notch rectangle centred horizontally, notchWidth wide and notchHeight tall from the
        // top inset, drawn over the body in the emboss colour.
        path.moveTo((width - notchWidth) / 2, offsetY);
        path.lineTo((width + notchWidth) / 2 - 1, offsetY - 1);
        path.lineTo((width + notchWidth) / 2 - 1, offsetY + notchHeight);
        path.lineTo((width - notchWidth) / 2, offsetY + notchHeight);
        path.close();
        canvas.drawPath(path, paints.embossPaints[i]);
      }
    }

    /**
     * Draws an open chevron stroke whose tip sits at (width - 4, height / 2). notchX and notchY
     * record the right edge at that mid-height.
     */
    private void createRibbons() {
      int height = (int) (16 * density + 0.5f);
      int width = (int) (8 * density + 0.5f);
      ribbonTail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      ribbonTail.setDensity(densityDpi);
      Canvas canvas = new Canvas();
      canvas.setBitmap(ribbonTail);
      Path path = new Path();
      path.moveTo(0, 0);
      path.lineTo(width - 4, height / 2);
      path.lineTo(0, height - 1);
      canvas.drawPath(path, paints.watermarkStroke);
      notchX = width - 1;
      notchY = height / 2;

      // Rotating 180° makes the tip point left. Mirroring that horizontally points it right again,
      // and getRibbon returns these two.
      Matrix rotateMatrix = new Matrix();
      rotateMatrix.postRotate(180);
      ribbonRotated = Bitmap.createBitmap(ribbonTail, 0, 0, width, height,
          rotateMatrix, true);
      leftOffset = 1;
      ribbonCenterY = height / 2;

      Matrix flipMatrix = new Matrix();
      flipMatrix.preScale(-1, 1);
      ribbonMirrored = Bitmap.createBitmap(ribbonRotated, 0, 0, width, height,
          flipMatrix, true);
      // A negative width, so drawing at x plus this offset puts the right-hand ribbon's right edge
      // at x. The left one is shifted by 1.
      rightOffset = -ribbonMirrored.getWidth();
      ribbonCenterY = height / 2;
    }

    /**
     * Shuffles the six stock cover ids and keeps three. Sorting that sublist means the result is
     * in resource-id order, not shuffled order. Each call decodes fresh bitmaps.
     */
    public Bitmap[] pickRandomCovers() {
      // coverResourceIds is Integer[] rather than int[], so Arrays.asList yields a List<Integer>
      // that can be shuffled.
      List<Integer> shuffled = new ArrayList<Integer>(
          Arrays.asList(coverResourceIds));
      Collections.shuffle(shuffled, new Random());
      List<Integer> list = shuffled.subList(0, 3);
      Collections.sort(list);
      Bitmap[] bitmaps = new Bitmap[list.size()];
      for (int i = 0; i < list.size(); i++) {
        bitmaps[i] = BitmapFactory.decodeResource(resources, list.get(i));
      }
      return bitmaps;
    }

    /**
     * Valid indexes are 0 to 2, matching the three bookmark bitmaps; others throw
     * ArrayIndexOutOfBoundsException.
     */
    public Bitmap getBookmark(int index) {
      return bookmarkBitmaps[index];
    }

    public Bitmap getRibbon(boolean left) {
      return left ? ribbonRotated : ribbonMirrored;
    }

    public int getRibbonOffset(boolean left) {
      return left ? leftOffset : rightOffset;
    }

    public int getRibbonCenterY() {
      return ribbonCenterY;
    }

    public Bitmap getRibbonBitmap() {
      return ribbonTail;
    }

    public int getNotchX() {
      return notchX;
    }

    public int getNotchY() {
      return notchY;
    }
  }

  // Scales the alpha channel of a colour by factor, capped at 255.
  public static int withAlpha(int rgb, float factor) {
    // The alpha is rounded and capped only at the top. A negative factor gives a negative alpha, and
    // shifting that corrupts the upper bits. For example alpha 0x80 with factor 1.5 gives 192.
    int alpha = (int) ((rgb >>> 24) * factor + 0.5f);
    if (alpha > 255) {
      alpha = 255;
    }
    // & binds tighter than |, so this keeps the RGB bits, clears the old alpha byte, and ORs the
    // new alpha into bits 24–31. For example, 0x80112233 with factor 1.5 becomes 0xC0112233.
    return rgb & ~0xff000000 | alpha << 24;
  }

}
