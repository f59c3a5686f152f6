/*
 * Runs TextExtractor in a child JVM in the temporary folder, feeding it standard input and sending
 * its standard output to a file named stdout, then checks its exit code and the files it leaves.
 * Each test starts from a.html, which has a title, an author meta element and one paragraph.
 */
package com.evnorex.textextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts TextExtractor as its own process, since main ends in System.exit. */
class TextExtractorTest {
  @TempDir
  Path dir;

  @BeforeEach
  void writeInput() throws Exception {
    Files.writeString(dir.resolve("a.html"), "<html><head><title>The Title</title>"
        + "<meta name=\"author\" content=\"Ann\"></head><body><p>Body words</p></body></html>");
  }

  /**
   * Uses the test JVM's own java binary and class path so TextExtractor and its libraries load
   * alike; args follow the class name, and relative names such as a.html and TextExtractor.err
   * resolve in the temporary folder.
   */
  private int run(String stdin, String... args) throws Exception {
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        TextExtractor.class.getName());
    pb.command().addAll(List.of(args));
    pb.directory(dir.toFile()).redirectOutput(dir.resolve("stdout").toFile());
    Process p = pb.start();
    // Closing standard input after writing ends the input, so an interactive session sees only the
    // given lines; an empty string closes it at once.
    p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    return p.waitFor();
  }

  private String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  @Test
  void convertsFromTheCommandLineToTxtAndHtml() throws Exception {
    assertEquals(0, run("", "-in", "a.html", "-out", "a.txt"));
    assertTrue(read("a.txt").contains("Body words"));
    assertFalse(read("a.txt").contains("The Title"));

    assertEquals(0, run("", "-o", "html", "-in", "a.html", "-out", "b.html"));
    assertTrue(read("b.html").contains("<p>Body words</p>"));
    assertFalse(read("b.html").contains("<meta"));
  }

  @Test
  void badCommandLineExitsWith255() throws Exception {
    assertEquals(255, run("", "-in", "a.html", "-x"));
    assertTrue(read("TextExtractor.err").contains("Invalid argument - -x"));
  }

  @Test
  void interactiveSessionConvertsAndEndsAfterThreeUnknownCommands() throws Exception {
    assertEquals(0, run("o html\nin a.html\nout b.html\nrun\nexit\n", "-i"));
    assertTrue(read("b.html").contains("<p>Body words</p>"));

    // The é names check that names sent on standard input as UTF-8 reach the file system intact.
    Files.copy(dir.resolve("a.html"), dir.resolve("café.html"));
    assertEquals(0, run("in café.html\nout é.txt\nrun\nexit\n", "-i"));
    assertTrue(read("é.txt").contains("Body words"));

    // The third unknown command ends the session with exit code 0, so the later in, out and run
    // never take effect and c.txt is never written.
    assertEquals(0, run("foo\nbar\nbaz\nin a.html\nout c.txt\nrun\nexit\n", "-i"));
    assertTrue(read("stdout").contains("Invalid command - baz"));
    assertFalse(new File(dir.toFile(), "c.txt").exists());
  }

  @Test
  void reportsBadFilesAndFailedExtractions() throws Exception {
    assertEquals(255, run("", "-in", "missing.doc", "-out", "a.txt"));
    assertTrue(read("TextExtractor.err").contains("Invalid input file"));
    assertEquals(255, run("", "-in", "a.html", "-out", "no/a.txt"));
    assertTrue(read("TextExtractor.err").contains("Invalid output file"));

    // A PDF header with no valid body makes the conversion fail: the command line exits with 1,
    // while an interactive run exits with 0 and only logs the error.
    Files.writeString(dir.resolve("bad.pdf"), "%PDF-1.4\nnot a pdf\n");
    assertEquals(1, run("", "-in", "bad.pdf", "-out", "bad.txt"));
    assertTrue(read("TextExtractor.err").contains("bad.pdf"));
    assertEquals(0, run("in bad.pdf\nout bad.txt\nrun\nexit\n", "-i"));
    assertTrue(read("TextExtractor.err").contains("Extraction error - 1"));
  }
}
