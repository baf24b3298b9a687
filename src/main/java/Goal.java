// the exit of a level, kept as the tile that the player must reach
public final class Goal {
    /**
     * Tile coordinates, not pixels; a pixel position is these times 16.
     */
    public int tileX, tileY;
    
    public Goal(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
