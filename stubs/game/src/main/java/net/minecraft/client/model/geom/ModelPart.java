package net.minecraft.client.model.geom;

import java.util.Map;

/** Stand-in for the game's model part: a named tree of parts. */
public class ModelPart {
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }
}
