// Stand-in for the privacy library's "no value" result (not served), returned by consent listeners.
package result;

public final class UnitResult {

    public static final UnitResult INSTANCE = new UnitResult();

    private UnitResult() {
    }
}
