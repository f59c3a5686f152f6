/*
 * A document-to-text tool: each TextExtractor holds a FileConverter, sends it the output format,
 * and extractText sets the input and output paths on it and then runs it. The static block sets
 * Options before any instance is built. main sends System.err to an error file and parses the
 * arguments. It may run one conversion from them and may then start a console loop that reads
 * commands from stdin. Whichever ran last supplies the exit code, and any argument error gives -1.
 */
package com.evnorex.textextractor;

import com.obtetro.engine.FileConverter;
import com.obtetro.engine.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Simple text extractor from document files.
 * The text can be extracted in txt (plain) or html format.
 */
public final class TextExtractor {

    /**
     * Output format codes given to FileConverter: 238 is plain text and 226 is HTML, as
     * setOutputFormat's doc states.
     */
    private static final int TXT_OUTPUT_FORMAT = 238;
    private static final int HTML_OUTPUT_FORMAT = 226;
    private static final int DEFAULT_OUTPUT_FORMAT = TXT_OUTPUT_FORMAT;

    // command line arguments
    private static final String INTERACTIVE    = "-i";
    /**
     * -o, -in and -out each use the next argument as their value; -i takes none, and the flags may
     * appear in any order.
     */
    private static final String OUTPUT_FORMAT  = "-o";
    private static final String INPUT_FILE     = "-in";
    private static final String OUTPUT_FILE    = "-out";

    // interactive commands
    private static final String CMD_HELP          = "?";
    private static final String CMD_OUTPUT_FORMAT = "o";
    private static final String CMD_INPUT_FILE    = "in";
    private static final String CMD_OUTPUT_FILE   = "out";
    private static final String CMD_RUN           = "run";
    private static final String CMD_EXIT          = "exit";
    private static final String CMD_PROMPT        = "cmd:";

    /**
     * An interactive line is cut off at this many characters; if such a line is not a known
     * command, the interactive loop ends.
     */
    private static final int MAX_CMD_LENGTH = 1024;

    // text constants
    private static final String TXT = "txt";
    private static final String HTML = "html";
    private static final String INVALID_OUTPUT_FORMAT = "Invalid output format";
    private static final String INVALID_INPUT_FILE    = "Invalid input file";
    private static final String INVALID_OUTPUT_FILE   = "Invalid output file";
    private static final String INVALID_ARGUMENT  = "Invalid argument";
    private static final String INVALID_COMMAND   = "Invalid command";

    /**
     * Three unknown non-empty commands in a row end the interactive session, and any known command
     * sets the count back to zero.
     */
    private static final int MAX_INVALID_COMMAND = 3;
    
    private static final String EXTRACTION_ERROR  = "Extraction error";
    /**
     * Relative path, so the error file is created in the working directory.
     */
    private static final String ERR_FILE          = "TextExtractor.err";

    /**
     * Text extractor handler (engine)
     */
    private FileConverter m_fileConverter = new FileConverter();

    /**
     * Default output format.
     */
    private int m_outputFormat = DEFAULT_OUTPUT_FORMAT;

    /**
     * Initialization.
     */
    static {
    	// Runs once when the class loads, before main or any constructor, so every conversion sees
    	// these saved options.
    	Options opts = new Options();
    	
    	opts.setFieldFlags(3);
    	opts.save();
   }
    
    /**
     * Default constructor.
     * Initializes the default output format.
     */
    public TextExtractor() {
        this(DEFAULT_OUTPUT_FORMAT);
    }

    /**
     * Constructor: initializes the output format.
     *
     * @param outputFormat output format
     */
    public TextExtractor(final int outputFormat) {
        // Goes through setOutputFormat so that the converter gets the format as well as the field.
        setOutputFormat(outputFormat);
    }

