/*
 * Callback that runs the start-up database check.
 */
package dbcheck;

/**
 * Runs the start-up database check; called on DatabaseCheckThread.
 */
public interface DatabaseCheckListener {
    void checkDatabaseData();
}
