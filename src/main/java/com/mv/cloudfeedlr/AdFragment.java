/*
 * Shows a banner ad. onCreateView inflates the adview layout, and once the host activity exists
 * onActivityCreated finds the AdView in that layout and starts loading a request that marks the
 * emulator as a test device.
 */
package com.mv.cloudfeedlr;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		AdView adView = (AdView) getView().findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		Log.d("ADMOB","istestdevice " + adRequest.isTestDevice(getActivity()) + " gender " + adRequest.getGender());
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.adview, container, false);
	}

}
