/*
 * Covers three compat behaviours. ConfigManager.init forces first-person matrices off and script
 * formatting to 0, keeps avatar_source, and writes the file only when something changed.
 * FiguraModelPart's texture setters store null for any object whose isnil returns true.
 * LuaScriptParser.parseScript strips a leading byte order mark and a hashbang line. Nil and NotNil
 * are minimal objects whose isnil returns true and false.
 */
package com.brinotix.lotcscholar.modules.figura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.dorleza.figura.config.ConfigManager;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.model.FiguraModelPart;
import org.dorleza.figura.parsers.LuaScriptParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class CompatMixinsTest {
    public static class Nil {
        public boolean isnil() {
            return true;
        }
    }

    public static class NotNil {
        public boolean isnil() {
            return false;
        }
    }

    @Test
    void configInitTurnsBothSettingsOffAndSavesOnlyOnAChange() throws Exception {
        Path file = ConfigManager.getConfigFile();
        Files.writeString(file, "{\"first_person_matrices\": true, \"format_script\": 2, \"avatar_source\": 1}");
        ConfigManager.init();
        assertEquals(false, Configs.FIRST_PERSON_MATRICES.value);
        assertEquals(0, Configs.FORMAT_SCRIPT.value);
        assertEquals(1, Configs.AVATAR_SOURCE.value);
        String saved = Files.readString(file);
        assertEquals(true, saved.contains("\"first_person_matrices\": false") && saved.contains("\"format_script\": 0"), saved);

        // The file time is pinned to a fixed value; a second init with the settings already off
        // must leave it untouched.
        FileTime old = FileTime.fromMillis(1_000_000);
        Files.setLastModifiedTime(file, old);
        ConfigManager.init();
        assertEquals(old, Files.getLastModifiedTime(file), "nothing changed, nothing written");
        // Resets avatar_source, which this test set to 1.
        Configs.AVATAR_SOURCE.value = 0;
    }

    @Test
    void aNilTextureReachesThePartAsNull() {
        Object notNil = new NotNil(), plain = "texture";
        // The setters go by isnil's result, not the type: a NotNil and a plain string are stored
        // as the same instances.
        FiguraModelPart part = new FiguraModelPart().setPrimaryTexture("CUSTOM", new Nil()).setSecondaryTexture("CUSTOM", new Nil());
        assertNull(part.primaryTexture);
        assertNull(part.secondaryTexture);
        assertEquals("CUSTOM", part.primaryTextureType);
        part.setPrimaryTexture("CUSTOM", notNil).setSecondaryTexture("CUSTOM", plain);
        assertSame(notNil, part.primaryTexture);
        assertSame(plain, part.secondaryTexture);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "\uFEFFprint(1)|print(1)",
            "#!/usr/bin/lua\\nprint(1)\\nprint(2)|print(1)\\nprint(2)",
            "#!lua\\rprint(1)|print(1)",
            "#!lua\\r\\nprint(1)|print(1)",
            "\uFEFF#!lua\\nprint(1)|print(1)",
            "#!only a hashbang|''",
            "print('#!')|print('#!')",
            "''|''"})
    void scriptsLoseTheirByteOrderMarkAndHashbangLine(String escaped, String parsedEscaped) {
        // CSV values cannot hold line breaks, so escaped \n and \r are expanded. The cases show
        // that CR and CRLF both end the hashbang, that a hashbang with no line break leaves an
        // empty script, and that "#!" later in a line stays.
        String source = escaped.replace("\\n", "\n").replace("\\r", "\r"), parsed = parsedEscaped.replace("\\n", "\n");
        assertEquals(parsed, new String(LuaScriptParser.parseScript("main", source).getAsByteArray(), StandardCharsets.UTF_8));
    }
}
