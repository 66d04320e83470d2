/*
 * Shows discoveries one per page in a swipeable pager, starting at the discovery whose id arrives
 * in the launch intent, within the list named by the intent's category. That list is one of the
 * shared static lists in MicroscopioApplication, so a delete here changes that app-wide state as
 * well as the image file and the database row. After a delete, the activity returns the deleted id
 * with RESULT_VIEW_CHANGED and closes. The action bar items page back and forward, share the
 * current image as a file URI, or delete it. Pausing posts a check that rejoins the last Wi-Fi
 * network if appIsVisible is still false two seconds later.
 */
package com.talrelio.iwowmicroscopio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrelio.iwowmicroscopio.data.DiscoveriesDbAdapter;
import com.talrelio.iwowmicroscopio.data.Discovery;
import com.talrelio.iwowmicroscopio.util.WifiController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DiscoveriesPagerActivity extends ActionBarActivity {

    /**
     * Bundle keys for the three fields that onSaveInstanceState writes and onCreate reads back
     * after recreation.
     */
    private static final String STATE_ID = "STATE_ID";
    private static final String STATE_DISCOVERIES = "STATE_DISCOVERIES";
    private static final String STATE_CATEGORY = "STATE_CATEGORY";

    private ActionBar actionBar;

    // Imageloader
    ViewPager pager;
    /**
     * The library's process-wide singleton, which MicroscopioApplication.onCreate initialises
     * before any activity is created.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in onCreate and passed to every page's image load.
     */
    DisplayImageOptions options;

    // Get saved instance
    private int id = 0;
    /**
     * Until recreation this is the same object as the shared category list, and its index order is
     * the page order.
     */
    private ArrayList<Discovery> discoveries = null;
    /**
     * One of the MicroscopioApplication category constants, with all naming the master list.
     */
    private String category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discoveries_pager);

        // Setup actionbar
        actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ab_icon);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The extras must hold category and id, which ImageGridFragment's click handler supplies.
        // A null bundle fails at getString, and a null category fails inside
        // getDiscoveriesArrayList.
        Bundle b = getIntent().getExtras();

        assert b != null;
        category = b.getString("category");

        // Bundle.getInt yields 0 when the key is absent.
        id = b.getInt("id");

        discoveries = getDiscoveriesArrayList(category);

        // Saved state takes precedence over the intent extras. After recreation the pager shows
        // the saved list instead of the shared list, and its own saved state restores the page.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt(STATE_ID);
            discoveries = savedInstanceState
                    .getParcelableArrayList(STATE_DISCOVERIES);
            category = savedInstanceState.getString(STATE_CATEGORY);
        }

        // Reset clears the previous bitmap before a view loads. RGB_565 stores 2 bytes per pixel
        // instead of ARGB_8888's 4, halving bitmap memory. EXIF orientation is honoured, and
        // images fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(discoveries));

        // Maps the requested id to its page index: for ids 7, 3, 9 and id 3 the result is 1. An id
        // missing from the list gives -1.
        int position = getArrayListPosition(discoveries, id);
        pager.setCurrentItem(position);

        // Set the action bar background
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

        // Devices whose isTablet resource is true are locked to landscape.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id saved is the one the activity was opened with, not the page on screen.
        outState.putInt(STATE_ID, id);
        outState.putParcelableArrayList(STATE_DISCOVERIES, discoveries);
        outState.putString(STATE_CATEGORY, category);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app visible, so a reconnect check posted by an earlier onPause finds the flag
        // true and does nothing.
        MicroscopioApplication.appIsVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        MicroscopioApplication.appIsVisible = false;

        // The flag was cleared just above; if nothing sets it back within 2000 ms, the runnable
        // rejoins lastSSID with the app's password constant. A null lastSSID means no network was
        // recorded, so nothing is tried.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!MicroscopioApplication.appIsVisible) {
                    if (MicroscopioApplication.lastSSID != null) {
                        WifiController.connectToWifiHotspot
                                (DiscoveriesPagerActivity.this,
                                        MicroscopioApplication.lastSSID,
                                        MicroscopioApplication.PASSWORDS);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Returns the shared static list itself, so removals through the result change app-wide state.
     * A category matching none of the five constants yields null, and a null category throws at
     * equals.
     */
    private ArrayList<Discovery> getDiscoveriesArrayList(String category) {

        ArrayList<Discovery> discoveriesList = category.equals(MicroscopioApplication.TODOS_CATEGORY) ? MicroscopioApplication.discoveries
                :
                (category.equals(MicroscopioApplication.BICHOS_CATEGORY) ? MicroscopioApplication.discoveriesBichos
                        :
                        (category.equals(MicroscopioApplication.ALIMENTOS_CATEGORY) ? MicroscopioApplication.discoveriesAlimentos
                                :
                                (
                                        category.equals(MicroscopioApplication.PLANTAS_CATEGORY) ? MicroscopioApplication.discoveriesPlantas
                                                :
                                                (category.equals(MicroscopioApplication.MATERIALES_CATEGORY) ? MicroscopioApplication.discoveriesMateriales : null

                                                )
                                )
                        )
                );

        return discoveriesList;

    }

    /**
     * Linear scan that parses each get_ID string as an int and returns the index of the first
     * match, or -1 when none matches. An id that is not a number throws NumberFormatException.
     */
    private int getArrayListPosition(ArrayList<Discovery> list, int dID) {

        int position = 0;
        boolean existe = false;

        for (Discovery discovery : list) {

            int discoveryID = Integer.parseInt(discovery.get_ID());

            if (discoveryID == dID) {
                existe = true;
                break;
            }

            position++;
        }

        return existe ? position : -1;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.discoveries_pager_activity_actions,
                menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Discovery disc = null;
        // This local shadows the field, so a delete leaves the saved id untouched.
        int id = 0;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_previous:
                // Stepping back from page 0 gives -1, which is raised back to 0.
                int prev = pager.getCurrentItem() - 1;

                if (prev < 0) {
                    prev = prev + 1;
                }

                pager.setCurrentItem(prev);
                return super.onOptionsItemSelected(item);
            case R.id.action_next:
                int next = pager.getCurrentItem() + 1;

                pager.setCurrentItem(next);
                return super.onOptionsItemSelected(item);
            case R.id.action_share:
                int pos = pager.getCurrentItem();
                // The bounds check covers an empty list, where getCurrentItem still returns 0.
                if (pos >= 0 && pos < discoveries.size()) {

                    Log.d("TEST", "file://" + discoveries.get(pager.getCurrentItem()).getImageName());

                    // The stored image path becomes a file URI sent as EXTRA_STREAM with a generic
                    // image type, and the chooser lets the user pick the receiving app.
                    Uri path = Uri.parse("file://" + discoveries.get(
                            pager.getCurrentItem())
                            .getImageName());

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

                }
                return super.onOptionsItemSelected(item);
            case R.id.action_delete:

                int p = pager.getCurrentItem();

                // The pager itself is never updated. Instead the caller gets the deleted id with
                // RESULT_VIEW_CHANGED so it can refresh, and this screen closes.
                if (p >= 0 && p < discoveries.size()) {
                    disc = discoveries.get(p);

                    id = Integer.parseInt(disc.get_ID());

                    deleteDiscovery(id);

                    Context context = DiscoveriesPagerActivity.this;
                    Toast toast = Toast.makeText(context, R.string.discovery_deleted, Toast.LENGTH_SHORT);
                    toast.show();

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("id", id);
                    setResult(MicroscopioApplication.RESULT_VIEW_CHANGED, returnIntent);

                    finish();
                }

                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Index and category are read from the master list before its entry is removed, since the
     * category picks which per-category list also loses the entry. This keeps both lists in step
     * before the database row goes. The boolean from File.delete is not checked, so a missing file
     * does not stop the rest.
     */
    private void deleteDiscovery(int id) {

        int index = getArrayListPosition(MicroscopioApplication.discoveries,
                id);
        String imagePath = MicroscopioApplication.discoveries.get(index)
                .getImageName();

        // Delete physical file
        File imageFile = new File(imagePath);
        imageFile.delete();

        // Delete the discovery
        String category = MicroscopioApplication.discoveries.get(index)
                .getCategory();
        ArrayList<Discovery> discoveryList = getDiscoveriesArrayList(category);
        int categoryIndex = getArrayListPosition(discoveryList, id);

        discoveryList.remove(categoryIndex);

        MicroscopioApplication.discoveries.remove(index);

        // Delete the discovery from database
        DiscoveriesDbAdapter dbHelper = new DiscoveriesDbAdapter(this);
        dbHelper.open();
        dbHelper.deleteDiscovery(id);
        dbHelper.close();
    }

    /**
     * Builds one page view per discovery and adds it straight into the ViewPager container. The
     * page view itself serves as the key object.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<Discovery> mDiscoveries;
        private LayoutInflater inflater;

        private int mCount = 0;

        ImagePagerAdapter(ArrayList<Discovery> discoveries) {
            this.mDiscoveries = discoveries;
            // Caching the layout inflater for later use
            inflater = getLayoutInflater();
            // The page count is fixed here, so later changes to the list do not change getCount.
            mCount = discoveries.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching, so that addView below adds it exactly once.
            View layout = inflater.inflate(R.layout.pager_item, view, false);

            assert layout != null;

            final ImageView imageView = (ImageView) layout
                    .findViewById(R.id.image);

            final ProgressBar spinner = (ProgressBar) layout.findViewById(R.id.loading);


            // The text fields read the outer discoveries field, which holds the list given to this
            // adapter. A null entry leaves the layout's default texts.
            if (position >= 0 && position < discoveries.size()) {
                Discovery dis = discoveries.get(position);

                if (dis != null) {
                    TextView date = (TextView) layout.findViewById(R.id.image_date);
                    TextView info = (TextView) layout.findViewById(R.id.image_description);
                    TextView category = (TextView) layout.findViewById(R.id.image_category);
                    ImageView categoryIcon = (ImageView) layout.findViewById(R.id.image_category_icon);

                    Date d = dis.getDate();

                    // kk is the 1 to 24 hour, so 14:07 on 5 March shows as Mar 05 14:07 in an
                    // English locale.
                    date.setText(DateFormat.format("MMM dd kk:mm", d));
                    info.setText(dis.getTitle() + "\n" + dis.getDescription());

                    // These literals equal the MicroscopioApplication category constants. Any
                    // other value keeps the layout's own text and icon.
                    if (dis.getCategory().equals("Alimentos")) {
                        category.setText(R.string.food);
                        categoryIcon.setBackgroundResource(R.drawable.alimentos_item_icon);
                    } else if (dis.getCategory().equals("Bichos")) {
                        category.setText(R.string.bug);
                        categoryIcon.setBackgroundResource(R.drawable.bichos_item_icon);
                    } else if (dis.getCategory().equals("Plantas")) {
                        category.setText(R.string.plants);
                        categoryIcon.setBackgroundResource(R.drawable.plantas_item_icon);
                    } else if (dis.getCategory().equals("Materiales")) {
                        category.setText(R.string.materials);
                        categoryIcon.setBackgroundResource(R.drawable.materiales_item_icon);
                    }
                }
            }

            // Loads asynchronously: the spinner shows when loading starts and hides on both
            // success and failure.
            imageLoader.displayImage("file://" + mDiscoveries.get(position).getImageName(), imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            view.addView(layout, 0);
            return layout;
        }

        /**
         * instantiateItem returns the page view as its key, so identity between the view and the
         * key decides the match.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No adapter state is kept. The ViewPager's own saved state restores the current page
         * instead.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Null means the adapter adds nothing to the pager's saved state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
