/*
 * Callbacks reporting whether an item, given by type, data and title, was accepted or rejected.
 */
package app.designer;

public interface ResultListener {
    void onAccepted(String type, String data, String title);

    void onRejected(String type, String data, String title);
}
