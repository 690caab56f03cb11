/*
 * Stand-in for the native game engine "up_android" that NativeBridge loads. It is not the engine:
 * it renders nothing and runs no game. It reads ISO 9660 images for real (extraction into the
 * cache, disc check), keeps the values and pad state it is given, writes and reads them as
 * per-slot save-state files, measures how often it is polled, and keeps a spike log.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <errno.h>
#include <sys/stat.h>

#define SECTOR 2048
#define FN(name) Java_org_pelrano_upandroid_NativeBridge_##name

static int pad_mask;
static float pad_axes[4];
static int fps_idx, res_idx, aspect_idx, renderer_idx, download_mode, hud_layout;
static int audio_sched, audio_buffer, audio_muted;
static float volumes[4], audio_volume = 1.0f, refresh_rate = 60.0f;
static char cache_dir[1024], vector_dir[1024];
static int spike_enabled;
static char spike_log[16384];
static char last_spike[256];
static double last_poll_ms, poll_interval_ms;
static long poll_count;
static float history[64];
static int history_pos;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static unsigned le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned) p[3] << 24);
}

static int read_at(int fd, void *buf, size_t len, off_t off) {
    return pread(fd, buf, len, off) == (ssize_t) len;
}

/* Reads the primary volume descriptor's root record; 0 when the descriptor is no ISO 9660. */
static int iso_root(int fd, unsigned *lba, unsigned *size) {
    unsigned char pvd[SECTOR];
    if (!read_at(fd, pvd, SECTOR, 16L * SECTOR)) return 0;
    if (pvd[0] != 1 || memcmp(pvd + 1, "CD001", 5) != 0) return 0;
    *lba = le32(pvd + 156 + 2);
    *size = le32(pvd + 156 + 10);
    return 1;
}

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID progress;
    int fd, total, done;
} Walk;

static void report(Walk *w, int percent, const char *stage, const char *log) {
    if (!w->listener) return;
    jstring s = (*w->env)->NewStringUTF(w->env, stage);
    jstring l = (*w->env)->NewStringUTF(w->env, log);
    (*w->env)->CallVoidMethod(w->env, w->listener, w->progress, percent, s, l);
    (*w->env)->DeleteLocalRef(w->env, s);
    (*w->env)->DeleteLocalRef(w->env, l);
}

