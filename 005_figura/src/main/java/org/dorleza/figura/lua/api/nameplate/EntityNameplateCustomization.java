package org.dorleza.figura.lua.api.nameplate;

import org.dorleza.figura.math.vector.FiguraVec3;

/** How an avatar's script wants its entity name tag drawn; null or false keeps the game's. */
public class EntityNameplateCustomization {
    private FiguraVec3 pivot, pos, scale;
    public Integer light, background, outlineColor;
    public boolean outline, shadow;

    public FiguraVec3 getPivot() {
        return pivot;
    }

    public void setPivot(FiguraVec3 pivot) {
        this.pivot = pivot;
    }

    public FiguraVec3 getPos() {
        return pos;
    }

    public void setPos(FiguraVec3 pos) {
        this.pos = pos;
    }

    public FiguraVec3 getScale() {
        return scale;
    }

    public void setScale(FiguraVec3 scale) {
        this.scale = scale;
    }
}
