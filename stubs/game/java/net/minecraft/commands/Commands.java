/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.commands;

import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The commands this world has: {@code time set}, {@code weather} and {@code gamerule}, recorded in
 * the world's state. Anything else is reported unknown.
 */
public class Commands {
    private final Map<String, String> worldState;

    public Commands(Map<String, String> worldState) {
        this.worldState = worldState;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String[] words = (command.startsWith("/") ? command.substring(1) : command).trim().split("\\s+");
        String answer = switch (words[0]) {
            case "time" -> words.length == 3 && words[1].equals("set")
                    ? record("time", words[2], "Set the time to " + words[2]) : null;
            case "weather" -> words.length >= 2
                    ? record("weather", words[1], "Set the weather to " + words[1]) : null;
            case "gamerule" -> words.length == 3
                    ? record("gamerule." + words[1], words[2], "Gamerule " + words[1] + " is now set to: " + words[2])
                    : null;
            default -> null;
        };
        source.sendSystemMessage(Component.literal(answer != null ? answer : "Unknown or incomplete command: " + command));
    }

    private String record(String key, String value, String answer) {
        worldState.put(key, value);
        return answer;
    }
}
