/*
 * Stand-in for the native library CommFunc, the host's disk, volume and snapshot layer (Windows
 * disk management and its shadow-copy service), which does not exist here. It keeps a volume
 * table read from the file that COMMFUNC_VOLUMES names, one volume a line: disk number, type,
 * tag+ld id in hex and volume name ('#' starts a comment). It locks and unlocks those volumes,
 * lists them and names them; every other command is answered with status 0. Only the natives
 * that SnapshotAgent calls are here. The build makes target/libCommFunc.so from it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_VOLS 64
#define NAME_LEN 50
#define VOL_LEN 32

struct vol { int disk, type, locked; unsigned long long id; char name[NAME_LEN + 1]; };
static struct vol vols[MAX_VOLS];
static int nvols;

static int load_table(void)
{
    const char *path = getenv("COMMFUNC_VOLUMES");
    FILE *f = path ? fopen(path, "r") : NULL;
    struct vol v[MAX_VOLS];
    char line[256];
    int n = 0, i;

    if (!f)
        return -1;
    while (n < MAX_VOLS && fgets(line, sizeof line, f)) {
        if (sscanf(line, "%d %d %llx %50s", &v[n].disk, &v[n].type, &v[n].id, v[n].name) != 4)
            continue;
        v[n].locked = 0;
        for (i = 0; i < nvols; i++)     /* a rescan leaves a locked volume locked */
            if (vols[i].disk == v[n].disk && !strcmp(vols[i].name, v[n].name))
                v[n].locked = vols[i].locked;
        n++;
    }
    fclose(f);
    memcpy(vols, v, sizeof v);
    nvols = n;
    return 0;
}

static void put(unsigned char *b, unsigned long long value, int len)
{
    for (; len > 0; len--, value >>= 8)
        *b++ = (unsigned char)value;
}

static unsigned long long get(const unsigned char *b, int len)
{
    unsigned long long value = 0;
    while (len-- > 0)
        value = value << 8 | b[len];
    return value;
}

/* \\.\PhysicalDriveN names disk N, any other string a volume name */
static struct vol *find(const char *name)
{
    int disk = -1, i;
    int by_disk = !strncmp(name, "\\\\.\\PhysicalDrive", 17) && sscanf(name + 17, "%d", &disk) == 1;

    for (i = 0; i < nvols; i++)
        if (by_disk ? vols[i].disk == disk : !strcmp(vols[i].name, name))
            return &vols[i];
    return NULL;
}

static void report(JNIEnv *env, jobject self, const char *text)
{
    jsize len = (jsize)strlen(text);
    jbyteArray msg = (*env)->NewByteArray(env, len);
    jmethodID log = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "CommFuncLog", "([B)V");

    (*env)->SetByteArrayRegion(env, msg, 0, len, (const jbyte *)text);
    (*env)->CallVoidMethod(env, self, log, msg);
    (*env)->DeleteLocalRef(env, msg);
}

JNIEXPORT jint JNICALL Java_QuadeFen_SnapshotAgent_Initialize(JNIEnv *env, jobject self, jint debug_mode)
{
    int rc = load_table();
    char text[300];

    snprintf(text, sizeof text, "CommFunc Initialize: %d volumes from COMMFUNC_VOLUMES=%.200s, rc %d",
             nvols, getenv("COMMFUNC_VOLUMES") ? getenv("COMMFUNC_VOLUMES") : "(not set)", rc);
    report(env, self, text);
    return rc;
}

JNIEXPORT void JNICALL Java_QuadeFen_SnapshotAgent_Uninitialize(JNIEnv *env, jobject self)
{
    report(env, self, "CommFunc Uninitialize");
}

JNIEXPORT jbyteArray JNICALL Java_QuadeFen_SnapshotAgent_CmdHandler(JNIEnv *env, jobject self, jbyteArray msg, jint len)
{
    unsigned char req[1024] = {0}, rep[16 + VOL_LEN * MAX_VOLS] = {0};
    char name[NAME_LEN + 1] = {0}, text[160];
    int n = (*env)->GetArrayLength(env, msg), replen = 12, status = 0, cmd, i;
    struct vol *v;
    jbyteArray ret;

    (*env)->GetByteArrayRegion(env, msg, 0, n < (int)sizeof req ? n : (int)sizeof req, (jbyte *)req);
    memcpy(rep, req, 8);
    memcpy(name, req + 8, NAME_LEN);
    cmd = (int)get(req + 6, 2);
    switch (cmd) {
    case 0x0002:        /* get all volumes */
        put(rep + 12, nvols, 4);
        for (i = 0; i < nvols; i++) {
            put(rep + 16 + VOL_LEN * i, vols[i].disk, 4);
            rep[16 + VOL_LEN * i + 8] = (unsigned char)vols[i].type;
            put(rep + 16 + VOL_LEN * i + 24, vols[i].id, 8);
        }
        replen = 16 + VOL_LEN * nvols;
        snprintf(text, sizeof text, "CommFunc get all volumes: %d", nvols);
        break;
    case 0x0014:        /* name of the volume on the disk at 16 */
        snprintf(name, sizeof name, "\\\\.\\PhysicalDrive%llu", get(req + 16, 8));
        v = find(name);
        if (v) {
            put(rep + 12, 16, 4);
            put(rep + 16, strlen(v->name), 4);
            memcpy(rep + 20, v->name, strlen(v->name));
            replen = 20 + (int)strlen(v->name);
        } else
            status = 0xffff;
        snprintf(text, sizeof text, "CommFunc volume name of %s: %s", name, v ? v->name : "none");
        break;
    case 0x0010:        /* lock */
    case 0x0011:        /* unlock */
        v = find(name);
        if (!v)
            status = 0xffff;
        else if (cmd == 0x0010 && v->locked)
            status = 0xfffc;
        else if (cmd == 0x0011 && !v->locked)
            status = 0xfffe;
        else
            v->locked = cmd == 0x0010;
        snprintf(text, sizeof text, "CommFunc %s %s (volume %s) status 0x%x",
                 cmd == 0x0010 ? "lock" : "unlock", name, v ? v->name : "none", status);
        break;
    case 0x0006:        /* rescan bus */
        status = load_table() ? 0xffff : 0;
        snprintf(text, sizeof text, "CommFunc rescan bus: %d volumes", nvols);
        break;
    default:
        snprintf(text, sizeof text, "CommFunc command 0x%04x", cmd);
    }
    put(rep + 8, status, 2);
    report(env, self, text);
    if (cmd == 0x0006)
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                "onNotifyDevStat", "(IJLjava/util/ArrayList;)V"), 0, (jlong)0, NULL);
    ret = (*env)->NewByteArray(env, replen);
    (*env)->SetByteArrayRegion(env, ret, 0, replen, (const jbyte *)rep);
    return ret;
}
