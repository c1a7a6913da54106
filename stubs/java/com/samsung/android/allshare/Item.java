/*
 * Stand-in for the nearby-devices SDK's content item (com.samsung.android.allshare.Item): a local
 * file to be shown on a device.
 */
package com.samsung.android.allshare;

public abstract class Item {

    private final String mFilePath;

    Item(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public static class LocalContentBuilder {
        private final String mFilePath;

        /**
         * The MIME type is accepted; the receiving device works the format out itself.
         */
        public LocalContentBuilder(String filePath, String mimeType) {
            mFilePath = filePath;
        }

        /**
         * Returns null when there is no file path.
         */
        public Item build() {
            return mFilePath == null ? null : new Item(mFilePath) { };
        }
    }
}
