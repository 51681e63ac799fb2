/*
 * The motion engine behind ImageProc: a per-pixel motion map from the luminance planes it is
 * given, the overlay rows drawn from it, the frame rate and the measurement in percent.
 * State is per process; ImageProc calls in under its engineLock.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Amplitude above which a pixel counts as moving. */
#define MOTION_THRESHOLD 16.0f
/* Weight of the newest difference in the running average. */
#define MOTION_WEIGHT 0.5f

static int engineMode = 0;
static int engineModeCompat = 0;

static unsigned char *previousFrame = NULL;
static float *amplitude = NULL;
static int frameStride = 0;
static int frameHeight = 0;
static int framesTaken = 0;

static double lastFrameTime = 0.0;
static float framesPerSecond = 0.0f;

static double movingShareSum = 0.0;
static int measuredFrames = 0;

static double nowSeconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void forgetFrames(void) {
    free(previousFrame);
    free(amplitude);
    previousFrame = NULL;
    amplitude = NULL;
    frameStride = 0;
    frameHeight = 0;
}

JNIEXPORT void JNICALL Java_com_norberex_lovedetector_ImageProc_EngineReset(JNIEnv *env, jobject self) {
    forgetFrames();
    framesTaken = 0;
    lastFrameTime = 0.0;
    framesPerSecond = 0.0f;
    movingShareSum = 0.0;
    measuredFrames = 0;
}

JNIEXPORT void JNICALL Java_com_norberex_lovedetector_ImageProc_EngineSetMode(JNIEnv *env, jobject self, jint mode) {
    engineMode = mode;
}

JNIEXPORT void JNICALL Java_com_norberex_lovedetector_ImageProc_EngineSetModeCompat(JNIEnv *env, jobject self, jint mode) {
    engineModeCompat = mode;
}

JNIEXPORT jint JNICALL Java_com_norberex_lovedetector_ImageProc_EngineAddImage(JNIEnv *env, jobject self, jbyteArray image, jint size, jint stride, jint height) {
    int pixels = stride * height;
    if (stride <= 0 || height <= 0 || size < pixels || (*env)->GetArrayLength(env, image) < pixels) {
        return framesTaken;
    }
    jbyte *luma = (*env)->GetByteArrayElements(env, image, NULL);
    if (previousFrame == NULL || stride != frameStride || height != frameHeight) {
        /* A new size starts the map anew: this frame only becomes the reference. */
        forgetFrames();
        previousFrame = malloc(pixels);
        amplitude = calloc(pixels, sizeof(float));
        frameStride = stride;
        frameHeight = height;
    } else {
        int moving = 0;
        for (int i = 0; i < pixels; ++i) {
            int difference = abs((unsigned char) luma[i] - previousFrame[i]);
            amplitude[i] += MOTION_WEIGHT * (difference - amplitude[i]);
            if (amplitude[i] > MOTION_THRESHOLD) {
                ++moving;
            }
        }
        movingShareSum += (double) moving / pixels;
        ++measuredFrames;
    }
    memcpy(previousFrame, luma, pixels);
    (*env)->ReleaseByteArrayElements(env, image, luma, JNI_ABORT);

    double now = nowSeconds();
    if (lastFrameTime > 0.0 && now > lastFrameTime) {
        float current = (float) (1.0 / (now - lastFrameTime));
        framesPerSecond = framesPerSecond == 0.0f ? current : 0.9f * framesPerSecond + 0.1f * current;
    }
    lastFrameTime = now;
    return ++framesTaken;
}

JNIEXPORT jfloat JNICALL Java_com_norberex_lovedetector_ImageProc_EngineGetFPS(JNIEnv *env, jobject self) {
    return framesPerSecond;
}

JNIEXPORT jintArray JNICALL Java_com_norberex_lovedetector_ImageProc_EngineGetVIData(JNIEnv *env, jobject self, jint stride, jint height, jint row) {
    if (amplitude == NULL || stride != frameStride || height != frameHeight || row < 0 || row >= height) {
        return NULL;
    }
    jint *colours = malloc(stride * sizeof(jint));
    const float *line = amplitude + (size_t) row * stride;
    for (int x = 0; x < stride; ++x) {
        if (line[x] <= MOTION_THRESHOLD) {
            colours[x] = 0;
        } else {
            /* Green for slight motion, running to red for the strongest. */
            float level = (line[x] - MOTION_THRESHOLD) / (255.0f - MOTION_THRESHOLD);
            int red = (int) (255 * (level > 1.0f ? 1.0f : level));
            colours[x] = (jint) (0x80000000u | (unsigned) red << 16 | (unsigned) (255 - red) << 8);
        }
    }
    jintArray result = (*env)->NewIntArray(env, stride);
    (*env)->SetIntArrayRegion(env, result, 0, stride, colours);
    free(colours);
    return result;
}

JNIEXPORT jfloat JNICALL Java_com_norberex_lovedetector_ImageProc_EngineMeasurement(JNIEnv *env, jobject self) {
    return measuredFrames == 0 ? 0.0f : (jfloat) (100.0 * movingShareSum / measuredFrames);
}

JNIEXPORT void JNICALL Java_com_norberex_lovedetector_ImageProc_EngineMeasurementRestsart(JNIEnv *env, jobject self) {
    movingShareSum = 0.0;
    measuredFrames = 0;
}
