/*
 * Stand-in for the image enhancement library libPhotoEnhance, behind
 * com.samsung.android.saiv.imageprocessing.PhotoEnhance. Only Blc (backlight compensation), the one
 * native the app calls, is here: a plain per-pixel lift of the dark and middle tones.
 */
#include <jni.h>
#include <stdlib.h>

static int cl(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/*
 * Writes src into dst with its luminance t (0..1) raised by strength * 2.5 * t * (1 - t)^2, which
 * lifts the shadows most and leaves white in place. Each channel gets half the lift scaled by its
 * share of the luminance and half added flat, so hues stay and dark colours do not oversaturate.
 * Alpha is kept. strength runs from 0 (no change) to 1. Returns 0.
 */
JNIEXPORT jint JNICALL Java_com_samsung_android_saiv_imageprocessing_PhotoEnhance_Blc(JNIEnv *env, jclass k,
        jintArray src, jintArray dst, jint w, jint h, jfloat strength)
{
    jint *s, *d, *copy = NULL;
    int i, n = w * h, lift[256];
    (void)k;
    if (!src || !dst || w <= 0 || h <= 0)
        return -1;
    if ((*env)->GetArrayLength(env, src) < n)
        n = (*env)->GetArrayLength(env, src);
    if ((*env)->GetArrayLength(env, dst) < n)
        n = (*env)->GetArrayLength(env, dst);
    strength = strength < 0 ? 0 : strength > 1 ? 1 : strength;
    for (i = 0; i < 256; i++) {
        float t = i / 255.0f;
        lift[i] = (int)(255.0f * strength * 2.5f * t * (1 - t) * (1 - t) + 0.5f);
    }
    if ((*env)->IsSameObject(env, src, dst)) {
        if (!(copy = malloc((size_t)n * sizeof(jint) + 1)))
            return -1;
        (*env)->GetIntArrayRegion(env, src, 0, n, copy);
    }
    d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    s = copy ? copy : (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    for (i = 0; i < n; i++) {
        unsigned p = (unsigned)s[i];
        int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255, l = (77 * r + 150 * g + 29 * b) >> 8, up = lift[l];
        if (l > 0)
            r += (r * up / l + up) / 2, g += (g * up / l + up) / 2, b += (b * up / l + up) / 2;
        else
            r = g = b = up;
        d[i] = (jint)((p & 0xff000000u) | (unsigned)cl(r) << 16 | (unsigned)cl(g) << 8 | (unsigned)cl(b));
    }
    if (copy)
        free(copy);
    else
        (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    return 0;
}
