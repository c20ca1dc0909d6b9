/*
 * Creates and opens the local SQLite database through SQLiteOpenHelper. onCreate runs only when
 * the database file does not exist yet, and builds two tables with matching columns. The files
 * table adds download_path and downloaded_date. onUpgrade runs no statements, so existing
 * databases keep their current tables when DATABASE_VERSION rises.
 */
package cz.dorlevik.fastshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "Fastshare.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// _id is the row-id column name that Android's CursorAdapter expects. Dates are stored as
		// TEXT, and size and duration as INTEGER.
		String createFilesTable = "CREATE TABLE files (" + 
								   "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
								   "title TEXT," + 								   
								   "size INTEGER," + 								   
								   "download_url TEXT," + 
								   "resolution TEXT," +
								   "uploaded TEXT," +
								   "duration INTEGER," + 
								   "thumbnail TEXT," + 
								   "added_date TEXT," +
								   "downloaded_date TEXT," +
								   "download_path TEXT," +
								   "download_state TEXT )";
		
		
		// Matches the files table except for the two columns that record a completed download.
		String createFavoritesTable = "CREATE TABLE favorites (" + 
								   "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
								   "title TEXT," + 								   
								   "size INTEGER," + 								   
								   "download_url TEXT," + 
								   "resolution TEXT," +
								   "uploaded TEXT," +
								   "duration INTEGER," + 
								   "thumbnail TEXT," + 
								   "added_date TEXT," +
								   "download_state TEXT )";
		
		db.execSQL( createFilesTable );
		db.execSQL( createFavoritesTable );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
