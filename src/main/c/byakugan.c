/*
 * libbyakugan: MainActivity's native tests. Each test runs on a thread of its own and reports only
 * through the MainActivity callbacks cached by stringFromJNI.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <sched.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define LOOPS 10000000      /* the CPU workload, in loops */
#define MAXCORES 64
#define BLOCK (1 << 20)     /* storage test block */
#define PER_FILE 256        /* blocks per storage test file */
#define SPEED_BLOCKS 256    /* storage speed test size, at most half the free space */
#define RESERVE_BLOCKS 4    /* left free by the capacity check */
#define CHUNK (32 << 20)    /* memory fill step */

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

/* The number at the start of a file, or 0 when there is none. */
static long long readNumber(const char *path)
{
    long long n = 0;
    FILE *f = fopen(path, "r");
    if (f) {
        if (fscanf(f, "%lld", &n) != 1)
            n = 0;
        fclose(f);
    }
    return n;
}

JNIEXPORT jlong JNICALL Java_org_soldanex_memory_MainActivity_getLastMemtestResult(JNIEnv *env, jobject thiz)
{
    char path[1100];
    memTestFile(path);
    return readNumber(path);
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

/* The calling test thread's JNIEnv, set when runTest attaches it. */
static __thread JNIEnv *tenv;
static __thread int shownProgress = -1;

static void progress(int p)
{
    if (p != shownProgress)
        (*tenv)->CallVoidMethod(tenv, activity, midProgress, shownProgress = p);
}

/* CallBackLogtxt or CallBackProgressTextChange with a formatted text. */
static void say(jmethodID method, const char *format, ...)
{
    char text[4096];
    va_list ap;
    va_start(ap, format);
    vsnprintf(text, sizeof(text), format, ap);
    va_end(ap);
    jstring s = (*tenv)->NewStringUTF(tenv, text);
    (*tenv)->CallVoidMethod(tenv, activity, method, s);
    (*tenv)->DeleteLocalRef(tenv, s);
}

static void finish(const char *resultText)
{
    jstring s = (*tenv)->NewStringUTF(tenv, resultText);
    jstring extra = (*tenv)->NewStringUTF(tenv, "");
    (*tenv)->CallVoidMethod(tenv, activity, midFinish, s, extra);
}

struct Run { void (*test)(int); int arg; };

static void *runTest(void *p)
{
    struct Run run = *(struct Run *)p;
    free(p);
    (*vm)->AttachCurrentThread(vm, (void **)&tenv, NULL);
    run.test(run.arg);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Starts a test on a thread of its own and returns at once. */
static void startTest(void (*test)(int), int arg)
{
    struct Run *run = malloc(sizeof(*run));
    pthread_t t;
    run->test = test;
    run->arg = arg;
    quit = 0;
    pthread_create(&t, NULL, runTest, run);
    pthread_detach(t);
}

static double seconds(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* One run of the CPU workload, pinned to core unless it is -1; score is million loops a second. */
struct Work { int core; double score, sink; };

static void *workload(void *p)
{
    struct Work *w = p;
    cpu_set_t set;
    if (w->core >= 0) {
        CPU_ZERO(&set);
        CPU_SET(w->core, &set);
        sched_setaffinity(0, sizeof(set), &set);
    }
    double t = seconds(), f = 1;
    unsigned x = 1;
    for (int chunk = 0; chunk < LOOPS / 100000 && !quit; chunk++)
        for (int i = 0; i < 100000; i++) {
            x = x * 1103515245u + 12345u;
            f = f * 0.999999 + (x >> 16) * 1e-6;
        }
    w->sink = f + x;
    w->score = LOOPS / 1e6 / (seconds() - t);
    return NULL;
}

static void runWork(struct Work *w, int n)
{
    pthread_t t[MAXCORES];
    for (int i = 0; i < n; i++)
        pthread_create(&t[i], NULL, workload, &w[i]);
    for (int i = 0; i < n; i++)
        pthread_join(t[i], NULL);
}

static int onlineCores(int *ids)
{
    cpu_set_t set;
    int n = 0;
    sched_getaffinity(0, sizeof(set), &set);
    for (int i = 0; i < CPU_SETSIZE && n < MAXCORES; i++)
        if (CPU_ISSET(i, &set))
            ids[n++] = i;
    return n;
}

static void cpuBench(int unused)
{
    int ids[MAXCORES], n = onlineCores(ids);
    struct Work one = { -1 }, all[MAXCORES];
    char result[256];

    say(midProgressText, "单核测试");
    progress(0);
    runWork(&one, 1);
    say(midLogtxt, "单核性能：%.1f", one.score);
    say(midProgressText, "多核测试");
    progress(50);
    for (int i = 0; i < n; i++)
        all[i].core = -1;
    double t = seconds();
    runWork(all, n);
    double multi = (double)n * LOOPS / 1e6 / (seconds() - t);
    say(midLogtxt, "多核性能：%.1f（%d 个核心）", multi, n);
    progress(100);
    snprintf(result, sizeof(result), "单核性能\n%.1f\n多核性能\n%.1f||%.2f", one.score, multi, multi / one.score);
    finish(quit ? "测试已中止" : result);
}

static void cpuExam(int unused)
{
    int ids[MAXCORES], n = onlineCores(ids), len = 0;
    struct Work w[MAXCORES];
    double best = 0;
    char result[MAXCORES * 64], path[96];

    for (int i = 0; i < n && !quit; i++) {
        w[i].core = ids[i];
        runWork(&w[i], 1);
        if (w[i].score > best)
            best = w[i].score;
        say(midLogtxt, "核心%d：%.1f", ids[i], w[i].score);
        progress((i + 1) * 100 / n);
    }
    for (int i = 0; i < n && !quit; i++) {
        snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", ids[i]);
        long long khz = readNumber(path);
        len += snprintf(result + len, sizeof(result) - len, "核心%d\n%.1f", ids[i], w[i].score);
        if (khz > 0)
            len += snprintf(result + len, sizeof(result) - len, " @ %lld MHz", khz / 1000);
        len += snprintf(result + len, sizeof(result) - len, "||%.2f\n", w[i].score / best);
    }
    finish(quit ? "测试已中止" : result);
}

/* Fills a storage test block with its index and a pattern, or checks that it holds them. */
static int pattern(uint64_t *b, long index, int check)
{
    for (long i = 0; i < BLOCK / 8; i++) {
        uint64_t v = (uint64_t)index << 40 ^ i * 0x9E3779B97F4A7C15ull;
        if (!check)
            b[i] = v;
        else if (b[i] != v)
            return 0;
    }
    return 1;
}

static void emmcFile(char *path, long block)
{
    snprintf(path, 1100, "%s/emmctest%ld.dat", storagePath, block / PER_FILE);
}

/* Writes or reads back all test blocks; progress runs over one half. 0 when a file can't be
 * written; a block that can't be read back counts as bad. */
static int emmcPass(int writing, long blocks, uint64_t *buf, long *bad)
{
    char path[1100];
    int fd = -1;
    for (long b = 0; b < blocks && !quit; b++) {
        if (b % PER_FILE == 0) {
            if (fd >= 0)
                close(fd);
            emmcFile(path, b);
            fd = open(path, writing ? O_WRONLY | O_CREAT | O_TRUNC : O_RDONLY, 0600);
            if (fd < 0 && writing)
                return 0;
        }
        if (writing) {
            pattern(buf, b, 0);
            if (write(fd, buf, BLOCK) != BLOCK || fsync(fd) != 0) {
                close(fd);
                return 0;
            }
            /* drop it from the page cache, so that reading back reaches the storage */
            posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
        } else if (read(fd, buf, BLOCK) != BLOCK || !pattern(buf, b, 1)) {
            (*bad)++;
        }
        progress((writing ? 0 : 50) + b * 50 / blocks);
    }
    if (fd >= 0)
        close(fd);
    return 1;
}

static void emmc(int hard)
{
    long long freeSpace = (*tenv)->CallLongMethod(tenv, activity, midFreeSpace);
    long blocks = hard ? freeSpace / BLOCK - RESERVE_BLOCKS : freeSpace / 2 / BLOCK;
    long bad = 0;
    char result[256], path[1100];

    if (!hard && blocks > SPEED_BLOCKS)
        blocks = SPEED_BLOCKS;
    if (blocks <= 0) {
        finish("存储空间不足");
        return;
    }
    uint64_t *buf = malloc(BLOCK);
    say(midLogtxt, "测试大小：%ld MB", blocks);
    say(midProgressText, "写入中");
    double t = seconds();
    int written = buf && emmcPass(1, blocks, buf, &bad);
    double writeTime = seconds() - t;
    say(midProgressText, "校验中");
    t = seconds();
    if (written)
        emmcPass(0, blocks, buf, &bad);
    double readTime = seconds() - t;
    for (long b = 0; b < blocks; b += PER_FILE) {
        emmcFile(path, b);
        unlink(path);
    }
    free(buf);

    if (!written)
        snprintf(result, sizeof(result), "无法写入测试文件");
    else if (hard)
        snprintf(result, sizeof(result), "写入\n%ld MB\n校验正常\n%ld MB\n损坏\n%ld MB", blocks, blocks - bad, bad);
    else
        snprintf(result, sizeof(result), "写入速度\n%.1f MB/s\n读取速度\n%.1f MB/s", blocks / writeTime, blocks / readTime);
    if (bad > 0)
        say(midLogtxt, "校验失败：%ld MB", bad);
    progress(100);
    finish(quit ? "测试已中止" : result);
}

/* A /proc/meminfo figure, in kB. */
static long long meminfo(const char *key)
{
    char line[256];
    long long kb = 0;
    FILE *f = fopen("/proc/meminfo", "r");
    while (f && fgets(line, sizeof(line), f))
        if (strncmp(line, key, strlen(key)) == 0)
            sscanf(line + strlen(key), " %lld", &kb);
    if (f)
        fclose(f);
    return kb;
}

static void memory(int unused)
{
    long long total = meminfo("MemTotal:") * 1024;
    long max = total / CHUNK + 1, n = 0, bad = 0, page = sysconf(_SC_PAGESIZE);
    char **chunks = calloc(max, sizeof(char *)), path[1100], result[256];

    memTestFile(path);
    while (chunks && n < max && !quit && meminfo("MemAvailable:") * 1024 * 10 > total
            && (chunks[n] = malloc(CHUNK)) != NULL) {
        for (long off = 0; off < CHUNK; off += page)
            *(long *)(chunks[n] + off) = n * CHUNK + off;
        n++;
        FILE *f = fopen(path, "w");
        if (f) {
            fprintf(f, "%ld", n * CHUNK);
            fclose(f);
        }
        progress(n * CHUNK * 100 / total);
    }
    say(midLogtxt, "已填充 %ld MB，校验中", n * (CHUNK >> 20));
    for (long c = 0; c < n; c++) {
        for (long off = 0; off < CHUNK; off += page)
            if (*(long *)(chunks[c] + off) != c * CHUNK + off)
                bad++;
        free(chunks[c]);
    }
    free(chunks);
    if (n == 0) {
        finish("无法分配内存");
        return;
    }
    snprintf(result, sizeof(result), "填充内存\n%ld MB\n校验错误页\n%ld", n * (CHUNK >> 20), bad);
    finish(result);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_bustCPU(JNIEnv *env, jobject thiz, jstring resultstring)
{
    startTest(cpuBench, 0);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_bustCPUExam(JNIEnv *env, jobject thiz)
{
    startTest(cpuExam, 0);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_bustEMMC(JNIEnv *env, jobject thiz, jboolean hardmode)
{
    startTest(emmc, hardmode);
}

JNIEXPORT void JNICALL Java_org_soldanex_memory_MainActivity_bustMemory(JNIEnv *env, jobject thiz)
{
    startTest(memory, 0);
}
