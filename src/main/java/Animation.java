// a frame sequence and the timer that steps through it
public final class Animation {
    public int[] frames;
    private int elapsed;
    private int frameDuration;
    
    public Animation(int[] frames, int frameDuration) {
        this.frames = frames;
        this.frameDuration = frameDuration;
        elapsed = 0;
    }
    // true each time a full frame duration has passed
    public final boolean advance(int millis) {
        this.elapsed = elapsed + millis;
        if (elapsed >= frameDuration) {
            elapsed = elapsed - frameDuration;
            return true;
        } else {
            return false;
        }
    }
    
    public final void reset() {
        elapsed = 0;
    }
}
