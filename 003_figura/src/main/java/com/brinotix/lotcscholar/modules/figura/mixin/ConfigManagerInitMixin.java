/*
 * Runs after the config manager's init and forces two settings through reflection:
 * FIRST_PERSON_MATRICES to false and FORMAT_SCRIPT to 0. Each helper looks up a static entry on
 * the Configs class and reads its public value field. It writes only when the current value has
 * the expected type and differs. The save method runs only if at least one write happened, and
 * every reflective failure is swallowed so startup carries on.
 */
package com.brinotix.lotcscholar.modules.figura.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "org.dorleza.figura.config.ConfigManager", remap = false)
public abstract class ConfigManagerInitMixin {
    @Inject(method = "init", at = @At("RETURN"), remap = false)
    private static void glade$applyCompatAfterConfigInit(CallbackInfo ci) {
        // The non-short-circuit |= makes sure both settings are applied even when the first one
        // already reported a change.
        boolean changed = false;
        changed |= glade$setBooleanConfig("FIRST_PERSON_MATRICES", false);
        changed |= glade$setIntConfig("FORMAT_SCRIPT", 0);

        // Skips rewriting the config file when both values already matched.
        if (!changed) return;
        try {
            Class.forName("org.dorleza.figura.config.ConfigManager").getMethod("saveConfig").invoke(null);
        } catch (Throwable ignored) {
            // Best-effort only.
        }
    }

    private static boolean glade$setBooleanConfig(String configFieldName, boolean desired) {
        try {
            Class<?> configsClass = Class.forName("org.dorleza.figura.config.Configs");
            Object config = configsClass.getField(configFieldName).get(null);
            if (config == null) return false;
            Object current = config.getClass().getField("value").get(config);
            // A non-Boolean value is left untouched and counts as no change.
            if (!(current instanceof Boolean b)) return false;
            if (b == desired) return false;
            config.getClass().getField("value").set(config, desired);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean glade$setIntConfig(String configFieldName, int desired) {
        try {
            Class<?> configsClass = Class.forName("org.dorleza.figura.config.Configs");
            Object config = configsClass.getField(configFieldName).get(null);
            if (config == null) return false;
            Object current = config.getClass().getField("value").get(config);
            // Any Number type is accepted, and the comparison uses intValue, so a stored 0L or 0.0
            // already counts as 0.
            if (!(current instanceof Number n)) return false;
            if (n.intValue() == desired) return false;
            config.getClass().getField("value").set(config, desired);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
