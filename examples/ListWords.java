import com.obtetro.engine.WordListBuilder;

import java.util.ArrayList;
import java.util.List;

/** Lists the fields, field values and words of an index folder: ListWords FOLDER [PATTERN] */
public class ListWords {
  public static void main(String[] args) {
    WordListBuilder builder = new WordListBuilder();
    if (builder.openIndex(args[0]) != 0) {
      System.out.println("Cannot open " + args[0] + " - error " + builder.getLastError());
      System.exit(1);
    }
    List<String> fields = new ArrayList<>();
    for (int i = 0; i < builder.listFields(); i++)
      fields.add(builder.getNthWord(i));
    for (String field : fields) {
      builder.listFieldValues(field, "*", 1);
      System.out.println("Field " + field + ":");
      print(builder);
    }
    builder.listMatchingWords(args.length > 1 ? args[1] : "*", 1, 0, Integer.MAX_VALUE);
    System.out.println("Words:");
    print(builder);
    builder.closeIndex();
  }

  /** Prints the builder's last list, an entry a line with its document count. */
  private static void print(WordListBuilder builder) {
    for (int i = 0; i < builder.getCount(); i++)
      System.out.println("  " + builder.getNthWord(i) + " (" + builder.getNthWordCount(i) + ")");
  }
}
