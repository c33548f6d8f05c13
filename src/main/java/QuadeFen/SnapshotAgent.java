/*
 * Bridges agent requests to a native volume-management library: handle reads a command code from
 * each request, passes most codes straight to the native CmdHandler, and answers unknown codes
 * with a status reply. Lock and unlock do more work. They resolve the target physical disk through
 * a map built from the native volume list, rewrite the drive name in the request if needed, and
 * suspend or resume a database plugin around the native call, writing its result into the reply.
 * The map is built by loadHostVolInfo and rebuilt on device notifications; the plugin is loaded
 * from a separate jar. Entry methods synchronize on this instance, which also guards the shared
 * reply buffer, and loadlibrary must succeed before any native method is called.
 */
package QuadeFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import newagent.Agent;

import org.apache.log4j.Logger;

import tool.LittleEndianDataOutputStream;
import tool.Tool;

public class SnapshotAgent
{
    static Logger log = Logger.getLogger("agent_log");
    private static String dllName	 = "CommFunc";

    static int DAT_SRV_TYPE_NOT_FOUND	= -1;
    static int DAT_SRV_TYPE_BAS	= 0x00000001;
    static int DAT_SRV_TYPE_BAT	= 0x00000002;

    final String dbSettingFileName = ".dbset";
    public ArrayList dbSettings = new ArrayList();

    String   OS_STRING	= System.getProperty("os.name");

    Agent agent;

    /**
     * Shared scratch buffer for status replies; fillHead and fillStatus reset it before writing,
     * so it must only be used while holding this object's lock, and each reply is taken out with
     * toByteArray, which returns a copy.
     */
    private ByteArrayOutputStream out_bs	= new ByteArrayOutputStream();
    private LittleEndianDataOutputStream out	= new LittleEndianDataOutputStream(out_bs);

    public SnapshotAgent(Agent agent)
    {
        this.agent = agent;
    }

    /**
     * First four bytes of every request and reply; replies built here put the command at offset 6
     * and the status at offset 8.
     */
    static final int HEAD_CODE	= 0xFDFA0000;
    static final short HEAD_LEN	= 4;

    static final short CMD_LOGIN	= 0x0001;
    static final short CMD_GETALLVOLS	        = 0x0002;
    static final short CMD_GETPARTS	        = 0x0003;
    static final short CMD_SETPARTS	        = 0x0004;
    static final short CMD_FORMATPART	        = 0x0005;
    static final short CMD_RESCANBUS	        = 0x0006;
    static final short CMD_ASSIGNDRV	        = 0x0007;
    static final short CMD_REMOVEPATH	        = 0x0008;
    static final short CMD_DISMOUNT	        = 0x0009;
    static final short CMD_LOCKVOL	        = 0x0010;
    static final short CMD_UNLOCKVOL	        = 0x0011;
    static final short CMD_CHKCLUSTER	        = 0x0012;
    static final short CMD_TRIGDBG	        = 0x0013;

    static final short CMD_ADDDBSET	        = 0x0100;
    static final short CMD_REMOVEDBSET	        = 0x0101;
    static final short CMD_GETDBSET                 = 0x0102;

    static final short CMD_VSSCREATESNAP	        = 0x0050;
    static final short CMD_VSSDELSNAP               = 0x0051;
    static final short CMD_VSSDELALLSNAP	        = 0x0052;
    static final short CMD_VSSGETALLSNAP	        = 0x0053;

    static final short CMD_MISCINFO     = 0x0014;
    static final short CMD_GETALLVOLS2	= 0x0015;
    static final short CMD_RECLAIM	= 0x0030;
    static final short CMD_RECLAIM_OP=0x0031;
    static final short CMD_RECLAIM_INFO=0x0032;

    /**
     * Stride of one volume record in the native volume-list reply, used by loadHostVolInfo to step
     * from entry i to entry i+1.
     */
    static int SNAP_VOL_LEN = 32;
    static int SNAP_PART_LEN = 60;

