/*
 * Engine options. save makes them the ones that every later FileConverter.execute uses. Field
 * flags leave fields out of the output: 1 the file name field, 2 the other document properties.
 */
package com.obtetro.engine;

public class Options {
  static final int skipFileNameField = 1;
  static final int skipDocumentProperties = 2;

  static int savedFieldFlags = 0;

  private int fieldFlags = 0;

  public void setFieldFlags(int f) {
    fieldFlags = f;
  }

  public void save() {
    savedFieldFlags = fieldFlags;
  }
}
