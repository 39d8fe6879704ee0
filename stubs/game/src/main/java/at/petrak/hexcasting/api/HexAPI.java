package at.petrak.hexcasting.api;

import java.util.Map;
import java.util.ServiceLoader;

import at.petrak.hexcasting.api.addldata.ADMediaHolder;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Hex Casting's API. The implementation is the one a mod provides through
 * {@link ServiceLoader}, else this interface's own small table of media per item.
 */
public interface HexAPI {
    Map<String, Long> MEDIA_PER_ITEM = Map.of(
            "hexcasting:amethyst_dust", 10_000L,
            "minecraft:amethyst_shard", 50_000L,
            "hexcasting:charged_amethyst", 100_000L);

    static HexAPI instance() {
        return ServiceLoader.load(HexAPI.class).findFirst().orElse(new HexAPI() {
        });
    }

    /** The holder for a stack, or null for an item that holds no media. */
    default ADMediaHolder findMediaHolder(ItemStack stack) {
        if (stack.getItemId().equals("hexcasting:creative_unlocker")) return holder(Long.MAX_VALUE);
        Long each = MEDIA_PER_ITEM.get(stack.getItemId());
        return each == null || stack.isEmpty() ? null : holder(each * stack.getCount());
    }

    private static ADMediaHolder holder(long media) {
        return new ADMediaHolder() {
            public long getMedia() {
                return media;
            }

            public boolean canProvide() {
                return true;
            }
        };
    }
}
