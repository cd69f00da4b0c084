// Stand-in for the game's interaction manager (intermediary class_636); not the game.
package net.minecraft;

import standin.Mixins;

public class class_636 {
    /**
     * Each method only runs its injected handlers and returns a fixed result whatever the
     * arguments, unlike the game's, which acts on the world.
     */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        Mixins.run(this, "method_2896", player, hand, hitResult);
        return class_1269.field_5812;
    }

    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        Mixins.run(this, "method_2919", player, hand);
        return class_1269.field_5812;
    }

    public boolean method_2910(class_2338 pos, class_2350 direction) {
        Mixins.run(this, "method_2910", pos, direction);
        return true;
    }

    public boolean method_2899(class_2338 pos) {
        Mixins.run(this, "method_2899", pos);
        return true;
    }
}
