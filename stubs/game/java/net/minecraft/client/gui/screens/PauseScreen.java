/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The menu over a running world, with the game's button for sharing it. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> onClose())
                .bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        Button share = addRenderableWidget(Button.builder(Component.translatable("menu.multiplayerOptions.button"),
                        button -> minecraft.gui.setScreen(new ShareToLanScreen(this)))
                .bounds(width / 2 - 102, height / 4 + 48, 204, 20).build());
        share.active = minecraft.getSingleplayerServer() != null;
    }
}
