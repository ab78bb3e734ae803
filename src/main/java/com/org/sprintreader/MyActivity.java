/*
 * Runs a speed reader that flashes text one word at a time around a highlighted focus letter. The
 * menu offers a .txt or .epub file, the clipboard, or text shared into the app; a background task
 * turns the chosen source into word tokens, and the reader screen walks through them. The menu,
 * reader and settings screens are layouts swapped inside this one activity: currentScreen names
 * the one shown, and menuSceneWork, readerSceneWork and settingsSceneWork rebind the views after
 * each setContentView. While the finger is held or reading has been toggled on, a 10 ms tick
 * posted to the UI thread advances the word. Each word's delay is scaled by the speed setting, the
 * touch position, the word's length and its punctuation. Settings, bookmarks and intro state are
 * kept in shared preferences through savePrefs and loadPrefs, and parsed books are cached as
 * space-joined tokens in private storage.
 */
package com.org.sprintreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.nineoldandroids.view.ViewHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * Every field outlives the layout swaps, so a view reference is valid only until the next
 * setContentView; each scene method looks its views up again before using them.
 */
public class MyActivity extends Activity
{
	/**
	 * Set to this in onCreate; used as the Context for dialogs and toasts built inside listeners
	 * and inner classes.
	 */
	public Activity activity;
	
	private Button readButton;
	private Button infoButton;
	private TextView selectedBookTV;
	private EditText textSizeField;
	private EditText bgTextSizeField;
	private CheckBox fadingCheckBox;
	private Button textColorButton;
	private Button bgTextColorButton;
	private Button bgColorButton;
	private Button mainLetterColorButton;
	private Button restoreDefaultsButton;
	private TableRow row1;
	private TableRow row2;
	private Button buyButton;
	private Button buyButton2;
	private Button selectButton;
	private Button goButton;
	private SeekBar readSpeedSeekBar;

	private TextView maxWpmPrw;
	private TextView normWpmPrw;
	
	private Button upButton;
	private TextView upSampleTextView;
	private TextView downSampleTextView;
	private LinearLayout bgSampleLinearLayout;
	private TextView maxWpmTextView;
	private TextView normalWpmTextView;
	private TextView upBgTextView;
	private TextView downBgTextView;
	private SeekBar seekBar;
	private Button downButton;
	private TextView leftSampleTextView;
	private TextView rightSampleTextView;
	private TextView centerSampleTextView;
	private RelativeLayout upBgTextRL;
	private RelativeLayout downBgTextRL;
	private TextView leftTextView;
	private TextView rightTextView;
	private TextView centerTextView;
	/**
	 * Speed seek bar position, 0 to 100. nextWord divides the delay by (progressFromWpmBar + 30) /
	 * 100, so 50 gives a divisor of 0.8 and 75 gives 1.05. The settings listener holds it at 75
	 * unless socialUsed, and savePrefs stores it only once the intro has been seen.
	 */
	private int progressFromWpmBar = 50;
	private TextView panelWpmTV;
	private RelativeLayout screenRelativeLayout;
	private  ScrollView scrollView;
	private TextView centeredLayout;
	private TextView centeredLayout2;
	private int centeredLayoutHeight;
	private int upTextNeededPadding;
	private Button readFromClipboardButton;
	private ImageView upNick;
	private ImageView downNick;
	private ImageView upLine;
	private ImageView downLine;
	/**
	 * Left margin in dp for the two bracket nick images, textSize / 2 - 65; for a textSize of 18
	 * that is 9 - 65 = -56 dp.
	 */
	private int nicksOffset;
	private CheckBox showBracketsCheckBox;
	private TableRow rowPaidButton2;
	private RelativeLayout topSampleBracket;
	private RelativeLayout bottomSampleBracket;
	/**
	 * True until the third page of the help overlay is tapped. While it is true, each reader start
	 * after the intro opens the three-page help.
	 */
	private boolean seeFirstTime;
	private Button goFaster;
	private Button goSlower;
	private Button goAgain;	
	private LinearLayout introduceButtonsView;
	private LinearLayout waitForTapLL;
	private Button endIntro;
	
	public String bookFormat;
	
	private int launchCount;
	private long dateFirstLaunch;
	private boolean showRateApp;
	/**
	 * Set by the intro tick when the last word of the current step's text is on screen; the next
	 * onWordDelayOver then ends the step instead of advancing.
	 */
	private boolean introHideWordAfterShowingIt;
	private boolean socialUsed;
	private boolean needToSetBlankFieldAfterWord = false;
	/**
	 * 1.6 during the blank pause after a sentence end, otherwise 1; the tick multiplies the blank
	 * pause by it.
	 */
	private float blankFieldDelayMultiplier = 1;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch of the progress bar, so only
	 * finger drags move the reading position.
	 */
	private boolean scrollingProgressBarWithFinger;
	
	private RelativeLayout introRL;
	private RelativeLayout intro2RL;
	private RelativeLayout intro3RL;
	
	/**
	 * Makes the tap-to-start fade start timerIntro only once per intro step; reset to false by
	 * each intro button.
	 */
	private boolean welcomeDone;
	
	private SharedPreferences settings;
	/**
	 * String.split reads this as a regex of one space, so each single space ends a token and two
	 * spaces in a row yield an empty token.
	 */
	private String delimiter = " ";
	private String[] inputWordsArray;
	
	/**
	 * The intro tick does nothing while this is false; the tap-to-start fade sets it and the end
	 * of a step clears it.
	 */
	private boolean goIntroduce;
	/**
	 * Created during activity construction on the main thread, so runnables posted to it run on
	 * the UI thread even when the executors' threads post them.
	 */
	private Handler mTimerHandler = new Handler();
	
	private String temp;
	/**
	 * The last two path segments of the chosen file, such as Books/a.txt; its last segment is the
	 * cache file name and bookmark key.
	 */
	public String selectedName;
	private String filePath;
	
	private ColorPicker colorPicker;
	private ValueBar valueBar;
	private SaturationBar saturationBar;
	
	/**
	 * Raw chunks before splitting: the clipboard text, the shared text, the whole .txt file, or
	 * one entry per HTML line of an .epub.
	 */
	private ArrayList <String> wordsArray;
	/**
	 * The word tokens the reader walks through; wordArrayIter indexes it and wordArray2Size caches
	 * its size.
	 */
	private ArrayList <String> wordsArray2; 
	
	private View.OnTouchListener waitForTapTouchListener;
	private View.OnTouchListener buyButtonListener;
	/**
	 * Created in onCreate and attached to upButton by readerSceneWork, which adds the gesture
	 * listener to it.
	 */
	private OnTouchListenerCollection listenerCollector;
	
	/**
	 * Runs task2, the fade of the tap-to-start word; replaced on each touch because a shut-down
	 * executor cannot be reused.
	 */
	private ScheduledExecutorService exec2;
	private TimerTask task2;
	private Runnable task;
	/**
	 * True while the finger rests far enough left to rewind; nextWord then steps the index
	 * backwards.
	 */
	private boolean holdingFingerToUp;
	/**
	 * True for 500 ms after a press; a release inside that window counts as a tap, not a hold.
	 */
	private boolean itMayBeClick;
	/**
	 * Flips on each tap; while it is on, holdingFinger is left true after release, so reading
	 * keeps going without a finger on the screen.
	 */
	private boolean autoRead;
	/**
	 * Blocks repeated End intro presses for two seconds; a java.util.Timer thread sets it back to
	 * false.
	 */
	public boolean	 pressedEndIntro = false;
	/**
	 * The part of the word before the focus letter; c holds the focus letter and right holds the
	 * rest, all set by setWordPlace.
	 */
	private String left;
	private String right;
	private String c;
	private int wordLen = 0;
	/**
	 * One of "menu", "screen", "settingsFromScreen" or "settingsFromMenu"; onBackPressed and
	 * onConfigurationChanged pick their branch by it.
	 */
	public String currentScreen;
	private View.OnTouchListener downPressTouchListener;
	private View.OnLongClickListener onLongClickListener;
	
	
	/**
	 * False while the intro runs; stored under the key "seenIntoduce", which savePrefs, loadPrefs
	 * and showAboutReplayDialog all spell the same way.
	 */
	private boolean seenIntroduce;
	/**
	 * Set by a loader when no text could be read; LoadBook.onPostExecute then returns to the menu
	 * instead of opening the reader.
	 */
	private boolean empty = false;
	
	private boolean showBrackets;
	private String epubline = "";
	private int epubIter = 0;
	/**
	 * Hrefs of .epub resources already read in this parse; cleared before each table-of-contents
	 * walk.
	 */
	private Set<String> epubHrefsRead = new HashSet<String>();
	
	/**
	 * Maps a book file name to the index of the word that was on screen; replaced by the stored
	 * map each time loadPrefs runs.
	 */
	private Map<String, Integer> bookmarksMap = new HashMap<String, Integer>();
	/**
	 * Single-thread executor that runs timerIntro every 10 ms, in the intro and in normal reading
	 * alike. It is shut down whenever the reader is left, and a new one is made for each start.
	 */
	private ScheduledExecutorService timerIntroExec;
	private GestureDetector gestureDetector;
	private TimerTask timerIntro;
	private float backSpeedRelativity;
	/**
	 * Panel fade state: the tick moves panelAlpha toward 1 or toward 0 while changingPanelAlpha is
	 * true, with panelAlphaGrowing giving the direction.
	 */
	private boolean changingPanelAlpha;
	private boolean panelAlphaGrowing;
	private float panelAlpha;
	/**
	 * True while the intro is being replayed from the menu; it keeps the full menu visible even
	 * though seenIntroduce is false.
	 */
	private boolean repeatingIntro;
	private View.OnTouchListener introRLTouchListener;
	private View.OnTouchListener intro2RLTouchListener;
	private View.OnTouchListener intro3RLTouchListener;
	/**
	 * The current intro step, 1 to 4, which picks the text, the speed and the buttons shown at the
	 * end of the step.
	 */
	private int introStep;
	private View.OnTouchListener goAgainTouchListener;
	private View.OnTouchListener goFasterTouchListener;
	private View.OnTouchListener goSlowerTouchListener;
	private View.OnTouchListener endIntroTouchListener;
	private RelativeLayout barRelativeLayout;
	private RelativeLayout subBarRelativeLayout;
	
	private Display display;
	private boolean needBlankPause;
	private ClipboardManager clipboard;
	/**
	 * Makes LoadBook read the clipboard; it also ignores further clipboard clicks until the load
	 * finishes.
	 */
	private boolean needFromClipboard;
	/**
	 * Clears itMayBeClick 500 ms after a press; posted through abortWaitForFingerUpHandler.
	 */
	private Runnable abortWaitForFingerUpRunnable;
	private Handler abortWaitForFingerUpHandler;

	private TextView endedReadingTV;
	private EditText postET;
	private boolean postingPromo;
	/**
	 * Set by the share buttons, so that after authorization ResponseListener posts the typed text
	 * instead of the promo image.
	 */
	private boolean sharingAfterText;
	private View.OnTouchListener infoButtonTouchListener;
	/**
	 * Blocks repeated Yes presses on the replay dialog for two seconds.
	 */
	private boolean justPressedReplayCallDialog;
	private AdView adView;
	private AdView adView2;

	// Facebook and Twitter
	private SocialAuthAdapter adapter;
	/**
	 * True from the start of a promo upload until its listener reports back; it stops a second
	 * upload from starting meanwhile.
	 */
	private boolean uploadingPromo;
	private View.OnTouchListener bgTextColorButtonListener;
	private View.OnTouchListener bgColorButtonListener;
	private View.OnTouchListener mainLetterColorButtonListener;
	private View.OnTouchListener textColorButtonListener;

	/**
	 * Which colour field the picker edits: "sampleWordColor", "centerLetterColor", "bgTextColor"
	 * or "bgColor".
	 */
	private String tempColorTarget;

	/**
	 * Fade requests for the context text above and below the word; the tick changes bgTextAlpha
	 * while one of them is set.
	 */
	private boolean needHideBg;
	private boolean needShowBg;
	
	
	/**
	 * Current alpha, 0 to 1, shared by the up and down context text views.
	 */
	private float bgTextAlpha;

	private DisplayMetrics metrics;

	private int bgColor;
	private int bgTextColor;
	private int wordColor;
	private int wordCenterColor;
	private int bgTextSize;
	/**
	 * Word size in sp; bgTextSize is the context text size, in the same units.
	 */
	private int textSize;
	/**
	 * Static, so its value is shared by every instance in the process; the settings checkbox and
	 * loadPrefs set it.
	 */
	private static boolean textFadingEnabled = true;

	/**
	 * Index of the next word to show. nextWord shows a word and then increments, so while reading
	 * forward the word on screen is at wordArrayIter - 1.
	 */
	private int wordArrayIter;
	private int wordArray2Size;

	private boolean holdingFinger = false;
	
	public static final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Multiplier on each word's delay: 1 is normal, above 1 is slower (up to 1.5 at the left edge)
	 * and below 1 is faster (down to 0.665). The intro steps fix it at 0.8 to 0.65.
	 */
	private float relativity;
	
	/**
	 * Milliseconds since the current word or blank pause began; the tick adds 10 per run and
	 * onWordDelayOver sets it back to 0.
	 */
	private int timerIter;
	private float currentBookProgress;
	/**
	 * Starts at 10 so the first setWordFromArrayBasedOnIter call updates the progress at once;
	 * after that, progress is updated every fifth call.
	 */
	private int saveProgressIter = 10;
	/**
	 * Base delay per word in ms before any scaling; delayOnWord is the delay of the word now on
	 * screen.
	 */
	private float defaultDelayOnWord = 150;
	private float delayOnWord = defaultDelayOnWord;
	/**
	 * Extra factors on the current word's wait; the tick resets both to 1 once the word's time is
	 * up.
	 */
	private float firstInSentenceWordDelayMultiplier = 1;
	private float lastInSentenceWordDelayMultiplier = 1;
			   
	private float blankFieldDelay = 150;
	private boolean blankSpaceNow;
	private boolean firstInSentenceNow;
	private boolean lastInSentenceNow;

	/**
	 * Words per minute shown in the panel, with defaults 300 and 450; setWpmInPanel caps the panel
	 * at maxWpm.
	 */
	private int normWpm;
	private int maxWpm;
	
	
	private boolean lastWord;
	/**
	 * True until the first word has been laid out by the tick.
	 */
	private boolean firstWordNow;
	
	private String word;
	
	private static final String APP_PNAME = "com.org.sprintreader";
	private static final String APP_TITLE = "Sprint Reader";
	/**
	 * The rate prompt appears once at least LAUNCHES_UNTIL_PROMPT menu visits and
	 * DAYS_UNTIL_PROMPT days have passed since dateFirstLaunch.
	 */
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	
	/**
	 * When false, log writes nothing.
	 */
	private boolean DEV_DEBUGGING_ON = false;
	