/* Walks one directory; with out == NULL it only counts files. Returns 0 on a read error. */
static int walk_dir(Walk *w, unsigned lba, unsigned size, const char *out, int depth) {
    if (depth > 32) return 0;
    unsigned char *dir = malloc(size);
    if (!dir || !read_at(w->fd, dir, size, (off_t) lba * SECTOR)) { free(dir); return 0; }
    int ok = 1;
    for (unsigned pos = 0; pos < size && ok;) {
        unsigned len = dir[pos];
        if (len == 0) { pos = (pos / SECTOR + 1) * SECTOR; continue; }
        if (pos + len > size || len < 34) break;
        unsigned char *rec = dir + pos;
        unsigned name_len = rec[32];
        char name[256];
        memcpy(name, rec + 33, name_len);
        name[name_len] = 0;
        char *semi = strchr(name, ';');
        if (semi) *semi = 0;
        int is_dir = rec[25] & 2;
        unsigned ext = le32(rec + 2), data_len = le32(rec + 10);
        pos += len;
        if (name_len == 1 && (name[0] == 0 || name[0] == 1)) continue;
        char path[2048] = "";
        if (out) snprintf(path, sizeof path, "%s/%s", out, name);
        if (is_dir) {
            if (out) mkdir(path, 0755);
            ok = walk_dir(w, ext, data_len, out ? path : NULL, depth + 1);
            continue;
        }
        if (!out) { w->total++; continue; }
        FILE *f = fopen(path, "wb");
        if (!f) { ok = 0; break; }
        char buf[65536];
        for (unsigned off = 0; off < data_len && ok;) {
            unsigned n = data_len - off < sizeof buf ? data_len - off : sizeof buf;
            ok = read_at(w->fd, buf, n, (off_t) ext * SECTOR + off) && fwrite(buf, 1, n, f) == n;
            off += n;
        }
        fclose(f);
        w->done++;
        char log[2300];
        snprintf(log, sizeof log, "[ISO] %s (%u bytes)", path + strlen(path) - strlen(name), data_len);
        report(w, 10 + w->done * 68 / (w->total ? w->total : 1), "Extracting disc files", log);
    }
    free(dir);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(extractAndCacheIsoFromFd)(JNIEnv *env, jobject thiz, jint fd, jstring outDir, jobject listener) {
    Walk w = {env, listener, NULL, fd, 0, 0};
    jclass cls = (*env)->GetObjectClass(env, listener);
    w.progress = (*env)->GetMethodID(env, cls, "onNativeProgress", "(ILjava/lang/String;Ljava/lang/String;)V");
    unsigned lba, size;
    int ok = 0;
    if (!iso_root(fd, &lba, &size)) {
        report(&w, 10, "Not a disc image", "[ISO] No ISO 9660 volume descriptor (CD001) at sector 16");
    } else {
        const char *out = (*env)->GetStringUTFChars(env, outDir, NULL);
        ok = walk_dir(&w, lba, size, NULL, 0) && walk_dir(&w, lba, size, out, 0);
        if (!ok) report(&w, 78, "Extraction failed", "[ISO] A directory or file could not be read or written");
        (*env)->ReleaseStringUTFChars(env, outDir, out);
    }
    close(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(openDiscFromFd)(JNIEnv *env, jobject thiz, jint fd) {
    unsigned lba, size;
    return iso_root(fd, &lba, &size) ? JNI_TRUE : JNI_FALSE;
}

/* The stand-in has no IMS or AFS formats: these change nothing. */
JNIEXPORT jboolean JNICALL FN(unpackImsArchive)(JNIEnv *env, jobject thiz, jstring dir) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(buildAfsFastIndex)(JNIEnv *env, jobject thiz, jstring dir) {}

JNIEXPORT void JNICALL FN(onSurfaceCreated)(JNIEnv *env, jobject thiz, jobject surface, jint width, jint height,
        jint renderer, jint res, jint aspect, jint fps) {
    renderer_idx = renderer; res_idx = res; aspect_idx = aspect; fps_idx = fps;
}
JNIEXPORT void JNICALL FN(onSurfaceDestroyed)(JNIEnv *env, jobject thiz) {}

static void copy_path(JNIEnv *env, jstring s, char *dst, size_t n) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}
JNIEXPORT void JNICALL FN(setGameCacheDirectory)(JNIEnv *env, jobject thiz, jstring p) { copy_path(env, p, cache_dir, sizeof cache_dir); }
JNIEXPORT void JNICALL FN(setVectorProgramFolder)(JNIEnv *env, jobject thiz, jstring p) { copy_path(env, p, vector_dir, sizeof vector_dir); }

/* Counts polls; a gap over 100 ms while the spike log is on is logged as a spike. */
JNIEXPORT jlong JNICALL FN(pollFrameState)(JNIEnv *env, jobject thiz, jboolean canRumble) {
    double t = now_ms();
    if (last_poll_ms > 0) {
        poll_interval_ms = t - last_poll_ms;
        history[history_pos++ % 64] = (float) poll_interval_ms;
        if (spike_enabled && poll_interval_ms > 100) {
            snprintf(last_spike, sizeof last_spike, "spike: %.1f ms between frames\n", poll_interval_ms);
            if (strlen(spike_log) + strlen(last_spike) < sizeof spike_log) strcat(spike_log, last_spike);
        }
    }
    last_poll_ms = t;
    poll_count++;
    return 0;
}
JNIEXPORT jint JNICALL FN(getPadVibrationState)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(getDeviceTier)(JNIEnv *env, jobject thiz) {
    long cpus = sysconf(_SC_NPROCESSORS_ONLN);
    return cpus >= 8 ? 3 : cpus >= 4 ? 2 : 1;
}
JNIEXPORT jlong JNICALL FN(getLastFrameWorkDurationNanos)(JNIEnv *env, jobject thiz) { return 0; }

/* outStats: polls per second, ms between polls, polls so far; outHistory: the last intervals. */
JNIEXPORT jboolean JNICALL FN(getPerformanceStats)(JNIEnv *env, jobject thiz, jfloatArray outStats, jfloatArray outHistory) {
    if (poll_interval_ms <= 0) return JNI_FALSE;
    jfloat stats[3] = {(jfloat) (1000.0 / poll_interval_ms), (jfloat) poll_interval_ms, (jfloat) poll_count};
    jsize n = (*env)->GetArrayLength(env, outStats);
    (*env)->SetFloatArrayRegion(env, outStats, 0, n < 3 ? n : 3, stats);
    jsize h = (*env)->GetArrayLength(env, outHistory);
    (*env)->SetFloatArrayRegion(env, outHistory, 0, h < 64 ? h : 64, history);
    return JNI_TRUE;
}
JNIEXPORT jintArray JNICALL FN(getPerformanceThreadIds)(JNIEnv *env, jobject thiz) { return (*env)->NewIntArray(env, 0); }

JNIEXPORT jstring JNICALL FN(getLastSpikeReport)(JNIEnv *env, jobject thiz) {
    return last_spike[0] ? (*env)->NewStringUTF(env, last_spike) : NULL;
}
JNIEXPORT jstring JNICALL FN(getSessionSpikeLog)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, spike_log); }
JNIEXPORT void JNICALL FN(clearSessionSpikeLog)(JNIEnv *env, jobject thiz) { spike_log[0] = 0; last_spike[0] = 0; }
JNIEXPORT void JNICALL FN(setSpikeLoggingEnabled)(JNIEnv *env, jobject thiz, jboolean on) { spike_enabled = on; }
JNIEXPORT jboolean JNICALL FN(isSpikeLoggingEnabled)(JNIEnv *env, jobject thiz) { return spike_enabled ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void JNICALL FN(setFpsMode)(JNIEnv *env, jobject thiz, jint v) { fps_idx = v; }
JNIEXPORT void JNICALL FN(setResolutionScale)(JNIEnv *env, jobject thiz, jint v) { res_idx = v; }
JNIEXPORT void JNICALL FN(setAspectRatio)(JNIEnv *env, jobject thiz, jint v) { aspect_idx = v; }
JNIEXPORT void JNICALL FN(updatePadState)(JNIEnv *env, jobject thiz, jint mask, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    pad_mask = mask; pad_axes[0] = lx; pad_axes[1] = ly; pad_axes[2] = rx; pad_axes[3] = ry;
}
JNIEXPORT void JNICALL FN(setRefreshRate)(JNIEnv *env, jobject thiz, jfloat r) { refresh_rate = r; }
JNIEXPORT void JNICALL FN(setAudioConfig)(JNIEnv *env, jobject thiz, jint s, jint b) { audio_sched = s; audio_buffer = b; }
JNIEXPORT void JNICALL FN(setAudioVolume)(JNIEnv *env, jobject thiz, jfloat v) { audio_volume = v; }
JNIEXPORT void JNICALL FN(setAudioMuted)(JNIEnv *env, jobject thiz, jboolean m) { audio_muted = m; }
JNIEXPORT void JNICALL FN(setDownloadMode)(JNIEnv *env, jobject thiz, jint m) { download_mode = m; }
JNIEXPORT void JNICALL FN(setHudLayout)(JNIEnv *env, jobject thiz, jint m) { hud_layout = m; }
JNIEXPORT void JNICALL FN(setAudioChannelVolumes)(JNIEnv *env, jobject thiz, jfloat m, jfloat b, jfloat s, jfloat v) {
    volumes[0] = m; volumes[1] = b; volumes[2] = s; volumes[3] = v;
}

static void state_path(JNIEnv *env, jint slot, jstring dir, char *out, size_t n) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(out, n, "%s/state_slot_%d.ghstate", d, slot);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT jboolean JNICALL FN(saveState)(JNIEnv *env, jobject thiz, jint slot, jstring dir) {
    char path[2048];
    state_path(env, slot, dir, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return JNI_FALSE;
    fprintf(f, "pad %d %g %g %g %g\n", pad_mask, pad_axes[0], pad_axes[1], pad_axes[2], pad_axes[3]);
    fprintf(f, "video %d %d %d %d %d %d %g\n", renderer_idx, res_idx, aspect_idx, fps_idx, download_mode, hud_layout, refresh_rate);
    fprintf(f, "audio %d %d %d %g %g %g %g %g\n", audio_sched, audio_buffer, audio_muted, audio_volume,
            volumes[0], volumes[1], volumes[2], volumes[3]);
    fprintf(f, "cache %s\n", cache_dir);
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jobject thiz, jint slot, jstring dir) {
    char path[2048];
    state_path(env, slot, dir, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return JNI_FALSE;
    int ok = fscanf(f, "pad %d %f %f %f %f", &pad_mask, &pad_axes[0], &pad_axes[1], &pad_axes[2], &pad_axes[3]) == 5;
    fclose(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* "<file time in ms>": the first of the pipe-separated fields the SAVES tab reads. */
JNIEXPORT jstring JNICALL FN(getStateInfo)(JNIEnv *env, jobject thiz, jint slot, jstring dir) {
    char path[2048], info[64];
    struct stat st;
    state_path(env, slot, dir, path, sizeof path);
    if (stat(path, &st) != 0) return NULL;
    snprintf(info, sizeof info, "%lld", (long long) st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000);
    return (*env)->NewStringUTF(env, info);
}
