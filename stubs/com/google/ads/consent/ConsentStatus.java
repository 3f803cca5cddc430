// Stand-in for the consent SDK, not the real one: the consent states the app compares by name.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
