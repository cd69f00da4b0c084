// Stand-in for the game's play network handler (Mojang name ClientPacketListener); not the game.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import standin.GameThread;
import standin.Mixins;

public class ClientPacketListener {
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        Mixins.run(this, "handleBlockUpdate", packet);
        // After the hand-over the handler just returns, where the game throws to end it; on the
        // game thread nothing is applied to any world.
        GameThread.handOver(() -> handleBlockUpdate(packet));
    }

    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Mixins.run(this, "handleEntityEvent", packet);
        GameThread.handOver(() -> handleEntityEvent(packet));
    }

    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        Mixins.run(this, "handleContainerContent", packet);
        GameThread.handOver(() -> handleContainerContent(packet));
    }

    public void close() {
        Mixins.run(this, "close");
    }
}
