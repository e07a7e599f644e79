/*
 * Shows an event's feed as two swipeable pages, "event" and "Social", and each page fills its list
 * from the server through LoadFlow. The outer fragment builds the pager and tabs, gives staff a
 * dialog that opens the message or lecture-selection screen, and passes every activity result on
 * to its child pages. Child pages start their picture requests through this parent fragment: 9 to
 * pick or capture a picture, 10 to crop it. Their results therefore arrive here first and are
 * forwarded to the pages. On the social page, a new post's picture is cropped to 480x480, uploaded
 * as PNG, and its returned URL is sent with the post text, after which the list reloads. LoadFlow
 * keeps a paging offset: at offset 0 a response replaces the list, and at any other offset it is
 * appended.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.FlowAdapter;
import com.dalmeria.inevent.adapter.FlowBaseAdapter;
import com.dalmeria.inevent.adapter.FlowSocialAdapter;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host fragment; its fields are set in onCreateView and read by the menu handlers, while child
 * pages reach user through getParentFragment for the token and the picture upload.
 */
public class FlowFragment extends Fragment {
	private FlowPagerAdapter adapter;
	private EventActivity mainActivity = null;
	private GlobalContents globalContents;
	private Person user;
	/**
	 * Kept in a field so the list's click listener, created after the dialog is shown, can close
	 * it.
	 */
	private AlertDialog dialog;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without this the options menu callbacks below are never called for this fragment.
		this.setHasOptionsMenu(true);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GlobalContents.dismissProgressBar();
		// The host must be an EventActivity, which also supplies the action bar and the toolbar
		// for the tabs.
		mainActivity = (EventActivity) this.getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.Flow);
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		user = globalContents.getAuthenticatedUser();
		View rootView = inflater.inflate(R.layout.fragment_flow, container, false);
    	SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
    	MViewPager pager = (MViewPager) rootView.findViewById(R.id.pager);
		// Pages go through the child fragment manager, so they are nested fragments:
		// getParentFragment works in them, and the onActivityResult below can reach them.
		adapter = new FlowPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
        tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
        tabs.setTitleColor(getResources().getColor(R.color.text));
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
        tabs.setFittingChildren(true);
        tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
        tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater(){
			// Each tab shows its page title in upper case, so "Social" becomes "SOCIAL".
			public View inflate(int position) {
				View tabView = FlowFragment.this.getActivity().getLayoutInflater().inflate(R.layout.tab_flow, null);
				TextView tabTitle = (TextView) tabView.findViewById(R.id.tabTitle);
				tabTitle.setText(FlowFragment.this.adapter.getPageTitle(position).toString().toUpperCase());
				return tabView;
			}
			// Selecting a tab needs no extra work here.
			public void newTabSelected(List<View> tabViews, int position) {
			}
        });
        tabs.setToolbar(mainActivity.getToolbar());
        tabs.setViewPager(pager,this.getActivity());
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The staff menu is added only when a user is logged in and isStaff returns true for that
		// user.
		if (user != null && user.isStaff(mainActivity))
			inflater.inflate(R.menu.flow_staff, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		// Builds a two-row chooser: row tag 0 sends a message to the whole event, and row tag 1
		// first picks an activity.
		case R.id.action_send_message:
		    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(R.string.dialog_send_message_title);
			View list = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
			// The ListView is taken as the first child of the dialog layout's root.
			ListView listView = (ListView) ((ViewGroup) list).getChildAt(0);
			List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();
			MenuEventAdapter.Data data = new MenuEventAdapter.Data();
			data.title = mainActivity.getString(R.string.dialog_send_message_event);
			data.subtitle = "";
			data.icon = this.getString(R.string.md_event);
			// The tags 0 and 1 are the same values the click listener switches on through
			// identification.id.
			data.tag = 0;
			data.badge = 0;
			dataList.add(data);
			data = new MenuEventAdapter.Data();
			data.title = mainActivity.getString(R.string.dialog_send_message_activity);
			data.subtitle = "";
			data.icon = this.getString(R.string.md_group);
			data.tag = 1;
			data.badge = 0;
			dataList.add(data);
			MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
			adapter.setDataList(dataList);
			listView.setAdapter(adapter);
		    builder.setView(list);
			dialog = builder.show();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					Intent intent = null;
					MenuEventAdapter.MenuIdentification identification = (MenuEventAdapter.MenuIdentification) v.getTag();
					switch (identification.id) {
					case 0:
						// Started from the activity, not from this fragment, so request codes 4
						// and 2 return to EventActivity's onActivityResult.
						intent = new Intent(mainActivity, SendMessageActivity.class);
						intent.putExtra("TARGET", 0);
						mainActivity.startActivityForResult(intent, 4);
						mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
						break;
					case 1:
						intent = new Intent(mainActivity, LectureSelectorActivity.class);
						mainActivity.startActivityForResult(intent, 2);
						mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
						break;
					}
					// The dialog closes after any row is clicked; a row with an id other than 0 or
					// 1 only closes it.
					dialog.dismiss();
				}
			});
			break;
		default:
			// Items this fragment does not own go to the default handling.
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forward results to the child pages, which started the requests through this fragment.
		// The child manager holds the pages shown, also those restored after a recreation.
		for (Fragment fragment : getChildFragmentManager().getFragments())
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the two pages once in the constructor, and getItem returns those same instances for
	 * positions 0 and 1.
	 */
	public class FlowPagerAdapter extends FragmentPagerAdapter {
		private Fragment[] fragments = new FlowInnerFragment[2];
		private String[] titles;

    	public FlowPagerAdapter(FragmentManager fm) {
    		super(fm);
    		// Page 0 gets no arguments, so it keeps its default selection "internal"; page 1 is
    		// marked "social".
    		fragments[0] = new FlowInnerFragment();
    		fragments[1] = new FlowInnerFragment();
    		Bundle args = new Bundle();
    		args.putString("selection", "social");
    		fragments[1].setArguments(args);
    		// The page count comes from titles.length, which is 2.
    		this.titles = new String[2]; 
    		titles[0] = FlowFragment.this.getString(R.string.event);
    		titles[1] = "Social";
    	}
    	public Fragment[] getFragments() {
    		return fragments;
    	}
    	public int getCount() {
    		return titles.length;
    	}
    	public Fragment getItem(int position) {
    		return fragments[position];
    	}
    	public CharSequence getPageTitle(int position) {
    		return titles[position];
    	}
	}
	
	/**
	 * A single feed page; selection chooses its list adapter, whether it offers the new-post menu,
	 * and whether it handles picture results.
	 */
	public static class FlowInnerFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
		private View rootView = null;
		private FlowBaseAdapter adapter;
		private ListView flowList;
		private SwipeRefreshLayout mPullToRefreshLayout;
		private EventActivity mainActivity = null;
		private UnavailableContent unavailableContentHandler;
		private Dao<Lecture, Integer> lectureDao;
		/**
		 * Starts as "internal" and changes only through setArguments or restored state.
		 */
		private String selection = "internal";
		/**
		 * The file the camera writes to; used as the crop source when the pick result carries no
		 * URI.
		 */
		private File mCurrentPicture;
		private Bitmap selectedImage;
		private View addPhoto;
		private ImageView photo;
		/**
		 * PNG bytes of the cropped picture, uploaded by CreatePost when changedPicture is true.
		 */
		private ByteArrayOutputStream imageBytes = null;
		/**
		 * Set when a crop finishes, and reset each time a new-post dialog opens; it decides
		 * between uploading first and posting directly.
		 */
		private boolean changedPicture = false;
		private Handler handler;

		@Override
		public void setArguments(Bundle args) {
			super.setArguments(args);
			// A missing "selection" key falls back to "internal".
			selection = args.getString("selection");
			if (selection == null) selection = "internal";
		}

		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saved so a recreated page restores its type in onCreate.
			outState.putString("selection", selection);
		}
		
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			// If the DAO can't be obtained the error is only logged and lectureDao stays null.
			DatabaseHelper dh = ContentHelper.getDbHelper(this.getActivity());
			try {
				lectureDao = dh.getLectureDao();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Restored state overrides the value set by setArguments.
			if (savedInstanceState != null) {
				selection = savedInstanceState.getString("selection");
				if (selection == null) selection = "internal";
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GlobalContents.dismissProgressBar();
			mainActivity = (EventActivity) this.getActivity();
			mainActivity.getSupportActionBar().setTitle(R.string.Flow);
			rootView = inflater.inflate(R.layout.fragment_flow_inner, container, false);
			View layoutEmpty = (View) rootView.findViewById(R.id.layoutEmpty);
			TextView textEmptyText = (TextView) rootView.findViewById(R.id.textEmptyText);
			View layoutNoNetwork = (View) rootView.findViewById(R.id.layoutNoNetwork);
			textEmptyText.setText(R.string.noNews);
			unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
			flowList = (ListView) rootView.findViewById(R.id.listView);
			mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			mPullToRefreshLayout.setScrollView(flowList);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			// Both adapters are FlowBaseAdapter, so LoadFlow fills either one the same way.
			if (selection.equals("social")) {
				adapter = new FlowSocialAdapter(mainActivity);
		        flowList.setAdapter(adapter);
			} else {
				adapter = new FlowAdapter(mainActivity);
		        flowList.setAdapter(adapter);
			}
			handler = new Handler();
			// The first load starts 250 ms after the view is created, not inside onCreateView.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			}, 250);
			return rootView;
		}
		
		@Override
		public void onRefresh() {
			// Each refresh builds a new LoadFlow with offset 0, which replaces the list contents
			// and installs a fresh scroll listener, so paging starts over.
			mPullToRefreshLayout.setRefreshing(true);
			new LoadFlow(mainActivity, adapter, selection, flowList, unavailableContentHandler, mPullToRefreshLayout);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Any selection other than "internal", here the social page, gets the add-post menu.
			if (!selection.equals("internal"))
				inflater.inflate(R.menu.flow_social, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		private File createImageFile() throws IOException {
		      // The name uses the pattern yyyyMMdd_HHmmss, and createTempFile adds a unique part
		      // between the prefix and ".png".
		      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		      String imageFileName = "PNG_" + timeStamp + "_";
		      File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		      File image = File.createTempFile(imageFileName, ".png", storageDir);
		      // Remembered so the request 9 result can find the camera's output when the result
		      // intent has no data.
		      mCurrentPicture = image;
		      return image;
		 }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d("FLOW","ONACTIVITYRESULT - CHILD");
			// The parent forwards every result to both pages, so only the social page goes on to
			// handle requests 9 and 10.
			if (selection.equals("internal")) {
				Log.d("FLOW","ONACTIVITYRESULT - INTERNAL, RETURN");
				return;
			}
			// A cancelled chooser, camera or crop leaves the post's picture as it was.
			if (resultCode != Activity.RESULT_OK)
				return;
			// The fixed crop target in the app's private files directory; the crop writes it for
			// request 10 and it is read back there.
			File croppedImageFile = new File(getActivity().getFilesDir(), "temp_pic_to_up.png");
			try {
				if (requestCode == 9) {
					// A gallery pick returns the picture's URI in data; a camera capture returns
					// none, so the file given to the camera as output is used instead.
					Uri source = null;
					if (data != null && data.getData() != null)
						source = data.getData();
					else
						source = Uri.fromFile(mCurrentPicture);
					Uri croppedImage = Uri.fromFile(croppedImageFile);	
					CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, croppedImage);
					cropImage.setSourceImage(source);
					// The crop is also started through the parent fragment, so its result comes
					// back here as request 10.
					getParentFragment().startActivityForResult(cropImage.getIntent(getActivity()), 10);
				} else if (requestCode == 10) {
					// Decodes the cropped file and scales it to exactly 480x480 without filtering;
					// the quality value of 100 is ignored for lossless PNG.
					selectedImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath()), 480, 480, false);
					imageBytes= new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);
	                // Hides the add-photo button and shows the preview in the dialog that is
	                // currently open.
	                addPhoto.setVisibility(View.GONE);
					photo.setImageBitmap(selectedImage);				    
					changedPicture = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onActivityResult(requestCode, resultCode, data);
		};
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ok = true;
			switch (item.getItemId()) {
			case R.id.action_add:
				// The dialog's addPhoto and photo views go into fields so that a later crop result
				// can update this dialog.
				View layout = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_post, null);
				final EditText messageEditText = (EditText) layout.findViewById(R.id.message);
				addPhoto = layout.findViewById(R.id.addPhoto);
				photo = (ImageView) layout.findViewById(R.id.photo);
				// A new post starts without the picture of the one before.
				changedPicture = false;
				addPhoto.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only the finger-up event opens the chooser; returning true consumes it.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							try {
								// "output" is the MediaStore extra that makes the camera write the
								// full image to that file; if the file can't be created, the
								// camera intent is sent without it.
								takePhotoIntent.putExtra("output", Uri.fromFile(createImageFile()));
							} catch (IOException e) {
								e.printStackTrace();
							}
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.intent_title_select_picture));
							// The chooser lists the gallery pick and also offers the camera as an
							// extra option.
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
							getParentFragment().startActivityForResult(chooserIntent, 9);
							return true;
						}
						return false;
					}
				});
				new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.action_new_post)
					.setView(layout)
					.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	            			String message = messageEditText.getText().toString();
	            			// CreatePost does all of its work in its constructor; the instance
	            			// itself is not kept.
	            			new CreatePost(message);
	                    }
	                })
	                .setNegativeButton(R.string.buttonCancel, null)
	                .create().show();
				break;
			default:
				ok = super.onOptionsItemSelected(item);
			}
			return ok;
		}
		
		/**
		 * Shows a blocking progress dialog, then uploads the picture first if one was cropped, and
		 * posts the text with the picture URL, or "" when there is none.
		 */
		class CreatePost {
			
			/**
			 * Holds the uploaded picture's URL; it hides the outer photo view inside this class.
			 */
			private String photo = "";
			private String message;
			private ProgressDialog dialog;
			
			public CreatePost(String message) {
				this.message = message;
		      	dialog = new ProgressDialog(mainActivity);
		        dialog.setMessage(getString(R.string.progress_please_wait));
		        dialog.setIndeterminate(true);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
		        if (changedPicture)
		        	uploadPicture();
		        else
		        	createPost();
			}
			
			private void uploadPicture() {
		    	((FlowFragment) getParentFragment()).user.updatePicture(imageBytes, new DefAPI(new Delegate(){
					public void requestResults(boolean internet, HttpResponse r, JSONObject result, String token) {
						if (internet) {
							if (r.getStatusLine().getStatusCode() == 200) {
								try {
									JSONObject picture = result.getJSONArray("data").getJSONObject(0);
									photo = picture.getString("url");
									createPost();
								} catch (JSONException e) {
									dialog.dismiss();
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
									e.printStackTrace();
								}
							} else {
								dialog.dismiss();
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						} else {
							dialog.dismiss();
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}
					public Context getContext() {return null;}
		    	}));
			}
			
			private void createPost() {
				// Sends the user's token, the current event, the text and the picture URL.
				News.createForSocial(((FlowFragment) getParentFragment()).user.getTokenID(), mainActivity.currentEvent, message, photo, new DefAPI(new Delegate() {
					public void requestResults(boolean internet, HttpResponse response, JSONObject result, String error) {
						// The progress dialog closes on every outcome, before the result is
						// checked.
						dialog.dismiss();
						if (internet) {
							if (response.getStatusLine().getStatusCode() == 200) {
								// A successful post reloads the page from offset 0 so the new post
								// appears.
								onRefresh();
								SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_post_created);
							} else {
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						} else {
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}
					public Context getContext() {return null;}
				}));
			}
		}
		
	}
	
	/**
	 * Drives one paging session: the constructor requests the first page at once, and the scroll
	 * listener requests the next ones through the same api, so every response reaches
	 * requestResults.
	 */
	static class LoadFlow extends Delegate {
		
		private DefAPI api;
		/**
		 * offset is the start position sent to the server; counter counts the pages received so
		 * far.
		 */
		private int offset = 0, counter = 0;
		private Dao<Lecture, Integer> lectureDao;
		private EventActivity mainActivity;
		private FlowBaseAdapter adapter;
		private SwipeRefreshLayout mPullToRefreshLayout;
		private UnavailableContent unavailableContentHandler;
		
		public LoadFlow(final EventActivity mainActivity, FlowBaseAdapter adapter, final String selection, ListView flowList, UnavailableContent unavailableContentHandler, 
				                                                                      final SwipeRefreshLayout mPullToRefreshLayout) {
			this.mainActivity = mainActivity;
			this.mPullToRefreshLayout = mPullToRefreshLayout;
			this.adapter = adapter;
			this.unavailableContentHandler = unavailableContentHandler;
			try {
				lectureDao = ContentHelper.getDbHelper(mainActivity).getLectureDao();
			} catch (SQLException e3) {
				e3.printStackTrace();
			}
			api = new DefAPI(this);
			// Hides the empty and no-network views before the request starts.
			unavailableContentHandler.dismiss();
			mainActivity.currentEvent.flow(selection, 
					GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), offset, api);
		    flowList.setOnScrollListener(new EndlessScrollListener() {
		        public void onLoadMore(int page, int totalItemsCount) {
		        	// More pages are requested only once the list holds more than 10 items, and
		        	// each request uses the offset current at that moment.
		        	if (totalItemsCount > 10) {
		        		mPullToRefreshLayout.setRefreshing(true);
		        		mainActivity.currentEvent.flow(selection, 
		        				GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), offset, api);
		        	}
		        }
		    });
		}
		public Context getContext () { return mainActivity; }
		public DefAPI getAPI() { return null; };
		/**
		 * Turns one page of JSON into list rows, then either replaces or extends the adapter's
		 * data depending on offset.
		 */
		public void requestResults(boolean internet, HttpResponse response, JSONObject result, String error) {
			if (internet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					List<FlowBaseAdapter.Data> flowArray = new ArrayList<FlowBaseAdapter.Data>();
					try {
						JSONArray obj = result.getJSONArray("data");
						int i, len = obj.length();
						for (i = 0; i < len; i++) {
							String category = obj.getJSONObject(i).getString("categoryType");
							FlowBaseAdapter.Data flow = new FlowBaseAdapter.Data();
							// "activity" items are also parsed as a Lecture and saved to the local
							// database with createOrUpdate.
							if (category.equals("activity")) {
								Lecture lecture = new Lecture(obj.getJSONObject(i));
								try {
									lectureDao.createOrUpdate(lecture);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								flow.activityID = String.valueOf(lecture.getActivityID());
							}
							JSONObject jsonObject = obj.getJSONObject(i);
							// optX defaults mean missing keys give "", -1, 0 or false, and "0" for
							// senderRole.
							flow.adID = jsonObject.optString("adID","");
				            flow.image = jsonObject.optString("image","");
				            flow.newsID = jsonObject.optInt("newsID",-1);
				            flow.activityID = jsonObject.optString("activityID","");
				            flow.eventID = jsonObject.optString("eventID","");
				            flow.feedbackID = jsonObject.optString("feedbackID","");
				            flow.text = jsonObject.optString("text","");
				            flow.type = jsonObject.optString("type", "");
				            flow.value = jsonObject.optString("value", "");
				            flow.sourceID = jsonObject.optString("sourceID", "");
				            flow.senderID = jsonObject.optString("senderID", "");
				            flow.receiverID = jsonObject.optString("receiverID", "");
				            flow.message = jsonObject.optString("message", "");
				            flow.username = jsonObject.optString("username", "");
				            flow.senderName = jsonObject.optString("senderName", "");
				            flow.senderRole = jsonObject.optString("senderRole", "0");
				            flow.answered = jsonObject.optBoolean("answered", false);
				            flow.personName = jsonObject.optString("personName", "");
				            flow.spot = jsonObject.optString("spot", "");
				            flow.photo = jsonObject.optString("photo", "");
				            flow.present = jsonObject.optInt("present", 0);
				            flow.absent = jsonObject.optInt("absent", 0);
				            flow.meetingID = jsonObject.optInt("meetingID", -1);
							flow.sn = category;
							flow.categoryType = category;
				            flow.timestamp = jsonObject.optLong("timestamp", 0);
							flowArray.add(flow);
						}
						// The first page replaces the data set, and an empty first page shows the
						// no-content view.
						if (offset == 0) {
						    adapter.setDataSet(flowArray);
						    if (flowArray.size() == 0)
						    	unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
						} else {
							for (FlowBaseAdapter.Data flow: flowArray)
								adapter.addToDataSet(flow);
							adapter.notifyDataSetChanged();
						}
						// i now equals the number of items in this response: a first page of 25
						// gives offset 0*25+25 = 25, and a second page of 25 gives 1*25+25 = 50.
						offset = counter*25 + i;
						counter++;
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response returns early, before the refresh spinner is
						// stopped below.
						return;
					}
					adapter.notifyDataSetChanged();
					break;
				// A 401 and any other status show the same network error snackbar.
				case 401:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					break;
				default:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					break;
				}
			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
			// Stops the spinner after every response except the early JSON-error return.
			mPullToRefreshLayout.setRefreshing(false);
		}
		public void bitmapDelegate(Bitmap bm, int position, int id) {}
	};
}
