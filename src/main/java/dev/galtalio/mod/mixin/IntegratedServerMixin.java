/*
 * Hooks the integrated server's publish and unpublish calls. When either publishServer overload
 * returns true with a scope other than OFF, a shared helper starts Steam hosting on the server's
 * port. It then broadcasts the join address if there is one, or a failure notice if hosting did
 * not start. A successful unpublish stops hosting.
 */
package dev.galtalio.mod.mixin;

import dev.galtalio.mod.SteamSession;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Starts and stops the Steam front door when the player opens or closes a world to other players.
 */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {

    @Shadow
    public abstract int getPort();

    /**
     * Injected at RETURN so that the publish result can be read from the callback.
     */
    @Inject(
            method = "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;Lnet/minecraft/world/level/GameType;ZI)Z",
            at = @At("RETURN")
    )
    private void galtalio$shareWithScope(MinecraftServer.MultiplayerScope scope, GameType gameType, boolean allowCommands, int port, CallbackInfoReturnable<Boolean> info) {
        galtalio$share(scope, info.getReturnValue());
    }

    @Inject(
            method = "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;I)Z",
            at = @At("RETURN")
    )
    private void galtalio$shareWithPort(MinecraftServer.MultiplayerScope scope, int port, CallbackInfoReturnable<Boolean> info) {
        galtalio$share(scope, info.getReturnValue());
    }

    @Inject(method = "unpublishServer()Z", at = @At("RETURN"))
    private void galtalio$stopSharing(CallbackInfoReturnable<Boolean> info) {
        // Boolean.TRUE.equals also treats a null return value as failure.
        if (Boolean.TRUE.equals(info.getReturnValue())) {
            SteamSession.get().stopHosting();
        }
    }

    private void galtalio$share(MinecraftServer.MultiplayerScope scope, Boolean published) {
        // A false or null publish result, or the OFF scope, leaves hosting untouched.
        if (!Boolean.TRUE.equals(published) || scope == MinecraftServer.MultiplayerScope.OFF) {
            return;
        }
        if (!SteamSession.get().startHosting(getPort())) {
            // Publishing itself succeeded, so tell the players that Steam hosting did not.
            galtalio$tell("Galtalio could not start - see the log");
            return;
        }

        // The join message is only sent when the session has an address to share.
        SteamSession.get()
                .shareAddress()
                .ifPresent(address -> galtalio$tell("Galtalio: friends can join with  " + address));
    }

    private void galtalio$tell(String text) {
        // The mixin is merged into the server class, so at runtime this object is the server. The
        // cast goes through Object because the mixin type itself is not a MinecraftServer at
        // compile time.
        MinecraftServer server = (MinecraftServer) (Object) this;
        server.getPlayerList().broadcastSystemMessage(Component.literal(text), false);
    }
}
