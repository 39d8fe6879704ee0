package net.minecraft.client.renderer;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the game's frame of submits: one collection per order, lowest order first. */
public class SubmitNodeStorage {
    private final Map<Integer, SubmitNodeCollection> collections = new TreeMap<>();

    public SubmitNodeCollection order(int order) {
        return collections.computeIfAbsent(order, o -> new SubmitNodeCollection());
    }
}
