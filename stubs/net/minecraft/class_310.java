// Stand-in for the game's client (intermediary class_310, MinecraftClient); not the game.
package net.minecraft;

import standin.Mixins;

public class class_310 {
    public class_1657 field_1724 = new class_1657();

    public class_310() {
        Mixins.run(this, "<init>");
    }

    public void method_1574() {
        Mixins.run(this, "method_1574");
    }

    public void method_1490() {
        Mixins.run(this, "method_1490");
    }
}
