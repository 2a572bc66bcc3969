/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Who runs a command, and where its answer goes. */
public class CommandSourceStack {
    private final Consumer<Component> feedback;

    public CommandSourceStack(Consumer<Component> feedback) {
        this.feedback = feedback;
    }

    public void sendSystemMessage(Component message) {
        feedback.accept(message);
    }
}
