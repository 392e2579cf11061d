/*
 * Checks that a program tokenized to a file with tokenizeToFile runs from that file with the same
 * result and variables as from source. It also checks that errors still cite source lines, and
 * that a file of another language, of a newer version, empty or missing is refused. The compile
 * helper writes source into the JUnit temporary folder and returns the compiled path, which
 * processFromFile reads into a fresh context.
 */
package dev.valdeto.processor;

import dev.valdeto.context.LARFContext;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.exception.LARFException;
import dev.valdeto.tokens.Token;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompiledFileTest {
    /**
     * Traced: the loop runs four times, so i ends at 4 and n at 16; 16 > 10 sets m to 16, and the
     * last line gives 16 + max(4, 2) = 20.
     */
    private static final String PROGRAM = "n = 1\ni = 0\nwhile ( i < 4 ) {\n  i = i + 1\n  n = n * 2\n}\nif ( n > 10 ) { m = n } else { m = 0 }\nm + max ( i , 2 )\n";

    @TempDir
    Path folder;

    private static Object value(LARFContext context, String name) {
        // Assumes the named variable is held as a token and unwraps its value.
        return ((Token<?>) context.getContextObject(name)).getValue();
    }

    private String compile(ScriptConfig config, String source) throws IOException {
        // Both file names are fixed, so each call overwrites the previous source and compiled
        // file; a returned path stays valid only until the next compile.
        Path file = folder.resolve("program.script");
        Files.writeString(file, source);
        String compiled = folder.resolve("program.larf").toString();
        new LARFProcessor(config).tokenizeToFile(file.toString(), compiled);
        return compiled;
    }

    @Test
    void runsTheSameFromTheCompiledFile() throws IOException {
        LARFContext fromSource = new LARFContext();
        Object expected = new LARFProcessor(new ScriptConfig(), fromSource).process(PROGRAM).getValue();
        assertEquals(20, expected);

        LARFContext fromFile = new LARFContext();
        String compiled = compile(new ScriptConfig(), PROGRAM);
        assertEquals(expected, new LARFProcessor(new ScriptConfig()).processFromFile(compiled, fromFile).getValue());
        assertEquals(value(fromSource, "n"), value(fromFile, "n"));
        assertEquals(value(fromSource, "m"), value(fromFile, "m"));

        String error = new LARFProcessor(new ScriptConfig()).processFromFile(compile(new ScriptConfig(), "x = 1\n\nx / 0"), new LARFContext()).getValue().toString();
        assertTrue(error.contains("at program.script:3"), error);
    }

    @Test
    void refusesOtherLanguagesNewerVersionsAndBadFiles() throws IOException {
        // The anonymous subclass only changes the language id or version written into the compiled
        // file; each compile reuses one output path, so each file is checked before the next
        // compile overwrites it.
        String other = compile(new ScriptConfig("Other", 1.0) { }, PROGRAM);
        LARFException ex = assertThrows(LARFException.class, () -> new LARFProcessor(new ScriptConfig()).processFromFile(other, new LARFContext()));
        assertEquals("Attempted to load file for language Other, but current language is Script!", ex.getMessage());

        String newer = compile(new ScriptConfig("Script", 2.0) { }, PROGRAM);
        ex = assertThrows(LARFException.class, () -> new LARFProcessor(new ScriptConfig()).processFromFile(newer, new LARFContext()));
        assertTrue(ex.getMessage().startsWith("Script language version mismatch: Attempted to load file of version 2.0"), ex.getMessage());

        Path empty = Files.createFile(folder.resolve("empty.larf"));
        ex = assertThrows(LARFException.class, () -> new LARFProcessor(new ScriptConfig()).processFromFile(empty.toString(), new LARFContext()));
        assertTrue(ex.getMessage().startsWith("Unable to extract tokens from file: "), ex.getMessage());
        ex = assertThrows(LARFException.class, () -> new LARFProcessor(new ScriptConfig()).processFromFile(folder.resolve("missing.larf").toString(), new LARFContext()));
        assertTrue(ex.getMessage().startsWith("Unable to extract tokens from file: "), ex.getMessage());
    }
}
