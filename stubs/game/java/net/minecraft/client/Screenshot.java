/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves what the screen shows under {@code screenshots/}. There is no renderer, so a screenshot is
 * the frame's text, in a file named as the picture would be with {@code .txt} added.
 */
public final class Screenshot {
    private static final Logger LOGGER = LoggerFactory.getLogger("Screenshot");
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS");

    private Screenshot() {}

    /** Takes a screenshot of the current frame; {@code announce} also says so in chat. */
    public static void grab(Minecraft minecraft, boolean announce) {
        grab(minecraft.gameDirectory, NAME.format(LocalDateTime.now()) + ".png",
                minecraft.gameRenderer.mainRenderTarget(), 1, message -> {
                    if (announce) minecraft.gui.addMessage(message);
                });
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name + ".txt");
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), target.frame(), StandardCharsets.UTF_8);
            LOGGER.info("Saved screenshot as {}", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            LOGGER.warn("Couldn't save screenshot {}", file, e);
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
