/*
 * Loads and saves state for BookDetailsActivity. loadCoverImages builds the gallery list from the
 * book's stored cover, readable image files in its folder, and randomly chosen default covers,
 * each scaled to at most coverHeight dp. saveBook writes the book's fields into the instance-state
 * bundle, and restoreBook reads them back under the same keys, taking the cover from the database.
 * restoreState then sets the activity's edit fields from the bundle.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity.CoverImage;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.Book.SortOrder;
import com.beltabex.bookplayer.model.BookFileException;
import com.beltabex.bookplayer.model.FileLister;
import com.beltabex.bookplayer.database.BookDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper used by BookDetailsActivity to load/save the state
 */
public class BookDetailsHelper {
	
	/**
	 * Bundle keys shared by saveBook and restoreBook; a key changed on one side alone breaks
	 * restoring.
	 */
	static String bookIdKey = "bookId";
	static String bookFolderKey = "bookFolder";
	static String bookTitleKey = "bookTite";
	static String bookAuthorKey = "bookAuthor";
	static String folderSortingKey = "folderSorting";
	static String fileSortingKey = "fileSorting";
	static String durationKey = "duration";
	static String offsetKey = "offset";
	static String watermarkKey = "watermark";
	static String statusKey = "status";
	
	/**
	 * Keys read by restoreState for the text-field values.
	 */
	static String fieldTitleKey = "fieldTitle";
	static String fieldAuthorKey = "fieldAuthor";

	/**
	 * The activity whose resources supply density and default covers, and whose fields
	 * restoreState writes.
	 */
	private final BookDetailsActivity activity;
	
	public BookDetailsHelper (BookDetailsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The order is stored cover, then folder images, then default covers; the activity selects
	 * entry 0.
	 */
	public List<CoverImage> loadCoverImages (Book book) {
		List<CoverImage> images = new ArrayList<CoverImage>();
		
		if (book.getCover() != null) {
			images.add(new CoverImage(book.getCover(), null, 0));
		}
		
		try {
			for (String file : FileLister.listImageFiles(book.folderPath)) {
				long length = new File(file).length();
				// Keeps the leading "/", so endsWith below matches a whole file name rather than a
				// suffix of one.
				String fileName = file.substring(file.lastIndexOf("/"));
				boolean isPresent = false;
				
				// A file counts as a duplicate only if both name and byte length match. The stored
				// cover and default covers have null paths and never match.
				for (CoverImage image : images) { // skip files already listed with the same name and size
					if (image.path != null && image.path.endsWith(fileName) && image.length == length) {
						isPresent = true;
						break;
					}
				}
				
				if (!isPresent) {
					Bitmap cover = decodeScaledCover(file);
					// A file the decoder cannot read is left out of the gallery.
					if (cover != null) images.add(new CoverImage(cover, file, length));
				}
			}
		} catch (BookFileException e) {
			// If listing fails, folder images are skipped but default covers are still added
			// below.
			e.printStackTrace();
		}
		
		// add default images to the gallery
		
		for (Bitmap bitmap : activity.resources.bitmaps.pickRandomCovers()) {
			float height = BookDetailsActivity.coverHeight * activity.resources.density;
			float scale = height / bitmap.getHeight();
			Matrix scalingMatrix = new Matrix();
			
			// Capping the scale at 1 shrinks large default covers but never enlarges small ones.
			if (scale > 1f) scale = 1f;
			
			scalingMatrix.setScale(scale, scale);
			
			images.add(new CoverImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scalingMatrix, false), null, 0L));
		}
		
		return images;
	}
	
	/**
	 * Decodes the file and scales it down to at most coverHeight dp high. Example: at density 3
	 * the limit is 630 px, so a 1260 px image is halved. Null if the file cannot be decoded.
	 */
	Bitmap decodeScaledCover (String filePath) {
		return scaleCover(BitmapFactory.decodeFile(filePath));
	}

	/**
	 * A null bitmap passes through as null. Images already no taller than the limit are copied at
	 * their own size: at density 3, a 300 px image stays 300 px.
	 */
	Bitmap scaleCover (Bitmap bitmap) {
		if (bitmap == null) return null;
		Matrix scalingMatrix = new Matrix();
		
		float height = BookDetailsActivity.coverHeight * activity.resources.density;
		float scale = height / bitmap.getHeight();
		
		if (scale > 1f) scale = 1f;
		
		scalingMatrix.setScale(scale, scale);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scalingMatrix, false);
	}
	
	//restore instance state when the activity was killed
	Book restoreBook (Bundle savedInstanceState) {
		int id = savedInstanceState.getInt(bookIdKey);
		String rootFolder = savedInstanceState.getString(bookFolderKey);
		String title = savedInstanceState.getString(bookTitleKey);
		String author = savedInstanceState.getString(bookAuthorKey);
		// valueOf needs a valid SortOrder name, as saveBook writes.
		SortOrder folderSorting = SortOrder.valueOf(savedInstanceState.getString(folderSortingKey));
		SortOrder fileSorting = SortOrder.valueOf(savedInstanceState.getString(fileSortingKey));
		
		int duration = savedInstanceState.getInt(durationKey);
		int offset = savedInstanceState.getInt(offsetKey);
		int watermark = savedInstanceState.getInt(watermarkKey);
		
		String status = savedInstanceState.getString(statusKey);
		
		// The cover is not kept in the bundle; it is reloaded from the database by id.
		Bitmap cover = BookDatabase.getInstance(activity).getCoverImage(id);
		
		return new Book (id, title, author, rootFolder, folderSorting, fileSorting, duration, offset, watermark, cover, status);
	}
	
	//restore instance state when the activity was killed
	public void restoreState (Bundle savedInstanceState) {
		activity.bookTitle = savedInstanceState.getString(fieldTitleKey);
		activity.bookAuthor = savedInstanceState.getString(fieldAuthorKey);
		// File-name order means any saved track sort other than TAG.
		activity.sortByFileName = !savedInstanceState.getString(fileSortingKey).equals(SortOrder.TAG.name());
	}
	
	/**
	 * Writes every key restoreBook reads, except the cover.
	 */
	void saveBook (Bundle outState, Book book) {
		outState.putInt(bookIdKey, book.id);
		outState.putString(bookFolderKey, book.folderPath);
		outState.putString(bookTitleKey, book.title);
		outState.putString(bookAuthorKey, book.author);
		
		outState.putString(folderSortingKey, book.getFolderSort().name());
		outState.putString(fileSortingKey, book.getTrackSort().name());
		
		outState.putInt(durationKey, book.totalDuration);
		outState.putInt(offsetKey, book.position);
		outState.putInt(watermarkKey, book.furthestPosition);
		
		outState.putString(statusKey, book.status);
	}
	
}
