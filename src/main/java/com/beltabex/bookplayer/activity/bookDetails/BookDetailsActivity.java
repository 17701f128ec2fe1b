/*
 * Shows and edits one book's title, author, cover and track order, then saves or discards it.
 * onCreate loads the book from the database by the id in the intent, or rebuilds it from the saved
 * bundle through BookDetailsHelper. The helper then supplies the cover gallery. Tapping a
 * thumbnail or picking an image from the device changes selectedImage, and refreshGallery redraws
 * the strip with that image framed. Save or accept writes the edited fields and selected bitmap to
 * BookDatabase, while discard opens a confirmation dialog whose listener calls back into
 * discardBook or discardImportedBook.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.Book.SortOrder;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadUtils;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.drawing.SeekBarDrawables.BarStyle;
import com.beltabex.bookplayer.util.AppPreferences;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookDetailsActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Request code passed to startActivityForResult in onClick and matched again in
	 * onActivityResult.
	 */
	static int pickImageRequest = 2;
	
	// in dp-s, not px-s:
	public static int coverHeight = 210;
	/**
	 * Both sizes are in dp and are multiplied by resources.density when drawn, so the pixel size
	 * grows with screen density.
	 */
	static int thumbnailHeight = 72;
	static int frameWidth = 8;
	
	/**
	 * Values shown in the text fields: taken from the book on first creation, from the bundle on
	 * re-creation, and read back from the fields on save.
	 */
	String bookTitle,
		   bookAuthor;
	
	Book book;
	
	BookDetailsHelper detailsHelper; 
	
	public ReaderDrawables resources;
	
	/**
	 * Gallery state: the list order is the thumbnail order, and viewToImage maps each thumbnail
	 * view back to its image for click handling.
	 */
	private List<CoverImage> coverImages;
	private Map<View, CoverImage> viewToImage;
	/**
	 * Compared by reference in refreshGallery to decide which thumbnail gets the frame.
	 */
	private CoverImage selectedImage;
	/**
	 * True unless the book's track sort is TAG, so both NAME and SMART count as file-name order
	 * for the radio buttons.
	 */
	boolean sortByFileName;
	ImageButton addImageButton;
	
	@Override protected String getHelpAnchor () {
		return "BookDetails";
	}
	
	static class CoverImage {
		Bitmap bitmap;
		String path;
		long length;
		
		public CoverImage(Bitmap bitmap, String path, long length) {
			super();
			this.bitmap = bitmap;
			this.path = path;
			this.length = length;
		}
	}
	
 	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = AppPreferences.getInstance(this);
		
		// Must exist before loadCoverImages, because the helper reads activity.resources for
		// density and default covers.
		resources = new ReaderDrawables(this, true);
		
		detailsHelper = new BookDetailsHelper (this);
		
		if (savedInstanceState == null) {
			// Initialize activity fields based on database
			
			int bookId = getIntent().getIntExtra(BookDetailsHelper.bookIdKey, 0);
			// The id falls back to 0 if the intent has no extra.
			book = BookDatabase.getInstance(this).getBook(bookId);
			
			bookTitle = book.title;
			bookAuthor = book.author;
			sortByFileName = !book.getTrackSort().equals(SortOrder.TAG);
		}
		else {
			// Initialize activity fields based on savedInstanceState
			book = detailsHelper.restoreBook (savedInstanceState);
			// Fills bookTitle, bookAuthor and sortByFileName from the bundle in place of the
			// book's values.
			detailsHelper.restoreState (savedInstanceState);			
		}
		
		coverImages = detailsHelper.loadCoverImages(book);
		// The first entry is the stored cover if the book has one, otherwise the first readable
		// folder image, otherwise a default cover.
		selectedImage = coverImages.get(0);
		
		setContentView(R.layout.activity_book_details);
		
		ImageView bookDetailsTitleUnderline = (ImageView) findViewById(R.id.bookDetailsTitleUnderline);
		ImageView bookCoverTitleUnderline = (ImageView) findViewById(R.id.bookCoverTitleUnderline);
		ImageView orderByTitleUnderline = (ImageView) findViewById(R.id.orderByTitleUnderline);
		
		// Each underline bitmap spans the full screen width, and only its bar style differs.
		int underlineWidth = resources.screenWidth;
		
		bookDetailsTitleUnderline.setImageBitmap(resources.styler.createColorBitmap(BarStyle.BOOKLINE, underlineWidth));
		bookCoverTitleUnderline.setImageBitmap(resources.styler.createColorBitmap(BarStyle.FINETUNE60, underlineWidth));
		orderByTitleUnderline.setImageBitmap(resources.styler.createColorBitmap(BarStyle.FINETUNE06, underlineWidth));
		
		EditText titleField = (EditText) findViewById(R.id.title);
		EditText authorField = (EditText) findViewById(R.id.author);
		
		titleField.setText(bookTitle);
		authorField.setText(bookAuthor);
		
		addImageButton = (ImageButton)findViewById(R.id.addImageFromGallery);
		addImageButton.setOnClickListener(this);
		
		// Has to follow setContentView, since it looks up the gallery layout.
		refreshGallery();
		
		RadioButton orderFileNameField = (RadioButton) findViewById(R.id.orderFileName);
		RadioButton orderTagNumField = (RadioButton) findViewById(R.id.orderTagNum);
		
		orderFileNameField.setChecked(sortByFileName);
		orderTagNumField.setChecked(!sortByFileName);
		
		((RadioGroup)findViewById(R.id.fileOrder)).setOnCheckedChangeListener(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
 	
 	@Override public boolean onCreateOptionsMenu(Menu menu) {
 		super.onCreateOptionsMenu(menu);
 		
		// A book still in the preliminary state gets accept/cancel, and any other book gets
		// save/discard/cancel.
		if (book.status.equals(Book.STATE_PRELIMINARY)) // options for newly created book
			getMenuInflater().inflate(R.menu.accept_cancel, menu);
		else
			getMenuInflater().inflate(R.menu.save_discard_cancel, menu);
		
		return true;
	}
 	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Intent data = new Intent ();
		
		switch (item.getItemId()) {
			case R.id.cancel:
				setResult(RESULT_CANCELED, data);
				finish();
			break;
			case R.id.discard:
				// A stored source code marks an imported book, whose dialog also deletes its
				// folder and import records.
				if (BookDatabase.getInstance(this).getSourceCode(book.id) != null)
					new DiscardImportedBookDialog().show(getFragmentManager(), "deleteBook");
				else
					new DiscardBookDialog().show(getFragmentManager(), "deleteBook");
			break;
			case android.R.id.home:
				finish();
			break;
			case R.id.accept:
			case R.id.save:
				bookTitle = ((EditText) findViewById(R.id.title)).getText().toString();
				bookAuthor = ((EditText) findViewById(R.id.author)).getText().toString();
				
				// Title and author are trimmed before saving, the selected bitmap becomes the
				// cover, and the status is written as "Active" whatever it was before.
				BookDatabase.getInstance(this).saveBook(book.id, bookTitle.trim(), bookAuthor.trim(), 
						book.folderPath, book.totalDuration, book.getFolderSort().name(), book.getTrackSort().name(), 
						selectedImage == null ? null : selectedImage.bitmap, 
						"Active");
				setResult(RESULT_OK, data);
				finish();
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
 
	
	//save instance state to be able to recreate the activity later
	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState (savedInstanceState);
		// Only the book's fields go into the bundle; the gallery is rebuilt from the folder on
		// re-creation.
		detailsHelper.saveBook(savedInstanceState, book);
	}
	
	@Override public void onCheckedChanged (RadioGroup rGroup, int checkedId) {
		// The file-name button maps to SMART or NAME depending on the smartNameSorting preference.
		// The choice goes straight into the book, which is what save and onSaveInstanceState read.
		book.setTrackSort(checkedId == R.id.orderFileName ? (preferences.smartNameSorting ? SortOrder.SMART : SortOrder.NAME) : SortOrder.TAG); 
	}
	
	void discardBook () {
		Intent data = new Intent ();
		BookDatabase.getInstance(this).deleteBook(book.id);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Deletes the book's folder first, then the book row, then its import records, before
	 * returning RESULT_OK.
	 */
	void discardImportedBook() {
		Intent data = new Intent ();
		DownloadUtils.deletePath(book.folderPath);
		BookDatabase.getInstance(this).deleteBook(book.id);
		BookDatabase.getInstance(this).deleteImportsForBook(book.id);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == pickImageRequest && data != null && data.getData() != null) {
			Uri uri = data.getData();

			if (null != uri) {
				// The picked image is read through the content resolver, as a picked document has
				// no file path.
				Bitmap picked;
				try {
					picked = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
				} catch (FileNotFoundException e) {
					Log.w("BookDetails", e);
					return;
				}
				// An image the decoder cannot read is not added.
				if (picked == null) return;

				// The picked image goes to the front and becomes selected. Its null path and zero
				// length keep it apart from folder files.
				coverImages.add(0, selectedImage = new CoverImage(detailsHelper.scaleCover(picked), null, 0L));
				refreshGallery();
				findViewById(R.id.galleryView).invalidate();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onClick(View view) {
		if (view == addImageButton) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"),
					pickImageRequest);

		}
		else if (viewToImage.containsKey(view)) {
			if(selectedImage != viewToImage.get(view)) {
				selectedImage = viewToImage.get(view);
			}
			// Rebuilds every thumbnail so the frame moves from the old selection to the new one.
			refreshGallery();
			findViewById(R.id.galleryView).invalidate();
			
		}
	}
	
	private void refreshGallery() {
		LinearLayout galView = (LinearLayout) findViewById(R.id.galleryView);
		galView.removeAllViews();
		// A fresh map replaces the old one, so views removed above no longer resolve to images.
		viewToImage = new HashMap<View, CoverImage>();
		
		for (CoverImage image : coverImages) {
			ImageView imageView = new ImageView(this);
			imageView.setOnClickListener(this);
			imageView.setPadding(20, 20, 20, 20);
			imageView.setImageBitmap(createFramedBitmap(image.bitmap, image == selectedImage));
			galView.addView(imageView);	
			viewToImage.put(imageView, image);
		}
	}
	
	/**
	 * Scales the bitmap to at most thumbnailHeight dp and pads it by frameWidth dp on each side.
	 * Example at density 2: the limit is 144 px, so a 288 px image is halved to 144 px, and the
	 * canvas is 144 + 2·16 = 176 px high. Smaller images keep their size.
	 */
	private Bitmap createFramedBitmap (Bitmap bitmap, boolean frame) {
		float framePx = frameWidth * resources.density;
		
		float thumbnailHeightPx = thumbnailHeight * resources.density;
		Matrix scalingMatrix = new Matrix();
		float scale = thumbnailHeightPx / bitmap.getHeight();
		if (scale > 1f) scale = 1f;
		scalingMatrix.setScale(scale, scale);
		
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scalingMatrix, false);
		
		// Adding 0.5 before the int cast rounds the padded size to the nearest pixel.
		int width = (int) (bitmap.getWidth() + 2 * framePx + 0.5f);
		int height = (int) (bitmap.getHeight() + 2 * framePx + 0.5f);
		
		Bitmap updatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		updatedBitmap.setDensity(resources.densityDpi);
		Canvas canvas = new Canvas ();
		canvas.setBitmap(updatedBitmap);
		
		if (frame) {
			// The stroke is 2 dp wide and drawn inside the canvas edge, within the padding, so it
			// does not cover the image.
			float strokeWidth = resources.density * 2; // bigger border for a selected image
			Paint strokePaint = new Paint ();
			strokePaint.setColor(resources.resources.getColor(BarStyle.FINETUNE06.getColorRes()));
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			canvas.drawRect(strokeWidth - 1, strokeWidth - 1, width - strokeWidth, height - strokeWidth, strokePaint);
		}
		
		// Unselected images get the same padding without a stroke, so all thumbnails keep the same
		// spacing.
		canvas.drawBitmap(bitmap, framePx, framePx, null);
		return updatedBitmap;
	}
	
}
