/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;

/** The game's own screen for opening a world to the local network. */
public class ShareToLanScreen extends Screen {
    private final Screen lastScreen;

    public ShareToLanScreen(Screen lastScreen) {
        super(Component.translatable("lanServer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("lanServer.start"), button -> {
            IntegratedServer server = minecraft.getSingleplayerServer();
            // Publishes with the server's own game mode and command setting and any free port; the
            // game's screen lets the player pick these first.
            server.publishServer(MinecraftServer.MultiplayerScope.LAN, server.getGameTypeForOtherPlayers(),
                    server.commandsAllowedForOtherPlayers(), HttpUtil.getAvailablePort());
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
