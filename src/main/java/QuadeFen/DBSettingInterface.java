/*
 * The int overloads name a disk and the String overloads a volume. DBSettingImpl keys both by the
 * same string. Each suspendDb is meant to be followed by a resumeDb on the same key.
 */
package QuadeFen;

/**
 * The database plug-in that SnapshotAgent loads from ../DBflushAgent/dbset.jar: it suspends the
 * database on a disk (platforms 119 and 120) or a volume (other platforms) while that volume is
 * locked, and resumes it after. A failure is thrown; SnapshotAgent reports it as 9999.
 */
public interface DBSettingInterface
{
    int suspendDb(int diskno) throws Exception;
    int suspendDb(String volume) throws Exception;
    int resumeDb(int diskno) throws Exception;
    int resumeDb(String volume) throws Exception;
}
