/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Mouse and keyboard: one command per line on standard input, carried out on the client thread.
 *
 * <pre>
 * look                    print the screen: title, texts, widgets (inactive ones marked)
 * click [N] LABEL         press the Nth widget (default 1st) whose label starts with LABEL
 * type TEXT               type TEXT into the screen's text box
 * escape                  close the screen; in a world with no screen, open the pause menu
 * pause                   open the pause menu
 * connect ADDRESS         Multiplayer, Direct Connection to ADDRESS
 * create NAME / open NAME create or open a singleplayer world under saves/
 * chat TEXT               say TEXT in the world
 * quit                    stop the game
 * </pre>
 */
final class Controls {
    private Controls() {}

    static void start(Minecraft minecraft) {
        Thread.ofPlatform().daemon().name("Controls").start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.strip();
                    if (!command.isEmpty()) {
                        minecraft.execute(() -> run(minecraft, command));
                    }
                }
            } catch (IOException e) {
                // No keyboard: the game runs on by itself.
            }
        });
    }

    private static void run(Minecraft minecraft, String line) {
        String[] parts = line.split("\\s+", 2);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1] : "";
        Screen screen = minecraft.gui.screen();
        switch (verb) {
            case "look" -> {
                minecraft.render();
                System.out.print(minecraft.gameRenderer.mainRenderTarget().frame());
            }
            case "click" -> click(minecraft, rest);
            case "type" -> minecraft.render().widgets().stream()
                    .filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst()
                    .ifPresentOrElse(box -> box.setValue(rest), () -> say("no text box on this screen"));
            case "escape" -> {
                if (screen != null) {
                    screen.onClose();
                } else if (minecraft.level != null) {
                    minecraft.gui.setScreen(new PauseScreen(true));
                }
            }
            case "pause" -> minecraft.gui.setScreen(new PauseScreen(true));
            case "connect" -> ConnectScreen.startConnecting(screen, minecraft, ServerAddress.parseString(rest),
                    new ServerData("Minecraft Server", rest, ServerData.Type.OTHER), false, null);
            case "create" -> minecraft.createWorldOpenFlows().createFreshLevel(rest,
                    new LevelSettings(rest, GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT, false,
                            WorldDataConfiguration.DEFAULT),
                    WorldOptions.defaultWithRandomSeed(), WorldPresets::createNormalWorldDimensions, screen);
            case "open" -> minecraft.createWorldOpenFlows().openWorld(rest, () -> say("no world called " + rest));
            case "chat" -> minecraft.chat(rest);
            case "quit" -> minecraft.stop();
            default -> say("unknown command: " + verb);
        }
    }

    /** Presses the Nth widget whose label starts with the text given, in drawing order. */
    private static void click(Minecraft minecraft, String what) {
        String[] parts = what.split("\\s+", 2);
        int nth = 1;
        String label = what;
        if (parts.length == 2 && parts[0].matches("\\d+")) {
            nth = Integer.parseInt(parts[0]);
            label = parts[1];
        }
        String wanted = label.toLowerCase(Locale.ROOT);
        List<AbstractWidget> matching = minecraft.render().widgets().stream()
                .filter(widget -> widget.getMessage().getString().toLowerCase(Locale.ROOT).startsWith(wanted))
                .toList();
        if (matching.size() < nth) {
            say("no widget " + nth + " labelled " + label);
            return;
        }
        AbstractWidget widget = matching.get(nth - 1);
        if (!widget.active) {
            say(widget.getMessage().getString() + " is inactive");
            return;
        }
        widget.onPress();
    }

    private static void say(String text) {
        System.out.println("[controls] " + text);
    }
}
