// Stand-in for the game's thread hop; not the game. The game receives packets on its network
// thread, and each packet handler first hands its packet over to the game thread, where the
// handler runs again, and returns.
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GameThread {
    private static final Queue<Runnable> HANDED_OVER = new ConcurrentLinkedQueue<>();
    private static Thread game;

    private GameThread() {
    }

    /** The calling thread becomes the game thread. */
    static void start() {
        game = Thread.currentThread();
    }

    public static boolean isCurrent() {
        return Thread.currentThread() == game;
    }

    /** Called at a packet handler's start: off the game thread, the handler is handed over. */
    public static void handOver(Runnable handler) {
        if (!isCurrent()) {
            HANDED_OVER.add(handler);
        }
    }

    /** A packet received on the network thread, then what it handed over, run on the game thread. */
    static void receive(Runnable packet) throws InterruptedException {
        Thread network = new Thread(packet, "Netty Client IO");
        network.start();
        network.join();
        // Handed-over work runs at once after the network thread ends, not at the game's next
        // tick.
        for (Runnable handler = HANDED_OVER.poll(); handler != null; handler = HANDED_OVER.poll()) {
            handler.run();
        }
    }
}
