/*
 * Lets the user browse the open web views as a swipeable row of page fragments with a matching row
 * of radio buttons, then returns the choice to the caller. onCreate builds one FragmentImage per
 * entry in LaunchPad.webviews and wires the pager and the radio group so that selecting either one
 * moves the other and updates currPos. Tapping the pager reports currPos through switchView.
 * addTab asks for a new tab unless TAB_LIMIT is reached. delTab removes the current web view
 * through LaunchPad and renumbers fragments, pages and buttons in place, so frags must stay the
 * same length as the static LaunchPad list.
 */
package com.zalvitia.fgma;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Shows one page and one radio button per entry in LaunchPad.webviews. Index i in frags, the
 * pager and the radio button IDs always refers to web view i. The activity finishes with a
 * "tabaction" extra: "-1" asks for a new tab, any other value is the chosen index.
 */
public class TabActivity extends FragmentActivity {
	/**
	 * Maximum tab count; addTab refuses to ask for a new tab once frags reaches it.
	 */
	protected static int TAB_LIMIT = 8;
	private static final String TAG = "tab";
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private RadioGroup mGroup;
	private ArrayList<FragmentImage> frags = null;
	private FragmentManager fm = null;
	/**
	 * Cached size of LaunchPad.webviews, refreshed by delTab after each deletion.
	 */
	private int webviewsize = 0;
	private PagerTitleStrip mStrip = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);

		webviewsize=LaunchPad.webviews.size();
		// currPos starts at the caller's current web view; the radio check at the end of onCreate
		// moves the pager there.
		currPos=LaunchPad.curWebView;

		frags = new ArrayList<FragmentImage>(webviewsize);

		for (int i = 0; i < webviewsize; i++) {
			FragmentImage f = new FragmentImage();
			f.setParentAct(this);
			Bundle args = new Bundle();
			// The page index goes in as a fragment argument under ARG_PAGE; delTab later rewrites
			// mPageNumber directly when indexes shift.
			args.putInt(ARG_PAGE, i);
			f.setArguments(args);
			frags.add(f);
		}

		mPager = (ViewPager) findViewById(R.id.pager);

		mStrip = (PagerTitleStrip) this.findViewById(R.id.pager_title_strip);
		// Zero alpha hides the titles of neighbouring pages, so only the current page's title
		// shows.
		mStrip.setNonPrimaryAlpha(0.0f);

		// Attach a PagerAdapter to the ViewPager.
		fm = getSupportFragmentManager();
		mPagerAdapter = new WebviewPagerAdapter(fm);
		mPager.setAdapter(mPagerAdapter);

		mPager.setPageTransformer(true, new ZoomOutPageTransformer());
		mPager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchView();
			}
		});


		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				currPos = position;
				// Radio button IDs equal page indexes, so the swiped-to page's button can be
				// checked by position; its listener then sets the same pager item, which does not
				// move the pager.
				mGroup.check(position);
			}
        });
		
		// A limit equal to the tab count keeps every page's fragment alive instead of recreating
		// it while swiping.
		mPager.setOffscreenPageLimit(webviewsize);
		mGroup = (RadioGroup) findViewById(R.id.radioGroup);
		LayoutInflater _inflater = LayoutInflater.from(this);
		for (int i = 0; i < webviewsize; i++) {
			RadioButton rb = (RadioButton)_inflater.inflate(R.layout.tab_radio, null);
			// The ID doubles as the tab index, which both listeners rely on.
			rb.setId(i);
			if(i==0) rb.setChecked(true);
			mGroup.addView(rb);
		}
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mPager.setCurrentItem(checkedId);
				currPos = checkedId;
			}
		});

		// Runs after the listener is set, so checking currPos also moves the pager; button 0 is
		// already checked, so for currPos 0 the pager stays on its first page.
		mGroup.check(currPos);		
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any error during this teardown is caught and ignored, so destruction still completes.
		try {
			frags.clear();
	    frags = null;
		Log.d(TAG, "tab onDestroy");
		mPager.setVisibility(View.GONE);
		mPager.removeAllViews();
	    } catch (Throwable t) {
	    }
	}

	

	public void finish() {
		super.finish();
	}

	public void addTab(View v) {
		if (frags.size() >= TAB_LIMIT) {
			Toast.makeText(getApplicationContext(),
					R.string.tablimited, Toast.LENGTH_LONG)
					.show();
			// At the limit, every web view also stops supporting multiple windows so pages cannot
			// open more tabs; the loop assumes frags and LaunchPad.webviews have equal length.
			for (int i=0;i<frags.size();i++) {
				LaunchPad.webviews.get(i).getSettings().setSupportMultipleWindows(false);
				LaunchPad.webviews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			}

			return;
		}
		
		Intent result = new Intent();
		result.putExtra("tabaction", "-1");
		setResult(RESULT_OK, result);
		finish();
	}

	protected static final String ARG_PAGE = "page";

	private int currPos = 0;

	public void delTab(View v) {
		Log.d(TAG, "deltab " + currPos);
		// The last remaining tab cannot be deleted.
		if (frags.size() == 1) {
			return;
		}

		// The web view is removed first so that webviewsize reflects the new count.
		LaunchPad.deleteWebView(currPos);
		webviewsize=LaunchPad.webviews.size();
		
		
		frags.get(currPos).onDestroy();
		// Example with three tabs and currPos 1: webviewsize becomes 2, fragment 1 is removed, the
		// rest are renumbered 0 and 1, and the button at index 2 is removed, keeping IDs 0 and 1
		// matched to the pages.
		frags.remove(currPos);

		for (int i = 0; i < webviewsize; i++)
			frags.get(i).mPageNumber = i;

		// Removed fragments are no longer in frags, so getItemPosition reports POSITION_NONE for
		// them and the pager drops their page.
		mPager.getAdapter().notifyDataSetChanged();
		mPager.setOffscreenPageLimit(webviewsize);
		// webviewsize is now the old count minus one, which is the index of the last button.
		mGroup.removeViewAt(webviewsize);

		// Deleting the last tab, such as index 2 of 3, leaves currPos past the end, so it moves to
		// 1.
		if (currPos >= frags.size())
			currPos = frags.size() - 1;

		mGroup.check(currPos);
		
		// Re-enables multiple-window support on every web view, undoing what addTab does at the
		// limit.
		for (int i=0;i<frags.size();i++) {
			LaunchPad.webviews.get(i).getSettings().setSupportMultipleWindows(true);
			LaunchPad.webviews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		}
		
		Log.d(TAG, "after deltab " + currPos);
	}

	protected void switchView() {
		Log.d(TAG, "switch to tab " + currPos);
		Intent result = new Intent();
		// The index is sent as a string, like the "-1" that addTab sends.
		result.putExtra("tabaction", "" + currPos);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Serves the prebuilt fragments from frags, so page positions are exactly list indexes.
	 */
	private class WebviewPagerAdapter extends FragmentPagerAdapter {
		public WebviewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "fragment getitem " + position);
			return frags.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A missing or blank snapshot title falls back to the snapshot URL.
			if (LaunchPad.webviews.get(position).snapshot_title != null
					&& LaunchPad.webviews.get(position).snapshot_title
							.trim().length() != 0) {
				return LaunchPad.webviews.get(position).snapshot_title;
			} else {
				return LaunchPad.webviews.get(position).snapshot_url;
			}
		}

		@Override
		public int getCount() {
			return frags.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting each surviving fragment's current index lets notifyDataSetChanged shift
			// pages after a deletion without recreating them.
			if (frags.contains(object)) {
				return frags.indexOf(object);
			} else {
				return POSITION_NONE;
			}
		}
	}

	/**
	 * Shrinks and fades pages as they move away from the centre.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
			private static final float MIN_SCALE = 0.85f;
			private static final float MIN_ALPHA = 0.5f;

			public void transformPage(View view, float position) {
					int pageWidth = view.getWidth();
					int pageHeight = view.getHeight();

					if (position < -1) { // [-Infinity,-1)
						// This page is way off-screen to the left.
						view.setAlpha(0);
					} else if (position <= 1) { // [-1,1]
						// Modify the default slide transition to shrink the
						// page as well
						float scaleFactor = Math.max(MIN_SCALE,
										1 - Math.abs(position));
						// For a 1000 by 2000 page at position 0.1, scaleFactor is 0.9, horzMargin
						// 50 and vertMargin 100, so the translation is -50 + 50 = 0 and alpha is
						// 0.5 + (0.05 / 0.15) * 0.5, about 0.67; from 0.15 outward, scale stays at
						// 0.85 and alpha at 0.5.
						float vertMargin = pageHeight * (1 - scaleFactor) / 2;
						float horzMargin = pageWidth * (1 - scaleFactor) / 2;
						if (position < 0) {
								view.setTranslationX(horzMargin - vertMargin / 2);
						} else {
								view.setTranslationX(-horzMargin + vertMargin / 2);
						}

						// Scale the page down (between MIN_SCALE and 1)
						view.setScaleX(scaleFactor);
						view.setScaleY(scaleFactor);

						// Fade the page relative to its size.
						view.setAlpha(MIN_ALPHA
										+ (scaleFactor - MIN_SCALE)
										/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

					} else { // (1,+Infinity]
						// This page is way off-screen to the right.
						view.setAlpha(0);
					}
			}
	}
}
