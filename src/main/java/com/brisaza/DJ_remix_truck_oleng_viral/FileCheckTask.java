/*
 * An AsyncTask whose parameters are file paths. It tries to delete each one on a background
 * thread, then passes whether all deletions worked to its callback on the main thread in
 * onPostExecute.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

	public interface FileCheckCallback {
		/**
		 * @param deleted true if every file was deleted
		 */
		void onComplete(boolean deleted);
	}

	private final FileCheckCallback callback;

	public FileCheckTask(FileCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths) {
			// The &= keeps going after a failure, so every path is tried and a single false makes
			// the result false; with no paths the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
