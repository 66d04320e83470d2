/*
 * Drives the main screen and the discovery viewer through Robolectric over eight discoveries
 * seeded before each test. The helpers select tabs, set the pager's item and read titles from the
 * current page's views, and each one idles the main looper afterwards so posted work settles. The
 * tests check that tabs and swipes keep the pager and the selected tab in step, and how page sizes
 * differ by screen. They also cover search over text and date parts, opening, sharing and deleting
 * through the viewer, and a Parcel round trip of the list.
 */
package com.talrelio.iwowmicroscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrelio.iwowmicroscopio.data.Discovery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Browse, search, open, share and delete discoveries, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveriesTest {
	/**
	 * Both dates fall at 10:30 local time, so the date search and the viewer's formatted date have
	 * known year, month, day and time.
	 */
	private static final long MARCH_9_2023 = date(2023, Calendar.MARCH, 9);
	private static final long JULY_15_2024 = date(2024, Calendar.JULY, 15);

	private DiscoveriesActivity main;
	private ViewPager pager;
	private String salImage;

	private static long date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time, so only the fields set next count and the milliseconds are
		// zero.
		c.clear();
		c.set(year, month, day, 10, 30);
		return c.getTimeInMillis();
	}

	// 8 in all, 5 Bichos, 1 Alimentos, no Plantas, 2 Materiales.
	@Before
	public void seed() throws Exception {
		Fixtures.connected(false);
		// Insertion order is the order the all tab lists discoveries in, which makes Hormiga,
		// Araña, Sal, Mosca the first all page.
		Fixtures.seed("Hormiga", "Una hormiga roja", "Bichos", MARCH_9_2023);
		Fixtures.seed("Araña", "Patas largas", "Bichos", JULY_15_2024);
		// Sal's image path is kept to check the shared URI and that deleting removes the file.
		salImage = Fixtures.seed("Sal", "Cristales cúbicos", "Alimentos", JULY_15_2024);
		Fixtures.seed("Mosca", "Ojos compuestos", "Bichos", JULY_15_2024);
		Fixtures.seed("Papel", "Fibras", "Materiales", JULY_15_2024);
		Fixtures.seed("Pulga", "Salta", "Bichos", JULY_15_2024);
		Fixtures.seed("Grillo", "Verde", "Bichos", JULY_15_2024);
		Fixtures.seed("Tela", "Hilos de algodón", "Materiales", JULY_15_2024);
	}

	private void launch() {
		main = Robolectric.buildActivity(DiscoveriesActivity.class).setup().get();
		pager = (ViewPager) main.findViewById(R.id.pager);
		Fixtures.idle();
	}

	private void selectTab(int tab) {
		main.getSupportActionBar().getTabAt(tab).select();
		Fixtures.idle();
	}

	private void swipeTo(int page) {
		pager.setCurrentItem(page);
		Fixtures.idle();
		assertEquals(page, pager.getCurrentItem());
	}

	private View page() {
		// Asks the pager's adapter for the fragment at the current item. Its view is the page on
		// screen.
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return f.getView();
	}

	private List<String> titlesShown() {
		List<String> titles = new ArrayList<String>();
		for (View v : Fixtures.views(page())) {
			// Title labels carry the id text. They are collected in view-tree order, which is the
			// order the grid shows them.
			if (v.getId() == R.id.text) {
				titles.add(((TextView) v).getText().toString());
			}
		}
		return titles;
	}

	@Test
	public void browsesByTabAndSwipe() {
		launch();
		// 4 a page in portrait: all 2, Bichos 2, Alimentos 1, Plantas 1 (empty), Materiales 1.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Hormiga", "Araña", "Sal", "Mosca"), titlesShown());

		selectTab(2);
		// With page ends {2,4,5,6,7}, Alimentos starts at page 4 because all takes pages 0–1 and
		// Bichos takes pages 2–3.
		assertEquals(4, pager.getCurrentItem());
		assertEquals(Arrays.asList("Sal"), titlesShown());

		// Swiping back into Bichos lands on its last page, then on through it into all and back.
		swipeTo(3);
		// Page 3 is the second Bichos page, so the tab selection follows it to index 1. That page
		// holds only the fifth bicho, Grillo.
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList("Grillo"), titlesShown());
		swipeTo(2);
		assertEquals(Arrays.asList("Hormiga", "Araña", "Mosca", "Pulga"), titlesShown());
		swipeTo(1);
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		swipeTo(2);
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		// Swiping from all into Bichos selects the tab but stays on page 2, the first Bichos page,
		// and does not jump elsewhere.
		assertEquals(2, pager.getCurrentItem());

		selectTab(3);
		// Plantas is empty, so its single page 5 shows no titles, only the no_discoveries text.
		assertEquals(5, pager.getCurrentItem());
		assertTrue(titlesShown().isEmpty());
		TextView empty = Fixtures.first(page(), TextView.class);
		assertEquals(main.getString(R.string.no_discoveries), empty.getText().toString());

		// A swipe forward within a category, then a tap, opens the tapped category at its first page.
		selectTab(0);
		swipeTo(1);
		selectTab(1);
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void landscapeAndTabletsCutEightToAPage() {
		for (String qualifiers : new String[] { "land", "sw600dp-port" }) {
			// Landscape and sw600dp screens get 8 a page, so each of the five categories fits on
			// one page. Materiales is then page 4.
			RuntimeEnvironment.setQualifiers(qualifiers);
			launch();
			assertEquals(5, pager.getAdapter().getCount());
			assertEquals(8, titlesShown().size());
			selectTab(4);
			assertEquals(4, pager.getCurrentItem());
			assertEquals(Arrays.asList("Papel", "Tela"), titlesShown());
		}
	}

	private List<String> search(SearchView searchView, String query) {
		// Submitting the query filters the shared lists. The result is read from
		// MicroscopioApplication.discoveries, not from the views.
		searchView.setQuery(query, true);
		Fixtures.idle();
		List<String> titles = new ArrayList<String>();
		for (Discovery d : MicroscopioApplication.discoveries) {
			titles.add(d.getTitle());
		}
		return titles;
	}

	@Test
	public void searchKeepsMatchesAndClosingBringsAllBack() {
		launch();
		SearchView searchView = Fixtures.first(main.getWindow().getDecorView(), SearchView.class);
		searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
		Fixtures.idle();
		shadowOf(main).setCurrentFocus(searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text));

		// The upper-case query still finds Hormiga, so matching ignores case.
		assertEquals(Arrays.asList("Hormiga"), search(searchView, "HORMIGA"));
		// Five pages means every category now holds at most four discoveries, so the category
		// lists are filtered as well as the all list.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Hormiga"), titlesShown());
		// A word from the middle of Hilos de algodón matches, so descriptions are searched by
		// substring.
		assertEquals(Arrays.asList("Tela"), search(searchView, "algodón"));
		assertEquals(Arrays.asList("Hormiga"), search(searchView, "2023"));
		// Months count from 1: March is "3".
		assertEquals(Arrays.asList("Hormiga"), search(searchView, "3"));
		// Both years contain a 2, yet nothing matches. Date parts must match in full, unlike text.
		assertTrue(search(searchView, "2").isEmpty());
		// Day 9 matches only the March 9 discovery.
		assertEquals(Arrays.asList("Hormiga"), search(searchView, "9"));

		View close = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
		// Two clicks are needed: the first clears the query and the second closes the search,
		// which brings back the full lists.
		close.performClick();
		close.performClick();
		Fixtures.idle();
		assertEquals(8, MicroscopioApplication.discoveries.size());
		// With all eight back, the page count returns to the 7 of the portrait layout.
		assertEquals(7, pager.getAdapter().getCount());
	}

	/** Taps the n-th item of the selected tab's first page; returns the intent the grid started. */
	private Intent tapItem(int tab, int n) {
		selectTab(tab);
		int i = 0;
		for (View v : Fixtures.views(page())) {
			// Only views tagged with TAG_ID count as items. The post-increment makes n zero-based
			// among them.
			if (v.getTag(R.id.TAG_ID) != null && i++ == n) {
				v.performClick();
			}
		}
		// The grid must start the viewer for a result with request code 1, the code the main
		// screen later receives back.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		return started.intent;
	}

	/** The page the viewer's pager shows at its current item. */
	private TextView shown(DiscoveriesPagerActivity activity, int id) {
		ViewPager p = (ViewPager) activity.findViewById(R.id.pager);
		// Gets the current item's page from the viewer's adapter, passing a spare FrameLayout as
		// the container, and casts that page to a View.
		View page = (View) p.getAdapter().instantiateItem(new FrameLayout(activity), p.getCurrentItem());
		return (TextView) page.findViewById(id);
	}

	private String description(DiscoveriesPagerActivity activity) {
		return shown(activity, R.id.image_description).getText().toString();
	}

	@Test
	public void opensADiscoveryAndMovesThroughItsCategory() {
		launch();
		// Tab 1 item 1 is the second Bichos discovery, Araña.
		Intent open = tapItem(1, 1);
		assertEquals("Bichos", open.getStringExtra("category"));

		ActivityController<DiscoveriesPagerActivity> controller =
				Robolectric.buildActivity(DiscoveriesPagerActivity.class, open).setup();
		DiscoveriesPagerActivity viewer = controller.get();
		Fixtures.idle();
		// The description view shows the title and the description joined by a newline.
		assertEquals("Araña\nPatas largas", description(viewer));
		assertEquals(main.getString(R.string.bug), shown(viewer, R.id.image_category).getText().toString());
		// The date shows as July 15 at 10:30 in the MMM dd kk:mm pattern.
		assertEquals(DateFormat.format("MMM dd kk:mm", JULY_15_2024).toString(),
				shown(viewer, R.id.image_date).getText().toString());

		shadowOf(viewer).clickMenuItem(R.id.action_next);
		Fixtures.idle();
		// Next moves within Bichos only: from Araña to Mosca, skipping Sal.
		assertEquals("Mosca\nOjos compuestos", description(viewer));
		shadowOf(viewer).clickMenuItem(R.id.action_previous);
		shadowOf(viewer).clickMenuItem(R.id.action_previous);
		shadowOf(viewer).clickMenuItem(R.id.action_previous);
		Fixtures.idle();
		// Three previous clicks from Mosca at index 2 reach 0 after two steps. The third leaves
		// the pager at 0.
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());

		// After the activity is recreated, it still shows the item it was on, Hormiga.
		viewer = controller.recreate().get();
		Fixtures.idle();
		assertEquals("Hormiga\nUna hormiga roja", description(viewer));
	}

	@Test
	public void sharesTheShownImage() {
		launch();
		DiscoveriesPagerActivity viewer = Robolectric.buildActivity(DiscoveriesPagerActivity.class,
				tapItem(2, 0)).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.action_share);

		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The shared stream is a file URI built from the stored image path.
		assertEquals(Uri.parse("file://" + salImage), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deletesADiscoveryAndTheMainScreenReloads() {
		launch();
		Intent open = tapItem(2, 0);
		DiscoveriesPagerActivity viewer = Robolectric.buildActivity(DiscoveriesPagerActivity.class,
				open).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.action_delete);

		// One delete finishes the viewer with RESULT_VIEW_CHANGED, removes the PNG and the
		// database row, and drops Sal from the shared lists.
		assertTrue(viewer.isFinishing());
		assertEquals(MicroscopioApplication.RESULT_VIEW_CHANGED, shadowOf(viewer).getResultCode());
		assertFalse(new File(salImage).exists());
		assertEquals(7, MicroscopioApplication.discoveries.size());
		assertTrue(MicroscopioApplication.discoveriesAlimentos.isEmpty());
		assertEquals(7, Fixtures.storedRows());

		// Hands the viewer's result to the main screen the way the framework would, so it reloads
		// its pages.
		shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		Fixtures.idle();
		selectTab(2);
		assertTrue(titlesShown().isEmpty());
		selectTab(0);
		// Without Sal, Papel moves up into the fourth place of the first all page.
		assertEquals(Arrays.asList("Hormiga", "Araña", "Mosca", "Papel"), titlesShown());
	}

	@Test
	public void aListOfDiscoveriesSurvivesAParcel() {
		launch();
		Bundle out = new Bundle();
		out.putParcelableArrayList("list", MicroscopioApplication.discoveries);
		Parcel parcel = Parcel.obtain();
		// Writes the bundle, rewinds to the start and reads it back. Discovery's class loader lets
		// the bundle find CREATOR for each element.
		out.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle in = parcel.readBundle(Discovery.class.getClassLoader());
		ArrayList<Discovery> back = in.getParcelableArrayList("list");

		assertEquals(8, back.size());
		for (int i = 0; i < back.size(); i++) {
			Discovery a = MicroscopioApplication.discoveries.get(i);
			Discovery b = back.get(i);
			assertNotNull(b);
			// All six fields are compared in order. The dates compare equal when their
			// milliseconds match.
			assertEquals(Arrays.asList(a.get_ID(), a.getTitle(), a.getDescription(), a.getImageName(),
					a.getDate(), a.getCategory()), Arrays.asList(b.get_ID(), b.getTitle(),
					b.getDescription(), b.getImageName(), b.getDate(), b.getCategory()));
		}
		parcel.recycle();
	}
}
