// Stand-in for Fabric API's client command source; not Fabric API. Feedback is printed, one line
// each.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

public class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        System.out.println(message.getString());
    }

    /**
     * Fabric instead shows errors in red chat, with no prefix.
     */
    public void sendError(class_2561 message) {
        System.out.println("Error: " + message.getString());
    }
}
