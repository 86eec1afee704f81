/*
 * Shows the templates of one category in a two-column grid and takes the user through buying and
 * downloading them. On view creation it picks one of three sources: templates already stored in
 * the local database, a preview JSON response kept from an earlier fetch, or a fresh preview
 * request to the server. Tapping an item goes through openTemplate, which either slides in a
 * purchase or download panel or starts the poster editor. A download fetches the full template
 * JSON, then a worker thread saves each thumbnail to external storage and writes scaled templates,
 * stickers and text elements to the database. Dismissing the progress dialog then decides between
 * showing the new grid and reporting failure. Four billing helpers are created with each view,
 * receive activity results and are disposed by this fragment, and refresh reacts to a purchase
 * state in preferences.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Marker;
import com.torrolin.invitationcardmaker.create.SharedFlags;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.utility.ImageUtils;
import com.torrolin.invitationcardmaker.util.IabHelper;

import app.adapter.TemplateAdapter;
import app.adapter.ThumbAdapter;
import app.adapter.ThumbnailAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns one category's grid, its sliding in-app panel and its billing helpers, and
 * passes itself to each helper. setTemplateInfo must be called before the view is created, because
 * onCreateView reads the category and product id from templateInfo.
 */
public class MyTemplateFragment extends Fragment implements Marker,
		Refreshable{
	
	Typeface typeface;
	private Animation slideInAnimation, slideOutAnimation;
	
	RelativeLayout tryAgainLayout, inAppDialog;
	ProgressBar progressBar;
	LinearLayout inAppLayout;
	TextView titleText, dialogText, inAppText;
	
	private RecyclerView templateList;
	private ThumbAdapter jsonAdapter;
	private ThumbnailAdapter gridAdapter;
	
	/**
	 * Preview entries from the server, shown while the category is not yet downloaded.
	 */
	private ArrayList<JSONObject> jsonItems;
	/**
	 * Stored templates read from the database, shown after a download.
	 */
	private ArrayList<Template> templateItems;
	
	/**
	 * Category being shown; the constructor gives a fresh TemplateItem until setTemplateInfo
	 * replaces it.
	 */
	TemplateItem templateInfo;
	
	private SharedPreferences prefs;
	
	/**
	 * Billing helpers, created in onCreateView and used by onActivityResult, the premium dialog
	 * and onDestroy, so those calls need the view to have been created first.
	 */
	WatermarkRemovalBilling tempPurchase;
	RemoveAdsBilling premiumPurchase;
	SubscriptionBilling yearlyPurchase;
	MonthlySubscriptionManager monthlyPurchase;
	
	/**
	 * Usable drawing area in pixels, measured in onCreateView and used both to size adapter cells
	 * and to rescale downloaded templates.
	 */
	private float screenWidth, screenHeight;
	
	/**
	 * hasCached and cachedJson keep the last preview response on the instance, so a later
	 * onCreateView on the same fragment rebuilds the list without a new request.
	 */
	private boolean hasCached = false;
	/**
	 * Set on the download worker thread only after every template was stored; the progress
	 * dialog's dismiss listener reads it to choose between success and failure.
	 */
	private boolean downloadFinished = false;
	
	private JSONObject cachedJson = null;
	
	/**
	 * Template last passed to openTemplate; it is reopened after a successful download or a
	 * purchase refresh. Preview taps pass null, so nothing reopens in that case.
	 */
	Template selectedItem = null;
	
	/**
	 * Stops a second tap from starting the editor twice; cleared by the first grid tap and set
	 * again in onResume when the user comes back.
	 */
	boolean canOpen = true;
	
	public MyTemplateFragment() {
		templateItems = null;
		jsonItems = null;
		templateInfo = new TemplateItem();
	}
	
	/**
	 * Forwards every activity result to all four billing helpers; this relies on onCreateView
	 * having created them, since each field is null before that.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
        tempPurchase.handleActivityResult(requestCode, resultCode, data);
		premiumPurchase.handleActivityResult(requestCode, resultCode, data);
		monthlyPurchase.handleActivityResult(requestCode, resultCode, data);
		yearlyPurchase.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_my_template, container, false);
		
		// Each helper is built and set up here, so a recreated view builds a new set; the
		// watermark helper takes the current category and product id.
		tempPurchase = new WatermarkRemovalBilling(getActivity(), templateInfo.getCategory(), templateInfo.getProductId(), this);
		tempPurchase.setup();
		
		premiumPurchase = new RemoveAdsBilling(getActivity(), this);
		premiumPurchase.setup();
		
		monthlyPurchase = new MonthlySubscriptionManager(getActivity(), this);
		monthlyPurchase.startSetup();
		
		yearlyPurchase = new SubscriptionBilling(getActivity(), this);
		yearlyPurchase.setup();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// Subtracts 105 dp, converted to pixels, from the screen height; if that conversion gives
		// 315 px, a 1920 px screen leaves 1605 px. Both values are also published to AppUtils.
		screenHeight = metrics.heightPixels - ImageUtils.dpToPx(getActivity(), 105.0F);
		AppUtils.screenWidth = (int) screenWidth;
		AppUtils.screenHeight = (int) screenHeight;

		templateList = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns, matching the half-screen cell width given to the preview adapter.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        templateList.setLayoutManager(layoutManager);
		
		tryAgainLayout = (RelativeLayout) view.findViewById(R.id.lay_tryagain);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		
		progressBar.setVisibility(ProgressBar.VISIBLE);
		RelativeLayout dialogLayout = (RelativeLayout) view.findViewById(R.id.lay_dialog);
		inAppDialog = (RelativeLayout) view.findViewById(R.id.lay_InAppdialog);
		dialogText = (TextView) view.findViewById(R.id.txt_dialog);
		inAppLayout = (LinearLayout) view.findViewById(R.id.lay_inApp);
		slideInAnimation = AppUtils.getShowAnimation(getActivity());
		slideOutAnimation = AppUtils.getHideAnimation(getActivity());
		typeface = AppUtils.getTextTypeface(getActivity());
		inAppText = (TextView) view.findViewById(R.id.txt_inappdialog);
		dialogText.setTypeface(typeface);
		inAppText.setTypeface(typeface);
		titleText	= (TextView) view.findViewById(R.id.ttxt);
		titleText.setTypeface(typeface);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Retry hides the error panel and repeats the preview request with the spinner showing.
		View btnTryAgain = view.findViewById(R.id.btn_retry);
		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
				tryAgainLayout.setVisibility(RelativeLayout.GONE);
				fetchTemplateImages();
			}
		});
		
		// Panel button: without the purchase it opens the premium dialog, with it the download
		// starts; refresh later replaces this listener with one that always downloads.
		inAppLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!templateInfo.isPurchased()){
					showPremiumDialog();
				}else{
					downloadTemplates();
				}		
			}});
		
		// The view needs focus for the key listener below to receive the back key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		
		view.setOnKeyListener( new View.OnKeyListener() {        
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				
					// Back closes the in-app panel and consumes the event when the panel is
					// showing; otherwise returning false lets the activity handle back as usual.
					if( keyCode == KeyEvent.KEYCODE_BACK ) {
						
				        if(inAppDialog.getVisibility()==View.VISIBLE){
				        	inAppDialog.startAnimation(slideOutAnimation);
				        	inAppDialog.setVisibility(View.GONE);
				        	return true;
						}
				    }
					return false;
			}
		} );
		
		// Three sources in order: stored templates for a downloaded category, the cached preview
		// response, or a new server request. The first hides the spinner here, the others leave it
		// to populateList or the error listener.
		if (templateInfo.isDownloaded()){
			
			templateItems = DatabaseHandler.fromContext(getActivity())
						.getTemplatesByType(templateInfo.getCategory());
			
			gridAdapter = new ThumbnailAdapter(getActivity(), templateItems, 
					templateInfo.getCategory(), (int)screenWidth, (int)screenHeight);
			
			gridAdapter.setListener(new TemplateAdapter.TemplateListener() {
				@Override
				public void onItemClick(int position, Template item) {
					// Only the first tap until the next onResume opens a template.
					if (canOpen){
						canOpen = false;
						openTemplate(position, item);
					}
				}
				
				@Override
				public void onItemLongClick(int position, Template item) {
					
				}
			});
			
			templateList.setAdapter(gridAdapter);
			
			progressBar.setVisibility(ProgressBar.GONE);
			
		}else if (hasCached && cachedJson!=null){
			populateList(cachedJson);
		}else{
			fetchTemplateImages();
		}
		
		return view;
	}
	
	/**
	 * All four helpers are disposed in one try block, so an exception from one skips the disposal
	 * of those after it; every exception is only logged.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			tempPurchase.dispose();
			premiumPurchase.dispose();
			monthlyPurchase.disposeHelper();
		    yearlyPurchase.dispose();
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables grid taps once the user returns from the editor.
		canOpen = true;
	}
	
	/**
	 * Requests preview images for the category with a fresh queue per call; each callback stops
	 * that queue after its single request. Success goes to populateList, failure swaps the spinner
	 * for the retry panel.
	 */
	private void fetchTemplateImages() {
		
		RequestQueue requestQueue =  Volley.newRequestQueue(getActivity().getApplicationContext());
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				requestQueue.stop();
				populateList(response);
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestQueue.stop();
				progressBar.setVisibility(ProgressBar.GONE);
				tryAgainLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		};
		
		// The category becomes a query parameter converted with String.valueOf, so a null category
		// is sent as the text null.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("TemplateCategory", templateInfo.getCategory());
		
		Uri.Builder url = Uri.parse("https://templateserver.example/api/getTemplateImages.php").buildUpon();
		for (Map.Entry<String, Object> param : params.entrySet())
			url.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		JsonObjectRequest myRequest = new JsonObjectRequest(
				Method.GET,
				url.toString(), null, listener,
				errorListener);
		
		// No response cache, a 5000 ms timeout and one retry with the default backoff multiplier.
		myRequest.setShouldCache(false);
		myRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(myRequest);
		
	}
	
	
	/**
	 * Builds the purchase dialog; it cannot be cancelled by back or an outside touch, so only its
	 * four buttons close it. Each purchase button starts its helper's flow and then dismisses the
	 * dialog.
	 */
	private void showPremiumDialog(){
		final Dialog premiumDialog = new Dialog(getActivity());

		premiumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		premiumDialog.setContentView(R.layout.premium_dialog);
		premiumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		premiumDialog.setCancelable(false);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		TextView t = (TextView) premiumDialog.findViewById(R.id.txtHeadet);
		t.setTypeface(typeface);
		
		TextView t2 = (TextView) premiumDialog.findViewById(R.id.txt2);
		t2.setTypeface(typeface);
		
		TextView t3 = (TextView) premiumDialog.findViewById(R.id.txt3);
		t3.setTypeface(typeface);
		
		TextView t4 = (TextView) premiumDialog.findViewById(R.id.txtoneTime);
		t4.setTypeface(typeface);
		
		TextView t5 = (TextView) premiumDialog.findViewById(R.id.txt_1);
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt_2);
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt_3);
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt_4);
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt5);
		
		// Monthly price: the stored intro price when its key holds a non-empty value, otherwise
		// the stored regular price, with the literal default used when a key is missing.
		if (pref.getString("BMS_introprice", "").equals("")) {
			t5.setText(pref.getString("BMS_price", "$2.99"));
		} else {
			t5.setText(pref.getString("BMS_introprice", "$1.99"));
		}
		
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt6);
		// Yearly price follows the same intro-then-regular rule; its typeface is applied further
		// down when txt6 is looked up again.
		if (pref.getString("BYS_introprice", "").equals("")) {
			t5.setText(pref.getString("BYS_price", "$5.99"));
		} else {
			t5.setText(pref.getString("BYS_introprice", "$2.99"));
		}
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt7);
		// One-time price, read with no intro alternative.
		t5.setText(pref.getString("baprice", "$7.99"));
		t5.setTypeface(typeface);
		
		t5 = (TextView) premiumDialog.findViewById(R.id.txt6);
		t5.setTypeface(typeface);
		
		Button btnNoThanks = (Button)premiumDialog.findViewById(R.id.no_thanks);
		btnNoThanks.setTypeface(typeface);
		
		RelativeLayout monthly_buy = (RelativeLayout) premiumDialog
				.findViewById(R.id.btn_PremiumMonthly);
		monthly_buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				monthlyPurchase.launchPurchase();
				premiumDialog.dismiss();
			}
		});
		
		RelativeLayout yearly_buy = (RelativeLayout) premiumDialog
				.findViewById(R.id.btn_PremiumYearly);
		yearly_buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yearlyPurchase.launchSubscriptionPurchase();
				premiumDialog.dismiss();
			}
		});

		RelativeLayout nolimit_purchase_btn = (RelativeLayout) premiumDialog
				.findViewById(R.id.btn_Premium);
		nolimit_purchase_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				premiumPurchase.launchPurchase();
				premiumDialog.dismiss();
			}
		});

		premiumDialog.findViewById(R.id.no_thanks).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						premiumDialog.dismiss();
					}
				});

		// The animation style is set on the window attributes before show so the entry uses it;
		// dimming is added after showing.
		premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
		premiumDialog.show();
		premiumDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
	
	}
	
	/**
	 * Downloads the category's full templates. The response is checked on the main thread, then a
	 * worker thread clears the old cache and stores each template; every ending goes through
	 * dismissing pDialog, whose listener reads downloadFinished to show the grid or an error and
	 * clear partial data.
	 */
	private void downloadTemplates(){
		
		final ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getActivity().getResources().getString(R.string.plzwait));
		pDialog.setCancelable(false);
		// Max starts at 0 and is set to the template count once the array is parsed, so the bar
		// fills one step per stored template.
		pDialog.setMax(0);
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.show();
		
		// Reset so an earlier successful run cannot make a failed one look finished.
		downloadFinished = false;
		
		RequestQueue requestQueue =  Volley.newRequestQueue(getActivity().getApplicationContext());
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {
				requestQueue.stop();
				Log.i("ServerResponse", "ServerResponse : " + response);
				
				try {
					// Only a response field equal to success starts the worker; anything else
					// dismisses at once and the listener reports a download error.
					if ("success".equals(response.getString("response"))){
						
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									
									JSONArray templateArray = response.getJSONArray("Templates");
									
									DatabaseHandler dbHandler 
										= DatabaseHandler.fromContext(getActivity().getApplicationContext());
									
									// Old rows and thumbnails for the category are removed first,
									// so a run never mixes old and new templates; the dismiss
									// listener clears again after a failure.
									clearTemplateCache(dbHandler);
									
									pDialog.setMax(templateArray.length());
									
									for (int i=0; i < templateArray.length(); i++){
										
										JSONObject templateJson = templateArray.getJSONObject(i);
										String uri = templateJson.getString("THUMB_URI_J");
										
										boolean saveStickerSuccess = false;
										boolean saveTextSuccess = false;
										
										try {
											// The thumbnail is read from the THUMB_URI_J address
											// and decoded into a bitmap before saving.
											InputStream thumbStream = new URL(uri).openStream();
											Bitmap imageBitmap = BitmapFactory.decodeStream(thumbStream);
											thumbStream.close();

											// The thumbnail is written once more if the first save
											// returns null; a second null aborts the whole
											// download.
											String imagePath = saveThumbnail(imageBitmap);
											
											if (imagePath == null){
												imagePath = saveThumbnail(imageBitmap);
											}
											
											if (imagePath == null){
												pDialog.dismiss();
												return;
											}else{
												Log.i("ServerResponse", "imagePath : " + imagePath);
											}
											
											if (imagePath != null){
												
												// The design size and the third and fourth fields of
												// the colon-separated RATIO value give the aspect
												// ratio to fit.
												int templateWidth = Integer.parseInt(templateJson.getString("SCREEN_WIDTH"));
												int templateHeight = Integer.parseInt(templateJson.getString("SCREEN_HEIGHT"));
												String[] ratioStrings  = templateJson.getString("RATIO").split(":");
												
												int templateRatioWidth = Integer.parseInt(ratioStrings[2]);
												int templateRatioHeight = Integer.parseInt(ratioStrings[3]);
												
												// The ratio is fitted once into the design size and
												// once into this screen's area, and the two fits
												// give per-axis scale factors. For example, a design
												// fit of 1080x1920 and a screen fit of 540x960 give
												// 0.5 on both axes.
												int[] templateDimension = ImageUtils.fitSizeInts(
														templateRatioWidth, templateRatioHeight, 
														templateWidth, templateHeight);
												
												templateWidth = (int) screenWidth;
												templateHeight = (int) screenHeight;
												
												int[] screenSize = ImageUtils.fitSizeInts(
														templateRatioWidth, templateRatioHeight, 
														templateWidth, templateHeight);
												
												float ratioChangeWidth = (float)(screenSize[0])/(float)(templateDimension[0]) ;
												float ratioChangeHeight = (float)(screenSize[1])/(float)(templateDimension[1]);
												
												Template template = new Template(templateJson);
												
												template.setThumbUri(imagePath);
												
												// Texture backgrounds scale their texture size by
												// the width factor only.
												if ("Texture".equals(template.getBackgroundType())){
													template.setTextureSize(AppUtils.scaleValue(template.getTextureSize(), ratioChangeWidth)+"");
												}
												
												// The row id from this insert links the template's
												// stickers and texts to it.
												int templateKey = (int) dbHandler.insertTemplate(template);
												
												JSONArray stickerArray = templateJson.getJSONArray("Stickers");
												
												saveStickerSuccess = saveStickers(stickerArray, dbHandler, templateKey, 
														ratioChangeWidth, ratioChangeHeight, screenSize, 5);
												
												JSONArray textArray = templateJson.getJSONArray("TextInfos");
												
												saveTextSuccess = saveTextInfos(textArray, dbHandler, templateKey, 
														ratioChangeWidth, ratioChangeHeight, screenSize, 5);
												
												// A JSON error in any sticker or text stops the run
												// without setting downloadFinished; rows already
												// inserted stay until the dismiss listener clears
												// the category.
												if (!saveStickerSuccess || !saveTextSuccess){
													pDialog.dismiss();
													return;
												}
												
											}

										} catch(Exception e){
											// Any network, parsing or storage error while handling
											// one template aborts the whole run.
											e.printStackTrace();
											pDialog.dismiss();
											return;
										}
										
										if (!saveStickerSuccess || !saveTextSuccess){
											pDialog.dismiss();
											return;
										}
										
										// Progress counts completed templates, for example 3 of 12
										// after the third.
										pDialog.setProgress(i+1);
										
									}
									
									// Reached only when every template was stored.
									downloadFinished = true;
									
								} catch (JSONException e) {
									e.printStackTrace();
									pDialog.dismiss();
								}
								
								// Dismissal on both paths triggers the listener installed below.
								pDialog.dismiss();
							}
						}).start();
						
					} else{
						pDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pDialog.dismiss();
				}
					
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestQueue.stop();
				// The listener is removed before dismissing so the download-error branch does not
				// also run; this path shows the network message instead.
				pDialog.setOnDismissListener(null);
				pDialog.dismiss();
				
				final Dialog errorDialog = new Dialog(getActivity(),
						android.R.style.Theme_DeviceDefault_Dialog);
				errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				errorDialog.setCancelable(true);
				errorDialog.setContentView(R.layout.save_success_dialog);

				TextView headerTextView = (TextView) errorDialog
						.findViewById(R.id.header);
				headerTextView.setText(getResources().getString(
						R.string.net_err));

				TextView messageTextView = (TextView) errorDialog
						.findViewById(R.id.txt_free);
				messageTextView.setText(getResources().getString(R.string.net_err_msg));

				Button okButton = (Button) errorDialog.findViewById(R.id.btn_ok);
				okButton.setTypeface(typeface, Typeface.BOLD);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});

				errorDialog.show();
				
			}
		};
		
		
		
		// Installed before the request is queued, so any dismissal is handled, including the
		// immediate one on a non-success response.
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				DatabaseHandler dbHandler = DatabaseHandler.fromContext(getActivity());
				
				if (downloadFinished){
					
					// Success rebuilds the grid from the database, marks the category downloaded
					// and complete, stores its status under the category's isStatusChange key,
					// hides the panel and reopens the template the user tapped.
					templateItems = dbHandler.getTemplatesByType(templateInfo.getCategory());
					
					gridAdapter = new ThumbnailAdapter(getActivity(), templateItems, 
									templateInfo.getCategory(), (int)screenWidth, (int)screenHeight);
					
					gridAdapter.setListener(new TemplateAdapter.TemplateListener() {
						@Override
						public void onItemClick(int position, Template item) {
							if (canOpen){
								canOpen = false;
								openTemplate(position, item);
							}
						}
						
						@Override
						public void onItemLongClick(int position, Template item) {
							
						}
					});
					
					templateList.setAdapter(gridAdapter);
					progressBar.setVisibility(ProgressBar.GONE);
					
					templateInfo.setDownloaded(true);
					templateInfo.setDownloadComplete(true);
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(templateInfo.getCategory()+"isStatusChange", templateInfo.getStatus());
					editor.commit();
					
					templateInfo.setDataChanged(false);
					
					inAppDialog.startAnimation(slideOutAnimation);
					inAppDialog.setVisibility(View.GONE);
					
					if (selectedItem!=null){
						openTemplate(0, selectedItem);
					}
				}else{
					final Dialog errorDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
					errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					errorDialog.setCancelable(true);
					errorDialog.setContentView(R.layout.save_success_dialog);
		
					TextView textView = (TextView) errorDialog.findViewById(R.id.header);
					textView.setText(getResources().getString(R.string.net_err));
					
					textView = (TextView) errorDialog.findViewById(R.id.txt_free);
					textView.setText(getResources().getString(R.string.downloading_err));
		
					Button okButton = (Button) errorDialog.findViewById(R.id.btn_ok);
					okButton.setTypeface(typeface, Typeface.BOLD);
					okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							errorDialog.dismiss();
						}
					});
		
					errorDialog.show();
					
					// Failure removes whatever rows and files the partial run left.
					clearTemplateCache(dbHandler);
				}
				
			}
		});
		
		// Same query form as the preview request, but with no custom retry policy, so Volley's
		// default policy applies.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("TemplateCategory", templateInfo.getCategory());
		
		Uri.Builder url = Uri.parse("https://templateserver.example/api/getTemplates.php").buildUpon();
		for (Map.Entry<String, Object> param : params.entrySet())
			url.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		JsonObjectRequest myRequest = new JsonObjectRequest(
				Method.GET,
				url.toString(), null, listener,
				errorListener);
		
		myRequest.setShouldCache(false);
		requestQueue.add(myRequest);
		
	}

	/**
	 * Must be called before the view is created; the watermark billing helper and every category
	 * lookup read from this item.
	 */
	public void setTemplateInfo(TemplateItem tt){
		templateInfo = tt;
	}
	
	/**
	 * Turns the preview response's data array into the list adapter, with each cell half the
	 * screen width. An empty array sets no adapter and leaves the spinner showing, but the
	 * response is still cached; a missing data field shows the retry panel instead.
	 */
	private void populateList(JSONObject response){
		JSONArray array;
		try {
			array = response.getJSONArray("data");
			jsonItems = new ArrayList<JSONObject>();
			for (int i=0; i< array.length(); i++){
				jsonItems.add(array.getJSONObject(i));
			}
			
			if (jsonItems.size()!=0){
			
				jsonAdapter = new ThumbAdapter(getActivity(), jsonItems, 
						templateInfo.getCategory(), (int) screenWidth / 2);
				jsonAdapter.setListener(new ThumbAdapter.ThumbListener() {
					
					@Override
					public void onItemClick(int position, JSONObject item) {
						// Preview taps pass null, so openTemplate clears selectedItem and nothing
						// reopens after a download.
						openTemplate(position, null);
					}

					@Override
					public void onItemLongClick(int position, JSONObject item) {}
				});
				
				templateList.setAdapter(jsonAdapter);
				progressBar.setVisibility(ProgressBar.GONE);
			
			}
			
			hasCached = true;
			cachedJson = response;		
			
		} catch (JSONException e) {
			e.printStackTrace();
			progressBar.setVisibility(ProgressBar.GONE);
			tryAgainLayout.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	
	/**
	 * Scales each text element from design to screen coordinates: x, width, text size and shadow
	 * size by the width factor, y and height by the height factor. Width and height are rounded,
	 * while text and shadow sizes are truncated. Returns false at the first bad JSON entry and
	 * leaves earlier inserts in place.
	 */
	private boolean saveTextInfos(JSONArray textArray, DatabaseHandler dbHandler, 
			int templateKey, float ratioChangeWidth, float ratioChangeHeight, int[] screensize, int t) {
		
		for (int m=0; m<textArray.length(); m++){
			
			try {
				JSONObject textJson = textArray.getJSONObject(m);
				TextElement textElement  = new TextElement(textJson);
				textElement.setTemplateId(templateKey);
				textElement.setPosX(textElement.getPosX()*ratioChangeWidth);
				textElement.setPosY(textElement.getPosY()*ratioChangeHeight);
				textElement.setWidth(Math.round(textElement.getWidth()*ratioChangeWidth));
				textElement.setHeight(Math.round(textElement.getHeight()*ratioChangeHeight));
				textElement.setTextSize((int)(textElement.getTextSize()*ratioChangeWidth));
				textElement.setShadowSize((int)(textElement.getShadowSize()*ratioChangeWidth));
				textElement.setBoundsData(AppUtils.scaleBounds(textElement.getBoundsData(), 
						ratioChangeWidth, ratioChangeHeight, 0));
				dbHandler.insertText(textElement);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Decides what a tap does from the purchase preference and the download flags. An unpaid
	 * category gets the price panel, a complete download opens the editor, and every other state
	 * gets a download prompt in the same panel.
	 */
	private void openTemplate(int position, Template template) {
		
		selectedItem = template;
		
		if (!prefs.getBoolean(templateInfo.getCategory() + "isItemPurchased", false)){
			
			titleText.setText(prefs.getString(templateInfo.getCategory() + "price", "$2.99"));
			Resources getResources = getActivity().getResources();
			
			String a = getResources.getString(R.string.get);
			// The message is built as get text, count, premium text, quoted category and default
			// text; with count 20 and category X this reads get, 20, premium, "X", then the
			// default text.
			String b = " " + templateInfo.getTemplateCount() + " ";
			String c = getResources.getString(R.string.premium);
			String d = " \""+ templateInfo.getCategory()+ "\" ";
			String e = getResources.getString(R.string.txt_defalut);
			String text = a+b+c+d+e;
			inAppText.setText(text);
			inAppDialog.setVisibility(View.VISIBLE);
			inAppDialog.startAnimation(slideInAnimation);

		} else if (templateInfo.isDownloaded()){
			
			if (templateInfo.isDownloadComplete()){
				
				Intent intent = new Intent(getActivity(), PosterActivity.class);
				
				// The editor receives the template id for stored templates and the tapped position
				// otherwise; its result comes back to the activity with request code 1124.
				if (template != null){
					intent.putExtra("resourceName", template.getTemplateId());
				}else{
					intent.putExtra("resourceName", position);
				}
				
				intent.putExtra("loadUserFrame", false);
				intent.putExtra("Temp_Type", templateInfo.getCategory());
				getActivity().startActivityForResult(intent, 1124);
				
			}else if (templateInfo.isDataChanged()){
				
				titleText.setText(getResources().getString(R.string.download));
				inAppText.setText(getResources().getString(R.string.download_changed_data));
				inAppDialog.setVisibility(View.VISIBLE);
				inAppDialog.startAnimation(slideInAnimation);
				
			}else{
				
				titleText.setText(getResources().getString(R.string.download));
				inAppText.setText(getResources().getString(R.string.download_uncompleted_data));
				inAppDialog.setVisibility(View.VISIBLE);
				inAppDialog.startAnimation(slideInAnimation);
			
			}
		}	else{
			
			if (!prefs.getBoolean(templateInfo.getCategory() + "isItemPurchased", false)){
				
				titleText.setText(prefs.getString(templateInfo.getCategory() + "price", "$2.99"));
				inAppText.setText(getActivity().getResources().getString(R.string.inapp_temp2));
				inAppDialog.setVisibility(View.VISIBLE);
				inAppDialog.startAnimation(slideInAnimation);
			}
			else{
				
				// Purchased but not downloaded: the panel offers the download.
				titleText.setText(getResources().getString(R.string.download));
				inAppText.setText(getResources().getString(R.string.download_template));
				inAppDialog.setVisibility(View.VISIBLE);
				inAppDialog.startAnimation(slideInAnimation);
				
			}
		}
	}
	
	/**
	 * Deletes the category's database rows and every file in its thumbnail folder under DCIM. If a
	 * plain delete leaves a file, the canonical path and then the app's private file of the same
	 * name are tried. A media scan broadcast is sent for each file so gallery listings drop it,
	 * and any exception shows an error toast and moves on to the next file.
	 */
	public void clearTemplateCache(DatabaseHandler dbHandler) {
		
		dbHandler.deleteTemplatesByType(templateInfo.getCategory());

		File publicStorage = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File myDir = new File(publicStorage, "/Invitation Card Maker/.data/" + templateInfo.getCategory());

		if (myDir.exists() && myDir.isDirectory()) {
			for (File file : myDir.listFiles()) {
				try {
					file.delete();
					if (file.exists()) {
						try {
							file.getCanonicalFile().delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (file.exists()) {
							getActivity().getApplicationContext().deleteFile(
									file.getName());
						}
					}
					getActivity().sendBroadcast(
							new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.fromFile(file)));
				} catch (Exception exception) {
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Writes the bitmap as a PNG named by the current time into the category's folder, creating
	 * the folder when needed, and returns its path, or null on any write error. An existing file
	 * of the same name is deleted first.
	 */
	private String saveThumbnail(Bitmap bitmap) {

		String imagePath = null;

		File publicStorage = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File myDir = new File(publicStorage, "/Invitation Card Maker/.data/" + templateInfo.getCategory());

		myDir.mkdirs();

		String fname = "thumb_" + System.currentTimeMillis() + ".png";

		File file = new File(myDir, fname);
		if (file.exists()) {
			file.delete();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("testing", "Exception" + e.getMessage());
			return null;
		}

		imagePath = file.getPath();

		return imagePath;
	}

	/**
	 * Applies the same scaling as saveTextInfos to stickers: positions and rounded sizes by their
	 * axis factor, bounds through AppUtils, and each row tied to templateKey. Returns false on the
	 * first bad entry.
	 */
	private boolean saveStickers(JSONArray stickerArray,
			DatabaseHandler dbHandler, int templateKey, float ratioChangeWidth,
			float ratioChangeHeight, int[] screensize, int t) {
		
		for (int m=0; m<stickerArray.length(); m++){
			
			try {
				JSONObject stickerJson = stickerArray.getJSONObject(m);
				Sticker sticker  = new Sticker(stickerJson);
				sticker.setTemplateId(templateKey);
				sticker.setPosX(sticker.getPosX()*ratioChangeWidth);
				sticker.setPosY(sticker.getPosY()*ratioChangeHeight);
				sticker.setWidth(Math.round(sticker.getWidth()*ratioChangeWidth));
				sticker.setHeight(Math.round(sticker.getHeight()*ratioChangeHeight));
				sticker.setBoundsData(AppUtils.scaleBounds(sticker.getBoundsData(), 
						ratioChangeWidth, ratioChangeHeight, 0));
				dbHandler.insertComponent(sticker);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		
		return true;
	}

	/**
	 * Acts only when the isAdsDisabled preference is set and otherwise returns with no changes. It
	 * then marks catalog categories purchased when SharedFlags.enabled is on and updates the panel
	 * for this category.
	 */
	@Override
	public void refresh() {
		
		if(prefs.getBoolean("isAdsDisabled", false)){ 
    		SharedPreferences.Editor editor = prefs.edit();
    		// Purchase flags are written both to preferences and to the in-memory catalog items,
    		// and a single commit stores them.
    		if (SharedFlags.enabled) {
    			for (int i = 0; i < TemplateCatalog.primaryTemplates.length; i++) {
    				editor.putBoolean(TemplateCatalog.primaryTemplates[i].getCategory() + "isItemPurchased", true);
    				TemplateCatalog.primaryTemplates[i].setPurchased(true);
				}
    			for (int i = 0; i < TemplateCatalog.secondaryTemplates.length; i++) {
    				editor.putBoolean(TemplateCatalog.extraTemplates[i].getCategory() + "isItemPurchased", true);
    				TemplateCatalog.extraTemplates[i].setPurchased(true);
				}
    		}
			editor.commit();
		} else {
			return;
		}
		
		// Not yet downloaded: show the download prompt and make the panel button download
		// directly, skipping the premium dialog.
		if (!templateInfo.isDownloaded()){
			
			titleText.setText(getResources().getString(R.string.download));
			inAppText.setText(getResources().getString(R.string.download_template));
			inAppDialog.setVisibility(View.VISIBLE);
			inAppDialog.startAnimation(slideInAnimation);
			
			inAppLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					downloadTemplates();
				}
			});
			
		}else{
			
			// Already downloaded: mark the category purchased, hide the panel if it is shown, and
			// reopen the template the user last tapped.
			templateInfo.setDownloaded(true);
			templateInfo.setPurchased(true);
			
			if ( inAppDialog.getVisibility() == View.VISIBLE){
				inAppDialog.startAnimation(slideOutAnimation);
				inAppDialog.setVisibility(View.GONE);
			}
			
			if (selectedItem!=null){
				openTemplate(0, selectedItem);
			}
		}
	}

}
