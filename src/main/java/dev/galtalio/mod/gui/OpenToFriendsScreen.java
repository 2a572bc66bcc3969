/*
 * Builds the hosting dialog for the running singleplayer world: a settings column with a session
 * status strip, a friends column with a searchable list, and a footer of start, copy and cancel
 * buttons. init reads the current settings from the integrated server and SteamSession, connects
 * to Steam and lays out every widget from the window size. Setting callbacks write changes
 * straight back to the server or the session. toggleSharing publishes or unpublishes the world,
 * then updateButtons and refreshFriends bring the footer and list in line with
 * SteamSession.sharing().
 */
package dev.galtalio.mod.gui;

import dev.galtalio.mod.SteamSession;
import dev.galtalio.steam.SteamDiagnostics;
import dev.galtalio.steam.SteamNative;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ARGB;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

/**
 * "Open to Friends" — the Steam dialog for hosting.
 *
 * <p>Settings on the left with a live session status above them, Steam friends on the right with a
 * search box above them. {@link #toggleSharing()} goes through the vanilla publish path.
 */
public class OpenToFriendsScreen extends Screen {
    private static final Component TITLE = Component.literal("Open to Friends");
    private static final Component SUBTITLE = Component.literal("Share your world with Steam friends");
    private static final Component SESSION_HEADING = Component.literal("Session");
    private static final Component FRIENDS_HEADING = Component.literal("Steam Friends");
    private static final Component ONLINE_NOTE = Component.literal("Your world is open to friends via Steam.");
    private static final Component OFFLINE_NOTE = Component.literal("Start a session to let friends in.");
    private static final Component SETTINGS_HEADING = Component.literal("World Settings");

    private static final int MAX_COLUMN_WIDTH = 214;
    private static final int MIN_COLUMN_WIDTH = 120;
    private static final int COLUMN_GAP = 14;
    private static final int ROW_HEIGHT = 24;
    private static final int WIDGET_HEIGHT = 20;
    private static final int PANEL_PADDING = 8;
    private static final int CONTENT_TOP = 52;
    private static final int FOOTER_HEIGHT = 40;
    private static final int LINE = 11;

    private static final int PANEL_FILL = ARGB.color(190, 22, 22, 22);
    private static final int PANEL_EDGE = ARGB.color(255, 62, 62, 62);
    private static final int STATUS_ONLINE_FILL = ARGB.color(255, 54, 118, 58);
    private static final int STATUS_OFFLINE_FILL = ARGB.color(255, 70, 70, 70);
    private static final int HEADING_COLOR = ARGB.color(255, 255, 255, 255);
    private static final int NOTE_COLOR = ARGB.color(170, 255, 255, 255);
    private static final int COUNT_COLOR = ARGB.color(150, 255, 255, 255);
    private static final int STATUS_TEXT = ARGB.color(255, 255, 255, 255);

    /**
     * System property that lets the dialog open without a singleplayer world, so the layout can be
     * looked at. Starting a session then does nothing.
     */
    private static final String PREVIEW_PROPERTY = "galtalio.preview";

    private final Screen lastScreen;

    /**
     * server is null only in preview mode, and each use of it below checks for that.
     */
    private IntegratedServer server;
    /**
     * init overwrites gameMode, commands and maxPlayers from the server and session each time it
     * runs; friendsOnly is read once, when the screen is constructed.
     */
    private GameType gameMode = GameType.SURVIVAL;
    private boolean commands;
    private int maxPlayers = SteamSession.DEFAULT_MAX_PLAYERS;
    private boolean friendsOnly = SteamSession.get().friendsOnly();
    /**
     * Set in init and reused by the render pass, so the panels line up with the widgets.
     */
    private int columnWidth = MAX_COLUMN_WIDTH;
    private int settingsBottom;
    /**
     * The port shown in the Port row and passed to publishServer; after a successful publish it
     * takes the port the server actually opened.
     */
    private int port;

    /** Why the last start attempt did not work, kept for the status area. */
    private Component failure;

    /**
     * Snapshot of the Steam friend list taken in init; searching filters this copy rather than
     * asking Steam again.
     */
    private List<SteamNative.Friend> allFriends = List.of();

    private FriendListWidget friendList;
    private EditBox search;
    private Button startButton;
    private Button copyButton;

