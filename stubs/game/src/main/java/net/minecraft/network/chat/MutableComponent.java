package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

/** Stand-in for the game's mutable text: a literal or a translation key, a style and siblings. */
public final class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * This stub replaces the whole style; the game's withStyle merges the given style over the
     * current one.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * Only the colour is applied here; the game applies any formatting, such as bold or italic.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(style.withColor(format.color));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    private String translate() {
        String pattern = language(key).get(key);
        if (pattern == null) return key;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            // String.format fills in the arguments here; the game parses only %s and %1$s
            // specifiers itself.
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** The key's first segment names the namespace whose {@code en_us.json} holds it. */
    private static synchronized Map<String, String> language(String key) {
        String namespace = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        return LANGUAGES.computeIfAbsent(namespace, ns -> {
            Map<String, String> map = new HashMap<>();
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json")))
                    readLang(url, map);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the language files of " + ns, e);
            }
            return map;
        });
    }

    private static void readLang(URL url, Map<String, String> map) throws Exception {
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(e -> map.putIfAbsent(e.getKey(), e.getValue().getAsString()));
        }
    }
}
