/*
 * Converts one document to text or HTML with Tika's AutoDetectParser. The output format, input
 * file and output file are set first; execute then writes the output file in UTF-8, leaving out
 * the fields that the saved Options skip, and returns 0, or 1 after writing the reason to
 * System.err.
 */
package com.obtetro.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FileConverter {
  // output format codes
  static final int txtFormat = 238;
  static final int htmlFormat = 226;

  private int outputFormat = txtFormat;
  private String inputFile;
  private String outputFile;

  public void setOutputFormat(int f) {
    outputFormat = f;
  }

  public void setInputFile(String f) {
    inputFile = f;
  }

  public void setOutputFile(String f) {
    outputFile = f;
  }

  public int execute() {
    Path in = Path.of(inputFile);
    Metadata metadata = new Metadata();
    try (InputStream input = TikaInputStream.get(in, metadata);
         OutputStream output = Files.newOutputStream(Path.of(outputFile))) {
      if (outputFormat == htmlFormat) {
        new AutoDetectParser().parse(input, new FieldFilter(new ToHTMLContentHandler(output, "UTF-8"),
          Options.savedFieldFlags), metadata, new ParseContext());
      } else {
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        new AutoDetectParser().parse(input, new BodyContentHandler(writer), metadata, new ParseContext());
        writer.flush();
      }
      return 0;
    } catch (Exception e) {
      System.err.println(inputFile + ": " + e);
      return 1;
    }
  }

  /**
   * Drops the meta elements of the HTML head that the field flags skip: the one named
   * resourceName is the file name field, every other one a document property.
   */
  private static class FieldFilter extends ContentHandlerDecorator {
    private final int flags;
    private boolean skipping;

    FieldFilter(ContentHandler handler, int flags) {
      super(handler);
      this.flags = flags;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
      if ("meta".equals(localName)) {
        boolean fileName = TikaCoreProperties.RESOURCE_NAME_KEY.equals(atts.getValue("name"));
        skipping = (flags & (fileName ? Options.skipFileNameField : Options.skipDocumentProperties)) != 0;
        if (skipping)
          return;
      }
      skipping = false;
      super.startElement(uri, localName, name, atts);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
      if ("meta".equals(localName) && skipping)
        return;
      super.endElement(uri, localName, name);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      if (!skipping)
        super.ignorableWhitespace(ch, start, length);
    }
  }
}
