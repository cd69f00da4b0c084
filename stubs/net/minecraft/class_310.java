// Stand-in for the game's client (intermediary class_310, MinecraftClient); not the game.
package net.minecraft;

import standin.GameThread;
import standin.Mixins;

public class class_310 {
    private static class_310 instance;

    /**
     * Non-null from the start; the game leaves both null outside worlds.
     */
    public class_638 field_1687 = new class_638();
    public class_746 field_1724 = new class_746();

    public class_310() {
        instance = this;
        Mixins.run(this, "<init>");
    }

    public static class_310 method_1551() {
        return instance;
    }

    public boolean method_18854() {
        return GameThread.isCurrent();
    }

    public void method_1574() {
        Mixins.run(this, "method_1574");
    }

    public void method_1490() {
        Mixins.run(this, "method_1490");
    }
}
