/*
 * Builds a two-row card grid from a list of discoveries passed as a fragment argument. It shows at
 * most eight cards on tablets or in any non-portrait orientation, and four on a portrait phone.
 * onCreate copies the first discoveries into top and bottom item lists, and onCreateView turns
 * each item into a card whose picture and category icon load through the shared image loader.
 * Tapping a card opens DiscoveriesPagerActivity for a result, passing the card's id and the
 * category of the selected action bar tab. An empty list shows a placeholder in the first row
 * instead.
 */
package com.talrelio.iwowmicroscopio;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrelio.iwowmicroscopio.data.Discovery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageGridFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the discovery list.
     */
    static final String DISCOVERIES_CODE = "discoveries";
    static final String CATEGORIES_CODE = "category";

    /**
     * Data for one card, with the discovery id already parsed to an int for the click tag.
     */
    private class Item {
        final int id;
        final String name;
        final String imagePath;
        final String category;

        Item(int id, String name, String imagePath, String category) {
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.category = category;
        }
    }

    private ArrayList<Discovery> discoveries;

    private List<Item> itemsTop;
    private List<Item> itemsBottom;

    /**
     * Overwritten on each card click with the selected tab's category just before it is sent to
     * the pager.
     */
    private String discoveriesCategory = MicroscopioApplication.TODOS_CATEGORY;

    /**
     * onCreate reads the list from these arguments, so a fragment created without them fails
     * there.
     */
    public static ImageGridFragment newInstance(ArrayList<Discovery> discoveries) {
        ImageGridFragment f = new ImageGridFragment();

        // Supply the discoveries as an argument.
        Bundle args = new Bundle();
        args.putParcelableArrayList(DISCOVERIES_CODE, discoveries);
        f.setArguments(args);

        return f;
    }

    /**
     * One iterator feeds both rows, so the bottom row continues where the top row stopped. With
     * six discoveries on a tablet, the top row gets the first four and the bottom row the next
     * two. In portrait on a phone, three discoveries give two and one. Items are appended, so this
     * must run once, after both lists exist.
     */
    private void loadItems() {
        int orientation = getActivity().getResources()
                .getConfiguration().orientation;

        if (getResources().getBoolean(R.bool.isTablet) ||
                orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (discoveries.size() != 0) {

                int i = 0;

                Iterator<Discovery> iterator = discoveries.iterator();

                while (i < 4 && iterator.hasNext()) {
                    Discovery discovery = iterator.next();

                    itemsTop.add(new Item(Integer.parseInt(discovery.get_ID()), discovery.getTitle(),
                            discovery.getImageName(), discovery.getCategory()));

                    i++;
                }

                i = 0;

                while (i < 4 && iterator.hasNext()) {
                    Discovery discovery = iterator.next();

                    itemsBottom.add(new Item(Integer.parseInt(discovery.get_ID()), discovery.getTitle(),
                            discovery.getImageName(), discovery.getCategory()));

                    i++;
                }
            }
        } else {
            if (discoveries.size() != 0) {

                int i = 0;

                Iterator<Discovery> iterator = discoveries.iterator();

                while (i < 2 && iterator.hasNext()) {
                    Discovery discovery = iterator.next();

                    itemsTop.add(new Item(Integer.parseInt(discovery.get_ID()), discovery.getTitle(),
                            discovery.getImageName(), discovery.getCategory()));

                    i++;
                }

                i = 0;

                while (i < 2 && iterator.hasNext()) {
                    Discovery discovery = iterator.next();

                    itemsBottom.add(new Item(Integer.parseInt(discovery.get_ID()), discovery.getTitle(),
                            discovery.getImageName(), discovery.getCategory()));

                    i++;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are created before loadItems, which only appends to them.
        itemsTop = new ArrayList<Item>();
        itemsBottom = new ArrayList<Item>();

        discoveries = getArguments().getParcelableArrayList(DISCOVERIES_CODE);

        loadItems();

    }

    /**
     * Maps tab positions 0 to 4 onto the category constants, and any other position falls back to
     * all. The host must be an ActionBarActivity with a selected tab.
     */
    private String getCategory() {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        android.support.v7.app.ActionBar ab = activity.getSupportActionBar();
        int pos = ab.getSelectedTab().getPosition();

        switch (pos) {
            case 0:
                return MicroscopioApplication.TODOS_CATEGORY;
            case 1:
                return MicroscopioApplication.BICHOS_CATEGORY;
            case 2:
                return MicroscopioApplication.ALIMENTOS_CATEGORY;
            case 3:
                return MicroscopioApplication.PLANTAS_CATEGORY;
            case 4:
                return MicroscopioApplication.MATERIALES_CATEGORY;
        }

        return MicroscopioApplication.TODOS_CATEGORY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_cards, container, false);


        LinearLayout firstGrid = (LinearLayout) rootView.findViewById(R.id.firstGrid);

        LinearLayout secondGrid = (LinearLayout) rootView.findViewById(R.id.secondGrid);

        // Only the first row gets the placeholder; the second stays empty.
        if (discoveries.size() == 0) {
            View v = inflater.inflate(R.layout.gridview_empty, firstGrid, false);
            firstGrid.addView(v);

        } else {
            loadViews(firstGrid, itemsTop);
            loadViews(secondGrid, itemsBottom);
        }


        return rootView;
    }

    private void loadViews(LinearLayout grid, List<Item> items) {
        LayoutInflater inflater = LayoutInflater.from(getActivity().
                getBaseContext());

        for (Item item : items) {
            View v = inflater.inflate(R.layout.gridview_item, grid, false);

            // The id is stored on the view so the click handler can read it back.
            v.setTag(R.id.TAG_ID, item.id);

            ImageView picture = (ImageView) v.findViewById(R.id.picture);

            TextView name = (TextView) v.findViewById(R.id.text);

            ImageView categoryPicture = (ImageView) v.findViewById(R.id.iconPicture);

            // A category outside the four literals leaves the resource at 0.
            int resource = 0;

            if (item.category.equals("Alimentos")) {
                resource = R.drawable.alimentos_item_icon;
            } else if (item.category.equals("Bichos")) {
                resource = R.drawable.bichos_item_icon;
            } else if (item.category.equals("Materiales")) {
                resource = R.drawable.materiales_item_icon;
            } else if (item.category.equals("Plantas")) {
                resource = R.drawable.plantas_item_icon;
            }

            MicroscopioApplication.imageLoader.displayImage("drawable://" + resource,
                    categoryPicture, MicroscopioApplication.options);

            MicroscopioApplication.imageLoader.displayImage("file://" + item.imagePath, picture,
                    MicroscopioApplication.options);

            name.setText(item.name);

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int id = (Integer) v.getTag(R.id.TAG_ID);

                    Log.d("test", "id: " + id);

                    Intent intent = new Intent(getActivity(), DiscoveriesPagerActivity.class);

                    intent.putExtra("id", id);
                    // The category is read at click time, so it follows the tab selected now
                    // rather than when the card was built.
                    discoveriesCategory = getCategory();
                    intent.putExtra("category", discoveriesCategory);

                    // Called on the activity, so the pager's RESULT_VIEW_CHANGED result reaches
                    // the activity's onActivityResult with request code 1.
                    getActivity().startActivityForResult(intent, 1);
                }
            });

            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    ImageView picture = (ImageView) v.findViewById(R.id.picture);

                    // ACTION_DOWN darkens the picture with a gray multiply, and every other
                    // action, including moves, clears it. Returning false leaves the event to
                    // click handling.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        picture.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    } else {
                        picture.clearColorFilter();
                    }

                    return false;
                }
            });

            // The cast holds because inflating with grid as parent gives LinearLayout params. Zero
            // width with weight 1 splits the row equally: two cards each take half, so a bottom
            // row of two is twice as wide per card as a top row of four.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

            lp.weight = 1.0f;
            lp.width = 0;

            v.setLayoutParams(lp);

            grid.addView(v);
        }
    }
}
