/*
 * Moves a bullet sprite in a straight line at 200 pixels per second, leftwards when reverse is
 * set; a 16 ms update moves it 200 * 16 / 1000 = 3 pixels.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Bullet {
    public Sprite sprite; // the bullet
    private int velocityX, velocityY, x, y; // for moving it
    
    public Bullet() {
    	velocityX = 200;
        velocityY = 0;
    }
    
    public Bullet(Image image, int x, int y, boolean reverse) {
        this.velocityX = 200; // default
        this.velocityY = 0;
        if (reverse) {
            velocityX = -velocityX;
        }
        this.x = x;
        this.y = y;
        this.sprite = new Sprite(image);
        sprite.setPosition(x, y);
    }
    
    public final void update(int timeElapsed) {
        x += (velocityX * timeElapsed) / 1000;
        y += (velocityY * timeElapsed) / 1000;
        sprite.setPosition(x, y);
    }
}
