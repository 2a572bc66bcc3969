/*
 * Rewrites the profile that a login starts verification with. When the connection comes from a
 * loopback address whose port maps to a Steam guest, that guest's UUID and name replace what the
 * client sent, and a differing requested name is logged. Every other connection keeps its
 * requested profile.
 */
package dev.galtalio.mod.mixin;

import com.mojang.authlib.GameProfile;

import dev.galtalio.identity.SteamGuests;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Admits Steam guests under their own identity.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public class ServerLoginPacketListenerImplMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");

    @Shadow
    @Final
    private Connection connection;

    /**
     * Swaps in the identity of the Steam guest behind a loopback connection: its UUID and name.
     */
    @ModifyVariable(method = "startClientVerification(Lcom/mojang/authlib/GameProfile;)V", at = @At("HEAD"), argsOnly = true)
    private GameProfile galtalio$useSteamIdentity(GameProfile requested) {
        Optional<SteamGuests.Guest> guestBehind = guestBehind(connection.getRemoteAddress());
        if (guestBehind.isEmpty()) {
            return requested;
        }

        SteamGuests.Guest guest = guestBehind.get();
        if (requested != null && !requested.name().equals(guest.name())) {
            LOGGER.info(
                    "login from Steam account {} asked to be '{}', joining as '{}' instead",
                    Long.toUnsignedString(guest.steamId()),
                    requested.name(),
                    guest.name()
            );
        }
        return new GameProfile(guest.uuid(), guest.name());
    }

    private static Optional<SteamGuests.Guest> guestBehind(SocketAddress remote) {
        // Only a loopback InetSocketAddress can stand for a guest, and its source port is the key
        // passed to SteamGuests.byPort.
        if (!(remote instanceof InetSocketAddress inet) || !inet.getAddress().isLoopbackAddress()) {
            return Optional.empty();
        }
        return SteamGuests.byPort(inet.getPort());
    }
}
