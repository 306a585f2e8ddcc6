package smile.ringotel.it;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The crash description names the thread and walks the whole cause chain, a message only where
 * the exception has one.
 */
public class AnalyticsExceptionParserTest {

    @Test
    public void describesThreadAndCauseChain() {
        IllegalStateException cause = new IllegalStateException();
        cause.setStackTrace(new StackTraceElement[0]);
        RuntimeException t = new RuntimeException("outer", cause);
        t.setStackTrace(new StackTraceElement[] { new StackTraceElement("a.B", "run", "B.java", 7) });

        assertEquals("Thread: main\njava.lang.RuntimeException: outer\n\tat a.B.run(B.java:7)\njava.lang.IllegalStateException",
                new AnalyticsExceptionParser().getDescription("main", t));
    }
}
