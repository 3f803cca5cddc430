// Stand-in for the consent SDK, not the real one. It asks no server: one instance per app keeps
// the status last given to setConsentStatus (UNKNOWN until then) and reports it at once to every
// requestConsentInfoUpdate, or the failure a test set. The location is unknown, so
// isRequestLocationInEeaOrUnknown is true.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private String failure;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        if (failure != null) {
            listener.onFailedToUpdateConsentInfo(failure);
        } else {
            listener.onConsentInfoUpdated(consentStatus);
        }
    }

    // Not in the SDK: while a test sets a reason here, each update fails with it; null succeeds.
    public void setFailure(String reason) {
        failure = reason;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    // With no location lookup here, a debug geography changes no answer.
    public void setDebugGeography(DebugGeography debugGeography) {
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
