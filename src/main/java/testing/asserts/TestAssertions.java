/*
 * Three static checks that throw AssertionError with the given message. assertEquals compares as
 * long, so int arguments widen without loss, and fail always throws.
 */
package testing.asserts;

/**
 * The checks CodecTester makes while it encodes. A failed check throws AssertionError, which ends
 * the encode run.
 */
public class TestAssertions {

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }

    /**
     * The message gets both values appended; for example, assertEquals("size", 3, 4) throws "size
     * expected:<3> but was:<4>".
     */
    public static void assertEquals(String message, long expected, long actual) {
        if (expected != actual) {
            throw new AssertionError(message + " expected:<" + expected + "> but was:<" + actual + ">");
        }
    }
}
