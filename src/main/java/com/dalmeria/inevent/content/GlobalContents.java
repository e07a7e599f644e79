/*
 * Holds the app's session state in static fields: the signed-in user, current event, lecture,
 * quiz, schedule day, company tool and schedule fragment. It exposes that state through
 * short-lived instances made by getGlobalContents, each carrying the caller's Context. The
 * authenticated user and current event are read back from ContentHelper storage on first access
 * when they are not already in memory. The first instance also sets up the shared Universal Image
 * Loader singleton. Sign-out tears down the server device registration, database, stored session
 * and preferences in a fixed order, and the splash-ad flow fetches weighted ads, picks one at
 * random, tracks it and opens AdActivity.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmeria.inevent.AdActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.ProfileEventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.ProgressBarWrapper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalContents {

	/**
	 * Static so the configured loader is shared by every instance; the constructor only configures
	 * it while it is null or not yet initialised.
	 */
	private static ImageLoader imgLoader;
	/**
	 * Per instance, and only filled by the constructor call that performs the loader
	 * initialisation.
	 */
	private DisplayImageOptions defaultOptions;
	/**
	 * Cached copy of the signed-in user; getAuthenticatedUser fills it lazily from storage and
	 * signOut sets it back to null.
	 */
	protected static Person authenticatedUser = null;
	protected static Person currentUser = null;
	protected static Event currentEvent = null;

	protected static Lecture currentLecture = null;
	protected static Quiz currentQuiz = null;
	protected static ProgressBarWrapper mProgressBar = null;
	/**
	 * Toggled by setMainActivityAlive and setMainActivityDead; displayAdvertisement checks it so
	 * the ad screen is only launched while it is true.
	 */
	protected static boolean isMainActivityAlive = false;
	protected static int currentScheduleDay = 0;
	/**
	 * Separates "never chosen" from day 0, since currentScheduleDay also defaults to 0.
	 */
	protected static boolean hasSetCurrentScheduleDay = false;
	protected static CompanyTool companyTool = null;
	public static int chatWithMemberID = -1;

	public static OnChatReceived onChatReceivedListener = null;

	protected static EventActivity eaActivity;

	public void setEaActivity(EventActivity activity){
		eaActivity = activity;
	}

	public EventActivity getEaActivity(){
		return eaActivity;
	}

	public static void setCompanyTool(CompanyTool companyTool) {
		GlobalContents.companyTool = companyTool;
	}

	/**
	 * Looks up id 15 through the ORMLite DAO. When the row is absent or the query throws
	 * SQLException, it falls back to new CompanyTool(true). The result is cached, so later calls
	 * skip the database until setCompanyTool replaces it.
	 */
	public static CompanyTool getCompanyTool(Context context) {
		if(companyTool == null) {
			DatabaseHelper dh = ContentHelper.getDbHelper(context);
			CompanyTool companyToolNew = null;

			try {
				Dao<CompanyTool, Integer> companyToolDao = dh.getCompanyToolDao();
				companyToolNew = companyToolDao.queryForId(15);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if(companyToolNew == null) {
				companyTool = new CompanyTool(true);
			} else {
				companyTool = companyToolNew;
			}
		}
		return companyTool;
	}

	/**
	 * True below API 14; the constructor uses it to pick the lighter loader configuration.
	 */
	public static boolean oldAsShit(){
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}
		return false;
	}

	/**
	 * True below API 11.
	 */
	public static boolean oldAsFuckingShit(){
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}

	/**
	 * Each call builds a new instance. State that must last lives in static fields, while the ad
	 * lists and the random generator belong to the instance.
	 */
	public static GlobalContents getGlobalContents(Context currentContext){
		return new GlobalContents(currentContext);
	}

	private GlobalContents(Context currentContext){
		context = currentContext;

		if(imgLoader == null || !imgLoader.isInited()){
			ImageLoaderConfiguration config;
			// Both branches build the same display options: memory and disc caching, a 400 ms
			// fade-in, in-sample downscaling and RGB_565, which takes 2 bytes per pixel instead of
			// the 4 of ARGB_8888. Devices below API 14 also get a weak-reference memory cache and
			// a single loading thread.
			if( oldAsShit() ){

				defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(400))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				config = new ImageLoaderConfiguration.Builder(currentContext)
				.memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(defaultOptions)
				.writeDebugLogs()
				.threadPoolSize(1)
				.build();
			}else{

				defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(400))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				config = new ImageLoaderConfiguration.Builder(currentContext)
				.defaultDisplayImageOptions(defaultOptions)
				.writeDebugLogs()
				.build();
			}
			ImageLoader.getInstance().init(config);
			imgLoader = ImageLoader.getInstance();

		}

		// Used by displayAdvertisement to pick an index among the weighted ad entries.
		randomGenerator = new Random();
	}

	protected Context context;

	public ImageLoader getImageLoader(){
		return imgLoader;
	}


	/**
	 * Starts an asynchronous load of imageURL into imgView using this instance's display options.
	 */
	public void getImageLoader(String imageURL, ImageView imgView){
		imgLoader.displayImage(imageURL, imgView, defaultOptions);
	}

	public void getImageLoader(String imageURL, ImageView imgView, ImageLoadingListener list){

		imgLoader.displayImage(imageURL, imgView, defaultOptions, list);
	}

	/**
	 * Lets loading continue during ordinary scrolling but pauses it during flings, resuming once
	 * the list settles. setOnScrollListener replaces any scroll listener already set on the list.
	 */
	public void avoidImageLoaderLag(ListView view){

		boolean pauseOnScroll = false;
		boolean pauseOnFling = true;
		PauseOnScrollListener pauseListener = new PauseOnScrollListener(imgLoader, pauseOnScroll, pauseOnFling);
		view.setOnScrollListener(pauseListener);

	}

	/**
	 * A null current focus and any other failure end up in the empty catch, so this call never
	 * throws.
	 */
	public static void dismissKeyboard(Activity currentActivity){
		try{
			InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if(imm.isAcceptingText()){
				imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);
			}
		}catch(Exception e){
		}
	}

	public static boolean hasSetCurrentScheduleDay() {
		return hasSetCurrentScheduleDay;
	}

	public static int getCurrentScheduleDay() {
		return currentScheduleDay;
	}

	/**
	 * Setting any value, including 0, marks the day as chosen.
	 */
	public static void setCurrentScheduleDay(int currentScheduleDay) {
		hasSetCurrentScheduleDay = true;
		GlobalContents.currentScheduleDay = currentScheduleDay;
	}

	/**
	 * Finds the platform's action bar container by resource name in the android package;
	 * getIdentifier returns 0 when that name is unknown.
	 */
	public static View getActionBarView(Activity currentActivity) {
		Window window = currentActivity.getWindow();
		View v = window.getDecorView();
		int resId = currentActivity.getResources().getIdentifier("action_bar_container", "id", "android");
		return v.findViewById(resId);
	}

	public static void setMainActivityAlive(){
		isMainActivityAlive = true;
	}

	public static void setMainActivityDead(){
		isMainActivityAlive = false;
	}

	public static boolean isMainActivityAlive(){
		return isMainActivityAlive;
	}

	/**
	 * Destroys the current progress bar wrapper if there is one.
	 */
	public static void setProgressBar(Activity currentActivity) {
		if(mProgressBar!=null){
			mProgressBar.destroy();
		}
	}

	public static void dismissProgressBar(){
		if(mProgressBar!=null){
			mProgressBar.hide();
		}
	}

	private void loadAuthenticatedUser(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		authenticatedUser = ch.getAuthenticatedUser(context);
	}

	/**
	 * Reads from ContentHelper only while the cache is null, so after the first load the stored
	 * copy is not consulted again until the cache is cleared.
	 */
	public Person getAuthenticatedUser(){
		if(authenticatedUser == null){
			loadAuthenticatedUser();
		}
		return authenticatedUser;
	}

	/**
	 * Updates the in-memory cache and also persists the user through ContentHelper.
	 */
	public void setAuthenticatedUser(Person user){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		authenticatedUser = user;
		ch.insertAuthenticatedUser(user, context);
	}

	/**
	 * Removes only the stored user; the static cache is cleared separately by signOut. Returns
	 * this so calls can be chained.
	 */
	public GlobalContents destroyAuthenticatedUser(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		ch.destroyAuthenticatedUser(context);
		return this;
	}

	public Event getCurrentEvent(){
		if(currentEvent == null){
			loadCurrentEventForSession();
		}
		return currentEvent;
	}

	/**
	 * Clearing the ad lists makes the next loadAdvertisement on this instance fetch ads for the
	 * new event instead of reusing the previous event's.
	 */
	public void setCurrentEvent(Event ce){
		currentEvent = ce;
		eventAds = null;
		eventAdsIds = null;
	}

	public Person getCurrentPerson(){
		return currentUser;
	}

	public void setCurrentPerson(Person cp){
		currentUser = cp;
	}

	public Lecture getCurrentLecture(){
		return currentLecture;
	}

	public void setCurrentLecture(Lecture cl){
		currentLecture = cl;
	}

	public Quiz getCurrentQuiz() {
		return currentQuiz;
	}

	public void setCurrentQuiz(Quiz currentQuiz) {
		GlobalContents.currentQuiz = currentQuiz;
	}

	/**
	 * Persists whatever currentEvent holds, so setCurrentEvent has to come first.
	 */
	public void storeCurrentEventForSession(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		ch.insertCurrentEvent(currentEvent, context);
	}

	private void loadCurrentEventForSession(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		currentEvent = ch.getCurrentEvent(context);
	}

	/**
	 * Clears both the stored copy and the cache, so the next getCurrentEvent goes back to storage.
	 */
	public GlobalContents destroyCurrentEventForSession(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		ch.destroyCurrentEvent(context);
		currentEvent = null;
		return this;
	}
	public GlobalContents destroySynchronizerData(){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		ch.destroyAllObjectToSynchronize(context);
		return this;
	}



	public void setHasGivenCorrectPassword(Event event){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		ch.setHasGivenCorrectPassword(context, event);
	}
	public boolean hasGivenCorrectPassword(Event event){
		ContentHelper ch = ContentHelper.getContentHelper(context);
		return ch.hasGivenCorrectPassword(context, event);
	}

	/**
	 * Clears the user, lecture and quiz caches but leaves currentEvent and authenticatedUser
	 * alone. The returned instance reuses the already initialised loader.
	 */
	public GlobalContents resetGlobalContents(Context context){
		currentUser = null;
		currentLecture = null;
		currentQuiz = null;
		return new GlobalContents(context);
	}

	/**
	 * The steps run in this order: ask the server to forget this device with a delegate that
	 * ignores the reply, wipe the database, remove the stored user, event and pending sync
	 * objects, and clear preferences. Then it opens ProfileEventActivity. The device call comes
	 * first because it needs the authenticated user, read from storage before the wipe.
	 */
	public static void signOut(Context currentActivity){

		Person person = getGlobalContents(currentActivity).getAuthenticatedUser();

		if(person!=null){
			person.dismissThisDevice(currentActivity, new DefAPI(new Delegate() {
				

				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String form) {
				}
				
				@Override
				public DefAPI getAPI() {
					return null;
				}
				
				@Override
				public Context getContext() {
					return null;
				}
				
				@Override
				public void bitmapDelegate(Bitmap bitmap, int response, int identifier) {				
				}
			}));
		}

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(currentActivity);
		dbHelper.clearDatabase();

		getGlobalContents(currentActivity)
		.destroyAuthenticatedUser()
		.destroyCurrentEventForSession()
		.destroySynchronizerData()
		.resetGlobalContents(currentActivity);

		// The preferences file cleared here is the one named after ContentHelper's package.
		SharedPreferences settings = currentActivity.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE);
		settings.edit().clear().commit();

		// Needed because destroyAuthenticatedUser and resetGlobalContents both leave the static
		// cache set; without this, getAuthenticatedUser would keep returning the old user.
		authenticatedUser = null;

		// ir	para tela de pedir login

		Intent intent = new Intent(currentActivity, ProfileEventActivity.class);
		// A service's or the application's context starts it in a task of its own.
		if(!(currentActivity instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When the caller is an Activity it is then finished, so it is removed from the back
		// stack.
		currentActivity.startActivity(intent);
		if(currentActivity instanceof Activity){
			((Activity) currentActivity).finish();
		}

	}

	/**
	 * Runs the same teardown as signOut(Context) but starts and finishes no activity, leaving
	 * navigation to the caller.
	 */
	public static void signOut(Activity currentActivity, boolean s){
		Person person = getGlobalContents(currentActivity).getAuthenticatedUser();

		if(person!=null){
			person.dismissThisDevice(currentActivity, new DefAPI(new Delegate() {
				
				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String form) {
				}
				
				@Override
				public DefAPI getAPI() {
					return null;
				}
				
				@Override
				public Context getContext() {
					return null;
				}
				
				@Override
				public void bitmapDelegate(Bitmap bitmap, int response, int identifier) {				
				}
			}));
		}

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(currentActivity);
		dbHelper.clearDatabase();

		
		getGlobalContents(currentActivity)
		.destroyAuthenticatedUser()
		.destroyCurrentEventForSession()
		.destroySynchronizerData()
		.resetGlobalContents(currentActivity);

		SharedPreferences settings = currentActivity.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE);
		settings.edit().clear().commit();
		authenticatedUser = null;

	}

	/**
	 * Callback for incoming chat messages, held in the static onChatReceivedListener.
	 */
	public static abstract interface OnChatReceived{
		public abstract void onReceive();
	}

	protected List<String> eventAds = null;
	protected List<String> eventAdsIds = null;
	private Random randomGenerator;
	public static Bitmap adToShow = null;
	public boolean fromLogin = false;

	/**
	 * The local Delegate class does its work in its constructor. With no cached ads it requests
	 * them for the current event and handles the reply in requestResults; with cached ads it
	 * displays one at once.
	 */
	public void loadAdvertisement(final Context context){
		class LoadAd extends Delegate{

			public LoadAd(){
				if(eventAds == null){
					DefAPI api = new DefAPI(this);
					GlobalContents.this.getCurrentEvent().getAds(api);
				}else{
					displayAdvertisement(context);
				}
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}

			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String form) {
				// Without internet or without a result nothing changes, so eventAds stays null and
				// the next call requests the ads again.
				if(hasInternet){
					if(result != null){
						try {
							JSONArray data = result.getJSONArray("data");
							eventAds = new ArrayList<String>();
							eventAdsIds = new ArrayList<String>();

							for(int i = 0; i < data.length(); i++){
								JSONObject ad = data.getJSONObject(i);
								// Only splash ads count; a missing "splash" key is read as "0" and
								// the ad is skipped.
								if(!ad.optString("splash", "0").equals("0")){
									int weight = Integer.parseInt(ad.getString("weight"));
									// Each ad is added weight times, so a random index favours
									// heavier ads. For example, weights 3 and 1 give four entries,
									// and the first ad is picked with probability 3/4. A weight of
									// 0 or below still adds one entry.
									if(weight <= 0){
										weight = 1;
									}
									for(int j = 0; j < weight; j++){
										eventAds.add(ad.getString("image"));
										eventAdsIds.add(ad.getString("adID"));
									}
								}
							}
							if(eventAds.size() > 0){
								displayAdvertisement(context);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// On malformed JSON both lists go back to null, so the next call
							// refetches instead of using partly filled lists.
							eventAds = null;
							eventAdsIds = null;
						}
					}
				}

			}

			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public void bitmapDelegate(Bitmap bitmap, int response, int identifier) {				
			}

		};
		new LoadAd();
	}

	private void displayAdvertisement(final Context context){
		// nextInt throws on an empty list, and eventAds may still be null; in either case the
		// catch returns without showing anything.
		int index = 0;
		try{
			index = randomGenerator.nextInt(eventAds.size());
		}catch(Exception e){

			return;
		}
		Tracking tracking = Tracking.getInstance(context);

		if(getCurrentEvent() != null){
			// Records an impression under "passive/ad/splash" with the event id, the chosen ad's
			// id and the current time, then dispatches it immediately. eventAdsIds is filled in
			// step with eventAds, so the same index gives the matching id.
			tracking.track(new Tracking.Data(getCurrentEvent().getEventID(),"passive/ad/splash",Integer.parseInt(eventAdsIds.get(index)),new Date().getTime()));
			tracking.dispatch();
		}

		imgLoader.loadImage(eventAds.get(index), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.e("A", "STARTED");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				Log.e("A", "FAIL");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				// The bitmap reaches AdActivity through the static adToShow field, and the screen
				// only opens while the main activity is marked alive.
				Log.e("A", "COMPLETE");
				if(isMainActivityAlive()){
					adToShow = loadedImage;
					Intent intent = new Intent(context, AdActivity.class);
					context.startActivity(intent);
					Log.e("A", "SHOULD H STARTED");
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Log.e("A", "CANCELED");
			}
		});

	}

	/**
	 * setFillAfter keeps the view drawn at alpha 0 once the animation ends, without changing its
	 * visibility property. time is in milliseconds.
	 */
	public static void fadeOut(View view, int time){
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f,0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(time);
		fadeOut.setFillAfter(true);
		view.startAnimation(fadeOut);
	}

	/**
	 * Mirror of fadeOut: it starts fully transparent and eases out to opaque.
	 */
	public static void fadeIn(View view, int time){
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f,1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(time);
		fadeIn.setFillAfter(true);
		view.startAnimation(fadeIn);
	}
	
	/**
	 * Pairs with slideTransitionFinish, which uses the matching finish animations.
	 * overridePendingTransition takes effect when called right after startActivity or finish.
	 */
	public static void slideTransitionBegin(Activity a){
		a.overridePendingTransition(R.anim.intent_target, R.anim.intent_agent);
	}
	

	/**
	 * Uses the same two resources as slideTransitionFinish2, in swapped order.
	 */
	public static void slideTransitionBegin2(Activity a){
		a.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
	}

	public static void slideTransitionFinish(Activity a){
		a.overridePendingTransition(R.anim.finish_target, R.anim.finish_agent);
	}


	public static void slideTransitionFinish2(Activity a){
		a.overridePendingTransition(R.animator.schedule_selector_transition_back, R.animator.schedule_selector_transition);
	}


	protected static ScheduleFragment newScheduleFragment;

	public static void setNewScheduleFragment(
			ScheduleFragment newScheduleFragment) {
		GlobalContents.newScheduleFragment = newScheduleFragment;
	}

	public static ScheduleFragment getNewScheduleFragment(){
		return newScheduleFragment;
	}

	/**
	 * Sets the three colours that the refresh spinner cycles through.
	 */
	public static void setSwipeRefreshColors(SwipeRefreshLayout v){
		v.setSoundEffectsEnabled(true);
		v.setColorSchemeResources(R.color.swipeRefreshColor1,R.color.swipeRefreshColor2,R.color.swipeRefreshColor3);
	}

	/**
	 * setStatusBarColor exists from API 21 and only takes effect with
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, hence the version check and the added flag.
	 */
	public static void setStatusBarColor(Activity mainActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = mainActivity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(mainActivity.getResources().getColor(R.color.statusBarColor));
		}
	}
}
