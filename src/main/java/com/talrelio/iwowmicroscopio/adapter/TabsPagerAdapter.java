/*
 * Splits five discovery lists into pager pages and gives each page a grid fragment holding its
 * slice. The constructor fixes the page size and stores the running page total after each
 * category. getItem turns a pager position back into a category and a page within it. getCount is
 * the last of those totals.
 */
package com.talrelio.iwowmicroscopio.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talrelio.iwowmicroscopio.ImageGridFragment;
import com.talrelio.iwowmicroscopio.MicroscopioApplication;
import com.talrelio.iwowmicroscopio.data.Discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen, in tab order: all, Bichos, Alimentos, Plantas, Materiales. Each
 * category is cut into pages as DiscoveriesActivity.calculateTabs counts them: 4 discoveries a page
 * on a phone in portrait, 8 otherwise, and one (empty) page for an empty category. A state adapter
 * is used because a new adapter is set on every reload, and its pages must not be reused.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {
	private final List<ArrayList<Discovery>> categories = new ArrayList<ArrayList<Discovery>>();
	// End page of each category, so category i spans pages[i-1] to pages[i]-1.
	private final int[] pages = new int[5];
	private final int perPage;

	public TabsPagerAdapter(FragmentManager fm, Context context, boolean isTablet) {
		super(fm);
		int orientation = context.getResources().getConfiguration().orientation;
		perPage = !isTablet && orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 8;

		categories.add(MicroscopioApplication.discoveries);
		categories.add(MicroscopioApplication.discoveriesBichos);
		categories.add(MicroscopioApplication.discoveriesAlimentos);
		categories.add(MicroscopioApplication.discoveriesPlantas);
		categories.add(MicroscopioApplication.discoveriesMateriales);

		int end = 0;
		for (int i = 0; i < pages.length; i++) {
			// An empty list counts as one, so it still gets a page. With perPage 4, 5 Bichos give
			// (5+3)/4 = 2 pages, and 0 Plantas give (1+3)/4 = 1 page.
			int size = Math.max(categories.get(i).size(), 1);
			end += (size + perPage - 1) / perPage;
			pages[i] = end;
		}
	}

	@Override
	public Fragment getItem(int position) {
		int category = 0;
		// Finds the first category whose end page lies past position, so position must be below
		// getCount. With ends {2,4,5,6,7} and position 4, the loop steps past 2 and 4 and stops at
		// category 2 with page 4-4 = 0.
		while (position >= pages[category]) {
			category++;
		}
		int page = position - (category == 0 ? 0 : pages[category - 1]);
		ArrayList<Discovery> list = categories.get(category);
		// Both bounds are clamped to the list size. An empty category's one page therefore gets
		// the empty range 0 to 0, and a short last page gets only what remains.
		int from = Math.min(page * perPage, list.size());
		int to = Math.min(from + perPage, list.size());
		// The ArrayList constructor copies the range into a list of its own, so the fragment does
		// not hold a view into the shared static list.
		return ImageGridFragment.newInstance(new ArrayList<Discovery>(list.subList(from, to)));
	}

	@Override
	public int getCount() {
		return pages[pages.length - 1];
	}
}
