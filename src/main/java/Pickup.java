/*
 * Holds a pickup's type code and a sprite placed at the given position; the empty constructor
 * leaves the sprite null.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Pickup {
    public int type; // 0 ammo, 1 health
    public Sprite sprite;
    
    public Pickup() {
    }
    
    public Pickup(Image image, int x, int y, int type) {
    	this.type = type;
        sprite = new Sprite(image);
        this.sprite.setPosition(x, y);
    }
}
