/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Shown while the client dials a server and logs in; ends in the world or in the reason it failed. */
public class ConnectScreen extends Screen {
    private static final int TIMEOUT_MILLIS = 30_000;

    private final Screen parent;
    private volatile Socket socket;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address,
                                       ServerData serverData, boolean quickPlay, TransferState transfer) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        screen.connect(minecraft, address);
    }

    private void connect(Minecraft minecraft, ServerAddress address) {
        Thread.ofPlatform().daemon().name("Server Connector").start(() -> {
            String failure;
            try {
                Socket dialled = new Socket();
                socket = dialled;
                dialled.connect(new InetSocketAddress(address.getHost(), address.getPort()), TIMEOUT_MILLIS);
                Connection connection = new Connection(dialled);
                // Sends and reads plain text lines over a bare socket (HELLO, answered by LOGIN or
                // DISCONNECT with a reason). The game's ConnectScreen resolves the address and
                // runs the Minecraft handshake and login protocol through Netty.
                connection.send("HELLO " + minecraft.username());
                String answer = connection.readLine();
                if (answer != null && answer.startsWith("LOGIN ")) {
                    minecraft.execute(() -> {
                        if (minecraft.gui.screen() == this) {
                            minecraft.joinServer(connection, address.getHost() + ":" + address.getPort());
                        } else {
                            connection.close();
                        }
                    });
                    return;
                }
                failure = answer != null && answer.startsWith("DISCONNECT ")
                        ? answer.substring("DISCONNECT ".length()) : "Connection closed";
            } catch (IOException e) {
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String reason = failure;
            minecraft.execute(() -> {
                if (minecraft.gui.screen() == this) {
                    minecraft.gui.setScreen(new DisconnectedScreen(parent,
                            Component.translatable("connect.failed"), Component.literal(reason)));
                }
            });
        });
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 - 100, height / 4 + 120 + 12, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, width / 2 - font.width(title) / 2, height / 2 - 50, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        Socket open = socket;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
                // Closed either way.
            }
        }
        minecraft.gui.setScreen(parent);
    }
}
