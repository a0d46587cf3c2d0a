/*
 * MIDlet lifecycle entry: the constructor creates the shared Game, and start, pause and destroy
 * are forwarded to it before notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    static cMIDlet instance;
    static Game game;

    public cMIDlet() {
        instance = this;
        game = new Game();
    }

    public void startApp() {
        game.startGame();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        Game.shutdown();
        notifyDestroyed();
    }

}
