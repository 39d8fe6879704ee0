package com.solrilin.hexmediadisplay;

import at.petrak.hexcasting.api.HexAPI;
import at.petrak.hexcasting.api.addldata.ADMediaHolder;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexcastingMediaDisplay implements ModInitializer {
	public static final String MOD_ID = "hexcasting-media-display";

	static class_310 client = class_310.method_1551();

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private float getMedia() {
		float media = 0;
		assert client.field_1724 != null;
		class_1661 inv = client.field_1724.method_31548();
		for (int i = 0; i < inv.method_5439(); i++) {
			class_1799 item = inv.method_5438(i);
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
			DUST_AMOUNT.setRoundingMode(RoundingMode.DOWN);
			String text = "[item+hexcasting:amethyst_dust] N/A";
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
			context.method_51433(client.field_1772, text, (context.method_51421() / 2) + 100, context.method_51443() - 14, TEXT_COLOR, false);
		});
	}
}
