/*
 * Hosts the Unity player inside an Android activity and bridges it to the MobileCore ad SDK. On
 * creation it looks up developer resources by name (token, debug flag, ad units, slider flag,
 * layout, optional slider JSON), initialises MobileCore, builds the content view with or without
 * the slider, and places the Unity view in a FrameLayout. When shared preferences say so, a
 * background task unpacks bundled asset zips into the app's files directory at the same time.
 * Unity scripts call the public methods off the UI thread: commands are posted with runOnUiThread,
 * while queries block the caller through BlockingOnUIRunnable until the UI thread writes a result
 * field. SDK events reach Unity through UnitySendMessage on the game object set by
 * setGameObjectForCallback, and are dropped while that name is null.
 */
package com.lanvatia.plugin.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MCEWidgetTextProperties;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.OnReadyListener;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity implements CallbackResponse, OnReadyListener{
	
	private final String LOG_TAG = "MCUnityPlugin";
	/**
	 * Asset unpacked by installZipFromAssets into getFilesDir(). Entries whose file name starts
	 * with "offerwall" go into an offerwall_assets subdirectory.
	 */
	private static final String ZIPPED_FILE = "lanvatia_assets.zip";
	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	/**
	 * The key is prefixed with the preferences file name. A missing key reads as true, so the
	 * first launch copies, and only a successful CopyFileTask stores false.
	 */
	private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = SHARED_PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

	//Resource names (don't forget to change from "string" to the type of the resource after changing one of these names)
	private static final String LANVATIA_DEVELOPER_TOKEN = "lanvatia_developer_token";
	private static final String LANVATIA_DEBUG = "lanvatia_debug";
	/**
	 * Names a string-array resource whose entries are matched against the ad unit strings below.
	 * An unmatched entry is skipped.
	 */
	private static final String LANVATIA_AD_UNITS = "lanvatia_ad_units";
	private static final String LANVATIA_WITH_SLIDER = "lanvatia_with_slider";
	private static final String ACTIVITY_MAIN = "activity_main";
	/**
	 * Names a raw resource. When it exists, its id is handed to the slider as a custom JSON
	 * layout.
	 */
	private static final String LANVATIA_STATIC_JSON_NAME = "lanvatia_static_json_name";
	
	/**
	 * String forms of the SDK enum values. finishInit matches the ad-units array against them, and
	 * they are public so callers can use the same spellings.
	 */
	public static final String ALL_UNITS = MobileCore.AD_UNITS.ALL_UNITS.toString();
	public static final String OFFERWALL = MobileCore.AD_UNITS.OFFERWALL.toString();
	public static final String SLIDER = MobileCore.AD_UNITS.SLIDER.toString();
	public static final String STICKEEZ = MobileCore.AD_UNITS.STICKEEZ.toString();
	
	private static final boolean DEBUG = true;
	
    private UnityPlayer mUnityPlayer;
    /**
     * Written on the UI thread by showOfferwallOnExit and read in onBackPressed, also on the UI
     * thread, so both run without extra locking.
     */
    private boolean mShowOfferwallOnExit = false;
    /**
     * Set by onBackPressed when the offerwall is shown on exit. While it is set, onConfirmation
     * finishes the activity instead of forwarding the response to Unity.
     */
    private boolean mIsClosing = false;
    
    /**
     * Property names accepted by setWidgetTextProperty and getWidgetTextProperty and mapped to
     * MCEWidgetTextProperties. Any other string is treated as unknown.
     */
    public static final String WIDGET_PROPERTY_MAIN_TEXT = "MAIN_TEXT";
	public static final String WIDGET_PROPERTY_SECONDARY_TEXT = "SECONDARY_TEXT";
	public static final String WIDGET_PROPERTY_BADGE_TEXT = "BADGE_TEXT";
	
	/*
	 * Name of the Unity gameobject that receives callbacks from the android part,
	 * for example: <GAMEOBJECT_NAME>.OnWidgetClick();
	 */
    private String mGameObjectName;
    
    /**
     * Result slots for the blocking queries: the UI thread writes them, and the calling thread
     * reads them after startOnUiAndWait returns.
     */
    public boolean isOfferwallReady;
    public boolean isSliderMenuOpen;
    /**
     * Result slot for getWidgetTextProperty, written on the UI thread before the waiting caller
     * reads it.
     */
    private String widgetTextProperty;
    
    //StickEEz
    public boolean isStickeeReady;
    public boolean isStickeeShowing;
    public boolean isStickeeShowingOffers;
    
    // forwards slider widget clicks to the Unity gameobject
    BroadcastReceiver mSliderReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The widget's callbackId travels as an intent extra. A missing or empty id, or no
			// target game object, drops the click without notifying Unity.
			String callbackId = intent.getStringExtra("callbackId");
			Log.d(LOG_TAG, "Slider onReceive, callbackId=" + callbackId);
			if (!TextUtils.isEmpty(callbackId) && mGameObjectName != null)
			{
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnWidgetClick", callbackId);
			}
		}
	};
    
    //======================================================================================================
    //                                                onCreate
    //======================================================================================================
    
    @Override
    @SuppressLint("NewApi")
	protected void onCreate (Bundle savedInstanceState)
    {
        // requestWindowFeature must run before any content view is set, and finishInit sets the
        // content view later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Defaults to true, so the assets are unpacked on first launch and on every launch until
        // one copy succeeds.
        boolean needToCopyFallbackFiles = sharedPrefs.getBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
        if (needToCopyFallbackFiles)
        {
        	CopyFileTask task = new CopyFileTask();
        	// From Honeycomb on, plain execute() runs tasks one after another on a shared serial
        	// executor, so the thread pool is chosen there; older devices use execute().
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	{
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])(null));
        	}
        	else
        	{
        		task.execute();
        	}
        }
        
        // Runs immediately without waiting for CopyFileTask, so SDK initialisation and unpacking
        // proceed concurrently.
        finishInit();
	    
    	// The action string must match what the slider broadcasts. onDestroy unregisters this
    	// receiver.
    	registerReceiver(mSliderReceiver, new IntentFilter("com.ironsource.mcslidermenu.MCWidgetCallbackAction"));

    }
    
    /**
     * The order matters: the Unity player is created and initialised first, MobileCore.init runs
     * before any slider call, the content view is set next, and only then is the Unity view added.
     * The layout must contain a FrameLayout with id "layout" and a LinearLayout with id
     * "linearLayout", because findViewById returns null for a missing id and the following calls
     * would throw.
     */
    private void finishInit()
    {
    	//add unity player to current activity
        mUnityPlayer = new UnityPlayer(this);
        // The Unity setting defaults to true, so the window goes fullscreen unless the player
        // settings say otherwise.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)) getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reads the GLES mode from the player settings, defaulting to 1, and passes it to init.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        // Unity-side Java calls locate this activity through this static field.
        UnityPlayer.currentActivity = this;
        
    	Resources res = getResources();
    	// getIdentifier returns 0 for a missing name, and getString(0) throws an uncaught
    	// NotFoundException, so the token resource is required.
    	int tokenId = res.getIdentifier(LANVATIA_DEVELOPER_TOKEN, "string", getPackageName());
    	String lanvatiaDeveloperToken = getString(tokenId);
    	MobileCore.LOG_TYPE logType = MobileCore.LOG_TYPE.PRODUCTION;
    	boolean debug;
    	// A missing bool resource makes getBoolean(0) throw NotFoundException. The catch keeps
    	// logType at PRODUCTION.
    	try
    	{
	    	int debugId = res.getIdentifier(LANVATIA_DEBUG, "bool", getPackageName());
	    	debug = res.getBoolean(debugId);
	    	if (debug)
	    	{
	    		logType = MobileCore.LOG_TYPE.DEBUG;
	    	}
    	}
    	catch (Resources.NotFoundException e)
    	{
    		Log.d(LOG_TAG, "finishInit | " + LANVATIA_DEBUG + " id was not found, setting log type production");
    	}
    	
    	// Default used when the array resource is missing or empty.
    	MobileCore.AD_UNITS[] finalMCAdUnits = { MobileCore.AD_UNITS.ALL_UNITS };
    	try
    	{
    		int adUnitsId = res.getIdentifier(LANVATIA_AD_UNITS, "array", getPackageName());
        	TypedArray adUnits = res.obtainTypedArray(adUnitsId);
    		// Each non-empty entry equal to one of the four constants adds its enum value in array
    		// order. For example, OFFERWALL, an unknown string and STICKEEZ give a two-element
    		// array. If every entry is unknown, the result is an empty array.
    		if ((adUnits != null) && (adUnits.length() > 0))
    		{
    			List<MobileCore.AD_UNITS> units = new ArrayList<MobileCore.AD_UNITS>();
    			for (int i = 0; i < adUnits.length(); ++i)
    			{
    				String s = adUnits.getString(i);
    				if (!TextUtils.isEmpty(s))
    				{
    					if (ALL_UNITS.equals(s))
    					{
    						units.add(MobileCore.AD_UNITS.ALL_UNITS);
    					}
    					else if (OFFERWALL.equals(s))
						{
    						units.add(MobileCore.AD_UNITS.OFFERWALL);
						}
    					else if (SLIDER.equals(s))
						{
    						units.add(MobileCore.AD_UNITS.SLIDER);
						}
    					else if (STICKEEZ.equals(s))
						{
    						units.add(MobileCore.AD_UNITS.STICKEEZ);
						}
    				}
    			}
    			adUnits.recycle();
    			// Sized to the list so toArray fills this array in place rather than allocating
    			// another.
    			finalMCAdUnits = new MobileCore.AD_UNITS[units.size()];
    			finalMCAdUnits = units.toArray(finalMCAdUnits);
    		}
    	}
    	catch (Resources.NotFoundException e)
    	{
    		Log.d(LOG_TAG, "finishInit | " + LANVATIA_AD_UNITS + " id was not found, setting ALL_UNITS");
    	}
    	// Only whether a token was found is logged, not its value.
    	Log.d(LOG_TAG, "finishInit | lanvatiaDeveloperToken set=" + !TextUtils.isEmpty(lanvatiaDeveloperToken));
    	Log.d(LOG_TAG, "finishInit | logType=" + logType);
    	for (int i = 0; i < finalMCAdUnits.length; ++i)
    	{
    		Log.d(LOG_TAG, "finalMCAdUnits[" + i + "]=" + finalMCAdUnits[i]);
    	}
    	// Passing this registers the activity with the SDK for the chosen units. The slider calls
    	// below depend on this init having run.
    	MobileCore.init(this, lanvatiaDeveloperToken, logType, finalMCAdUnits);
    	boolean withSlider = false;
    	try
    	{
	    	int withSliderId = res.getIdentifier(LANVATIA_WITH_SLIDER, "bool", getPackageName());
	    	withSlider = res.getBoolean(withSliderId);
    	}
    	catch (Resources.NotFoundException e)
    	{
    		Log.d(LOG_TAG, "finishInit | " + LANVATIA_WITH_SLIDER + " id was not found, won't attach the slider");
    	}
    	
    	// This layout resource must exist; the slider path and setContentView both receive its id.
    	int contentViewId = res.getIdentifier(ACTIVITY_MAIN, "layout", getPackageName());
    	if (withSlider)
    	{
    		// use a custom slider json from res/raw if one is present
        	int customSliderJsonId = res.getIdentifier(LANVATIA_STATIC_JSON_NAME, "raw", getPackageName());
        	// 0 means no raw resource with that name, so the slider falls back to its default
        	// content.
        	if (customSliderJsonId != 0)
        	{
        		MobileCore.getSlider().setContentViewWithSlider(this, contentViewId, customSliderJsonId);
        	}
        	else
        	{
        		MobileCore.getSlider().setContentViewWithSlider(this, contentViewId);
        	}
    	}
    	else
    	{
	    	//set the layout as main view of current activity
	    	setContentView(contentViewId);
    	}
    	
    	//create new layout param for unity player
    	int id = res.getIdentifier("layout", "id", getPackageName());
        // The container must exist in activity_main; the Unity surface fills it completely.
        FrameLayout layout = (FrameLayout)findViewById(id);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
        										ViewGroup.LayoutParams.FILL_PARENT, 
        										ViewGroup.LayoutParams.FILL_PARENT);
        layout.addView(mUnityPlayer, lp);
        
        int idLinear = res.getIdentifier("linearLayout", "id", getPackageName());
        LinearLayout linear = (LinearLayout)findViewById(idLinear);
        // Raises the LinearLayout above the newly added Unity view so it stays visible on top.
        linear.bringToFront();
    }
    
    //======================================================================================================
    //                                                MobileCore Functions
    //======================================================================================================
    
    public void openUrl(final String url , final boolean internal)
    {
    	// Like the other command methods, this returns at once; the SDK call runs later on the UI
    	// thread and no result comes back to the caller.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "openUrl(), url=" + url + " | internal=" + internal);
				MobileCore.openUrl(MainActivity.this, url, internal);
			}
		});
    }
    
    public void showOfferwall()
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "showOfferwall()");
				// Passing this as the CallbackResponse routes the offerwall's outcome to
				// onConfirmation.
				MobileCore.showOfferWall(MainActivity.this, MainActivity.this);
			}
		});
    }
    
    public void showOfferwall(final boolean forceShow)
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "showOfferwall(), forceShow=" + forceShow);
				// forceShow is passed straight to the SDK overload; its response also arrives at
				// onConfirmation.
				MobileCore.showOfferWall(MainActivity.this, MainActivity.this, forceShow);
			}
		});
    }
    
    public void showOfferwallOnExit(final boolean show)
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "showOfferwallOnExit(), show=" + show);
				mShowOfferwallOnExit = show;
			}
		});
    }
    
    @Override
    public void onBackPressed() {
    	// When exit-offerwall is enabled, the back press shows the offerwall instead of closing.
    	// mIsClosing stays set, so the next onConfirmation call, whatever its type, calls
    	// finish().
    	if (mShowOfferwallOnExit)
    	{
    		mIsClosing = true;
    		MobileCore.showOfferWall(this, this);
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
    public void refreshOffers()
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "refreshOffers()");
				MobileCore.refreshOffers();
			}
		});
    }
    
    /**
     * Blocks the caller until the UI thread has queried the SDK, then returns the field it wrote.
     * It has the same thread precondition as startOnUiAndWait.
     */
    public boolean isOfferwallReady()
    {
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				isOfferwallReady = MobileCore.isOfferwallReady();
			}
		});
    	actionRunnable.startOnUiAndWait();
    	return isOfferwallReady;
    }
    
    /**
     * Only OFFERWALL and STICKEEZ are forwarded; ready events for other units are ignored.
     */
    public void onReady(MobileCore.AD_UNITS adUnit) {
		if (adUnit == MobileCore.AD_UNITS.OFFERWALL)
		{
			onOfferwallReady();
		}
		else if (adUnit == MobileCore.AD_UNITS.STICKEEZ)
		{
			onStickeezReady();
		}
	}
    
    /**
     * After this, the SDK reports offerwall readiness through onReady, which forwards it to Unity.
     */
    public void setOfferwallReadyListener()
    {
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(LOG_TAG, "setOfferwallReadyListener()");
				MobileCore.setOfferwallReadyListener(MainActivity.this);
			}
		});
    }
    
    public void setStickeezReadyListener()
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "setStickeezReadyListener()");
				MobileCore.setStickeezReadyListener(MainActivity.this);
			}
		});
    }
    
    public void onStickeezReady() {
		if (mGameObjectName != null)
		{
			Log.d(LOG_TAG, "onStickeezReady()");
			// The Unity method names differ in case ("onStickeezReady" here, "OnOfferwallReady"
			// below), and the receiving script must match them exactly.
			UnityPlayer.UnitySendMessage(mGameObjectName, "onStickeezReady", "");
		}
	}
    
    public void onOfferwallReady() {
		if (mGameObjectName != null)
		{
			Log.d(LOG_TAG, "onOfferwallReady()");
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnOfferwallReady", "");
		}
	}
    
    public void setGameObjectForCallback(String gameObjectName) {
    	// May be null; every path that sends to Unity checks for null first and drops the message.
    	mGameObjectName = gameObjectName;
    }

	@Override
	public void onConfirmation(TYPE responseType) {
		Log.d(LOG_TAG, "onConfirmation");
		if (mIsClosing)
		{
			finish();
		}
		else if (mGameObjectName != null)
		{
			switch (responseType) {
			case OFFERWALL_NOT_READY:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NOT_READY");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NOT_READY");
				break;
			case OFFERWALL_ALREADY_SHOWING:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_ALREADY_SHOWING");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_ALREADY_SHOWING");
				break;
			case OFFERWALL_BACK:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_BACK");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_BACK");
				break;
			case OFFERWALL_QUIT:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_QUIT");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_QUIT");
				break;
			case OFFERWALL_NO_CONNECTION:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NO_CONNECTION");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NO_CONNECTION");
				break;
			case OFFERWALL_SHOW_ERROR:
				Log.d(LOG_TAG, "onConfirmation, OFFERWALL_SHOW_ERROR");
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_SHOW_ERROR");
				break;
			// Any other response type is dropped without a message.
			default:
				break;
			}
		}
		
	}
    
    /**
     * isSuccessful becomes true only when both unpack steps finish without an exception and the
     * preloader extraction reports success.
     * onPostExecute runs on the UI thread and then stores false for the preference. After a
     * failure the flag stays true and the next onCreate tries again.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Void>
    {
    	boolean isSuccessful = false;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
				installZipFromAssets(ZIPPED_FILE, getFilesDir() , null );
				isSuccessful = loadAndStorePreloaderZip("preloader.zip");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		if (isSuccessful)
    		{
    			SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	        // commit() writes synchronously, so the flag is on disk before this returns.
    	        sharedPrefs.edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
    		}
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * Unpacks the asset zip and flattens it: only the last path component of each entry is kept.
     * For example, "a/b/offerwall.js" becomes files/offerwall_assets/offerwall.js and "x/logo.png"
     * becomes files/logo.png. The method returns true whenever no exception escapes.
     */
    private boolean installZipFromAssets(String zipAssetName, File targetDirectory , File optionalSourceId) throws IOException, FileNotFoundException{
	        try (ZipInputStream zis = new ZipInputStream(getAssets().open(zipAssetName))) {
		        ZipEntry ze;
		        int count;
		        byte[] buffer = new byte[8192];
		        while ((ze = zis.getNextEntry()) != null) {

		        	File filePath = new File(ze.getName());
		            String filename = filePath.getName();

		            File tgtFile = null;
		            File destinationDir = targetDirectory;
		            if ( filename.startsWith("offerwall") ) {
		            	Log.d( LOG_TAG , "FileTask | installZipFromAssets | filename.startsWith(\"offerwall\")" );
		            	destinationDir = new File( targetDirectory , "offerwall_assets" );
		            	destinationDir.mkdirs();
		            }
	            
	            	tgtFile = new File( destinationDir , filename);
		            Log.d( LOG_TAG , "FileTask | installZipFromAssets | destinationDir="+destinationDir+" | filename=" + filename );
	            
		            // A directory entry becomes a directory named after its last component under
		            // destinationDir. File entries are streamed in chunks of up to 8192 bytes.
		            if (!(ze.isDirectory())) {
		                try (FileOutputStream fout = new FileOutputStream(tgtFile);
		                		BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length)) {
			                // read returns -1 at the end of the current entry, not of the whole archive.
			                while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
			                    bufferOut.write(buffer, 0, count);
			                }

		                }
		            } else {
		                tgtFile.mkdirs();
		            }
		            zis.closeEntry();
		        }
	        }
	        
	        return true;
	    }
    
  
    /**
     * Callback that BlockingOnUIRunnable runs on the UI thread before it releases the waiting
     * caller.
     */
    public interface BlockingOnUIRunnableListener
	{
		void onRunOnUIThread();
	}
    
    /**
     * Lets a non-UI thread run the listener on the UI thread and wait until it has finished, so
     * the query methods can return values the UI thread produced. One instance is made per call.
     */
    public class BlockingOnUIRunnable
	{
		private Activity activity;
		private Runnable uiRunnable;
		private BlockingOnUIRunnableListener listener;
		
		public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener)
		{
			this.activity = activity;
			this.listener = listener;
			uiRunnable = new Runnable() {
				
				@Override
				public void run() {
					// A null listener only skips the work; the waiting caller is still notified.
					if (BlockingOnUIRunnable.this.listener != null)
					{
						BlockingOnUIRunnable.this.listener.onRunOnUIThread();
					}
					// Inside the anonymous Runnable, this is uiRunnable itself, which is the same
					// monitor that startOnUiAndWait waits on.
					synchronized (this)
					{
						this.notify();
					}
				}
			};
		}
		
		public void startOnUiAndWait()
		{
			// The caller holds the monitor while posting, so the UI thread cannot reach notify
			// until wait() releases it, and the wake-up can't be missed. Calling this on the UI
			// thread runs the runnable inline, so notify comes before wait and the caller never
			// wakes. If interrupted, it returns early and the caller reads whatever value the
			// field held before.
			synchronized (uiRunnable)
			{
				activity.runOnUiThread(uiRunnable);
				try
				{
					uiRunnable.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mUnityPlayer is null if finishInit never assigned it, so each lifecycle forward checks
		// for null.
		if (mUnityPlayer != null)
		{
			mUnityPlayer.quit();
		}
		// Pairs with the registration in onCreate.
		unregisterReceiver(mSliderReceiver);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(LOG_TAG, "onPause | isFinishing()=" + isFinishing());
		if (mUnityPlayer != null)
		{
			mUnityPlayer.pause();
			// When the activity is finishing, the player is quit here already at pause; onDestroy
			// then calls quit again.
			if (isFinishing())
			{
				mUnityPlayer.quit();
			}
		}
	}
	
	@Override 
	protected void onResume () 
	{
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		if (mUnityPlayer != null)
		{
			mUnityPlayer.resume();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null)
		{
			mUnityPlayer.configurationChanged(newConfig);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null)
		{
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}
	
	//======================================================================================================
	//                                                Slider Functions
	//======================================================================================================

	public void setWidgetTextProperty(final String widgetId,final String property, final String text) 
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MCEWidgetTextProperties MCProperty = null;
				if (MainActivity.WIDGET_PROPERTY_MAIN_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.MAIN_TEXT;
				}
				else if (MainActivity.WIDGET_PROPERTY_SECONDARY_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.SECONDARY_TEXT;
				}
				else if (MainActivity.WIDGET_PROPERTY_BADGE_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.BADGE_TEXT;
				}
				if (MCProperty != null)
				{
					MobileCore.getSlider().setWidgetTextProperty(widgetId, MCProperty, text);
				}
			}
		});
	}
	
	/**
	 * Blocks until the UI thread stores the value. An unknown property name yields "" rather than
	 * an SDK lookup.
	 */
	public String getWidgetTextProperty(final String widgetId,final String property)
	{
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(MainActivity.this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				MCEWidgetTextProperties MCProperty = null;
				if (MainActivity.WIDGET_PROPERTY_MAIN_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.MAIN_TEXT;
				}
				else if (MainActivity.WIDGET_PROPERTY_SECONDARY_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.SECONDARY_TEXT;
				}
				else if (MainActivity.WIDGET_PROPERTY_BADGE_TEXT.equals(property))
				{
					MCProperty = MCEWidgetTextProperties.BADGE_TEXT;
				}
				if (MCProperty != null)
				{
					widgetTextProperty = MobileCore.getSlider().getWidgetTextProperty(widgetId, MCProperty);
				}
				else
				{
					widgetTextProperty = "";
				}
			}
		});
		actionRunnable.startOnUiAndWait();
		return widgetTextProperty;
	}
	
	public void setWidgetIconResource(final String widgetId, String resDrawableName) 
	{
		Resources res = getResources();
		// The drawable is looked up by name on the calling thread. A result of 0 means not found,
		// and the call is skipped silently.
		final int resId = res.getIdentifier(resDrawableName, "drawable", getPackageName());
		Log.d(LOG_TAG, "setWidgetIconResource | resId=" + resId);
		if (resId != 0)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					MobileCore.getSlider().setWidgetIconResource(widgetId, resId);
				}
			});
		}
	}

	/**
	 * Like the other slider commands below, this needs the slider attached in finishInit; each
	 * returns at once and runs on the UI thread.
	 */
	public void openSliderMenu(final boolean animate)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.getSlider().openSliderMenu(animate);
			}
		});
	}
	
	public void closeSliderMenu(final boolean animate)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.getSlider().closeSliderMenu(animate);
			}
		});
	}
	
	public void toggleSliderMenu(final boolean animate)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "toggleSliderMenu | animate=" + animate);
				MobileCore.getSlider().toggleSliderMenu(animate);
			}
		});
	}
	
	public void showWidget(final String widgetId)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.getSlider().showWidget(widgetId);
			}
		});
	}
	
	public void hideWidget(final String widgetId)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.getSlider().hideWidget(widgetId);
			}
		});
	}
	
	public void setEmphasizedWidget(final String widgetId)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.getSlider().setEmphasizedWidget(widgetId);
			}
		});
	}
	
	/**
	 * Blocks until the UI thread reads the slider state, then returns the shared field.
	 */
	public boolean isSliderMenuOpen()
	{
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(MainActivity.this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				isSliderMenuOpen = MobileCore.getSlider().isSliderMenuOpen();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isSliderMenuOpen;
	}
	
	//======================================================================================================
    //                                                StickeEEz
    //======================================================================================================
	
	public void showStickee()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "showStickee()");
				MobileCore.showStickee(MainActivity.this);
			}
		});
	}
	
	public void hideStickee()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MobileCore.hideStickee();
			}
		});
	}
	
	/**
	 * The three Stickee queries follow the same pattern: a blocking UI-thread read into a public
	 * field that is then returned.
	 */
	public boolean isStickeeReady()
	{
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				isStickeeReady = MobileCore.isStickeeReady();
			}
		});
    	actionRunnable.startOnUiAndWait();
    	return isStickeeReady;
	}
	
	public boolean isStickeeShowing()
	{
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				isStickeeShowing = MobileCore.isStickeeShowing();
			}
		});
    	actionRunnable.startOnUiAndWait();
    	return isStickeeShowing;
	}
	
	public boolean isStickeeShowingOffers()
	{
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				isStickeeShowingOffers = MobileCore.isStickeeShowingOffers();
			}
		});
    	actionRunnable.startOnUiAndWait();
    	return isStickeeShowingOffers;
	}
	
	/**
	 * Loads the zip file into internal memory location
	 */
	private boolean loadAndStorePreloaderZip(String fileName) throws IOException
	{
		Log.d(LOG_TAG, "loadAndStorePreloaderZip | fileName=" + fileName);
		// Copies the asset byte for byte into the files directory under the same name, then
		// extracts it next to itself.
		String path   = getFilesDir().getPath()+"/" ;
		File   file   = new File(path, fileName);
		try (InputStream inputstream = getAssets().open(fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			byte[] buffer = new byte[1024];
	        int    length = 0;

	        while ((length = inputstream.read(buffer)) != -1) {
	        	fileOutputStream.write(buffer, 0, length);
	        }

	        fileOutputStream.flush();
		}
        
        
        // For "preloader.zip" the copy is files/preloader.zip and the contents go under
        // files/preloader/. An extraction failure comes back as false rather than as an exception.
        boolean zipToInternalMemorySuccess = MainActivity.zipFileToInternalMemory( getFilesDir().getPath()+"/"  , file );
        Log.d(LOG_TAG, "loadAndStorePreloaderZip | zipToInternalMemorySuccess=" + zipToInternalMemorySuccess);
        return zipToInternalMemorySuccess;
		
	}
	
	/**
	 * Un-Zips the preloader content to internal memory where preloader can access the files
	 */
	public static boolean zipFileToInternalMemory(String path, File zipFile) {

		  try (InputStream is    = new FileInputStream( zipFile );
		       ZipInputStream zis   = new ZipInputStream(new BufferedInputStream(is))) {
		    ZipEntry ze;

		    // Drops the last four characters, expecting a ".zip" suffix. A name shorter than four
		    // characters throws StringIndexOutOfBoundsException, which the IOException catch does
		    // not handle.
		    String   dirname = zipFile.getName().substring(0, zipFile.getName().length()-4) ;
		    File filePath = new File(path +"/" + dirname  );

		    if(!filePath.exists()) {
		       filePath.mkdirs();
		    }

		    // Unlike installZipFromAssets, this keeps each entry's relative path. It skips
		    // directory entries and creates the parent directories for each file as needed.
		    while ((ze = zis.getNextEntry()) != null) {

		      ByteArrayOutputStream baos = new ByteArrayOutputStream();

		      byte[] buffer = new byte[1024];
		      int    count;

		      if(ze.isDirectory()){
		         continue;
		      }

		      File dirFile = new File(path+"/"+dirname+"/"+ze.getName() );
		      if(!dirFile.getParentFile().exists()){
		         dirFile.getParentFile().mkdirs(); 
		      }

		      String fileName = ze.getName();
		      File   currFile = new File( path+"/"+dirname  , fileName);
		      currFile.getParentFile().mkdirs();

		      // Each chunk passes through baos and is written out at once, and reset() clears it,
		      // so baos never holds more than one chunk.
		      try (FileOutputStream fout = new FileOutputStream( currFile )) {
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

		  } catch(IOException e) {
		    e.printStackTrace();
		    return false;
		  }
		  return true;

		}
    
}
