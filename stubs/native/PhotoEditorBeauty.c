/*
 * Stand-in for the face beauty library libPhotoEditorBeauty, behind
 * com.samsung.android.beauty.PhotoEditorBeauty. Images come as NV21 (YUV420SP) from
 * Utils.convertARGBToYUV: a w x h luma plane, then per 2x2 block a V,U pair, rows of (w & ~1)
 * bytes. runFD finds faces as skin-coloured connected regions, getFaceRect1 hands out their
 * boxes, and runBeauty softens, brightens, slims and enlarges the eyes inside the chosen boxes by
 * the levels given to setProperty (0..8 each).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FACES 10

static int mCount, mRect[MAX_FACES][4];     /* left, top, right, bottom (exclusive) */
static int mSoften, mBright, mSlender, mEye;

/* Skin-like chroma (Cb 77..127, Cr 133..173) and luma (40..240) in the converter's BT.601 range. */
static int skin(int y, int v, int u)
{
    return u >= 77 && u <= 127 && v >= 133 && v <= 173 && y >= 40 && y <= 240;
}

JNIEXPORT jboolean JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_Init(JNIEnv *e, jclass k)
{
    (void)e; (void)k;
    mCount = mSoften = mBright = mSlender = mEye = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_Release(JNIEnv *e, jclass k)
{
    Java_com_samsung_android_beauty_PhotoEditorBeauty_Init(e, k);
}

JNIEXPORT void JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_setProperty(JNIEnv *e, jclass k,
        jint soften, jint bright, jint slender, jint eye)
{
    (void)e; (void)k;
    mSoften = soften; mBright = bright; mSlender = slender; mEye = eye;
}

/*
 * Marks each 2x2 block whose colour is skin-like, gathers 4-connected regions of such blocks and
 * keeps those that are not tiny (at least 1/3000 of the blocks and 8 blocks), not huge (at most a
 * quarter of the image), about face-shaped (box height 0.6 to 2.5 times its width) and filling at
 * least 40% of their box. The largest MAX_FACES are kept, largest first. The orientation argument
 * does not matter for colour regions.
 */
JNIEXPORT jint JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_runFD(JNIEnv *env, jclass k,
        jbyteArray image, jint w, jint h, jint orientation)
{
    int cw = w / 2, ch = h / 2, n = cw * ch, len, i, minArea, size[MAX_FACES];
    unsigned char *yuv, *mark;
    int *stack;
    (void)k; (void)orientation;
    mCount = 0;
    if (!image || cw <= 0 || ch <= 0 || (len = (*env)->GetArrayLength(env, image)) < w * h + ch * (w & ~1))
        return 0;
    mark = calloc((size_t)n, 1);
    stack = malloc((size_t)n * sizeof(int));
    yuv = malloc((size_t)len);
    if (!mark || !stack || !yuv) {
        free(mark); free(stack); free(yuv);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, image, 0, len, (jbyte *)yuv);
    for (i = 0; i < n; i++) {
        int x = i % cw * 2, y = i / cw * 2, c = w * h + y / 2 * (w & ~1) + x;
        int l = (yuv[y * w + x] + yuv[y * w + x + 1] + yuv[(y + 1) * w + x] + yuv[(y + 1) * w + x + 1]) / 4;
        mark[i] = (unsigned char)skin(l, yuv[c], yuv[c + 1]);
    }
    minArea = n / 3000 > 8 ? n / 3000 : 8;
    for (i = 0; i < n; i++) {
        int top = 0, area = 0, x0 = cw, y0 = ch, x1 = 0, y1 = 0, bw, bh, j;
        if (mark[i] != 1)
            continue;
        mark[i] = 2;
        stack[top++] = i;
        while (top) {
            int p = stack[--top], x = p % cw, y = p / cw, q[4], d;
            area++;
            x0 = x < x0 ? x : x0; x1 = x > x1 ? x : x1;
            y0 = y < y0 ? y : y0; y1 = y > y1 ? y : y1;
            q[0] = x > 0 ? p - 1 : -1; q[1] = x < cw - 1 ? p + 1 : -1;
            q[2] = y > 0 ? p - cw : -1; q[3] = y < ch - 1 ? p + cw : -1;
            for (d = 0; d < 4; d++)
                if (q[d] >= 0 && mark[q[d]] == 1) {
                    mark[q[d]] = 2;
                    stack[top++] = q[d];
                }
        }
        bw = x1 - x0 + 1; bh = y1 - y0 + 1;
        if (area < minArea || area > n / 4 || bh * 10 < bw * 6 || bh * 10 > bw * 25 || area * 10 < bw * bh * 4)
            continue;
        for (j = mCount < MAX_FACES ? mCount++ : MAX_FACES; j > 0 && size[j - 1] < area; j--) {
            if (j < MAX_FACES) {
                size[j] = size[j - 1];
                memcpy(mRect[j], mRect[j - 1], sizeof(mRect[j]));
            }
        }
        if (j < MAX_FACES) {
            size[j] = area;
            mRect[j][0] = x0 * 2; mRect[j][1] = y0 * 2; mRect[j][2] = (x1 + 1) * 2; mRect[j][3] = (y1 + 1) * 2;
        }
    }
    free(mark); free(stack); free(yuv);
    return mCount;
}

/* The box of face index as {left, right, top, bottom}; all 0 for an index with no face. */
JNIEXPORT jintArray JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_getFaceRect1(JNIEnv *env, jclass k, jint index)
{
    jint r[4] = {0, 0, 0, 0};
    jintArray a = (*env)->NewIntArray(env, 4);
    (void)k;
    if (index >= 0 && index < mCount) {
        r[0] = mRect[index][0]; r[1] = mRect[index][2]; r[2] = mRect[index][1]; r[3] = mRect[index][3];
    }
    if (a)
        (*env)->SetIntArrayRegion(env, a, 0, 4, r);
    return a;
}

/* Maps (x, y) to the point it samples: eyes magnified around their centre, face pulled inward. */
static void warp(const int *f, float *x, float *y)
{
    float fw = (float)(f[2] - f[0]), fh = (float)(f[3] - f[1]), cx = f[0] + fw / 2, cy = f[1] + fh / 2;
    float er = 0.16f * fw, ey = f[1] + 0.42f * fh, u, v, s;
    int i;
    for (i = 0; i < 2 && mEye > 0; i++) {
        float ex = f[0] + (i ? 0.68f : 0.32f) * fw, dx = *x - ex, dy = *y - ey, q = (dx * dx + dy * dy) / (er * er);
        if (q < 1) {
            s = 1 - mEye * 0.05f * (1 - q);
            *x = ex + dx * s; *y = ey + dy * s;
        }
    }
    u = (*x - cx) / (fw / 2); v = (*y - cy) / (fh / 2);
    if (mSlender > 0 && u * u < 1 && v * v < 1)
        *x = cx + (*x - cx) * (1 + mSlender * 0.03f * (1 - u * u) * (1 - v * v));
}

/*
 * Edits image in place inside the boxes of the face indices params[0..count-1]. Each output pixel
 * takes its luma and chroma from the warped point. Where that point is skin-coloured, luma is then
 * softened towards the mean of its similar neighbours and lifted towards white, both faded out
 * towards the edge of the face ellipse.
 */
JNIEXPORT void JNICALL Java_com_samsung_android_beauty_PhotoEditorBeauty_runBeauty(JNIEnv *env, jclass k,
        jbyteArray image, jint w, jint h, jintArray params, jint count)
{
    int len, i, x, y, cs = w & ~1, *idx;
    unsigned char *src, *dst;
    (void)k;
    if (!image || !params || w < 2 || h < 2 || (len = (*env)->GetArrayLength(env, image)) < w * h + h / 2 * cs)
        return;
    if (count > (*env)->GetArrayLength(env, params))
        count = (*env)->GetArrayLength(env, params);
    if (count <= 0)
        return;
    src = malloc((size_t)len);
    idx = malloc((size_t)count * sizeof(int));
    if (!src || !idx) {
        free(src); free(idx);
        return;
    }
    (*env)->GetByteArrayRegion(env, image, 0, len, (jbyte *)src);
    (*env)->GetIntArrayRegion(env, params, 0, count, idx);
    dst = (*env)->GetPrimitiveArrayCritical(env, image, NULL);
    for (i = 0; i < count; i++) {
        const int *f;
        int x0, y0, x1, y1, r = 1 + mSoften / 3;
        float hw, hh;
        if (idx[i] < 0 || idx[i] >= mCount)
            continue;
        f = mRect[idx[i]];
        x0 = f[0] < 0 ? 0 : f[0]; y0 = f[1] < 0 ? 0 : f[1];
        x1 = f[2] > w ? w : f[2]; y1 = f[3] > h / 2 * 2 ? h / 2 * 2 : f[3];
        hw = (f[2] - f[0]) / 2.0f; hh = (f[3] - f[1]) / 2.0f;
        for (y = y0; y < y1; y++)
            for (x = x0; x < x1; x++) {
                float sx = (float)x, sy = (float)y, u = (x - f[0] - hw) / hw, v = (y - f[1] - hh) / hh, q = u * u + v * v;
                int px, py, l, sc, sum = 0, cnt = 0, a, b, wt = q < 0.6f ? 256 : q < 1 ? (int)((1 - q) * 640) : 0;
                warp(f, &sx, &sy);
                px = (int)(sx + 0.5f); py = (int)(sy + 0.5f);
                px = px < 0 ? 0 : px >= w ? w - 1 : px;
                py = py < 0 ? 0 : py >= h ? h - 1 : py;
                l = src[py * w + px];
                sc = w * h + (py / 2 < h / 2 ? py / 2 : h / 2 - 1) * cs + (px < cs ? px & ~1 : cs - 2);
                if (!skin(l, src[sc], src[sc + 1]))
                    wt = 0;
                for (b = -r; b <= r && mSoften > 0 && wt > 0; b++)
                    for (a = -r; a <= r; a++) {
                        int qx = px + a, qy = py + b, m;
                        if (qx < 0 || qy < 0 || qx >= w || qy >= h)
                            continue;
                        m = src[qy * w + qx];
                        if (m - l < 24 && l - m < 24)
                            sum += m, cnt++;
                    }
                if (cnt)
                    l += (sum / cnt - l) * mSoften * 27 / 256 * wt / 256;
                l += (235 - l) * mBright * 9 / 256 * wt / 256;
                dst[y * w + x] = (unsigned char)(l < 0 ? 0 : l > 255 ? 255 : l);
                if (!(x & 1) && !(y & 1) && x < cs) {
                    dst[w * h + y / 2 * cs + x] = src[sc];
                    dst[w * h + y / 2 * cs + x + 1] = src[sc + 1];
                }
            }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, image, dst, 0);
    free(idx); free(src);
}
