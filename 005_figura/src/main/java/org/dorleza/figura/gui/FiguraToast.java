/*
 * Shows toasts through the game's toast manager. The three shorter overloads fill in no message
 * and the default type.
 */
package org.dorleza.figura.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

public class FiguraToast {
    public enum ToastType {
        DEFAULT, ERROR
    }

    public static void sendToast(Component title) {
        sendToast(title, null, ToastType.DEFAULT);
    }

    public static void sendToast(Component title, ToastType type) {
        sendToast(title, null, type);
    }

    public static void sendToast(Component title, Component message) {
        sendToast(title, message, ToastType.DEFAULT);
    }

    public static void sendToast(Component title, Component message, ToastType type) {
        // A null message passes through as is, giving a title-only toast. Only ERROR sets the
        // toast's last flag.
        Minecraft.getInstance().getToastManager().addToast(new ToastManager.Toast(title, message, type == ToastType.ERROR));
    }
}
