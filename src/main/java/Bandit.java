/*
 * Drives one map enemy through a per-frame state machine: update runs the routine for the current
 * state and then ticks the active animation. While patrolling, the bandit walks and falls against
 * the collision map. It flips direction every second or when it hits a wall, and keeps a sight box
 * just ahead of itself. Once the box touches the player while the bandit is on the ground, it
 * fires a bullet each second into the shared bullet vector and layer manager. kill switches to the
 * dying state, and isDead turns true after two death animation ticks; init must run before update.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class Bandit {
    public Sprite sprite;
    private Sprite sightBox;
    
    private int state=0; // 0 patrol, 1 aim and fire, 2 idle, 3 dying
    private Player player;
    /**
     * Bullets fired here are only appended; moving and removing them is left to whoever owns the
     * vector.
     */
    private Vector bullets;
    private Image bulletImage;
    /**
     * Built by createAnims in the constructor; currentAnim is whichever one playAnim last switched
     * to, and it stays null until the first state routine runs.
     */
    private Animation currentAnim, aimAnim, walkAnim, deathAnim, idleAnim; 
    private LayerManager layers;
    private TiledLayer map;
    
    /**
     * deathFrames counts death ticks: set to 2 and lowered only in state 3.
     */
    private int  deathFrames = 0, fireCooldown, turnTimer, y = 0, x = 0, speedX = 50, speedY = 100;
    private boolean falling = false; // true when the last vertical step hit nothing
    
    
    public Bandit() {
    	createAnims();
    }
    
    /**
     * Throws IOException if any of the three images cannot be loaded; both sprites start with
     * their top-left corner at the given position.
     */
    public final void init(LayerManager layers, TiledLayer map, int x, int y, Player player, Vector bullets) throws IOException {
        this.layers = layers;
        this.bullets = bullets;
        this.map = map;
        Image spriteImage = Image.createImage("/bandit.png");
        sprite = new Sprite(spriteImage, 24, 32);
        
        Image sightImage = Image.createImage("/line_test.png");
        sightBox = new Sprite(sightImage);
        sightBox.defineReferencePixel(0, 0);
        // The box is 96 by 30 pixels from its top-left corner, so where patrol places it is
        // exactly the field of view.
        sightBox.defineCollisionRectangle(0, 0, 96, 30);
        
        bulletImage = Image.createImage("/bullet.png");
        this.x = x;
        this.y = y;
        sprite.setPosition(x, y);
        sightBox.setPosition(x, y);
 
        // Centre of the 24 by 32 frame, also used as the muzzle point in fire; the collision
        // rectangle is inset 3 pixels at each side.
        sprite.defineReferencePixel(12, 16);
        sprite.defineCollisionRectangle(3, 1, 18, 30);
        
        this.player = player;

    }

    public final void update(int timeElapsed) {
    	// run the current state
        switch (state) {
        case 0:
            patrol(timeElapsed);
            break;
        case 1:
            aim(timeElapsed);
            break;
        case 2:
            playIdle();
            break;
        case 3:
            playDeath(timeElapsed);
            break;
        // Unknown states also skip the animation tick.
        default: 
        	return;
        }
        
        updateAnim(timeElapsed);
    }

    public final void kill() {
    	state = 3;
    }
    // true once the death animation has run
    public final boolean isDead() {
        // deathFrames starts at 2, so this turns true only after two animation ticks in the dying
        // state.
        if (deathFrames < 1) {
            return true;
        } else {
            return false;
        }
    }

    private void playDeath(int timeElapsed) {
    	playAnim(deathAnim);
    }

    private void turn() {
        // Turns only when the last downward step was blocked, so a falling bandit
        // keeps its direction.
        if (!falling) {
        	// The first patrol call turns at once, because turnTimer starts at 0, so a new bandit
        	// sets off leftwards at 50 px/s.
        	speedX = -speedX; // to patrol
        	// face the walking direction
        	if (speedX > 0) {
        		sprite.setTransform(Sprite.TRANS_NONE);
        		return;
        	}
        	sprite.setTransform(Sprite.TRANS_MIRROR);
        }
    }
    // walk back and forth
    private void patrol(int timeElapsed) {
        if (turnTimer == 0) {
            turn();
            turnTimer = 1000;
        } else {
            turnTimer = turnTimer - timeElapsed;
            if (turnTimer < 0) {
            	turnTimer = 0;
            }
        }
        
        int oldX = x;
        // At 40 ms this is 50 * 40 / 1000 = 2 pixels.
        x += (speedX * timeElapsed) / 1000;
        sprite.setPosition(x, y);
        
        if (sprite.collidesWith(map, false)) {
            x = oldX;
            turn();
            // The remaining time is mirrored, so the walk back lasts as long as the walk that
            // reached the wall: 300 ms left becomes 700.
            turnTimer = 1000 - turnTimer;
            sprite.setPosition(x, y);
        }
        
        int oldY = y;
        // Falls at a constant 100 px/s. A blocked step is undone and clears falling.
        y += (speedY * timeElapsed) / 1000;
        sprite.setPosition(x, y);
       
        if (sprite.collidesWith(map, false)) {
        	falling = false;
            y = oldY;
            sprite.setPosition(x, y);
        } else {
        	falling = true;
        }
        // keep the sight box in front of the bandit
        if (speedX > 0) {
        	// The sprite is 24 pixels wide, so facing right the box starts at its right edge;
        	// facing left it covers the 96 pixels left of x.
        	sightBox.setPosition(x + 24, y);
        } else {
        	sightBox.setPosition(x - 96, y);
        }
        playAnim(walkAnim);
        // A bandit starts aiming only once it stands on ground.
        if (!falling && canSeePlayer()) {
            state = 1;
        }

    }
    
    private boolean canSeePlayer() {
        if (sightBox.collidesWith(player.sprite, false)) {
            return true;
        } else {
            return false;
        }
    }
   
    private void fire() {
        Bullet bullet;
        // the bullet starts 5 pixels above the reference pixel
        if (speedX < 0) {
        	bullet = new Bullet(bulletImage, sprite.getRefPixelX(), sprite.getRefPixelY() - 5, true);
        } else {
        	bullet = new Bullet(bulletImage, sprite.getRefPixelX(), sprite.getRefPixelY() - 5, false);
        }

        bullets.addElement(bullet);
        // Index 0 puts the bullet in front of all other layers.
        layers.insert(bullet.sprite, 0);
    }

    private void aim(int timeElapsed) {
    	// fire once a second while the player is in sight
    	playAnim(aimAnim);
    	// The first aim call fires at once, then one shot follows per 1000 ms while the player
    	// stays in the box.
    	if (fireCooldown == 0) {
            fire();
            fireCooldown = 1000;
        } else if (fireCooldown > 0) {
            fireCooldown = fireCooldown - timeElapsed;
            if (fireCooldown < 0) {
            	fireCooldown =  0;
            }
        }
    	// lost sight: go back to patrolling
        if (!canSeePlayer()) {
            // fireCooldown is not reset, so a later aim phase first waits out whatever is left of
            // it.
            state = 0;
            turn();
        }
    }

    private void playIdle() {
        playAnim(idleAnim);
    }

    private void createAnims() {
        int[] standing = {0};
        int[] attack = {1};
        int[] walk = {2, 3, 4, 5, 6, 7};
        int[] die = {8, 9};
        
        deathFrames = 2; 
        
        aimAnim = new Animation(attack, 150);
        idleAnim = new Animation(standing, 150);
        walkAnim = new Animation(walk, 150);
        deathAnim = new Animation(die, 150);
    }
    
    private void updateAnim(int timeElapsed) {
        if (sprite == null || currentAnim == null) {
            return;
        }
        
        // Trace after kill: the first 150 ms tick shows the second death frame and lowers
        // deathFrames to 1. The second tick skips nextFrame and lowers it to 0, which makes isDead
        // true.
        if (currentAnim.advance(timeElapsed)) {
            // Frames step only while deathFrames is above 1.
            if (deathFrames > 1) {
            	sprite.nextFrame();
            }
            
            if (state == 3) {
                deathFrames--;
            }
        }
    }
    
    private void playAnim(Animation anim) {
        if (anim == null) {
            return;
        }
        
        // Every state routine calls this each frame, so resetting the running animation here would
        // keep its timer from ever reaching 150 ms.
        if (anim == currentAnim) {
            return;
        }
        
        currentAnim = anim;
        currentAnim.reset();
        
        if (sprite != null) {
        	// setFrameSequence also moves the sprite back to the first entry of the sequence.
        	sprite.setFrameSequence(currentAnim.frames);
        }
    }
}
