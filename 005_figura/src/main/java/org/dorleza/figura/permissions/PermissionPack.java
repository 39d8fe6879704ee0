package org.dorleza.figura.permissions;

import java.util.HashMap;
import java.util.Map;

/** One avatar's permission values; unset ones have their default. */
public class PermissionPack {
    private final Map<Permissions, Integer> values = new HashMap<>();

    public int get(Permissions permission) {
        return values.getOrDefault(permission, permission.defaultValue);
    }

    public void insert(Permissions permission, int value) {
        values.put(permission, value);
    }
}
