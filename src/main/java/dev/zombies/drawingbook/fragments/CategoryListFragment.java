/*
 * Shows a grid of subcategories for one list item and, when a cell is tapped, opens FinalActivity
 * with the list item position, the tapped cell position and the mode. An interstitial ad is shown
 * first if a mobile or Wi-Fi connection is up. The tap handler stores the cell position and
 * refreshes the connected flag. When connected, showInterstitialAd loads an ad whose listener
 * shows it and starts FinalActivity once it closes or fails to load; when not, FinalActivity
 * starts directly. onCreate builds the ad object before the grid exists.
 */
package dev.zombies.drawingbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.activities.FinalActivity;
import dev.zombies.drawingbook.adapter.SubcategoryAdapter;

public class CategoryListFragment extends Fragment {

    /**
     * listItemPosition comes from the "index" argument, gridItemPosition from the latest tap, and
     * categoryPosition from the "position" argument; both arguments default to -1 when missing.
     */
    int listItemPosition, gridItemPosition, categoryPosition;
    String mode;
    InterstitialAd interstitialAd;
    /**
     * Set by checkConnection and read only immediately after it in the tap handler.
     */
    boolean connected = false;

    /**
     * The listener is set before any load, so the ad is shown as soon as it loads and
     * FinalActivity opens when it is closed or fails to load. If the consent update fails, a plain
     * request is sent.
     */
    private void showInterstitialAd() {
        Log.d("TAG", "showAd");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Builds the same intent as the offline branch, using the fields as they stand
                // when the ad closes.
                Intent intent = new Intent(getActivity(), FinalActivity.class);
                intent.putExtra("listitemposition", listItemPosition);
                intent.putExtra("griditemposition", gridItemPosition);
                intent.putExtra("mode",mode);
                startActivity(intent);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Routing failure through onAdClosed means a failed ad still opens FinalActivity.
                onAdClosed();
            }
        });

        String[] publisherIds = {"ca-app-pub-XXXXXXXXXXXXXXXX"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
        // The load starts only inside these asynchronous callbacks, so the ad cannot appear before
        // the consent update answers.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("onConsentInfoUpdated", "Updated");
                Log.d("consentStatus", String.valueOf(consentStatus));
                String status = String.valueOf(consentStatus);
                boolean inEeaOrUnknown = ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown();
                if (inEeaOrUnknown) {
                    // Only the NON_PERSONALIZED status adds the extras bundle. Other statuses
                    // inside the EEA or unknown region, and every status outside it, get a plain
                    // request.
                    if (status.equals("NON_PERSONALIZED")) {
                        // Request non-personalized ads
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");

                        AdRequest adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                        interstitialAd.loadAd(adRequest);
                    } else {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                    Log.d("instance", String.valueOf(inEeaOrUnknown));
                } else {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                Log.d("onConsentInfoUpdated", "Error");
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    /**
     * Mobile is checked first and short-circuits to true. Otherwise the flag equals whether Wi-Fi
     * is connected, so both networks missing or down gives false.
     */
    private void checkConnection() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
            connected = true;
        } else {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to -1 when "index" is absent, and that value is also handed to
        // SubcategoryAdapter.
        listItemPosition = getArguments().getInt("index", -1);
        String text = getArguments().getString("indextext");
        mode = getArguments().getString("mode");

        View rootView = getLayoutInflater().inflate(R.layout.fragment_category_list, null);

        GridView gridview = rootView.findViewById(R.id.grid_view_list);
        // The adapter is given the list item position, so the cells shown depend on which list
        // item led here.
        gridview.setAdapter(new SubcategoryAdapter(getActivity(), listItemPosition));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored in a field because the ad listener builds its intent later from it.
                gridItemPosition = position;
                checkConnection();
                if (connected) {
                    showInterstitialAd();
                } else {
                    Intent intent = new Intent(getActivity(), FinalActivity.class);
                    intent.putExtra("listitemposition", listItemPosition);
                    intent.putExtra("griditemposition", gridItemPosition);
                    intent.putExtra("mode",mode);
                    startActivity(intent);
                }
            }
        });
        // The activity title comes from the "indextext" argument.
        getActivity().setTitle(text);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced unchecked here, so arguments must be attached before the
        // fragment is created.
        categoryPosition = getArguments().getInt("position", -1);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }
}
