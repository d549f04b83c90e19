/* Stand-in for the native Liveness library, built for the JVM: where the real one runs
 * anti-spoofing networks on the face crop, this one scores the crop's mean luma. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI(name) JNICALL Java_com_norlanex_engine_LiveDetector_##name
#define MAX_MODELS 8
typedef struct { jsize count; float scales[MAX_MODELS]; } Detector;

static const jbyte MODEL_KEY[16] = {19, -53, 86, -92, -57, -61, 90, -69, -96, 105, -41, -61, 32, 103, 30, 17};

JNIEXPORT jlong JNI(createInstance)(JNIEnv *env, jobject self) { return (intptr_t) calloc(1, sizeof(Detector)); }

JNIEXPORT void JNI(nativeDestroy)(JNIEnv *env, jobject self, jlong handler) { free((Detector *) (intptr_t) handler); }

JNIEXPORT jbyteArray JNI(nativeGetModelKey)(JNIEnv *env, jobject self) {
    jbyteArray key = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, key, 0, 16, MODEL_KEY);
    return key;
}

/* 0 when every model has a param ending in 0 and a bin that isn't empty; keeps each one's scale. */
JNIEXPORT jint JNI(nativeLoadModel)(JNIEnv *env, jobject self, jlong handler,
        jobjectArray configs, jobjectArray params, jobjectArray bins) {
    Detector *detector = (Detector *) (intptr_t) handler;
    jsize count = (*env)->GetArrayLength(env, configs);
    if (count == 0 || count > MAX_MODELS) return 1;
    for (jsize i = 0; i < count; i++) {
        jobject config = (*env)->GetObjectArrayElement(env, configs, i);
        jobject param = (*env)->GetObjectArrayElement(env, params, i), bin = (*env)->GetObjectArrayElement(env, bins, i);
        const char *text = (*env)->GetDirectBufferAddress(env, param);
        jlong length = (*env)->GetDirectBufferCapacity(env, param);
        if (length < 1 || text[length - 1] != 0 || (*env)->GetDirectBufferCapacity(env, bin) < 1) return 2;
        jfieldID scale = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "scale", "F");
        detector->scales[i] = (*env)->GetFloatField(env, config, scale);
    }
    detector->count = count;
    return 0;
}

/* The edges [from, to) of lo..hi scaled about its centre, clipped to 0..size. */
static void scaled(int lo, int hi, float scale, int size, int *from, int *to) {
    float centre = (lo + hi) / 2.0f, half = (hi - lo) * scale / 2;
    *from = centre < half ? 0 : centre - half;
    *to = centre + half > size ? size : centre + half;
}

/* Per model, the mean luma of its crop of the face / 255 (0 when empty); then their mean. */
JNIEXPORT jfloat JNI(nativeDetectYuv)(JNIEnv *env, jobject self, jlong handler, jbyteArray yuv, jint width,
        jint height, jint orientation, jint left, jint top, jint right, jint bottom) {
    Detector *detector = (Detector *) (intptr_t) handler;
    jbyte *luma = (*env)->GetByteArrayElements(env, yuv, NULL);
    float total = 0;
    for (jsize m = 0; m < detector->count; m++) {
        int x0, x1, y0, y1;
        scaled(left, right, detector->scales[m], width, &x0, &x1);
        scaled(top, bottom, detector->scales[m], height, &y0, &y1);
        double sum = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) sum += (uint8_t) luma[y * width + x];
        if (x1 > x0 && y1 > y0) total += sum / ((double) (x1 - x0) * (y1 - y0)) / 255;
    }
    (*env)->ReleaseByteArrayElements(env, yuv, luma, JNI_ABORT);
    return total / detector->count;
}
