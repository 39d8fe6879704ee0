package local.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the loaders' mixin step, as a Java agent: it starts Mixin with its own service,
 * adds every mixin config that a mod's metadata names ({@code fabric.mod.json} "mixins",
 * {@code META-INF/neoforge.mods.toml} {@code [[mixins]] config}), and transforms the game's
 * classes and those of the mods, leaving the JDK and the libraries alone.
 */
public final class MixinAgent {
    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();
    /**
     * Finds a config key only when it comes directly after a [[mixins]] header with nothing but
     * whitespace between; NeoForge parses the TOML in full and also reads the key when other keys
     * or comments come first.
     */
    private static final Pattern TOML_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** Where the mods lie: the class path roots of their metadata and of their mixin configs. */
    private static final Set<String> MOD_ROOTS = new HashSet<>();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        List<String> configs = configs();
        for (String config : configs) {
            Mixins.addConfiguration(config);
            for (URL url : Collections.list(LOADER.getResources(config))) MOD_ROOTS.add(root(url, config));
        }
        IMixinTransformer transformer = AgentMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (redefined != null || name == null || !isGameOrMod(name, domain)) return null;
                String dotted = name.replace('/', '.');
                return transformer.transformClassBytes(dotted, dotted, bytes);
            }
        });
        System.out.println("[mixin] applied mixin configs " + configs);
    }

    private static boolean isGameOrMod(String name, ProtectionDomain domain) {
        if (name.startsWith("net/minecraft/") || name.startsWith("com/mojang/blaze3d/")) return true;
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) return false;
        return MOD_ROOTS.contains(domain.getCodeSource().getLocation().toString());
    }

    /** The class path root a resource lies in, as a code source location reads. */
    private static String root(URL resource, String name) {
        String url = resource.toString();
        if (url.startsWith("jar:")) return url.substring(4, url.indexOf("!/"));
        return url.substring(0, url.length() - name.length());
    }

    private static List<String> configs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(LOADER.getResources("fabric.mod.json"))) {
            MOD_ROOTS.add(root(url, "fabric.mod.json"));
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!mod.has("mixins")) continue;
                // Every listed config is added; the environment field that an object entry may
                // carry, which Fabric uses to load a config only on the client or only on the
                // server, is ignored here.
                for (JsonElement entry : mod.getAsJsonArray("mixins"))
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        for (URL url : Collections.list(LOADER.getResources("META-INF/neoforge.mods.toml"))) {
            MOD_ROOTS.add(root(url, "META-INF/neoforge.mods.toml"));
            try (InputStream in = url.openStream()) {
                Matcher matcher = TOML_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) configs.add(matcher.group(1));
            }
        }
        return configs;
    }
}
