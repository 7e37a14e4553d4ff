/*
 * Stand-in for the native lg_fastpath library (its real build patches the Unity engine, which is not
 * rebuilt here). It implements the six JNI entry points of com.welsarix.collect.LGCollecter over its
 * own state: the path keyword and hook depth, the hooks installed and removed, the probe time and
 * call count summed frame by frame, and the events kept until they are drained.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_EVENTS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char keyword[64] = "setactive";
static int max_hooks = 8;
static int hooks;           /* hooks installed now; 0 when stopped */
static long frames;         /* frames seen while hooks were installed */
static long total_count;    /* hooked calls summed over those frames */
static double total_probe_ms;
static char events[MAX_EVENTS][128];
static int event_count;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Keeps the newest MAX_EVENTS events: the oldest one is dropped when full. */
static void add_event(const char *type, int value) {
    if (event_count == MAX_EVENTS) {
        memmove(events[0], events[1], sizeof(events[0]) * (MAX_EVENTS - 1));
        event_count--;
    }
    snprintf(events[event_count++], sizeof(events[0]), "{\"type\":\"%s\",\"value\":%d}", type, value);
}

JNIEXPORT void JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiSetPathDepth(
        JNIEnv *env, jclass cls, jstring jkeyword, jint jmax) {
    const char *k = (*env)->GetStringUTFChars(env, jkeyword, NULL);
    pthread_mutex_lock(&lock);
    /* Only characters that need no escaping in JSON are kept. */
    size_t n = 0;
    for (const char *p = k; *p && n < sizeof(keyword) - 1; p++) {
        if (*p >= 0x20 && *p != '"' && *p != '\\') keyword[n++] = *p;
    }
    keyword[n] = 0;
    max_hooks = jmax < 0 ? 0 : jmax;
    add_event("config", max_hooks);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jkeyword, k);
}

JNIEXPORT jint JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiStart(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (hooks == 0 && max_hooks > 0) {
        hooks = max_hooks;
        add_event("start", hooks);
    }
    int installed = hooks;
    pthread_mutex_unlock(&lock);
    return installed;
}

JNIEXPORT void JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (hooks > 0) {
        add_event("stop", hooks);
        hooks = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiStatus(JNIEnv *env, jclass cls) {
    char buf[512];
    pthread_mutex_lock(&lock);
    snprintf(buf, sizeof(buf),
             "{\"ok\":true,\"installed\":%s,\"keyword\":\"%s\",\"maxHooks\":%d,\"hooks\":%d,"
             "\"frames\":%ld,\"count\":%ld,\"probeMs\":%.4f,\"events\":%d}",
             hooks > 0 ? "true" : "false", keyword, max_hooks, hooks, frames, total_count, total_probe_ms,
             event_count);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, buf);
}

/* Each installed hook is passed once a frame; the frame's probe time is what this bookkeeping took. */
JNIEXPORT jstring JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiOnFrame(
        JNIEnv *env, jclass cls, jfloat dt_ms) {
    char buf[128];
    double start = now_ms();
    pthread_mutex_lock(&lock);
    int count = hooks;
    if (count > 0) {
        frames++;
        total_count += count;
    }
    double probe_ms = count > 0 ? now_ms() - start : 0;
    total_probe_ms += probe_ms;
    pthread_mutex_unlock(&lock);
    double pct = dt_ms > 0 ? 100.0 * probe_ms / dt_ms : 0;
    snprintf(buf, sizeof(buf), "{\"probeMs\":%.4f,\"count\":%d,\"pct\":%.4f}", probe_ms, count, pct);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_welsarix_collect_LGCollecter_nativeUnityApiDrain(JNIEnv *env, jclass cls) {
    char buf[MAX_EVENTS * 130 + 3];
    size_t len = 0;
    pthread_mutex_lock(&lock);
    buf[len++] = '[';
    for (int i = 0; i < event_count; i++) {
        len += snprintf(buf + len, sizeof(buf) - len, "%s%s", i ? "," : "", events[i]);
    }
    event_count = 0;
    pthread_mutex_unlock(&lock);
    buf[len++] = ']';
    buf[len] = 0;
    return (*env)->NewStringUTF(env, buf);
}
