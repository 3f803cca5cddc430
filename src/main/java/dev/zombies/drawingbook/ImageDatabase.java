/*
 * Keeps images as byte blobs in one SQLite table of integer ids and data, opened through
 * SQLiteOpenHelper at schema version 1. Callers count rows, insert, read, delete, or shift an id
 * down by one; each method gets the database from the helper.
 */
package dev.zombies.drawingbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabase extends SQLiteOpenHelper {
	       
	public ImageDatabase(Context context) {
		super(context, "database_name", null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// image_id has no key or uniqueness constraint, so several rows may share an id.
		db.execSQL("CREATE TABLE table_image("
				+ "image_id int," + "image_data BLOB" + ");");
		

	}
	
	public int getImageCount(){
		SQLiteDatabase db = this.getReadableDatabase(); 
		
		return (int) DatabaseUtils.queryNumEntries(db, "table_image");
	}
	
	public void saveImage(int imgId, byte[] dataBlob){
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("image_id", imgId);
		contentValues.put("image_data", dataBlob);
		
		db.insert("table_image", null, contentValues);
		
	}
	
	public byte[] loadImage(int imgId){
		byte[] blob = new byte[0];
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first matching row is read; with no match an empty array is returned.
		Cursor cursor = db.rawQuery( "SELECT image_data FROM table_image WHERE image_id like '" + imgId + "'", null );
		
		if (cursor.moveToFirst()) {
			blob = cursor.getBlob(0);
		  }
		cursor.close();
		
		return blob;
	}
	
	/**
	 * Gives every row with imgId the id one lower, so 5 becomes 4, and returns how many rows
	 * changed.
	 */
	public int decrementImageId(int imgId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("image_id", imgId -1);
		return db.update("table_image", cv, "image_id = ?", new String[]{Integer.toString(imgId)});
	}
	
	public int deleteImage(int imgId){
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("table_image", "image_id = ?", new String[]{Integer.toString(imgId)});
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all stored images and recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + "table_image");
		
		this.onCreate(db);

	}

}
