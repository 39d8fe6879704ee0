/*
 * Merges one pre-render and one post-render callback list into each instance of the five target
 * classes, and the extension's getters hand those lists out. The extension's default add methods
 * therefore append here. Each instance gets its own empty ArrayLists when built, and the getters
 * return the live lists, so anything a caller adds or clears stays on that instance.
 */
package org.dorleza.figura.mixin.render.ducks;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.item.ItemDisplayContext;

import org.dorleza.figura.ducks.FiguraSubmitCallBackExtension;
import org.dorleza.figura.model.rendering.FiguraBufferSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives models, model parts, item display contexts and the model and item submits their lists of
 * pre and post render callbacks.
 */
@Mixin({Model.class, ModelPart.class, ItemDisplayContext.class, ModelFeatureRenderer.Submit.class, ItemFeatureRenderer.Submit.class})
public abstract class FiguraSubmitCallBackMixin implements FiguraSubmitCallBackExtension {
    // Pre-render callbacks take the buffer source and pose stack and return a Boolean. Post-render
    // callbacks take nothing.
    @Unique private final List<BiFunction<FiguraBufferSource, PoseStack, Boolean>> figura$preRenderingCallbacks = new ArrayList<>();
    @Unique private final List<Runnable> figura$postRenderingCallbacks = new ArrayList<>();

    @Override
    public List<BiFunction<FiguraBufferSource, PoseStack, Boolean>> figura$getPreRenderingCallbacks() {
        return figura$preRenderingCallbacks;
    }

    @Override
    public List<Runnable> figura$getPostRenderingCallbacks() {
        return figura$postRenderingCallbacks;
    }
}
