package net.minecraft.world.item;

/** Stand-in for the game's item stack: an item id such as {@code minecraft:stone} and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItemId() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return count <= 0 || item.equals("minecraft:air");
    }
}