    public OpenToFriendsScreen(Screen lastScreen) {
        super(TITLE);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        server = minecraft.getSingleplayerServer();
        // Without a world there is nothing to share, so the dialog closes at once unless the
        // preview system property is true.
        if (server == null && !Boolean.getBoolean(PREVIEW_PROPERTY)) {
            onClose();
            return;
        }

        gameMode = server == null ? GameType.SURVIVAL : server.getGameTypeForOtherPlayers();
        commands = server != null && server.commandsAllowedForOtherPlayers();
        maxPlayers = SteamSession.get().maxPlayers();
        // An already published world keeps its port; otherwise a free port is picked now, so the
        // Port row and the later publish agree.
        port = server != null && server.isPublished() ? server.getPort() : HttpUtil.getAvailablePort();

        // Steam has to be running before the friend list has anything in it.
        SteamSession.get().connect();
        allFriends = SteamSession.get().friends();

        // Two columns and three gaps must fit the window, clamped to 120..214: at width 480,
        // (480-42)/2 is 219 and is capped to 214; at width 300 it is 129; at width 200 it is 79
        // and is raised to 120.
        columnWidth = Math.max(MIN_COLUMN_WIDTH, Math.min(MAX_COLUMN_WIDTH, (width - COLUMN_GAP * 3) / 2));
        int settingsX = width / 2 - columnWidth - COLUMN_GAP / 2;
        int friendsX = width / 2 + COLUMN_GAP / 2;

        // Setting rows start below the World Settings heading; with these constants rowY is
        // 113+11+5 = 129.
        int rowY = settingsHeadingY() + LINE + 5;
        int footerY = height - FOOTER_HEIGHT;
        int available = footerY - PANEL_PADDING - WIDGET_HEIGHT - rowY;
        // available is the height for rows above the footer margin. The port row needs four rows
        // of at least 21 pixels, and the stride shrinks from 24 toward 21 to fit. At height 240,
        // available is 43, so there is no port row and the stride is 21; at height 300 it is 103,
        // so the port row shows and the stride is 24.
        boolean showPort = available / 4 >= WIDGET_HEIGHT + 1;
        int stride = Math.max(WIDGET_HEIGHT + 1, Math.min(ROW_HEIGHT, available / (showPort ? 4 : 3)));

        addRenderableWidget(CycleButton.builder(GameType::getShortDisplayName, gameMode)
                .withValues(
                        GameType.SURVIVAL,
                        GameType.CREATIVE,
                        GameType.ADVENTURE,
                        GameType.SPECTATOR)
                .create(settingsX, rowY, columnWidth, WIDGET_HEIGHT, Component.literal("Game Mode"), (b, v) -> {
                    // Outside preview mode the choice is applied to the live server at once.
                    gameMode = v;
                    if (server != null) {
                        server.setGameTypeForOtherPlayers(v);
                    }
                }));
        rowY += stride;

        addRenderableWidget(CycleButton.onOffBuilder(commands)
                .create(settingsX, rowY, columnWidth, WIDGET_HEIGHT, Component.literal("Allow Commands"), (b, v) -> {
                    commands = v;
                    if (server != null) {
                        server.setCommandsAllowedForOtherPlayers(v);
                    }
                }));
        rowY += stride;

        addRenderableWidget(CycleButton.builder(v -> Component.literal(v.toString()), maxPlayers)
                .withValues(2, 4, 8, 16, 32)
                .create(settingsX, rowY, columnWidth, WIDGET_HEIGHT, Component.literal("Max Players"), (b, v) -> {
                    maxPlayers = v;
                    // Max players is kept in SteamSession rather than on the server.
                    SteamSession.get().setMaxPlayers(v);
                }));
        rowY += stride;

        // Who Can Join is left out when its row would reach into the footer margin; at height 240
        // the row would span 192 to 212 against a limit of 192.
        if (rowY + WIDGET_HEIGHT <= footerY - PANEL_PADDING) {
            addRenderableWidget(CycleButton.builder(v -> Component.literal(v ? "Friends only" : "Anyone"), friendsOnly)
                    .withValues(true, false)
                    .create(settingsX, rowY, columnWidth, WIDGET_HEIGHT, Component.literal("Who Can Join"), (b, v) -> {
                        friendsOnly = v;
                        SteamSession.get().setFriendsOnly(v);
                    }));
            settingsBottom = rowY + WIDGET_HEIGHT;
            rowY += stride;
        }

        // The port row needs both the earlier four-row check and room of its own; it is a plain
        // label and cannot be edited.
        if (showPort && rowY + WIDGET_HEIGHT <= footerY - PANEL_PADDING) {
            addRenderableWidget(new StringWidget(
                    settingsX, rowY, columnWidth, WIDGET_HEIGHT, Component.literal("Port: " + port), font));
            settingsBottom = rowY + WIDGET_HEIGHT;
        }

        int searchY = CONTENT_TOP + 30;
        search = new EditBox(font, friendsX, searchY, columnWidth, WIDGET_HEIGHT, Component.literal("Search friends"));
        search.setHint(Component.literal("Search friends..."));
        // Each edit of the search text filters the friend list again.
        search.setResponder(text -> refreshFriends());
        addRenderableWidget(search);

        int listTop = searchY + WIDGET_HEIGHT + 6;
        // The list fills the right column from below the search box down to the footer margin.
        int listHeight = footerY - listTop - PANEL_PADDING;
        friendList = new FriendListWidget(minecraft, columnWidth, listHeight, friendsX, listTop);
        addRenderableWidget(friendList);
        refreshFriends();

        // Two wide buttons and a narrower Cancel are centred together; at width 480, wide is 140,
        // narrow is 70 and the row is 366 wide.
        int wide = Math.min(140, (width - PANEL_PADDING * 4) / 3);
        int narrow = Math.min(74, wide / 2);
        int totalW = wide * 2 + narrow + PANEL_PADDING * 2;
        int rowX = width / 2 - totalW / 2;
        startButton = addRenderableWidget(Button.builder(startLabel(), b -> toggleSharing())
                .bounds(rowX, footerY + 10, wide, WIDGET_HEIGHT)
                .build());
        copyButton = addRenderableWidget(Button.builder(Component.literal("Copy Invite Link"), b -> copyAddress())
                .bounds(rowX + wide + PANEL_PADDING, footerY + 10, wide, WIDGET_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(rowX + (wide + PANEL_PADDING) * 2, footerY + 10, narrow, WIDGET_HEIGHT)
                .build());
        // Matches the start label and copy button to whether a session is already running when the
        // screen opens.
        updateButtons();
    }

    private void refreshFriends() {
        // A missing search box counts as an empty query; both sides are lower-cased with the root
        // locale so matching ignores case, and a blank query shows the whole snapshot.
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        List<SteamNative.Friend> shown = query.isBlank()
                ? allFriends
                : allFriends.stream()
                        .filter(f -> f.name().toLowerCase(Locale.ROOT).contains(query))
                        .toList();
        // The current sharing state is passed with the callbacks, so the list must be refreshed
        // whenever sharing changes, as toggleSharing does.
        friendList.setFriends(shown, this::invite, this::join, SteamSession.get().sharing());
    }

    // Inviting a friend also puts the address on the clipboard.
    private void invite(long friendSteamId) {
        SteamSession.get().invite(friendSteamId);
        copyAddress();
    }

    // Joins the session a friend is hosting.
    private void join(long friendSteamId) {
        // The friend's address is parsed like a typed server address, and this screen is given as
        // the one to return to.
        String address = SteamSession.addressOf(friendSteamId);
        ConnectScreen.startConnecting(
                this,
                minecraft,
                ServerAddress.parseString(address),
                new ServerData(address, address, ServerData.Type.OTHER),
                false,
                null);
    }

    public void toggleSharing() {
        if (server == null) {
            // Preview mode: there is no world behind this dialog, so there is nothing to start.
            return;
        }
        // A new attempt clears the previous failure message.
        failure = null;
        if (SteamSession.get().sharing()) {
            // Stopping unpublishes the world.
            server.unpublishServer();
        } else if (server.publishServer(MinecraftServer.MultiplayerScope.LAN, gameMode, commands, port)) {
            // Adopt whatever port actually came up.
            port = server.getPort();
            // A published server does not mean Steam came up; the session itself is the only proof.
            if (!SteamSession.get().sharing()) {
                // Returning here skips updateButtons and refreshFriends while the diagnostics
                // screen takes over; this screen is passed to it as the one to go back to.
                showSteamProblem();
                return;
            }
        } else {
            // publishServer returned false; this message replaces the address or note line in the
            // status area.
            failure = Component.literal("Could not open port " + port);
        }
        // The label, the copy button and the list's sharing state are all updated from
        // SteamSession after the change.
        updateButtons();
        refreshFriends();
    }

    // Steam did not start: show the diagnostics screen, starting from a placeholder report while
    // the real diagnosis runs.
    private void showSteamProblem() {
        SteamDiagnostics.Report checking =
                new SteamDiagnostics.Report(List.of(new SteamDiagnostics.Check(
                        "Steam", SteamDiagnostics.Status.SKIPPED, "checking...", "")));
        minecraft.gui.setScreen(new SteamProblemScreen(
                this, checking, () -> SteamSession.get().diagnose(), true));
    }

    private void copyAddress() {
        // When shareAddress is empty the clipboard is left unchanged.
        SteamSession.get()
                .shareAddress()
                .ifPresent(address -> minecraft.keyboardHandler.setClipboard(address));
    }

    private void updateButtons() {
        startButton.setMessage(startLabel());
        // There is only an invite link to copy while a session is up.
        copyButton.active = SteamSession.get().sharing();
    }

    private Component startLabel() {
        return Component.literal(SteamSession.get().sharing() ? "Stop Session" : "Start Session");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Recomputes the same column positions as init from columnWidth, so the panels sit under
        // the widgets.
        int settingsX = width / 2 - columnWidth - COLUMN_GAP / 2;
        int friendsX = width / 2 + COLUMN_GAP / 2;
        int top = CONTENT_TOP;
        int bottom = height - FOOTER_HEIGHT;

        panel(graphics, settingsX - PANEL_PADDING, top, settingsX + columnWidth + PANEL_PADDING, bottom);
        panel(graphics, friendsX - PANEL_PADDING, top, friendsX + columnWidth + PANEL_PADDING, bottom);

        boolean online = SteamSession.get().sharing();
        int statusX = settingsX;
        int statusY = top + 22;
        // The status strip is filled green while sharing and grey otherwise; it and the panels go
        // before super so widgets draw over them, and the labels go after super.
        graphics.fill(
                statusX,
                statusY,
                statusX + columnWidth,
                statusY + WIDGET_HEIGHT,
                online ? STATUS_ONLINE_FILL : STATUS_OFFLINE_FILL);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        centred(graphics, TITLE, 14, HEADING_COLOR);
        centred(graphics, SUBTITLE, 28, NOTE_COLOR);
        graphics.text(font, SESSION_HEADING, settingsX, top + PANEL_PADDING - 2, HEADING_COLOR);
        graphics.text(font, FRIENDS_HEADING, friendsX, top + PANEL_PADDING - 2, HEADING_COLOR);

        int onlineCount = onlineCount();
        // Singular only for exactly one, so zero reads "0 friends online"; the count comes from
        // the init snapshot and changes only when the screen is rebuilt.
        Component count =
                Component.literal(onlineCount == 1 ? "1 friend online" : onlineCount + " friends online");
        // Right-aligned against the friends column edge, on the heading line.
        graphics.text(font, count, friendsX + columnWidth - font.width(count), top + PANEL_PADDING - 2, COUNT_COLOR);

        Component status = Component.literal(online ? "Session: Online" : "Session: Offline");
        graphics.text(font, status, statusX + (columnWidth - font.width(status)) / 2, statusY + 6, STATUS_TEXT);
        graphics.text(font, sessionNote(online), settingsX, statusY + WIDGET_HEIGHT + 5, NOTE_COLOR);

        graphics.text(font, SETTINGS_HEADING, settingsX, settingsHeadingY(), HEADING_COLOR);
    }

    private Component sessionNote(boolean online) {
        // A start failure takes priority; otherwise a known share address shows as a Join line,
        // and only without one does the online or offline note appear.
        if (failure != null) {
            return failure;
        }
        return SteamSession.get()
                .shareAddress()
                .<Component>map(address -> Component.literal("Join: " + address))
                .orElse(online ? ONLINE_NOTE : OFFLINE_NOTE);
    }

    // Below the status strip and the note line under it.
    private static int settingsHeadingY() {
        // 52+22+20+5+11+3 = 113: the status strip at 74 and its 20 pixels, a 5-pixel gap, one text
        // line for the note, then 3 more.
        return CONTENT_TOP + 22 + WIDGET_HEIGHT + 5 + LINE + 3;
    }

    private int onlineCount() {
        return (int)
                allFriends.stream().filter(SteamNative.Friend::online).count();
    }

    private void centred(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        graphics.text(font, text, width / 2 - font.width(text) / 2, y, color);
    }

    private static void panel(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        // The edge rectangle reaches one pixel past the body on each side to form the border.
        graphics.fill(x1 - 1, y1 - 1, x2 + 1, y2 + 1, PANEL_EDGE);
        graphics.fill(x1, y1, x2, y2, PANEL_FILL);
    }

    @Override
    public void onClose() {
        // init also calls this to leave straight away when there is no world to share.
        minecraft.gui.setScreen(lastScreen);
    }
}
