/*
 * Wraps a native word-list builder from the dtsjava library, which the static block loads before
 * any instance exists. The constructor creates the native state, clone copies it into the new
 * object, and finalize releases it. The list methods pass their arguments to native calls and
 * return the int result unchanged. After a list is built, getCount, getNthWord and getNthWordCount
 * read it, and the last two share a one-entry cache keyed by iCurrentWord, which openIndex resets.
 * The filter and flags are plain fields with a getter and a setter each.
 */
package com.obtetro.engine;

public class WordListBuilder implements Cloneable {
  static {
      System.loadLibrary("dtsjava");
  }

  public WordListBuilder() {
      flags = 0;
      native_create();
  }
  /**
   * super.clone must run first so that native_clone has the new object to fill in; the copy begins
   * with this object's field values.
   */
  public Object clone() throws CloneNotSupportedException {
  	  WordListBuilder newObj = (WordListBuilder) super.clone(); 
      native_clone(newObj);
      return newObj;
  }
  
  protected void finalize() {
     native_delete();
  }
  
  private native void native_create();
  private native void native_clone( WordListBuilder hOut );
  private native void native_delete();
  private native int native_getNthWord(int i);
  
  private long hNative64 = 0;
  private int hNative32 = 0;
  private int count = 0;
  private int flags = 0;
  private int lastError = 0;
  
  /**
   * Index of the word now held in currentWord and currentWordCount; the native lookup is skipped
   * when a request matches it.
   */
  private int iCurrentWord;
  private int currentWordCount; // current word count (when currentWord is valid)
  private String currentWord;
  private SearchFilter searchFilter;
  
  public int getCount() {
    return count;
  }
  
  /**
   * A repeated call with the same index returns the cached currentWord without a native call, so
   * getNthWord and getNthWordCount for one index cost one lookup between them.
   */
  public String getNthWord(int i) {
    if( i != iCurrentWord )
      native_getNthWord(i);
    return currentWord;
  }
  
  public int getNthWordCount( int i ) {
    if( i != iCurrentWord )
      native_getNthWord(i);
    return currentWordCount;
  }

  private native int native_listWords( String word, int includeFileCounts );
  private native int native_openIndex( String wordListFile );
  private native void native_closeIndex();
  private native int native_listMatchingWords( String wildcardPattern, int includeFileCounts, int iFirst, int iLast );
  private native int native_listFields();
  private native int native_listFieldValues( String fieldName, String wildcardPattern, int includeFileCounts);
  
  public int listWords( String word, int includeFileCounts ) {
    return native_listWords( word, includeFileCounts );
  }
  
  private native boolean native_sort(int sortcode);
  
	public int listMatchingWords( String wildcardPattern, int includeFileCounts, int iFirst, int iLast ) {
		return native_listMatchingWords( wildcardPattern, includeFileCounts, iFirst, iLast );
	}
	
	public int listFieldValues( String fieldName, String wildcardPattern, int includeFileCounts ) {
		return native_listFieldValues( fieldName, wildcardPattern, includeFileCounts );
	}
	  
	public int listFields() {
		return native_listFields();
	}
	  
  public int openIndex( String indexLocation ) {
    // -1 matches no word index, so the first getNthWord or getNthWordCount after opening always
    // makes the native call.
    iCurrentWord = -1;
    return native_openIndex( indexLocation );
  }

  public void closeIndex(  ) {
  	native_closeIndex();
  }
  
  public void setFilter( SearchFilter f ) {
    searchFilter = f;
  }
  
  public SearchFilter getFilter() {
    return searchFilter;
  }
  
  public boolean sort(int sortcode){
    return native_sort(sortcode);
  }
  
  public int getLastError() {
    return lastError;  
  }
  
  public void setFlags(int f) {
	flags=f;
  }
  
  public int getFlags() {
	return flags;
  }
  
}
