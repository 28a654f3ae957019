/*
 * Plays frame-based animations from a SpriteData sheet drawn out of one image: draw picks the
 * animation, draws the current frame through drawFrame, then steps timing with advanceFrame, all
 * sharing the state array. Each guarded method returns early with a default when its static guard
 * field differs from the matching SplashCanvas.table entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {

    public int action = 0;
    public int x;
    public int y;
    public Image image;
    public SpriteData sheet;
    public byte animIndex;
    /**
     * Set while animIndex is still 0, so it starts at 0; setAnimation and playAnimation set it to
     * -1, which draw treats as nothing pending.
     */
    public byte pendingAnimIndex = animIndex;
    public boolean finished;
    /**
     * Slots: 0 frame index into spriteFrames, 1 animation being stepped, 2 position within it, 3
     * ticks spent at that position.
     */
    public int[] state = new int[4];
    
    public static int guard14 = 56703; public static int guard15 = 42288; public static int guard16 = 34011; public static int guard17 = 10300;

    public AnimatedSprite() {
    }

    public AnimatedSprite(Image image, SpriteData data) {
        this.image = image;
        sheet = data;
    }

    public AnimatedSprite(String imagePath, String dataPath) {
        try {
            // On failure image stays null but the sheet is still loaded.
            image = Image.createImage(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sheet = SpriteData.load(dataPath);
    }

    public final void setAnimation(int anim) {
        if(guard15 != SplashCanvas.table[15]) return;
        switchAnimation(anim, false);
        pendingAnimIndex = -1;
    }

    public final void playAnimation(int anim) {
        if(guard14 != SplashCanvas.table[14]) return;
        switchAnimation(anim, true);
        pendingAnimIndex = -1;
    }

    public final boolean switchAnimation(int anim, boolean allowSame) {
        if(guard16 != SplashCanvas.table[16]) return false;
        // The non-short-circuit or always resets when allowSame is true; state[1] then takes
        // animIndex as it was before anim is stored. Returns true, with finished set, when nothing
        // was reset.
        if (allowSame | (anim != state[1])) {
            finished = false;
            state[1] = animIndex;
            state[2] = 0;
            state[3] = 0;
            state[0] = getFrameIndex(state[1], state[2]);
            animIndex = toByte(anim);
            finished = false;
            return false;
        } else {
            finished = true;
            return true;
        }
    }

    public final int getFrameIndex(int anim, int position) {
        if(guard16 != SplashCanvas.table[16]) return 0;
        // Rows hold pairs of frame index and duration, so position 2 reads element 4; the mask
        // reads the byte as 0 to 255.
        return sheet.animations[anim][position << 1] & 0xff;
    }

    public final int getFrame() {
        if(guard15 != SplashCanvas.table[15]) return 0;
        return state[2];
    }

    public short[] getBodyBox() {
        if(guard16 != SplashCanvas.table[16]) return null;
        return sheet.bodyBoxes[getFrameIndex(animIndex, state[2])];
    }

    public short[] getAttackBox() {
        if(guard17 != SplashCanvas.table[17]) return null;
        return sheet.attackBoxes[getFrameIndex(animIndex, state[2])];
    }

    public final boolean advanceFrame() {
        if(guard17 != SplashCanvas.table[17]) return false;
        boolean done = false;
        state[3]++;
        // With a duration of 3, the third call moves to the next position; true is returned only
        // when the position wraps past the last frame.
        if (state[3] >= sheet.animations[state[1]][(state[2] << 1) + 1]) {
            state[2]++;

            if (state[2] > sheet.frameCounts[state[1]] - 1) {
                state[2] = 0;
                done = true;
            }
            state[0] = getFrameIndex(state[1], state[2]);
            state[3] = 0;
        }
        return done;
    }

    public final void draw(Graphics gfx, int camX) {
        if(guard16 != SplashCanvas.table[16]) return;
        // A pending animation is taken only when set, different from the current one and the
        // previous pass finished.
        int index = (pendingAnimIndex != animIndex & pendingAnimIndex != -1) & finished ? pendingAnimIndex : animIndex;
        if (index != animIndex) {
            animIndex = pendingAnimIndex;
        }
        finished = switchAnimation(index, false);
        drawFrame(this, gfx, x - camX, y, state[0]);
        finished = advanceFrame();

    }

    public static void drawFrame(AnimatedSprite a, Graphics g, int x, int y, int index) {
        if(guard15 != SplashCanvas.table[15]) return;
        byte[] frame = a.sheet.spriteFrames[index];
        int flipX, rot, transform, flipY, regIndex, sx, sy, sw, sh, dx, dy;
        // Each part uses four bytes: region number, transform code, signed x and y offsets;
        // regions holds source x, y, width and height per region.
        for (int i = 0; i < a.sheet.spriteFrames[index].length; i += 4) {

            // Region access
            regIndex = (frame[i] & 0xff) << 2;
            rot = frame[i + 1] & 0xff;
            sx = a.sheet.regions[regIndex];
            sy = a.sheet.regions[regIndex + 1];
            sw = a.sheet.regions[regIndex + 2];
            sh = a.sheet.regions[regIndex + 3];

            // Flips
            flipX = (rot & 1) == 0 ? 1 : 0;
            flipX ^= 1;
            flipY = (rot & 2) == 0 ? 1 : 0;
            flipY ^= 1;
            dx = x + frame[i + 2];
            dy = y + frame[i + 3];
            dx -= flipX != 0 ? sw : 0;
            dy -= flipY != 0 ? sh : 0;
            transform = rot == 0 ? Sprite.TRANS_NONE : (rot == 1 ? Sprite.TRANS_MIRROR : (rot == 2 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180));
            g.drawRegion(a.image, sx, sy, sw, sh, transform, dx, dy, 0);
        }
    }

    public static byte toByte(int k) {
        if(guard16 != SplashCanvas.table[16]) return 0;
        // Keeps the low eight bits, so 300 becomes 44.
        return (byte) k;
    }
}