    /**
     * Sets the output format.
     * <ul>
     *   <li>238 for txt (plain text),</li>
     *   <li>226 for html.</li>
     * </ul>
     * 
     * <p>If the output format is not one of those mentioned above,
     * the current value is kept.</p>
     *  
     * @param outputFormat output format
     */
    public void setOutputFormat(final int outputFormat) {
        // An unknown code leaves m_outputFormat as it was, yet the converter is still sent the
        // current value. For example, setOutputFormat(5) on a new instance keeps 238 and sends 238
        // again.
        switch(outputFormat) {
        case TXT_OUTPUT_FORMAT:  // 238
        case HTML_OUTPUT_FORMAT: // 226
            m_outputFormat = outputFormat;
            break;
        default:
            break;
        }
        m_fileConverter.setOutputFormat(m_outputFormat);
    }

    /**
     * Returns the output format of extracted text.
     * 
     * @return the output format of extracted text.
     */
    public int getOuputFormat() {
        return m_outputFormat;
    }

    /**
     * Extracts the text and stores it in the output file.
     * 
     * <p><b>Example:</b>
     * <pre><code>
     *      TextExtractor textExtractor = new TextExtractor(238);
     *      textExtractor.extractText("input.doc", "output.txt");
     * </code></pre></p>
     *      
     * @param inputFile input file
     * @param outputFile output file
     * 
     * @return 0 if the extraction is successful, a non-zero value if
     *         an error occurs during the extraction
     */
    public int extractText(final String inputFile, final String outputFile) {
        // Both paths are set on the shared converter before execute, and they stay set until the
        // next call replaces them.
        m_fileConverter.setInputFile(inputFile);
        m_fileConverter.setOutputFile(outputFile);
        return m_fileConverter.execute();
    }

