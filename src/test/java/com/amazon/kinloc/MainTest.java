/*
 * Runs the pseudo-localizer end to end on files made in a temporary folder and checks what it
 * writes and logs. Android string resources get a values-cs-rCZ copy beside their values folder
 * unless an output folder is given, and that folder then receives the input's relative tree;
 * strings.js, .properties and .mi files are rewritten in their own formats. Most tests go through
 * KinlocRunner.run in this JVM, while the help and version options run in a child process and the
 * file search is called directly through findMySource.
 */
package com.amazon.kinloc;

import static com.amazon.kinloc.KinlocRunner.read;
import static com.amazon.kinloc.KinlocRunner.run;
import static com.amazon.kinloc.KinlocRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pseudo-localizer's jobs through Main, with the default settings (hashcode on). */
public class MainTest {
    /**
     * Shared input covering each resource case: plain text, inline markup, an escaped apostrophe,
     * format arguments inside an xliff:g tag, a row marked not translatable, a non-string dimen
     * and a string-array item.
     */
    private static final String STRINGS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<resources xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\">\n"
            + "    <string name=\"app_name\">Kindle</string>\n"
            + "    <string name=\"hello\">Hello <b>world</b></string>\n"
            + "    <string name=\"apos\">Don\\'t go</string>\n"
            + "    <string name=\"count\">%1$d files in <xliff:g id=\"dir\">%2$s</xliff:g></string>\n"
            + "    <string name=\"keep\" translatable=\"false\">Keep</string>\n"
            + "    <dimen name=\"pad\">4dp</dimen>\n"
            + "    <string-array name=\"planets\">\n"
            + "        <item>Mars</item>\n"
            + "    </string-array>\n"
            + "</resources>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderArgumentWritesTheCzechValuesFolder() throws Exception {
        File res = tmp.newFolder("res");
        write(new File(res, "values/strings.xml"), STRINGS);
        write(new File(res, "values-fr/strings.xml"), STRINGS);

        // With -e 30 each value is expected as an opening bracket, accented text, tilde padding,
        // then # and an id suffix; app_name keeps its text, the markup, the escape and the xliff:g
        // content stay as they are, and the untranslatable row, the dimen and blank lines are
        // dropped.
        String log = run(res.getPath(), "-e", "30");

