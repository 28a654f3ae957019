/*
 * Actor is an AnimatedSprite that carries game stats chosen by type, moves inside fixed screen
 * bounds, and keeps an optional overlay sprite matched to its own animation and position. Every
 * method except the constructors and hitTest first compares a static tag with a SplashCanvas.table
 * entry, and returns nothing, null or false when they differ. setType fills in the stats and, for
 * some types, creates the overlay. setAction then drives both sprites from action plus facing.
 * paint draws the sprite first and the overlay after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite entity with type-based stats and an optional overlay sprite.
 */
public final class Actor extends AnimatedSprite {

    /**
     * Pixels moved per moveByDirection call.
     */
    public int speed;
    /**
     * Only setType's cases 5 to 13 assign this.
     */
    public int fireRange;
    public int health;
    public int maxHealth;
    public int power;
    public int maxPower;
    public int attack;
    public int defense;
    public int lives;
    public int facing;   // base animation frame offset
    public int shotTimer;
    public int cooldown;
    public int type;
    public int id;
    public int direction;
    public boolean visible = true;
    /**
     * setType creates this for types 5 to 13. While it is null, setAction and paint skip it.
     */
    public AnimatedSprite overlay;

    // --- Integrity guard tags (checked against SplashCanvas.table) ---
    public static int integrityTagEighteen = 59522;
    /**
     * integrityTagEighteen guards setType, getBodyBox, getAttackBox and isOutOfRange.
     * integrityTagNineteen guards moveByDirection, setAction and paint.
     */
    public static int integrityTagNineteen = 33022;

    public Actor() {
    }

    public Actor(Image image, SpriteData data) {
        super(image, data);
    }

    public Actor(String imagePath, String dataPath) {
        super(imagePath, dataPath);
    }

    /**
     * Initializes stats based on type.
     */
    public final void setType(int type) {
        // On a mismatch this returns before touching position or type, so the actor keeps all its
        // old values.
        if (integrityTagEighteen != SplashCanvas.table[18]) return;
        // The position resets for every type. A type with no case, such as 3, only gets x and y
        // zeroed and its type stored, and every other stat stays as it was.
        y = 0;
        x = 0;
        this.type = type;

        switch (type) {
            case 0:
                // Type 0 depends on the chosen character: speed 5 and attack 10, or speed 3 and
                // attack 15. It sets power and maxPower but leaves fireRange and overlay unchanged.
                if (GameCanvas.selectedCharacter == 0) {
                    speed = 5;
                    health = 100;
                    maxHealth = 100;
                    power = 100;
                    maxPower = 100;
                    attack = 10;
                    defense = 5;
                    lives = 2;
                } else {
                    speed = 3;
                    health = 100;
                    maxHealth = 100;
                    power = 100;
                    maxPower = 100;
                    attack = 15;
                    defense = 5;
                    lives = 2;
                }
                break;

            // Types 5 to 13 never set power or maxPower. Each call replaces any earlier overlay
            // with a new sprite built from the shared hemo image and data.
            case 5:
                speed = 2;
                fireRange = 60;
                health = 60;
                maxHealth = 60;
                attack = 10;
                defense = 0;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 6:
                speed = 2;
                fireRange = 30;
                health = 30;
                maxHealth = 30;
                attack = 15;
                defense = 0;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 7:
                speed = 5;
                fireRange = 50;
                health = 30;
                maxHealth = 30;
                attack = 15;
                defense = 0;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 8:
                speed = 3;
                fireRange = 50;
                health = 50;
                maxHealth = 50;
                attack = 15;
                defense = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            // Types 9, 10 and 11 differ only in fireRange: 65, 70 and 80.
            case 9:
                speed = 3;
                fireRange = 65;
                health = 100;
                maxHealth = 100;
                attack = 20;
                defense = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 10:
                speed = 3;
                fireRange = 70;
                health = 100;
                maxHealth = 100;
                attack = 20;
                defense = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 11:
                speed = 3;
                fireRange = 80;
                health = 100;
                maxHealth = 100;
                attack = 20;
                defense = 5;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            // Type 12 trades speed (2 rather than 3) and fireRange (80 rather than 85) against
            // type 13, with equal health and defense.
            case 12:
                speed = 2;
                fireRange = 80;
                health = 150;
                maxHealth = 150;
                attack = 20;
                defense = 7;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;

            case 13:
                speed = 3;
                fireRange = 85;
                health = 150;
                maxHealth = 150;
                attack = 20;
                defense = 7;
                overlay = new AnimatedSprite(GameCanvas.hemoImage, GameCanvas.hemoData);
                break;
        }
    }

