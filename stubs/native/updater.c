/*
 * Stand-in for the game's auto-updater (not rebuilt): the static native methods of
 * com.pelredor.lib.SLaunchActivity. startUpdate queues a short update that the launcher
 * reads back event by event; the download waits in its first event until the launcher
 * fills the confirmation slot (param 2): 1 goes on, 0 aborts. Each file read to its end is
 * counted in update.part in the data path, and an update started again fetches only the files
 * after that count. doneUpdate records a completed update in the data path, after which
 * chkNeedUpdate finds none needed.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define EV_DOWNLOAD 0
#define EV_UPDATE 1
#define DL_PROCESS 3
#define DL_FILE_END 4
#define UP_FILESTART 2
#define UP_SUCESS 4
#define UP_USERABOART 5
#define UP_DOWNLOADWAIT 6
#define FILE_SIZE 512000
#define SPEED 256000

typedef struct {
    int type;
    int sub;
    int param[3];
    const char *desc;
} update_event;

static char g_done_marker[1024];
static char g_part_file[1024];
static int g_prepared;
static update_event g_queue[64];
static int g_count;
static int g_next;
static update_event g_latest;
static int g_wait_confirm;
static int g_succeeded;
static int g_stopped;

static void queue(int type, int sub, int p0, int p1, int p2, const char *desc)
{
    update_event e = {type, sub, {p0, p1, p2}, desc};
    g_queue[g_count++] = e;
}

static int update_done(void)
{
    FILE *f = fopen(g_done_marker, "r");
    if (f) {
        fclose(f);
        return 1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_prepareUpdate(JNIEnv *env, jclass cls, jstring dataPath, jstring libPath, jstring logPath, jstring opName, jstring abi, jint appVer)
{
    const char *path;
    if (!dataPath) {
        return JNI_FALSE;
    }
    path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    snprintf(g_done_marker, sizeof(g_done_marker), "%s/update.done", path);
    snprintf(g_part_file, sizeof(g_part_file), "%s/update.part", path);
    g_prepared = path[0] != 0;
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    g_count = g_next = 0;
    g_wait_confirm = g_succeeded = g_stopped = 0;
    return g_prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_pelredor_lib_SLaunchActivity_chkNeedUpdate(JNIEnv *env, jclass cls)
{
    if (!g_prepared) {
        return 0;
    }
    return update_done() ? 2 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_startUpdate(JNIEnv *env, jclass cls, jboolean fullPrepare)
{
    int files = fullPrepare ? 6 : 3;
    int fetched = 0;
    int i;
    FILE *part;
    if (!g_prepared) {
        return JNI_FALSE;
    }
    part = fopen(g_part_file, "r");
    if (part) {
        if (fscanf(part, "%d", &fetched) != 1) {
            fetched = 0;
        }
        fclose(part);
    }
    if (fetched > files) {
        fetched = files;
    }
    g_count = g_next = 0;
    g_wait_confirm = g_succeeded = g_stopped = 0;
    queue(EV_UPDATE, UP_DOWNLOADWAIT, files - fetched, (files - fetched) * FILE_SIZE, 1, "download wait");
    for (i = fetched; i < files; i++) {
        queue(EV_DOWNLOAD, DL_PROCESS, FILE_SIZE / 2, FILE_SIZE, SPEED, "downloading");
        queue(EV_DOWNLOAD, DL_PROCESS, FILE_SIZE, FILE_SIZE, SPEED, "downloading");
        queue(EV_DOWNLOAD, DL_FILE_END, i + 1, files, 0, "file end");
    }
    queue(EV_UPDATE, UP_FILESTART, 0, 0, 0, "applying");
    queue(EV_UPDATE, UP_SUCESS, 0, 0, 0, "success");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_peekUpdateEvent(JNIEnv *env, jclass cls)
{
    if (g_wait_confirm || g_next >= g_count) {
        return JNI_FALSE;
    }
    g_latest = g_queue[g_next++];
    if (g_latest.type == EV_UPDATE && g_latest.sub == UP_DOWNLOADWAIT && g_latest.param[2] != 0) {
        g_wait_confirm = 1;
    }
    if (g_latest.type == EV_UPDATE && g_latest.sub == UP_SUCESS) {
        g_succeeded = 1;
    }
    if (g_latest.type == EV_DOWNLOAD && g_latest.sub == DL_FILE_END) {
        FILE *part = fopen(g_part_file, "w");
        if (part) {
            fprintf(part, "%d\n", g_latest.param[0]);
            fclose(part);
        }
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SLaunchActivity_modifyLatestUpdateEventParamAsPointer(JNIEnv *env, jclass cls, jint idx, jint value)
{
    if (idx < 0 || idx > 2) {
        return;
    }
    g_latest.param[idx] = value;
    if (idx == 2 && g_wait_confirm) {
        g_wait_confirm = 0;
        if (value == 0) {
            g_count = g_next = 0;
            queue(EV_UPDATE, UP_USERABOART, 0, 0, 0, "user abort");
        }
    }
}

JNIEXPORT jint JNICALL Java_com_pelredor_lib_SLaunchActivity_getLatestUpdateEventType(JNIEnv *env, jclass cls)
{
    return g_latest.type;
}

JNIEXPORT jint JNICALL Java_com_pelredor_lib_SLaunchActivity_getLatestUpdateEventSubType(JNIEnv *env, jclass cls)
{
    return g_latest.sub;
}

JNIEXPORT jint JNICALL Java_com_pelredor_lib_SLaunchActivity_getLatestUpdateEventParam(JNIEnv *env, jclass cls, jint idx)
{
    return idx >= 0 && idx <= 2 ? g_latest.param[idx] : 0;
}

JNIEXPORT jstring JNICALL Java_com_pelredor_lib_SLaunchActivity_getLatestUpdateEventDesc(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, g_latest.desc ? g_latest.desc : "");
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SLaunchActivity_doneUpdate(JNIEnv *env, jclass cls)
{
    if (g_succeeded) {
        FILE *f = fopen(g_done_marker, "w");
        if (f) {
            fputs("1.0.0.1\n", f);
            fclose(f);
        }
        remove(g_part_file);
    }
    g_count = g_next = 0;
    g_wait_confirm = g_succeeded = 0;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_stopUpdate(JNIEnv *env, jclass cls)
{
    g_count = g_next = 0;
    g_wait_confirm = 0;
    g_stopped = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_isUpdateStoped(JNIEnv *env, jclass cls)
{
    return g_stopped ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_isSupperVersion(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_pelredor_lib_SLaunchActivity_getLatestVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "1.0.0.1");
}

JNIEXPORT jstring JNICALL Java_com_pelredor_lib_SLaunchActivity_getlocalVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, g_prepared && update_done() ? "1.0.0.1" : "1.0.0.0");
}

JNIEXPORT jboolean JNICALL Java_com_pelredor_lib_SLaunchActivity_chkUpdateCfg(JNIEnv *env, jclass cls, jstring serverDir, jstring localPath, jstring url, jstring crc, jstring crcFileName, jint force)
{
    /* the stand-in fetches no configuration: the local copy stays as it is */
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SLaunchActivity_downloadSvrList(JNIEnv *env, jclass cls)
{
    printf("updater: server list kept as it is\n");
    fflush(stdout);
}
