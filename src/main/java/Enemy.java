import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite entity with type-based stats and an optional overlay sprite.
 */
public final class Enemy extends AnimatedSprite {

    public int speed;
    public int fireRange;
    public int hitPoints;
    public int armor;
    public int range;
    public int reload;
    public int damage;
    public int rewardGold;
    public int sizeClass;
    public int frameOffset;   // base animation frame offset
    public int shotTimer;
    public int cooldown;
    public int type;
    public boolean visible = true;
    public AnimatedSprite overlay;

    // --- Integrity guard tags (for AntiTamper verification) ---
    public static int integrityTagEighteen = 59522;
    public static int integrityTagNineteen = 33022;

    public Enemy() {
    }

    public Enemy(Image image, SpriteData data) {
        super(image, data);
    }

    public Enemy(String imagePath, String dataPath) {
        super(imagePath, dataPath);
    }

    /**
     * Initializes stats based on type.
     */
    public final void setType(int type) {
        // Resets the position on every call. Fields a type does not set keep their values from any
        // previous type.
        if (integrityTagEighteen != AntiTamper.CTX[18]) return;
        posY = 0;
        posX = 0;
        this.type = type;

        switch (type) {
            case 0:
                // Type 0 depends on the chosen character: speed 5 and damage 10, or speed 3 and
                // damage 15. It sets range and reload but leaves fireRange and overlay unchanged.
                if (GameCanvas.characterIndex == 0) {
                    speed = 5;
                    hitPoints = 100;
                    armor = 100;
                    range = 100;
                    reload = 100;
                    damage = 10;
                    rewardGold = 5;
                    sizeClass = 2;
                } else {
                    speed = 3;
                    hitPoints = 100;
                    armor = 100;
                    range = 100;
                    reload = 100;
                    damage = 15;
                    rewardGold = 5;
                    sizeClass = 2;
                }
                break;

            case 5:
                speed = 2;
                fireRange = 60;
                hitPoints = 60;
                armor = 60;
                damage = 10;
                rewardGold = 0;
                // Each call allocates a new overlay sharing hemoImage and hemoData.
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 6:
                speed = 2;
                fireRange = 30;
                hitPoints = 30;
                armor = 30;
                damage = 15;
                rewardGold = 0;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 7:
                speed = 5;
                fireRange = 50;
                hitPoints = 30;
                armor = 30;
                damage = 15;
                rewardGold = 0;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 8:
                speed = 3;
                fireRange = 50;
                hitPoints = 50;
                armor = 50;
                damage = 15;
                rewardGold = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 9:
                speed = 3;
                fireRange = 65;
                hitPoints = 100;
                armor = 100;
                damage = 20;
                rewardGold = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 10:
                speed = 3;
                fireRange = 70;
                hitPoints = 100;
                armor = 100;
                damage = 20;
                rewardGold = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 11:
                speed = 3;
                fireRange = 80;
                hitPoints = 100;
                armor = 100;
                damage = 20;
                rewardGold = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 12:
                speed = 2;
                fireRange = 80;
                hitPoints = 150;
                armor = 150;
                damage = 20;
                rewardGold = 7;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 13:
                speed = 3;
                fireRange = 85;
                hitPoints = 150;
                armor = 150;
                damage = 20;
                rewardGold = 7;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;
        }
    }

    /**
     * Moves by the current speed in the given direction, clamped to fixed bounds.
     */
    public final void moveByDirection(int direction) {
        if (integrityTagNineteen != AntiTamper.CTX[19]) return;
        // Directions 1 to 4 are down, left, up and right; other values do not move. The position
        // is kept within x 15 to screenWidth-15 and y 122 to 208. For example, posY 205 with speed
        // 5 clamps to 208.
        switch (direction) {
            case 2: // left
                posX -= speed;
                if (posX < 15) {
                    posX = 15;
                }
                break;

            case 1: // down
                posY += speed;
                if (posY > 208) {
                    posY = 208;
                    return;
                }
                break;

            case 4: // right
                posX += speed;
                if (posX > GameCanvas.screenWidth - 15) {
                    posX = GameCanvas.screenWidth - 15;
                    return;
                }
                break;

            case 3: // up
                posY -= speed;
                if (posY < 122) {
                    posY = 122;
                    return;
                }
                break;
        }
    }

    /**
     * Sets animation frame and syncs the overlay animation.
     */
    public final void setFrame(byte frameIndex) {
        if (integrityTagNineteen != AntiTamper.CTX[19]) return;
        frame = frameIndex;
        // The overlay uses the same animation index so it stays in step with the body.
        setAnimation(frame + frameOffset);
        if (overlay != null) {
            overlay.setAnimation(frame + frameOffset);
        }
    }

    /**
     * Renders this sprite and its overlay sprite.
     */
    public final void render(Graphics g) {
        if (integrityTagNineteen != AntiTamper.CTX[19]) return;
        if (!visible) return;
        super.draw(g, 0);
        if (overlay != null) {
            overlay.posX = posX;
            // The overlay follows the body each draw, placed 1 px lower.
            overlay.posY = posY + 1;
            overlay.draw(g, 0);
        }
    }

    public final short[] getBoxesA() {
        // Returns null when the guard fails, so callers must handle null.
        if (integrityTagEighteen != AntiTamper.CTX[18]) return null;
        return super.getBoxesA();
    }

    public final short[] getBoxesB() {
        if (integrityTagEighteen != AntiTamper.CTX[18]) return null;
        return super.getBoxesB();
    }

    /**
     * Returns false only when the point equals this sprite's position.
     */
    public final boolean isOutOfRange(int x, int y) {
        if (integrityTagEighteen != AntiTamper.CTX[18]) return false;
        if (x >= posX && y >= posY && x <= posX && y <= posY) {
            return false;
        }
        return true;
    }

}