    /**
     * System.loadLibrary maps the name to the platform file (for example CommFunc.dll on Windows,
     * libCommFunc.so on Linux). Returns false instead of throwing, so callers must check it before
     * calling any native method.
     */
    public static boolean loadlibrary()
    {
        try {
            System.loadLibrary(dllName);
            return true;
        }
        catch (UnsatisfiedLinkError  e) {
            log.debug("",e);
            return false;
        }
    }


    /**
     * Null until loadDBSettingLib succeeds; while null, lock and unlock skip the database suspend
     * and resume steps and report 0 as the database result.
     */
    DBSettingInterface dbset;
    /**
     * The jar path is relative, so it resolves against the process working directory. Any failure
     * (missing jar, missing class, wrong type) is only logged and leaves dbset unchanged.
     */
    public void loadDBSettingLib()
    {
        try {
            String path = "jar:file:../DBflushAgent/dbset.jar!/";
            URLClassLoader ucl = new URLClassLoader(new URL[] {new URL(path)});
            Class cls = ucl.loadClass("QuadeFen.DBSettingImpl");
            dbset = (DBSettingInterface)cls.newInstance();
            log.debug("load DBSetting class successfully.");
        }
        catch (Exception e) {
            log.debug("",e);
        }
    }
    /**
     * Maps the 8-byte key read from each volume record to that volume's disk number; lock and
     * unlock use it to choose the disk for the database call.
     */
    HashMap<Long, Integer> HostVolInfo = new HashMap<Long, Integer>();
    /**
     * Last raw native volume-list reply; loadHostVolInfo and cmd_getAllVols both write it, and on
     * platforms 120 and 119 it serves as the cached reply for CMD_GETALLVOLS.
     */
    byte[] VolInfoByte;
    /**
     * Asks the native library for the volume list and records each volume of type 0 or 1 in
     * HostVolInfo; on a null reply or nonzero status it clears VolInfoByte and leaves the map as
     * it was.
     */
    public synchronized void loadHostVolInfo()
    {
        VolInfoByte = CmdHandler(new byte[]{0,0,(byte)0xfa,(byte)0xfd,0,0,2,0}, 1024);

        // Status is the 2-byte value at offset 8, the same place fillStatus writes it.
        if(VolInfoByte==null||Tool.getInt(VolInfoByte,4+4, 2)!=0){
            log.debug("loadHostVolInfo Error");
            VolInfoByte=null;
            return;
        }
        log.debug("loadHostVolInfo Tool.getInt(VolInfoByte, 4+8, 2) = "+Tool.getInt(VolInfoByte, 4+8, 2));

        // Entry count is the 2-byte value at offset 12. For entry i the type byte is at 24+32i,
        // the disk number at 16+32i (4 bytes) and the key at 40+32i (8 bytes); for i = 1 that is
        // 56, 48 and 72.
        for (int i = 0; i < Tool.getInt(VolInfoByte, 4+8, 2); i++) {
            log.debug("loadHostVolInfo normal lun type = "+Tool.getInt(VolInfoByte, 4+4+16+SNAP_VOL_LEN*i, 1));
            if(Tool.getInt(VolInfoByte, 4+4+16+SNAP_VOL_LEN*i, 1)==0 || Tool.getInt(VolInfoByte, 4+4+16+SNAP_VOL_LEN*i, 1) == 1){
                long ldidATag = Tool.getLong(VolInfoByte, 4+4+16+16+SNAP_VOL_LEN*i, 8);
                int VolDiskNo = Tool.getInt(VolInfoByte, 4+4+8+SNAP_VOL_LEN*i, 4);
                log.debug("tag+ld:0x"+Long.toHexString(ldidATag)+"->diskno:"+VolDiskNo);
                // A repeated key replaces the earlier disk number; the map is not cleared first,
                // so keys from earlier loads stay in it.
                HostVolInfo.put(ldidATag, VolDiskNo);
            }
        }
    }

