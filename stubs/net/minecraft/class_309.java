// Stand-in for the game's keyboard handler (intermediary class_309); not the game.
package net.minecraft;

import standin.Mixins;

public class class_309 {
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        Mixins.run(this, "method_1466", window, key, scancode, action, modifiers);
    }
}
