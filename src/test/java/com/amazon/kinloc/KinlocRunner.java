/*
 * Test helpers for the pseudo-localizer: run calls Main in this process with System.err redirected
 * into a UTF-8 buffer and returns what was logged, while write and read move UTF-8 text to and
 * from files.
 */
package com.amazon.kinloc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs the pseudo-localizer in this JVM and collects what it logs to the console. */
final class KinlocRunner {
    static String run(String... args) throws Exception {
        PrintStream err = System.err;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
        return log.toString("UTF-8");
    }

    static File write(File file, String text) throws IOException {
        // Creates any missing parent folders, so tests can write straight into nested paths such
        // as values/strings.xml.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
