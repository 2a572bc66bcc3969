package dev.galtalio.mod.mixin;

import dev.galtalio.mod.SteamSession;
import dev.galtalio.mod.gui.ModCheckScreen;

import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends every connection to a Steam address through the mod check first. Typed addresses, the
 * Join button and invites all reach the game through this one call.
 */
@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {

    @Inject(
            method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/multiplayer/resolver/ServerAddress;Lnet/minecraft/client/multiplayer/ServerData;ZLnet/minecraft/client/multiplayer/TransferState;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void galtalio$checkModsFirst(Screen parent, Minecraft minecraft, ServerAddress address,
                                                ServerData serverData, boolean quickPlay, TransferState transfer,
                                                CallbackInfo info) {
        // Any other address, including the loopback tunnel the check itself opens, connects as before.
        OptionalLong host = SteamSession.parseAddress(address.getHost());
        if (host.isEmpty()) {
            return;
        }
        info.cancel();
        minecraft.gui.setScreen(new ModCheckScreen(parent, host.getAsLong(), serverData, quickPlay, transfer));
    }
}
