/*
 * Parses the port and optional platform, checks that the native library loads, then wires Agent,
 * SnapshotAgent and ConnectionManager together. Steps run in a fixed order: Initialize must return
 * 0 before the plug-in and host volume info are loaded, and before any connection is served. The
 * final log line is what AgentTest polls for before sending requests.
 */
package newagent;

import java.net.ServerSocket;

import org.apache.log4j.Logger;

import QuadeFen.SnapshotAgent;

/**
 * Starts the snapshot agent: java newagent.Agent port [platform].
 */
public class Agent
{
    static Logger log = Logger.getLogger("agent_log");

    /**
     * Static, set once from args[1] before anything else is built; it stays 0 when only a port is
     * given. A non-numeric value makes parseInt throw and stops startup.
     */
    public static int PLATFORM = 0;

    public ConnectionManager conMgr;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.err.println("usage: newagent.Agent port [platform]");
            System.exit(2);
        }
        if (args.length > 1)
            PLATFORM = Integer.parseInt(args[1]);
        if (!SnapshotAgent.loadlibrary()) {
            System.err.println("cannot load the native library CommFunc (java.library.path: "
                    + System.getProperty("java.library.path") + ")");
            System.exit(1);
        }
        Agent agent = new Agent();
        final SnapshotAgent snap = new SnapshotAgent(agent);
        // The port is bound here, before Initialize, so a port in use ends startup with an
        // exception.
        agent.conMgr = new ConnectionManager(new ServerSocket(Integer.parseInt(args[0])), snap);
        int rc = snap.Initialize(0);
        if (rc != 0) {
            System.err.println("CommFunc Initialize failed rc:" + rc);
            System.exit(1);
        }
        // The hook is registered only after Initialize returned 0, so Uninitialize never runs for
        // a failed Initialize.
        Runtime.getRuntime().addShutdownHook(new Thread(snap::Uninitialize));
        snap.loadDBSettingLib();
        snap.loadHostVolInfo();
        log.debug("agent listening on port " + args[0] + ", platform " + PLATFORM);
        // run loops forever on the main thread, so main never returns normally.
        agent.conMgr.run();
    }
}
