// Stand-in for the Huawei Mobile Services ads SDK: video options of a native ad request (the
// stand-in's native ads have no video).
package com.huawei.hms.ads;

public class VideoConfiguration {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration();
        }
    }
}
