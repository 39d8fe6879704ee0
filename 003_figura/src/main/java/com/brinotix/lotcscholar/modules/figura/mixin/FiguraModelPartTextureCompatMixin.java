/*
 * Before a model part sets its primary or secondary texture, the second Object argument is
 * rewritten so that a Lua nil value becomes Java null. Because require = 0, either injection is
 * skipped rather than failing if its target method is absent.
 */
package com.brinotix.lotcscholar.modules.figura.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "org.dorleza.figura.model.FiguraModelPart", remap = false)
public abstract class FiguraModelPartTextureCompatMixin {
    @ModifyVariable(
            method = "setPrimaryTexture",
            at = @At("HEAD"),
            argsOnly = true, ordinal = 1, require = 0, remap = false
    )
    private Object glade$normalizePrimaryTextureArg(Object value) {
        return glade$normalizeLuaNil(value);
    }

    @ModifyVariable(
            method = "setSecondaryTexture",
            at = @At("HEAD"),
            argsOnly = true, ordinal = 1, require = 0, remap = false
    )
    private Object glade$normalizeSecondaryTextureArg(Object value) {
        return glade$normalizeLuaNil(value);
    }

    private static Object glade$normalizeLuaNil(Object value) {
        if (value == null) return null;
        try {
            // Calls isnil reflectively. A value whose isnil returns true becomes null, while a
            // value that lacks the method or throws keeps its original value.
            Object result = value.getClass().getMethod("isnil").invoke(value);
            return Boolean.TRUE.equals(result) ? null : value;
        } catch (Throwable ignored) {
            // If it is not LuaNil, keep the original value.
            return value;
        }
    }
}
