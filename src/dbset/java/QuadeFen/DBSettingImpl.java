/*
 * Keeps two maps that are shared across calls. The first, urls, is filled once by the constructor.
 * The second, suspended, holds, for each suspended key, the open connection whose session owns the
 * global read lock. The int overloads turn a disk number into its decimal string, so disk keys and
 * volume keys live in one map. Both String methods are synchronized on this object, so the check
 * and the put on suspended never interleave between callers.
 */
package QuadeFen;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * The database plug-in, built into dbset.jar. Its settings are the file .dbset in the agent's
 * working directory, read when the plug-in loads: one entry a line, a disk number or a volume
 * name, then the JDBC URL of the MariaDB database whose data lies there ('#' starts a comment).
 * suspendDb runs FLUSH TABLES WITH READ LOCK on a connection of its own and keeps it open until
 * resumeDb runs UNLOCK TABLES and closes it.
 */
public class DBSettingImpl implements DBSettingInterface
{
    /**
     * Keys are the first token of each line. A later line with the same key overwrites the earlier
     * one.
     */
    private final HashMap<String, String> urls = new HashMap<String, String>();
    /**
     * The read lock belongs to the session, so the connection is kept open here until resumeDb
     * rather than closed after the FLUSH.
     */
    private final HashMap<String, Connection> suspended = new HashMap<String, Connection>();

    public DBSettingImpl() throws Exception
    {
        // A missing .dbset makes readAllLines throw, so construction fails. An empty file gives an
        // empty map, and every call then returns 0 doing nothing.
        for (String line : Files.readAllLines(Paths.get(".dbset"))) {
            // The split limit of 2 keeps everything after the first whitespace run as the URL. For
            // example, "D:   jdbc:x" gives ["D:", "jdbc:x"]. A blank line splits to [""] and is
            // skipped by the length check.
            String[] entry = line.trim().split("\\s+", 2);
            // Only a first token starting with '#' marks a comment. A '#' later in the line stays
            // in the URL.
            if (entry.length == 2 && !entry[0].startsWith("#"))
                urls.put(entry[0], entry[1]);
        }
    }

    public int suspendDb(int diskno) throws Exception
    {
        // Disk 1 becomes the key "1", which matches a .dbset line "1 jdbc:…".
        return suspendDb(String.valueOf(diskno));
    }

    public int resumeDb(int diskno) throws Exception
    {
        return resumeDb(String.valueOf(diskno));
    }

    /** Returns 0, doing nothing, where there is no entry or the database is suspended already. */
    public synchronized int suspendDb(String volume) throws Exception
    {
        String url = urls.get(volume);
        // A second suspend of the same key returns here, so it opens no second connection that
        // would overwrite the first.
        if (url == null || suspended.containsKey(volume))
            return 0;
        Connection con = DriverManager.getConnection(url);
        try (Statement st = con.createStatement()) {
            st.execute("FLUSH TABLES WITH READ LOCK");
        } catch (SQLException e) {
            // On a failed FLUSH the connection is closed and nothing is recorded, so a later
            // suspendDb tries again from scratch.
            con.close();
            throw e;
        }
        suspended.put(volume, con);
        return 0;
    }

    public synchronized int resumeDb(String volume) throws Exception
    {
        // The entry is removed before UNLOCK runs, so it is gone even if UNLOCK throws.
        Connection con = suspended.remove(volume);
        if (con == null)
            return 0;
        // Listing con as a resource closes the connection after UNLOCK TABLES, and also when it
        // throws.
        try (Connection c = con; Statement st = c.createStatement()) {
            st.execute("UNLOCK TABLES");
        }
        return 0;
    }
}
