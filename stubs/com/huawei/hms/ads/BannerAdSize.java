// Stand-in for the Huawei Mobile Services ads SDK: a banner size (the stand-in banner fills the
// container that the project sizes for it).
package com.huawei.hms.ads;

public class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_360_57 = new BannerAdSize();
}
