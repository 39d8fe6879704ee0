/*
 * The default methods append to the lists the implementer supplies, so the implementer owns the
 * storage and the lists keep add order.
 */
package org.dorleza.figura.ducks;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.BiFunction;

import org.dorleza.figura.model.rendering.FiguraBufferSource;

/** Added to what can carry render callbacks: run before and after it is drawn. */
public interface FiguraSubmitCallBackExtension {
    List<BiFunction<FiguraBufferSource, PoseStack, Boolean>> figura$getPreRenderingCallbacks();

    List<Runnable> figura$getPostRenderingCallbacks();

    /**
     * The getters must return mutable lists, since add is called on them directly.
     */
    default void figura$addPreRenderingCallback(BiFunction<FiguraBufferSource, PoseStack, Boolean> callback) {
        figura$getPreRenderingCallbacks().add(callback);
    }

    default void figura$addPostRenderingCallback(Runnable callback) {
        figura$getPostRenderingCallbacks().add(callback);
    }
}
