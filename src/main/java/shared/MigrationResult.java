/*
 * Plain holder: the constructor copies four values into public fields, which callers read, and may
 * overwrite, directly.
 */
package shared;

/**
 * Outcome of moving one stored file into app storage.
 */
public class MigrationResult {
    public String dataPath;
    public boolean migrateSuccessful;
    public String message;
    public String type;

    public MigrationResult(String dataPath, boolean migrateSuccessful, String message, String type) {
        this.dataPath = dataPath;
        this.migrateSuccessful = migrateSuccessful;
        this.message = message;
        this.type = type;
    }
}
