/*
 * Checks the HUD text drawn for the media held in the player's inventory. Each CSV row gives the
 * stacks as "id count" pairs, the expected string and its colour as a hex literal. The mod is set
 * up once for all rows. Each row refills the shared inventory, fires the HUD render event on a
 * fresh 854 by 480 graphics, and expects exactly one string at a fixed place.
 */
package com.solrilin.hexmediadisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HexcastingMediaDisplayTest {
    @BeforeAll
    static void init() {
        new HexcastingMediaDisplay().onInitialize();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "hexcasting:amethyst_dust 3, minecraft:amethyst_shard 1 | [item+hexcasting:amethyst_dust] 8 | 0xFFABF2",
            "test:media_12345 1 | [item+hexcasting:amethyst_dust] 1.23 | 0xFFABF2",
            "test:media_1100 1 | [item+hexcasting:amethyst_dust] 0.11 | 0xFFABF2",
            "test:media_125000000000 1 | [item+hexcasting:amethyst_dust] 12.5M | 0xFFABF2",
            "hexcasting:creative_unlocker 1, hexcasting:amethyst_dust 1 | [item+hexcasting:creative_unlocker] ∞ | 0xFF66E7",
            "minecraft:stone 64, test:locked_990000 1, hexcasting:charged_amethyst 2 | [item+hexcasting:amethyst_dust] 20 | 0xFFABF2",
    })
    void drawsTheInventorysMedia(String items, String text, String color) {
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        // Rows share one player, so stacks left from the previous row must go first.
        inventory.clearContent();
        // Splits on a comma and any spaces after it. For example, "minecraft:stone 64,
        // test:locked_990000 1" gives two stacks.
        for (String item : items.split(",\\s*")) {
            String[] parts = item.split(" ");
            inventory.add(new ItemStack(parts[0], Integer.parseInt(parts[1])));
        }
        GuiGraphics graphics = new GuiGraphics(854, 480);
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, 1f);
        assertEquals(1, graphics.drawn.size());
        // Integer.decode reads the 0x prefix of the colour. The string must match text, position,
        // colour and the no-shadow flag all at once.
        assertEquals(new GuiGraphics.DrawnString(text, 527, 466, Integer.decode(color), false), graphics.drawn.get(0));
    }
}
