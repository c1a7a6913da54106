/*
 * Stores editing snapshots as numbered files in a per-instance folder under external storage.
 * Previews are written as raw ints through a memory-mapped file and read back the same way.
 * Originals are compressed to JPEG from an ARGB pixel array and decoded back into a caller's
 * array. Each write takes the next value of one shared counter, and that value is the handle later
 * used to build the path for reading, updating or deleting. The constructor creates the folder,
 * and close() removes it with everything in it.
 */
package com.sec.android.mimage.gear360editor.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.sec.android.mimage.gear360editor.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

public class FileHandler {

    /**
     * Shared root for every instance; each instance works in a subfolder named after its id.
     */
    public static final String TMP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.tmp360";
    private final String mTmpPath;
    private static final String TMP = "tmp";
    private static final String EXT = ".raw";
    private boolean isLogRequired = false;
    private static final String TAG = "FileHandler";
    /**
     * Next handle to hand out. It starts at 0 and only grows, and previews and originals draw from
     * the same sequence, so no two files of one instance share a handle.
     */
    private int mCounter = 0;
    private long mId;
    /**
     * Volatile so that isWritingOriginal can be polled from another thread while writeOriginal
     * holds the lock.
     */
    private volatile boolean mIsWritingOriginal = false;

    /**
     * For example, id 5 gives the folder TMP_FOLDER + "/5". mkdirs returns false when the folder
     * already exists, and that result is only logged.
     */
    public FileHandler(long id) {
        mId = id;
        mTmpPath = TMP_FOLDER + "/" + mId;
        makeFolder();
        boolean makedir = new File(mTmpPath).mkdirs();
        if (isLogRequired) Log.i(TAG, "makedir = " + makedir);
    }

    /**
     * Creates the shared root only when it is missing and leaves an existing root and its contents
     * alone.
     */
    private void makeFolder() {
        File fd = new File(TMP_FOLDER);
        if(!fd.exists()) {
            deleteFolder(new File(TMP_FOLDER));
            boolean makedir = new File(TMP_FOLDER).mkdirs();
            Log.i(TAG, "makedir = " + makedir);
        }
    }

    /**
     * Deletes this instance's folder and every handle file in it, so no handle from this instance
     * can be read afterwards.
     */
    public void close() {
        deleteFolder(new File(mTmpPath));
    }

    /**
     * Returns the new handle, or -1 if any I/O step fails. The counter is consumed even on
     * failure, so a failed handle is never handed out again. For example, the third write on a
     * fresh instance gets handle 2 and the file tmp2.raw.
     */
    public int writePreview(int[] data) {
        int counter = nextCount();
        String fn = mTmpPath + "/" + TMP + counter + EXT;
        RandomAccessFile file = null;
        FileChannel channel = null;
        int retVal = counter;
        try {
            file = new RandomAccessFile(fn, "rw");
            file.setLength(4L * data.length);
            channel = file.getChannel();
            // A file left from an earlier session is cut to 4 bytes per int, which makes the file exactly data.length ints long, so a reader
            // can recover the array length from the file size. For example, 1000 pixels map to
            // 4000 bytes.
            ByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0, 4L * data.length);
            IntBuffer intBuffer = buff.asIntBuffer();
            intBuffer.put(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            retVal = -1;
        } finally {
            try {
                if (channel != null) channel.close();
                if (file != null) file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Builds the same path as getPath without checking that the file exists. For example, handle 3
     * maps to mTmpPath + "/tmp3.raw".
     */
    public String getpath(int handler) {
        return mTmpPath + "/" + TMP + handler + EXT;
    }

    public String getPath(int handler) {
        return mTmpPath + "/" + TMP + handler + EXT;
    }

    /**
     * Maps the whole file read-only and takes its length in ints as size / 4, ignoring any
     * trailing bytes. It returns null when the file is missing or cannot be read.
     */
    public int[] getPreviewIntArray(int handler) {
        String fn = mTmpPath + "/" + TMP + handler + EXT;
        RandomAccessFile file = null;
        FileChannel channel = null;
        int[] retArr = null;
        try {
            file = new RandomAccessFile(fn, "r");
            channel = file.getChannel();
            ByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            IntBuffer intBuffer = byteBuffer.asIntBuffer();
            retArr = new int[intBuffer.remaining()];
            intBuffer.get(retArr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (channel != null) channel.close();
                if (file != null) file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retArr;
    }

    /**
     * Rewrites the content under an existing handle. It goes ahead only if delete succeeds, so a
     * handle whose file is already gone returns false and nothing is written.
     */
    public boolean update(int[] data, int handler) {
        if (delete(handler)) {
            String fn = mTmpPath + "/" + TMP + handler + EXT;
            FileChannel channel = null;
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(fn, "rw");
                channel = file.getChannel();
                // Mapping READ_WRITE past the end of the new empty file grows it to 4 bytes per
                // int.
                ByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0, 4L * data.length);
                IntBuffer intBuffer = buff.asIntBuffer();
                intBuffer.put(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (channel != null) channel.close();
                    if (file != null) file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns -1 without using a handle when either dimension is 0 or less. data must hold at
     * least width * height pixels. Being synchronized with getOriginalIntArray, a write and a
     * decode on the same instance never overlap.
     */
    public synchronized int writeOriginal(int[] data, int width, int height) {
        int retVal = -1;
        if (width > 0 && height > 0) {
        	mIsWritingOriginal = true;
            int counter = nextCount();
            retVal = counter;
            String fn = mTmpPath + "/" + TMP + counter + EXT;
            Bitmap bmA = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fn);
                // Quality 80 JPEG is lossy and drops alpha, even though the file keeps the .raw
                // extension.
                bmA.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                bmA.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                retVal = -1;
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        	mIsWritingOriginal = false;
        }
        return retVal;
    }
    
    /**
     * True only while some writeOriginal call is between setting and clearing the flag.
     */
    public boolean isWritingOriginal(){
    	return mIsWritingOriginal;
    }

    /**
     * Decodes the JPEG and copies its pixels row by row, using the bitmap width as the stride,
     * into data, which must hold at least width * height of the stored image. If the file is
     * missing or cannot be decoded, or data is null, data is left untouched.
     */
    public synchronized void getOriginalIntArray(int handler, int[] data) {
        String fn = mTmpPath + "/" + TMP + handler + EXT;
        Bitmap bmA = BitmapFactory.decodeFile(fn);
        if( bmA != null && data != null ) {
            bmA.getPixels(data, 0, bmA.getWidth(), 0, 0, bmA.getWidth(), bmA.getHeight());
            bmA.recycle();
        }
    }

    /**
     * True only if the file existed and was removed. A missing file gives false.
     */
    public boolean delete(int handler) {
        String fn = mTmpPath + "/" + TMP + handler + EXT;
        File file = new File(fn);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Depth-first: children are removed before their directory, since File.delete fails on a
     * non-empty directory. Failures are logged, not thrown.
     */
    private static void deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] listFiles = fileOrDirectory.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        deleteFolder(child);
                    }
                }
            }
            if (!fileOrDirectory.delete()) {
                Utils.log("File deletion is failed in FileHandler.java: deleteFolder");
            }
        }
    }

    /**
     * Returns the value before incrementing, giving 0, 1, 2 and so on. It is synchronized so that
     * background preview writes and writeOriginal never receive the same handle.
     */
    synchronized private int nextCount() {
        return mCounter++;
    }

}
