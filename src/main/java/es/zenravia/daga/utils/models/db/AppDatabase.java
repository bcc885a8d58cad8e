/*
 * Holds a fixed database name string and integer version, with a static getter returning the name.
 */
package es.zenravia.daga.utils.models.db;

public class AppDatabase {
    public static final String NAME = "LifeVitDatabase_24";
    public static final int VERSION = 24;

    public static String getDbName(){
        return NAME;
    }
}
