package welvavia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
    public void relaysTheChildsOutputAndEndsOnInputAfterTheChildHasEnded() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        long start = System.currentTimeMillis();
        // the user types only once the child has printed its line and ended
        System.setIn(new InputStream() {
            @Override
            public int available() {
                return printed.toString().contains("hello from child") && System.currentTimeMillis() - start > 1500 ? 1 : 0;
            }

            @Override
            public int read() {
                return 'x';
            }
        });
        Thread program = new Thread(() -> {
            try {
                Main.main(new String[] {"sh", "-c", "echo hello from child; echo oops >&2"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        program.start();
        program.join(20000);
        assertFalse("still relaying", program.isAlive());
        assertEquals("Will start ... sh\nhello from child\noops\nDone !\n", printed.toString());
    }
}
