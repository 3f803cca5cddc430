/*
 * Shows a list of thumbnails and, when a row is tapped, opens CategoryListActivity with the row's
 * position, the mode and the row's text. An interstitial ad is shown first if a mobile or Wi-Fi
 * connection is up. The tap handler stores the position in a field and refreshes the connected
 * flag through checkConnection. When connected, showInterstitialAd loads an ad whose listener
 * shows it and then starts the activity from the stored fields; when not, the activity starts at
 * once. The ad object is built in onCreate, which runs before onCreateView, so it exists before
 * any tap can reach it.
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
import android.widget.ListView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.activities.CategoryListActivity;
import dev.zombies.drawingbook.adapter.ThumbnailAdapter;

public class CategoryFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView and passed on as the "mode" extra on both navigation
     * paths.
     */
    String mode;
    ListView listView;
    /**
     * Last tapped row, kept in a field because the ad listener that starts the activity runs
     * later, after the ad loads or closes.
     */
    int position;
    InterstitialAd interstitialAd;
    /**
     * Result of the latest checkConnection call, read only right after that call in the tap
     * handler.
     */
    boolean connected = false;


    /**
     * The listener is set before any load, so the ad is shown as soon as it loads and navigation
     * continues when it is closed or fails to load. Loading waits for the consent update; if that
     * update fails, a plain request is sent.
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
                // Builds the same intent as the offline branch of the tap handler. It reads the
                // position field when the ad closes, so it uses the most recent tap.
                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("mode",mode);
                // The row text comes from the adapter item's toString, so the item at this
                // position must not be null.
                intent.putExtra("positiontext", listView.getAdapter().getItem(position).toString());
                startActivity(intent);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load takes the closing path, so the user still reaches the next screen
                // without an ad.
                onAdClosed();
            }
        });

        String[] publisherIds = {"ca-app-pub-XXXXXXXXXXXXXXXX"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
        // The consent update answers asynchronously, and every branch of both callbacks starts a
        // load.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("onConsentInfoUpdated", "Updated");
                Log.d("consentStatus", String.valueOf(consentStatus));
                String status = String.valueOf(consentStatus);
                // The consent status is consulted only when the location is in the EEA or unknown;
                // elsewhere a plain request is sent whatever the status.
                boolean inEeaOrUnknown = ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown();
                if (inEeaOrUnknown) {
                    // Compares the enum's string form, so any status other than NON_PERSONALIZED,
                    // such as PERSONALIZED or UNKNOWN, falls through to a plain request.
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
                        Log.d("hello", String.valueOf(interstitialAd.isLoaded()));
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
     * Checks mobile first and sets true without querying Wi-Fi if mobile is connected. Otherwise
     * the result is the Wi-Fi state: mobile disconnected and Wi-Fi connected gives true, and both
     * absent (null) gives false.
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = getLayoutInflater().inflate(R.layout.fragment_category, null);
        // Arguments must be set, since getArguments() is dereferenced without a check; "title" and
        // "mode" are read from them.
        String title = getArguments().getString("title");
        mode = getArguments().getString("mode");

        listView = rootView.findViewById(R.id.list_view);
        listView.setAdapter(new ThumbnailAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener parameter shadows the field, hence the qualified assignment.
                CategoryFragment.this.position = position;
                checkConnection();
                if (connected) {
                    showInterstitialAd();
                } else {
                    Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("mode",mode);
                    intent.putExtra("positiontext", listView.getAdapter().getItem(position).toString());
                    startActivity(intent);
                }
            }
        });

        // The host activity's title becomes the "title" argument.
        getActivity().setTitle(title);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with the host activity as context; the unit ID is set once here, and loads
        // happen per tap.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }
}
