package org.dorleza.figura.model.rendering;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Where an avatar draws: it hands out a buffer per render type, in the order they are asked for. */
public class FiguraBufferSource {
    public final List<RenderType> used = new ArrayList<>();

    public List<RenderType> getBuffer(RenderType type) {
        if (!used.contains(type)) used.add(type);
        return used;
    }
}
