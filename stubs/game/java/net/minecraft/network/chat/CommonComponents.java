/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");

    private CommonComponents() {}
}
