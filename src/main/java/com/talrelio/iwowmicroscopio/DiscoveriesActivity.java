package com.talrelio.iwowmicroscopio;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talrelio.iwowmicroscopio.adapter.TabsPagerAdapter;
import com.talrelio.iwowmicroscopio.data.DiscoveriesDbAdapter;
import com.talrelio.iwowmicroscopio.data.Discovery;
import com.talrelio.iwowmicroscopio.util.WifiController;
import com.talrelio.iwowmicroscopio.visor.VisorActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class DiscoveriesActivity extends ActionBarActivity implements ActionBar.TabListener {
	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	private Spinner spinner;
	private Dialog welcomeDialog;
	private Dialog connectionDialog;
	private WifiStateReceiver mWifiInfoReceiver;
	//Tabs title
	private String[] tabs = new String[5];
	//Index of each category
	private int[] tabsIndex = new int[5];
	//Icons for each tab
	private int[] tabsDrawables = new int[5];
	//Some variables for changing tabs
	private int actualPageSelected = 0,lastPageSelected = 0;
	private boolean tabClicked = true;
	//For showing toasts with the category name
	private Toast toast;
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "state_selected";
    // The tab restored from saved state, selected again after onResume rebuilds the tabs.
    private int restoredTab = 0;

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The index is the one written by onSaveInstanceState; if the key is missing, the default
    	// tab stays selected.
    	if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getSupportActionBar().setSelectedNavigationItem(
                        savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
            restoredTab = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
          }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
          // Serialize the current tab position.
          outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar()
                      .getSelectedNavigationIndex());
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//init crashlytics for bug reporting
		Crashlytics.start(this);
		
		setContentView(R.layout.activity_discoveries);
		
		tabs[0] = getString(R.string.all);
		tabs[1] = getString(R.string.bug);
		tabs[2] = getString(R.string.food);
		tabs[3] = getString(R.string.plants);
		tabs[4] = getString(R.string.materials);
		
		// Records the network in use at creation. The delayed task in onPause, the receiver and
		// onDestroy reconnect to it after the microscope hotspot has been joined.
		MicroscopioApplication.lastSSID = WifiController.getCurrentSSID(this);	
		//Obtención del spinner de la ActionBar
		spinner = getTabSpinner();
		
		// The welcome and connection dialogs appear only on a fresh start, not when the activity
		// is recreated from saved state.
		if(savedInstanceState == null){
			showWelcomeDialog();
		}
		loadDiscoveries();	

		//Initialized the adapter
		setUp();
		mWifiInfoReceiver = new WifiStateReceiver();
		
		// Tablets are locked to landscape.
		if (getResources().getBoolean(R.bool.isTablet)) { // is tablet
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		disableCollapsibleTabs();
	}

	private void disableCollapsibleTabs(){
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// Pairs with registerReceiver in onResume, so the receiver reconnects only while the
		// activity is in the foreground; the delayed task below covers the background case.
		unregisterReceiver(mWifiInfoReceiver);
		MicroscopioApplication.appIsVisible = false;
		Handler handler = new Handler();
		// onResume sets appIsVisible back to true. If two seconds pass with no resume, the device
		// goes back to lastSSID. The task is never cancelled; a resume only makes its check fail.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//If 2 seconds pass and the app has not been shown again, reconnect to the last network
				if(!MicroscopioApplication.appIsVisible && MicroscopioApplication.lastSSID != null){
					WifiController.connectToWifiHotspot(DiscoveriesActivity.this, MicroscopioApplication.lastSSID, MicroscopioApplication.PASSWORDS);
				}
			}
		}, 2000);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	private void setUp(){
		//Obtengo los índices de pagina donde comiezan las distintas categorias
		tabsIndex = calculateTabs();
		//Obtenemos la orientación actual
		final int orientation = getResources().getConfiguration().orientation;
		viewPager = (ViewPager) findViewById(R.id.pager);		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {				
				// Marks this selection as coming from a swipe rather than a tab tap. It must be
				// set before setSelectedNavigationItem below, because that call can run
				// onTabSelected, which reads this flag.
				tabClicked = false;
				int actualTabSelected = 0;
				Log.d("TEST", "seleccionada la pag: "+position);
				// At this point lastPageSelected holds the new page while actualPageSelected still
				// holds the old one, and onTabSelected compares the two; logChangePage below then
				// overwrites both. The page maps to the first category whose end index is greater
				// than it; a page at or beyond tabsIndex[4] keeps tab 0.
				lastPageSelected = position;
				//To show the corresponding tab selected in function of the actual page selected
				if( position < tabsIndex[0]){
					actionBar.setSelectedNavigationItem(0);
					actualTabSelected = 0;
				}else if( position < tabsIndex[1]){
					actionBar.setSelectedNavigationItem(1);
					actualTabSelected = 1;
				}else if( position < tabsIndex[2]){
					actionBar.setSelectedNavigationItem(2);
					actualTabSelected = 2;
				}else if( position < tabsIndex[3]){
					actionBar.setSelectedNavigationItem(3);	
					actualTabSelected = 3;
				}else if( position < tabsIndex[4]){
					actionBar.setSelectedNavigationItem(4);
					actualTabSelected = 4;
				}
				logChangePage(position);
				// The swipe is handled, so a later tab change counts as a tap again.
				tabClicked = true;
				//Shows the category name in a toast when the orientation is portrait (due to the different layout)
				if(orientation == Configuration.ORIENTATION_PORTRAIT){					
					// Cancels the previous toast so quick swipes show only the latest category
					// name. orientation is the value read when setUp last ran.
					if(toast != null)
						toast.cancel();
					String title = "";
					switch (actualTabSelected) {
					case 0:
						title = getString(R.string.all);
						break;
					case 1:
						title = getString(R.string.bug);
						break;
					case 2:
						title = getString(R.string.food);
						break;
					case 3:
						title = getString(R.string.plants);
						break;
					case 4:
						title = getString(R.string.materials);
						break;
					}
					toast = Toast.makeText(DiscoveriesActivity.this, title, Toast.LENGTH_SHORT);
					toast.show();
				}
				// getTabSpinner returns null when the reflected fields are missing or unset, so
				// this check is required.
				if(spinner != null)
					spinner.setSelection(actualTabSelected);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// actionBar is assigned only here, so setUp must run before any other use of it.
		actionBar = getSupportActionBar();
		// Set the action bar icon
		actionBar.setIcon(R.drawable.ab_icon);
		//Delete all the actual tabs
		actionBar.removeAllTabs();
		// Initilization of the adapter for the pager
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), getApplicationContext(), getResources().getBoolean(R.bool.isTablet));
		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(false);
		
		//We add as many tabs as categories we have, with their icon and text if the device is a tablet
		int count = 0;
		// setUp runs on create, on every resume, after a search and after an edit; removeAllTabs
		// above keeps tabs from being duplicated. One tab is added per entry of tabs, and count
		// picks its icon and label.
		for (String tab_name : tabs) {
		 //Custom icon and text for the tab
			View tabView = getLayoutInflater().inflate(R.layout.tab_item, null);
		 	ImageView tabViewIcon = (ImageView) tabView.findViewById(R.id.tabImage);
		 	TextView tabViewText = (TextView) tabView.findViewById(R.id.tabText);
			// A null text view means the inflated tab_item has no label, so only the icon is set.
			if(tabViewText != null){
			 switch (count) {
			 	case 0:
			 		tabViewIcon.setImageResource(R.drawable.ic_tab_todos);
			 		tabViewText.setText(getString(R.string.all));
					break;
				case 1:
					tabViewIcon.setImageResource(R.drawable.ic_tab_bichos);
					tabViewText.setText(getString(R.string.bug));
					break;
				case 2:
					tabViewIcon.setImageResource(R.drawable.ic_tab_alimentos);
					tabViewText.setText(getString(R.string.food));
					break;
				case 3:
					tabViewIcon.setImageResource(R.drawable.ic_tab_plantas);
					tabViewText.setText(getString(R.string.plants));
					break;
				case 4:
					tabViewIcon.setImageResource(R.drawable.ic_tab_materiales);
					tabViewText.setText(getString(R.string.materials));
					break;
				default:
					tabViewIcon.setImageResource(R.drawable.ic_tab_materiales);
					tabViewText.setText(getString(R.string.materials));
					break;
				}			 	
			 }else{
			 	switch (count) {
			 	case 0:
			 		tabViewIcon.setImageResource(R.drawable.ic_tab_todos);
					break;
				case 1:
					tabViewIcon.setImageResource(R.drawable.ic_tab_bichos);
					break;
				case 2:
					tabViewIcon.setImageResource(R.drawable.ic_tab_alimentos);
					break;
				case 3:
					tabViewIcon.setImageResource(R.drawable.ic_tab_plantas);
					break;
				case 4:
					tabViewIcon.setImageResource(R.drawable.ic_tab_materiales);
					break;
				default:
					tabViewIcon.setImageResource(R.drawable.ic_tab_materiales);
					break;
				}			 	
			 }
			 
			 actionBar.addTab(actionBar.newTab()
			              .setTabListener(this).setCustomView(tabView));
			count++;
		}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		//Registramos la app para que reciba notificaciones cada vez que el dispositivo se conecte o se desconecte de alguna red
		IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mWifiInfoReceiver, filter);

		//Recargamos la base de datos por si ha cambiado algo debido a la edicion.
		//Al usar siempre setUp() también cambia la página actual a la primera
		loadDiscoveries();
		// Rebuilding here also picks up data changed while the activity was away. The background
		// calls below depend on actionBar, which setUp assigns, so they must stay after it.
		setUp();
		actionBar.setSelectedNavigationItem(restoredTab);
		restoredTab = 0;
		MicroscopioApplication.appIsVisible = true;
		//ActionBar backgrounds
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();		
		if(MicroscopioApplication.lastSSID != null){
			WifiController.connectToWifiHotspot(this, MicroscopioApplication.lastSSID, MicroscopioApplication.PASSWORDS);
		}
	}
	
	/**
	 * Mostramos un Dialog con información de bienvenida
	 */
	private void showWelcomeDialog(){
		// The dialog is built once and reused; later calls only show it again.
		if(welcomeDialog == null){
			welcomeDialog = new Dialog(this);
			welcomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			welcomeDialog.setContentView(R.layout.dialog_welcome);
			welcomeDialog.getWindow().setBackgroundDrawable(new ColorDrawable (android.graphics.Color.TRANSPARENT));
			welcomeDialog.setCanceledOnTouchOutside(false);
			RelativeLayout dialogLayout = (RelativeLayout) welcomeDialog.findViewById(R.id.dialogLayout);
			TextView dialogTitle = (TextView) welcomeDialog.findViewById(R.id.welcome_dialog_title);
			TextView dialogTextView = (TextView) welcomeDialog.findViewById(R.id.welcome_dialog_text);
			dialogTitle.setVisibility(View.GONE);
			dialogTextView.setVisibility(View.GONE);
			// With title and text hidden, only the background drawable and the OK button remain
			// visible.
			dialogLayout.setBackgroundResource(R.drawable.welcome_dialog_bg);
			welcomeDialog.show();
			Button myDialogButton = (Button) welcomeDialog.findViewById(R.id.welcome_ok_btn);
			myDialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					// Closing the welcome dialog always leads to the connection dialog.
					hideWelcomeDialog();
					showConnectionDialog();
				}
			});
		}else{
			welcomeDialog.show();
		}
		// The size is set after show() on both paths.
		Window window = welcomeDialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
	}
	
	private void hideWelcomeDialog(){
		if(welcomeDialog != null){
			welcomeDialog.dismiss();
		}
	}
	/**
	 * Mostramos un Dialog con información del estado de la conexión
	 */
	private void showConnectionDialog(){
		// Text and background are chosen only when the dialog is first built. Showing the cached
		// dialog again keeps the status from that moment.
		if(connectionDialog == null){
			connectionDialog = new Dialog(this);
			connectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			connectionDialog.setContentView(R.layout.dialog_welcome);
			connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable (android.graphics.Color.TRANSPARENT));
			connectionDialog.setCanceledOnTouchOutside(false);
			TextView dialogTextView = (TextView) connectionDialog.findViewById(R.id.welcome_dialog_text);
			RelativeLayout dialogLayout = (RelativeLayout) connectionDialog.findViewById(R.id.dialogLayout);
			TextView dialogTitle = (TextView) connectionDialog.findViewById(R.id.welcome_dialog_title);
			
			//Message depending of current connection status
			if(WifiController.wifiConnected(this)){
				dialogTextView.setText(R.string.dialog_connection_success_text);
				dialogLayout.setBackgroundResource(R.drawable.background_on);
				dialogTitle.setText(R.string.conectado);
			}else{
				dialogTextView.setText(R.string.dialog_connection_text);
				dialogTitle.setText(R.string.no_hay_conexion);
				dialogLayout.setBackgroundResource(R.drawable.main_dialog_bg);
			}
			
			connectionDialog.show();
			Button myDialogButton = (Button) connectionDialog.findViewById(R.id.welcome_ok_btn);
			myDialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Joins the microscope hotspot only when there is no Wi‑Fi connection;
					// otherwise the button just closes the dialog.
					if(!WifiController.wifiConnected(getApplicationContext())){
						//Connect to the microscope hotspot
						WifiController.connectToWifiHotspot(getApplicationContext(), MicroscopioApplication.SSID, MicroscopioApplication.PASSWORDS);
					}
					hideConnectionDialog();
				}
			});
		}else{
			connectionDialog.show();
		}
		Window window = connectionDialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
	}
	
	private void hideConnectionDialog(){
		if(connectionDialog != null){
			connectionDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.discoveries_activity_actions, menu);
		
		//Configuramos la Search View
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		final SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem); 
		searchViewAction.setOnQueryTextListener(new SearchListener());
		searchViewAction.setQueryHint(getResources().getString(R.string.search_hint));
		searchViewAction.setQueryHint(Html.fromHtml("<font color = #ffffff>"+getResources().getString(R.string.search_hint)+"</font>"));
		
		searchViewAction.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				Log.d("Search", "Close");
				MenuItemCompat.collapseActionView(searchMenuItem);
				searchViewAction.setQuery("", false);				
				// Closing the search drops the filter by reloading from the database and
				// rebuilding the view. Returning false keeps the SearchView's default close
				// handling.
				loadDiscoveries();
				setUp();
				
				return false;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_search:
				//Logs the current wifi state
				Log.d("WIFI", "Wifi conectado? = "+WifiController.wifiConnected(this) );
				return true;
				
			case R.id.action_add:
				Intent intent = new Intent(this, VisorActivity.class);
		        // Request code 1 is the one onActivityResult checks.
		        startActivityForResult(intent, 1);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	/**
	 * Cada vez que pulsemos una categoria muestra la página correspondiente en el visor
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d("TEST", "Actual: "+actionBar.getSelectedTab().getPosition() + "Pulsada: "+tab.getPosition());
		// True only when the change came from a swipe and the previous page is exactly one after
		// the new page, which is a backward swipe across a category boundary. In that case the
		// pager lands on the last page of the earlier category (its end index minus one). A tap or
		// a forward swipe goes to the category's first page, which is the previous category's end
		// index.
		if(tabClicked == false & actualPageSelected == lastPageSelected + 1){
			Log.d("TEST", "mostrando la ultima");
			switch (tab.getPosition()) {
				case 0:
					viewPager.setCurrentItem(tabsIndex[0]-1, true);
					break;
				case 1:
					viewPager.setCurrentItem(tabsIndex[1]-1, true);
					break;
				case 2:
					viewPager.setCurrentItem(tabsIndex[2]-1, true);
					break;
				case 3:
					viewPager.setCurrentItem(tabsIndex[3]-1, true);
					break;
				case 4:
					viewPager.setCurrentItem(tabsIndex[4]-1, true);
					break;
				default:
					viewPager.setCurrentItem(tabsIndex[0]-1, true);
					break;
			}	
		}else{
			switch (tab.getPosition()) {
				case 0:
					viewPager.setCurrentItem(0, true);
					break;
				case 1:
					viewPager.setCurrentItem(tabsIndex[0], true);
					break;
				case 2:
					viewPager.setCurrentItem(tabsIndex[1], true);
					break;
				case 3:
					viewPager.setCurrentItem(tabsIndex[2], true);
					break;
				case 4:
					viewPager.setCurrentItem(tabsIndex[3], true);
					break;
				default:
					viewPager.setCurrentItem(0, true);
					break;
			}
		}

		// Reset so the next tab change counts as a tap unless onPageSelected clears the flag
		// again.
		tabClicked = true;
	}
	
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	@Override
	public void onSupportContentChanged() {
		Log.d("TEST", "TEST");
	}
	
	

	/**
	 * Comprueba si el dispositivo esta conectado TODAVIA a la wifi
	 */
	private class WifiStateReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {	
		
			// If there is no active network, or it is not Wi‑Fi, the device reconnects to the
			// network recorded in onCreate. This runs on every connectivity broadcast while the
			// receiver is registered.
			ConnectivityManager conMan =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		 
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			
			//Si no tenemos wifi volvemos a conectar a la última red
			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			    Log.d("WifiStateReceiver", "Have Wifi Connection");
			}else{
			    Log.d("WifiStateReceiver", "Don't have Wifi Connection");
				if(MicroscopioApplication.lastSSID != null){
					WifiController.connectToWifiHotspot(DiscoveriesActivity.this, MicroscopioApplication.lastSSID, MicroscopioApplication.PASSWORDS);
				}
			}			 
			
		}
	
	}
	
	
	/**
	 * Carga todos los descubrimientos de la base de datos y los distribuye en sus correspondientes ArrayList
	 */
	private void loadDiscoveries(){
		// The old list objects are emptied before being replaced, so any code still holding them
		// sees them empty.
		MicroscopioApplication.discoveries.clear();
		MicroscopioApplication.discoveriesBichos.clear();
		MicroscopioApplication.discoveriesAlimentos.clear();
		MicroscopioApplication.discoveriesMateriales.clear();
		MicroscopioApplication.discoveriesPlantas.clear();		
		
		// "all" selects every row. The other names are passed as is to the category query and must
		// match the stored category values.
		MicroscopioApplication.discoveries = loadDiscoveriesByCategory("all");
		MicroscopioApplication.discoveriesAlimentos = loadDiscoveriesByCategory("Alimentos");
		MicroscopioApplication.discoveriesBichos = loadDiscoveriesByCategory("Bichos");
		MicroscopioApplication.discoveriesMateriales  = loadDiscoveriesByCategory("Materiales");
		MicroscopioApplication.discoveriesPlantas = loadDiscoveriesByCategory("Plantas");
	}

	
	/**
	 * Carga de la base de datos los descubrimientos por categoria 
	 * @param category la categoria deseada para el filtrado
	 * @return el ArrayList con los discoveries filtrados por categoria
	 */
	private ArrayList<Discovery> loadDiscoveriesByCategory(String category){
		ArrayList<Discovery> result = new ArrayList<Discovery>();
		//Utilizamos nuestro adaptador para obtener toda la información de la base de datos
		DiscoveriesDbAdapter db = new DiscoveriesDbAdapter(this);
		db.open();
		Cursor allDiscoveriesCursor;
		if(category.equals("all")){
			allDiscoveriesCursor = db.getAllDiscoveries();
		}else{
			allDiscoveriesCursor = db.getDiscoveriesByCategory(category);
		}
		
		while(allDiscoveriesCursor.moveToNext()){
			// Column order is fixed: id, title, description, image path, date in milliseconds
			// since the epoch, info. The id is stored in Discovery as a string.
			int id = allDiscoveriesCursor.getInt(0);
			String title = allDiscoveriesCursor.getString(1);
			String description = allDiscoveriesCursor.getString(2);
			String imagePath = allDiscoveriesCursor.getString(3);
			long date = allDiscoveriesCursor.getLong(4);
			String info = allDiscoveriesCursor.getString(5);
			
			result.add(new Discovery(String.valueOf(id), title, description, imagePath, new Date(date), info));
		}
		// A separate adapter is opened and closed for each category, five times per reload.
		allDiscoveriesCursor.close();
		db.close();
		return result;
	}
	
	
	/**
	 * Calculo las paginas donde comienzan las diferentes categorias
	 * @return los índices de página donde termina cada categoria
	 */
	private int[] calculateTabs(){
		// Returns the cumulative end page of each tab, in tab order (all, bugs, food, plants,
		// materials): category i spans pages[i-1] to pages[i]-1. An empty category still counts as
		// one item, so it keeps one page instead of disappearing from the pager. Example on a
		// portrait phone (4 per page) with 10 in all, 0 bugs, 5 food, 3 plants and 2 materials:
		// pages = {3, 4, 6, 7, 8}.
		int[] pages = new int[5];
		int size, sizeB,sizeA, sizeP, sizeMat, perPage;
		
		if(MicroscopioApplication.discoveries.size()==0)
			size = 1;
		else
			size = MicroscopioApplication.discoveries.size();
		
		if(MicroscopioApplication.discoveriesBichos.size()==0)
			sizeB = 1;
		else
			sizeB = MicroscopioApplication.discoveriesBichos.size();
		
		if(MicroscopioApplication.discoveriesAlimentos.size()==0)
			sizeA = 1;
		else
			sizeA = MicroscopioApplication.discoveriesAlimentos.size();
		
		if(MicroscopioApplication.discoveriesPlantas.size()==0)
			sizeP = 1;
		else
			sizeP = MicroscopioApplication.discoveriesPlantas.size();
		
		if(MicroscopioApplication.discoveriesMateriales.size()==0)
			sizeMat = 1;
		else
			sizeMat = MicroscopioApplication.discoveriesMateriales.size();
		
		final int orientation = getResources().getConfiguration().orientation;
		
		//Indica el número de imagenes que saldran por hoja en función del layout utilizado
		if(!getResources().getBoolean(R.bool.isTablet) && orientation == Configuration.ORIENTATION_PORTRAIT){
			// A phone in portrait shows four items per page; tablets and any landscape layout show
			// eight.
			perPage = 4;
		}else{
			perPage = 8;
		}
		//Divide cada categoria por el numero de imagenes por página
		pages[0] = roundUp(size, perPage);
		pages[1] = pages[0] + roundUp(sizeB, perPage);
		pages[2] = pages[1] + roundUp(sizeA, perPage);
		pages[3] = pages[2] + roundUp(sizeP, perPage);
		pages[4] = pages[3] + roundUp(sizeMat, perPage);
		
		return pages;
	}
	
	/**
	 * Integer ceiling division for positive values, e.g. roundUp(9, 4) = 3 and roundUp(8, 4) = 2.
	 * divisor must not be zero.
	 */
	public int roundUp(int num, int divisor) {
		 return (num + divisor - 1) / divisor;
		}
	
	private void logChangePage(int newPosition){
		lastPageSelected = actualPageSelected;
		actualPageSelected = newPosition;
	}
	
	/**
	 * Realiza el filtrado de cada ArrayList y vuelve a cargar la vista.
	 * @param filter el filtro realizado por la busqueda
	 */
	protected void filterArrays(String filter){
		
		filterSingleArray(MicroscopioApplication.discoveries, filter);
		filterSingleArray(MicroscopioApplication.discoveriesAlimentos, filter);
		filterSingleArray(MicroscopioApplication.discoveriesBichos, filter);
		filterSingleArray(MicroscopioApplication.discoveriesMateriales, filter);
		filterSingleArray(MicroscopioApplication.discoveriesPlantas, filter);
		
		//Resetea toda la vista y el adaptador para cargar los nuevos cambios
		setUp();
	}
	
	/**
	 * Filters in place, so the shared lists in MicroscopioApplication lose the removed items until
	 * the next loadDiscoveries.
	 */
	private void filterSingleArray(ArrayList<Discovery> discoveries, String filter){
		//Usamos un iterador para no producir conflictos al borrar un elemento y recorrer el array
		Iterator<Discovery> it = discoveries.iterator();
		while(it.hasNext()){
			Discovery d = it.next();
			
			// An item is kept if its title or description contains the query, ignoring case, or if
			// the query equals its year, month or day of month exactly. The month counts from
			// one, so a March discovery matches "3".
			Date date =  d.getDate();			
			Calendar cal = Calendar.getInstance();
		    cal.setTime(date);    
		    int year = cal.get(Calendar.YEAR);
		    int month = cal.get(Calendar.MONTH) + 1;// 0-11 so 1 more
		    int day = cal.get(Calendar.DAY_OF_MONTH);
			
			if(!d.getTitle().toLowerCase().contains(filter.toLowerCase()) && !d.getDescription().toLowerCase().contains(filter.toLowerCase()) 
					&& !String.valueOf(year).equals(filter) && !String.valueOf(month).equals(filter) && !String.valueOf(day).equals(filter))
				it.remove();
		}
	}

	
	/**
	 * Cada vez que editamos un Discovery recargamos la vista y los datos
	 */
	public void onViewEdited(){
		loadDiscoveries();
		setUp();
	}
	
	//Este método se ejecuta cuando volvemos de realizar una foto en el Visor.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == 1) {
	             // Only RESULT_VIEW_CHANGED triggers a reload; any other result leaves the lists
	             // unchanged.
	             if(resultCode == MicroscopioApplication.RESULT_VIEW_CHANGED){
	                  onViewEdited();
	             }
	        }
	}
	
	
	//Funciones de busqueda
	private class SearchListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Reload first so the filter applies to the full data set and not to the result of an
			// earlier search.
			loadDiscoveries();
			Log.d("Search", query );
			filterArrays(query);
			InputMethodManager inputManager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Returning true tells the SearchView the submit was handled.
			return true;
		}
	}
	

	
	//Obtiene por reflexión el Spinner de las pestañas de la ActionBar
	private Spinner getTabSpinner(){
        Spinner spinner= null;
		try {
			// Reads private fields of the platform action bar view by reflection. Any failure,
			// including a missing view or field, is swallowed and yields null.
			int spinnerId = getResources().getIdentifier ("action_bar","id", "android");
			View actionBarView=  findViewById(spinnerId);
			Field f = actionBarView.getClass().getDeclaredField("mTabScrollView");
			f.setAccessible(true);
			Object tabScrollView = f.get(actionBarView);
			if (tabScrollView == null){
				spinner = null;
			}else{
				f = tabScrollView.getClass().getDeclaredField("mTabSpinner");
				f.setAccessible(true);
				Object tabSpinner = f.get(tabScrollView);				
				if(tabSpinner != null){
					spinner =(Spinner) tabSpinner;
				}				
			}
		} catch (Exception e1) {
		}
		
		return spinner;
	}
	
	

}
