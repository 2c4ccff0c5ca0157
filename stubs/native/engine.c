/*
 * Stand-in for the game engine's pre-init (not rebuilt): SUtility.preInitEngine.
 * It notes the data path that the engine would start from.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_pelredor_lib_SUtility_preInitEngine(JNIEnv *env, jclass cls, jstring dataPath, jobject surface, jboolean lowMem)
{
    const char *path = dataPath ? (*env)->GetStringUTFChars(env, dataPath, NULL) : NULL;
    printf("engine: pre-init in %s, surface %s, %s memory\n", path ? path : "(none)",
           surface ? "ready" : "missing", lowMem ? "low" : "enough");
    fflush(stdout);
    if (path) {
        (*env)->ReleaseStringUTFChars(env, dataPath, path);
    }
}
