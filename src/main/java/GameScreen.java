import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {
    
	private Graphics graphics;
	// variables for camera 
    private int cameraX=0, cameraY=0;
    private int screenWidth, screenHeight, halfWidth, halfHeight;
    private int worldLeft, worldRight, worldTop, worldBottom;
	// to hold all the objects in enemies, bullets, other
    private LayerManager layers;
    private TiledLayer map; // the main level layer
    private TiledLayer mapOverlay; // marker and collision layer
    private Player player;
    private Vector enemies, pickups, goals, enemyBullets, playerBullets, levelNames;
    private boolean levelDone; // set when the player reaches a goal
    // the images for the lives and ammo display
    private Image heartFull, heartHalf, crateImage, ammoImage;
    private Sprite revolver;
    private Animation revolverAnim;
    
    private String currentLevel;
    private volatile boolean running = false; // game thread running flag, read by the game thread
	private long lastTime=0;
    
    public GameScreen() throws IOException {
        // GameCanvas constructor initialises the canvas and enable key event suppression
        super(true);
        // find the screen dimensions and calculate positions
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        worldLeft = cameraX - 100; // area reaching 100 pixels past the screen
        worldRight = cameraX + screenWidth + 100;
        worldTop = cameraY - 100;
        worldBottom = cameraY + screenHeight + 100;
       
        graphics = this.getGraphics();

        heartFull = Image.createImage("/heart_full.png");
        heartHalf = Image.createImage("/heart_half.png");
        crateImage = Image.createImage("/pickup_crate.png");
        ammoImage = Image.createImage("/ammo_box.png");

        lastTime = System.currentTimeMillis();
        // a vector list of the level exact file names
        levelNames = new Vector();
        levelNames.addElement("/cave.level");
        levelNames.addElement("/canyon.level");
        levelNames.addElement("/pit.level");
        levelNames.addElement("/random1.level");
        levelNames.addElement("/random2.level");
        levelNames.addElement("/random3.level");
        
        // replaced on each level, which keeps its ammo
        player = new Player();
        
        Image image = Image.createImage("/revolver.png");
        revolver = new Sprite(image, 16, 16);
        // the frame sequence for the revolver
        int[] sequence = {6, 1, 2, 3, 4, 5, 0};
        // setFrame takes an index into this sequence, and Player passes ammo % 6. So 1 to 5 rounds
        // show frames 1 to 5, 6 shows frame 6, and 0 (set as index 6) shows frame 0.
        revolverAnim = new Animation(sequence, 1000);
        revolver.setFrameSequence(revolverAnim.frames);
    }
    
    /**
     * Rebuilds every per-level list and layer, so calling it again restarts a level from its
     * markers with a fresh player.
     */
    public final void loadLevel(String mapfile) throws IOException {
        Image image = Image.createImage("/canyon_tiles.png");
        
        TileMapLoader loader = new TileMapLoader();
        // load both layers of the level
        loader.load(mapfile, image);
        
        map = loader.baseLayer;
        mapOverlay = loader.overlayLayer;
        // create the vectors for each level 
        enemies = new Vector();
        pickups = new Vector();
        enemyBullets = new Vector();
        playerBullets = new Vector();
        goals = new Vector(); // the exit to reach
        // and the manager for the layers
        layers = new LayerManager();
        layers.setViewWindow(0, 0, screenWidth, screenHeight);
    	// LayerManager draws index 0 on top. The revolver, appended first, stays above the scene,
    	// and the map, appended last, is the backdrop. Bullets are later inserted at 0, above the
    	// revolver.
    	layers.append(revolver);
    	// keep the player's ammo
        int playerAmmo = player.ammo;
        
        // A level always starts with at least six rounds.
        if (playerAmmo < 6) {
        	playerAmmo = 6;
        }
        // The new player has six lives again.
        player = new Player(); // a fresh player
        player.init(layers, mapOverlay, playerBullets, revolver); // populate the player class
        player.ammo = playerAmmo;
        
        layers.append(player.sprite);
        
        // Marker codes: 2 player start, 3 bandit, 4 health crate, 5 goal, 6 ammo. The overlay is
        // the collision layer, so each marker cell is cleared to 0 to keep it from blocking
        // movement.
        int width = mapOverlay.getColumns();
        int height = mapOverlay.getRows();
        // replace the marker cells with game items
        
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                // A 32-pixel-tall sprite at y * 16 - 16 ends at the bottom of the marker cell.
                // Without a 2 marker the player starts at 0,0.
                if (mapOverlay.getCell(x, y) == 2) {
                	// replace identifier with empty data
                    mapOverlay.setCell(x, y, 0);
                    // place the player on this cell
                    player.setPosition(x * 16, y * 16 - 16);
                } else if (mapOverlay.getCell(x, y) == 3) {
                    mapOverlay.setCell(x, y, 0);
                    Bandit bandit = new Bandit(); // new enemy
                    // place the enemy on this cell
                    bandit.init(layers, mapOverlay, (x * 16 - 4), y * 16 - 16, player, enemyBullets);
                    layers.append(bandit.sprite);
                    enemies.addElement(bandit);
                } else if (mapOverlay.getCell(x, y) == 4) {
                    mapOverlay.setCell(x, y, 0);
                    Pickup crate = new Pickup(crateImage, (x * 16 - 4), y * 16 - 8, 1);
                    layers.append(crate.sprite);
                    pickups.addElement(crate);
                } else if (mapOverlay.getCell(x, y) == 5) {
                    mapOverlay.setCell(x, y, 0);
                    // The goal keeps tile coordinates, matched against the player's reference
                    // pixel divided by 16.
                    Goal goal = new Goal(x, y);
                    goals.addElement(goal);
                } else if (mapOverlay.getCell(x, y) == 6) {
                    mapOverlay.setCell(x, y, 0);
                    Pickup ammo = new Pickup(ammoImage, (x * 16 + 2), y * 16 + 4, 0);
                    layers.append(ammo.sprite);
                    pickups.addElement(ammo);
                }
            }
        }
        // Only the base layer is drawn; the overlay is never added.
        layers.append(map);
    }
    // whether the sprite is inside the area around the camera
    private boolean isVisible(Sprite sprite) {
        if (sprite.getX() + sprite.getWidth() < worldLeft) return false;
        if (sprite.getX() > worldRight) return false;
        if (sprite.getY() + sprite.getHeight() > worldBottom) return false;
        if (sprite.getY() < worldTop) return false;
        return true;
    }
    
    public final void update(int timeElapsed) {
        // Capping the step at 100 ms means a stall, such as the first frame after a level load,
        // moves nothing more than 100 ms worth in one step.
        if (timeElapsed > 100) {
            timeElapsed = 100;
        }
        
        // Keys are only polled, since the canvas constructor suppresses key events.
        player.keyStates = this.getKeyStates();
        player.update(timeElapsed);
        
        // Removing from a Vector while enumerating it is allowed, but the element after a removed
        // one is first visited next frame.
        Enumeration enumeration = enemies.elements();

        while (enumeration.hasMoreElements()) {
            Bandit bandit = (Bandit) enumeration.nextElement();
            // A killed bandit stays until its death frames have run, then leaves both the list and
            // the layers.
            if (bandit.isDead()) {
                enemies.removeElement(bandit);
                layers.remove(bandit.sprite);
            } else {
            	bandit.update(timeElapsed);
            }
        }
        
        enumeration = pickups.elements();
        while (enumeration.hasMoreElements()) {
            Pickup pickup = (Pickup) enumeration.nextElement();
            if (player.sprite.collidesWith(pickup.sprite, false)) {
                // Ammo adds six rounds; a crate adds two lives, one full heart.
                if (pickup.type == 0) {
                	player.addAmmo();
                } else if (pickup.type == 1) {
                	player.addLife(2);
                }
                pickups.removeElement(pickup);
                layers.remove(pickup.sprite);
            }
        }
        
        enumeration = goals.elements();
        while (enumeration.hasMoreElements()) {
            Goal goal = (Goal) enumeration.nextElement();
            // Reaching the goal's tile ends the level after this frame.
            if (player.sprite.getRefPixelX() / 16 == goal.tileX && player.sprite.getRefPixelY() / 16 == goal.tileY) {
                levelDone = true;
            }
        }
        
        enumeration = playerBullets.elements();
        while (enumeration.hasMoreElements()) {
            Bullet bullet = (Bullet) enumeration.nextElement();
            bullet.update(timeElapsed);
            Enumeration e2 = enemies.elements();
            while (e2.hasMoreElements()) {
                Bandit bandit = (Bandit) e2.nextElement();
                // A bullet stops at the first bandit it hits. Removing it again below does
                // nothing.
                if (bullet.sprite.collidesWith(bandit.sprite, false)) {
                    playerBullets.removeElement(bullet);
                    layers.remove(bullet.sprite);
                    bandit.kill();
                    break;
                }
            }
            if (!isVisible(bullet.sprite)) {
                playerBullets.removeElement(bullet);
                layers.remove(bullet.sprite);
            }
        }
        
        enumeration = enemyBullets.elements();
        while (enumeration.hasMoreElements()) {
        	Bullet bullet = (Bullet) enumeration.nextElement();
            bullet.update(timeElapsed);
            if (player.sprite.collidesWith(bullet.sprite, false)) {
            	// Each enemy hit costs one life, half a heart.
            	player.loseLife();
            	enemyBullets.removeElement(bullet);
                layers.remove(bullet.sprite);
            }
            if (!isVisible(bullet.sprite)) {
                enemyBullets.removeElement(bullet);
                layers.remove(bullet.sprite);
            }
        }
        
        try {
        	// finished is set once the death animation ends. The same level then restarts with
        	// full lives and the kept ammo.
        	if (player.finished) {
       			loadLevel(currentLevel);
        	}
        } catch (IOException e) {
        	System.out.println(e);
		}
        // center the camera on the player
        cameraX = player.sprite.getRefPixelX() - halfWidth;
        cameraY = player.sprite.getRefPixelY() - halfHeight;
        layers.setViewWindow(cameraX, cameraY, screenWidth, screenHeight);
        
        // Recomputed after the camera moves, so the next update culls against this camera. The
        // revolver below uses the same camera and lands at screen position 64,0.
        worldLeft = cameraX - 100;
        worldRight = cameraX + screenWidth + 100;
        worldTop = cameraY - 100;
        worldBottom = cameraY + screenHeight + 100;
    	// tying the render of the revolver to the camera position
    	revolver.setPosition(cameraX + 64, cameraY);
    }
    // the implemented runnable run method
    public final void run() {
        
        // Plays the levels in list order, and after the last one starts over from the first, until
        // stop.
        while (running) { 
        	// this we loop through the levelNames Vector gathered early on
        	Enumeration names = levelNames.elements();
        	while (names.hasMoreElements() && running) {
        		String level = (String) names.nextElement();
        		try {
        			loadLevel(level);
        			// Set only after a successful load, so a restart after death reloads the last
        			// level that loaded.
        			currentLevel = level;
        		}catch(IOException e) {
        			System.out.println(e);
        		}
        		
        		// Reset after the load so a goal reached in the previous level does not end this
        		// one.
        		levelDone = false;
        		// play the level until a goal is reached
        		while ((!levelDone) && running) {
                    // the time passed since the previous frame
        			long time = System.currentTimeMillis();
        			// The first frame after a load includes the load time, which update caps at
        			// 100 ms.
        			int timeElapsed = (int)(time - lastTime);
        			lastTime = time;
        			// update the game state
        			update(timeElapsed);
        			// update the drawing sequences
        			graphics.setColor(0x0000); // black background
        			graphics.fillRect(0, 0, screenWidth, screenHeight);
        			// finally paint the layers 
        			layers.paint(graphics, 0, 0);
                    // Each life is half a heart: 6 shows three full hearts, 5 shows two full and a
                    // half, and 1 shows a single half. Lives above 6 still show three.
                    int lives = player.lives;
                    // the lives full or half showing
                    if (lives == 1) {
                    	graphics.drawImage(heartHalf, 0, 0, 0);
                    } else if (lives > 1) {
                    	graphics.drawImage(heartFull, 0, 0, 0);
                    }
                    
                    if (lives == 3) {
                    	graphics.drawImage(heartHalf, 16, 0, 0);
                    } else if (lives > 3) {
                    	graphics.drawImage(heartFull, 16, 0, 0);
                    }
                    
                    if (lives == 5) {
                    	graphics.drawImage(heartHalf, 32, 0, 0);
                    } else if (lives > 5) {
                    	graphics.drawImage(heartFull, 32, 0, 0);
                    }
                    // one ammo box per six rounds above the first six
                    if (player.ammo > 6) {
                    	graphics.drawImage(ammoImage, 96, 0, 0);
                    }
                    
                    // For example, 13 rounds draw two boxes, each next one 2 pixels further down
                    // and right.
                    if (player.ammo > 12) {
                    	graphics.drawImage(ammoImage, 98, 2, 0);
                    }
                    
                    if (player.ammo > 18) {
                    	graphics.drawImage(ammoImage, 100, 4, 0);
                    }
                    // show the finished frame
                	this.flushGraphics();
                    try {
        				// Movement uses measured elapsed time, so this sleep only sets the pause
        				// between frames.
        				Thread.sleep(10);
                    } catch (InterruptedException ex) {
        			}
        		}
        	}
        }
    }
    // starts the game thread
    public final void start() {
        // Set before the thread starts so the level loops run from the first pass.
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }
    // stops the game loop
    public final void stop() {
        // The game thread ends after the frame in progress.
        running = false;
    }
}
