/*
 * libbyakugan: MainActivity's native tests. Each test runs on a thread of its own and reports only
 * through the MainActivity callbacks cached by stringFromJNI.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jobject activity;
static jmethodID midProgress, midProgressText, midFinish, midLogtxt, midFreeSpace;
static char storagePath[1024];
static volatile int quit;

static void memTestFile(char *path)
{
    snprintf(path, 1100, "%s/memtest.txt", storagePath);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz, jobject mainActivity)
{
    (*env)->GetJavaVM(env, &vm);
    if (activity)
        (*env)->DeleteGlobalRef(env, activity);
    activity = (*env)->NewGlobalRef(env, mainActivity);

    jclass c = (*env)->GetObjectClass(env, mainActivity);
    midProgress = (*env)->GetMethodID(env, c, "CallBackProgressChange", "(I)V");
    midProgressText = (*env)->GetMethodID(env, c, "CallBackProgressTextChange", "(Ljava/lang/String;)V");
    midFinish = (*env)->GetMethodID(env, c, "CallBackFinish", "(Ljava/lang/String;Ljava/lang/String;)V");
    midLogtxt = (*env)->GetMethodID(env, c, "CallBackLogtxt", "(Ljava/lang/String;)V");
    midFreeSpace = (*env)->GetMethodID(env, c, "getFreeSpace", "()J");

    jclass helper = (*env)->FindClass(env, "org/soldanex/memory/Helper");
    jstring path = (*env)->GetStaticObjectField(env, helper,
            (*env)->GetStaticFieldID(env, helper, "storagePath", "Ljava/lang/String;"));
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(storagePath, sizeof(storagePath), "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT jlong JNICALL Java_org_soldanex_memory_MainActivity_getLastMemtestResult(JNIEnv *env, jobject thiz)
{
    char path[1100];
    long long bytes = 0;
    memTestFile(path);
    FILE *f = fopen(path, "r");
    if (f) {
        if (fscanf(f, "%lld", &bytes) != 1)
            bytes = 0;
        fclose(f);
    }
    return bytes;
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_clearMemTestFile(JNIEnv *env, jobject thiz)
{
    char path[1100];
    memTestFile(path);
    unlink(path);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_quitNotification(JNIEnv *env, jobject thiz)
{
    quit = 1;
}
