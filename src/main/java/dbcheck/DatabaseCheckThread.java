/*
 * A named thread whose run calls the listener's check once, away from the main thread.
 */
package dbcheck;

/**
 * Runs the listener's database check off the main thread.
 */
public class DatabaseCheckThread extends Thread {

    private final DatabaseCheckListener listener;

    public DatabaseCheckThread(String name, DatabaseCheckListener listener) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs on this thread, so any view updates the check makes must be posted to the main
        // thread.
        listener.checkDatabaseData();
    }
}
