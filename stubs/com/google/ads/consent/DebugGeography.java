// Stand-in for the consent SDK, not the real one: the debug location that the app asks for.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
