import org.junit.After;

/** A test that plays the game; whatever game it started is stopped after it. */
public abstract class PlayerTest {

    protected Game game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }
}
