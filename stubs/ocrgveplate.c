/*
 * Stand-in for the plate-recognition engine's native library (libocrgveplate). It finds plates by
 * the background colours listed in modelPath/plate_colors.txt alone, and reads no characters.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_baidu_vis_ocrgve_plate_OcrgveEnginePlate_##name
#define ALGORITHM_ID 6
#define LOG_ERR 2
#define LOG_INFO 4
#define MAX_COLORS 16
#define COLOR_DISTANCE 60.0 /* farthest an RGB pixel may lie from a table colour to count as it */
#define MIN_PIXELS 16       /* fewest pixels of one colour that make a candidate */
#define PRE_FILTER_SCORE 0.5f

typedef struct { char name[32]; double rgb[3]; } PlateColor;
typedef struct { PlateColor colors[MAX_COLORS]; int count; } Engine;

static int log_level;
static FILE *log_file;
static int log_console;
static int pre_filtering;

static void log_msg(int level, const char *fmt, ...) {
    FILE *outs[2] = {log_file, log_console ? stderr : NULL};
    if (level > log_level) return;
    for (int i = 0; i < 2; i++) {
        if (!outs[i]) continue;
        va_list args;
        va_start(args, fmt);
        vfprintf(outs[i], fmt, args);
        va_end(args);
        fputc('\n', outs[i]);
        fflush(outs[i]);
    }
}

JNIEXPORT jint JNICALL FN(nativeSetLogger)(JNIEnv *env, jclass cls, jint level, jstring path, jboolean isConsole) {
    FILE *file = NULL;
    if (path && (*env)->GetStringUTFLength(env, path) > 0) {
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        file = fopen(name, "a");
        (*env)->ReleaseStringUTFChars(env, path, name);
        if (!file) return 1;
    }
    if (log_file) fclose(log_file);
    log_file = file;
    log_level = level;
    log_console = isConsole;
    return 0;
}

JNIEXPORT void JNICALL FN(nativeSetPreFiltering)(JNIEnv *env, jclass cls, jboolean isPreFiltering) {
    pre_filtering = isPreFiltering;
}

JNIEXPORT jint JNICALL FN(nativeGetAlgorithmId)(JNIEnv *env, jclass cls) {
    return ALGORITHM_ID;
}

JNIEXPORT jlong JNICALL FN(nativeCreateEngine)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Engine));
}

JNIEXPORT jint JNICALL FN(nativeDestroyEngine)(JNIEnv *env, jobject self, jlong id) {
    free((Engine *) (intptr_t) id);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeInitEngine)(JNIEnv *env, jobject self, jlong id, jstring modelPath) {
    Engine *engine = (Engine *) (intptr_t) id;
    const char *dir = (*env)->GetStringUTFChars(env, modelPath, NULL);
    char path[4096], line[256];
    snprintf(path, sizeof path, "%s/plate_colors.txt", dir);
    FILE *file = fopen(path, "r");
    engine->count = 0;
    while (file && engine->count < MAX_COLORS && fgets(line, sizeof line, file)) {
        PlateColor *c = &engine->colors[engine->count];
        if (sscanf(line, "%31s %lf %lf %lf", c->name, &c->rgb[0], &c->rgb[1], &c->rgb[2]) == 4) engine->count++;
    }
    if (file) fclose(file);
    if (engine->count > 0) log_msg(LOG_INFO, "init from %s: %d plate colours", dir, engine->count);
    else log_msg(LOG_ERR, "init from %s failed: %s", dir, file ? "it lists no colours" : "no plate_colors.txt");
    (*env)->ReleaseStringUTFChars(env, modelPath, dir);
    return engine->count > 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL FN(nativeUninitEngine)(JNIEnv *env, jobject self, jlong id) {
    ((Engine *) (intptr_t) id)->count = 0;
    return 0;
}

static unsigned char clamp(double v) {
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) (v + 0.5);
}

/* Bytes a frame of the given format needs, or 0 for a format that isn't handled. */
static long frame_size(int format, long w, long h) {
    switch (format) {
        case 1: case 2: return w * h + ((w + 1) & ~1L) * ((h + 1) / 2); /* PIX_NV21, PIX_NV12 */
        case 10: case 11: return w * h * 4;                             /* PIX_RGBA, PIX_BGRA */
        case 12: case 13: return w * h * 3;                             /* PIX_RGB, PIX_BGR */
        default: return 0;
    }
}

