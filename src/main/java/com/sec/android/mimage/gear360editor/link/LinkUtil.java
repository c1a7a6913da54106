/*
 * Reads, writes and expands image links kept as a JSON array in the SemExtendedFormat "metadata"
 * record of an image file. Each array element is itself a JSON string of the form [type,
 * [extras...], [geometry...]]. For a TYPE_360 link, extras[0] names another record in the same
 * file that holds an embedded image; those bytes are extracted to a numbered file in
 * LINK_DIRECTORY, and reading that file's links in turn builds a tree of LinkItem nodes joined by
 * parent and child references. The shared counter sNextFileNumber names every file in the
 * directory, preview int arrays included, and init empties the directory and resets the counter
 * when the class loads.
 */
package com.sec.android.mimage.gear360editor.link;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class LinkUtil {


    /**
     * Single-thread pool created by the first getLinks call that finds it null; the isfirst flag
     * in that call records that it was the creator.
     */
    private static ExecutorService sExecutor;



    /**
     * One node of the link tree: a type constant, string extras, float geometry, an optional file
     * path, a parent and child links. For TYPE_360, extras[0] is the record key of the embedded
     * image and extras[1..3] hold the text of rotationX, rotationY and zVal.
     */
    public static class LinkItem {
        private int type;
        private String[] extras;
        private float[] geometry;

        public float transx;
        public float transy;

        public float rX;
        public float rY;
        public float z;
        public float scale;

        public Bitmap decodedBmp;

        /**
         * These defaults stay in force for every type except TYPE_360, and for TYPE_360 when
         * extras is null.
         */
        public float rotationX = 0;
        public float rotationY = 270;
        public float zVal = 2;

        private int mOriginalWidth;
        private int mOriginalHeight;

        private int mPrevWidth;
        private int mPrevHeight;

        private String filepath;
        private LinkItem parentLink;
        private ArrayList<LinkItem> childLinks;

        private Bitmap mThumbBitmap;

        public LinkItem(int type, String[] extras, float[] geometry) {
            this.type = type;
            this.extras = extras;
            this.geometry = geometry;
            // A TYPE_360 item needs at least four extras, with numeric text in indexes 1 to 3.
            // Otherwise the index access or Float.parseFloat throws an unchecked exception out of
            // the constructor. For example, extras ["k", "10", "270", "2"] give rotationX 10,
            // rotationY 270 and zVal 2.
            if (type == TYPE_360 && extras!=null) {
                rotationX = Float.parseFloat(extras[1]);
                rotationY = Float.parseFloat(extras[2]);
                zVal = Float.parseFloat(extras[3]);
            }
        }

        public int getType() {
            return type;
        }

        public String[] getExtras() {
            return extras;
        }

        public float[] getGeometry() {
            return geometry;
        }

        public void setFilePath(String filePath) {
            this.filepath = filePath;
        }

        public String getFilePath() {
            return filepath;
        }

        public void setParent(LinkItem link) {
            parentLink = link;
        }

        public LinkItem getParent() {
            return parentLink;
        }

        /**
         * Stores the given list as the child list and points each child's parent at this node.
         * Children of the list being replaced keep their old parent reference.
         */
        public void setLinks(ArrayList<LinkItem> links) {
            childLinks = links;
            if (childLinks != null) {
                for (LinkItem item : childLinks) {
                    item.setParent(this);
                }
            }
        }

        public ArrayList<LinkItem> getLinks() {
            return childLinks;
        }

        /**
         * Produces three lines: the type, then each extra followed by ", ", then each geometry
         * value followed by ", ".
         */
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(type + "\n");
            if (extras != null) {
                for (String s : extras) {
                    str.append(s + ", ");
                }
            } else {
                str.append("no extras ");
            }
            str.append("\n");
            if (geometry != null) {
                for (float v : geometry) {
                    str.append(v + ", ");
                }
            } else {
                str.append("no geometry ");
            }
            str.append("\n");

            return str.toString();
        }

        public int getPrevWidth() {
            return mPrevWidth;
        }

        public int getPrevHeight() {
            return mPrevHeight;
        }

        public int getOriginalWidth() {
            return mOriginalWidth;
        }

        public int getOriginalHeight() {
            return mOriginalHeight;
        }

        /**
         * Keeps the bitmap in decodedBmp only while mThumbBitmap is null. In the other case the
         * passed bitmap is recycled, so the caller must not draw it afterwards.
         */
        public void setBitmap(Bitmap bitmap) {
            if (mThumbBitmap == null) {
                Log.i(TAG, "bitmap is set.." + hashCode());
                decodedBmp = bitmap;
            } else {
                bitmap.recycle();
            }
        }

        /**
         * Creates the child list on first use. Nothing checks for duplicates, so adding the same
         * item twice lists it twice.
         */
        public void addLink(LinkItem item) {
            if (childLinks == null) {
                childLinks = new ArrayList<>();
            }
            childLinks.add(item);
            item.setParent(this);
        }


        public void resetThumb() {
            Log.i(TAG, "resetting thumb: "+hashCode());
            mThumbBitmap = null;
        }

        public void setExtras(String[] extras) {
            this.extras = extras;
        }

        /**
         * Copies the new rotation values into extras[1..3] as text so that getJsonString writes
         * them out. Extras must therefore be non-null with at least four slots. For example, x =
         * 15 stores "15.0" in extras[1].
         */
        public void update(float[] f, float x, float y, float z) {
            geometry = f;
            rotationX = x;
            rotationY = y;
            zVal = z;
            extras[1] = "" + rotationX;
            extras[2] = "" + rotationY;
            extras[3] = "" + zVal;


        }

    }



    private static final String TAG = "PE360_LinkUtil";

    public static final int TYPE_NONE    = 0;
    public static final int TYPE_360   = 1;
    public static final int TYPE_WEB_URL = 3;
    public static final int TYPE_PHONE   = 2;
    public static final int TYPE_MAIL    = 4;
    public static final int TYPE_SMS     = 5;
    /**
     * Hidden folder at the root of external storage that holds every extracted image, copied image
     * and preview file, each named only by a number from getNext.
     */
    public static final String LINK_DIRECTORY = Environment.getExternalStorageDirectory() + "/.360links";

    /**
     * Data type passed with every write of the "metadata" record.
     */
    private static final int DataType_IMAGE_UTC_DATA = 2561;
    /**
     * Next free file number. getNext hands out values from it, and init resets it to 0.
     */
    private static int sNextFileNumber = 0;

    static {init();}


    /**
     * Creates the directory if it is missing, deletes the entries directly inside it and restarts
     * numbering at 0. Any path or preview handle that was handed out before the call then points
     * at a deleted file or at a number that will be reused.
     */
    public static void init() {
        File f = new File(LINK_DIRECTORY);
        if (!f.exists()) {
            f.mkdirs();
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File ff : files) {
               ff.delete();
            }
        }
        sNextFileNumber = 0;
    }


    /**
     * Expands the tree one level per call. For each item it reads the links in its file, extracts
     * each 360 child's image and attaches all children. It then recurses on the 360 children it
     * just extracted. Errors are caught per item, so one unreadable file does not stop its
     * siblings, although links attached before the error remain.
     */
    public static void applyLink(ArrayList<LinkItem> listItems) {
        if (listItems!=null && listItems.size()> 0 ) {
            ArrayList<LinkItem> newList = new ArrayList<>();
            for (LinkItem item : listItems) {
                try {
                    File file = new File(item.getFilePath());
                    if (SemExtendedFormat.hasData(file, "metadata")) {
                        String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                        JSONArray mainJson = new JSONArray(metaStr);
                        int numLinks = mainJson.length();

                        for (int i = 0; i < numLinks; i++) {
                            LinkItem childlink = getLinkFromJson(mainJson.getString(i));
                            if (childlink == null) {
                                continue;
                            }
                            if (childlink.getType() == TYPE_360) {
                                String filePath = LINK_DIRECTORY + "/" + getNext();
                                File inputFile = new File(item.getFilePath());
                                byte[] jpgdata = SemExtendedFormat.getData(inputFile, childlink.getExtras()[0]);
                                writeImage(filePath, jpgdata);
                                Log.i(TAG, "writing jpg from sef to file");
                                childlink.setFilePath(filePath);
                                newList.add(childlink);
                            }
                            item.addLink(childlink);
                        }

                    }
                } catch(Exception e ){
                    e.printStackTrace();
                }
            }
            // When no 360 children were found, the size check in the next call stops the
            // recursion.
            applyLink(newList);
        }
    }


    /**
     * Attaches one level of children to linkItem and extracts their images, but does not descend
     * into the extracted files. Any failure is logged and ends the parse, and children added
     * before it remain attached.
     */
    public static void parseLinks(LinkItem linkItem) {
        Log.i(TAG, "parsing link : " + linkItem.getFilePath() );
        try {
            File file = new File(linkItem.getFilePath());
            if (SemExtendedFormat.hasData(file, "metadata")) {
                String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                JSONArray mainJson = new JSONArray(metaStr);
                final int numLinks = mainJson.length();

                for (int i = 0; i < numLinks; i++) {
                    LinkItem childlink = getLinkFromJson(mainJson.getString(i));
                    if (childlink == null) {
                        continue;
                    }
                    if (childlink.getType() == TYPE_360) {
                        String filePath = LINK_DIRECTORY + "/" + getNext();
                        File inputFile = new File(linkItem.getFilePath());
                        byte[] jpgdata = SemExtendedFormat.getData(inputFile, childlink.getExtras()[0]);
                        writeImage(filePath, jpgdata);
                        Log.i(TAG, "writing jpg from sef to file");
                        childlink.setFilePath(filePath);
                    }
                    linkItem.addLink(childlink);
                }

            }
        } catch(Exception e ){
            Log.i(TAG, "Exception parsing " + linkItem.getFilePath());
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole tree depth-first. Each 360 item's image is extracted, and the links inside
     * it are read by a recursive call one level deeper before the loop moves on. The result is
     * null when the file has no metadata or anything throws; in the second case a partly filled
     * list is dropped. The level value is only logged.
     */
    public static ArrayList<LinkItem> getLinks(String inputFilePath, int level) {
        File file = new File(inputFilePath);
        ArrayList<LinkItem> links = null;
        Log.i(TAG, "getLinks: " + level);
        boolean isfirst = false;

        if (sExecutor == null) {
            isfirst = true;
            sExecutor = Executors.newFixedThreadPool(1);
        }

        try {
            if (SemExtendedFormat.hasData(file, "metadata")) {
                links = new ArrayList<>();
                String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                JSONArray mainJson = new JSONArray(metaStr);
                final int numLinks = mainJson.length();

                for (int i = 0; i < numLinks; i++) {
                    LinkItem item = getLinkFromJson(mainJson.getString(i));
                    if (item == null) {
                        continue;
                    }
                    if (item.getType() == TYPE_360) {

                        String filePath = LINK_DIRECTORY + "/" + getNext();
                        byte[] jpgdata = SemExtendedFormat.getData(file, item.getExtras()[0]);
                        writeImage(filePath, jpgdata);
                        Log.i(TAG, "writing jpg from sef to file");
                        item.setFilePath(filePath);
                        // A child file without metadata makes this recursive call return null, so
                        // that child simply has no links.
                        item.setLinks(getLinks(filePath, level +1));

                        Log.i(TAG, "level: " + level);

                    }
                    links.add(item);
                }

                // Only the call that created the executor reaches this log line.
                if  (isfirst) {
                    Log.i(TAG, "shutting down executor 00 ");
                }

                return links;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if  (isfirst) {
            Log.i(TAG, "shutting down executor 11 ");
        }

        return null;
    }

    /**
     * Synchronized on the class, so concurrent callers get distinct numbers. The post-increment
     * returns the current value: after init the first call gives 0 and the next gives 1.
     */
    public static synchronized int getNext() {
        return sNextFileNumber++;
    }

    /**
     * Builds [type, [extras], [geometry]] as a JSON string. Extras and geometry must be non-null.
     * Each float is widened to double for JSONArray.put, which rejects NaN and infinity; such a
     * value is logged and left out. For example, type 1, extras ["a", "0.0"] and geometry [0.5]
     * give [1,["a","0.0"],[0.5]].
     */
    public static String getJsonString(LinkItem item) {
        JSONArray linkRow = new JSONArray();
        linkRow.put(item.getType());

        JSONArray extrasRow = new JSONArray();
        for (String s : item.getExtras()) {
            extrasRow.put(s);
        }

        JSONArray geomRow = new JSONArray();
        for (float f : item.getGeometry()) {
            double d = f;
            try {
                geomRow.put(d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        linkRow.put(extrasRow);
        linkRow.put(geomRow);
        return linkRow.toString();
    }

    /**
     * Parses one entry of the form [type, [extras...], [geometry...]]. It returns null if the
     * entry is malformed, and callers skip such an entry.
     */
    public static LinkItem getLinkFromJson(String metaStr) {
        LinkItem item = null;
        try {
            JSONArray linkRow = new JSONArray(metaStr);
            int type = linkRow.getInt(0);
            JSONArray extrasRow = linkRow.getJSONArray(1);
            JSONArray geom = linkRow.getJSONArray(2);

            String [] extras = new String[extrasRow.length()];

            for (int i = 0; i<extras.length; i++){
                extras[i] = extrasRow.getString(i);
            }

            float [] geometry = new float[geom.length()];
            for (int i =0; i < geometry.length; i++){
                // Geometry is stored as JSON numbers and narrowed back to float here.
                geometry[i] = (float)geom.getDouble(i);
            }

            // Only JSONException is caught here, so a TYPE_360 entry with bad rotation extras
            // throws out of this method instead of returning null.
            item = new LinkItem(type, extras, geometry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Walks the tree depth-first using linkItem's file. Only TYPE_360 links are extracted and
     * attached to linkItem; other types go into the local list only. After the whole level has
     * been read, each 360 child is parsed in turn. Only IO and JSON exceptions are caught here.
     */
    public static void parseMeta(LinkItem linkItem) {
        File file = new File(linkItem.getFilePath());
        try {
            if (SemExtendedFormat.hasData(file, "metadata")) {
                ArrayList<LinkItem> links = new ArrayList<>();
                String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                JSONArray mainJson = new JSONArray(metaStr);
                final int numLinks = mainJson.length();
                for (int i = 0; i < numLinks; i++) {
                    LinkItem item = getLinkFromJson(mainJson.getString(i));
                    if (item == null) {
                        continue;
                    }
                    if (item.getType() == TYPE_360) {

                        byte[] jpgdata = SemExtendedFormat.getData(file, item.getExtras()[0]);
                        // This reads and bumps sNextFileNumber directly rather than through getNext(), so it
                        // is not covered by that method's lock.
                        String childFilePath = LINK_DIRECTORY + "/" + sNextFileNumber;
                        sNextFileNumber++;
                        writeImage(childFilePath, jpgdata);

                        item.setFilePath(childFilePath);
                        linkItem.addLink(item);
                    }
                    // Non-360 items are added to this list, but the loop below only recurses into
                    // 360 items and the list is then discarded.
                    links.add(item);
                }
                for (LinkItem item : links) {
                    if (item.getType() == TYPE_360) {
                        parseMeta(item);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the item as a JSON string element, matching the getString reads above, and rewrites
     * the whole record. A file with no record gets a one-element array. Every failure is only
     * logged, so the caller cannot tell whether the write happened.
     */
    public static void addJsonMeta(String filePath, LinkItem linkItem) {

        try {
            File file = new File(filePath);
            if (SemExtendedFormat.hasData(file, "metadata")) {
                String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                JSONArray mainJson = new JSONArray(metaStr);
                String linkStr = getJsonString(linkItem);
                mainJson.put(linkStr);
                SemExtendedFormat.addData(file, "metadata", mainJson.toString().getBytes(), DataType_IMAGE_UTC_DATA, 1);
            } else {
                JSONArray linkData = new JSONArray();
                String linkStr = getJsonString(linkItem);
                linkData.put(linkStr);
                SemExtendedFormat.addData(file, "metadata", linkData.toString().getBytes(), DataType_IMAGE_UTC_DATA, 1);
            }
        }  catch (Exception e) {
            Log.i(TAG, "Exception adding JSON..");
            e.printStackTrace();
        }

    }

    /**
     * Matches entries by extras[0], so the item's extras must be non-empty before the try is
     * reached. The scan runs from the end, so when several entries share the key, only the last
     * one is removed and written back.
     */
    public static void deleteJsonMeta(String filePath, LinkItem linkItem) {
        String targetKey = linkItem.getExtras()[0];
        try {
            File file = new File(filePath);
            if (SemExtendedFormat.hasData(file, "metadata")) {
                String metaStr = new String(SemExtendedFormat.getData(file, "metadata"));
                JSONArray mainJson = new JSONArray(metaStr);
                final int numLinks = mainJson.length();

                for (int i = numLinks - 1; i>= 0; i--){
                    LinkItem item = getLinkFromJson(mainJson.getString(i));
                    // Entries that fail to parse are skipped. An entry with empty extras throws
                    // here, and the catch below ends the search.
                    if (item != null && item.getExtras()[0].equals(targetKey)) {
                        mainJson.remove(i);
                        SemExtendedFormat.addData(file, "metadata", mainJson.toString().getBytes(), DataType_IMAGE_UTC_DATA, 1);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception adding JSON..");
            e.printStackTrace();
        }
    }

    /**
     * Writes the ints into a memory-mapped file of 4 * length bytes, so 100 ints give a 400-byte
     * file. The values are in the mapped buffer's default big-endian order. The returned handle is
     * the file number, or -1 on an IO failure. Handles come from the same counter as image files,
     * so they do not collide with image names until init resets it.
     */
    public static int writePreview(int [] previewArray) {
        RandomAccessFile rFile = null;
        FileChannel rChannel = null;
        int handle = getNext();
        String handleStr = LINK_DIRECTORY + "/" + handle;
        try {
            rFile = new RandomAccessFile(handleStr,"rw");
            rChannel = rFile.getChannel();
            ByteBuffer wrBuf = rChannel.map(FileChannel.MapMode.READ_WRITE, 0, 4L * previewArray.length);

            wrBuf.asIntBuffer().put(previewArray,0, previewArray.length);
        } catch (IOException e) {
            e.printStackTrace();
            handle = -1;
        } finally {
            try {
                if (rChannel != null) {
                    rChannel.close();
                }
                if (rFile!= null) {
                    rFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return handle;
    }

    public static int [] getPreviewIntArray(int handle) {
        int [] intArray = null;
        RandomAccessFile file = null;
        FileChannel rChannel = null;
        String f = LINK_DIRECTORY + "/" + handle;
        try {
            file = new RandomAccessFile(f,"r");
            rChannel = file.getChannel();
            // Maps the whole file and reads size / 4 ints in the same byte order used when
            // writing, so a handle round-trips its array. Leftover bytes beyond a multiple of four
            // are ignored. A missing file, including handle -1, yields null.
            ByteBuffer rBuff = rChannel.map(FileChannel.MapMode.READ_ONLY, 0, rChannel.size());

            IntBuffer intBuffer = rBuff.asIntBuffer();
            intArray = new int[intBuffer.remaining()];
            intBuffer.get(intArray);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rChannel != null) {
                    rChannel.close();
                }
                if (file!= null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return intArray;
    }

    /**
     * Copies the image to the next numbered file and sets the item's path only when the copy
     * succeeds. On failure the path is left as it was with nothing logged, but the number is still
     * used up.
     */
    public static void copyImage(LinkItem item, String addImagePath) {
        FileChannel in = null;
        FileChannel out = null;
        String toSavePath = LINK_DIRECTORY + "/" + getNext();
        try {
            in = new FileInputStream(new File(addImagePath)).getChannel();
            out = new FileOutputStream(toSavePath).getChannel();
            out.transferFrom(in, 0, in.size());
            item.setFilePath(toSavePath);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes an image extracted from a parent file; the file is closed even when the write fails.
     */
    private static void writeImage(String filePath, byte[] data) throws IOException {
        // Creates the file or truncates an existing one. The finally block closes the stream even
        // when the write throws.
        FileOutputStream fos = new FileOutputStream(new File(filePath));
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }


    /**
     * Deep-copies extras, geometry and the whole child tree, but shares the file path string.
     * Children point at their cloned parents, while the clone itself has no parent. For TYPE_360,
     * the rotation fields are rebuilt from extras by the constructor. Translation, scale and
     * decodedBmp are not carried over.
     */
    public static LinkItem clone(LinkItem item) {
        LinkItem cloned = null;
        if (item != null) {
            cloned = new LinkItem(item.getType(), item.getExtras() == null? null : Arrays.copyOf(item.getExtras(), item.getExtras().length), item.getGeometry() == null ? null: Arrays.copyOf(item.getGeometry(), item.getGeometry().length));
            cloned.setFilePath(item.getFilePath());
            final int count = item.getLinks() == null ? 0 : item.getLinks().size();
            for (int i = 0; i< count; i++){
                LinkItem child = clone(item.getLinks().get(i));
                cloned.addLink(child);
            }
        }
        return cloned;
    }

}
