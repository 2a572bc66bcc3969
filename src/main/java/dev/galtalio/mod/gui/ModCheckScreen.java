package dev.galtalio.mod.gui;

import dev.galtalio.mod.SteamSession;
import dev.galtalio.sync.SyncPlan;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Checking mods…" — sits between the server list and the connection.
 *
 * <p>For a Steam address this asks the host what it runs, then either joins or hands over to
 * {@link MissingModsScreen}. There is no separate "connecting" screen: the vanilla one takes over
 * as soon as the join is under way.
 */
public class ModCheckScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");

    private static final Component TITLE = Component.literal("Checking Mods");

    private static final int PANEL_WIDTH = 320;
    private static final int WIDGET_HEIGHT = 20;
    private static final int PANEL_PADDING = 8;
    private static final int LINE = 11;

    private static final int PANEL_FILL = ARGB.color(190, 22, 22, 22);
    private static final int PANEL_EDGE = ARGB.color(255, 62, 62, 62);
    private static final int TEXT_COLOR = ARGB.color(255, 255, 255, 255);
    private static final int NOTE_COLOR = ARGB.color(190, 255, 255, 255);
    private static final int BAD_COLOR = ARGB.color(255, 226, 140, 140);

    private final Screen lastScreen;
    private final long hostSteamId;
    private final ServerData serverData;
    private final boolean quickPlay;
    private final TransferState transfer;

    /**
     * status and detail are the two lines drawn in the panel; detail stays null until start names
     * the host or a failure gives a reason, and the renderer skips it while null.
     */
    private Component status = Component.literal("Asking the host what mods it runs...");
    private Component detail;
    /**
     * failed switches both the layout to two buttons and the status text to the red colour.
     */
    private boolean failed;
    private boolean started;

    public ModCheckScreen(
            Screen lastScreen, long hostSteamId, ServerData serverData, boolean quickPlay, TransferState transfer) {
        super(TITLE);
        this.lastScreen = lastScreen;
        this.hostSteamId = hostSteamId;
        this.serverData = serverData;
        this.quickPlay = quickPlay;
        this.transfer = transfer;
    }

    public long hostSteamId() {
        return hostSteamId;
    }

    @Override
    protected void init() {
        // The panel keeps 20 pixels free on each side in narrow windows; at width 200 panelW is
        // 160, halfW 76, and each button is 76 wide.
        int panelW = Math.min(PANEL_WIDTH, width - 40);
        int halfW = (panelW - PANEL_PADDING) / 2;
        int buttonW = Math.min(150, halfW);
        // When failed, two buttons sit side by side with a padding gap. With a 320-wide panel,
        // buttonW is 150 and total is 150*2+8 = 308.
        int total = failed ? buttonW * 2 + PANEL_PADDING : buttonW;
        int x = width / 2 - total / 2;
        int y = height / 2 + 24;

        if (failed) {
            addRenderableWidget(Button.builder(Component.literal("Join anyway"), b -> join())
                    .bounds(x, y, buttonW, WIDGET_HEIGHT)
                    .build());
            x += buttonW + PANEL_PADDING;
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x, y, buttonW, WIDGET_HEIGHT)
                .build());

        // rebuildWidgets runs init again after a failure, so without this guard a failed check
        // would at once ask the host again.
        if (!started) {
            started = true;
            start();
        }
    }

    private void start() {
        // With enforcement off the host is never asked and detail stays null, so only the initial
        // status shows until the connect screen replaces this one.
        if (!SteamSession.enforceModCheck()) {
            LOGGER.info("mod checking is off, joining {} without asking", Long.toUnsignedString(hostSteamId));
            join();
            return;
        }
        String host = SteamSession.get().nameOf(hostSteamId);
        detail = Component.literal("Host: " + host);
        // The completion callback may run off the client thread, so finish is posted through
        // minecraft.execute before it touches the screen or its widgets.
        SteamSession.get()
                .checkMods(hostSteamId)
                .whenComplete((plan, error) -> minecraft.execute(() -> finish(plan, error)));
    }

    private void finish(SyncPlan plan, Throwable error) {
        // The player may have backed out or something else may be on screen; either way this
        // result is no longer wanted.
        if (minecraft.gui.screen() != this) {
            return;
        }
        if (error != null) {
            LOGGER.warn("could not check mods against {}", Long.toUnsignedString(hostSteamId), error);
            failed = true;
            status = Component.literal("Could not ask the host about its mods.");
            detail = Component.literal(reasonOf(error));
            rebuildWidgets();
            return;
        }
        // A plan that is not ready goes to MissingModsScreen, which is given lastScreen so backing
        // out from there still returns to the screen this one was opened from.
        if (plan.ready()) {
            status = Component.literal("Mods match. Connecting...");
            join();
            return;
        }
        minecraft.gui.setScreen(new MissingModsScreen(lastScreen, plan, hostSteamId));
    }

    private void join() {
        try {
            // The returned local port forwards to the host over Steam, so the client connects to
            // loopback as if to an ordinary server; serverData, quickPlay and transfer pass
            // through unchanged.
            int localPort = SteamSession.get().openGuestTunnel(hostSteamId);
            LOGGER.info(
                    "joining {} through a Steam tunnel on 127.0.0.1:{}",
                    Long.toUnsignedString(hostSteamId),
                    localPort);
            ConnectScreen.startConnecting(
                    lastScreen,
                    minecraft,
                    new ServerAddress("127.0.0.1", localPort),
                    serverData,
                    quickPlay,
                    transfer);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("could not open a Steam tunnel to {}", Long.toUnsignedString(hostSteamId), e);
            // Failures from opening the tunnel and from starting the connection both land here;
            // the screen stays up with the reason and a Join anyway button that calls join again.
            failed = true;
            status = Component.literal("Could not open a tunnel to the host.");
            detail = Component.literal(reasonOf(e));
            rebuildWidgets();
        }
    }

    private static String reasonOf(Throwable error) {
        // One level of wrapping is peeled off, so a wrapper whose cause says "connection refused"
        // yields "Connection refused"; a cause with a null or blank message yields its simple
        // class name, such as "IOException".
        Throwable cause = error.getCause() == null ? error : error.getCause();
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return cause.getClass().getSimpleName();
        }
        return Character.toUpperCase(message.charAt(0)) + message.substring(1);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelW = Math.min(PANEL_WIDTH, width - 40);
        int panelX = width / 2 - panelW / 2;
        int panelY = height / 2 - 40;
        int panelBottom = height / 2 + 16;

        // The edge is filled one pixel larger than the body on every side to form a border; both
        // go before super so the buttons draw on top, and the text is drawn after super.
        graphics.fill(
                panelX - PANEL_PADDING - 1, panelY - 1, panelX + panelW + PANEL_PADDING + 1, panelBottom + 1, PANEL_EDGE);
        graphics.fill(panelX - PANEL_PADDING, panelY, panelX + panelW + PANEL_PADDING, panelBottom, PANEL_FILL);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        centred(graphics, TITLE, panelY - 26, TEXT_COLOR);
        graphics.text(font, status, panelX, panelY + PANEL_PADDING + 2, failed ? BAD_COLOR : TEXT_COLOR);
        if (detail != null) {
            graphics.text(font, detail, panelX, panelY + PANEL_PADDING + 2 + LINE + 4, NOTE_COLOR);
        }
    }

    private void centred(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        graphics.text(font, text, width / 2 - font.width(text) / 2, y, color);
    }

    @Override
    public void onClose() {
        // Cancel and Escape both return here; a check still in flight then sees another screen in
        // finish and its result is dropped.
        minecraft.gui.setScreen(lastScreen);
    }
}
