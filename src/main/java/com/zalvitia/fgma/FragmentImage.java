package com.zalvitia.fgma;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

//The fragment for Image view of pages
public class FragmentImage extends Fragment {
	protected int mPageNumber;
	private TabActivity parentact;
	private static final String TAG = "FragImage";
	
	/**
	 * Set this before the view is tapped, because the click handler calls switchView on parentact.
	 */
	public void setParentAct(TabActivity parentAct) {
		parentact = parentAct;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs a "page" int argument. The page must also be an index in
		// LaunchPad.webviews, or the get calls below throw.
		mPageNumber = getArguments().getInt(TabActivity.ARG_PAGE);
		Log.d(TAG, "create fragment for " + mPageNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_image, container, false);
		ImageView webview = null;
		Log.d(TAG, "fragment for " + mPageNumber + " " + LaunchPad.webviews.get(mPageNumber).currentUrl);
		webview = (ImageView) rootView.findViewById(R.id.webviewimg);
		webview.setImageBitmap(LaunchPad.webviews.get(mPageNumber).getSnapshot());
		// A tap on the image switches back to the page view.
		rootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parentact.switchView();
			}
		});
		return rootView;
	}
}
