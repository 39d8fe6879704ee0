package org.dorleza.figura.permissions;

/** What an avatar may do, each with the value an avatar has unless it is granted more. */
public class Permissions {
    /** 1 lets the avatar customise its name tag. */
    public static final Permissions NAMEPLATE_EDIT = new Permissions("NAMEPLATE_EDIT", 0);

    public final String name;
    public final int defaultValue;

    public Permissions(String name, int defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
