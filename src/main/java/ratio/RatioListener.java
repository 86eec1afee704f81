/*
 * Two separate callbacks let a receiver tell a preset ratio from an explicit pixel size.
 */
package ratio;

/**
 * Receives the ratio panel's choice: a preset ratio "w:h", kept as given, or a pixel size
 * "width:height".
 */
public interface RatioListener {
    void onRatioSelected(String ratio);

    void onSizeSelected(String size);
}
