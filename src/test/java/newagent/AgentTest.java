/*
 * Integration tests for the agent. start writes volumes.txt and .dbset into a new directory under
 * target, launches Agent in a child JVM there and waits for its listening line. Tests then send
 * raw messages over a socket and check the status word at bytes 8-9 of the reply. One test instead
 * calls SnapshotAgent.handle in-process, with CmdHandler overridden and a proxy set in the private
 * dbset field. stop kills the child after each test.
 */
package newagent;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import QuadeFen.DBSettingInterface;
import QuadeFen.SnapshotAgent;
import tool.Tool;

/**
 * Starts the agent as its main does, in a working directory under target/ (so that
 * ../DBflushAgent/dbset.jar is the built plug-in), on the stand-in CommFunc, and sends it requests.
 * The database tests need the MariaDB database that .ci/run sets up.
 */
public class AgentTest
{
    /**
     * Used both as the .dbset URL and by write to check whether the lock holds.
     */
    static final String DB = "jdbc:mariadb://localhost:3306/snapagent?user=snapagent&password=snapagent&sslMode=disable";
    /**
     * These match the hex ids on the volume 1 line in volumes.txt and on the line addVolume adds.
     */
    static final long ID1 = 0x1000000000000001L, ID9 = 0x1000000000000009L;
    /**
     * Lock tests show the id, not this name, picks the volume: NO_DISK with ID1 and "D:" lock the
     * same one.
     */
    static final String NO_DISK = "\\\\.\\PhysicalDrive7";

    Process agent;
    Path table;
    int port;

