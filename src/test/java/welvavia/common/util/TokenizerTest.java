/*
 * Writes a temporary file, runs Tokenizer.main on it with System.out captured, and compares the
 * printed token stream. The finally block restores the console and deletes the file even if main
 * throws.
 */
package welvavia.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class TokenizerTest {

    @Test
    public void printsTheTokenStreamOfEachFile() throws Exception {
        File file = File.createTempFile("tokens", ".txt");
        Files.write(file.toPath(), "say \"hi \\\" there\" 'x\nbye".getBytes());
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Tokenizer.main(new String[] {file.getPath()});
        } finally {
            System.setOut(console);
            file.delete();
        }
        // Each line gives a token type, a number, the token's length and its text in brackets. The
        // quoted string with its escaped quote stays one 13-character token, while the unclosed 'x
        // and its newline form a 3-character text token.
        assertEquals("Looking at file " + file.getPath() + "\n"
                + "----------------------------\n"
                + "TT_TEXT  (2)   (4) [say ]\n"
                + "TT_STRING(1)   (13) [\"hi \\\" there\"]\n"
                + "TT_TEXT  (2)   (1) [ ]\n"
                + "TT_TEXT  (2)   (3) ['x\n]\n"
                + "TT_TEXT  (2)   (3) [bye]\n"
                + "TT_EOF   (3)   (0) []\n", printed.toString());
    }
}
