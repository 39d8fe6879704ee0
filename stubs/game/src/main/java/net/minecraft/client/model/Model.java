package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for the game's model: a root part posed from a render state of type S. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    /** A model with no render state of its own. */
    public static class Simple extends Model<Object> {
        public Simple(ModelPart root) {
            super(root);
        }
    }
}