	private static final int PICKFILE_RESULT_CODE = 0;
	
	/**
	 * Fling thresholds for MyGestureDetector, in pixels and pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 800;
	private static final int SWIPE_THRESHOLD_VELOCITY = 40;
	
	/**
	 * This method shows a dialog to change the current text color setting.
	 */
	
	private void showColorPicker()
	{
		AlertDialog.Builder colorDialogBuilder;
		colorDialogBuilder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogview = inflater.inflate(R.layout.colorpicker, null);
		colorDialogBuilder.setView(dialogview);
		
		colorPicker = (ColorPicker) dialogview.findViewById(R.id.picker);
		valueBar  = (ValueBar) dialogview.findViewById(R.id.valuebar);
		saturationBar  = (SaturationBar) dialogview.findViewById(R.id.saturationbar);

		colorPicker.addValueBar(valueBar);
		colorPicker.addSaturationBar(saturationBar);
		colorPicker.setShowOldCenterColor(false);
		
		// The listener writes the chosen field on every change, before Ok is pressed. Ok only
		// repaints the samples; Cancel puts back the colours that the dialog opened with.
		final int[] oldColors = {wordColor, wordCenterColor, bgTextColor, bgColor};
		colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener()
		{
			@Override
			public void onColorChanged(int color)
			{
				// tempColorTarget is set by colorpicker just before this dialog opens; any other
				// target string changes no colour.
				if (tempColorTarget.equals("sampleWordColor"))
				{
					wordColor = color;
				}
				else if (tempColorTarget.equals("centerLetterColor"))
				{
					wordCenterColor = color;
				}
				else if (tempColorTarget.equals("bgTextColor"))
				{
					bgTextColor  = color;
				}
				else if (tempColorTarget.equals("bgColor"))
				{
					bgColor = color;
				}
			}
		});
		
