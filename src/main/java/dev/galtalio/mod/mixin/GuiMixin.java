package dev.galtalio.mod.mixin;

import dev.galtalio.mod.gui.OpenToFriendsScreen;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The pause menu's share button opens the Open to Friends screen in place of the game's own
 * share-to-LAN screen.
 */
@Mixin(Gui.class)
public abstract class GuiMixin {

    @Shadow
    public abstract Screen screen();

    @Shadow
    public abstract void setScreen(Screen screen);

    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), cancellable = true)
    private void galtalio$openToFriends(Screen next, CallbackInfo info) {
        if (next instanceof ShareToLanScreen && screen() instanceof PauseScreen pause) {
            info.cancel();
            setScreen(new OpenToFriendsScreen(pause));
        }
    }
}
