/*
 * Shows Steam friends as scrollable rows, each with an avatar, name, status line and one action
 * button. setFriends clears the list and builds one FriendRow per friend in sorted order, and
 * every row gets the same invite and join callbacks, which receive that friend's Steam id. Each
 * row decides once, when it is built, whether its button joins or invites. It then moves and draws
 * that button on every frame. Nothing updates a row after it is built, so a changed friend list or
 * invite permission only shows after setFriends runs again.
 */
package dev.galtalio.mod.gui;

import dev.galtalio.mod.SteamSession;
import dev.galtalio.steam.SteamNative;

import java.util.List;
import java.util.Optional;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class FriendListWidget extends ContainerObjectSelectionList<FriendListWidget.FriendRow> {

    public static final int ROW_HEIGHT = 32;

    private static final int AVATAR_SIZE = 24;
    private static final int PADDING = 4;
    private static final int BUTTON_WIDTH = 54;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_BACKGROUND = 0xFF4A4A4A;
    private static final int ROW_BACKGROUND_OFFLINE = 0xFF303030;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int STATUS_ONLINE_COLOR = 0xFF6ABE6A;
    private static final int STATUS_IN_GAME_COLOR = 0xFFE2BE5A;
    private static final int STATUS_OFFLINE_COLOR = 0xA0FFFFFF;
    private static final int AVATAR_PLACEHOLDER = 0xFF606060;

    /**
     * The superclass takes only the top edge, so updateSizeAndPosition is called afterwards to
     * place the left edge as well.
     */
    public FriendListWidget(Minecraft minecraft, int width, int height, int x, int y) {
        super(minecraft, width, height, y, ROW_HEIGHT);
        updateSizeAndPosition(width, height, x, y);
    }

    /// Replaces the rows.
    ///
    /// Friends sharing a world sort first, then friends in this game, then online friends; ties are ordered by name.
    ///
    /// The invite button of a friend who is not hosting is only enabled while `canInvite` and the friend is online.
    public void setFriends(List<SteamNative.Friend> friends, LongConsumer onInvite, LongConsumer onJoin, boolean canInvite) {
        clearEntries();
        // Each Boolean.compare passes the second friend first, so true sorts before false. The
        // final name comparison ignores case, so "alice" sorts before "Bob".
        friends.stream().sorted((first, second) -> {
            int byHosting = Boolean.compare(SteamSession.hosting(second), SteamSession.hosting(first));
            if (byHosting != 0) {
                return byHosting;
            }
            int byPlaying = Boolean.compare(SteamSession.inGaltalio(second), SteamSession.inGaltalio(first));
            if (byPlaying != 0) {
                return byPlaying;
            }
            int byOnline = Boolean.compare(second.online(), first.online());
            return byOnline != 0 ? byOnline : first.name().compareToIgnoreCase(second.name());
        }).forEach((friend) -> addEntry(new FriendRow(minecraft, friend, onInvite, onJoin, canInvite)));
    }

    /**
     * Rows are 12 pixels narrower than the widget; a 300-wide list draws 288-wide rows.
     */
    @Override
    public int getRowWidth() {
        return width - 12;
    }

    /**
     * One friend's row; the friend record, the button's role and its enabled state are fixed when
     * the row is built.
     */
    public static class FriendRow extends ContainerObjectSelectionList.Entry<FriendRow> {

        private final Minecraft minecraft;
        private final SteamNative.Friend friend;
        private final Button action;
        private final List<AbstractWidget> children;

        FriendRow(Minecraft minecraft, SteamNative.Friend friend, LongConsumer onInvite, LongConsumer onJoin, boolean canInvite) {
            this.minecraft = minecraft;
            this.friend = friend;

            // Hosting alone decides the button's role: a hosting friend gets Join, which passes
            // their Steam id to onJoin, and anyone else gets Invite, which passes it to onInvite.
            boolean joinable = SteamSession.hosting(friend);
            Component label = Component.literal(joinable ? "Join" : "Invite");
            Button.OnPress press = joinable
                    ? (button) -> onJoin.accept(friend.steamId())
                    : (button) -> onInvite.accept(friend.steamId());

            // Built at 0,0 because its real position depends on where the row is drawn;
            // extractContent moves it before each draw.
            this.action = Button.builder(label, press)
                    .bounds(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            // A Join button is always active. For example, an offline friend who is not hosting
            // gets a disabled Invite button even when canInvite is true.
            this.action.active = joinable || (canInvite && friend.online());
            // The button is the only child, and that is what lets clicks and narration reach it.
            this.children = List.of(action);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int left = getContentX();
            int top = getContentY();

            graphics.fill(left, top, getContentRight(), getContentBottom(), friend.online() ? ROW_BACKGROUND : ROW_BACKGROUND_OFFLINE);

            int avatarX = left + PADDING;
            // Centres the 24-pixel avatar vertically; with a content height of 32 it starts 4
            // pixels below the top.
            int avatarY = top + (getContentHeight() - AVATAR_SIZE) / 2;
            // Until SteamAvatars has a texture for this id, a grey square of the same size is
            // drawn. The text starts at the same x either way.
            Optional<Identifier> avatar = SteamAvatars.get(friend.steamId());
            if (avatar.isPresent()) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, avatar.get(), avatarX, avatarY, 0f, 0f, AVATAR_SIZE, AVATAR_SIZE, AVATAR_SIZE, AVATAR_SIZE);
            } else {
                graphics.fill(avatarX, avatarY, avatarX + AVATAR_SIZE, avatarY + AVATAR_SIZE, AVATAR_PLACEHOLDER);
            }

            int textX = avatarX + AVATAR_SIZE + PADDING;
            // The name and status lines sit 11 pixels apart and are treated as a 20-pixel block,
            // which this centres in the row.
            int textY = top + (getContentHeight() - 20) / 2;
            graphics.text(minecraft.font, Component.literal(friend.name()), textX, textY, NAME_COLOR);
            graphics.text(minecraft.font, Component.literal(status()), textX, textY + 11, statusColor());

            // Placed against the row's right edge each frame, since scrolling moves the row.
            action.setX(getContentRight() - BUTTON_WIDTH - PADDING);
            action.setY(top + (getContentHeight() - BUTTON_HEIGHT) / 2);
            action.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Checks run from most to least specific, so a hosting friend reads "Sharing a world" even
         * though they are also online.
         */
        private String status() {
            if (SteamSession.hosting(friend)) return "Sharing a world";
            if (SteamSession.inGaltalio(friend)) return "In Minecraft";
            if (friend.inGame()) return "In another game";
            return friend.online() ? "Online" : "Offline";
        }

        /**
         * Only hosting friends get the in-game colour. A friend who is in this game or another
         * game but not hosting is coloured as online.
         */
        private int statusColor() {
            if (SteamSession.hosting(friend)) return STATUS_IN_GAME_COLOR;
            return friend.online() ? STATUS_ONLINE_COLOR : STATUS_OFFLINE_COLOR;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return children;
        }

    }

}
