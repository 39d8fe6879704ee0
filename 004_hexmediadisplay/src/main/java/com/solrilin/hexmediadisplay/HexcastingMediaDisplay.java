/*
 * Shows the player's carried media on the HUD. On every HUD draw a registered callback rescans the
 * inventory through getMedia, converts the sum to dust and draws one line right of center near the
 * bottom; no state is kept between frames.
 */
package com.solrilin.hexmediadisplay;

import at.petrak.hexcasting.api.HexAPI;
import at.petrak.hexcasting.api.addldata.ADMediaHolder;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexcastingMediaDisplay implements ModInitializer {
	public static final String MOD_ID = "hexcasting-media-display";

	static Minecraft client = Minecraft.getInstance();

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Only holders that can provide media count, so an empty inventory gives 0.
	 */
	private double getMedia() {
		double media = 0;
		assert client.player != null;
		Inventory inv = client.player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack item = inv.getItem(i);
			ADMediaHolder holder = HexAPI.instance().findMediaHolder(item);
			if (holder != null && holder.canProvide()) {
				media += holder.getMedia();
			}
		}
		return media;
	}
	@Override
	public void onInitialize() {
		LOGGER.info("Loading Hex Casting Media Display");
		HudRenderCallback.EVENT.register((context, tickDelta) -> {
			int TEXT_COLOR = 0xFFABF2;
			DecimalFormat DUST_AMOUNT = new DecimalFormat("###,###.##");
			// Truncates instead of rounding, so 123456789 media, which is 12345.6789 dust, shows
			// as 12,345.67.
			DUST_AMOUNT.setRoundingMode(RoundingMode.DOWN);
			String text = "[item+hexcasting:amethyst_dust] N/A";
			// Totals at or above Long.MAX_VALUE show as infinite, in a different color.
			if (getMedia() >= Long.MAX_VALUE) {
				text = "[item+hexcasting:creative_unlocker] ∞";
				TEXT_COLOR = 0xFF66E7;
			}
			else if ((getMedia() / 10000) >= 10000000f) {
				NumberFormat formatter = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
				formatter.setMaximumFractionDigits(2);
				text = "[item+hexcasting:amethyst_dust] " + formatter.format(getMedia() / 10000);
			}
			else {
				text = "[item+hexcasting:amethyst_dust] " + DUST_AMOUNT.format(getMedia() / 10000);
			}
			context.drawString(client.font, text, (context.guiWidth() / 2) + 100, context.guiHeight() - 14, TEXT_COLOR, false);
		});
	}
}
