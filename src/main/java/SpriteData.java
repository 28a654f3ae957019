import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Decodes a packed binary sprite resource.
 */
public final class SpriteData {

    /**
     * Image regions: 4 values (x, y, width, height) per region.
     */
    public short[] regions;

    /**
     * Per-frame body boxes: 4 signed values each.
     */
    public short[][] bodyBoxes;

    /**
     * Per-frame attack boxes: 4 signed values each.
     */
    public short[][] attackBoxes;

    /**
     * Per-frame parts: 4 bytes per part (region, transform, x and y offsets).
     */
    public byte[][] spriteFrames;

    /**
     * Per-animation frame counts.
     */
    public byte[] frameCounts;

    /**
     * Per-animation frames: 2 bytes each, the frame index and its duration in ticks.
     */
    public byte[][] animations;

    private static SpriteData parseResource(String resourcePath) {
        try {
            SpriteData data = new SpriteData();
            // A relative path would resolve against String's package, so paths must be absolute
            // (leading "/"). A missing resource fails at the first read and yields null.
            InputStream is = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);

            // Image regions
            int regionCount = dis.readUnsignedShort();
            data.regions = new short[regionCount * 4];
            for (int i = 0; i < regionCount; i++) {
                // Each region value is 0 to 255.
                data.regions[i * 4] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 1] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 2] = (short) (dis.readUnsignedByte() & 0xFF);
                data.regions[i * 4 + 3] = (short) (dis.readUnsignedByte() & 0xFF);
            }

            // Frames: body box, attack box and parts
            int frameCount = dis.readUnsignedShort();
            data.spriteFrames = new byte[frameCount][];
            data.bodyBoxes = new short[frameCount][];
            data.attackBoxes = new short[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                data.bodyBoxes[i] = new short[4];
                // Box values are signed, -128 to 127.
                data.bodyBoxes[i][0] = dis.readByte();
                data.bodyBoxes[i][1] = dis.readByte();
                data.bodyBoxes[i][2] = dis.readByte();
                data.bodyBoxes[i][3] = dis.readByte();

                data.attackBoxes[i] = new short[4];
                data.attackBoxes[i][0] = dis.readByte();
                data.attackBoxes[i][1] = dis.readByte();
                data.attackBoxes[i][2] = dis.readByte();
                data.attackBoxes[i][3] = dis.readByte();

                int partCount = dis.readUnsignedByte();
                // Holds up to 255 parts at 4 bytes each; 3 parts take 12 bytes.
                data.spriteFrames[i] = new byte[partCount * 4];
                dis.readFully(data.spriteFrames[i], 0, partCount * 4);
            }

            // Animations
            int animCount = dis.readUnsignedShort();
            data.frameCounts = new byte[animCount];
            data.animations = new byte[animCount][];

            for (int i = 0; i < animCount; i++) {
                int pairCount = dis.readUnsignedByte();
                // Counts above 127 are stored negative (200 becomes -56), so readers must mask
                // with 0xFF.
                data.frameCounts[i] = (byte) pairCount;
                data.animations[i] = new byte[pairCount * 2];
                dis.readFully(data.animations[i], 0, pairCount * 2);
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
