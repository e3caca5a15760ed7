import java.io.DataInputStream;
import java.io.IOException;

/**
 * A walker (player) or an enemy. Animations: 0 stand down, 1 stand up, 2 stand sideways, 3 walk
 * down, 4 walk up, 5 walk sideways, 6..8 push, 9 goal, 10 stop, 11..14 ramps.
 */
public class Sprite extends Actor {

    private static final byte[] standing = { 1, 2, 0, 2 };
    public int keys;
    /** -1 while unset. */
    public int nextX = -1;
    public int nextY = -1;
    public Sprite blocker;
    public int bounce;
    public int startDir;
    public boolean startFlip;

    /** The standing animation for dir 0 up, 1 right, 2 down, 3 left. */
    public static int animFor(int dir) {
        return standing[dir];
    }

    /** As Actor's, then the start direction. */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        startDir = in.readByte();
        dir = startDir;
    }
}
