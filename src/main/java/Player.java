/*
 * Turns the key bits set by its caller into movement, jumps and shots for the player, once per
 * frame. update reads the keys, fires into the shared bullet vector and layer manager, and moves
 * against the collision map with gravity. It then picks an animation and ticks it. Lives and ammo
 * are public and change through addLife, addAmmo and loseLife. Reaching zero lives starts a
 * two-tick death animation, after which finished turns true. init must run before update, since it
 * creates the sprite.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

// The player class implementation
public final class Player {
	public Sprite sprite;
    /**
     * Starts at 6; addAmmo caps it at 24.
     */
    public int ammo = 6;
    /**
     * Starts at 6; loseLife removes one at a time, and addLife sets no upper limit.
     */
    public int lives = 6;
    /**
     * Set by updateAnim once the death counter has run out; nothing in this class clears it.
     */
    public boolean finished = false;
    // the key states set by the game screen
    public int keyStates=0;
    
    private Animation currentAnim, shootAnim, walkAnim, fallAnim, deathAnim, idleAnim;
    private TiledLayer map;
    private LayerManager layers;
    private Sprite revolver; // the same from Game Screen initialised
    private Vector bullets;
    private Image bulletImage;
    // deathFrames counts the frames left of the death animation
    private int velocityX = 0, velocityY = 0, deathFrames = 0, shootCooldown, x=0,y=0;
    /**
     * jumpHeld and fireHeld keep the last frame's key state, so jumps and shots trigger only on a
     * fresh press; jumping blocks a new jump until landing.
     */
    private boolean dying = false, facingLeft = false, jumping = false, fireHeld = false, jumpHeld = false;

    public Player() {
    	createAnims();
    }
    
    public final void init(LayerManager layers, TiledLayer map, Vector bullets, Sprite revolver) throws IOException {
        this.layers = layers;
        this.map = map;
        this.bullets = bullets;
        this.revolver = revolver;
        Image spriteImage = Image.createImage("/player.png");
        bulletImage = Image.createImage("/bullet.png");
        sprite = new Sprite(spriteImage, 24, 32);
        sprite.defineReferencePixel(12, 16);
        sprite.defineCollisionRectangle(3, 1, 18, 30);
        dying = false;
    }
    
    public final boolean update(int timeElapsed) {
        // When left and right are both held, left wins.
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            velocityX = -100;
            facingLeft = true;
            sprite.setTransform(Sprite.TRANS_MIRROR);
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) { // right
            velocityX = 100;
            facingLeft = false;
            sprite.setTransform(Sprite.TRANS_NONE);
        } else {
            velocityX = 0;
        }
        // just press it, a separate event
        boolean jumpKey = (keyStates & GameCanvas.UP_PRESSED) != 0;
        if (!jumping && jumpKey && !jumpHeld) {
            // With 300 px/s² of gravity, a jump rises for about half a second.
            velocityY = -150;
            jumping = true;
        }
        jumpHeld = jumpKey;
        
        boolean fireKey = (keyStates & GameCanvas.FIRE_PRESSED) != 0;
        
        // Example: a fresh press with 6 rounds fires and leaves 5. It then blocks firing for 250
        // ms, and the player cannot walk during that time.
        if (ammo > 0 && shootCooldown == 0 && fireKey && !fireHeld) {
            Bullet bullet;
            // new bullet for each fire event
            if (facingLeft) {
            	bullet = new Bullet(bulletImage, sprite.getRefPixelX(), sprite.getRefPixelY() - 5, true);
            } else {
            	bullet = new Bullet(bulletImage, sprite.getRefPixelX(), sprite.getRefPixelY() - 5, false);
            }
            bullets.addElement(bullet);
            
            layers.insert(bullet.sprite, 0);
            
            velocityX = 0;
            shootCooldown = 250; // delay before the next shot
            ammo--;
        } else if (shootCooldown > 0) { // post firing short delay
            velocityX = 0;
            shootCooldown -= timeElapsed;
            if (shootCooldown < 0) {
            	shootCooldown = 0;
            }
        }
        
        fireHeld = fireKey;
        // show the remaining rounds on the revolver
        if (ammo == 0) {
        	revolver.setFrame(6);
        } else {
        	revolver.setFrame(ammo % 6);
        }
        // move horizontally, undo the step on collision
        int oldX = x;
        // At 40 ms, 100 px/s is a 4 pixel step; any overlap with the map undoes the whole step.
        x += (velocityX * timeElapsed) / 1000;
        sprite.setPosition(x, y);
        
        if (sprite.collidesWith(map, false)) {
            x = oldX;
            sprite.setPosition(x, y);
        }
        
        int oldY = y;
        y += (velocityY * timeElapsed) / 1000;
        // Gravity is added after the step, so the checks below see this frame's acceleration too.
        velocityY += (300 * timeElapsed) / 1000; // gravity
        sprite.setPosition(x, y); 
        // push the player back out of the map
        if (sprite.collidesWith(map, false)) {
            // Moves one pixel at a time against the direction of travel until clear, so the sprite
            // ends up touching the surface.
            while (sprite.collidesWith(map, false)) {
                if (velocityY > 0) { // down going
                	y--;
                } else { // up going
                	y++;
                }
                sprite.setPosition(x, y);
            }
            // A jump from flat ground lands at about +150 px/s, which does not cost a life; a fall
            // from rest needs about 0.8 s to pass 240.
            if (velocityY > 240) { // a hard landing costs a life
            	loseLife();
            }
            // landed, unless it was the ceiling that was hit
            if (velocityY > 0) {
            	jumping = false;
            }
            sprite.setPosition(x, y);
            velocityY = 0;
        } else if (y - oldY > 0) {
            jumping = true;
        }
        // pick the animation for the current state
        if (dying) {
        	playAnim(deathAnim);
        } else if (shootCooldown > 0) {
        	playAnim(shootAnim);
        } else if (jumping) {
        	playAnim(fallAnim);
        } else if (velocityX != 0) {
        	playAnim(walkAnim);
        } else {
        	playAnim(idleAnim); 
        }
        updateAnim(timeElapsed);
        return true;
    }
    // sets the start position on the level
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void addLife(int count) { 
    	lives = lives + count;
    }
    // adds six rounds, up to 24
    public final void addAmmo() {
        // Example: 20 + 6 = 26 is cut to 24.
        ammo = ammo + 6; 
        if (ammo > 24) {
        	ammo = 24;
        }
    }
    
    public final void loseLife() {
    	lives = lives - 1;
        // Lives can go below zero; die only sets the flag, and update switches the animation.
        if (lives <= 0) {
        	die();
        }
    }
    
    private void die() {
        dying = true;
    }
    
    private void createAnims() {
        int[] idle = {0};
        int[] shoot = {1};
        int[] fall = {8};
        int[] walk = {2, 3, 4, 5, 6, 7};
        int[] die = {9, 10};

        deathFrames = 2;
        
        shootAnim = new Animation(shoot, 100);
        idleAnim = new Animation(idle, 100);
        fallAnim = new Animation(fall, 100);
        walkAnim = new Animation(walk, 100);
        deathAnim = new Animation(die, 150);
    }
    
    private void updateAnim(int timeElapsed) {
        if (sprite == null || currentAnim == null) {
            return;
        }
        
        // Death trace: the first tick shows the second death frame and lowers deathFrames to 1;
        // the next tick sets finished and lowers it to 0. Outside dying the counter stays 2, so
        // frames keep stepping.
        if (currentAnim.advance(timeElapsed)) {
            if (deathFrames > 1) {
            	sprite.nextFrame();
            } else {
                finished = true;
            }
            // count down the death frames
            if (dying) {
                deathFrames--;
            }
        }
    }
    
    private void playAnim(Animation anim) {
        if (anim == null) {
            return;
        }
        
        // Keeps the running animation's timer; resetting it on every call would stop it from ever
        // reaching its duration.
        if (anim == currentAnim) {
            return;
        }
        
        currentAnim = anim;
        currentAnim.reset();
        
        if (sprite != null) {
        	sprite.setFrameSequence(currentAnim.frames);
        }
    }
}
