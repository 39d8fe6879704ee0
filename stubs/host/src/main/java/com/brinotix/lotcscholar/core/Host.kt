// Stand-in for the module host: it finds its modules through ServiceLoader, hands each the client
// context, enables them, and opens a module's screen as its menu would.
package com.brinotix.lotcscholar.core

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.ToastManager
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.ServiceLoader

enum class ModuleCategory { TOOLS }

interface GladeModuleProvider {
    val id: String
    val title: String
    val category: ModuleCategory

    fun register(context: ClientContext)

    fun onEnable() {
        println("[host] module $id enabled")
    }

    fun onDisable() {
        println("[host] module $id disabled")
    }
}

interface HasScreen {
    fun openScreen(parent: Screen?)
}

/** What the host shows on behalf of modules. */
class Notifications {
    fun error(text: String) {
        Minecraft.getInstance().toastManager.addToast(ToastManager.Toast(Component.literal("Error"), Component.literal(text), true))
    }
}

class ClientContext {
    val notification = Notifications()
}

object ModuleHost {
    val context = ClientContext()
    val modules: Map<String, GladeModuleProvider> by lazy {
        ServiceLoader.load(GladeModuleProvider::class.java).associateBy { it.id }
    }

    /** Registers and enables every module found. */
    fun start() {
        for (module in modules.values) {
            module.register(context)
            module.onEnable()
        }
    }

    /** The module's screen over the current one, as the host's menu opens it. */
    fun openScreen(id: String) {
        val module = modules[id] ?: error("no module $id")
        (module as HasScreen).openScreen(Minecraft.getInstance().screen)
    }
}
