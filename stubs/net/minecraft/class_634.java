// Stand-in for the game's play network handler (intermediary class_634); not the game.
package net.minecraft;

import standin.GameThread;
import standin.Mixins;

public class class_634 {
    public void method_52787(class_2596<?> packet) {
        Mixins.run(this, "method_52787", packet);
    }

    public void method_11136(class_2626 packet) {
        Mixins.run(this, "method_11136", packet);
        GameThread.handOver(() -> method_11136(packet));
    }

    public void method_11148(class_2663 packet) {
        Mixins.run(this, "method_11148", packet);
        GameThread.handOver(() -> method_11148(packet));
    }

    public void method_11153(class_2649 packet) {
        Mixins.run(this, "method_11153", packet);
        GameThread.handOver(() -> method_11153(packet));
    }

    public void method_52781() {
        Mixins.run(this, "method_52781");
    }
}
