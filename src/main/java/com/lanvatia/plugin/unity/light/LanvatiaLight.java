/*
 * Connects a Unity game to the MobileCore SDK on Android. init reads a shared-preference flag on
 * the UI thread and, when it is set, unpacks the bundled preloader.zip asset on a background task
 * before calling finishInit; otherwise it calls finishInit directly. finishInit initializes
 * MobileCore and sets mIsInited under the instance monitor. The public SDK methods first wait on
 * that monitor until initialization is done, then post their work to the UI thread. SDK callbacks
 * are forwarded to a Unity game object through UnitySendMessage, but only after
 * setGameObjectForCallback has named that object.
 */
package com.lanvatia.plugin.unity.light;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.IOnOfferwallReadyListener;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanvatiaLight implements CallbackResponse, IOnOfferwallReadyListener {
	private Activity mActivity;
	private String mDevHash;
	private int mLogType;
	private String mGameObjectName;
	/**
	 * Guarded by this instance's monitor; set once in finishInit, which wakes every caller blocked
	 * in the wait loops.
	 */
	private boolean mIsInited = false;

	private static final String LOG_TAG = "LanvatiaLight";
	private static final int LOG_TYPE_DEBUG = 0;
	private static final boolean DEBUG = false;
	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	private static final String SHARED_PREFS_KEY_FALLBACK_FILES = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES";
	/**
	 * Written on the UI thread inside isOfferwallReady() and read by the waiting caller, because
	 * the anonymous listener cannot assign to a local variable.
	 */
	public boolean isOfferwallReady;

	
	public void init(final String devHash, final int logType) {
		mActivity = UnityPlayer.currentActivity;
		mActivity.runOnUiThread(new Runnable() {			
			public void run() {
				mDevHash = devHash;
				mLogType = logType;
				SharedPreferences sp = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
				// Defaults to true, so the first launch always tries the unpack; only a successful
				// CopyFileTask stores false.
				boolean needToCopyFallbackFiles = sp.getBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, true);	
				
				if (needToCopyFallbackFiles) {
					//copy the fallback files on a background thread, init finishes afterwards
					CopyFileTask task = new CopyFileTask();
					task.execute();
				} else {
					finishInit();
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread, from init's runnable or from CopyFileTask.onPostExecute. A log type
	 * of 0 selects DEBUG and any other value selects PRODUCTION.
	 */
	private void finishInit() {
		synchronized (this) {
			if (mLogType == LOG_TYPE_DEBUG) {
				MobileCore.init(mActivity, mDevHash, MobileCore.LOG_TYPE.DEBUG);
			} else {
				MobileCore.init(mActivity, mDevHash, MobileCore.LOG_TYPE.PRODUCTION);
			}
			mIsInited = true;
			notifyAll();
		}
	}
	
	public void openUrl(final String url, final boolean internal) {
		synchronized (this) {
			// The loop re-checks the flag after each wakeup; if the thread is interrupted, the
			// request is dropped instead of reaching an uninitialized SDK.
			while (!mIsInited) { 
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mActivity.runOnUiThread(new Runnable() {			
			public void run() {
				MobileCore.openUrl(mActivity, url, internal);
			}
		});
	}
	
	public void showOfferwall() {
		synchronized (this) {
			while (!mIsInited) { 
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mActivity.runOnUiThread(new Runnable() {			
			public void run() {
				MobileCore.showOfferWall(mActivity, LanvatiaLight.this);
			}
		});
	}
	
	public void showOfferwall(final boolean forceShow) {
		synchronized (this) {
			while (!mIsInited) { 
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mActivity.runOnUiThread(new Runnable() {			
			public void run() {
				MobileCore.showOfferWall(mActivity, LanvatiaLight.this, forceShow);
			}
		});
	}
	
	public boolean isOfferwallReady() {
		synchronized (this) {
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            public void onRunOnUIThread() {
            	isOfferwallReady = MobileCore.isOfferwallReady();
            } 
        });
		// Blocks the calling thread until the UI thread has stored the readiness value, so the
		// return below sees the fresh result.
		actionRunnable.startOnUiAndWait();
		return isOfferwallReady;
	}
	
	public void addOnOfferwallReadyListener() {
		synchronized (this) {
			while (!mIsInited) { 
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		}
		mActivity.runOnUiThread(new Runnable() {			
			public void run() {
				MobileCore.addOfferWallReadyListener(LanvatiaLight.this, true);
			}
		});
	}

	/**
	 * SDK callback; nothing is sent to Unity until a game object name has been registered.
	 */
	public void onOfferWallReady() {
		if (mGameObjectName != null) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnOfferWallReady", "");
		}
	}
	
	public void setGameObjectForCallback(String objectName) {
		mGameObjectName = objectName;
	}
	
	/**
	 * Each handled response type is passed to Unity as its name in a string; any other type sends
	 * nothing.
	 */
	public void onConfirmation(TYPE responseType) {
		if (mGameObjectName != null) {
			switch (responseType) {
			case OFFERWALL_BACK: 
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_BACK");
				break;
			case OFFERWALL_QUIT:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_QUIT");
				break;
			case OFFERWALL_NO_CONNECTION:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NO_CONNECTION");
				break;
			}
		}
	}
	
	/**
	 * Copies the asset byte for byte into the app's files directory under the same name, then
	 * extracts it there; any exception, including a missing asset, yields false.
	 */
	private boolean loadAndStorePreloaderZip(String assetsFilename) {
		try {
			File outFile = new File(this.mActivity.getFilesDir().getPath() + "/", assetsFilename);
			try (InputStream myInput = this.mActivity.getAssets().open(assetsFilename);
					FileOutputStream myOutput = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				
				myOutput.flush();
			}
			String outPath = this.mActivity.getFilesDir().getPath() + "/";
			return zipFileToInternalMemory(outPath, outFile);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	public static boolean zipFileToInternalMemory(String path, File sourceFile)  {
		try (InputStream fin = new FileInputStream(sourceFile);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fin))) {
			ZipEntry ze = null;
			// Drops the last four characters of the name, e.g. "preloader.zip" becomes
			// "preloader", so entries land in a folder of that name beside the archive.
			String newPath = sourceFile.getName().substring(0, sourceFile.getName().length() - 4);
			File newDir = new File(path + "/" + newPath);
			if (!newDir.exists()) {
				newDir.mkdirs();
			}
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Directory entries are skipped; the folders they describe are created from each
				// file's parent path instead.
				if (ze.isDirectory()) {
					continue;
				}
				final File targetFile = new File(path + "/" + newPath + "/" + ze.getName());
				if (!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}

				String filename = ze.getName();
				File currFile = new File(path + "/" + newPath, filename);
				currFile.getParentFile().mkdirs();
				try (FileOutputStream fout = new FileOutputStream(currFile)) {
					// Each chunk read from the current entry passes through baos and is written to
					// the file; read returns -1 at the end of that entry, not the archive.
					while ((count = zis.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
						byte[] bytes = baos.toByteArray();
						fout.write(bytes);
						baos.reset();
					}
				}
				baos.close();
				zis.closeEntry();
			}
			// Reached only after every entry has been read; an IOException on the way returns
			// false, leaving any files already written in place.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs a listener on the UI thread and blocks the caller until it has finished.
	 */
	public class BlockingOnUIRunnable {
	    private BlockingOnUIRunnableListener listener;
	    private Activity activity;
	    private Runnable uiRunnable;

	    public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
	        this.activity = activity;
	        this.listener = listener;
	        uiRunnable = new Runnable() {
	            public void run() {
	                if (BlockingOnUIRunnable.this.listener != null) {
	                    BlockingOnUIRunnable.this.listener.onRunOnUIThread();
	                }
	                // Here this is the anonymous Runnable, i.e. uiRunnable, the same monitor that
	                // startOnUiAndWait waits on.
	                synchronized(this) {
	                    notify();
	                }
	            }
	        };
	    }

	    //This is the entrypoint to run our method.
	    public void startOnUiAndWait() {
	        // The lock is taken before posting, so the UI thread's synchronized block cannot run
	        // until wait releases the monitor; this prevents a notify from arriving before the
	        // caller is waiting.
	        synchronized (uiRunnable) {
	            activity.runOnUiThread(uiRunnable);
	            try {
	                uiRunnable.wait();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }//sync
	    }
	}
	
	public interface BlockingOnUIRunnableListener {
	    public void onRunOnUIThread();
	}
	
	
	/**
	 * Unpacks preloader.zip off the UI thread; onPostExecute then continues initialization on the
	 * UI thread.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, Void> {
		boolean isSuccessful = false;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				isSuccessful = loadAndStorePreloaderZip("preloader.zip");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			// The flag is cleared only on success, so a failed unpack is retried on the next
			// launch, while finishInit runs either way.
			if (isSuccessful) {
				SharedPreferences sp = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor spEditor = sp.edit();
				spEditor.putBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, false).commit();
			}
			finishInit();
			super.onPostExecute(result);
		}
	}

}
