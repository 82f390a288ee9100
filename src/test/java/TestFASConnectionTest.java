/*
 * Runs TestFASConnection.main in this JVM with System.out captured and checks what it prints for a
 * given query index. The out-of-range case runs in a child JVM instead, since main ends the
 * process there and only its exit status and output can be observed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeto.ilm.jreport.security.StringEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TestFASConnectionTest {

    /**
     * System.out is restored in finally, so a throwing main cannot leave later output captured.
     */
    private static String run(String index) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            TestFASConnection.main(new String[] { index });
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void sendsTheQueryWithItsRoleCommentEncryptedAndPrintsTheRows() throws Exception {
        String printed = run("10");
        String runQuery = printed.lines().filter(line -> line.startsWith("Run query:\t")).findFirst().get();
        // The text after " -- " must decrypt to the role list, which shows the query was sent with
        // its comment encrypted.
        String comment = runQuery.substring(runQuery.indexOf(" -- ") + 4);
        assertEquals("DAUser,Loyalty_PI_LEVEL_0", StringEncryptor.decrypt(comment));
        assertTrue(printed.contains("4111111111111111" + System.lineSeparator() + "5500000000000004"), printed);
    }

    @Test
    void joinsTheColumnsOfARow() {
        // Columns of a row are joined with a tab and "| ".
        assertTrue(run("4").contains("John\t| Smith" + System.lineSeparator()));
    }

    @Test
    void anIndexOutOfRangeExitsWithStatusOne() throws Exception {
        // The child uses this JVM's java binary and class path, and stderr is merged in so the
        // message is read whichever stream it goes to.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "TestFASConnection", "31").redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // All output is read before waitFor, so the child cannot block on a full pipe.
        assertEquals(1, process.waitFor());
        assertEquals("Index is out of range. Please specify: 0-30", printed.trim());
    }
}
