// Stand-in for the Chartboost SDK's errors: only those the library and the stand-in name.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {NO_AD_FOUND, IMPRESSION_ALREADY_VISIBLE}
}
