/*
 * Tests FiguraModule inside the host's module system. registered looks up "figura" in ModuleHost
 * and registers it with the host context on every call. openScreen shows the wardrobe and picks
 * where Back returns. Out of game, any parent is kept. In game, a PauseScreen is kept but any
 * other parent becomes null. A failure while opening leaves the current screen and shows a toast.
 */
package com.brinotix.lotcscholar.modules.figura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brinotix.lotcscholar.core.GladeModuleProvider;
import com.brinotix.lotcscholar.core.ModuleCategory;
import com.brinotix.lotcscholar.core.ModuleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.gui.screens.WardrobeScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FiguraModuleTest {
    static final Minecraft MC = Minecraft.getInstance();

    static FiguraModule registered() {
        GladeModuleProvider module = ModuleHost.INSTANCE.getModules().get("figura");
        module.register(ModuleHost.INSTANCE.getContext());
        return (FiguraModule) module;
    }

    @Test
    void theHostFindsAndRegistersTheModule() {
        FiguraModule module = registered();
        assertEquals("Figura", module.getTitle());
        assertEquals(ModuleCategory.TOOLS, module.getCategory());
        module.onEnable();
        module.onDisable();
    }

    static class Other extends Screen {
        Other() {
            super(net.minecraft.network.chat.Component.literal("other"));
        }
    }

    @ParameterizedTest
    @CsvSource({"false,none,none", "false,other,other", "false,pause,pause", "true,pause,pause", "true,other,none", "true,none,none"})
    void opensTheWardrobeOverTheRightParent(boolean inGame, String parentKind, String expectedKind) {
        // Trace for true,other,none: with a level loaded, the Other parent is dropped, so Back
        // leaves no screen.
        MC.level = inGame ? new ClientLevel() : null;
        Screen parent = switch (parentKind) {
            case "other" -> new Other();
            case "pause" -> new PauseScreen();
            default -> null;
        };
        registered().openScreen(parent);
        assertInstanceOf(WardrobeScreen.class, MC.screen);
        // Back is found by its label and pressed to see which screen it restores.
        MC.screen.buttons.stream().filter(b -> b.getMessage().getString().equals("Back")).findFirst().orElseThrow().onPress();
        assertSame(expectedKind.equals("none") ? null : parent, MC.screen);
    }

    @Test
    void aFailureKeepsTheScreenAndNotifies() throws Exception {
        Path avatars = FiguraMod.getFiguraDirectory().resolve("avatars");
        // A regular file is put where the avatars folder belongs so that opening fails; the
        // finally block removes it for other tests.
        Files.createDirectories(avatars.getParent());
        Files.deleteIfExists(avatars);
        Files.writeString(avatars, "not a folder");
        try {
            Screen current = new Other();
            MC.setScreen(current);
            MC.getToastManager().toasts.clear();
            registered().openScreen(null);
            assertSame(current, MC.screen);
            assertEquals("Could not open Figura UI. Check that Figura loaded correctly.", MC.getToastManager().toasts.get(0).message().getString());
        } finally {
            Files.delete(avatars);
        }
    }
}
