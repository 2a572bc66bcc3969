package dev.galtalio.mod.gui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.galtalio.mod.SteamSession;
import dev.galtalio.steam.SteamNative;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Turns a Steam avatar into an identifier Minecraft can draw.
 *
 * <p>Steam hands over raw RGBA pixels, which are registered with the texture manager as a dynamic
 * texture.
 *
 * <p>Avatars may arrive some time after they are asked for, so an identifier may only turn up on a
 * later frame. Whoever draws the row has to cope with both.
 */
public final class SteamAvatars {
    // How long to wait before asking Steam again. Without this a row that does not have an avatar
    // yet would ask for it every frame.
    private static final long RETRY_MILLIS = 2000;

    /**
     * Both maps are keyed by Steam id, and entries stay until forget().
     */
    private static final Map<Long, Identifier> textures = new HashMap<>();
    private static final Map<Long, Long> nextAttempt = new HashMap<>();

    private SteamAvatars() {}

    /** The avatar for this player, or empty while Steam does not have it yet. */
    public static Optional<Identifier> get(long steamId) {
        Identifier existing = textures.get(steamId);
        if (existing != null) {
            return Optional.of(existing);
        }

        long now = System.currentTimeMillis();
        // An id never asked about defaults to 0, so the first call always goes on to ask Steam.
        if (now < nextAttempt.getOrDefault(steamId, 0L)) {
            return Optional.empty();
        }
        // The next attempt is recorded before asking, so a missing avatar is asked for at most
        // once every two seconds per id.
        nextAttempt.put(steamId, now + RETRY_MILLIS);

        Optional<SteamNative.Avatar> avatar = SteamSession.get().avatar(steamId);
        if (avatar.isEmpty()) {
            // Ask for it; it may be there on a later frame.
            SteamSession.get().requestUserInformation(steamId);
            return Optional.empty();
        }

        Identifier identifier = upload(steamId, avatar.get());
        textures.put(steamId, identifier);
        return Optional.of(identifier);
    }

    private static Identifier upload(long steamId, SteamNative.Avatar avatar) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, avatar.width(), avatar.height(), false);
        byte[] rgba = avatar.rgba();
        for (int y = 0; y < avatar.height(); y++) {
            for (int x = 0; x < avatar.width(); x++) {
                // Four bytes per pixel in row order. For width 64, pixel (2, 1) starts at
                // (1*64+2)*4 = 264.
                int i = (y * avatar.width() + x) * 4;
                // Java bytes are signed; the mask turns 0xFF into 255 rather than -1.
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                int a = rgba[i + 3] & 0xff;
                // NativeImage packs RGBA the other way round from what Steam hands over.
                image.setPixelABGR(x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        Identifier identifier =
                Identifier.fromNamespaceAndPath("galtalio", "avatar/" + Long.toUnsignedString(steamId));
        Minecraft.getInstance()
                .getTextureManager()
                .register(identifier, new DynamicTexture(() -> identifier.toString(), image));
        return identifier;
    }

    /** Drops every cached avatar; they are fetched again on the next call to {@link #get}. */
    public static void forget() {
        // The next get() for an id uploads again and registers it under the same identifier.
        textures.clear();
        nextAttempt.clear();
    }
}
