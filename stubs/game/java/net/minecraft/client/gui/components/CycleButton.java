/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button showing "Name: value" that steps to the next value on each click. */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values,
                        Function<T, Component> toText, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.toText = toText;
        this.value = value;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> toText, T initial) {
        return new Builder<>(toText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.translatable(on ? "options.on" : "options.off"), initial)
                .withValues(true, false);
    }

    public T getValue() {
        return value;
    }

    @Override
    public Component getMessage() {
        return Component.literal(name.getString() + ": " + toText.apply(value).getString());
    }

    @Override
    public void onPress() {
        // Always steps one value forward and wraps round; a value missing from the list gives
        // index -1 and so lands on the first. The game's CycleButton steps back instead when Shift
        // is held.
        int next = (values.indexOf(value) + 1) % values.size();
        value = values.get(next);
        onValueChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toText;
        private final T initial;
        private List<T> values;

        private Builder(Function<T, Component> toText, T initial) {
            this.toText = toText;
            this.initial = initial;
            this.values = List.of(initial);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                                     OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, toText, initial, onValueChange);
        }
    }
}
