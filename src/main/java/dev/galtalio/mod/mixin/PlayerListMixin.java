/*
 * Intercepts PlayerList.getMaxPlayers at its head. While the Steam session is sharing, the call
 * returns the session's own maximum and skips the normal body. Otherwise the original value
 * stands.
 */
package dev.galtalio.mod.mixin;

import dev.galtalio.mod.SteamSession;

import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public class PlayerListMixin {

    /**
     * Raises the slot count while a Steam session is shared, without touching {@code server.properties}.
     */
    @Inject(method = "getMaxPlayers()I", at = @At("HEAD"), cancellable = true)
    private void galtalio$raiseLimit(CallbackInfoReturnable<Integer> info) {
        if (SteamSession.get().sharing()) {
            info.setReturnValue(SteamSession.get().maxPlayers());
        }
    }
}