		// Set the dialog title
		colorDialogBuilder.setTitle("Choose color");
		// Ok does not store anything: the colour fields were already written by the listener, and
		// they reach preferences on the next savePrefs call, such as the one in onStop.
		colorDialogBuilder.setPositiveButton("  Ok  ", 
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				leftSampleTextView.setTextColor(wordColor);
				rightSampleTextView.setTextColor(wordColor);
				centerSampleTextView.setTextColor(wordCenterColor);
				
				upSampleTextView.setTextColor(bgTextColor);
				downSampleTextView.setTextColor(bgTextColor);
				bgSampleLinearLayout.setBackgroundColor(bgColor);

			}
		});
		
		colorDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int id)
		    {
		        wordColor = oldColors[0];
		        wordCenterColor = oldColors[1];
		        bgTextColor = oldColors[2];
		        bgColor = oldColors[3];
		        dialog.cancel();
		    }
		});
		
		colorDialogBuilder.show();
	}
	
	/**
	 * Creates at most one tracker per TrackerName and caches it in mTrackers; every tracker is
	 * built from the same R.xml.global_tracker config. The method is synchronized so two threads
	 * cannot both create a tracker for the same name.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
    		Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
	      	mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	  }
	
	/**
	 * Keys for mTrackers; onCreate requests APP_TRACKER.
	 */
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	}
	  
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>(); 
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		
	    Tracker t = getTracker(TrackerName.APP_TRACKER);

	    // Set screen name.
	    t.setScreenName("onCreate");

	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
	    setContentView(R.layout.menu);
		// Keeps the display on while this activity is in front, so the screen does not dim during
		// reading.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadPrefs();

		Intent receivedIntent = getIntent();
		String receivedAction = receivedIntent.getAction();
		String receivedType = receivedIntent.getType();

		if (receivedAction.equals(Intent.ACTION_SEND) && receivedType.startsWith("text/")) {
			receivedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
			if (receivedText != null) {
				new LoadTextFromSendIntent().execute("");
			}
		} else if (receivedAction.equals(Intent.ACTION_MAIN)) {
			// app opens with main intent
		}
		
		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The menu banner ad is requested only after the intro has been seen.
		if (seenIntroduce)
		{
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(adRequest);		
		}

		currentScreen = "menu";
		menuSceneWork();
		// Assigned after LoadTextFromSendIntent was started above. That task's onPostExecute runs
		// on the UI thread only after onCreate returns, so readerSceneWork still finds this
		// collector.
		listenerCollector = new OnTouchListenerCollection();

	}
	
	private String receivedText;

	public void onBackPressed()
	{
		if (currentScreen.equals("menu"))
		{
			finish();
		}
		if (currentScreen.equals("screen"))
		{
			// Stops the 10 ms tick, so no more word steps are scheduled once the reader layout is
			// gone.
			timerIntroExec.shutdownNow();
			
			if (seenIntroduce)
			{
				
				// The word on screen sits at wordArrayIter - 1, so that is the index stored; at 0
				// the first word is stored as it is. For example, with wordArrayIter at 120, the
				// bookmark is 119.
				if (wordArrayIter==0)
				{
					bookmarksMap.put(bookPureName, wordArrayIter);				
				}
				else
				{
					bookmarksMap.put(bookPureName, wordArrayIter-1);	
				}
		
				log("---------------------------save from screen: " + wordArrayIter);
				savePrefs();
				
				setContentView(R.layout.menu);		
				currentScreen = "menu";
				
				if (repeatingIntro)
				{
					seenIntroduce = true;
				}
				
				menuSceneWork();
			}
			else
			{
				// During the intro, Back opens the dialog whose Ok marks the intro as seen and
				// returns to the menu.
				showAboutReplayDialog();
			}
		}
		if (currentScreen.equals("settingsFromScreen"))
		{
			// Settings changed only in memory are saved before readerSceneWork reloads them.
			savePrefs();
			setContentView(R.layout.screen);
			currentScreen = "screen";
			readerSceneWork();
		}
	}
	
	/**
	 * Called when the file choosing activity has finished.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (data != null)
	    {
		    // The file picker reports success through result code 100 with the path under the
		    // "path" extra; requestCode is not checked.
		    switch(resultCode)
		    {
		    	case (100):
		    	{
		    		Bundle bun = data.getExtras();
		    		filePath = bun.getString("path");

		    		if (!filePath.endsWith(".txt") && !filePath.endsWith(".epub"))
		    		{
		    			Toast.makeText(this, "File must be .epub or .txt", Toast.LENGTH_LONG).show();
		    			selectedBookTV.setVisibility(View.INVISIBLE);
		    			log("==============format not supported!");
		    		}
		    		else
		    		{
		        		if (filePath.contains("//"))
		        		{
		        			filePath = filePath.split("//")[1];
		        		}
		        		// Keeps the last two segments, so /sdcard/Books/a.txt gives Books/a.txt.
		        		String[] temp = filePath.split("/");
		    			this.selectedName = temp[temp.length-2]+"/"+temp[temp.length-1]; 
		    			
		    			selectedBookTV.setText(selectedName);
		    			selectedBookTV.setVisibility(View.VISIBLE);
		    			log("-----------path: " + filePath);  	
		    			savePrefs();
		    		}

		    		break;
		    	}
		    }	   
	    }
	 }		

	private String upText;
	private String downText; 
	
	/**
	 * Loads one of four fixed intro texts and its speed into wordsArray2. Each later step sets a
	 * lower relativity (0.8, 0.75, 0.7, then 0.65), so words come faster, and each keeps
	 * progressFromWpmBar at 50. With relativity 0.8, nextWord's base delay is 150 × 0.8 × 1.25 /
	 * 0.8 = 150 ms before length factors. A level outside 1 to 4 changes nothing.
	 */
	private void prepareIntroduction(int introLevel) {
		switch (introLevel) {
		case 1:
			relativity = 0.8f;
			progressFromWpmBar = 50;

			wordsArray = new ArrayList<String>();
			wordsArray2 = new ArrayList<String>();
			temp = "";
			
			wordsArray.add("Welcome to Sprint Reader. This intro will introduce all the abilities of speed reading to you! We are starting now at 250 words per minute. It's already faster then the average reading speed of 200 words per minute. Tap to go faster when you get used to this speed.");

			for (String aWordsArray : wordsArray) {
				temp = aWordsArray;

				// A space after each newline ends the token there, so a line break stays attached
				// to the word before it; replaceParagraph later turns it into a space.
				temp = temp.replaceAll("\n", "\n ");
				temp = temp.replaceAll("\n– ", "\n–");
				temp = temp.replaceAll(" – ", "– ");

				// Goes from six spaces down to two, so any run of two to six spaces ends as one:
				// five spaces miss the six-space pattern and then match the five-space one.
				temp = temp.replaceAll("      ", " ");
				temp = temp.replaceAll("     ", " ");
				temp = temp.replaceAll("    ", " ");
				temp = temp.replaceAll("   ", " ");
				temp = temp.replaceAll("  ", " ");

				// A text that starts with a space gives an empty first token, which setWordPlace
				// shows as an empty word.
				inputWordsArray = temp.split(delimiter);
				
				for (String anInputWordsArray : inputWordsArray) {
					wordsArray2.add(anInputWordsArray);
				}

			}
			wordArrayIter = 0;
			// setWordFromArrayBasedOnIter clamps against wordArray2Size, so it must be refreshed
			// each time wordsArray2 is rebuilt.
			wordArray2Size = wordsArray2.size();
			break;
		case 2:
			relativity = 0.75f;
			progressFromWpmBar = 50;
			// Steps 2 to 4 can step back, so Go slower is shown for them.
			goSlower.setVisibility(View.VISIBLE);

			wordsArray = new ArrayList<String>();
			wordsArray2 = new ArrayList<String>();
			temp = "";
			
			wordsArray.add("With this app you can also save your time using Read From Clipboard Feature. Just copy any text from your internet browser and press Read from clipboard Button in this App! With very short practise you will be able to read medium size article in 4 minutes when the others need minimum 15 minutes for it. Or even faster.");

			for (String aWordsArray : wordsArray) {
				temp = aWordsArray;

				temp = temp.replaceAll("\n", "\n ");
				temp = temp.replaceAll("\n– ", "\n–");
				temp = temp.replaceAll(" – ", "– ");

				temp = temp.replaceAll("      ", " ");
				temp = temp.replaceAll("     ", " ");
				temp = temp.replaceAll("    ", " ");
				temp = temp.replaceAll("   ", " ");
				temp = temp.replaceAll("  ", " ");

				inputWordsArray = temp.split(delimiter);

				for (String anInputWordsArray : inputWordsArray) {
					wordsArray2.add(anInputWordsArray);
				}

			}
			wordArray2Size = wordsArray2.size();

			wordArrayIter = 0;
			break;
		case 3:
			relativity = 0.7f;
			progressFromWpmBar = 50;
			goSlower.setVisibility(View.VISIBLE);
			
			wordsArray = new ArrayList<String>();
			wordsArray2 = new ArrayList<String>();
			temp = "";
			
			wordsArray.add("Well, you are doing pretty good now! Just imagine how fast could be reading process for you. You can read all the necessary literature spending much less time. Philosophy, psychology, since, management. Even superficial reading of all this books will improve your personality and create new horizons in life and work for you. Now lets try even faster speed. Tap the next step when you get ready.");

			for (String aWordsArray : wordsArray) {
				temp = aWordsArray;

				temp = temp.replaceAll("\n", "\n ");
				temp = temp.replaceAll("\n– ", "\n–");
				temp = temp.replaceAll(" – ", "– ");

				temp = temp.replaceAll("      ", " ");
				temp = temp.replaceAll("     ", " ");
				temp = temp.replaceAll("    ", " ");
				temp = temp.replaceAll("   ", " ");
				temp = temp.replaceAll("  ", " ");

				inputWordsArray = temp.split(delimiter);
				
				for (String anInputWordsArray : inputWordsArray) {
					wordsArray2.add(anInputWordsArray);
				}

			}
			wordArrayIter = 0;
			wordArray2Size = wordsArray2.size();

			break;
		case 4:
			relativity = 0.65f;
			progressFromWpmBar = 50;
			goSlower.setVisibility(View.VISIBLE);
			
			wordsArray = new ArrayList<String>();
			wordsArray2 = new ArrayList<String>();
			temp = "";
			
			wordsArray.add("Wow! Look at this. If you can read that text - it means your reading ability has reached a new step. If it's too fast for now - go back to previous speed and get used to it. At the speed of 500 words per minute you are reading almost twice faster than the others do at this time. And this is not the limit. With practice you can make the speed of even 600 words per minute too easy for yourself. Imagine, how comfortable is the abilty to read so fast. For example, for students or even for everyone who ever wanted to draw large amounts of knowledge in a short time. Enjoy using Sprint Reader!");

			for (String aWordsArray : wordsArray) {
				temp = aWordsArray;
			
				temp = temp.replaceAll("\n", "\n ");
				temp = temp.replaceAll("\n– ", "\n–");
				temp = temp.replaceAll(" – ", "– ");

				temp = temp.replaceAll("      ", " ");
				temp = temp.replaceAll("     ", " ");
				temp = temp.replaceAll("    ", " ");
				temp = temp.replaceAll("   ", " ");
				temp = temp.replaceAll("  ", " ");

				inputWordsArray = temp.split(delimiter);

				for (String anInputWordsArray : inputWordsArray) {
					wordsArray2.add(anInputWordsArray);
				}
			}
			
			wordArrayIter = 0;
			wordArray2Size = wordsArray2.size();
			
			break;
		}
			
	}
		
	
	/**
	 * Runs on LoadTextFromSendIntent's background thread. It uses the same token pipeline as the
	 * clipboard path and then lays out and times the first word. bookPureName is set to null, so
	 * readerSceneWork starts this text at word 0 instead of at a stored bookmark.
	 */
	private void prepareTextFromSendIntent()
	{
		wordsArray = new ArrayList<String>();
		wordsArray2 = new ArrayList<String>();
		
		wordsArray.add(receivedText);
		
		for (String aWordsArray : wordsArray) {
			temp = aWordsArray;
			

			// Shrinks blank lines first: runs of five, four, three and then two newlines become
			// one, so any run of two to five newlines ends as one.
			temp = temp.replaceAll("\n\n\n\n\n", "\n");
			temp = temp.replaceAll("\n\n\n\n", "\n");
			temp = temp.replaceAll("\n\n\n", "\n");
			temp = temp.replaceAll("\n\n", "\n");

			temp = temp.replaceAll("\n", "\n ");
			temp = temp.replaceAll("\n– ", "\n–");
			temp = temp.replaceAll(" – ", "– ");

			temp = temp.replaceAll("      ", " ");
			temp = temp.replaceAll("     ", " ");
			temp = temp.replaceAll("    ", " ");
			temp = temp.replaceAll("   ", " ");
			temp = temp.replaceAll("  ", " ");

			inputWordsArray = temp.split(delimiter);
			
			for (String anInputWordsArray : inputWordsArray) {
				wordsArray2.add(anInputWordsArray);
			}

			wordArray2Size = wordsArray2.size();
			wordArrayIter = 0;

			
			savePrefs();
			setWordFromArrayBasedOnIter();
			
			replaceParagraph();
			setWordPlace();

			setDelayOnWordBasedOnLength();

			makeDelayOnWordLongerIfItHasComma();
			setNeedShowBlankSpaceDelayIfNeeded();
			bookPureName = null;
		}
	}
	

	
	/**
	 * Reads the clipboard into wordsArray2. When the clipboard holds no text, empty is set to true
	 * and LoadBook goes back to the menu.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void prepareTextFromClipboard() {
		
		wordsArray = new ArrayList<String>();
		wordsArray2 = new ArrayList<String>();
		
		if (clipboard.getText() != null) {
			wordsArray.add(clipboard.getText().toString());
			empty = false;
		} else {
			empty = true;
		}

		if (!empty) {
			for (String aWordsArray : wordsArray) {
				temp = aWordsArray;

				temp = temp.replaceAll("\n\n\n\n\n", "\n");
				temp = temp.replaceAll("\n\n\n\n", "\n");
				temp = temp.replaceAll("\n\n\n", "\n");
				temp = temp.replaceAll("\n\n", "\n");

				temp = temp.replaceAll("\n", "\n ");
				temp = temp.replaceAll("\n– ", "\n–");
				temp = temp.replaceAll(" – ", "– ");

				temp = temp.replaceAll("      ", " ");
				temp = temp.replaceAll("     ", " ");
				temp = temp.replaceAll("    ", " ");
				temp = temp.replaceAll("   ", " ");
				temp = temp.replaceAll("  ", " ");

				inputWordsArray = temp.split(delimiter);
				
				for (String anInputWordsArray : inputWordsArray) {
					wordsArray2.add(anInputWordsArray);
				}

				wordArray2Size = wordsArray2.size();
				wordArrayIter = 0;

				
				savePrefs();
				setWordFromArrayBasedOnIter();
				
				replaceParagraph();
				setWordPlace();

				setDelayOnWordBasedOnLength();

				makeDelayOnWordLongerIfItHasComma();
				setNeedShowBlankSpaceDelayIfNeeded();
				bookPureName = null;
			}
		}
	}
	
	/**
	 * Rebinds the menu after each setContentView(R.layout.menu). It reloads preferences, wires the
	 * buttons, shows only Go until the intro is seen or is being replayed, counts a visit toward
	 * the rate prompt, and saves.
	 */
	public void menuSceneWork()
	{
		loadPrefs();
		needFromClipboard = false;
		currentScreen = "menu";
		
		clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		readFromClipboardButton = (Button) findViewById(R.id.readFromClipboardButton);
		readFromClipboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// needFromClipboard stays true until LoadBook succeeds, so taps during a load
				// start no second task.
				if (!needFromClipboard) {
					needFromClipboard = true;
					new LoadBook().execute("");
				}
			}
		});
		
		selectButton = (Button) findViewById(R.id.buttonOpenBook);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the file picker; its result arrives in onActivityResult with result code
				// 100.
				Intent fileintent = new Intent(getApplicationContext(), Main.class);
				startActivityForResult(fileintent, 100);
			}
		});

		readButton = (Button) findViewById(R.id.readButton);
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires a name longer than four characters, such as "a.txt", before a book can
				// be loaded.
				if (selectedBookTV.getText().length() > 4) {
					empty = false;
					// The loaders append to both lists, so fresh lists keep the previous text out
					// of the new one.
					wordsArray = new ArrayList<String>();
					wordsArray2 = new ArrayList<String>();
					wordsArray.clear();
					wordsArray2.clear();
					new LoadBook().execute("");
				}
			}
		});
		
		selectedBookTV = (TextView) findViewById(R.id.selectedTextView);
		if (selectedBookTV.getText() == null || selectedBookTV.getText() == "") {
			selectedBookTV.setText(selectedName);
			selectedBookTV.setVisibility(View.VISIBLE);
			readButton.setVisibility(View.VISIBLE);
		} else {
			selectedBookTV.setVisibility(View.INVISIBLE);
			readButton.setVisibility(View.INVISIBLE);
		}
		
		goButton = (Button) findViewById(R.id.buttonGo);
		goButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wordsArray = new ArrayList<String>();
				wordsArray2 = new ArrayList<String>();
				wordsArray.clear();
				wordsArray2.clear();
				new LoadBook().execute("");

			}
		});
		
		
		if (!seenIntroduce && !repeatingIntro)
		{
			welcomeDone = false;

			goButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			readFromClipboardButton.setVisibility(View.GONE);
		}
		else
		{
			goButton.setVisibility(View.GONE);
			selectButton.setVisibility(View.VISIBLE);
			readButton.setVisibility(View.VISIBLE);
			readFromClipboardButton.setVisibility(View.VISIBLE);
		}
		
		// Counts every menuSceneWork call, so returning to the menu also counts. DAYS_UNTIL_PROMPT
		// × 86,400,000 is int arithmetic: 3 days gives 259,200,000 ms, and 25 or more days would
		// pass Integer.MAX_VALUE.
		launchCount++;
		if(dateFirstLaunch == 0){dateFirstLaunch = System.currentTimeMillis();}
		if(showRateApp && launchCount >= LAUNCHES_UNTIL_PROMPT){
			if(System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT*24*60*60*1000)){
				showRateDialog(activity);
		    }
		}
		
		savePrefs();
	}
	
	/**
	 * Shows the split word Ta|p|tostart and waits for a touch on waitForTapLL. The touch runs
	 * task2 every 100 ms: the side pieces lose 0.08 alpha per run and reach 0 after 13 runs, and
	 * the centre loses 0.05 and falls below 0 after about 20 runs, roughly 2 s. The word state
	 * then resets to index 0 and timerIntro starts after 300 ms, at 10 ms intervals.
	 */
	private void prepareTapToStart() {
		
		introHideWordAfterShowingIt = false;
		leftTextView.setText("Ta");
		centerTextView.setText("p");
		rightTextView.setText("tostart");
		showWholeWord();
		timerIter = 0;
		task2 = new TimerTask() {
			// These live in the task object, so a later touch reuses the faded values instead of
			// starting again from 1.
			float f = 1;
			float f2 = 1;

			@Override
			public void run() {
				mTimerHandler.post(new Runnable() {

					@Override
					public void run() {
						if (f >= 0) {
							f2 = (float) (f2 - 0.08);
							f = (float) (f - 0.05);
							if (f2 < 0) {
								f2 = 0;
							}
							ViewHelper.setAlpha(leftTextView, f2);
							ViewHelper.setAlpha(centerTextView, f);
							ViewHelper.setAlpha(rightTextView, f2);
						} else {
							firstWordNow = true;
							defaultDelayOnWord = 150;
							delayOnWord = defaultDelayOnWord;
							lastWord = false;
							setWordFromArrayBasedOnIter();
							
							wordArrayIter = 0;
							currentBookProgress = 0;
							seekBar.setProgress(0);
							
							needToSetBlankFieldAfterWord = false;
							goIntroduce = true;
							leftTextView.setText("");
							rightTextView.setText("");
							centerTextView.setText("");
							ViewHelper.setAlpha(leftTextView, 1);
							ViewHelper.setAlpha(centerTextView, 1);
							ViewHelper.setAlpha(rightTextView, 1);
							
							// welcomeDone stops a second pass from starting another timer, and the
							// currentScreen check stops the timer once the reader has been left.
							if (!welcomeDone && currentScreen.equals("screen")) {
								
								welcomeDone = true;
								
								// A shut-down executor rejects new tasks, so each start makes a
								// fresh one.
								if (!timerIntroExec.isShutdown())
								{
									timerIntroExec.shutdownNow();
								}
								
								timerIntroExec = Executors.newSingleThreadScheduledExecutor();
								timerIntroExec.scheduleAtFixedRate(timerIntro, 300, 10, TimeUnit.MILLISECONDS);
							}							
							exec2.shutdownNow();
						}
					}					
				});
			}
		};
		
		exec2 = Executors.newSingleThreadScheduledExecutor();
		
		waitForTapLL = (LinearLayout) findViewById(R.id.waitForTapLL);
		waitForTapTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				boolean eventHasBeenConsumed = false;

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						// Each press replaces the executor, so only one fade runs at a time.
						if (exec2 != null)
						{
							exec2.shutdownNow();
						}
						exec2 = Executors.newSingleThreadScheduledExecutor();
						exec2.scheduleAtFixedRate(task2, 0, 100, TimeUnit.MILLISECONDS);
						eventHasBeenConsumed = true;

					}
				}
				return eventHasBeenConsumed;
			}
		};
		waitForTapLL.setOnTouchListener(waitForTapTouchListener);
		waitForTapLL.setVisibility(View.VISIBLE);
		
		ViewHelper.setAlpha(leftTextView, 1);
		ViewHelper.setAlpha(centerTextView, 1);
		ViewHelper.setAlpha(rightTextView, 1);
	}
	
	/**
	 * Rebinds the reader after setContentView(R.layout.screen). Preferences are reloaded first and
	 * the start index comes from the bookmark; then the views are fetched and styled and the first
	 * word is laid out. Only after that is timerIntro built. In normal reading it is scheduled
	 * here, while in the intro it starts from the end of prepareTapToStart's fade.
	 */
	public void readerSceneWork() {
		
		loadPrefs();
		currentScreen = "screen";

		lastWord = false;
		firstWordNow = true;
		
		if (seenIntroduce)
		{
			defaultDelayOnWord = 150;
			delayOnWord = defaultDelayOnWord;
			
			
			if (bookPureName != null)
			{
				// Text from the clipboard or a share has no bookPureName, so it always starts at
				// the first word.
				// A book with no bookmark starts at its first word too.
				wordArrayIter = 0;
				if (bookmarksMap.containsKey(bookPureName))
				{
					wordArrayIter = bookmarksMap.get(bookPureName);	
					if (wordArrayIter < 0)
					{
						wordArrayIter = 0;
					}
					log("==========================yesbookexist======= wordArrayIter = " + wordArrayIter);
					log("================================= bookPureName = " + bookPureName);
				}
			}
			else
			{
				wordArrayIter = 0;	
				log("=============================nobookexist==== wordArrayIter = " + wordArrayIter);
			}
			
			word = wordsArray2.get(wordArrayIter);
		}
		
		goIntroduce = false;
		introduceButtonsView = (LinearLayout) findViewById(R.id.introduceButtonsView );
		introduceButtonsView.setVisibility(View.GONE);
		goAgain = (Button) findViewById(R.id.goAgainButton );
		goSlower = (Button) findViewById(R.id.goSlowerButton );
		goFaster = (Button) findViewById(R.id.goFasterButton );
		endIntro = (Button) findViewById(R.id.endIntroButton );
		
		if (!seenIntroduce)
		{
			wordArrayIter = 0;
			introStep = 1;			
			
			goAgainTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventHasBeenConsumed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						introduceButtonsView.setVisibility(View.GONE);
						goIntroduce = false;
						wordArrayIter = 0;
						currentBookProgress = 0;
						seekBar.setProgress(0);
						prepareTapToStart();
						welcomeDone = false;
						eventHasBeenConsumed = true;
					}
					return eventHasBeenConsumed;
				}
			};
			goAgain.setOnTouchListener(goAgainTouchListener);
		
			goSlowerTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventHasBeenConsumed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Go slower is hidden at step 1 and Go faster at step 4 (see
						// onWordDelayOver), which keeps introStep within the four texts.
						introStep--;
						introduceButtonsView.setVisibility(View.GONE);
						goIntroduce = false;
						wordArrayIter = 0;
						currentBookProgress = 0;
						seekBar.setProgress(0);
						prepareIntroduction(introStep);
						prepareTapToStart();
						welcomeDone = false;
						eventHasBeenConsumed = true;
					}
					return eventHasBeenConsumed;
				}
			};
			goSlower.setOnTouchListener(goSlowerTouchListener);
			
			if (introStep == 1)
			{
				goSlower.setVisibility(View.GONE);
			}
			
			goFasterTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventHasBeenConsumed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						introStep++;
						introduceButtonsView.setVisibility(View.GONE);
						goIntroduce = false;
						wordArrayIter = 0;
						currentBookProgress = 0;
						seekBar.setProgress(0);
						prepareIntroduction(introStep);
						prepareTapToStart();
						welcomeDone = false;
						eventHasBeenConsumed = true;
					}

					return eventHasBeenConsumed;
				}
			};
			goFaster.setOnTouchListener(goFasterTouchListener);
			
			endIntroTouchListener = new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					boolean eventHasBeenConsumed = false;

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						// Ignore repeated presses for two seconds.
						if (!pressedEndIntro) {
							pressedEndIntro = true;
							// The reset runs on the Timer's own thread two seconds later.
							TimerTask task = new TimerTask() {
								public void run() {
									pressedEndIntro = false;
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);

							showAboutReplayDialog();

						}

						eventHasBeenConsumed = true;

					}

					return eventHasBeenConsumed;

				}

			};
			endIntro.setOnTouchListener(endIntroTouchListener);
		}
		else
		{
			goAgain.setVisibility(View.GONE);
			goSlower.setVisibility(View.GONE);
			goFaster.setVisibility(View.GONE);
			endIntro.setVisibility(View.GONE);
		}
		
		
		infoButton = (Button) findViewById(R.id.infoButton);
		infoButtonTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHasBeenConsumed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
						introRL.setVisibility(View.VISIBLE);
						// introRLTouchListener is read when the button is touched; by then it has
						// been assigned below.
						introRL.setOnTouchListener(introRLTouchListener);
						eventHasBeenConsumed = true;
				}				
				return eventHasBeenConsumed;
			}
		};
		infoButton.setOnTouchListener(infoButtonTouchListener);
		
		introRL = (RelativeLayout) findViewById(R.id.introRL);
		// Each help page, when tapped, hides itself and shows the next one; tapping the third page
		// clears seeFirstTime and saves it, so the help does not open by itself again.
		introRLTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHasBeenConsumed = false;
				if (introRL.getVisibility() == View.VISIBLE) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						introRL.setVisibility(View.GONE);
						intro2RL.setVisibility(View.VISIBLE);
						intro2RL.setOnTouchListener(intro2RLTouchListener);
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		
		intro2RL = (RelativeLayout) findViewById(R.id.intro2RL);
		intro2RLTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHasBeenConsumed = false;
				if (intro2RL.getVisibility() == View.VISIBLE) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						intro2RL.setVisibility(View.GONE);
						intro3RL.setVisibility(View.VISIBLE);
						intro3RL.setOnTouchListener(intro3RLTouchListener);
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		
		intro3RL = (RelativeLayout) findViewById(R.id.intro3RL);
		intro3RLTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHasBeenConsumed = false;
				if (intro3RL.getVisibility() == View.VISIBLE) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						seeFirstTime = false;
						savePrefs();
						intro3RL.setVisibility(View.GONE);
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		
		// The help opens by itself on the first reader start after the intro.
		if (seeFirstTime && seenIntroduce)
		{
			introRL.setVisibility(View.VISIBLE);
			intro2RL.setVisibility(View.GONE);
			intro3RL.setVisibility(View.GONE);
			introRL.setOnTouchListener(introRLTouchListener);

		}
		else
		{
			introRL.setVisibility(View.GONE);
			intro2RL.setVisibility(View.GONE);
			intro3RL.setVisibility(View.GONE);
			introRL.setOnTouchListener(null);
			intro2RL.setOnTouchListener(null);
			intro3RL.setOnTouchListener(null);
		}
		
		savePrefs();
		
		// readSpeedSeekBar is set only after the settings screen has been opened; without
		// socialUsed, positions above 75 are pulled back to 75.
		if (readSpeedSeekBar != null && readSpeedSeekBar.getProgress() > 75 &&
			!socialUsed)
		{
			 readSpeedSeekBar.setProgress(75);
		}
				
		centeredLayout = (TextView) findViewById(R.id.centeredLayout);
		screenRelativeLayout = (RelativeLayout) findViewById(R.id.screenLayout); 
		screenRelativeLayout.setBackgroundColor(bgColor);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		
		holdingFingerToUp = false;
		holdingFinger = false;

		leftTextView = (TextView) findViewById(R.id.leftText);
		rightTextView = (TextView) findViewById(R.id.rightText);
		centerTextView = (TextView) findViewById(R.id.centalLetter);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/aria.ttf");

		leftTextView.setTypeface(myTypeface);
		rightTextView.setTypeface(myTypeface);
		centerTextView.setTypeface(myTypeface);

		upBgTextView = (TextView) findViewById(R.id.upBgTextView);
		downBgTextView = (TextView) findViewById(R.id.downBgTextView);
		

		upBgTextView.setTypeface(myTypeface);
		downBgTextView.setTypeface(myTypeface);

		upBgTextView.setText("");
		downBgTextView.setText("");
		
		upNick = (ImageView) findViewById(R.id.upNick);
		downNick = (ImageView) findViewById(R.id.downNick);		
		
		metrics = getResources().getDisplayMetrics();
		nicksOffset = textSize/2-65; 
		setMargins(upNick, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nicksOffset, metrics), 0, 0, 0);
		setMargins(downNick, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nicksOffset, metrics), 0,
					0, 0);
		
		upLine = (ImageView) findViewById(R.id.upLine);
		downLine = (ImageView) findViewById(R.id.downLine);		 
		
		centeredLayout2 = (TextView) findViewById(R.id.centeredLayout2);
		// The spacer's text size follows the word size: textSize 18 gives (int)(18 × 2.7) = 48,
		// and any size below 14 uses 37.
		if (textSize >= 14)
		{
			centeredLayout2.setTextSize((int)(textSize*2.7f));
		}
		else
		{
			centeredLayout2.setTextSize(37);
		}
		log("----------------------- hhh = " + (int)(textSize*2.7f) );
		
		if (showBrackets)
		{
			upNick.setVisibility(View.VISIBLE);
			downNick.setVisibility(View.VISIBLE);
			upLine.setVisibility(View.VISIBLE);			
			downLine.setVisibility(View.VISIBLE);			
		}
		else
		{
			upNick.setVisibility(View.INVISIBLE);
			downNick.setVisibility(View.INVISIBLE);
			upLine.setVisibility(View.INVISIBLE);			
			downLine.setVisibility(View.INVISIBLE);			
		}
				
		barRelativeLayout = (RelativeLayout) findViewById(R.id.bar);  
		subBarRelativeLayout  = (RelativeLayout) findViewById(R.id.subBar);
		if (!seenIntroduce)
		{
			barRelativeLayout.setVisibility(View.GONE);	
		}
		else
		{
			barRelativeLayout.setVisibility(View.VISIBLE);
		}
		
		display = getWindowManager().getDefaultDisplay();
		// Half the display width in pixels, fixed when the reader is bound; a rotation rebinds it
		// through onConfigurationChanged.
		final int widthHalf = display.getWidth() / 2;
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				scrollingProgressBarWithFinger = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				scrollingProgressBarWithFinger = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser)
			{
				if (scrollingProgressBarWithFinger)
				{
					// Maps the bar to a word index: 1,000 tokens at progress 37 gives index 370,
					// clamped to 0 through size - 1.
					wordArrayIter = (int) (wordsArray2.size() * (progress / 100f));
					if (wordArrayIter < 0)
					{
						wordArrayIter = 0;
					}
					if (wordArrayIter >= wordsArray2.size())
					{
						wordArrayIter = wordsArray2.size() - 1;
					}
					setWordFromArrayBasedOnIter();
					replaceParagraph();
					setWordPlace();
					updateBgText();
				}
			}
		});
		
		// Starting position in percent: index 250 of 1,000 tokens gives 25.
		currentBookProgress = (((float) wordArrayIter / wordArray2Size)*100f);
		seekBar.setProgress((int) currentBookProgress);
		holdingFingerToUp = false;
		holdingFinger = false;
		autoRead = false;
		abortWaitForFingerUpRunnable = new Runnable() {
			public void run() {
				itMayBeClick = false;
				log("--------------------------- itMayBeClick = false");
			}
		};
		abortWaitForFingerUpHandler = new Handler();
		
		// Left half of the screen slows down or scrolls back, right half speeds up.
		downPressTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (seenIntroduce)
				{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						itMayBeClick = true;
						// Drops any clear still pending from an earlier press, so it cannot end
						// this press's tap window early.
						abortWaitForFingerUpHandler.removeCallbacksAndMessages(null);
						abortWaitForFingerUpHandler.postDelayed(abortWaitForFingerUpRunnable, 500);
						
						holdingFinger = true;
						// Left half: relativity = (widthHalf - x) / widthHalf / 2 + 1, which is
						// 1.0 at the centre and 1.5 at the left edge. From 1.1, reached at x ≤ 0.8
						// × widthHalf, the press rewinds instead of reading slowly.
						if (event.getX() < widthHalf) {
							relativity = (widthHalf - event.getX()) / widthHalf / 2.0f + 1.0f;
							if (relativity >= 1.1f) {
								backSpeedRelativity = 1.0f - (event.getX() - widthHalf) / widthHalf / 3.0f;
								backSpeedRelativity = 1.0f / backSpeedRelativity;
								holdingFingerToUp = true;
								holdingFinger = false;
							} else {
								holdingFingerToUp = false;
								holdingFinger = true;
							}
						} else {
							// Right half: relativity = 1 - (x - widthHalf) / widthHalf / 4, which
							// reaches 0.875 at 1.5 × widthHalf. Beyond that point x is weighted by
							// 1.25, so the right edge gives 1 - 1.5 / 4 = 0.625, which is clamped
							// to 0.665. The panel then shows 300 / 0.665 = 451, which is capped at
							// maxWpm.
							if (event.getX() > widthHalf * 1.5f) {
								relativity = 1.0f - (event.getX() * 1.25f - widthHalf) / widthHalf / 4.0f;
							} else {
								relativity = 1.0f - (event.getX() - widthHalf) / widthHalf / 4.0f;
							}
							if (relativity < 0.665f) {
								relativity = 0.665f;
							}
							setWpmInPanel((int) (normWpm / relativity));
						}
						// Any press starts fading out the panel so it does not cover the text.
						hidePanel();
						break;
					case MotionEvent.ACTION_UP:
						// A release within 500 ms is a tap. The first tap leaves holdingFinger
						// true from the press, so reading continues, and the next tap clears both
						// holding flags and stops. A longer hold stops when the finger lifts.
						if (itMayBeClick) {
							if (autoRead) {
								autoRead = false;
								holdingFinger = false;
								holdingFingerToUp = false;
								updateBgText();
								showPanel();
							} else {
								autoRead = true;
							}
							itMayBeClick = false;
						} else {
							if (event.getX() > widthHalf) {
								setWpmInPanel((int) (normWpm / relativity));
							}
							holdingFinger = false;
							holdingFingerToUp = false;
							updateBgText();
							showPanel();
						}
						break;
					// Moving the finger recomputes the same values, so sliding sideways changes
					// the speed in the middle of a hold.
					case MotionEvent.ACTION_MOVE:
						if (event.getX() < widthHalf) {
							relativity = (widthHalf - event.getX()) / widthHalf / 2.0f + 1.0f;
							if (relativity >= 1.1f) {
								backSpeedRelativity = 1.0f - (event.getX() - widthHalf) / widthHalf / 3.0f;
								backSpeedRelativity = 1.0f / backSpeedRelativity;
								holdingFingerToUp = true;
								holdingFinger = false;
							} else {
								holdingFingerToUp = false;
								holdingFinger = true;
							}
						} else {
							if (event.getX() > widthHalf * 1.5f) {
								relativity = 1.0f - (event.getX() * 1.25f - widthHalf) / widthHalf / 4.0f;
							} else {
								relativity = 1.0f - (event.getX() - widthHalf) / widthHalf / 4.0f;
							}
							if (relativity < 0.665f) {
								relativity = 0.665f;
							}
							setWpmInPanel((int) (normWpm / relativity));
						}
					}
				}
				// Returns false so the button's own touch handling still runs.
				return false;
			}
		};

		downButton = (Button) findViewById(R.id.downButton);
		downButton.setLongClickable(true);
		downButton.setOnTouchListener(downPressTouchListener);		
		downButton.setOnLongClickListener(onLongClickListener);
		panelWpmTV = (TextView) findViewById(R.id.screenWpmTV);
		setWpmInPanel(normWpm);
		upButton = (Button) findViewById(R.id.upButton);
		
		// Flings on upButton jump 20 words through MyGestureDetector, reached by way of
		// listenerCollector.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		listenerCollector.addOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		upButton.setOnTouchListener(listenerCollector);
		
		metrics = getResources().getDisplayMetrics();

		screenRelativeLayout.setBackgroundColor(bgColor);
		upBgTextView.setTextColor(bgTextColor);
		downBgTextView.setTextColor(bgTextColor);
	
		leftTextView.setTextColor(wordColor);
		rightTextView.setTextColor(wordColor);
		centerTextView.setTextColor(wordCenterColor);

		upBgTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, bgTextSize, metrics));
		downBgTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, bgTextSize, metrics));
		
		leftTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics));
		rightTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics));
		centerTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics));
		
		loadPrefs();
		
		timerIter = 0;
		wordArray2Size = wordsArray2.size();
		needHideBg = false;
		needShowBg = true;
		
		// The context text starts invisible and fades in on the first ticks.
		bgTextAlpha = 0; 
		ViewHelper.setAlpha(upBgTextView, 0);
		ViewHelper.setAlpha(downBgTextView, 0);
		updateBgText();
		needToSetBlankFieldAfterWord = false;
		blankFieldDelayMultiplier = 1.0f;
		lastInSentenceWordDelayMultiplier = 1.0f;
		firstInSentenceWordDelayMultiplier = 1.0f;
		blankSpaceNow = false;
		firstInSentenceNow = false;
		lastInSentenceNow = false;
		needBlankPause = false;
		
		if (!seenIntroduce) {
			prepareTapToStart();
		} else {			
			setWordFromArrayBasedOnIter();			
			setWordPlace();				
			setDelayOnWordBasedOnLength();
			makeDelayOnWordLongerIfItHasComma();
			setNeedShowBlankSpaceDelayIfNeeded();
		}
		
		changingPanelAlpha = false;
		panelAlpha = 1;
		
		timerIntroExec = Executors.newSingleThreadScheduledExecutor();
		
		if (!seenIntroduce)
		{
			hidePanel();
			needBlankPause = true;
			// Intro tick: while goIntroduce is true, each run adds 10 ms and advances once the
			// word's time is up. Each step's last word is matched by its exact token, so changing
			// an intro text means changing the matching word here as well.
			timerIntro = new TimerTask() {
				@Override
				public void run() {
					mTimerHandler.post(new Runnable() {
						public void run() {
							if (goIntroduce) {
								timerIter = timerIter + 10;
								
								if (introStep == 1 && word.equals("speed."))
								{
									introHideWordAfterShowingIt = true;
								}
								else if (introStep == 2 && word.equals("faster."))
								{
									introHideWordAfterShowingIt = true;
								}
								else if (introStep == 3 && word.equals("ready."))
								{
									introHideWordAfterShowingIt = true;
								}
								else if (introStep == 4 && word.equals("Reader!"))
								{
									introHideWordAfterShowingIt = true;
								}
								
								if (firstWordNow && introStep == 1) {
									setWordFromArrayBasedOnIter();
									setWordPlace();
									setDelayOnWordBasedOnLength();
									makeDelayOnWordLongerIfItHasComma();
									setNeedShowBlankSpaceDelayIfNeeded();
									firstWordNow = false;
								}
								// A blank pause lasts delayOnWord × relativity × 1.6; after it,
								// firstInSentenceNow lets onWordDelayOver show the next word.
								if (blankSpaceNow) {
									if (timerIter >= delayOnWord*relativity*blankFieldDelayMultiplier) {
										log("--------- a blankspace was, rel= " + relativity + " firstD " + firstInSentenceWordDelayMultiplier + "lastD " + lastInSentenceWordDelayMultiplier );
										blankFieldDelayMultiplier = 1.0f;
										blankSpaceNow = false;
										firstInSentenceNow = true;
										onWordDelayOver();								
									}
								}
								else {
									
									// A word waits delayOnWord × relativity × both sentence
									// factors. For a sentence-ending word with a delay of 258 ms
									// at relativity 1, that is 258 × 1.5 × 2.5 ≈ 967 ms.
									if (timerIter >= delayOnWord*relativity*firstInSentenceWordDelayMultiplier*lastInSentenceWordDelayMultiplier) {
										log("---------NOT a blankspace was, rel= " + relativity + " firstD " + firstInSentenceWordDelayMultiplier + "lastD " + lastInSentenceWordDelayMultiplier );
										log("======firstInSentenceWordDelayMultiplier" + firstInSentenceWordDelayMultiplier);
										log("======lastInSentenceWordDelayMultiplier" + lastInSentenceWordDelayMultiplier);
										
										firstInSentenceWordDelayMultiplier = 1.0f;
										lastInSentenceWordDelayMultiplier = 1.0f;
										
										onWordDelayOver();
									}
								}
							}
						}
					});
				}
			}; 
		}
		else
		{
			timerIntro = new TimerTask() {
				@Override
				public void run() {
					mTimerHandler.post(new Runnable() {
						public void run() {							
							
							// The panel's alpha grows by 0.05 per tick (20 ticks, 200 ms, to full)
							// and shrinks by 0.0125 per tick. hidePanel starts the shrink from
							// 1.5, so the panel stays fully shown for 40 ticks and then takes 80
							// ticks to vanish.
							if (changingPanelAlpha)
							{
								if (panelAlphaGrowing)
								{
									panelAlpha = panelAlpha + 0.05f;
									if (panelAlpha < 1 && panelAlpha >= 0)
									{						   
										ViewHelper.setAlpha(barRelativeLayout, panelAlpha);
									}
									else if (panelAlpha >= 1)
									{
										panelAlpha = 1;
										ViewHelper.setAlpha(barRelativeLayout, panelAlpha);
										
									}
								}
								else
								{									
									panelAlpha = panelAlpha - 0.0125f;
									if (panelAlpha > 0 && panelAlpha < 1)
									{						   
										ViewHelper.setAlpha(barRelativeLayout, panelAlpha);
									}
									else if (panelAlpha <= 0)
									{
										panelAlpha = 0;
										ViewHelper.setAlpha(barRelativeLayout, panelAlpha);
										
									}
								}
							}
							
							// With no finger down and reading not toggled on, the tick only fades
							// the context text in by 0.1 per tick; no word advances in this
							// branch.
							if (!holdingFinger && !holdingFingerToUp) {

								if (bgTextAlpha < 1) {
									timerIter = timerIter + 10;
									// Set on every tick in this branch, so the check below always
									// passes.
									needShowBg = true;
									if (needShowBg) {
										needHideBg = false;
										bgTextAlpha = bgTextAlpha + 0.1f;
										if (bgTextAlpha >= 1) {
											bgTextAlpha = 1;
											needShowBg = false;
										}
										ViewHelper.setAlpha(upBgTextView, bgTextAlpha);
										ViewHelper.setAlpha(downBgTextView, bgTextAlpha);
									}
								}
								
							} else {		
																								
								// Reading or rewinding: the tick counts time and fades the context
								// text at 0.025 per tick, 40 ticks from full to none.
								timerIter = timerIter + 10;

								if (needHideBg) {
									needShowBg = false;
									bgTextAlpha = bgTextAlpha - 0.025f;
									if (bgTextAlpha <= 0) {
										needHideBg = false;
										bgTextAlpha = 0;
									}
									ViewHelper.setAlpha(upBgTextView, bgTextAlpha);
									ViewHelper.setAlpha(downBgTextView, bgTextAlpha);
								}

								if (needShowBg) {
									needHideBg = false;
									bgTextAlpha = bgTextAlpha + 0.025f;
									if (bgTextAlpha >= 1) {
										bgTextAlpha = 1;
										needShowBg = false;
									}
									ViewHelper.setAlpha(upBgTextView, bgTextAlpha);
									ViewHelper.setAlpha(downBgTextView, bgTextAlpha);
								}

								if (firstWordNow) {
									setWordFromArrayBasedOnIter();
									setWordPlace();
									setDelayOnWordBasedOnLength();
									makeDelayOnWordLongerIfItHasComma();
									setNeedShowBlankSpaceDelayIfNeeded();
									firstWordNow = false;
								}
								if (blankSpaceNow) {
									if (timerIter >= delayOnWord*relativity*blankFieldDelayMultiplier) {
										blankFieldDelayMultiplier = 1.0f;
										blankSpaceNow = false;
										firstInSentenceNow = true;
										onWordDelayOver();								
									}
								}
								else if (timerIter >= delayOnWord*relativity*firstInSentenceWordDelayMultiplier*lastInSentenceWordDelayMultiplier)
								{							
									firstInSentenceWordDelayMultiplier = 1.0f;
									lastInSentenceWordDelayMultiplier = 1.0f;
									onWordDelayOver();
								}
							}
						}
					});
				} 
			};
			// Starts the reading tick at once, with a 10 ms period.
			timerIntroExec.scheduleAtFixedRate(timerIntro, 0, 10, TimeUnit.MILLISECONDS);
		}
	
	}

	/**
	 * Caps the panel text at maxWpm: 300 / 0.665 = 451 is shown as 450.
	 */
	private void setWpmInPanel(int wpmN)
	{		
		if (wpmN > maxWpm)
		{
			wpmN = maxWpm;
		}
		panelWpmTV.setText(wpmN+" wpm");
	}
	
	/**
	 * Called when the word's or the blank pause's time is up. After a sentence end it first
	 * schedules a blank pause, with the word hidden and the 1.6 factor. The
	 * lastInSentenceWordDelayMultiplier of 1.5 set here carries over, so the first word of the
	 * next sentence also waits 1.5 times as long. In the intro, a flagged last word ends the step
	 * instead.
	 */
	private void onWordDelayOver()
	{
		timerIter = 0;
		
		log("======================= delayOnWordWas" + delayOnWord);
		
		if (lastInSentenceNow)
		{
			lastInSentenceWordDelayMultiplier = 1.5f;
			lastInSentenceNow = false;
			blankSpaceNow = true;
			blankFieldDelayMultiplier = 1.6f;
		}
		else if (firstInSentenceNow && !blankSpaceNow)
		{
			firstInSentenceWordDelayMultiplier = 1;
			firstInSentenceNow = false;
		}
		
		if (!blankSpaceNow) {	
			if (seenIntroduce)
			{
				showWholeWord();
				nextWord();
			}
			else
			{
				if (!introHideWordAfterShowingIt)
				{
					showWholeWord();
					nextWord();
				}
				else
				{
					// Ends the intro step: the index moves to the last token, the tick stops, and
					// the step's buttons appear.
					goIntroduce = false;
					wordArrayIter = wordArray2Size - 1;
					lastWord = true;
					introduceButtonsView.setVisibility(View.VISIBLE); 
					timerIntroExec.shutdownNow();
					timerIntroExec.shutdownNow();
					hideWholeWord();
					
					// Step 1 offers only Go faster, steps 2 and 3 offer both directions, and step
					// 4 offers Go slower and End intro.
					if (introStep == 1)
					{
						goSlower.setVisibility(View.GONE);
						goFaster.setVisibility(View.VISIBLE);
						endIntro.setVisibility(View.GONE);
					}
					else if (introStep == 2)
					{
						goSlower.setVisibility(View.VISIBLE);
						goFaster.setVisibility(View.VISIBLE);
						endIntro.setVisibility(View.GONE);
					}
					else if (introStep == 3)
					{
						goSlower.setVisibility(View.VISIBLE);
						goFaster.setVisibility(View.VISIBLE);
						endIntro.setVisibility(View.GONE);
					}
					else if (introStep == 4)
					{
						goSlower.setVisibility(View.VISIBLE);
						goFaster.setVisibility(View.GONE);
						endIntro.setVisibility(View.VISIBLE);
					}
				}
				
			}
		} else {
			hideWholeWord();
		}
	}
	
	/**
	 * Sets the new delay and shows the word at the current index, then moves the index. At
	 * relativity 1 and progress 50 the delay is 150 × 1.25 / 0.8 = 234.4 ms, and a five-letter
	 * word raises it by 1.1 to about 258 ms.
	 */
	private void nextWord()
	{		
		delayOnWord = (defaultDelayOnWord*relativity)*1.25f / ((progressFromWpmBar + 30)/100f);
		
		log("defaultDelayOnWord " + defaultDelayOnWord);
		log("relativity " + relativity);
		log("progressFromWpmBar " + progressFromWpmBar);
		
		setWordFromArrayBasedOnIter();
		
		setWordPlace();
		
		showWholeWord();

		setDelayOnWordBasedOnLength();

		makeDelayOnWordLongerIfItHasComma();
		setNeedShowBlankSpaceDelayIfNeeded();
		
		

		log("======================= new delay set: " + delayOnWord + " word: '" + word + "'");
		
		// Overwrites the length and comma factors computed above, so rewinding steps at a flat 40
		// ms before the tick's relativity factor is applied: 60 ms at relativity 1.5.
		if (holdingFingerToUp)
		{
			wordArrayIter--;

			updateBgText();
			delayOnWord = 40;
			needHideBg = false;
			needShowBg = true;
		}
		else
		{
			// Forward reading: the index now points one past the word on screen, and the context
			// text fades out while reading.
			wordArrayIter++;
			
			if (bgTextAlpha > 0)
			{
				needHideBg = true;
			}
			needShowBg = false;                            
		}
	}
	
	/**
	 * Offers to replay the intro on API level 11 or higher; on lower levels nothing happens. Yes
	 * saves seenIntroduce as false with repeatingIntro true, and LoadBook then sees the intro as
	 * unseen and loads step 1.
	 */
	public void logoClick(View vieww) {
		if (android.os.Build.VERSION.SDK_INT > 10) {
			AlertDialog.Builder alertadd2 = new AlertDialog.Builder(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			View view2 = factory.inflate(R.layout.replayintro, null);
			alertadd2.setView(view2);
			alertadd2.setNeutralButton("Yes!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					if (!justPressedReplayCallDialog) {
						justPressedReplayCallDialog = true;
						TimerTask task = new TimerTask() {
							public void run() {
								justPressedReplayCallDialog = false;
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, 2000);

						seenIntroduce = false;
						welcomeDone = false;
						repeatingIntro = true;
						wordArrayIter = 0;
						empty = false;
						savePrefs();
						wordsArray = new ArrayList<String>();
						wordsArray2 = new ArrayList<String>();
						wordsArray.clear();
						wordsArray2.clear();
						new LoadBook().execute("");
					}
				}
			});

			alertadd2.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					dlg.dismiss();
				}
			});

			alertadd2.show();
		}
	}
	
	/**
	 * Ok stores seenIntroduce as true under the same "seenIntoduce" key that savePrefs uses and
	 * goes back to the menu; closing the dialog any other way leaves the intro state unchanged.
	 */
	private void showAboutReplayDialog() {

		AlertDialog.Builder alertadd3 = new AlertDialog.Builder(activity);
		LayoutInflater factory = LayoutInflater.from(activity);
		View view2 = factory.inflate(R.layout.aboutreplay, null);
		alertadd3.setView(view2);
		
		alertadd3.setNeutralButton("Ok!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				seenIntroduce = true;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("seenIntoduce", seenIntroduce);

				editor.commit();
				activity.setContentView(R.layout.menu);
				menuSceneWork();

			}
		});

		alertadd3.show();
	}
	
	/**
	 * Turns the newline a token carries from the splitting step into a space, so "end.\n" becomes
	 * "end. ".
	 */
	private void replaceParagraph()
	{
		if (word.contains("\n"))
		{    
			word = word.replaceAll("\n", " ");
		}
	}

	private void hideWholeWord() {
		leftTextView.setVisibility(View.INVISIBLE);
		rightTextView.setVisibility(View.INVISIBLE);
		centerTextView.setVisibility(View.INVISIBLE);
	}
	
	private void showWholeWord() {
		
		leftTextView.setVisibility(View.VISIBLE);
		rightTextView.setVisibility(View.VISIBLE);
		centerTextView.setVisibility(View.VISIBLE);
	}
	
	private String bookPureName;
	private int splitLetterNum;
	
	/**
	 * Adds ×1.5 for a word ending in a comma or semicolon. This stacks on top of the length
	 * factor, so it must run after setDelayOnWordBasedOnLength.
	 */
	private void makeDelayOnWordLongerIfItHasComma()
	{
		if (word.endsWith(",") || word.endsWith(";"))
		{
			delayOnWord = delayOnWord * 1.5f;
		}
	}
	
	/**
	 * A word ending in . ? ! or : waits 1.5 × 2.5 = 3.75 times its delay, and onWordDelayOver then
	 * adds a blank pause.
	 */
	private void setNeedShowBlankSpaceDelayIfNeeded()
	{
		if (word.endsWith(".") || word.endsWith("?") || word.endsWith("!") || word.endsWith(":"))
		{
			lastInSentenceNow = true;
			firstInSentenceWordDelayMultiplier = 1.5f;
			lastInSentenceWordDelayMultiplier = 2.5f;

		}
	}
	
	/**
	 * Clamps the index into the list and loads word. Reaching the end after the intro stops
	 * reading and, for texts long enough, shows the end dialog.
	 */
	private void setWordFromArrayBasedOnIter() {
		
		if (wordArrayIter >= wordArray2Size)
		{   //если дошли до конца
			wordArrayIter = wordArray2Size - 1;
			
			if (seenIntroduce)
			{
				lastWord = true;
				holdingFinger = false; //ставим паузу
				showShareAtEnd();
			}
			
		}

		if (wordArrayIter < 0)
		{
			wordArrayIter = 0;
		}
		
		// With an empty list, word keeps its previous value.
		if (wordsArray2.size() > 0)
		{
			word = wordsArray2.get(wordArrayIter);
		}
		
		replaceParagraph();
		
		
		// Updates progress every fifth call, and also on the last word: index 49 of 200 tokens
		// gives (49 + 1) / 200 × 100 = 25.
		saveProgressIter++;
		if (saveProgressIter >= 5 || lastWord)
		{
			saveProgressIter = 0;
			currentBookProgress = (((float) (wordArrayIter + 1) / wordArray2Size)*100f);
			if (currentBookProgress > 100f)
			{
				currentBookProgress = 100f;
			}
			if (lastWord)
			{
				lastWord = false;
			}
		}
		
		// seekBar is null until a reader layout has been bound, as during the first background
		// load.
		if (seekBar != null)
		{
			seekBar.setProgress((int) currentBookProgress);	
		}
		
		log("=========-=-=-im=-= " + word);
	}

	/**
	 * Multiplies the current delayOnWord, so it must run after nextWord has set it and before
	 * makeDelayOnWordLongerIfItHasComma. The length includes punctuation, so "word," counts 5
	 * characters.
	 */
	private void setDelayOnWordBasedOnLength()
	{
		wordLen = word.length();

		// Numbers get a longer delay regardless of length.
		if (word.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
		{
			if (!holdingFingerToUp)
			{
				delayOnWord = (delayOnWord*1.6f);
			}
			
		} 
		else
		{    
			// Lengths 0 to 3 keep the delay, 4 to 7 add ×1.1, 8 to 13 add ×1.35, and 14 or more
			// add ×1.65.
			switch (wordLen)
			{
				case 0: 
					delayOnWord = (delayOnWord*1f);
					break;
				case 1: 
					delayOnWord = (delayOnWord*1f);
					break;
				case 2: 
					delayOnWord = (delayOnWord*1f);
					break;
				case 3: 
					delayOnWord = (delayOnWord*1f);
					break;
				case 4: 
					delayOnWord = (delayOnWord*1.1f);
					break;
				case 5: 
					delayOnWord = (delayOnWord*1.1f);
					break;
				case 6: 
					delayOnWord = (delayOnWord*1.1f);
					break;
				case 7: 
					delayOnWord = (delayOnWord*1.1f);
					break;
				case 8: 
					delayOnWord = (delayOnWord*1.35f);
					break;     
				case 9: 
					delayOnWord = (delayOnWord*1.35f);
					break;     
				case 10: 
					delayOnWord = (delayOnWord*1.35f);
					break;     
				case 11: 
					delayOnWord = (delayOnWord*1.35f);
					break;     
				case 12: 
					delayOnWord = (delayOnWord*1.35f);         
					break;     
				case 13: 
					delayOnWord = (delayOnWord*1.35f);         
					break;     
				default: 
					delayOnWord = (delayOnWord*1.65f);
					break;
			}
		}	
	}

	/**
	 * Picks the focus letter by length. "hello" splits as h|e|llo. "reading," loses one count for
	 * the comma, giving 7 and re|a|ding,. "-ab" gains one for the leading dash, giving 4 and
	 * -|a|b.
	 */
	private void setWordPlace() {
		
	
		wordLen = word.length();
		
		// Any of these characters anywhere in the token lowers the count by one, however many
		// there are, so "U.S.A." counts 5.
		if (word.contains(",") || word.contains(".") || word.contains("?") || word.contains("!"))
		{
			wordLen = wordLen - 1;
		}
		if (wordLen > 1)
		{
			if (word.startsWith("-"))
			{
				wordLen +=1;
			}
			else if (word.endsWith("-"))
			{
				wordLen -=1;
			}
		}
		
		log("=================wordLen" + wordLen);
		switch (wordLen)
		{
			// Words of one character or none have no side pieces; the whole word is the focus.
			case 0:  
				c = word;
				left = "";                
				right = "";        
				break;
			case 1:  
				c = word;
				left = "";
				right = "";        
				break;
			case 2:  
				c = word.substring(0,1);
				left = "";                
				right = word.substring(1,2);
				break;
			case 3:  
				c = word.substring(1,2);
				left = word.substring(0,1);                
				right = word.substring(2);   
				break;
			case 4:  
				c = word.substring(1,2);
				left = word.substring(0,1);                
				right = word.substring(2);    
				break;
			case 5:  
				c = word.substring(1,2);
				left = word.substring(0,1);                
				right = word.substring(2);    
				break;
			case 6:  
				c = word.substring(2,3);
				left = word.substring(0,2);                
				right = word.substring(3);      
				break;
			case 7:  
				c = word.substring(2,3);
				left = word.substring(0,2);                
				right = word.substring(3);      			
				break;
			case 8:  
				c = word.substring(2,3);
				left = word.substring(0,2);                
				right = word.substring(3);      
				break;
			case 9:  
				c = word.substring(2,3);
				left = word.substring(0,2);                
				right = word.substring(3);      
				break;
			case 10:  
				c = word.substring(3,4);
				left = word.substring(0,3);                
				right = word.substring(4);      
				break;
			case 11:  
				c = word.substring(3,4);
				left = word.substring(0,3);                
				right = word.substring(4);      
				break;
			case 12:  
				c = word.substring(3,4);
				left = word.substring(0,3);                
				right = word.substring(4);      
				break;
			case 13:  
				c = word.substring(3,4);
				left = word.substring(0,3);                
				right = word.substring(4);      
				break;
			default:  
				c = word.substring(4,5);
				left = word.substring(0,4);                
				right = word.substring(5);      
	
				break;
			}
		
		// leftTextView is null before the reader layout is bound, such as during a background
		// load; then only left, c and right are set.
		if (leftTextView != null) {
			leftTextView.setText(left);
			centerTextView.setText(c);
			rightTextView.setText(right);
		}
	}
	
	/**
	 * Fills the context text. Above the word go the 99 tokens from index - 100 to index - 2,
	 * leaving out the word on screen; below it go the 150 tokens from the index onward. A negative
	 * top margin pulls the text up, for example 640 - 50 - 700 - 60 = -170 on a 1,280 px display
	 * with a 100 px centre, a 700 px upper view and 30 px lines.
	 */
	public void updateBgText()
	{
		
		upText = "";
		downText = "";
		int j;
		
		if (seenIntroduce)
		{
			for (j = (wordArrayIter-100); j < wordArrayIter-1; j++)
			{
				if (j >= 0 && j < wordsArray2.size() )
				{
					if (wordsArray2.get(j) != null)
					{
						upText = upText + " " + wordsArray2.get(j);
					}
				}
			}
			
			upBgTextView.setText(upText);
			
			for (j = (wordArrayIter); j < wordArrayIter+150; j++)
			{
				if (j >= 0 && j < wordsArray2.size() )
				{
					if (wordsArray2.get(j) != null)
					{
						downText = downText + " " + wordsArray2.get(j);
					}
				}
			}
			
			downBgTextView.setText(downText);  
			
			centeredLayoutHeight = centeredLayout.getHeight();	    	  
			upTextNeededPadding = display.getHeight()/2 - centeredLayoutHeight/2-upBgTextView.getHeight()-upBgTextView.getLineHeight()*2;
			if (upTextNeededPadding < 0)
			{		
				setMargins(scrollView, 0, upTextNeededPadding, 0, 0);
			}
			else
			{
				setMargins(scrollView, 0, 0, 0, 0);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop(); 
		// Keeps settings and bookmarks when the activity leaves the screen.
		savePrefs();
	}
	
	/**
	 * Rebinds the settings screen. Each change goes straight into the fields, and the watchers,
	 * the seek bar release, the brackets checkbox and Back write them to preferences.
	 */
	public void settingsSceneWork()
	{
		loadPrefs();
		
		topSampleBracket = (RelativeLayout)findViewById(R.id.sampleBracketsTopRL);
		bottomSampleBracket = (RelativeLayout)findViewById(R.id.sampleBracketsBottomRL);
		
		uploadingPromo = false;

		
		normWpmPrw = (TextView)findViewById(R.id.normWpmPTV);
		maxWpmPrw = (TextView)findViewById(R.id.maxWpmPTV);

		row1 = (TableRow) findViewById(R.id.tableRowAccessText1);
		row2 = (TableRow) findViewById(R.id.tableRowAccessButtons);
		row1.setVisibility(View.GONE);
		row2.setVisibility(View.GONE);
		
		rowPaidButton2 = (TableRow) findViewById(R.id.rowPaidButton);
		// The second buy row is shown only after a social post has set socialUsed.
		if (socialUsed)
		{
			rowPaidButton2.setVisibility(View.VISIBLE);
		} 
		else
		{
			rowPaidButton2.setVisibility(View.GONE);
		}

		adView2 = (AdView)this.findViewById(R.id.adView2);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The settings ad is requested only without socialUsed.
		if (!socialUsed) {
			adView2.loadAd(adRequest);
		}
		
		final DisplayMetrics metrics = getResources().getDisplayMetrics(); 
		leftSampleTextView = (TextView)findViewById(R.id.sampleLeft);
		rightSampleTextView = (TextView)findViewById(R.id.sampleRight);
		centerSampleTextView = (TextView)findViewById(R.id.sampleCenter);
		upSampleTextView = (TextView)findViewById(R.id.sampleUp);
	    downSampleTextView = (TextView)findViewById(R.id.sampleDown);
	
		bgSampleLinearLayout = (LinearLayout)findViewById(R.id.sampleLinearLayout);
		
		textSizeField = (EditText) findViewById(R.id.fontSizeField);
		bgTextSizeField = (EditText) findViewById(R.id.bgFontSizeField);
		fadingCheckBox= (CheckBox) findViewById(R.id.textFadingCheckBox);
		fadingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				textFadingEnabled = isChecked;
			}
		});
		if (textFadingEnabled)
		{
			fadingCheckBox.setChecked(true);
		}
		else
		{
			fadingCheckBox.setChecked(false);
		}
		
		// Each valid integer typed is applied to the samples and saved at once; clearing the field
		// does nothing, and other input shows a toast.
		textSizeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable input) {
                try {
                	textSize = Integer.parseInt(input.toString());
        			 leftSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
        			 rightSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
        			 centerSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
                	savePrefs();
                	
                } catch (NumberFormatException e) {
                    // Оповестить о недопустимом значении
                	if (input.length() > 0)
                	{
                		Toast.makeText(activity, "Wrong number", Toast.LENGTH_LONG).show();    
                	}
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
		bgTextSizeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable input) {
                try {
                	bgTextSize = Integer.parseInt(input.toString());
        			 upSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));
        			 downSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));
                	 savePrefs();
                	
                } catch (NumberFormatException e) {
                    // Оповестить о недопустимом значении
                	if (input.length() > 0)
                	{
                		Toast.makeText(activity, "Wrong number", Toast.LENGTH_LONG).show();    
                	}
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
		
		// Filling the fields fires the watchers above once, which re-save the loaded sizes.
		textSizeField.setText("" + textSize);
		bgTextSizeField.setText("" + bgTextSize);
		
		leftSampleTextView.setTextColor(wordColor);
		rightSampleTextView.setTextColor(wordColor);
		centerSampleTextView.setTextColor(wordCenterColor);
		
		upSampleTextView.setTextColor(bgTextColor);
		downSampleTextView.setTextColor(bgTextColor);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/aria.ttf");
		leftSampleTextView.setTypeface(myTypeface);
		rightSampleTextView.setTypeface(myTypeface);
		centerSampleTextView.setTypeface(myTypeface);
		upSampleTextView.setTypeface(myTypeface);
		downSampleTextView.setTypeface(myTypeface);
		
		bgSampleLinearLayout.setBackgroundColor(bgColor);

		
		leftSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
		rightSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
		centerSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
		
		upSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));
		downSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));

	
		normalWpmTextView = (TextView)findViewById(R.id.normWpmTextView);
		maxWpmTextView = (TextView)findViewById(R.id.maxWpmTextView);

		// Default labels: 60000 / 150 × 0.9375 / 1.25 = 300 and 60000 / 100 × 0.9375 / 1.25 = 450.
		normalWpmTextView.setText("" + (60000f/defaultDelayOnWord* 0.9375f/1.25f));
		maxWpmTextView.setText("" + (60000f/(defaultDelayOnWord/1.5f)* 0.9375f/1.25f));
		
		
		readSpeedSeekBar = (SeekBar)findViewById(R.id.readSpeedSeekBar);

		readSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			float k;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				savePrefs();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 50 gives k = 1.0 and progress 100 gives 1.5.
				k = (progress + 50) / 100f;
				
				normalWpmTextView.setText("" + (int) (k * 60000f / defaultDelayOnWord * 0.9375f / 1.25f));
				maxWpmTextView.setText("" + (int) (k * 60000f / (defaultDelayOnWord / 1.5f) * 0.9375f / 1.25f));
				
				if (!socialUsed) {
					// Without socialUsed, positions above 75 keep progressFromWpmBar at 75, which
					// gives 75000 / 150 × 0.669 = 334 normal and 501 maximum. The preview views
					// show what the chosen position would give, and 99 or more shows 400 and 600.
					if (progress > 75) {
						progressFromWpmBar = 75;

						normWpmPrw.setVisibility(View.VISIBLE);
						maxWpmPrw.setVisibility(View.VISIBLE);

						row1.setVisibility(View.VISIBLE);
						row2.setVisibility(View.VISIBLE);

						normWpm = (int) (75000f / defaultDelayOnWord * 0.669f);
						maxWpm = (int)(normWpm * 1.5f);
						normalWpmTextView.setText("" + normWpm);
						maxWpmTextView.setText("" + maxWpm);
						
						normWpmPrw.setText("" + (int) (k * 60000f / defaultDelayOnWord * 0.9375f / 1.25f));
						maxWpmPrw.setText("" + (int) (k * 60000f / (defaultDelayOnWord / 1.5f) * 0.9375f / 1.25f));

						if (progress >= 99) {
							k = 1.5f;

							normWpmPrw.setText("400");
							maxWpmPrw.setText("600");
							

						}
					} else {
						progressFromWpmBar = progress;

						normWpmPrw.setVisibility(View.INVISIBLE);
						maxWpmPrw.setVisibility(View.INVISIBLE);

						row1.setVisibility(View.GONE);
						row2.setVisibility(View.GONE);

						k = (progress + 50) / 100f;
						// At progress 50: 400 × 0.669 = 267 normal and (int)(267 × 1.5) = 400
						// maximum; at 99 or more both are fixed at 400 and 600.
						normWpm = (int) (k * 60000f / defaultDelayOnWord * 0.669f);
						maxWpm = (int)(normWpm * 1.5f);
						normalWpmTextView.setText("" + normWpm);
						maxWpmTextView.setText("" + maxWpm);
						if (progress >= 99) {
							k = 1.5f;

							normalWpmTextView.setText("400");
							maxWpmTextView.setText("600");
							
							maxWpm = 600;
							normWpm = 400;

						}
					}
				} else {
					progressFromWpmBar = progress;

					normWpmPrw.setVisibility(View.INVISIBLE);
					maxWpmPrw.setVisibility(View.INVISIBLE);

					row1.setVisibility(View.GONE);
					row2.setVisibility(View.GONE);

					k = (progress + 50) / 100f;
					normWpm = (int) (k * 60000f / defaultDelayOnWord * 0.669f);
					maxWpm = (int)(normWpm * 1.5f);
					normalWpmTextView.setText("" + normWpm);
					maxWpmTextView.setText("" + maxWpm);
					
					if (progress >= 99) {
						k = 1.5f;

						normalWpmTextView.setText("400");
						maxWpmTextView.setText("600");
						
						maxWpm = 600;
						normWpm = 400;

					}
				}

				
			}
		});
		

		readSpeedSeekBar.setProgress(progressFromWpmBar);
		
		textColorButton = (Button) findViewById(R.id.textColorButton);
		  
		// Fires on ACTION_DOWN, so the picker opens when the button is pressed rather than
		// released.
		textColorButtonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				boolean eventHasBeenConsumed = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						colorpicker("sampleWordColor");
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		textColorButton.setOnTouchListener(textColorButtonListener);
				
		bgTextColorButton = (Button) findViewById(R.id.bgTextColorButton);
			
		bgTextColorButtonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				boolean eventHasBeenConsumed = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						colorpicker("bgTextColor");
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		bgTextColorButton.setOnTouchListener(bgTextColorButtonListener);
		
		
		bgColorButton = (Button) findViewById(R.id.bgColorButton);
		bgColorButtonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				boolean eventHasBeenConsumed = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						colorpicker("bgColor");
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		bgColorButton.setOnTouchListener(bgColorButtonListener);
		
		mainLetterColorButton = (Button) findViewById(R.id.mainLetterColorButton);
		mainLetterColorButtonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				boolean eventHasBeenConsumed = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						colorpicker("centerLetterColor");
						eventHasBeenConsumed = true;
					}
				}
				return eventHasBeenConsumed;
			}
		};
		mainLetterColorButton.setOnTouchListener(mainLetterColorButtonListener);
						
		showBracketsCheckBox = (CheckBox) findViewById(R.id.bracketsCheckBox);
		showBracketsCheckBox.setChecked(showBrackets);
		showBracketsCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Is the view now checked?
				showBrackets = ((CheckBox) view).isChecked();
				if (showBrackets)
				{
					topSampleBracket.setVisibility(View.VISIBLE);
					bottomSampleBracket.setVisibility(View.VISIBLE);
				}
				else
				{
					topSampleBracket.setVisibility(View.INVISIBLE);
					bottomSampleBracket.setVisibility(View.INVISIBLE);					
				}
				
				savePrefs();
			}
		});
		
		if (showBrackets)
		{
			topSampleBracket.setVisibility(View.VISIBLE);
			bottomSampleBracket.setVisibility(View.VISIBLE);
		}
		else
		{
			topSampleBracket.setVisibility(View.INVISIBLE);
			bottomSampleBracket.setVisibility(View.INVISIBLE);
		}
		
		restoreDefaultsButton = (Button) findViewById(R.id.defaultsButton);
	
		// The colours are assigned before the size fields are filled, so the watchers' savePrefs
		// also stores the reset colours; the speed goes back to 50 through its listener.
		restoreDefaultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSize = 18;
				bgTextSize = 10;
				bgColor = 0xffffffff;
				bgTextColor = 0xffc0bcc4;
				wordColor = 0xff747474;
				wordCenterColor = 0xffff6400;
			
				textSizeField.setText("" + textSize);
				bgTextSizeField.setText("" + bgTextSize);
				leftSampleTextView.setTextColor(wordColor);
				rightSampleTextView.setTextColor(wordColor);
				centerSampleTextView.setTextColor(wordCenterColor);

				upSampleTextView.setTextColor(bgTextColor);
				downSampleTextView.setTextColor(bgTextColor);
				bgSampleLinearLayout.setBackgroundColor(bgColor);

				leftSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
				rightSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));
				centerSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics));

				upSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));
				downSampleTextView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgTextSize, metrics));	
				
				readSpeedSeekBar.setProgress(50);
			}
		});
			
		buyButton = (Button) findViewById(R.id.paidVerButton);
		buyButton2 = (Button) findViewById(R.id.paidVerButton2);
		
		// Opens the store app's page for the package; when nothing handles market: links, the web
		// page is opened instead.
		buyButtonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				loadPrefs();

				boolean eventHasBeenConsumed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{

					getPackageName();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="+"com.org.sprintreaderpro")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://play.google.com/store/apps/details?id="+"com.org.sprintreaderpro")));
					}
				}				
				}
				return eventHasBeenConsumed;
			}
		};
		
		// Which of the two buy buttons is live depends on socialUsed.
		if (!socialUsed) {
			buyButton.setOnTouchListener(buyButtonListener);
			buyButton.setVisibility(View.VISIBLE);
			buyButton2.setVisibility(View.GONE);
		} else {
			buyButton2.setOnTouchListener(buyButtonListener);
			buyButton.setVisibility(View.GONE);
			buyButton2.setVisibility(View.VISIBLE);
		}
		
		
		log("-----------------------------adapter");
		// Sets up the adapter that onTwitterClick and onFacebookClick authorize; ResponseListener
		// handles the result.
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.addProvider(Provider.TWITTER, R.drawable.twitter);
		adapter.addCallBack(Provider.TWITTER, "http://callback.example");
		adapter.addProvider(Provider.FACEBOOK, R.drawable.facebook);

	}

	/**
	 * Records which colour the picker will edit, then opens it.
	 */
	public void colorpicker(String pSource) {
		tempColorTarget = pSource;
		showColorPicker();
	}

	/**
	 * Writes every setting in one commit, plus each bookmark to the separate "Bookmarks" file.
	 * Bookmarks are added or overwritten, never removed. progressFromWpmBar is written only after
	 * the intro, so the intro's fixed 50 does not replace the user's speed.
	 */
	public void savePrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("seenIntoduce", seenIntroduce);
		editor.putString("previousBookName", selectedName);
		editor.putString("previousBookPath", filePath);

		editor.putInt("bgColor", bgColor);
		editor.putInt("bgTextColor", bgTextColor);
		editor.putInt("wordColor", wordColor);
		editor.putInt("wordCenterColor", wordCenterColor);
		editor.putInt("bgTextSize", bgTextSize);
		editor.putInt("textSize", textSize);
		editor.putBoolean("textFadingEnabled", textFadingEnabled);
		editor.putBoolean("socialUsed", socialUsed);
		if (seenIntroduce) {
			editor.putInt("progressFromWpmBar", progressFromWpmBar);
		}
		editor.putBoolean("seeFirstTime",seeFirstTime);
		editor.putBoolean("repeatingIntro", repeatingIntro);
		editor.putBoolean("showRateApp", showRateApp);
		editor.putInt("launchCount", launchCount);
		editor.putLong("dateFirstLaunch", dateFirstLaunch);
		editor.putInt("normWpm", normWpm);	
		editor.putInt("maxWpm", maxWpm);	
		
		editor.putBoolean("showBrackets", showBrackets);	

		editor.commit();

		SharedPreferences pref = getSharedPreferences("Bookmarks", MODE_PRIVATE);
		SharedPreferences.Editor bookmarksEditor = pref.edit();
		
		for (String s : bookmarksMap.keySet()) {
			bookmarksEditor.putInt(s, bookmarksMap.get(s));
		}

		bookmarksEditor.commit();
	}

	/**
	 * Reads back every key savePrefs writes, with its default. bookmarksMap is replaced by the
	 * stored map, whose values savePrefs always writes with putInt.
	 */
	public void loadPrefs() {
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		seenIntroduce = settings.getBoolean("seenIntoduce", false);
		
		selectedName = settings.getString("previousBookName", "");
		filePath = settings.getString("previousBookPath", "");
		bgColor = settings.getInt("bgColor", 0xffffffff);
		bgTextColor = settings.getInt("bgTextColor", 0xffc0bcc4);
		wordColor = settings.getInt("wordColor", 0xff3b3b3d);
		wordCenterColor = settings.getInt("wordCenterColor", 0xffff4c00);
		bgTextSize = settings.getInt("bgTextSize", 10);
		textSize = settings.getInt("textSize", 18);
		textFadingEnabled = settings.getBoolean("textFadingEnabled", false);
		socialUsed = settings.getBoolean("socialUsed", false);

		// During the intro, progressFromWpmBar keeps the 50 set by prepareIntroduction.
		if (seenIntroduce) {
			progressFromWpmBar = settings.getInt("progressFromWpmBar", 50);
		}
		
		seeFirstTime = settings.getBoolean("seeFirstTime", true);
		repeatingIntro = settings.getBoolean("repeatingIntro", false);
		showRateApp = settings.getBoolean("showRateApp", true);
		launchCount = settings.getInt("launchCount", 0);
		dateFirstLaunch = settings.getLong("dateFirstLaunch", 0);
		normWpm = settings.getInt("normWpm", 300);
		maxWpm = settings.getInt("maxWpm", 450);
		showBrackets = settings.getBoolean("showBrackets", true);

		SharedPreferences pref = getSharedPreferences("Bookmarks", MODE_PRIVATE);
		bookmarksMap = (Map<String, Integer>) pref.getAll();

	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// The position is saved before the layout is rebuilt, because readerSceneWork reloads
		// bookmarks from preferences.
		// As on Back, the word on screen is at index − 1.
		if (bookPureName != null)
		{
			bookmarksMap.put(bookPureName, Math.max(wordArrayIter-1, 0));	
		}

		
		savePrefs();

		super.onConfigurationChanged(newConfig);
		// Rebuilds whichever screen was shown, against the new layout resources.
		if (currentScreen.equals("menu")) {
			setContentView(R.layout.menu);
			menuSceneWork();
		}
		if (currentScreen.equals("screen")) {
			// An intro in progress starts again from step 1 with a fresh tap-to-start.
			if (!seenIntroduce) {
				welcomeDone = false;
				if (!exec2.isShutdown()) {
					exec2.shutdownNow();
				}
				prepareIntroduction(1);
				prepareTapToStart();
			}
			timerIntroExec.shutdownNow();
			centeredLayout2 = (TextView) findViewById(R.id.centeredLayout2);
			centeredLayout2.setTextSize((int) (textSize * 2.7f));
			log("----------------------- hhh = "
					+ (int) (textSize * 2.7f));

			setContentView(R.layout.screen);
			readerSceneWork();
		}
		if (currentScreen.equals("settingsFromMenu") || currentScreen.equals("settingsFromScreen")) {
			setContentView(R.layout.settings);
			settingsSceneWork();
		}
	}

	/**
	 * Reads the chosen .txt or .epub into wordsArray, splits it into wordsArray2, and caches the
	 * tokens under the book's file name. If the file cannot be read, empty is set to true, so
	 * LoadBook returns to the menu.
	 */
	private void parseAndAdaptBookFile() throws IOException {
		if (bookFormat.equals("txt"))
		{
			String line = null;

			try
			{
				File file = new File(filePath);

				// The whole file is read into memory at once.
				byte[] fileData = new byte[(int) file.length()];
				DataInputStream dis = new DataInputStream(new
						FileInputStream(file));
				dis.readFully(fileData);
				dis.close();

				CharsetDetector detector = new CharsetDetector();

				// Set the byte data to search for encoding

				detector.setText(fileData);

				// ICU returns its best guess of the encoding, or null; if Java does not support
				// the guessed name, the default charset is used below.
				CharsetMatch match = detector.detect();

				if(match != null)
				{
					try
					{
						line = new String(fileData, match.getName());
					}
					catch(UnsupportedEncodingException e)
					{

					}
				}
				if(line == null)
				{
					// Fall back to the default charset.
					line = new String(fileData);
				}

				wordsArray.add(line);
			}
			catch(Exception ee)
			{
				// An unreadable file (moved, or no permission) leaves the menu on and saves no cache.
				ee.printStackTrace();
				empty = true;
				return;
			}
		}
		else if (bookFormat.equals("epub"))
		{
			log("=======-------=-=-=-=-----==== its EPUB!");
			
	        // An .epub is read through its table of contents, and each chapter's lines are
	        // appended to wordsArray.
	        EpubReader epubReader = new EpubReader();
	        Book book = null;
			try {
				FileInputStream epubStream = new FileInputStream(filePath);
				book = epubReader.readEpub(epubStream);
				epubStream.close();
				log("-------------------------==title: " + book.getTitle());
				epubHrefsRead.clear();
	        	readTableOfContents(book.getTableOfContents().getTocReferences(), 0);
			} catch (IOException e) {
				e.printStackTrace();
				empty = true;
				return;
			}

			
		}
		
		for (String aWordsArray : wordsArray) {
			temp = aWordsArray;
			
			// Turns curly quotes into straight ones, the ellipsis character into three dots, and
			// en and em dashes into hyphens.
			temp = temp.replaceAll("”", "\"");
			temp = temp.replaceAll("“", "\"");
			temp = temp.replaceAll("…" , "...");
			temp = temp.replaceAll("–" , "-");
			temp = temp.replaceAll("—" , "-");
			
			temp = temp.replaceAll("\n\n\n ", "\n");
			temp = temp.replaceAll("\n\n ", "\n");
			
			temp = temp.replaceAll("\n", "\n ");
			temp = temp.replaceAll("\n– ", "\n–");
			temp = temp.replaceAll(" – ", "– ");

			temp = temp.replaceAll("      ", " ");
			temp = temp.replaceAll("     ", " ");
			temp = temp.replaceAll("    ", " ");
			temp = temp.replaceAll("   ", " ");
			temp = temp.replaceAll("  ", " ");

			inputWordsArray = temp.split(delimiter);

			for (String anInputWordsArray : inputWordsArray) {
								
				if (anInputWordsArray.contains("\\."))
				{
					 String[] sub = anInputWordsArray.split("\\.");
					 int m;
					 for (m=0; m< sub.length; m++)
					 {
						    if (m<sub.length-1)
						    {
								wordsArray2.add(sub[m] + "\\. ");
								log(sub[m] + "\\. ");
						    }
						    else
						    {
								wordsArray2.add(sub[m]);
								log(sub[m]);
						    }
					       
					  }
				}
				else if (anInputWordsArray.contains("\\,"))
				{
					 String[] sub = anInputWordsArray.split("\\,");
					 int m;
					 for (m=0; m< sub.length; m++)
					 {
						    if (m<sub.length-1)
						    {
								wordsArray2.add(sub[m] + "\\, ");
								log(sub[m] + "\\, ");
						    }
						    else
						    {
								wordsArray2.add(sub[m]);
								log(sub[m]);
						    }
					       
					  }
				}
				else if (anInputWordsArray.contains("\\!"))
				{
					 String[] sub = anInputWordsArray.split("\\!");
					 int m;
					 for (m=0; m< sub.length; m++)
					 {
						    if (m<sub.length-1)
						    {
								wordsArray2.add(sub[m] + "\\! ");
								log(sub[m] + "\\! ");
						    }
						    else
						    {
								wordsArray2.add(sub[m]);
								log(sub[m]);
						    }
					       
					  }
				}
				else if (anInputWordsArray.contains("\\?"))
				{
					 String[] sub = anInputWordsArray.split("\\?");
					 int m;
					 for (m=0; m< sub.length; m++)
					 {
						    if (m<sub.length-1)
						    {
								wordsArray2.add(sub[m] + "\\? ");
								log(sub[m] + "\\? ");
						    }
						    else
						    {
								wordsArray2.add(sub[m]);
								log(sub[m]);
						    }
					       
					  }
				}
				else if (anInputWordsArray.length() > 10 && anInputWordsArray.contains("-"))
				{
					String[] sub = anInputWordsArray.split("-");
					int m;
					for (m=0; m< sub.length; m++)
					 {
		    				if (m<sub.length-1)
						    {
								wordsArray2.add(sub[m] + "-");
								log(sub[m]);
						    }
						    else
						    {
								wordsArray2.add(sub[m]);
								log(sub[m] + "-");
						    }
				    }
				}
				else
				{
					// Any other token is kept as it is.
					wordsArray2.add(anInputWordsArray);
				}
			}
		}
		
		// Caches the tokens first, so the next open of this book reads them back instead of
		// parsing again.
		saveAdaptedBookFile(wordsArray2);
		savePrefs();
	}
	
    /**
     * Walks the table of contents depth first, each entry before its children, and appends every
     * line of each resource not yet read to wordsArray.
     */
    private void readTableOfContents(List<TOCReference> tocReferences, int depth) throws IOException {
        if (tocReferences == null) {
            return;
        }
        for (TOCReference tocReference : tocReferences) {
            StringBuilder tocString = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                tocString.append("\t");
            }
            tocString.append(tocReference.getTitle());
                                    
            // Each table-of-contents entry's resource is read line by line and stripped of HTML. A
            // resource listed under several entries (anchors in one chapter file) is added once.
            if (epubHrefsRead.add(tocReference.getResource().getHref()))
            {
                InputStream is = tocReference.getResource().getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
				      
			    // Each line becomes one chunk, decoded with the platform default charset and
			    // stripped of HTML by Html.fromHtml.
			    while ((epubline = r.readLine()) != null)
			    {
				 	wordsArray.add(Html.fromHtml(epubline).toString());
			    }
                r.close();
            }
			
            epubIter++;
            readTableOfContents(tocReference.getChildren(), depth + 1);
        }
    }

	/**
	 * Writes to the log only when DEV_DEBUGGING_ON is true.
	 */
	public void log(String pLogMessage) {
		if (DEV_DEBUGGING_ON)
		{
			Log.i(pLogMessage + "\n", "\n");		
		}
	}

	/**
	 * Sets bookPureName to the last path segment and guesses bookFormat from it. "Books/a.epub"
	 * gives "a.epub" and "epub", and a name with neither marker leaves bookFormat as it was.
	 * Returns whether a cache file with that name exists.
	 */
	private boolean isAdaptedBookExist() {

		if (selectedName.contains("/"))
		{
			String[] pathArray = selectedName.split("/");
			bookPureName = pathArray[pathArray.length - 1];
		} 
		else
		{
			bookPureName = selectedName;
		}
		
		if (bookPureName.contains(".txt")) {
			bookFormat = "txt";
			log("-----------------isAdaptedBookExist txt!");
		} else if (bookPureName.contains("epub")) {
			bookFormat = "epub";
			log("-----------------isAdaptedBookExist epub!");
		}
		
		boolean fileExist = false;

		// getFileStreamPath names the file in the app's private files folder, where openFileOutput
		// writes and readAdaptedBookFile reads.
		File file = getFileStreamPath(bookPureName);
		if (file.exists()) {
			fileExist = true;
			log("--===============-book exist");
		} else {
			log("--===================-book not exist");
			fileExist = false;
		}

		return fileExist;

	}

	/**
	 * Writes each token followed by a space, encoded with the default charset, into a private file
	 * named after the book; the cache is keyed by the last path segment alone.
	 */
	private void saveAdaptedBookFile(ArrayList<String> pText) {
		
		if (selectedName.contains("/"))
		{
			String[] pathArray = selectedName.split("/");
			bookPureName = pathArray[pathArray.length - 1];
		}
		else
		{
			bookPureName = selectedName;
		}

		try {
			
			FileOutputStream outputStreamWriter = openFileOutput(bookPureName, Context.MODE_PRIVATE);
			for (String aPText: pText) {
				outputStreamWriter.write((aPText + " ").getBytes());
			}
			outputStreamWriter.close();
		} catch (IOException e) {
			// A partly written cache would later load as the whole book.
			deleteFile(bookPureName);
		}
	}

	/**
	 * Loads the cached tokens: the file is decoded with the same default charset it was written
	 * with, then split on single spaces.
	 */
	private void readAdaptedBookFile() throws IOException {
		if (selectedName.contains("/"))
		{
			String[] pathArray = selectedName.split("/");
			bookPureName = pathArray[pathArray.length - 1];
		}
		else
		{
			bookPureName = selectedName;
		}
		
		File file = new File(getFilesDir(), bookPureName);
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		wordsArray.add(new String(bytes));
		// String.split drops trailing empty strings, so the space after the last token adds no
		// empty word.
		inputWordsArray = wordsArray.get(0).split(delimiter);

		Collections.addAll(wordsArray2, inputWordsArray);
	}
	
	/**
	 * Sets the margins only when the view's layout params support margins; otherwise the view is
	 * left as it is.
	 */
	public void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}
	
	/**
	 * On API level 11 or higher, a promo preview is shown first and authorization starts from its
	 * button; postingPromo makes ResponseListener upload the promo image.
	 */
	public void onTwitterClick(View vieww) {
		if (android.os.Build.VERSION.SDK_INT > 10) {
			AlertDialog.Builder alertadd = new AlertDialog.Builder(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			View view2 = factory.inflate(R.layout.promosample, null);
			alertadd.setView(view2);
			alertadd.setNeutralButton("Tell friends!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					postingPromo = true;
					adapter.authorize(activity, Provider.TWITTER);
				}
			});

			alertadd.show();
		}
		else
		{
			postingPromo = true;
			adapter.authorize(activity, Provider.TWITTER);
		}
	}

	/**
	 * Same flow as onTwitterClick, for Facebook.
	 */
	public void onFacebookClick(View vieww) {
		log("-----------Fb---------");
		if (android.os.Build.VERSION.SDK_INT > 10) {
			log("-----------Fb-------SDK_INT > 10--");
			AlertDialog.Builder alertadd = new AlertDialog.Builder(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			View view2 = factory.inflate(R.layout.promosample, null);
			alertadd.setView(view2);
			alertadd.setNeutralButton("Tell friends!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					postingPromo = true;
					adapter.authorize(activity, Provider.FACEBOOK);
				}
		
			});

			alertadd.show();
			log("-----------Fb-------alertadd.show--");
		}
		else
		{
			postingPromo = true;
			adapter.authorize(activity, Provider.FACEBOOK);
		}
	}

	/** Listening to social activity */
	private final class ResponseListener implements DialogListener {
		/**
		 * Called after authorization. With postingPromo it uploads the promo image once; with
		 * sharingAfterText it posts the text from the share dialog.
		 */
		public void onComplete(Bundle values) {
			if (postingPromo) {
				AssetManager assetManager = getAssets();
				InputStream  open = null;
				
				
				if (!uploadingPromo) {
					uploadingPromo = true;
					try {
						// Post the promo image.
						open = assetManager.open("promo.png");
						Bitmap bitmap = BitmapFactory.decodeStream(open);

						// The upload runs asynchronously and its result goes to
						// UploadImageListener.
						adapter.uploadImageAsync("Wow, it works!\nhttps://play.google.com/store/apps/details?id=com.org.sprintreader", "promo.png", bitmap, 0, new UploadImageListener());
						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (open != null) {
							try {
								open.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
					
				// Cleared whether or not an upload started, so the next authorization does not
				// post the promo again.
				postingPromo = false;
				
			} else if (sharingAfterText) {
				adapter.updateStatus(postET.getText().toString(), new MessageListener(), false);
				sharingAfterText = false;
			}
		}

		/**
		 * Going back, an error or a cancel all free the upload guard.
		 */
		public void onBack() {
			uploadingPromo = false;
		}

		public void onError(SocialAuthError error) {
			uploadingPromo = false;
		}

		public void onCancel() {
			uploadingPromo = false;
		}
	}

	private final class UploadImageListener implements SocialAuthListener<Integer> {
		/**
		 * A successful upload sets socialUsed and saves it. That unlocks seek bar positions above
		 * 75, switches to the second buy button and stops the settings ad from loading.
		 */
		public void onExecute(String s, Integer t) {
			uploadingPromo = false;
			socialUsed = true;
			savePrefs();
			// Uploading of image successfull
		}

		public void onError(SocialAuthError e) {
			uploadingPromo = false;
		}
	}
	
	/**
	 * Starts the fade-out. A fully shown panel is pushed to 1.5, so at 0.0125 per tick it stays
	 * visible for 40 ticks (400 ms) before it starts to fade.
	 */
	public void hidePanel()
	{
		changingPanelAlpha = true;
		panelAlphaGrowing = false;
		if (panelAlpha == 1)
		{
			panelAlpha = 1.5f;
		}
	}
	
	/**
	 * Starts the fade-in, at 0.05 per tick.
	 */
	public void showPanel()
	{
		changingPanelAlpha = true;
		panelAlphaGrowing = true;
	}
	
	protected void onDestroy()
	{
		// The reader's 10 ms tick would otherwise keep running and hold the activity.
		if (timerIntroExec != null)
		{
			timerIntroExec.shutdownNow();
		}
		super.onDestroy();
	}
	
	/**
	 * Leaving for settings stores the bookmark the same way Back does; currentScreen
	 * "settingsFromScreen" makes Back return to the reader.
	 */
	public void onSettingsClick(View vieww)
	{
		timerIntroExec.shutdownNow();
		
		
		if (wordArrayIter==0)
		{
			bookmarksMap.put(bookPureName, wordArrayIter);	
		}
		else
		{
			bookmarksMap.put(bookPureName, wordArrayIter-1);	
		}

		log("---------------------------save from screen: " + wordArrayIter);
		savePrefs();
		
		setContentView(R.layout.settings);
		currentScreen = "settingsFromScreen";
		settingsSceneWork();
	}
	
	/**
	 * Builds the rate prompt in code. Rating turns the prompt off for good, and "Remind me later"
	 * resets the visit count and the start date.
	 */
	public void showRateDialog(final Context mContext) {
	    final Dialog dialog = new Dialog(mContext);
	    dialog.setTitle("   Rate " + APP_TITLE + "   ");

	    LinearLayout ll = new LinearLayout(mContext);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    ll.setBackgroundColor(0xffffffff);

	    TextView tv = new TextView(mContext);
	    tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
	    tv.setTextColor(0xff515154);
	    tv.setWidth(300);
	    tv.setPadding(15, 15, 15, 15);
	    ll.addView(tv);

	    Button b1 = new Button(mContext);
	    b1.setText("Rate " + APP_TITLE);
	    b1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
	            showRateApp = false;
	            savePrefs();
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b1);

	    Button b2 = new Button(mContext);
	    b2.setText("Remind me later");
	    b2.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// With dateFirstLaunch at 0, the next menuSceneWork restarts the wait from that
	        	// moment.
	        	launchCount = 0;
	        	dateFirstLaunch = 0;
	        	savePrefs();
	        	dialog.dismiss();
	        }
	    });
	    ll.addView(b2);

	    dialog.setContentView(ll);        
	    dialog.show();        
	}
	
	/**
	 * Shows the end-of-reading dialog only when the last index is above 200, that is, for texts of
	 * at least 202 tokens.
	 */
	public void showShareAtEnd() {
		if (wordArrayIter > 200) {
			AlertDialog.Builder showShareAtEndAlert = new AlertDialog.Builder(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			View view2 = factory.inflate(R.layout.endreading, null);
			showShareAtEndAlert.setView(view2);

			endedReadingTV = (TextView) view2.findViewById(R.id.endedReadingTextView);

			endedReadingTV.setText("You are awesome!\nYou have just read the text of " + wordsArray2.size()
			+ " words on " + panelWpmTV.getText() + " speed!");
			showShareAtEndAlert.show();
		}
	}
	
	/**
	 * Opens the share dialog with a message filled in from the token count and the speed shown in
	 * the panel.
	 */
	public void onShare(View vieww) {

		AlertDialog.Builder alertadd2 = new AlertDialog.Builder(activity);
		LayoutInflater factory = LayoutInflater.from(activity);
		View view2 = factory.inflate(R.layout.shareatend, null);
		alertadd2.setView(view2);

		postET = (EditText)view2.findViewById(R.id.postText);
		
		postET.setText("I've just read a text of " + wordsArray2.size() + " words at " +
				panelWpmTV.getText() + " speed using Sprint Reader!\nIt's awesome!");

		alertadd2.show();

	}
	
	/**
	 * Makes a fresh adapter for each share; after authorization, ResponseListener posts the text
	 * from postET.
	 */
	public void shareViaTwitter(View vieww) {

		sharingAfterText = true;
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.addProvider(Provider.TWITTER, R.drawable.twitter);
		adapter.addCallBack(Provider.TWITTER, "http://callback.example");
		adapter.authorize(activity, Provider.TWITTER);
	}

	public void shareViaFacebook(View vieww) {

		sharingAfterText = true;
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.addProvider(Provider.FACEBOOK, R.drawable.facebook);
		adapter.authorize(activity, Provider.FACEBOOK);
	}
	
	public float convertDpToPixel(float dp) {
		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	public float convertPixelsToDp(float px) {
		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	/**
	 * Shows success only for HTTP status 200, 201 or 204; errors are ignored.
	 */
	private class MessageListener implements SocialAuthListener<Integer> {
		@Override
		public void onError(SocialAuthError arg0)
		{
		}
		
		@Override
		public void onExecute(String arg0, Integer status)
		{
			if (status.intValue() == 200 || status.intValue() == 201
					|| status.intValue() == 204)
				Toast.makeText(MyActivity.this, "Message posted",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(MyActivity.this, "Message not posted, error",
						Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Prepares shared text off the UI thread, then opens the reader on the UI thread; the white
	 * overlay covers the menu while it loads, if the current layout has one.
	 */
	private class LoadTextFromSendIntent extends
	AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			setContentView(R.layout.screen);
			readerSceneWork();
		}
		
		@Override
		protected void onPreExecute() {
			FrameLayout whitePlane = (FrameLayout) findViewById(R.id.whitePlane);
			if (whitePlane != null) {
				whitePlane.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected String doInBackground(String... params) {		
			prepareTextFromSendIntent();
			return null;
		}
	}
	
	/**
	 * Loads the text for the reader off the UI thread. The source is chosen in this order: the
	 * intro if it is not yet seen, then the clipboard if requested, otherwise the book from its
	 * cache or by parsing it.
	 */
	private class LoadBook extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// empty, set by a loader that found no text, sends the user back to the menu instead
			// of the reader.
			if (!empty) {
				needFromClipboard = false;
				setContentView(R.layout.screen);
				readerSceneWork();
			} else {
				setContentView(R.layout.menu);
				menuSceneWork();
			}
		}
		
		@Override
		protected void onPreExecute() {
			FrameLayout whitePlane = (FrameLayout) findViewById(R.id.whitePlane);
			if (whitePlane != null) {
				whitePlane.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected String doInBackground(String... params) {			
			if (!seenIntroduce) {
				prepareIntroduction(1);
			} else if (!needFromClipboard) {
				if (isAdaptedBookExist()) {
					try {
						readAdaptedBookFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						parseAndAdaptBookFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				prepareTextFromClipboard();
			}
			return null;
		}
	}

	/**
	 * A fling on upButton jumps 20 tokens: up goes forward and down goes back, clamped to the
	 * list. Vertical travel above 800 px is ignored.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// swipe up
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				wordArrayIter = wordArrayIter + 20;
				if (wordArrayIter < 0)
				{
					wordArrayIter = 0;
				}
			}
			// swipe down
			else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				wordArrayIter = wordArrayIter - 20;
			}
			
			if (wordArrayIter < 0)
			{
				wordArrayIter = 0;
			}
			if (wordArrayIter >= wordsArray2.size())
			{
				wordArrayIter = wordsArray2.size() - 1;
			}
			updateBgText();
			return false;
		}

		/**
		 * Returning true here lets the detector receive the rest of the gesture, so it can report
		 * a fling.
		 */
		@Override
		public boolean onDown(MotionEvent arg0) {
			return true;
		}
	}
		
	/**
	 * Passes each touch event to every added listener in order, ignores their results, and returns
	 * false, so the view's own handling still runs.
	 */
	private class OnTouchListenerCollection implements View.OnTouchListener {      
		private ArrayList<View.OnTouchListener> listeners =  new ArrayList<View.OnTouchListener>();      

		public void addOnTouchListener(View.OnTouchListener listener) {          
			listeners.add(listener);      
		}      

		public boolean onTouch(View v, MotionEvent event) {          
			for (View.OnTouchListener l : listeners) {              
				l.onTouch(v, event);          
			}          
			return false;      
		}  
	}
}
