package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's toast area: it keeps the toasts and prints each as it comes. */
public class ToastManager {
    public record Toast(Component title, Component message, boolean error) {
    }

    public final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
        System.out.println("[toast" + (toast.error() ? " error" : "") + "] " + toast.title().getString()
                + (toast.message() != null ? ": " + toast.message().getString() : ""));
    }
}
