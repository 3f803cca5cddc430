// Stand-in for the ad SDK's adapter class, not the real one: an empty class whose Class object is
// the key of the network extras (such as "npa") in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