    void start(int platform, String dbset) throws Exception
    {
        // A fresh directory per test keeps .dbset and volumes.txt apart, and makes the ".." paths
        // below resolve to target.
        Path dir = Files.createTempDirectory(Paths.get("target"), "agent");
        table = Files.writeString(dir.resolve("volumes.txt"), "1 0 1000000000000001 D:\n2 1 1000000000000002 E:\n");
        Files.writeString(dir.resolve(".dbset"), dbset);
        // Binding port 0 yields a free port. It is closed again so the agent can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = dir.resolve("agent.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=..",
                "-cp", "../classes:../lib/*", "newagent.Agent", "" + port, "" + platform);
        // Appending to this file and then sending 0x0006 makes a new volume visible, as
        // rescanBusMakesAnAddedDiskUsableByLock shows.
        pb.environment().put("COMMFUNC_VOLUMES", "volumes.txt");
        agent = pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 100 × 100 ms. If the line never shows, the test fails later on connect.
        for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("agent listening"); i++)
            Thread.sleep(100);
    }

    @After
    public void stop() throws Exception
    {
        if (agent != null)
            agent.destroy();
    }

    static byte[] request(int cmd, int size)
    {
        byte[] msg = new byte[size];
        // Bytes 0-3 get 00 00 FA FD and bytes 6-7 get the command. Everything else stays zero.
        Tool.setValue(msg, 0xFDFA0000L, 0, 4);
        Tool.setValue(msg, cmd, 6, 2);
        return msg;
    }

    byte[] send(byte[] msg) throws Exception
    {
        try (Socket s = new Socket("localhost", port)) {
            s.getOutputStream().write(msg);
            // Without this the agent's readAllBytes would never return and no reply would come.
            s.shutdownOutput();
            return s.getInputStream().readAllBytes();
        }
    }

    int status(byte[] msg) throws Exception
    {
        return Tool.getInt(send(msg), 8, 2);
    }

    /** Lock: the volume name at 8, the tag+ld id at 62. */
    static byte[] lock(String name, long id)
    {
        byte[] msg = request(0x0010, 70);
        // The name goes in without a terminator; the zeroed array pads it.
        System.arraycopy(name.getBytes(), 0, msg, 8, name.length());
        Tool.setValue(msg, id, 62, 8);
        return msg;
    }

    /** Unlock: the volume name at 8, a count at 60, 4*count bytes, then the tag+ld id. */
    static byte[] unlock(String name, int count, long id, int size)
    {
        byte[] msg = request(0x0011, size);
        System.arraycopy(name.getBytes(), 0, msg, 8, name.length());
        Tool.setValue(msg, count, 60, 4);
        // The id is skipped when it would not fit. With size 80, count 2 needs 64+8+8 = 80 and
        // fits, but count 3 needs 84, so the id is left out and the agent answers 0xfff4.
        if (64 + 4 * count + 8 <= size)
            Tool.setValue(msg, id, 64 + 4 * count, 8);
        return msg;
    }

    void addVolume(String line) throws Exception
    {
        Files.writeString(table, line, StandardOpenOption.APPEND);
    }

    @Test
    public void getAllVolumesIsAskedAnewOnPlatform0() throws Exception
    {
        start(0, "");
        byte[] msg = request(0x0002, 8);
        // A marker in byte 4 shows whether the reply header echoes this request.
        msg[4] = 7;
        byte[] ret = send(msg);
        assertEquals("bytes 0-7 come from this request", 7, ret[4]);
        assertEquals(0, Tool.getInt(ret, 8, 2));
        assertEquals(2, Tool.getInt(ret, 12, 2));
        assertEquals(ID1, Tool.getLong(ret, 16 + 24, 8));
    }

    @Test
    public void getAllVolumesIsCachedOnPlatform119UntilTheMapIsRebuilt() throws Exception
    {
        start(119, "");
        addVolume("9 0 1000000000000009 G:\n");
        byte[] msg = request(0x0002, 8);
        msg[4] = 7;
        byte[] ret = send(msg);
        // On platform 119 the reply is the one built at start: byte 4 is 0 and there are 2 volumes
        // despite the appended G:. After 0x0006 the count is 3.
        assertEquals("the reply cached at start", 0, ret[4]);
        assertEquals(2, Tool.getInt(ret, 12, 2));
        assertEquals(0, status(request(0x0006, 8)));
        assertEquals(3, Tool.getInt(send(msg), 12, 2));
    }

    @Test
    public void lockUsesTheDiskTheIdMapsToAndRefusesASecondLock() throws Exception
    {
        start(0, "");
        assertEquals(0xffff, status(lock(NO_DISK, ID9)));
        assertEquals(0, status(lock(NO_DISK, ID1)));
        assertEquals(0xfffc, status(lock(NO_DISK, ID1)));
        assertEquals(0xfffc, status(lock("D:", 0)));
        assertEquals(0xfff4, status(Arrays.copyOf(lock(NO_DISK, ID1), 69)));
    }

    @Test
    public void unlockFreesTheVolumeAndRefusesACountPastTheMessage() throws Exception
    {
        start(0, "");
        assertEquals(0, status(lock(NO_DISK, ID1)));
        // Count 3 leaves no room for the id in 80 bytes, so the unlock is refused. The volume
        // stays locked until the count-2 unlock, and only then can it be locked again.
        assertEquals(0xfff4, status(unlock(NO_DISK, 3, ID1, 80)));
        assertEquals(0, status(unlock(NO_DISK, 2, ID1, 80)));
        assertNotEquals(0, status(unlock(NO_DISK, 2, ID1, 80)));
        assertEquals(0, status(lock(NO_DISK, ID1)));
    }

    @Test
    public void aLockOrUnlockThatCommFuncAnswersWithNothingFailsAndTheUnlockStillResumes() throws Exception
    {
        // Runs without a child process or socket. ConnectionManager gets a null server because run
        // is never called.
        Agent agent = new Agent();
        SnapshotAgent snap = new SnapshotAgent(agent) {
            public byte[] CmdHandler(byte[] msg, int len) { return null; }
        };
        agent.conMgr = new ConnectionManager(null, snap);
        List<String> calls = new ArrayList<String>();
        // Reflection puts a proxy in the private dbset field. It records each method name with its
        // first argument and returns 0.
        Field dbset = SnapshotAgent.class.getDeclaredField("dbset");
        dbset.setAccessible(true);
        dbset.set(snap, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DBSettingInterface.class},
                (proxy, method, args) -> { calls.add(method.getName() + " " + args[0]); return 0; }));
        // PLATFORM is the static default 0 in this JVM, so the plug-in receives the volume name
        // "D:". The null answer becomes 0xfff4.
        assertEquals(0xfff4, Tool.getInt(snap.handle(lock("D:", ID1), 70), 8, 2));
        assertEquals(0xfff4, Tool.getInt(snap.handle(unlock("D:", 0, ID1, 72), 72), 8, 2));
        // Both the suspend and the resume happened even though both requests failed.
        assertEquals(Arrays.asList("suspendDb D:", "resumeDb D:"), calls);
    }

    @Test
    public void rescanBusMakesAnAddedDiskUsableByLock() throws Exception
    {
        start(0, "");
        addVolume("9 0 1000000000000009 G:\n");
        assertEquals(0xffff, status(lock(NO_DISK, ID9)));
        assertEquals(0, status(request(0x0006, 8)));
        assertEquals(0, status(lock(NO_DISK, ID9)));
    }

    @Test
    public void diskAndSnapshotCommandsPassThroughOthersAreRefused() throws Exception
    {
        start(0, "");
        // Commands 0x0003 and 0x0050 come back with status 0. The unknown 0x0099 and a 24-byte
        // 0x0014 are refused with 0xfff4.
        assertEquals(0, status(request(0x0003, 8)));
        assertEquals(0, status(request(0x0050, 8)));
        assertEquals(0xfff4, status(request(0x0099, 8)));
        assertEquals(0xfff4, status(request(0x0014, 24)));
    }

    static void write() throws SQLException
    {
        try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
            // A one-second wait makes an insert blocked by the global read lock fail fast with
            // 1205 instead of hanging.
            st.execute("SET SESSION lock_wait_timeout = 1");
            st.execute("INSERT INTO t VALUES (1)");
        }
    }

    void assertLockSuspendsTheDatabase() throws Exception
    {
        byte[] ret = send(lock(NO_DISK, ID1));
        assertEquals(0, Tool.getInt(ret, 8, 2));
        // Bytes 10-11 carry the plug-in result: 0 after a successful suspend, 9999 when it threw.
        assertEquals(0, Tool.getInt(ret, 10, 2));
        try {
            write();
            fail("a write went through while the volume was locked");
        } catch (SQLException e) {
            assertEquals(1205, e.getErrorCode());
        }
        // Count 0 needs 64+0+8 = 72 bytes. The write afterwards succeeds only if resume released
        // the lock.
        assertEquals(0, Tool.getInt(send(unlock(NO_DISK, 0, ID1, 72)), 10, 2));
        write();
    }

    @Test
    public void lockSuspendsTheDatabaseOfTheVolume() throws Exception
    {
        start(0, "D: " + DB + "\n");
        assertLockSuspendsTheDatabase();
    }

    @Test
    public void lockSuspendsTheDatabaseOfTheDiskOnPlatform120() throws Exception
    {
        // On platform 120 the .dbset key is the disk number 1, the first field of D:'s line.
        // Platform 0 uses the name "D:".
        start(120, "1 " + DB + "\n");
        assertLockSuspendsTheDatabase();
    }

    @Test
    public void aDatabaseThatCannotConnectGives9999AndTheVolumeStaysLocked() throws Exception
    {
        // Nothing listens on port 1, so suspendDb throws. The lock still succeeds with status 0
        // and 9999, and a second lock gets 0xfffc.
        start(0, "D: jdbc:mariadb://localhost:1/none\n");
        byte[] ret = send(lock(NO_DISK, ID1));
        assertEquals(0, Tool.getInt(ret, 8, 2));
        assertEquals(9999, Tool.getInt(ret, 10, 2));
        assertEquals(0xfffc, status(lock(NO_DISK, ID1)));
    }
}
