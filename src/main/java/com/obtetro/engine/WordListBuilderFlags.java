/*
 * Declares int flag constants for word-list building; only one is defined.
 */
package com.obtetro.engine;

public class WordListBuilderFlags {
    // enable caching for field values
    public static final int dtsWordListEnableFieldValuesCache  	 = 1; 

}