    /**
     * Returns the trimmed name the native library reports for a disk index, or null if the call
     * fails or returns a nonzero status.
     */
    public synchronized String getVolNameByIndex(int idx){
        // 40-byte request: header code at 0, CMD_MISCINFO at 6, the values 1 and 1 at 8 and 12,
        // and the 8-byte index at 16.
        byte[] cmd = new byte[40];
        Tool.setValue(cmd, HEAD_CODE, 0, HEAD_LEN);
        Tool.setValue(cmd, CMD_MISCINFO, 6, 2);
        Tool.setValue(cmd, 1, 8, 4);
        Tool.setValue(cmd, 1, 12, 4);
        Tool.setValue(cmd, idx, 16, 8);
        byte[] data = CmdHandler(cmd, 1024);
        if(data==null||Tool.getInt(data,4+4, 2)!=0){
            log.debug("getVolNameByIndex Error");
            return null;
        }
        // The reply gives a data offset at 12 and a byte count at 16, and the offset is counted
        // from byte 4. With offset 20 and count 10, the name is read from bytes 24 to 33.
        int offsetToAData=Tool.getInt(data, 4+8, 4);
        int cntAdata= Tool.getInt(data, 4+12, 4);
        return new String(Tool.getByte(data,4+offsetToAData,cntAdata)).trim();
    }

    /**
     * Writes an 8-byte header (code, zero, command) into the reset shared buffer.
     */
    private void fillHead(int cmd) throws IOException
    {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        out.writeShort(0);
        out.writeShort(cmd);
    }

    /**
     * Writes a 12-byte reply: the 8-byte header followed by the error code at offset 8 and the sub
     * code at offset 10, where callers read and patch status.
     */
    private void fillStatus(int cmd, short err_code, short err_sub_code) throws IOException
    {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        out.writeShort(0);
        out.writeShort(cmd);
        out.writeShort(err_code);
        out.writeShort(err_sub_code);
    }

    /**
     * Returns -1 when the key is not in HostVolInfo; -1 means "unknown disk" throughout lock and
     * unlock.
     */
    private int getDBDiskByBASId(long id) {
        Integer diskNo = HostVolInfo.get(id);

        if (diskNo != null) {
            return diskNo.intValue();
        }
        return -1;
    }

