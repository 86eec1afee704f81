package listeners;

/**
 * Receives the colour chosen in PickColorImageActivity, with the "way" and "visiPosition" extras
 * the screen was started with.
 */
public interface OnColorPickedListener {
    void onColorPicked(int color, String way, int visiPosition);
}
