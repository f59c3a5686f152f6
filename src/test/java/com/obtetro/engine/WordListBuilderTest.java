/*
 * Indexes three small text files before each test and checks WordListBuilder's list calls through
 * the count they return and the words and document counts read back.
 */
package com.obtetro.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordListBuilderTest {
  @TempDir
  Path dir;

  WordListBuilder builder = new WordListBuilder();

  @BeforeEach
  void writeIndex() throws Exception {
    // Banana is in all three files, Ann in a and c, apple twice but only in a, giving 3, 2 and 1;
    // Author and Title lines are fields, Fruit is trimmed, and eight lowercase words result.
    Files.writeString(dir.resolve("a.txt"), "Author: Ann\nApple banana, apple.\n");
    Files.writeString(dir.resolve("b.txt"), "Author: Bob\nTitle:  Fruit \nBanana cherry\n");
    Files.writeString(dir.resolve("c.txt"), "Author: Ann\nbanana\n");
    assertEquals(0, builder.openIndex(dir.toString()));
  }

  /** Checks the count that a list call returns and reads the list back. */
  private List<String> list(int n) {
    assertEquals(n, builder.getCount());
    List<String> out = new ArrayList<>();
    for (int i = 0; i < n; i++)
      out.add(builder.getNthWord(i) + "=" + builder.getNthWordCount(i));
    return out;
  }

  @Test
  void listsWordsFromAWordOnWithDocumentCounts() {
    // Listing starts at the given word and runs to the end; a last argument of 0 leaves every
    // count at 0.
    assertEquals(List.of("bob=1", "cherry=1", "fruit=1", "title=1"), list(builder.listWords("Bob", 1)));
    assertEquals(List.of("ann=0", "apple=0", "author=0", "banana=0"), list(builder.listWords("", 0)).subList(0, 4));
  }

  @Test
  void listsMatchingWordsInARange() {
    // A* matches ann, apple and author; the range 1 to 2 keeps the second and third of them.
    assertEquals(List.of("apple=1", "author=3"), list(builder.listMatchingWords("A*", 1, 1, 2)));
    assertEquals(List.of("banana=3"), list(builder.listMatchingWords("?a*a", 1, 0, 9)));
  }

  @Test
  void listsFieldsAndTheValuesOfAField() {
    assertEquals(List.of("Author=3", "Title=1"), list(builder.listFields()));
    assertEquals(List.of("Ann=2", "Bob=1"), list(builder.listFieldValues("Author", "*", 1)));
    assertEquals(List.of("Fruit=0"), list(builder.listFieldValues("Title", "f?U*", 0)));
  }

  @Test
  void sortsByCountAndRefusesAnUnknownCode() {
    assertEquals("ann=2", list(builder.listWords("", 1)).get(0));
    assertTrue(builder.sort(1));
    // Sort code 1 orders by document count, highest first, with author ahead of banana at the tie;
    // code 2 is refused and keeps that order.
    assertEquals(List.of("author=3", "banana=3", "ann=2", "apple=1"), list(8).subList(0, 4));
    assertFalse(builder.sort(2));
    assertEquals("author=3", list(8).get(0));
  }

  @Test
  void cloneListsOnAfterTheOriginalIsClosed() throws Exception {
    // The copy keeps this field list and can still list words after the original closes its index.
    builder.listFields();
    WordListBuilder copy = (WordListBuilder) builder.clone();
    builder.closeIndex();
    assertEquals("Title", copy.getNthWord(1));
    assertEquals(1, copy.listMatchingWords("ch*", 1, 0, 9));
    assertEquals("cherry", copy.getNthWord(0));
  }

  @Test
  void missingFolderAndListingWithNoIndexAreErrors() {
    // A missing folder sets error 1; listing with no open index returns -1, sets error 2 and
    // leaves an empty list.
    assertEquals(1, builder.openIndex(dir.resolve("missing").toString()));
    assertEquals(1, builder.getLastError());
    assertEquals(-1, builder.listFields());
    assertEquals(2, builder.getLastError());
    assertEquals(0, builder.getCount());
    assertNull(builder.getNthWord(0));
  }
}
