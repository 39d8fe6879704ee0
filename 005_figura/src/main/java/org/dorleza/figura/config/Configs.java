package org.dorleza.figura.config;

import java.util.ArrayList;
import java.util.List;

/** The mod's settings, each saved under its name. */
public class Configs {
    /** Every config, in the order they are declared. */
    public static final List<Config<?>> ALL = new ArrayList<>();

    /** 0 chooses automatically, 1 the official backend, 2 the server's avatars only. */
    public static final Config<Integer> AVATAR_SOURCE = new Config<>("avatar_source", 0);
    public static final Config<Boolean> SERVER_AUTO_UPLOAD = new Config<>("server_auto_upload", false);
    public static final Config<Boolean> CONNECTION_TOASTS = new Config<>("connection_toasts", true);
    /** 0 leaves entity name tags alone; above 0 avatars may customise theirs. */
    public static final Config<Integer> ENTITY_NAMEPLATE = new Config<>("entity_nameplate", 1);
    public static final Config<Boolean> FIRST_PERSON_MATRICES = new Config<>("first_person_matrices", true);
    /** How scripts are formatted as they load; 0 keeps them as written. */
    public static final Config<Integer> FORMAT_SCRIPT = new Config<>("format_script", 0);

    public static final class Config<T> {
        public final String name;
        public final T defaultValue;
        public T value;

        Config(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            ALL.add(this);
        }
    }
}