        String out = read(new File(res, "values-cs-rCZ/strings.xml"));
        assertTrue(log, log.contains("I: New file: "));
        assertTrue(out, out.contains("<string name=\"app_name\">Kindle</string>"));
        assertTrue(out, out.contains("<string name=\"hello\">[Ĥéļļö <b>ŵöŕļđ</b> ~~~~#"));
        assertTrue(out, out.contains("<string name=\"apos\">[Đöñ\\'ţ ĝö ~~~#"));
        assertTrue(out, out.contains("[%1$d ƒîļéš îñ <xliff:g id=\"dir\">%2$s</xliff:g> "));
        assertTrue(out, out.contains("<item>[Ṁåŕš ~~#"));
        assertFalse(out, out.contains("keep"));
        assertFalse(out, out.contains("dimen"));
        assertFalse(out, out.contains("\n\n"));
        // Only the base values folder is localized, so values-fr gets no Czech sibling.
        assertFalse(new File(res, "values-fr-cs-rCZ").exists());
        assertFalse(new File(res, "values-cs-rCZ/strings.xml").length() == 0);
    }

    @Test
    public void noArgumentSearchesTheWorkingDirectory() throws Exception {
        File dir = tmp.newFolder("app");
        write(new File(dir, "res/values/strings.xml"), STRINGS);
        String userDir = System.getProperty("user.dir");
        // The search starts from user.dir, which is pointed at the temp folder and restored in
        // finally so later tests see the real working directory.
        System.setProperty("user.dir", dir.getAbsolutePath());
        try {
            run();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertTrue(new File(dir, "res/values-cs-rCZ/strings.xml").isFile());
    }

    @Test
    public void outputFolderMirrorsTheInputTree() throws Exception {
        File res = tmp.newFolder("res");
        File out = tmp.newFolder("out");
        write(new File(res, "values/strings.xml"), STRINGS);

        // -i with a trailing slash, -r and -o put values/strings.xml under the output folder and
        // leave the input tree without a values-cs-rCZ folder.
        run("-i", res.getPath() + "/", "-r", "-o", out.getPath());

        assertTrue(read(new File(out, "values/strings.xml")).contains("Ĥéļļö"));
        assertFalse(new File(res, "values-cs-rCZ").exists());

        // A single input file goes into the output folder under its own name.
        File single = tmp.newFolder("single");
        run(new File(res, "values/strings.xml").getPath(), "-o", single.getPath());
        assertTrue(read(new File(single, "strings.xml")).contains("Ĥéļļö"));
    }

    @Test
    public void reservedIdKeepsItsCdataText() throws Exception {
        File strings = write(new File(tmp.getRoot(), "res/values/strings.xml"), "<resources>\n"
                + "    <string name=\"app_name\"><![CDATA[My <b>App</b>]]></string>\n"
                + "    <string name=\"click\"><![CDATA[Click <b>here</b>]]></string>\n</resources>\n");
        run(strings.getPath());
        String out = read(new File(tmp.getRoot(), "res/values-cs-rCZ/strings.xml"));
        // The app_name row is copied unchanged even as CDATA, while the other CDATA text is
        // accented with its markup left in place.
        assertTrue(out, out.contains("<string name=\"app_name\"><![CDATA[My <b>App</b>]]></string>"));
        assertTrue(out, out.contains("<![CDATA[Çļîçķ <b>ĥéŕé</b>]]>"));
    }

    @Test
    public void outputFolderGetsTheFoldersOfTheInputTree() throws Exception {
        File proj = tmp.newFolder("proj");
        File out = tmp.newFolder("outdir");
        write(new File(proj, "app/res/values/strings.xml"), STRINGS);
        write(new File(proj, "web/js/strings.js"), "strings.init({\n    greeting: \"Hello\"\n});\n");

        // The project holds both an Android tree and a strings.js, and each is expected in the
        // output folder at its own path relative to the input folder.
        run(proj.getPath(), "-o", out.getPath());

        assertTrue(read(new File(out, "app/res/values/strings.xml")).contains("Ĥéļļö"));
        assertTrue(read(new File(out, "web/js/strings.js")).contains("Ĥéļļö"));
    }

    @Test
    public void checkTimeStampSkipsANewerTarget() throws Exception {
        File res = tmp.newFolder("res");
        File source = write(new File(res, "values/strings.xml"), STRINGS);
        File target = write(new File(res, "values-cs-rCZ/strings.xml"), "<resources/>");
        // The source is made ten seconds older than the target, so --checkTimeStamp leaves the
        // target as it is and logs the skip; the second run, without the flag, overwrites it.
        source.setLastModified(target.lastModified() - 10000);

        String log = run(res.getPath(), "--checkTimeStamp");
        assertEquals("<resources/>", read(target));
        assertTrue(log, log.contains("already exists, skip."));

        run(res.getPath());
        assertTrue(read(target).contains("Ĥéļļö"));
    }

    @Test
    public void textWritesPseudoOut() throws Exception {
        run("--text", "Save %s now", "--id", "save", "-e", "20");
        // The expected suffix is the low 16 bits of the id's hashCode in lowercase hex with no
        // leading zeros, as Integer.toHexString gives them; pseudo.out is resolved against the
        // working directory.
        assertEquals("[Šåṽé %s ñöŵ ~~~#" + Integer.toHexString("save".hashCode() & 0xffff) + "]\n",
                read(new File("pseudo.out")));
    }

    @Test
    public void debugLogsEachTextChange() throws Exception {
        File file = write(new File(tmp.getRoot(), "values/strings.xml"), STRINGS);
        String log = run(file.getPath(), "-d");
        // -d logs each value before and after its change and names the rows skipped as not
        // translatable.
        assertTrue(log, log.contains("I: Old: Mars"));
        assertTrue(log, log.contains("I: New: Ṁåŕš"));
        assertTrue(log, log.contains("Translatable FALSE: keep"));
    }

    @Test
    public void verboseIsTakenInItsLongForm() throws Exception {
        File file = write(new File(tmp.getRoot(), "values/strings.xml"), STRINGS);
        String log = run("--verbose", file.getPath());
        assertTrue(log, log.contains("INFO: file "));
        assertTrue(new File(tmp.getRoot(), "values-cs-rCZ/strings.xml").isFile());
    }

    @Test
    public void updateCheckFailsQuietlyAndProcessesNothing() throws Exception {
        File file = write(new File(tmp.getRoot(), "values/strings.xml"), STRINGS);
        // -u tries to load a remote config; the failure is expected in the log, and no output
        // folder may appear.
        String log = run("-d", "-u", file.getPath());
        assertTrue(log, log.contains("Critical error attempting to load the remote config"));
        assertFalse(new File(tmp.getRoot(), "values-cs-rCZ").exists());
    }

    @Test
    public void helpAndVersionPrintAndExitWithOne() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        for (String option : new String[] { "-h", "--version" }) {
            // Each option runs in a child JVM built from this JVM's java binary and class path,
            // with stderr merged into stdout, so that its exit status of 1 and its printed text
            // can both be read.
            Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    Main.class.getName(), option).redirectErrorStream(true).start();
            String printed = new String(p.getInputStream().readAllBytes(), "UTF-8");
            assertEquals(1, p.waitFor());
            assertTrue(printed, printed.contains(option.equals("-h") ? "Usage: pseudolocalizer" : "application.version = 1.0"));
        }
    }

    @Test
    public void stringsJsValuesAreReplacedInsideTheirWrapper() throws Exception {
        File js = write(new File(tmp.getRoot(), "strings.js"), "strings.init({\n    greeting: \"Hello\"\n});\n");
        File out = new File(tmp.getRoot(), "out.js");
        // -e 0 leaves out the tilde padding, the suffix comes from the key greeting, and the
        // strings.init wrapper and the quotes are kept.
        run(js.getPath(), "-o", out.getPath(), "-e", "0");
        assertEquals("strings.init({\n    greeting: \"[Ĥéļļö#" + Integer.toHexString("greeting".hashCode() & 0xffff)
                + "]\"\n});\n", read(out));
    }

    @Test
    public void propertiesValuesAreReplacedWithoutPadding() throws Exception {
        // In ISO-8859-1, the encoding of .properties files.
        File props = new File(tmp.getRoot(), "app.properties");
        // The file is written as ISO-8859-1 so the é takes one byte; the output, read as UTF-8, is
        // expected accented but without brackets, padding or suffix, and with {0} and the escaped
        // \n kept.
        java.nio.file.Files.write(props.toPath(), "title = Café {0}\\n\n".getBytes("ISO-8859-1"));
        File out = new File(tmp.getRoot(), "out.properties");
        run(props.getPath(), "-o", out.getPath());
        assertEquals("title = Çåƒé {0}\\n\n", read(out));
    }

    @Test
    public void masonValuesArePaddedByKeyAndKeepTheirComma() throws Exception {
        File mi = write(new File(tmp.getRoot(), "text.mi"), "  'hi' => 'Hi',\n  'bye' => 'Hi',\n");
        File out = new File(tmp.getRoot(), "out.mi");
        run(mi.getPath(), "-o", out.getPath(), "-e", "0");
        List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(out.toPath()));
        assertTrue(lines.get(0), lines.get(0).matches("  'hi' => '\\[Ĥî#[0-9a-f]+\\]',"));
        assertTrue(lines.get(1), lines.get(1).matches("  'bye' => '\\[Ĥî#[0-9a-f]+\\]',"));
        // Both values are Hi, yet their suffixes must differ because they come from the keys; the
        // value starts at index 10, after two spaces, 'hi', a space, => and a space, and at index
        // 11 after 'bye'.
        assertFalse(lines.get(0).substring(10).equals(lines.get(1).substring(11)));
    }

    @Test
    public void recursiveSearchAndFilterChooseTheFiles() throws Exception {
        File root = tmp.getRoot();
        File strings = write(new File(root, "res/values/strings.xml"), STRINGS);
        File widget = write(new File(root, "res/values/widget-strings.xml"), STRINGS);
        write(new File(root, "res/values/dimens.xml"), STRINGS);
        write(new File(root, "res/values-fr/strings.xml"), STRINGS);
        File js = write(new File(root, "web/strings.js"), "");
        write(new File(root, "web/locale/strings.js"), "");
        write(new File(root, "app.properties"), "");

        // From the root, the search is expected to return strings.xml and widget-strings.xml under
        // res/values plus web/strings.js, leaving out dimens.xml, values-fr, web/locale and
        // app.properties.
        assertEquals(set(strings, widget, js), set(Main.findMySource(null, root, true, "").toArray(new File[0])));
        assertEquals(set(widget), set(Main.findMySource(null, root, true, "widget-strings.xml").toArray(new File[0])));
        // Without recursion the search does not enter a folder's subfolders, so res yields
        // nothing, while a file named directly is returned whatever its type.
        assertEquals(set(), set(Main.findMySource(null, new File(root, "res"), false, "").toArray(new File[0])));
        assertEquals(set(new File(root, "app.properties")),
                set(Main.findMySource(null, new File(root, "app.properties"), false, "").toArray(new File[0])));
    }

    /**
     * Absolute paths in a TreeSet make the comparisons ignore order and duplicates.
     */
    private static java.util.Set<String> set(File... files) {
        java.util.Set<String> paths = new java.util.TreeSet<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }
}
