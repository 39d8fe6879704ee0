package com.brinotix.lotcscholar.modules.figura

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen

class FiguraModule : GladeModuleProvider, HasScreen {
    override val id = "figura"
    override val title = "Figura"
    override val category = ModuleCategory.TOOLS

    /**
     * Set in register; openScreen before register would throw here.
     */
    private lateinit var ctx: ClientContext

    override fun register(context: ClientContext) {
        this.ctx = context
    }

    override fun onEnable() {
        super<GladeModuleProvider>.onEnable()
    }

    override fun onDisable() {
        super<GladeModuleProvider>.onDisable()
    }

    override fun openScreen(parent: Screen?) {
        val client = Minecraft.getInstance()
        try {
            val toShow = if (client.level == null) {
                // No world loaded: give it the real previous screen (could be null)
                parent
            } else {
                // In-game: only keep the parent if it's the game menu
                if (parent is PauseScreen) parent else null
            }
            // Figura is an optional dependency, so its wardrobe screen is looked up reflectively
            val clazz = Class.forName("org.dorleza.figura.gui.screens.WardrobeScreen")
            // The screen class must expose a public constructor taking a single parent screen, or
            // getConstructor throws and the error notification is shown.
            val ctor = clazz.getConstructor(Screen::class.java)
            // toShow may be null, and newInstance passes that null through as the parent argument.
            val screen = ctor.newInstance(toShow) as Screen
            client.setScreen(screen)
        } catch (t: Throwable) {
            // Every failure, including a missing Figura class or an exception in its constructor,
            // ends here, so the current screen stays open.
            ctx.notification.error("Could not open Figura UI. Check that Figura loaded correctly.")
        }
    }
}
