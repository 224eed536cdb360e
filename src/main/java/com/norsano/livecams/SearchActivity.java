/*
 * Edits search filters held in public static fields, so values outlive the activity and last as
 * long as the process. Country and category rows open their picker screens, and `onStart`
 * redisplays the stored names each time the screen returns. Switches and the query box write their
 * statics directly, and submitting a query closes the screen. A banner ad is shown on resume and
 * paused on pause. It is rebuilt on orientation change, and the whole banner area is hidden when
 * `MainActivity.isHideAds` is set.
 */
package com.norsano.livecams;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

	private static final String TAG = "___SearchActivity";

	/**
	 * Only the reset menu action clears these fields; no widget here sets `isLike`.
	 */
	public static boolean isLike = false;
	public static boolean isRandom = false;
	public static boolean isLocal = false;
	public static String search = "";
	public static int country_id = 0;
	/**
	 * Null means "not chosen yet"; `onCreate` fills default labels from resources, which need a
	 * Context.
	 */
	public static String country_name = null;
	public static int category_id = 0;
	public static String category_name = null;
	public static String old_select = "";

	Switch randomSwitch;
	Switch localSwitch;

	SearchView searchView;

	TableLayout tableLayout;

	TextView countryView;
	TextView categoryView;

	AdView adView;
	LinearLayout adsLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (country_name == null)
			country_name = getResources().getString(R.string.all_countries);
		if (category_name == null)
			category_name = getResources().getString(R.string.all_categories);

		randomSwitch = findViewById(R.id.switchRandom);
		localSwitch = findViewById(R.id.switchLocal);

		tableLayout = findViewById(R.id.tableLayout);

		LinearLayout rowCountry = tableLayout.findViewById(R.id.countryLayout);
		countryView = rowCountry.findViewById(R.id.countryValue);

		LinearLayout rowCategory = tableLayout.findViewById(R.id.categoryLayout);
		categoryView = rowCategory.findViewById(R.id.categoryValue);

		// A touch listener runs for every motion event, not only a completed tap; returning false
		// leaves the event unconsumed.
		rowCountry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(SearchActivity.this, CountryActivity.class);
				startActivity(intent);
				return false;
			}
		});

		rowCategory.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(SearchActivity.this, CategoryActivity.class);
				startActivity(intent);
				return false;
			}
		});

		// Switches are restored before their listeners are attached, so this `setChecked` does not
		// go through the listeners.
		if (isRandom)
			randomSwitch.setChecked(true);
		if (isLocal)
			localSwitch.setChecked(true);

		randomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isRandom = isChecked;
			}
		});

		localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isLocal = isChecked;
			}
		});

		searchView = findViewById(R.id.searchView);

		// A click anywhere on the collapsed search view expands it for typing.
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setIconified(false);
			}
		});

		searchView.setOnQueryTextListener(this);
		searchView.setSearchableInfo(null);

		// Restores the last query and keeps the box expanded when it is non-empty.
		if (search.length() > 0) {
			searchView.setQuery(search, false);
			searchView.setIconifiedByDefault(false);
		}

		// Looked up here because `onResume`, which runs after `onCreate`, shows the ads through
		// it.
		adsLinearLayout = findViewById(R.id.adsLinearLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Restores every filter to its default and syncs the widgets; `setChecked(false)` goes
		// through the switch listeners, which write false again.
		case R.id.action_reset:
			isLike = false;
			isRandom = false;
			isLocal = false;
			search = "";
			country_id = 0;
			country_name = getResources().getString(R.string.all_countries);
			category_id = 0;
			category_name = getResources().getString(R.string.all_categories);

			searchView.setQuery("", false);
			searchView.setIconified(true);
			searchView.clearFocus();

			categoryView.setText(category_name);
			countryView.setText(country_name);
			randomSwitch.setChecked(false);
			localSwitch.setChecked(false);

			break;
		// The up arrow behaves like Back and then finishes explicitly.
		case android.R.id.home:
			onBackPressed();
			this.finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes the labels, since the picker screens may have changed the names while they
		// were on top.
		countryView.setText(country_name);
		categoryView.setText(category_name);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke is stored, so the text is kept even if the user leaves without
		// submitting.
		search = newText;
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stores the query, drops keyboard focus and leaves the screen.
		search = query;
		searchView.clearFocus();
		onBackPressed();
		this.finish();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both orientations rebuild the banner so it can size itself to the new width; other
		// orientation values are ignored.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			reloadAds();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			reloadAds();
		}

	}

	/**
	 * Pausing before hiding keeps the ad from refreshing while it cannot be seen.
	 */
	private void hideAds() {
		if (adView != null)
			adView.pause();
		adsLinearLayout.setVisibility(View.GONE);
	}

	private void showAds() {
		if (MainActivity.isHideAds) {
			hideAds();
			return;
		}
		adsLinearLayout.setVisibility(View.VISIBLE);

		// The first call loads the ad in the layout's `AdView`; later calls just resume it.
		if (adView == null) {
			adView = findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			adView.resume();
		}
	}

	/**
	 * Only rebuilds once `showAds` has created a banner. It replaces the old view with a new
	 * `SMART_BANNER` view and loads a fresh request; otherwise it only shows the container.
	 */
	private void reloadAds() {
		if (MainActivity.isHideAds) {
			hideAds();
			return;
		}
		adsLinearLayout.setVisibility(View.VISIBLE);
		if (adView != null) {
			adsLinearLayout.removeView(adView);
			adView = null;
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setBackgroundColor(Color.BLACK);
			adView.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			adsLinearLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public void onPause() {
		// Ads are paused before `super.onPause`.
		hideAds();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		showAds();

	}

}
