package org.dorleza.figura.lua.api.nameplate;

/** The script's name tag settings; here the entity one. */
public class NameplateAPI {
    public final EntityNameplateCustomization ENTITY = new EntityNameplateCustomization();
}
