/*
 * Shows a live view of the microscope by reloading a snapshot image every 200 ms while the device
 * is on the microscope Wi-Fi, and lets the user save the current frame as a discovery. A
 * connectivity receiver, active only between onResume and onPause, swaps between the live layout
 * and an error layout and starts or stops the reload loop. retry asks WifiController to connect
 * and shows a progress dialog that a 20-second timer closes. Saving goes from a dialog to
 * takeSnapshot and getScreen, which write a PNG to external storage, and then to saveDiscovery,
 * which records it in the database.
 */
package com.talrelio.iwowmicroscopio.visor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrelio.iwowmicroscopio.MicroscopioApplication;
import com.talrelio.iwowmicroscopio.R;
import com.talrelio.iwowmicroscopio.data.DiscoveriesDbAdapter;
import com.talrelio.iwowmicroscopio.util.WifiController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class VisorActivity extends ActionBarActivity {
	/**
	 * Created once in onCreate; registered in onResume and unregistered in onPause, so it only
	 * reacts while the activity is resumed.
	 */
	private WifiStateReceiver receiver;
	/**
	 * True means the next non-Wi-Fi connectivity broadcast clears the flag and is not logged.
	 */
	private boolean skipWifiState = true;
	private DiscoveriesDbAdapter db;
	private ImageView visorImage;
	/**
	 * Reset to false in every onResume, so only a save made since the last resume changes what the
	 * home action returns.
	 */
	private boolean viewChanged;

	/**
	 * Both layouts are inflated once and swapped with setContentView; visorImage lives in
	 * successView and stays valid while errorView is shown.
	 */
	private View successView;
	private View errorView;

	/**
	 * Progress dialog from retry; the receiver, the timer or a cancel dismisses it.
	 */
	ProgressDialog dialog;

	Handler removeDialogHandler;
	Runnable removeDialogRunnable;

	Handler mHandler = new Handler();

	private static final int INTERVAL = 200; // milliseconds

	private String[] mSpinnerTitles;

	/**
	 * Indexed by the same spinner position as mSpinnerTitles, so the category array must not have
	 * more entries than this one.
	 */
	private Integer[] mSpinnerImages = {R.drawable.spinner_bichos,
			R.drawable.spinner_alimentos, R.drawable.spinner_plantas,
			R.drawable.spinner_materiales };

	public class SpinnerAdapter extends ArrayAdapter<String> {

		public SpinnerAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent, true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, false);
		}

		/**
		 * convertView is ignored, so every call builds a new view. The closed spinner gets a plain
		 * 18sp TextView, and drop-down rows inflate spinner_item with both label and icon.
		 */
		public View getCustomView(int position, View convertView,
				ViewGroup parent, boolean image) {
			
			View row;
			if(!image){
				
				TextView view = new TextView(VisorActivity.this);
			    row = view;
			    view.setText("  " + mSpinnerTitles[position]);
			    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			    
			}else{
				row = getLayoutInflater().inflate(R.layout.spinner_item, parent,	false);
			    TextView label = (TextView) row.findViewById(R.id.spinnerText);
			    label.setText(mSpinnerTitles[position]);
			    ImageView icon = (ImageView) row.findViewById(R.id.spinnerIcon);
			    icon.setImageResource(mSpinnerImages[position]);
			}
			return row;
		  }


	}

	/**
	 * Each run requests SNAPSHOT_URL into visorImage and reposts itself 200 ms later, so reloads
	 * go on until stopRepeatingTask removes the pending post.
	 */
	Runnable mHandlerTask = new Runnable() {

		@Override
		public void run() {

			MicroscopioApplication.imageLoader.displayImage(
					MicroscopioApplication.SNAPSHOT_URL, visorImage);

			mHandler.postDelayed(mHandlerTask, INTERVAL);

		}

	};

	private class WifiStateReceiver extends BroadcastReceiver {

		public WifiStateReceiver() {
		}

		/**
		 * On a Wi-Fi connection it leaves the view as it is unless wifiConnected also confirms the
		 * microscope SSID; only then does it close the progress dialog and switch to the live
		 * view. Any other state shows the error layout and stops the reloads.
		 */
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null
					&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.d("WifiStateReceiver", "Have Wifi Connection");
				skipWifiState = false;

				if (WifiController.wifiConnected(context)) {
					dismissDialog();
					showWebView();
				}

			} else {

				// The first non-Wi-Fi broadcast after a resume is not logged, but the error layout
				// is shown in every case.
				if (!skipWifiState) {
					Log.d("WifiStateReceiver", "Don't have Wifi Connection");
				} else {
					skipWifiState = false;
				}
				setContentView(errorView);
				stopRepeatingTask();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		successView = getLayoutInflater().inflate(R.layout.activity_visor,
				null);
		errorView = getLayoutInflater().inflate(R.layout.activity_visor_error,
				null);
		
		
		setContentView(successView);
		mSpinnerTitles = this.getResources().getStringArray(R.array.categories_array);
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ab_icon);

		db = new DiscoveriesDbAdapter(this);
		receiver = new WifiStateReceiver();

		// Looked up while successView is the content, before the possible switch to errorView
		// below.
		visorImage = (ImageView) findViewById(R.id.visorImageView);

       if (!WifiController.wifiConnected(this)){
    	   setContentView(errorView);
       }else{ 
    	   // Stopping first keeps at most one chain of reposted tasks pending.
    	   stopRepeatingTask();
           MicroscopioApplication.imageLoader.displayImage(
      				MicroscopioApplication.SNAPSHOT_URL, visorImage);
           startRepeatingTask();
       	 
      }
		// Lock Orientation to LANDSCAPE if it's in a tablet
		if (getResources().getBoolean(R.bool.isTablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		getSupportActionBar()
		.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar()
		.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MicroscopioApplication.appIsVisible = true;
		// Re-armed on each resume so that the first non-Wi-Fi broadcast after it goes unlogged.
		skipWifiState = true;

		registerReceiver(receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		
		viewChanged = false;
		
	       // The connected branch does not set successView; switching back from errorView is done
	       // by showWebView, called from the receiver.
	       if (!WifiController.wifiConnected(this)){
	    	   setContentView(errorView);
	       }else{ 
	    	   stopRepeatingTask();
	           MicroscopioApplication.imageLoader.displayImage(
	      				MicroscopioApplication.SNAPSHOT_URL, visorImage);
	           startRepeatingTask();
	       	 
	      }
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);

		stopRepeatingTask();

		MicroscopioApplication.appIsVisible = false;

		// onResume sets appIsVisible back to true. If it is still false 2000 ms later, the app is
		// treated as in the background and WifiController reconnects to lastSSID. The handler is
		// not kept, so this post cannot be cancelled.
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			public void run() {

				if (!MicroscopioApplication.appIsVisible) {
					if (MicroscopioApplication.lastSSID != null) {
						WifiController.connectToWifiHotspot(
								VisorActivity.this,

								MicroscopioApplication.lastSSID, // SSID
								MicroscopioApplication.PASSWORDS); // password

					}
				}
			}

		}, 2000);

	}

	/**
	 * A title-less dialog with a transparent background that ignores outside touches; Accept saves
	 * the entered fields, Cancel just closes it.
	 */
	private void callSnapshotDialog() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_save_snapshot);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		final EditText titleEditText = (EditText) dialog
				.findViewById(R.id.setTitle);
		final EditText descriptionEditText = (EditText) dialog
				.findViewById(R.id.setDescription);

		final Spinner spinner = (Spinner) dialog.findViewById(R.id.categories_spinner);

		SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item, mSpinnerTitles);
		
		spinner.setAdapter(adapter); 
		
		
		TextView myDialogButton = (TextView) dialog
				.findViewById(R.id.dialog_save_accept);

		myDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String title = titleEditText.getText().toString();
				String description = descriptionEditText.getText().toString();
				
				// A null selection becomes the string "null".
				String category = String.valueOf(spinner.getSelectedItem());
				saveDiscovery(title, description, category);
				
				// Makes the home action return RESULT_VIEW_CHANGED to the caller.
				viewChanged = true;
				dialog.dismiss();
			}
		});

		TextView cancelDialogButton = (TextView) dialog
				.findViewById(R.id.dialog_save_cancel);

		cancelDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

	}

	private void saveDiscovery(String title, String description,String category) {
		// For example, title "Leaf" at time 12345 gives "Leaf-12345", and an empty title gives
		// "-12345". imagePath below must rebuild the same path that getScreen writes.
		String imageTitle = title + "-" + new Date().getTime(); // Time included
																// in filename
		if (takeSnapshot(imageTitle)) {
			String imagePath = Environment.getExternalStorageDirectory()
					+ "/MisDescubrimientos/" + imageTitle + ".png";

			db.open();

			// The defaults are applied after the file name is built, so the file name of an
			// untitled save does not contain the untitled text.
			title = title.equals("") ? getResources().getString(
					R.string.untitled) : title;
			// No description if empty
			description = description.equals("") ? getResources().getString(
					R.string.nodescription) : description;

			db.insertDiscovery(title, description, imagePath,
					category, new Date().getTime());

			db.close();
			
		}

	}

	/**
	 * Copies visorImage's bitmap, if a frame has loaded, into a detached
	 * ImageView, so measuring and laying it out in getScreen leaves the on-screen view untouched.
	 */
	private boolean takeSnapshot(String imageTitle) {

		View content = visorImage;

		// ImageView is memory consuming
		content.setDrawingCacheEnabled(true);
		content.destroyDrawingCache();

		// Ludicrous hack
		ImageView trick = new ImageView(this); // Create a new ImageView
		// If no bitmap frame has loaded, the copy stays empty, measures to zero, and getScreen
		// returns false.
		if (visorImage.getDrawable() instanceof BitmapDrawable)
			trick.setImageBitmap(((BitmapDrawable) visorImage.getDrawable())
					.getBitmap()); // Copy the visor bitmap into it

		return getScreen(trick, imageTitle);
	}

	private boolean getScreen(View content, String imageTitle) {
		Bitmap bm = null;
		boolean success = false;

		// UNSPECIFIED specs let the detached ImageView take its drawable's intrinsic size instead
		// of the on-screen size.
		content.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		content.layout(0, 0, content.getMeasuredWidth(),
				content.getMeasuredHeight());

		content.setDrawingCacheEnabled(true);

		content.buildDrawingCache();

		// After layout, getWidth and getHeight equal the measured size.
		if (content.getWidth() <= 0 || content.getHeight() <= 0) {
			// Nothing to capture
			return false;
		} else {
			bm = Bitmap.createBitmap(content.getMeasuredWidth(),
					content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas bigcanvas = new Canvas(bm);
			Paint paint = new Paint();
			bigcanvas.drawBitmap(bm, 0, bm.getHeight(), paint);
			content.draw(bigcanvas);
		}

		if (bm != null) {
			try {
				// Creates Discoveries Folder if it does not exist yet
				boolean isFolderReady = true;
				File folder = new File(Environment.getExternalStorageDirectory()
						+ "/MisDescubrimientos");
				if (!folder.exists()) {
					// mkdir creates only the last directory level; if it fails, an error toast is
					// shown and false is returned.
					isFolderReady = folder.mkdir();
				}
  
				if (isFolderReady) {
					File file = new File(Environment
							.getExternalStorageDirectory()
							+ "/MisDescubrimientos/" + imageTitle + ".png");

					OutputStream fOut;

					fOut = new FileOutputStream(file);

					try {
						// PNG is lossless, so compress ignores the quality value 50.
						bm.compress(Bitmap.CompressFormat.PNG, 50, fOut);
						fOut.flush();
					} finally {
						// The stream closes even when compress or flush throws; that exception
						// then reaches the catch below, which leaves success false.
						fOut.close();
					}
					bm.recycle(); // The bitmap is saved, it can be recycled
					Toast.makeText(this, R.string.snapshot_success,
							Toast.LENGTH_SHORT).show();
					success = true;

				} else {
					Toast.makeText(this, R.string.snapshot_error,
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.snapshot_error,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.snapshot_error, Toast.LENGTH_SHORT)
					.show();
		}

		return success;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.visor_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:

			if (viewChanged) {
				Intent returnIntent = new Intent();
		        // RESULT_VIEW_CHANGED is set only if a discovery was saved; otherwise the caller gets
		        // the default result.
		        setResult(MicroscopioApplication.RESULT_VIEW_CHANGED, returnIntent);    
			}

			finish();
			break;

		case R.id.action_save:
			// Saving is offered only when the current content holds a view with id webview;
			// otherwise a toast explains it is unavailable.
			if (findViewById(R.id.webview) == null) {
				Toast.makeText(this, R.string.snapshot_error_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
				callSnapshotDialog();
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;

	}

	/**
	 * The View parameter lets it serve as a click handler. It does nothing when already connected;
	 * cancelling the dialog also removes the pending timer.
	 */
	public void retry(View v) {

		if (!WifiController.wifiConnected(this)) {
			dialog = new ProgressDialog(this);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (removeDialogHandler != null) {
						removeDialogHandler
								.removeCallbacks(removeDialogRunnable);
					}
					dialog.dismiss();
				}
			});

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);

			dialog.setMessage(getResources().getString(
					R.string.visor_loading_dialog));
			dialog.show();

			timerDelayRemoveDialog(20000, dialog);

			WifiController.connectToWifiHotspot(VisorActivity.this, MicroscopioApplication.SSID, MicroscopioApplication.PASSWORDS);

		}
	}

	/**
	 * Each call replaces both fields, so a cancel removes only the most recent timer. After the
	 * given delay it shows an error toast if still not on the microscope Wi-Fi, and dismisses the
	 * dialog either way.
	 */
	public void timerDelayRemoveDialog(long time, final Dialog d) {
		removeDialogHandler = new Handler();
		removeDialogRunnable = new Runnable() {
			@Override
			public void run() {
				if (!WifiController.wifiConnected(VisorActivity.this)) {
					Toast.makeText(VisorActivity.this,
							R.string.error_while_connecting, Toast.LENGTH_SHORT)
							.show();
				}
				d.dismiss();
			}
		};
		removeDialogHandler.postDelayed(removeDialogRunnable, time);

	}

	/**
	 * Checks the connection again before switching back to successView and restarting the reload
	 * loop.
	 */
	private void showWebView() {
		if (WifiController.wifiConnected(this)) {
			
            setContentView(successView);
            stopRepeatingTask();
            MicroscopioApplication.imageLoader.displayImage(
     				MicroscopioApplication.SNAPSHOT_URL, visorImage);
            startRepeatingTask();
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	 /**
	  * Runs the task right away on the calling thread, so the first load starts at once and the
	  * later ones follow every 200 ms.
	  */
	 void startRepeatingTask() {
		    mHandlerTask.run(); 
		}

		 void stopRepeatingTask() {
			 if (mHandler != null){
				 mHandler.removeCallbacks(mHandlerTask);   
			 }
		    
		}
}
