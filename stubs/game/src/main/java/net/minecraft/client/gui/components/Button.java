package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's button: a label, whether it can be pressed, and what pressing does. */
public class Button {
    public interface OnPress {
        void onPress(Button button);
    }

    private final Component message;
    private final OnPress onPress;
    public boolean active = true;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void onPress() {
        // The active check is made here; the game's Button makes it on click, not in onPress.
        if (active) onPress.onPress(this);
    }

    public record Builder(Component message, OnPress onPress) {
        public Button build() {
            return new Button(message, onPress);
        }
    }
}
