// Stand-in for the game's play network handler (intermediary class_634); not the game.
package net.minecraft;

import standin.Mixins;

public class class_634 {
    public void method_52787(class_2596<?> packet) {
        Mixins.run(this, "method_52787", packet);
    }

    public void method_11136(class_2626 packet) {
        Mixins.run(this, "method_11136", packet);
    }

    public void onEntityStatusUpdate(class_2663 packet) {
        Mixins.run(this, "onEntityStatusUpdate", packet);
    }

    public void onInventorySync(class_2649 packet) {
        Mixins.run(this, "onInventorySync", packet);
    }

    public void method_52781() {
        Mixins.run(this, "method_52781");
    }
}