    /**
     * Builds a 12-byte reply with status 0xfff4 for the given command; returns null only if
     * writing to the buffer throws.
     */
    private byte[] invalidRequestStatus(int cmd)
    {
        try {
            fillStatus(cmd, (short)0xfff4, (short)0);
            return out_bs.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Suspends the database on the resolved disk, then runs the native lock, and returns the
     * native reply with the database result at offset 10.
     */
    private synchronized byte[] cmd_lockVol(byte[] msg,int len)
    {
        // Needs at least 70 bytes: the name field from 8 and the 8-byte key at 62.
        if (msg == null || msg.length < 8+54+8) {
            log.debug("cmd_lockVol message too short");
            return invalidRequestStatus(CMD_LOCKVOL);
        }
        long ldid = Tool.getLong(msg, 8+54, 8);
        int diskno=-1;
        String str="";
        try {
            // Name field is the 50 bytes from offset 8. The disk number is the text after
            // "PhysicalDrive" (13 characters); for "\\.\PhysicalDrive3" it is 3. A missing marker
            // or non-numeric tail throws, and the exception is ignored, so diskno stays -1.
            str=new String(msg,8,50).trim();
            int pos=str.indexOf("PhysicalDrive")+13;
            diskno=Integer.parseInt(str.substring(pos).trim());
            log.debug("cmd_lockVol volDiskno:"+diskno);
        } catch (Exception e) {
        }

        int dbrc,rc=-1;
        dbrc=0;

        log.debug("<< Snapshot Agent Sync Start on Tag+Ld:0x"+ Long.toHexString(ldid) +" >>");
        log.debug("<< Snapshot Agent Sync Start: is dbset null ? " + (dbset == null) + " >>");
        log.debug("<< Snapshot Agent Sync Start: getDBDiskByBASId(ldidATag) = " + getDBDiskByBASId(ldid) + " >>");
        log.debug("<< Snapshot Agent Sync Start: VolNameDiskNo = " + diskno + " >>");

        int dbDiskNo = -1;
        // The disk from HostVolInfo wins, and the number parsed from the name is used only when
        // the map has no entry. Map 5 with parsed 3 gives 5; no map entry with parsed 3 gives 3.
        if (((-1 == (dbDiskNo = getDBDiskByBASId(ldid))) &&
                (-1 != diskno)))
        {
            dbDiskNo = diskno;
        }
        // When the chosen disk differs from the parsed one, the name in msg is overwritten in
        // place and ended with a zero byte, so the native call gets the chosen disk and the
        // caller's array is changed.
        if ((-1 != dbDiskNo) &&
                (diskno != dbDiskNo)) {

            String volname = "\\\\.\\PhysicalDrive"+dbDiskNo;
            log.debug("<< Snapshot Agent Sync Start: VolName modify to:"+ volname);

            byte[] volnameBytes =volname.getBytes();
            System.arraycopy(volnameBytes, 0, msg, 8, volnameBytes.length);
            msg[8+volnameBytes.length]=0x0;
        }

        // platforms 120 and 119 address the database by disk number, others by volume name
        if(dbset!=null && (dbDiskNo!=-1 || (Agent.PLATFORM != 120 && Agent.PLATFORM != 119)))
        {
            try {
                if (Agent.PLATFORM == 120 || Agent.PLATFORM == 119) {
                    log.debug("call suspendDb no:"+dbDiskNo);
                    dbrc = dbset.suspendDb(dbDiskNo);
                } else {
                    if(dbDiskNo!=-1){
                        String name = getVolNameByIndex(dbDiskNo);
                        if(name!=null)str=name;
                    }
                    log.debug("call suspendDb str:"+str);
                    dbrc = dbset.suspendDb(str);
                }
            } catch (Exception e) {
                log.debug("",e);
                dbrc = 9999;
            }

            log.debug("<< Snapshot Agent Sync flush/suspend db completed on disk:"+dbDiskNo+" vol:"+str+" rc:"+dbrc+" >>");
        }

        log.debug("<< Snapshot Agent Sync lock Vol In >>");
        // The native lock runs only after the database suspend has returned, so the database is
        // already suspended when the volume is locked.
        byte[] ret=CmdHandler(msg, len);
        if (ret == null) ret = invalidRequestStatus(CMD_LOCKVOL);
        log.debug("<< Snapshot Agent Sync lock Vol Out >>");
        // rc is the native status at offset 8, read before offset 10 is replaced with the database
        // result.
        rc = Tool.getInt(ret,4+4, 2);
        // The native status at offset 8 is kept (0xfff4 when CommFunc gave no reply); the
        // database result overwrites the 2 bytes at offset 10.
        Tool.setValue(ret, dbrc, 10, 2);
        // Native error codes are compared on their low 16 bits, so a sign-extended 0xffff still
        // matches.
        if(rc!=0){
            if((rc&0x0ffff)==0xffff)
                log.debug("LockVolAndFlush->Open volume failed");
            else if((rc&0x0ffff)==0xfffe)
                log.debug("LockVolAndFlush->Lock failed");
            else if((rc&0x0ffff)==0xfffd)
                log.debug("LockVolAndFlush->Flush failed");
            else if((rc&0x0ffff)==0xfffc)
                log.debug("LockVolAndFlush->Has been locked");
            else if((rc&0x0ffff)==0xfffb)
                log.debug("LockVolAndFlush->Flush timeout");
            else
                log.debug("LockVolAndFlush->failed rc:0x"+Integer.toHexString(rc));
        }
        else log.debug("LockVolAndFlush->OK");
        return ret;
    }

    /**
     * Mirror of cmd_lockVol in reverse order: the native unlock runs first, then the database is
     * resumed, and its result goes to offset 10 of the reply.
     */
    private synchronized byte[] cmd_unlockVol(byte[] msg,int len)
    {
        if (msg == null || msg.length < 8+56) {
            log.debug("cmd_unlockVol message too short");
            return invalidRequestStatus(CMD_UNLOCKVOL);
        }
        // A 4-byte count at offset 60 gives the number of 4-byte items between offset 64 and the
        // key.
        int tlen=Tool.getInt(msg, 8+52, 4);
        // Computed in long so a large count cannot wrap around. With tlen 2 the key is at 72, so
        // msg must be at least 80 bytes long.
        long ldidPos = 8L + 56L + 4L * tlen;
        if (tlen < 0 || ldidPos + 8 > msg.length) {
            log.debug("cmd_unlockVol invalid length:"+tlen);
            return invalidRequestStatus(CMD_UNLOCKVOL);
        }
        long ldid = Tool.getLong(msg, (int)ldidPos, 8);
        int diskno=-1;
        String str="";
        try {
            str=new String(msg,8,50).trim();
            int pos=str.indexOf("PhysicalDrive")+13;
            diskno=Integer.parseInt(str.substring(pos).trim());
            log.debug("cmd_unlockVol volDiskno:"+diskno);
        } catch (Exception e) {
        }

        int dbrc,rc=-1;
        int dbDiskNo = -1;
        // Same disk choice and in-place name rewrite as in cmd_lockVol, and the same rule that the
        // map entry wins.
        if (((-1 == (dbDiskNo = getDBDiskByBASId(ldid))) &&
                (-1 != diskno)))
        {
            dbDiskNo = diskno;
        }

        if ((-1 != dbDiskNo) &&
                (diskno != dbDiskNo)) {

            String volname = "\\\\.\\PhysicalDrive"+dbDiskNo;
            log.debug("<< Snapshot Agent Sync Start: VolName modify to:"+ volname);

            byte[] volnameBytes =volname.getBytes();
            System.arraycopy(volnameBytes, 0, msg, 8, volnameBytes.length);
            msg[8+volnameBytes.length]=0x0;
        }

        // Native unlock runs before the resume, so the database resumes only after the volume is
        // released.
        byte[] ret=CmdHandler(msg, len);
        if (ret == null) ret = invalidRequestStatus(CMD_UNLOCKVOL);
        log.debug("<< Snapshot Agent Sync unlock on Tag+Ld id:0x"+Long.toHexString(ldid)+" >>");
        log.debug("<< Snapshot Agent Sync unlock diskno:"+dbDiskNo+" >>");
        rc = Tool.getInt(ret,4+4, 2);
        if(rc!=0){
            if((rc&0x0ffff)==0xfffb)
                log.debug("UnLock->Flush timeout");
            else
                log.debug("UnLock->failed rc:0x"+Integer.toHexString(rc));
        }
        else log.debug("UnLock->OK");
        // Reset so the reply carries 0 when no database call is made.
        dbrc = 0;
        // platforms 120 and 119 address the database by disk number, others by volume name
        if(dbset!=null && (dbDiskNo!=-1||(Agent.PLATFORM != 120 && Agent.PLATFORM != 119)))
        {
            try{
                if (Agent.PLATFORM == 120 || Agent.PLATFORM == 119) {
                    log.debug("call resumeDb no:"+dbDiskNo);
                    dbrc = dbset.resumeDb(dbDiskNo);
                } else {
                    if(dbDiskNo!=-1){
                        String name = getVolNameByIndex(dbDiskNo);
                        if(name!=null)str=name;
                    }
                    log.debug("call resumeDb str:"+str);
                    dbrc = dbset.resumeDb(str);
                }
            } catch (Exception e) {
                log.debug("",e);
                dbrc = 9999;
            }

            log.debug("<< Snapshot Agent Sync resume db completed on disk:"+dbDiskNo+" vol:"+str+" rc:"+dbrc+" >>");
        }
        Tool.setValue(ret, dbrc, 10, 2);
        return ret;
    }

    /**
     * Forwards the volume-list request and keeps the reply in VolInfoByte.
     */
    private synchronized byte[] cmd_getAllVols(byte[] msg,int len)
    {
        // On these platforms the first non-null reply, from here or from loadHostVolInfo, is
        // returned on later calls without asking the native side again; a null reply is not
        // cached, so the next call retries.
        if(Agent.PLATFORM == 120 || Agent.PLATFORM == 119) {
            if (VolInfoByte != null) return VolInfoByte;
            byte[] ret = CmdHandler(msg, len);
            VolInfoByte = ret;
            return ret;
        } else {
            // Other platforms always fetch a fresh list and overwrite the cache.
            byte[] ret = CmdHandler(msg, len);
            VolInfoByte = ret;
            return ret;
        }
    }

    /**
     * Dispatches one request by the 2-byte command code at offset 6. The result can be null if the
     * native handler returns null for a pass-through command.
     */
    public synchronized byte[] handle(byte[] msg,int len)
    {
        int cmd = Tool.getInt(msg, 4+2, 2);
        byte[] ret = null;

        log.debug("<< Snapshot Agent handle:0x"+ Integer.toHexString(cmd) +" >>");

        switch(cmd){
            case CMD_RESCANBUS:
                // Rescan, lock and unlock also hold agent.conMgr's monitor, taken after this
                // object's lock, so no other code synchronized on that object runs at the same
                // time.
                synchronized (agent.conMgr) {
                    ret = CmdHandler(msg,len);
                }
                break;

            case CMD_VSSCREATESNAP:		//create snapshot
            case CMD_VSSDELSNAP:		//delete snapshot
            case CMD_VSSDELALLSNAP:		//delete all snapshots
            case CMD_VSSGETALLSNAP:		//get all snapshot info
                ret = CmdHandler(msg,len);
                break;

            case CMD_LOGIN:
            case CMD_GETPARTS:
            case CMD_SETPARTS:
            case CMD_FORMATPART:
            case CMD_ASSIGNDRV:
            case CMD_REMOVEPATH:
            case CMD_DISMOUNT:
            case CMD_CHKCLUSTER:
            case CMD_TRIGDBG:
            case CMD_GETALLVOLS2:

            case CMD_RECLAIM:
            case CMD_RECLAIM_OP:
            case CMD_RECLAIM_INFO:
                ret = CmdHandler(msg,len);
                break;
            case CMD_GETALLVOLS:
            {
                ret=cmd_getAllVols(msg,len);
                break;
            }

            case CMD_LOCKVOL:
            {
                log.debug("<< Snapshot Agent handle CMD_LOCKVOL >>");
                synchronized (agent.conMgr) {
                    log.debug("<< Snapshot Agent handle Start cmd_lockVol() >>");
                    ret=cmd_lockVol(msg,len);
                    log.debug("<< Snapshot Agent handle Finish cmd_lockVol() >>");
                }
                break;
            }
            case CMD_UNLOCKVOL:
            {
                log.debug("<< Snapshot Agent handle CMD_UNLOCKVOL >>");
                synchronized (agent.conMgr) {
                    log.debug("<< Snapshot Agent handle Start cmd_unlockVol() >>");
                    ret=cmd_unlockVol(msg,len);
                    log.debug("<< Snapshot Agent handle Finish cmd_unlockVol() >>");
                }
                break;
            }

            // Unlisted codes get a 12-byte reply with status 0xfff4; ret stays null only if
            // writing the buffer throws.
            default:
                try {
                    fillStatus(cmd, (short)0xfff4, (short)0);
                    ret = out_bs.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return ret;
    }

    /**
     * Writes the given bytes to the agent log, decoded with the platform default charset.
     */
    public synchronized void CommFuncLog(byte[] msg)
    {
        log.debug(new String(msg));
    }

    /**
     * Native entry points, implemented in the CommFunc library; they fail with
     * UnsatisfiedLinkError if loadlibrary has not succeeded.
     */
    public synchronized native int Initialize(int debug_mode);
    public synchronized native void Uninitialize();
    /**
     * Sends a raw request to the native library and returns its raw reply, whose status sits at
     * offset 8.
     */
    public native byte[] CmdHandler(byte[] msg, int len);
    public synchronized native boolean IsDbInMountPoint(int diskno, char drv,long ldid,byte[] idx,int len);
    public synchronized native void Sync(int diskno, char drv,long ldid);

    /**
     * The event type, id and list are ignored; any notification reloads the whole volume list and
     * updates HostVolInfo.
     */
    public synchronized void onNotifyDevStat(int evt_type, long id, ArrayList vol_idx) {
        log.debug("onNotifyDevStat call(host vol infor update)");
        loadHostVolInfo();
    }

}
