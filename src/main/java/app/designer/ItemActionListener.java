/*
 * Callbacks for a change, or a request to open or delete by path.
 */
package app.designer;

public interface ItemActionListener {
    void onChanged();

    void onOpen(String path);

    void onDelete(String path);
}
