// Stand-in for Google Mobile Ads (see com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
