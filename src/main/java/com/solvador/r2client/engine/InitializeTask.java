package com.solvador.r2client.engine;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.exception.FileExistsException;
import com.solvador.log.LogUtil;
import com.solvador.util.PrefManager;
import com.solvador.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Uses the raw AsyncTask type, so the parameters and the result are plain Objects and the result
 * is always null.
 */
public final class InitializeTask extends AsyncTask {

	private MXPBaseActivity activity;

	private File baseDir;

	private String label;

	public InitializeTask(MXPBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final void onPreExecute() {
		if (LoadingOverlay.getPopup() == null) {
			LoadingOverlay.show(activity);
		}
		LoadingOverlay.show(activity);

		LoadingOverlay.setLoadingText("Initializing...");

		LoadingOverlay.showOnUiThread();
	}

	@Override
	protected final Object doInBackground(final Object... args) {

		try {
			// the resources will be initialized (by copy from assets folder)
			initResources();
		} catch (IOException e) {
			// The IOException is only logged, so onPostExecute still runs and finishes the
			// activity even when copying failed.
			LogUtil.log(TAG, e);
		}

		return null;
	}

	@Override
	protected final void onPostExecute(final Object result) {

		LoadingOverlay.dismiss();

		DebugPopup.dismissPopup();
		DebugPopup.setDimmed(false);
		super.onPostExecute(result);

		// Runs last, after the overlay and popup are closed and the window alpha is restored.
		activity.finish();
	}

	private static final String TAG = "R2InitializeTask";

	private void initResources() throws IOException {

		// Sets the baseDir field, which copyAsset reads, so initResources must run before any
		// copy.
		baseDir = new File(activity.getFilesDir(), "");

		String resourcePath = baseDir.toString() + "/www";

		File folder = new File(resourcePath);
		// If "www" exists as a plain file, it is left as is and nothing is copied.
		if (folder.exists()) {
			if (folder.isDirectory()) {
				try {
					// A failed delete is only printed, and extraction still goes ahead over
					// whatever files remain.
					deleteRecursively(folder);
				} catch (FileExistsException e) {
					e.printStackTrace();
				}
				try {
					R2DeviceEngineStatus.removeUpdateTimeFile(activity);
					ZipHelper helper=new ZipHelper();
					InputStream is=activity.getAssets().openFd("www.jet").createInputStream();
					ZipInputStream zis=new ZipInputStream(is);
					ZipEntry ze=zis.getNextEntry();
					// Counts only file entries, which is the total passed for progress. For
					// example, a zip with 2 directory entries and 5 files gives cnt = 5.
					int cnt=0;
					while(ze!=null){
						if(ze.isDirectory()){
						} else {
							cnt++;
						}
						ze=zis.getNextEntry();
					}

					File dest= new File(baseDir, "www");
					// Opens a second stream because the counting pass has already consumed the
					// first one and a ZipInputStream cannot rewind.
					helper.unzipStreamWithProgress(activity.getAssets().openFd("www.jet").createInputStream(), dest, null, cnt);

				} catch (Exception e) {
					// Any failure in the reset or extraction, including openFd rejecting a
					// compressed asset, falls back to copying the plain "www" asset tree.
					copyAsset("www"); // copy all files in www folder
				}

			}
		} else {
			copyAsset("www"); // copy all files in www folder
		}

		PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
		// Both keys are overwritten with "0" on every run, whatever their previous values were.
		prefManager.setString(PrefManager.PatchKey.appVersion.name(), "0");
		prefManager.setString(PrefManager.PatchKey.currentPatchVersion.name(), "0");

		if(prefManager.getString(PrefManager.PatchKey.appVersion.name()) == null){
			prefManager.setString(PrefManager.PatchKey.appVersion.name(), "0");
			prefManager.setString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
		}
	}

	private void copyAsset(String path) throws IOException {

		// AssetManager.list returns an empty array for a file, so an empty result is treated as a
		// single file to copy. A non-empty result is treated as a folder.
		String[] assets = activity.getAssets().list(path);
		if (assets.length == 0) {
			AssetManager assetManager = activity.getAssets();

			String dstPath = baseDir.toString() + "/" + path;

			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(path);
				out = new FileOutputStream(dstPath);
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024];
				int read = in.read(buffer);
				while (read != -1) {
					out.write(buffer, 0, read);
					read = in.read(buffer);
				}
				out.flush();
			} catch (IOException e) {
				LogUtil.log(TAG, "IOException Do Nothing");
				LogUtil.log(TAG, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LogUtil.log(TAG, "resource update copy file error");
						LogUtil.log(TAG, e);
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LogUtil.log(TAG, "resource update copy file error");
						LogUtil.log(TAG, e);
					}
				}
			}

		} else {

			String zipdir = new File(activity.getFilesDir(), "").toString() + "/" + path;
			File dirPath = new File(zipdir);

			if (!dirPath.exists()) {
				// mkdir is enough here because the recursion creates each parent before its
				// children. For example, "www/js" is created only after "www".
				dirPath.mkdir();
			}

			for (int i = 0; i < assets.length; ++i) {
				// Walks the tree depth first. For example, "www" holding "index.html" and
				// "js/app.js" copies www/index.html, creates www/js, then copies www/js/app.js.
				copyAsset(path + "/" + assets[i]);
			}

		}

	}

	/** Copy Asset **/
	private void copyAssetFile(String path) {

		AssetManager assetManager = activity.getAssets();

		String dstPath = baseDir.toString() + "/" + path;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(path);
			out = new FileOutputStream(dstPath);
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
			out.flush();
		} catch (IOException e) {
			LogUtil.log(TAG, "IOException Do Nothing");
			LogUtil.log(TAG, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.log(TAG, "resource update copy file error");
					LogUtil.log(TAG, e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.log(TAG, "resource update copy file error");
					LogUtil.log(TAG, e);
				}
			}
		}

	}

	/** Delete directory recursively **/
	private boolean deleteRecursively(File f) throws FileExistsException {
		if (f.isDirectory()) {
			// Deletes the children first so the directory is empty when it is removed itself.
			for (File child : f.listFiles()) {
				deleteRecursively(child);
			}
		}

		// Throws on the first entry that cannot be deleted, which stops the rest of the walk;
		// otherwise the method only ever returns true.
		if (!f.delete()) {
			throw new FileExistsException("could not delete: " + f.getName());
		} else {
			return true;
		}
	}

}
