// Stand-in for the game's screen handler (intermediary class_1703); not the game.
package net.minecraft;

import standin.Mixins;

public class class_1703 {
    public void method_7593(int slot, int button, class_1713 actionType, class_1657 player) {
        Mixins.run(this, "method_7593", slot, button, actionType, player);
    }
}
