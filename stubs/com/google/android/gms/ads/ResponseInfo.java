// Stand-in for Google Mobile Ads ResponseInfo (plain class, no ad network is reached; nothing creates one here).
package com.google.android.gms.ads;

/** Details of an ad response; none exist without an ad network. */
public class ResponseInfo {
}
