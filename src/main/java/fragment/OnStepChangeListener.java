/*
 * Step pages report which step was reached and its values through one call.
 */
package fragment;

/**
 * The designer's step pages report to their host through this. "step2" with an empty r asks for
 * the designs to be generated; a non-empty cardType is the chosen card type.
 */
public interface OnStepChangeListener {
    void onStepChanged(String step, String r, String cardType);
}
