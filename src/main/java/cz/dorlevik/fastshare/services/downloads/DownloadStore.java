/*
 * Persists downloads and favorites in the local SQLite database and decides whether each download
 * starts now, waits in the queue or fails. Rows in the files and favorites tables are looked up by
 * download_url. toContentValues maps a FileInfo to columns and cursorToFileInfos maps rows back,
 * both through the shared dateFormat. startDownload inserts the row if it is new, re-reads the
 * stored copy, then checks network policy, free space and free slots in that order before handing
 * the stored record to DownloadService. startQueuedDownloads repeats that check for every
 * ADDED_TO_QUEUE row, lowest id first.
 */
package cz.dorlevik.fastshare.services.downloads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.database.DatabaseHelper;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.downloads.exceptions.DownloadException;
import cz.dorlevik.fastshare.storage.NetworkUtils;
import cz.dorlevik.fastshare.storage.StorageUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DownloadStore {

    /**
     * Created lazily by getInstance; volatile so a thread that skips the lock still sees a fully
     * constructed store.
     */
    private static volatile DownloadStore instance;

    private static String TAG = "DownloadedFilesService";

    public static DownloadStore getInstance(){
        // Double-checked creation: the unlocked test avoids locking once the store exists, and the
        // second test inside the lock stops two concurrent first callers from each building a
        // store.
        if (instance == null){
            synchronized (DownloadedFilesService.class) {
                if (instance == null) {
                    instance = new DownloadStore();
                }
            }
        }
        return instance;
    }

    private final DatabaseHelper dbHelper;

    /**
     * One formatter both writes and parses the uploaded and added_date columns, so stored strings
     * must keep exactly this pattern, including the double space between date and time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());

    private DownloadStore(){
        // Opens the helper on the App singleton, so App must already be initialised when the store
        // is first requested.
        dbHelper = new DatabaseHelper(App.getInstance());
    }

    /**
     * Returns -1 without touching the existing row when a row with the same download_url exists.
     * Otherwise it stamps the queue date and local path (prefixed with the file id when another
     * download already uses that path), forces ADDED_TO_QUEUE and returns the insert result.
     */
    public long insertDownload(FileInfo fileInfo){
        // An existing row is kept with its current state, so startDownload can call this for a
        // known download and then read the stored state back.
        if(findDownload(fileInfo) != null ){
            return -1;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Sets the date on the caller's object; toContentValues then writes it as added_date.
        fileInfo.setQueuedDate(new Date());
        File localFile = new File(App.getInstance().getDownloadDir(), localFileName(fileInfo));
        // Avoids two rows sharing a file: with id 42 and an existing "movie.mkv", the new path
        // becomes "42_movie.mkv"; the prefix is applied once without a further check.
        if (DatabaseUtils.queryNumEntries(db, "files", "download_path = ?", new String[]{localFile.getAbsolutePath()}) > 0) {
            localFile = new File(localFile.getParentFile(), fileInfo.getFileId() + "_" + localFile.getName());
        }
        fileInfo.setLocalPath(localFile.getAbsolutePath());
        ContentValues contentValues = toContentValues(fileInfo);
        // Overrides whatever state the passed FileInfo carries, so every new row starts queued.
        contentValues.put("download_state", FileInfo.DownloadState.ADDED_TO_QUEUE.name());
        return db.insert("files", null, contentValues );
    }

    private static String localFileName(FileInfo fileInfo){
        // File.getName keeps only the last path segment, so "a/b/movie.mkv" gives "movie.mkv"; an
        // empty name or "." or ".." falls back to the file id.
        String name = new File(fileInfo.getFileName()).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = String.valueOf(fileInfo.getFileId());
        }
        return name;
    }

    public void deleteDownload(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "download_url = ?";
        String[] selectionArgs = { fileInfo.getDownloadUrl() };
        // The row goes first; the file on disk is removed afterwards only when a local path is
        // known and the file exists.
        db.delete("files", selection, selectionArgs);

        //remove file from disk
        if( fileInfo.getLocalPath() != null ){
            File downloadedFile = new File(fileInfo.getLocalPath());
            if( downloadedFile.exists() ) {
                downloadedFile.delete();
            }
        }
    }

    void updateDownload(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String whereClause = "download_url = ?";
        String[] selectionArgs = { fileInfo.getDownloadUrl() };
        // Null dates and a null path are left out of the values, so update keeps those columns as
        // they are in the row.
        ContentValues contentValues = toContentValues(fileInfo);
        // getDownloadState must not be null here, because name() is called on it.
        contentValues.put("download_state", fileInfo.getDownloadState().name());
        db.update("files", contentValues, whereClause, selectionArgs );
    }

    public FileInfo findDownload(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "download_url = ?";
        String[] selectionArgs = { fileInfo.getDownloadUrl() };
        Cursor cursor = db.query("files",
                new String[] {"*"},
                selection, selectionArgs,
                null, null, null );

        FileInfo info = null;
        // Only the first matching row is returned when several share the URL.
        if(cursor.getCount() > 0 ) {
            info = cursorToFileInfos(cursor).get(0);
        }
        cursor.close();
        return info;
    }


    public long insertFavorite(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        fileInfo.setQueuedDate(new Date());
        ContentValues contentValues = toContentValues(fileInfo);
        // Favorites are stored with state NONE and without a download path, since nothing is
        // downloaded for them.
        contentValues.put("download_state", FileInfo.DownloadState.NONE.name());
        contentValues.remove("download_path");
        return db.insert("favorites", null, contentValues );
    }

    public void deleteFavorite(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "download_url = ?";
        String[] selectionArgs = { fileInfo.getDownloadUrl() };
        db.delete("favorites", selection, selectionArgs);
    }

    public boolean isFavorite(FileInfo fileInfo){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "download_url = ?";
        String[] selectionArgs = { fileInfo.getDownloadUrl() };
        // Selects only _id because the caller needs existence, not the row.
        Cursor cursor = db.query("favorites",
                new String[] {"_id"},
                selection, selectionArgs,
                null, null, null );
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    public ArrayList<FileInfo> getFavorites() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sorted by title for display.
        Cursor cursor = db.query("favorites", new String[] { "*"},
                null, null, null, null, "title ASC" );
        return cursorToFileInfos(cursor);
    }

    public ArrayList<FileInfo> getDownloads(boolean running) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryString;
        String[] queryConstraints;
        // The running list holds the same four states that countActiveDownloads counts.
        if ( running ) {
            queryString = "download_state IN (?, ?, ?, ?) ";
            queryConstraints = new String[] {
                    FileInfo.DownloadState.DOWNLOADING.name(),
                    FileInfo.DownloadState.PAUSED.name(),
                    FileInfo.DownloadState.ADDED_TO_QUEUE.name(),
                    FileInfo.DownloadState.DOWNLOAD_FAILED.name()
            };
        } else {
            // Only finished downloads; rows in any other state, such as NONE, appear in neither
            // list.
            queryString = "download_state = ?";
            queryConstraints = new String[] { FileInfo.DownloadState.DOWNLOADED.name()};
        }
        Cursor cursor = db.query("files", new String[] { "*" }, queryString,
                queryConstraints, null, null, "title ASC" );
        return cursorToFileInfos(cursor);
    }


    public int countActiveDownloads(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryString = "download_state IN (?, ?, ?, ?) ";
        String[] queryConstraints = new String[] {
                FileInfo.DownloadState.DOWNLOADING.name(),
                FileInfo.DownloadState.PAUSED.name(),
                FileInfo.DownloadState.ADDED_TO_QUEUE.name(),
                FileInfo.DownloadState.DOWNLOAD_FAILED.name()
        };
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even with no matches.
        Cursor cursor = db.query("files", new String[]{ "COUNT(*)" }, queryString, queryConstraints, null, null, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts only rows actually downloading; startDownload subtracts this from the configured
     * slots.
     */
    private int countDownloadingFiles() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryString = "download_state = ?";
        String[] queryConstraints = new String[] { FileInfo.DownloadState.DOWNLOADING.name()};
        Cursor cursor = db.query("files", new String[] { "COUNT(*)" }, queryString, queryConstraints, null, null, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    void startQueuedDownloads(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryString = "download_state = ?";
        String[] queryConstraints = new String[] { FileInfo.DownloadState.ADDED_TO_QUEUE.name()};
        // Ordered by _id so the queue is tried oldest id first.
        Cursor cursor = db.query("files", new String[] { "*" }, queryString, queryConstraints,
                null, null, "_id ASC");
        ArrayList<FileInfo> fileInfos = cursorToFileInfos(cursor);
        for (FileInfo fileInfo : fileInfos) {
            try {
                startDownload(fileInfo);
            } catch (DownloadException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void startDownload(FileInfo fileInfo) throws DownloadException {
        // The -1 for an existing row is ignored; the following lookup returns the stored record
        // either way.
        insertDownload(fileInfo);
        FileInfo storedFileInfo = findDownload(fileInfo);
        // E.g. 3 configured slots with 3 rows DOWNLOADING gives 0, so the download stays queued.
        int freeSlots = App.getInstance().getDownloadSlots() - countDownloadingFiles();
        Log.d(TAG, "Download - free slots: "+freeSlots);
        // Fails only when Wi-Fi is off and mobile-data downloads are disabled; either one allows
        // the next checks.
        if( !NetworkUtils.isWifiConnected(App.getInstance().getApplicationContext())
                && !App.getInstance().isMobileDataDownloads() ) {
            // A paused download keeps PAUSED; any other state becomes DOWNLOAD_FAILED before the
            // exception is thrown.
            if(  storedFileInfo.getDownloadState() != FileInfo.DownloadState.PAUSED ){
                storedFileInfo.setDownloadState( FileInfo.DownloadState.DOWNLOAD_FAILED );
                updateDownload(storedFileInfo);
            }
            throw new DownloadException(App.getInstance().getString( R.string.error_no_mobile_data_enabled ));
        } else if( StorageUtils.getAvailableSpace(App.getInstance().getDownloadDir())
                <= Long.valueOf(storedFileInfo.getFileSize().getAmount()) ) {
            // Reached when free space is at or below the file size: 500 bytes free for a 500-byte
            // file fails.
            if(  storedFileInfo.getDownloadState() != FileInfo.DownloadState.PAUSED ){
                storedFileInfo.setDownloadState( FileInfo.DownloadState.DOWNLOAD_FAILED );
                updateDownload(storedFileInfo);
            }
            throw new DownloadException(App.getInstance().getString( R.string.error_not_enough_space_for_download));
        }else if( freeSlots <= 0 ) {
            // No free slot is not an error: the row is kept or set as ADDED_TO_QUEUE and no
            // exception is thrown.
            if(  storedFileInfo.getDownloadState() != FileInfo.DownloadState.PAUSED ) {
                storedFileInfo.setDownloadState( FileInfo.DownloadState.ADDED_TO_QUEUE );
                updateDownload(storedFileInfo);
            }
        } else {
            Log.d(TAG, "Starting download");
            // The file id is narrowed to int for the service call.
            DownloadService.startDownload(App.getInstance(), (int) storedFileInfo.getFileId(), storedFileInfo.getDownloadUrl(), storedFileInfo);
        }
    }

    private ArrayList<FileInfo> cursorToFileInfos(Cursor cursor){
        ArrayList<FileInfo> files = new ArrayList<>();
        // An empty cursor is immediately after last, so the result is an empty list.
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                // Size is read with unit "B" and duration with unit "s"; download_path is read
                // only when the result set has that column, otherwise the local path is null.
                FileInfo fileInfo = new FileInfo(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        new ValueInfo(cursor.getString((cursor.getColumnIndexOrThrow("size"))), "B"),
                        cursor.getString(cursor.getColumnIndexOrThrow("download_url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("resolution")),
                        dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("uploaded"))),
                        new ValueInfo(cursor.getString((cursor.getColumnIndexOrThrow("duration"))),"s"),
                        cursor.getString(cursor.getColumnIndexOrThrow("thumbnail")),
                        dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("added_date"))),
                        FileInfo.DownloadState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("download_state"))),
                        cursor.getColumnIndex("download_path") >= 0
                                ? cursor.getString(cursor.getColumnIndexOrThrow("download_path")) : null
                );
                files.add(fileInfo);
                cursor.moveToNext();
            }
        } catch (ParseException e) {
            // A date that fails to parse ends the loop; the rows built up to that point are still
            // returned.
            Log.e(TAG, e.getMessage(), e);
        }finally {
            // Always closes the cursor it was given, so callers receive a list backed by no open
            // cursor.
            cursor.close();
        }
        return files;
    }

    private ContentValues toContentValues(FileInfo fileInfo){
        ContentValues values = new ContentValues();
        // The row _id is set from the file id rather than generated by the database.
        values.put("_id", fileInfo.getFileId());
        values.put("title", fileInfo.getFileName());
        values.put("size", fileInfo.getFileSize().getAmount());
        values.put("download_url", fileInfo.getDownloadUrl());
        values.put("resolution", fileInfo.getResolution());
        values.put("uploaded", dateFormat.format(fileInfo.getUploadedDate()));
        values.put("duration", fileInfo.getDuration().getAmount());
        values.put("thumbnail", fileInfo.getThumbnail());
        // Queued date, completed date and local path are written only when set.
        if (fileInfo.getQueuedDate() != null) {
            values.put("added_date", dateFormat.format(fileInfo.getQueuedDate()));
        }
        if (fileInfo.getCompletedDate() != null) {
            values.put("downloaded_date", dateFormat.format(fileInfo.getCompletedDate()));
        }
        if (fileInfo.getLocalPath() != null) {
            values.put("download_path", fileInfo.getLocalPath());
        }
        return values;
    }
}
