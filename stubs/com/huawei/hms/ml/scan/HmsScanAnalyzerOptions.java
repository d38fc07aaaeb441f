// Stand-in for Huawei Scan Kit (not served by any registry): the code types a decode looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** Type bits of HmsScan, or 0 for every type. */
    public final int types;

    private HmsScanAnalyzerOptions(int types) {
        this.types = types;
    }

    public static class Creator {
        private int types;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            types = type;
            for (int more : moreTypes) {
                types |= more;
            }
            return this;
        }

        /** Kept for the callers: pictures and camera frames are decoded alike. */
        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        /** Kept for the callers: there is only the stand-in's own scanning screen. */
        public Creator setViewType(int viewType) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(types);
        }
    }
}
