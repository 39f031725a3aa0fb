/*
 * Runs Main.main on its own thread with a shell command as its arguments, feeds one typed line
 * through System.in, captures System.out and checks what was relayed. The console streams are
 * saved when the test object is built and restored after each test.
 */
package welvavia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class MainTest {

    private final PrintStream console = System.out;
    private final InputStream keyboard = System.in;

    @After
    public void restoreConsole() {
        System.setOut(console);
        System.setIn(keyboard);
    }

    @Test
    public void relaysTypedInputAndTheChildsOutputAndEndsWithTheChild() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // the user types one line, then nothing more
        System.setIn(new ByteArrayInputStream("hi\n".getBytes()));
        Thread program = new Thread(() -> {
            try {
                // The child reads a line, echoes it and writes to its error stream. The expected
                // text shows both streams relayed, between the start and end banners.
                Main.main(new String[] {"sh", "-c", "read line; echo got $line; echo oops >&2"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        program.start();
        // Waits at most 20 seconds; a thread still alive after that means main never returned.
        program.join(20000);
        assertFalse("still relaying", program.isAlive());
        assertEquals("Will start ... sh\ngot hi\noops\nDone !\n", printed.toString());
    }
}
