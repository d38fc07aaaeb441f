// Stand-in for Huawei Scan Kit (not served by any registry): the code types a decode looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** Type bits of HmsScan, or 0 for every type. */
    public final int types;
    public final boolean photoMode;
    public final int viewType;

    private HmsScanAnalyzerOptions(Creator creator) {
        types = creator.types;
        photoMode = creator.photoMode;
        viewType = creator.viewType;
    }

    public static class Creator {
        private int types;
        private boolean photoMode;
        private int viewType;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            types = type;
            for (int more : moreTypes) {
                types |= more;
            }
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(this);
        }
    }
}
