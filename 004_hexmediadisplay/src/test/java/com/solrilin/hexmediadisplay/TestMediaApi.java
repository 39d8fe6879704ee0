package com.solrilin.hexmediadisplay;

import at.petrak.hexcasting.api.HexAPI;
import at.petrak.hexcasting.api.addldata.ADMediaHolder;
import net.minecraft.world.item.ItemStack;

/** Items "test:media_N" hold N media each and "test:locked_N" hold N that cannot be provided; others as the table says. */
public class TestMediaApi implements HexAPI {
    @Override
    public ADMediaHolder findMediaHolder(ItemStack stack) {
        String id = stack.getItemId();
        if (!id.startsWith("test:")) return HexAPI.super.findMediaHolder(stack);
        long media = Long.parseLong(id.substring(id.indexOf('_') + 1)) * stack.getCount();
        boolean provides = id.startsWith("test:media_");
        return new ADMediaHolder() {
            public long getMedia() {
                return media;
            }

            public boolean canProvide() {
                return provides;
            }
        };
    }
}