/* Pixel (x, y) as RGB; NV21 and NV12 by BT.601 from the Y plane and the half-size VU / UV plane. */
static void to_rgb(const unsigned char *d, int format, int w, int h, int x, int y, unsigned char *rgb) {
    int i = y * w + x;
    if (format == 1 || format == 2) {
        const unsigned char *uv = d + w * h + y / 2 * ((w + 1) & ~1) + (x & ~1);
        double Y = d[i], U = uv[format == 1] - 128.0, V = uv[format == 2] - 128.0;
        rgb[0] = clamp(Y + 1.402 * V);
        rgb[1] = clamp(Y - 0.344136 * U - 0.714136 * V);
        rgb[2] = clamp(Y + 1.772 * U);
    } else {
        const unsigned char *p = d + i * (format <= 11 ? 4 : 3);
        int bgr = format == 11 || format == 13;
        rgb[0] = p[bgr ? 2 : 0];
        rgb[1] = p[1];
        rgb[2] = p[bgr ? 0 : 2];
    }
}

static void set_string(JNIEnv *env, jclass cls, jobject obj, const char *field, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

static void set_floats(JNIEnv *env, jclass cls, jobject obj, const char *field, const float *values, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, values);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "[F"), a);
    (*env)->DeleteLocalRef(env, a);
}

JNIEXPORT jobject JNICALL FN(nativeProcessOcrgvesdk)(JNIEnv *env, jclass cls, jlong id, jbyteArray data,
                                                     jint format, jint width, jint height, jint orientation) {
    Engine *engine = (Engine *) (intptr_t) id;
    long need = frame_size(format, width, height);
    if (engine->count == 0 || need == 0 || !data || (*env)->GetArrayLength(env, data) < need) return NULL;
    long count[MAX_COLORS] = {0};
    double distance[MAX_COLORS] = {0};
    int box[MAX_COLORS][4]; /* left, top, right, bottom */
    unsigned char rgb[3];
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            to_rgb((unsigned char *) bytes, format, width, height, x, y, rgb);
            for (int c = 0; c < engine->count; c++) {
                double d = 0;
                for (int k = 0; k < 3; k++) d += pow(rgb[k] - engine->colors[c].rgb[k], 2);
                if ((d = sqrt(d)) > COLOR_DISTANCE) continue;
                int *b = box[c];
                if (count[c]++ == 0) { b[0] = b[2] = x; b[1] = y; } /* rows come top to bottom */
                if (x < b[0]) b[0] = x;
                if (x > b[2]) b[2] = x;
                b[3] = y;
                distance[c] += d;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass plateClass = (*env)->FindClass(env, "com/baidu/vis/ocrgve/plate/OcrgvesdkResponsePlate");
    jmethodID plateInit = (*env)->GetMethodID(env, plateClass, "<init>", "()V");
    int found = 0;
    for (int c = 0; c < engine->count; c++) {
        if (count[c] < MIN_PIXELS) continue;
        int *b = box[c];
        float detScore = (float) count[c] / ((b[2] - b[0] + 1) * (b[3] - b[1] + 1));
        if (pre_filtering && detScore < PRE_FILTER_SCORE) continue;
        float coords[8] = {b[0], b[1], b[2] + 1, b[1], b[2] + 1, b[3] + 1, b[0], b[3] + 1};
        jobject plate = (*env)->NewObject(env, plateClass, plateInit);
        set_string(env, plateClass, plate, "name", "");
        set_string(env, plateClass, plate, "mystring", "");
        set_string(env, plateClass, plate, "color", engine->colors[c].name);
        (*env)->SetFloatField(env, plate, (*env)->GetFieldID(env, plateClass, "detScore", "F"), detScore);
        (*env)->SetFloatField(env, plate, (*env)->GetFieldID(env, plateClass, "colorScore", "F"),
                              1 - distance[c] / count[c] / COLOR_DISTANCE);
        set_floats(env, plateClass, plate, "coords", coords, 8);
        set_floats(env, plateClass, plate, "recgProb", coords, 0);
        (*env)->CallBooleanMethod(env, list, add, plate);
        (*env)->DeleteLocalRef(env, plate);
        found++;
    }
    log_msg(LOG_INFO, "frame %dx%d: %d plates found", width, height, found);
    return list;
}
