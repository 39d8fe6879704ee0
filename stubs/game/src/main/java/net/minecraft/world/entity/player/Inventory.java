package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's player inventory: 36 main slots, 4 armour slots and the off hand. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[41];

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Puts the stack into the first empty main slot; false when none is left. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < 36; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }

    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }
}
