/*
 * Shows the images in a fixed folder as a three-column grid of thumbnails and opens the tapped one
 * in PE360. Each onStart stops the running ThumbLoader and starts a new one, whose constructor
 * empties the shared list. The thread lists the folder, decodes a downsampled bitmap per file, and
 * posts each item to the UI thread. There the item is appended to mGridItems and GridAdapter is
 * refreshed. The list is changed only on the UI thread, where the adapter and click handler read
 * it, and onDestroy stops the loader and recycles the thumbnails.
 */
package com.sec.android.mimage.gear360editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImageGridActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PE360_ImageGridActivity";
    /**
     * Resolved once when the class loads. The loader creates the folder if it is absent.
     */
    public static final String IMAGE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/img360";

    private GridView mGridView;
    private ThumbLoader mThumbLoader;
    private ArrayList<GridItem> mGridItems = new ArrayList<GridItem>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // create the grid view
        mGridView = new GridView(this);
        // set the grid adapter
        mGridView.setAdapter(new GridAdapter());
        // set number of columns
        mGridView.setNumColumns(3);
        // handle grid view item clicks
        mGridView.setOnItemClickListener(this);
        setContentView(mGridView);
        getActionBar().hide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A loader left from an earlier start is told to stop, so only the new loader's posted
        // items are added, though the old one may still finish its current decode.
        if (mThumbLoader != null) {
            mThumbLoader.exit();
        }
        mThumbLoader = new ThumbLoader();
        mThumbLoader.start();
    }

    @Override
    protected void onDestroy() {
        // Stopping the loader first makes its pending UI posts drop their items instead of adding
        // bitmaps after the recycling below.
        mThumbLoader.exit();
        try {
            for (int i = 0; i < mGridItems.size(); i++) {
                if (mGridItems.get(i).getBitmap() != null && !mGridItems.get(i).getBitmap().isRecycled()) {
                    mGridItems.get(i).getBitmap().recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns 1 when total_cnt does not exceed alloc_cnt. Otherwise jump ends as the largest power
     * of two i for which total_cnt / i is still above alloc_cnt, plus one. For example, with
     * 1,000,000 pixels against 262,144, the quotients 1,000,000 and 500,000 exceed it but 250,000
     * does not, so jump is 2 and the result is 3.
     */
    public static int getSampleSize(final int total_cnt, final int alloc_cnt) {
        int jump = 1;
        if (total_cnt > alloc_cnt) {
            for (int i = 1; (total_cnt / i) > alloc_cnt; i *= 2) {
                jump = i;
            }
            jump++;
        }
        return jump;
    }

    private class ThumbLoader extends Thread {
        private volatile boolean mExit = false;

        public ThumbLoader() {
            // The constructor runs on the UI thread from onStart, so emptying the list and
            // refreshing the adapter here clears the grid before the thread starts.
            mGridItems.clear();
            ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        }

        public void exit() {
            // The flag is only checked between files, so the current decode finishes before the
            // loader stops, and the UI thread drops what it finds after the flag is set.
            mExit = true;
        }

        @Override
        public void run() {
            File f = new File(IMAGE_FOLDER);
            // listFiles returns null when the folder is missing or cannot be listed, and both that
            // case and an empty folder take the else branch.
            File[] files = f.listFiles();
            if (files != null && files.length != 0) {
                // Clear the grid list before adding the loaded thumbnails. The list is changed on
                // the UI thread only, where the adapter reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mExit)
                            mGridItems.clear();
                    }
                });
                for (int i = 0; i < files.length; i++) {
                    if (mExit)
                        return;
                    String path = files[i].getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the dimensions, which set the sample size
                    // against a budget of 512 by 512 pixels for the second, real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = getSampleSize(options.outWidth * options.outHeight, 512 * 512);
                    options.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeFile(path, options);
                    // Files that do not decode as images are skipped.
                    if (bmp != null) {
                        final GridItem item = new GridItem(path, bmp);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Items posted before exit but run after it are dropped.
                                if (mExit)
                                    return;
                                mGridItems.add(item);
                                ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else {
                File sefFolder = new File(IMAGE_FOLDER);
                // The folder is created when it is missing, and the toast shows both when the
                // folder was missing and when it is empty.
                if (!sefFolder.exists()) {
                    boolean mkDir = sefFolder.mkdirs();
                    Log.i(TAG, "makedir = " + mkDir);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageGridActivity.this, "No Files in " + IMAGE_FOLDER, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Intent intent = new Intent(this, PE360.class);
        // The tapped file's path goes to the editor as the input extra, and this grid then
        // finishes, which stops the loader in onDestroy.
        intent.putExtra("input", mGridItems.get(position).getPath());
        startActivity(intent);
        finish();
    }

    public class GridItem {
        private String mFilePath;
        private Bitmap mThumbnail;

        public GridItem(final String filePath, final Bitmap thumb) {
            mThumbnail = thumb;
            mFilePath = filePath;
        }

        public Bitmap getBitmap() {
            // Returns null once the thumbnail is recycled, so callers get null rather than a
            // recycled bitmap.
            return !mThumbnail.isRecycled() ? mThumbnail : null;
        }

        public String getPath() {
            return mFilePath;
        }
    }

    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGridItems.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns the position itself, not the GridItem.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Cells are reused, and a new one with fixed padding and minimum height is built only
            // when none is offered. Each call then sets the bitmap for its own position.
            if (convertView == null) {
                ImageView imgView = new ImageView(ImageGridActivity.this);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgView.setPadding(10, 0, 10, 0);
                imgView.setMinimumHeight(500);
                convertView = imgView;
            }
            ((ImageView) convertView).setImageBitmap(mGridItems.get(position).getBitmap());
            return convertView;
        }
    }
}