    /**
     * Moves by the current speed in the given direction, clamped to fixed bounds.
     */
    public final void moveByDirection(int direction) {
        if (integrityTagNineteen != SplashCanvas.table[19]) return;
        // Directions 1 to 4 are down, left, up and right; other values do not move. The position
        // is kept within x 15 to screenWidth-15 and y 122 to 208. For example, y 205 with speed
        // 5 clamps to 208.
        switch (direction) {
            case 2: // left
                // Left has no return after clamping. x 17 with speed 5 gives 12, which is raised
                // to 15.
                x -= speed;
                if (x < 15) {
                    x = 15;
                }
                break;

            case 1: // down
                y += speed;
                if (y > 208) {
                    y = 208;
                    // Returning here has the same effect as break, because no code follows the
                    // switch.
                    return;
                }
                break;

            case 4: // right
                x += speed;
                // The right bound reads screenWidth on each move. With a width of 240, x stops at
                // 225.
                if (x > GameCanvas.screenWidth - 15) {
                    x = GameCanvas.screenWidth - 15;
                    return;
                }
                break;

            case 3: // up
                y -= speed;
                if (y < 122) {
                    y = 122;
                    return;
                }
                break;
        }
    }

    /**
     * Sets the action, plays its animation and syncs the overlay animation.
     */
    public final void setAction(byte newAction) {
        if (integrityTagNineteen != SplashCanvas.table[19]) return;
        action = newAction;
        // facing chooses a block of animations and action an entry inside it. For example, facing
        // 4 and action 2 play animation 6.
        setAnimation(action + facing);
        if (overlay != null) {
            // The overlay gets the same index, so its animation list has to line up with the
            // actor's.
            overlay.setAnimation(action + facing);
        }
    }

    /**
     * Renders this sprite and its overlay sprite.
     */
    public final void paint(Graphics g) {
        if (integrityTagNineteen != SplashCanvas.table[19]) return;
        // A hidden actor draws neither itself nor its overlay.
        if (!visible) return;
        super.draw(g, 0);
        if (overlay != null) {
            // The overlay's position is copied on every paint so it follows the actor's moves,
            // sitting one pixel lower.
            overlay.x = x;
            overlay.y = y + 1;
            overlay.draw(g, 0);
        }
    }

    public final short[] getBodyBox() {
        // On a tag mismatch callers get null instead of a box.
        if (integrityTagEighteen != SplashCanvas.table[18]) return null;
        return super.getBodyBox();
    }

    public final short[] getAttackBox() {
        if (integrityTagEighteen != SplashCanvas.table[18]) return null;
        return super.getAttackBox();
    }

    /**
     * Returns false only when the point equals this sprite's position.
     */
    public final boolean isOutOfRange(int x, int y) {
        if (integrityTagEighteen != SplashCanvas.table[18]) return false;
        // The four comparisons reduce to x == this.x and y == this.y. Against position (10,20),
        // the point (10,20) gives false and (11,20) gives true. On a tag mismatch the method
        // returns false.
        if (x >= this.x && y >= this.y && x <= this.x && y <= this.y) {
            return false;
        }
        return true;
    }

    public final boolean hitTest(int x, int y) {
        // True only for an exact position match. Because isOutOfRange returns false on a tag
        // mismatch, this then returns true.
        return !isOutOfRange(x, y);
    }

}
