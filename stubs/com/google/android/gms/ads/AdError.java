// Stand-in for Google Mobile Ads AdError (plain class, no ad network is reached).
package com.google.android.gms.ads;

/** An ad error; here only the type of a LoadAdError's cause. */
public class AdError {
}
