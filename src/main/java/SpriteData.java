import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Decodes a packed binary sprite resource.
 */
public final class SpriteData {

    /**
     * Tile source regions: 4 values per tile.
     */
    public short[] regions;

    /**
     * Per-animation boxes: 4 signed values each.
     */
    public short[][] boxes;

    /**
     * Per-animation offset values: 4 signed values each.
     */
    public short[][] offsets;

    /**
     * Per-animation frame data: 4 bytes per frame.
     */
    public byte[][] spriteFrames;

    /**
     * Per-tile pair counts.
     */
    public byte[] tileCounts;

    /**
     * Per-tile data: 2 bytes per pair.
     */
    public byte[][] tileData;

    private static SpriteData parseResource(String resourcePath) {
        try {
            SpriteData data = new SpriteData();
            // A relative path would resolve against String's package, so paths must be absolute
            // (leading "/"). A missing resource fails at the first read and yields null.
            InputStream is = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);

            // Tile regions
            int regionCount = dis.readUnsignedShort();
            data.regions = new short[regionCount * 4];
            for (int i = 0; i < regionCount; i++) {
                // Each region value is 0 to 255.
                data.regions[i * 4] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 1] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 2] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 3] = (short) (dis.readUnsignedByte() & 0xFF);
            }

            // Animation frames, boxes, and offsets
            int animCount = dis.readUnsignedShort();
            data.spriteFrames = new byte[animCount][];
            data.boxes = new short[animCount][];
            data.offsets = new short[animCount][];

            for (int i = 0; i < animCount; i++) {
                data.boxes[i] = new short[4];
                // Box and offset values are signed, -128 to 127.
                data.boxes[i][0] = dis.readByte();
                data.boxes[i][1] = dis.readByte();
                data.boxes[i][2] = dis.readByte();
                data.boxes[i][3] = dis.readByte();

                data.offsets[i] = new short[4];
                data.offsets[i][0] = dis.readByte();
                data.offsets[i][1] = dis.readByte();
                data.offsets[i][2] = dis.readByte();
                data.offsets[i][3] = dis.readByte();

                int frameCount = dis.readUnsignedByte();
                // Holds up to 255 frames at 4 bytes each; 3 frames take 12 bytes.
                data.spriteFrames[i] = new byte[frameCount * 4];
                dis.readFully(data.spriteFrames[i], 0, frameCount * 4);
            }

            // Tile data
            int tileCount = dis.readUnsignedShort();
            data.tileCounts = new byte[tileCount];
            data.tileData = new byte[tileCount][];

            for (int i = 0; i < tileCount; i++) {
                int pairCount = dis.readUnsignedByte();
                // Counts above 127 are stored negative (200 becomes -56), so readers must mask
                // with 0xFF.
                data.tileCounts[i] = (byte) pairCount;
                data.tileData[i] = new byte[pairCount * 2];
                dis.readFully(data.tileData[i], 0, pairCount * 2);
            }

            dis.close();
            System.gc();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static SpriteData load(String resourcePath) {
        try {
            // Returns null on failure; callers must check.
            return parseResource(resourcePath);
        } catch (Exception e) {
            return null;
        }
    }
}
