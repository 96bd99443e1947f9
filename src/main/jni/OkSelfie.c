/*
 * Native pixel filters behind com.brareren.okselfie.processing.Filter. Each filter reads aOriginal
 * and writes aResult over [aStart, aEnd) only. Pixels are ARGB ints and alpha is always kept.
 * The two arrays may be the same one, so the range is copied out before it is written back.
 */
#include <jni.h>
#include <stdlib.h>

typedef jint (*PixelFilter)(jint aPixel, jint aParam);

#define ALPHA(p) ((p) & 0xFF000000)
#define RED(p) (((p) >> 16) & 0xFF)
#define GREEN(p) (((p) >> 8) & 0xFF)
#define BLUE(p) ((p) & 0xFF)

static jint clamp(jint aValue) {
    return aValue > 255 ? 255 : aValue;
}

static jint argb(jint aPixel, jint aRed, jint aGreen, jint aBlue) {
    return ALPHA(aPixel) | (clamp(aRed) << 16) | (clamp(aGreen) << 8) | clamp(aBlue);
}

/* Weighted luma, 0 to 255: (77 R + 150 G + 29 B) / 256 */
static jint brightness(jint aPixel) {
    return (RED(aPixel) * 77 + GREEN(aPixel) * 150 + BLUE(aPixel) * 29) >> 8;
}

static jint none(jint p, jint aParam) { return p; }

static jint grayScale(jint p, jint aParam) {
    jint y = brightness(p);
    return argb(p, y, y, y);
}

static jint polarizeChannel(jint aValue) {
    return aValue >= 128 ? 255 : 0;
}

static jint blackAndWhite(jint p, jint aParam) {
    jint v = polarizeChannel(brightness(p));
    return argb(p, v, v, v);
}

static jint noRed(jint p, jint aParam) { return p & 0xFF00FFFF; }
static jint noGreen(jint p, jint aParam) { return p & 0xFFFF00FF; }
static jint noBlue(jint p, jint aParam) { return p & 0xFFFFFF00; }

static jint invert(jint p, jint aParam) {
    return argb(p, 255 - RED(p), 255 - GREEN(p), 255 - BLUE(p));
}

/* Each channel to the nearest multiple of aParam, clamped to 255 */
static jint roundChannel(jint aValue, jint aSize) {
    return ((aValue + aSize / 2) / aSize) * aSize;
}

static jint roundColors(jint p, jint aParam) {
    return argb(p, roundChannel(RED(p), aParam), roundChannel(GREEN(p), aParam),
            roundChannel(BLUE(p), aParam));
}

static jint sepia(jint p, jint aParam) {
    jint r = RED(p), g = GREEN(p), b = BLUE(p);
    return argb(p, (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
            (r * 272 + g * 534 + b * 131) / 1000);
}

static jint polarize(jint p, jint aParam) {
    return argb(p, polarizeChannel(RED(p)), polarizeChannel(GREEN(p)), polarizeChannel(BLUE(p)));
}

static void apply(JNIEnv *env, jintArray aOriginal, jintArray aResult, jint aStart, jint aEnd,
        PixelFilter aFilter, jint aParam) {
    jint count = aEnd - aStart;
    if (count <= 0) {
        return;
    }
    jint *pixels = (jint *) malloc(sizeof(jint) * count);
    if (pixels == NULL) {
        return;
    }
    (*env)->GetIntArrayRegion(env, aOriginal, aStart, count, pixels);
    for (jint i = 0; i < count; i++) {
        pixels[i] = aFilter(pixels[i], aParam);
    }
    (*env)->SetIntArrayRegion(env, aResult, aStart, count, pixels);
    free(pixels);
}

#define FILTER(name, fn) \
    JNIEXPORT void JNICALL Java_com_brareren_okselfie_processing_Filter_##name(JNIEnv *env, \
            jclass clazz, jintArray aOriginal, jintArray aResult, jint aStart, jint aEnd) { \
        apply(env, aOriginal, aResult, aStart, aEnd, fn, 0); \
    }

FILTER(filterNone, none)
FILTER(filterGrayScale, grayScale)
FILTER(filterBlackAndWhite, blackAndWhite)
FILTER(filterNoRed, noRed)
FILTER(filterNoGreen, noGreen)
FILTER(filterNoBlue, noBlue)
FILTER(filterInvert, invert)
FILTER(filterSepia, sepia)
FILTER(filterPolarize, polarize)

JNIEXPORT void JNICALL Java_com_brareren_okselfie_processing_Filter_filterRound(JNIEnv *env,
        jclass clazz, jintArray aOriginal, jintArray aResult, jint aStart, jint aEnd,
        jint aRoundSize) {
    apply(env, aOriginal, aResult, aStart, aEnd, roundColors, aRoundSize);
}
