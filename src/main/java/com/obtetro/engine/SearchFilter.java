/*
 * A search filter that a WordListBuilder holds; the builder only stores and returns it.
 */
package com.obtetro.engine;

public class SearchFilter {
}
