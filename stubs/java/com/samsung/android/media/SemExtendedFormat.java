/*
 * Stand-in for the device platform's extended image format API (com.samsung.android.media.SemExtendedFormat),
 * which is not available off the device. It keeps named data blocks in the image file itself.
 */
package com.samsung.android.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named data blocks are kept in a trailer appended after the image data:
 * image bytes, then each block as (UTF key, int data type, int length, bytes), then an int with
 * the trailer's total length and the 8-byte magic "SEFTRAIL". Image decoders stop at the JPEG
 * end marker, so the image stays readable. Each change rewrites the trailer; everything before it
 * is left as it is, and a file without a trailer simply has no blocks. The option argument of
 * addData is accepted and not used.
 */
public class SemExtendedFormat {

    private static final byte[] MAGIC = "SEFTRAIL".getBytes(StandardCharsets.US_ASCII);
    private static final int FOOTER_SIZE = 4 + MAGIC.length;

    private static class Block {
        final int type;
        final byte[] data;

        Block(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public static boolean hasData(File file, String key) throws IOException {
        return readBlocks(file).containsKey(key);
    }

    /**
     * Returns null when the file holds no block with this key.
     */
    public static byte[] getData(File file, String key) throws IOException {
        Block block = readBlocks(file).get(key);
        return block == null ? null : block.data;
    }

    /**
     * Stores the bytes under the key, replacing a block of the same key. Returns the stored size.
     */
    public static int addData(File file, String key, byte[] data, int dataType, int option) throws IOException {
        Map<String, Block> blocks = readBlocks(file);
        blocks.put(key, new Block(dataType, data.clone()));
        writeBlocks(file, blocks);
        return data.length;
    }

    /**
     * Stores the whole content of src, its own trailer included, under the key.
     */
    public static int addData(File file, String key, File src, int dataType, int option) throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
            data = read(in, 0, in.length());
        }
        return addData(file, key, data, dataType, option);
    }

    /**
     * Returns false when there was no block with this key.
     */
    public static boolean deleteData(File file, String key) throws IOException {
        Map<String, Block> blocks = readBlocks(file);
        if (blocks.remove(key) == null) {
            return false;
        }
        writeBlocks(file, blocks);
        return true;
    }

    /**
     * Copies every block of src into dst, replacing blocks of the same key there. Returns the
     * number of blocks copied.
     */
    public static int copyAllData(File src, File dst) throws IOException {
        Map<String, Block> from = readBlocks(src);
        if (!from.isEmpty()) {
            Map<String, Block> to = readBlocks(dst);
            to.putAll(from);
            writeBlocks(dst, to);
        }
        return from.size();
    }

    /**
     * Returns where the trailer starts, or the file length when there is none.
     */
    private static long trailerStart(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < FOOTER_SIZE) {
            return length;
        }
        byte[] footer = read(raf, length - FOOTER_SIZE, length);
        if (!Arrays.equals(Arrays.copyOfRange(footer, 4, FOOTER_SIZE), MAGIC)) {
            return length;
        }
        long size = new DataInputStream(new ByteArrayInputStream(footer)).readInt();
        if (size < FOOTER_SIZE || size > length) {
            throw new IOException("Broken extended data trailer");
        }
        return length - size;
    }

    private static Map<String, Block> readBlocks(File file) throws IOException {
        Map<String, Block> blocks = new LinkedHashMap<String, Block>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long start = trailerStart(raf);
            if (start == raf.length()) {
                return blocks;
            }
            byte[] trailer = read(raf, start, raf.length() - FOOTER_SIZE);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(trailer));
            while (in.available() > 0) {
                String key = in.readUTF();
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                blocks.put(key, new Block(type, data));
            }
        }
        return blocks;
    }

    private static void writeBlocks(File file, Map<String, Block> blocks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<String, Block> entry : blocks.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().type);
            out.writeInt(entry.getValue().data.length);
            out.write(entry.getValue().data);
        }
        if (!blocks.isEmpty()) {
            out.writeInt(bytes.size() + FOOTER_SIZE);
            out.write(MAGIC);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long start = trailerStart(raf);
            raf.seek(start);
            raf.write(bytes.toByteArray());
            raf.setLength(start + bytes.size());
        }
    }

    private static byte[] read(RandomAccessFile raf, long from, long to) throws IOException {
        byte[] data = new byte[(int) (to - from)];
        raf.seek(from);
        raf.readFully(data);
        return data;
    }
}
