/*
 * Checks that field flags saved through Options reach FileConverter's HTML output.
 */
package com.obtetro.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConverterTest {
  @TempDir
  Path dir;

  /**
   * Options.save sets a shared static, so each call replaces the flags of the one before; 226 is
   * FileConverter's HTML format code.
   */
  private String convert(int fieldFlags) throws Exception {
    Path in = dir.resolve("a.html");
    Files.writeString(in, "<html><head><title>T</title><meta name=\"author\" content=\"Ann\"></head>"
        + "<body><p>x</p></body></html>");
    Options opts = new Options();
    opts.setFieldFlags(fieldFlags);
    opts.save();
    FileConverter converter = new FileConverter();
    converter.setOutputFormat(226);
    converter.setInputFile(in.toString());
    converter.setOutputFile(dir.resolve("a.out").toString());
    assertEquals(0, converter.execute());
    return Files.readString(dir.resolve("a.out"));
  }

  @Test
  void savedFieldFlagsLeaveOutTheFileNameOrTheOtherProperties() throws Exception {
    // Flag 1 drops only the resourceName meta, which carries the input file name a.html; flag 2
    // drops the author meta and keeps that one.
    String html = convert(1);
    assertFalse(html.contains("resourceName"));
    assertTrue(html.contains("content=\"Ann\""));

    html = convert(2);
    assertTrue(html.contains("name=\"resourceName\" content=\"a.html\""));
    assertFalse(html.contains("content=\"Ann\""));
  }
}
