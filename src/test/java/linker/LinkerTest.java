/*
 * Tests the linker end to end by laying out small sites in a temporary directory, running the
 * linker there as a separate process, and checking the exit code, the printed output and the files
 * left behind. Each test builds its pages and stylesheets with write, runs linker with flags such
 * as -init or -verbose, and then inspects the results with read. Some tests run linker more than
 * once on the same folder, so each later run sees what the earlier one wrote. JUnit gives every
 * test method a fresh site directory.
 */
package linker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* runs Linker.main as a user does: a child JVM whose working directory is the site */
class LinkerTest{
    /**
     * The link tag expected in one.html. The page's file stem names the folder under styles that
     * holds its header.css.
     */
    private static final String ONE_LINK = "<link rel=\"stylesheet\" href=\"styles/one/header.css\"/>";

    @TempDir
    Path site;

    /**
     * Carries the child's exit status together with its full standard output and error, decoded
     * with the platform default charset.
     */
    record Run(int exitCode, String out, String err){}

    private Run linker(Path dir, String... args) throws IOException, InterruptedException{
        // Starts the java binary of the running JVM with the same class path, so the child finds
        // the compiled Linker without a separate build.
        var command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "linker.Linker"));
        command.addAll(List.of(args));
        // Setting the working directory to dir makes the linker's relative paths resolve inside
        // that site.
        var process = new ProcessBuilder(command).directory(dir.toFile()).start();
        var out = new String(process.getInputStream().readAllBytes());
        var err = new String(process.getErrorStream().readAllBytes());
        // Both streams are read to their end before waitFor, so the status is taken after the
        // child has closed its output.
        return new Run(process.waitFor(), out, err);
    }

    private void write(String file, String content) throws IOException{
        // Creates any missing parent folders, so a nested path such as css/text.css can be written
        // in one call.
        Files.createDirectories(site.resolve(file).getParent());
        Files.writeString(site.resolve(file), content);
    }

    private String read(String file) throws IOException{
        return Files.readString(site.resolve(file));
    }

    @Test
    void initMovesEveryCssToStylesAndLinksEveryPage() throws Exception{
        write("main.css", "body{}");
        write("css/text.css", "p{}");
        write("one.html", "<html><head><title>one</title></head><body></body></html>");
        write("two.html", "<html><head><title>two</title></head><body></body></html>");

        var run = linker(site, "-init");

        assertEquals(0, run.exitCode(), run.err());
        // The two stylesheets end up flat in styles and their source files are removed. The folder
        // name css is dropped. Header lines are sorted because the test does not fix the order of
        // the imports.
        assertAll(
                () -> assertTrue(Files.isRegularFile(site.resolve("styles/main.css"))),
                () -> assertTrue(Files.isRegularFile(site.resolve("styles/text.css"))),
                () -> assertFalse(Files.exists(site.resolve("main.css"))),
                () -> assertFalse(Files.exists(site.resolve("css/text.css"))),
                () -> assertEquals(List.of("@import url(../main.css);", "@import url(../text.css);"),
                        Files.readAllLines(site.resolve("styles/one/header.css")).stream().sorted().toList()),
                () -> assertEquals(List.of("@import url(../main.css);", "@import url(../text.css);"),
                        Files.readAllLines(site.resolve("styles/two/header.css")).stream().sorted().toList()),
                () -> assertTrue(read("one.html").contains(ONE_LINK)),
                () -> assertTrue(read("two.html").contains("href=\"styles/two/header.css\"")));
    }

    @Test
    void linkImportsThePagesOwnCssAndReplacesItsOwnLink() throws Exception{
        var cdnLink = "<link rel=\"stylesheet\" href=\"https://cdn.example/x.css\">";
        write("main.css", "body{}");
        write("one.html", "<html><head>" + cdnLink + "</head><body></body></html>");
        write("two.html", "<html><head><title>two</title></head><body></body></html>");
        linker(site, "-init");
        var firstRun = read("one.html");
        // Places a stylesheet in one.html's own folder after init, so only that page's header
        // should pick it up.
        write("styles/one/extra.css", "h1{}");

        var run = linker(site);

        assertEquals(0, run.exitCode(), run.err());
        assertAll(
                () -> assertTrue(read("styles/one/header.css").contains("@import url(extra.css);")),
                () -> assertTrue(read("styles/one/header.css").contains("@import url(../main.css);")),
                () -> assertFalse(read("styles/two/header.css").contains("extra.css")),
                () -> assertTrue(firstRun.contains(ONE_LINK + cdnLink), firstRun),
                () -> assertEquals(firstRun, read("one.html")));
    }

    @Test
    void verboseReportsEachStepAndCompletion() throws Exception{
        write("one.html", "<html><head></head></html>");

        // The flags combine in one run. The later run without flags shows that quiet mode prints
        // nothing at all.
        var verbose = linker(site, "-init", "-verbose");
        var quiet = linker(site);

        assertAll(
                () -> assertTrue(verbose.out().contains("Initialising..."), verbose.out()),
                () -> assertTrue(verbose.out().contains("Found 1 html files"), verbose.out()),
                () -> assertTrue(verbose.out().contains("Injecting into one.html"), verbose.out()),
                () -> assertTrue(verbose.out().strip().endsWith("LINKING COMPLETE!"), verbose.out()),
                () -> assertEquals("", quiet.out()));
    }

    @Test
    void checksRefuseWhatTheLinkerCannotDo() throws Exception{
        // Each case uses its own sub-folder, so every run sees only its own layout.
        write("fresh/one.html", "<html></html>");
        var notInitialised = linker(site.resolve("fresh"));
        // A styles folder alone is enough for the project to count as already initialised.
        write("done/styles/global.css", "body{}");
        var initialisedTwice = linker(site.resolve("done"), "-init");
        var unknown = linker(site.resolve("done"), "-link");
        write("twice/one.html", "<html></html>");
        write("twice/styles/one/header.css", "");
        // Two header.css files that both belong to page one.
        write("twice/styles/pages/one/header.css", "");
        var twoHeaders = linker(site.resolve("twice"));

        assertAll(
                () -> assertTrue(notInitialised.err().contains("not initialised"), notInitialised.err()),
                () -> assertTrue(notInitialised.out().contains("LINKING FAILED!")),
                () -> assertFalse(Files.exists(site.resolve("fresh/styles"))),
                () -> assertEquals("<html></html>", read("fresh/one.html")),
                () -> assertEquals(1, initialisedTwice.exitCode()),
                () -> assertTrue(initialisedTwice.err().contains("Project already initialised!")),
                () -> assertNotEquals(0, unknown.exitCode()),
                () -> assertTrue(unknown.err().contains("unknown parameter \"-link\""), unknown.err()),
                () -> assertTrue(twoHeaders.err().contains("Multiple header instances"), twoHeaders.err()),
                () -> assertTrue(twoHeaders.out().contains("LINKING FAILED!")),
                () -> assertEquals("<html></html>", read("twice/one.html")));
    }

    @Test
    void linkHandlesEachPageShapeLosingNoCharacter() throws Exception{
        var newLine = System.lineSeparator();
        // Covers three page shapes: one with a head, one with html but no head, and one plain text
        // with no html at all.
        write("one.html", "<html><head><title>x</title></head><body></body></html>");
        write("sub/bare.html", "<html><body>x</body></html>");
        write("plain.html", "plain text");

        linker(site, "-init");

        assertAll(
                () -> assertEquals("<html><head>" + newLine + "<!-- linker css header insert -->" + newLine
                        + "        " + ONE_LINK + "<title>x</title></head><body></body></html>", read("one.html")),
                () -> assertTrue(read("sub/bare.html").startsWith("<html>" + newLine
                        + "<!-- linker default head insert -->"), read("sub/bare.html")),
                () -> assertTrue(read("sub/bare.html").endsWith("</head><body>x</body></html>")),
                () -> assertTrue(read("sub/bare.html").contains("href=\"../styles/bare/header.css\"")),
                () -> assertTrue(read("plain.html").startsWith("plain text" + newLine
                        + "<!-- linker default html insert -->" + newLine + "<!DOCTYPE html>"), read("plain.html")),
                () -> assertTrue(read("plain.html").contains("href=\"styles/plain/header.css\"")));
    }
}
