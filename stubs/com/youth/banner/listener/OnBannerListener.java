// Stand-in for the banner library's OnBannerListener (com.youth.banner 1.4, not served at 1.x).
package com.youth.banner.listener;

public interface OnBannerListener {
    void onBannerClick(int position);
}