    public static void main(final String[] args) {
    	
    	// Writes the errors to ERR_FILE
    	try {
    		// FileOutputStream truncates any existing error file. If it cannot be opened, the
    		// message goes to stdout and stderr stays on the console.
    		FileOutputStream fileOutputStream = new FileOutputStream(ERR_FILE);
    		PrintStream printStream = new PrintStream(fileOutputStream);
			System.setErr(printStream);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
    	
        // Becomes the process exit code: 0 on success, the converter's code after a single
        // command-line run, or -1 after an argument error.
        int result = 0;
        boolean interactive = false;
        int outputFormat = DEFAULT_OUTPUT_FORMAT;

        File inputFile  = null;
        File outputFile = null;

        try {
            // With no arguments the tool only prints usage and exits with 0.
            if (args.length != 0) {

                // validation of the command line arguments
                for (int ii = 0; ii < args.length; ii++) {
                    // Flags that take a value advance ii past it with ++ii, so the value is never
                    // read as a flag. For example, "-in a.doc -o html" uses indexes 0 to 3 in two
                    // passes.
                    String arg = args[ii];
                    if (arg.equals(INTERACTIVE)) {
                        interactive = true;
                    } else if (arg.equals(OUTPUT_FORMAT)) {
                        // A value flag as the last argument has no value, and the error message
                        // shows "null".
                        if (ii + 1 == args.length) {
                            throw new Exception(new StringBuilder()
                                .append(INVALID_OUTPUT_FORMAT)
                                .append(" - ").append("null").toString());
                        }
                        // Lowercased, so "-o HTML" is accepted here; the interactive "o" command
                        // compares exactly.
                        String output_format = args[++ii].toLowerCase();
                        if (!output_format.equals(TXT) && !output_format.equals(HTML)) {
                            throw new Exception(new StringBuilder()
                                .append(INVALID_OUTPUT_FORMAT).append(" - ")
                                .append(output_format).toString());
                        }
                        if (output_format.equals(TXT)) {
                            outputFormat = TXT_OUTPUT_FORMAT;
                        } else {
                            outputFormat = HTML_OUTPUT_FORMAT;
                        }
                    } else if (arg.equals(INPUT_FILE)) {
                        if (ii + 1 == args.length) {
                            throw new Exception(new StringBuilder()
                                .append(INVALID_INPUT_FILE).append(" - ")
                                .append("null").toString());
                        }
                        // Made absolute at once, so later checks and the converter both get full
                        // paths.
                        inputFile  = new File(args[++ii]).getAbsoluteFile();
                    } else if (arg.equals(OUTPUT_FILE)) {
                        if (ii + 1 == args.length) {
                            throw new Exception(new StringBuilder()
                                .append(INVALID_OUTPUT_FILE).append(" - ")
                                .append("null").toString());
                        }
                        outputFile = new File(args[++ii]).getAbsoluteFile();
                    } else {
                        throw new Exception(new StringBuilder()
                            .append(INVALID_ARGUMENT).append(" - ")
                            .append(arg).toString());
                    }
                }

                // A conversion runs only when -in was given; -out without -in is accepted and
                // ignored.
                if (inputFile != null) {
                    // validation of the input file
                    if (!inputFile.exists() || !inputFile.isFile()) {
                        throw new Exception(new StringBuilder()
                            .append(INVALID_INPUT_FILE).append(" - ")
                            .append(inputFile).toString());
                    }
                    // validation of the output file
                    if (outputFile == null || !outputFile.getParentFile().exists()) {
                        throw new Exception(new StringBuilder()
                            .append(INVALID_OUTPUT_FILE).append(" - ")
                            .append(outputFile).toString());
                    }
                    // The converter's return code becomes the exit code unless interactive mode
                    // runs next and replaces it.
                    result = new TextExtractor(outputFormat).
                        extractText(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
                }

                // Interactive mode starts with no input or output file even if they were given on
                // the command line; only the output format carries over. For example, "-in a.doc
                // -out a.txt -i" converts once and then takes its exit code from the session.
                if (interactive) {
                    // starts the interactive running
                    result = interactive(outputFormat);
                }

            } else {
                showUsage();
            }
        } catch (Exception e) {
            // Every argument error is thrown as an Exception whose message carries the reason, so
            // one handler reports it on both streams.
            System.out.println(e.getMessage());
            System.err.println(e.getMessage());
            result = -1;
        }

        // Asks the JVM to run pending finalizers and collect garbage before System.exit ends the
        // process.
        System.runFinalization();
        System.gc();

        System.exit(result);
    }

    /**
     * Interactive running.
     * 
     * @param outputFormat output format
     * 
     * @return 0 when the program exits without errors, -1 when the program
     *         cannot run in interactive mode because an exception is thrown.
     */
    private static int interactive(final int outputFormat) {
        int result = 0;
        File inputFile = null;
        File outputFile = null;
        try {
            // One extractor serves the whole session, so a format set with "o" holds for every
            // later run.
            TextExtractor textExtractor = new TextExtractor(outputFormat);

            String cmd;
            Reader in = new InputStreamReader(System.in, StandardCharsets.UTF_8);
            int invalidCommand = 0;
            System.out.println("TextExtractor!");
            System.out.println("Type '?' for help.");
            while (true) {
                System.out.println(CMD_PROMPT);
                // Each command is built one char at a time from stdin, read as UTF-8; the end of
                // stdin ends the session as exit does, after running a last unfinished line.
                cmd = "";
                try {
                    while (true) {
                        int c = in.read();
                        if (c == -1 && cmd.isEmpty()) {
                            cmd = CMD_EXIT;
                            break;
                        }
                        // Only a newline or the end of stdin ends a command and trims it. A line
                        // cut off at MAX_CMD_LENGTH is not trimmed.
                        if (c == '\n' || c == -1) { // Return
                            cmd = cmd.trim();
                            break;
                        }
                        // Carriage returns are dropped so that lines ending in CR LF parse the
                        // same as lines ending in LF.
                        if (c != '\r') {
                            cmd += (char) c;
                            if (cmd.length() >= MAX_CMD_LENGTH) {
                                break;
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if (cmd.equals(CMD_HELP)) {
                    invalidCommand = 0;
                    // Shows the commands of running the program in interactive mode.
                    showHelp();
                } else if (cmd.equals(CMD_OUTPUT_FORMAT) || cmd.startsWith(CMD_OUTPUT_FORMAT + " ")) {
                    invalidCommand = 0;
                    String str = "";
                    if (cmd.startsWith(CMD_OUTPUT_FORMAT + " ")) {
                        str = cmd.substring((CMD_OUTPUT_FORMAT + " ").length()).trim();
                    }
                    // Nothing after "o" means show the format. Any value other than 238 is shown
                    // as html.
                    if (str.length() == 0) {
                        // Shows the current output format.
                        System.out.
                            println(textExtractor.getOuputFormat() == TXT_OUTPUT_FORMAT ? TXT : HTML);
                    } else if (str.equals(TXT) || str.equals(HTML)) {
                        // Changes the output format.
                        textExtractor.setOutputFormat(str.equals(TXT) ?
                            TXT_OUTPUT_FORMAT : HTML_OUTPUT_FORMAT);
                    } else {
                        System.out.println(new StringBuilder()
                            .append(INVALID_OUTPUT_FORMAT)
                            .append(" - ").append(str).toString());
                        System.err.println(new StringBuilder()
                            .append(INVALID_OUTPUT_FORMAT)
                            .append(" - ").append(str).toString());
                    }
                } else if (cmd.equals(CMD_INPUT_FILE) || cmd.startsWith(CMD_INPUT_FILE + " ")) {
                    invalidCommand = 0;
                    File f = null;
                    if (cmd.startsWith(CMD_INPUT_FILE + " ")) {
                        // Changes the input file.
                        f = new File(cmd.substring((CMD_INPUT_FILE + " ").length()).
                            trim()).getAbsoluteFile();
                    }
                    // A bare "in" prints the current input file, or "null" if none is set.
                    if (f == null) {
                        // Shows the current input file. 
                        System.out.println(inputFile);
                    } else {
                        // Validation of the input file. 
                        if (!f.exists() || !f.isFile()) {
                            System.out.println(new StringBuilder()
                                .append(INVALID_INPUT_FILE).append(" - ")
                                .append(f).toString());
                            System.err.println(new StringBuilder()
                                .append(INVALID_INPUT_FILE).append(" - ")
                                .append(f).toString());
                            inputFile = null;
                        } else {
                            inputFile = f;
                        }
                    }
                } else if (cmd.equals(CMD_OUTPUT_FILE) || cmd.startsWith(CMD_OUTPUT_FILE + " ")) {
                    invalidCommand = 0;
                    File f = null;
                    if (cmd.startsWith(CMD_OUTPUT_FILE + " ")) {
                        // Changes the output file.
                        f = new File(cmd.substring((CMD_OUTPUT_FILE + " ").length()).
                            trim()).getAbsoluteFile();
                    }
                    if (f == null) {
                        // Shows the current output file. 
                        System.out.println(outputFile);
                    } else {
                        // Validates the output file.
                        if (!f.getParentFile().exists()) {
                            System.out.println(new StringBuilder()
                                .append(INVALID_OUTPUT_FILE).append(" - ")
                                .append(f).toString());
                            System.err.println(new StringBuilder()
                                .append(INVALID_OUTPUT_FILE).append(" - ")
                                .append(f).toString());
                            outputFile = null;
                        } else {
                            outputFile = f;
                        }
                    }
                } else if (cmd.equals(CMD_RUN)) {
                    invalidCommand = 0;
                    // Both files must be set before a run; the input file is checked first, so it
                    // is the one reported when both are missing.
                    if (inputFile == null) {
                        System.out.println(new StringBuilder()
                            .append(INVALID_INPUT_FILE).append(" - ")
                            .append(inputFile).toString());
                        System.err.println(new StringBuilder()
                            .append(INVALID_INPUT_FILE).append(" - ")
                            .append(inputFile).toString());
                    } else if (outputFile == null) {
                        System.out.println(new StringBuilder()
                            .append(INVALID_OUTPUT_FILE).append(" - ")
                            .append(outputFile).toString());
                        System.err.println(new StringBuilder()
                            .append(INVALID_OUTPUT_FILE).append(" - ")
                            .append(outputFile).toString());
                    } else {
                        System.out.println("Extracting text...");
                        System.out.
                            println(" Input file:    " + inputFile.getAbsolutePath());
                        System.out.
                            println(" Output file:   " + outputFile.getAbsolutePath());
                        System.out.
                            println(" Output format: " + (textExtractor.getOuputFormat() ==
                                TXT_OUTPUT_FORMAT ? TXT : HTML));
                        result = textExtractor.
                            extractText(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
                        // A failed run prints the converter's code, then result is set back to 0,
                        // so the session still returns 0. Only an exception gives -1.
                        if (result != 0) {
                            System.out.println(EXTRACTION_ERROR + " - " + result);
                            System.err.println(EXTRACTION_ERROR + " - " + result);
                            result = 0;
                        } else {
                            System.out.println("Extraction success!");
                        }
                    }
                } else if (cmd.equals(CMD_EXIT)) {
                    break;
                } else {
                    // invalid command
                    if (cmd.length() > 0) {
                        System.out.println(new StringBuilder()
                            .append(INVALID_COMMAND).append(" - ")
                            .append(cmd).toString());
                        System.err.println(new StringBuilder()
                            .append(INVALID_COMMAND).append(" - ")
                            .append(cmd).toString());
                        invalidCommand++;
                        // For example, "foo", "bar", "baz" end the loop after the third line, but
                        // "foo", "?", "bar" leave the count at 1. An overlong unknown line ends
                        // the loop at once.
                        if ((cmd.length() >= MAX_CMD_LENGTH) ||
                            (invalidCommand >= MAX_INVALID_COMMAND)) {
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Failures outside the per-line read, such as building the extractor, end the session
            // with -1.
            System.out.println(e.getMessage());
            System.err.println(e.getMessage());
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Interactive running: shows the available commands.
     */
    private static void showHelp() {
        // Each help line comes from the same constants the parser compares with, so the help stays
        // in step with the accepted commands.
        System.out.println(CMD_HELP + "                Shows this help.");
        System.out.println(CMD_OUTPUT_FORMAT + "                Shows the current output format: " + TXT + " or " + HTML + ".");
        System.out.println(CMD_OUTPUT_FORMAT + " " + TXT + "            Changes the output format to " + TXT + ".");
        System.out.println(CMD_OUTPUT_FORMAT + " " + HTML + "           Changes the output format to " + HTML + ".");
        System.out.println(CMD_INPUT_FILE + "               Shows the current input file.");
        System.out.println(CMD_INPUT_FILE + " inputFile     Changes the input file.");
        System.out.println(CMD_OUTPUT_FILE + "              Shows the current output file.");
        System.out.println(CMD_OUTPUT_FILE + " outputFile   Changes the output file.");
        System.out.println(CMD_RUN + "              Executes the text extraction from the current input file to");
        System.out.println("                 the current output file using the current output format.");
        System.out.println(CMD_EXIT + "             Exit.");
    }

    /**
     * Shows the program usage from command line.
     */
    private static void showUsage() {
        System.out.println("Usage:");
        // The brackets mark optional parts; -in and -out are shown together because a conversion
        // needs both.
        System.out.println("  TextExtractor [" + INTERACTIVE + "] [" + OUTPUT_FORMAT + " " + TXT + "|" + HTML +
            "] [" + INPUT_FILE + " inputFile " + OUTPUT_FILE + " outputFile]");
        System.out.println();
        System.out.println("  " + INTERACTIVE + "                Interactive running.");
        System.out.println("  " + OUTPUT_FORMAT + " " + TXT + "|" + HTML + "       Output format: " + TXT + " or " + HTML + ".");
        System.out.println("                    When omitted, the default value is " + TXT + ".");
        System.out.println("  " + INPUT_FILE + "  inputFile    The file from where the text will be extracted.");
        System.out.println("  " + OUTPUT_FILE + " outputFile   The file to store the extracted text.");
        System.out.println("                    If the file exists, it will be overwriten.");
        System.out.println();
    }

}
