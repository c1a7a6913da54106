/*
 * Stand-in for the image engine library libphotoeditorEngine, behind
 * com.sec.android.mimage.photoretouching.jni.Engine. Only the natives that the app calls are here.
 * Each does a plain per-pixel version of what its name says on Android ARGB ints (0xAARRGGBB):
 * it reads inPixels and writes every pixel of outPixels, changing only the pixels inside the
 * guideLine rect (inclusive right and bottom, as callers pass width - 1, height - 1) whose mask
 * byte is not 0, and copying the others. Alpha is kept. Calls that return a status return
 * Engine.MI_SUCCESS. The original is processed in horizontal strips, each passed as an image of
 * its own, so no effect depends on the row position (the vignette darkens by column only).
 */
#include <jni.h>
#include <stdlib.h>

#define MI_SUCCESS 0xA000
#define R(p) ((int)((p) >> 16 & 255))
#define G(p) ((int)((p) >> 8 & 255))
#define B(p) ((int)((p) & 255))

typedef struct {
    const jint *in, *t1, *t2;
    int w, h, level;
} Ctx;

typedef unsigned (*Fx)(const Ctx *c, int x, int y, unsigned p);

static int cl(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static unsigned pk(unsigned p, int r, int g, int b) { return (p & 0xff000000u) | cl(r) << 16 | cl(g) << 8 | cl(b); }
static int lum(unsigned p) { return (77 * R(p) + 150 * G(p) + 29 * B(p)) >> 8; }
static int mix(int a, int b, int t) { return a + (b - a) * t / 256; }            /* t in 0..256 */
static int screen(int a, int b) { return 255 - (255 - a) * (255 - b) / 255; }
static unsigned blend(unsigned p, int r, int g, int b, int t) { return pk(p, mix(R(p), r, t), mix(G(p), g, t), mix(B(p), b, t)); }

/* The input pixel at (x, y), with coordinates clamped to the image. */
static unsigned at(const Ctx *c, int x, int y)
{
    x = x < 0 ? 0 : x >= c->w ? c->w - 1 : x;
    y = y < 0 ? 0 : y >= c->h ? c->h - 1 : y;
    return (unsigned)c->in[y * c->w + x];
}

/* Texture pixel at (x, y) of t, or the fallback where there is no texture or it is transparent. */
static unsigned tex(const Ctx *c, const jint *t, int x, int y, unsigned fallback)
{
    return t && ((unsigned)t[y * c->w + x] >> 24) ? (unsigned)t[y * c->w + x] : fallback;
}

/* Mean colour of the (2r+1)^2 samples around (x, y), taken every step pixels. */
static void mean(const Ctx *c, int x, int y, int r, int step, int *m)
{
    int n = 0, i, j;
    m[0] = m[1] = m[2] = 0;
    for (j = -r; j <= r; j++)
        for (i = -r; i <= r; i++, n++) {
            unsigned q = at(c, x + i * step, y + j * step);
            m[0] += R(q); m[1] += G(q); m[2] += B(q);
        }
    m[0] /= n; m[1] /= n; m[2] /= n;
}

/* Edge strength 0..255 from the luminance gradient around (x, y). */
static int edge(const Ctx *c, int x, int y)
{
    int gx = lum(at(c, x + 1, y)) - lum(at(c, x - 1, y));
    int gy = lum(at(c, x, y + 1)) - lum(at(c, x, y - 1));
    return cl((gx < 0 ? -gx : gx) + (gy < 0 ? -gy : gy));
}

/* Rotates the hue of (r, g, b) by dh, in 1536 steps per full turn. */
static void hue(int *r, int *g, int *b, int dh)
{
    int mx = *r > *g ? (*r > *b ? *r : *b) : (*g > *b ? *g : *b);
    int mn = *r < *g ? (*r < *b ? *r : *b) : (*g < *b ? *g : *b);
    int d = mx - mn, h, f, up, dn;
    if (d == 0)
        return;
    h = mx == *r ? (*g - *b) * 256 / d : mx == *g ? 512 + (*b - *r) * 256 / d : 1024 + (*r - *g) * 256 / d;
    h = ((h + dh) % 1536 + 1536) % 1536;
    f = h & 255; up = mn + d * f / 256; dn = mx - d * f / 256;
    switch (h >> 8) {
    case 0: *r = mx; *g = up; *b = mn; break;
    case 1: *r = dn; *g = mx; *b = mn; break;
    case 2: *r = mn; *g = mx; *b = up; break;
    case 3: *r = mn; *g = dn; *b = mx; break;
    case 4: *r = up; *g = mn; *b = mx; break;
    default: *r = mx; *g = mn; *b = dn; break;
    }
}

/* Saturation scale: k = 256 keeps the colour, 0 gives grey. */
static unsigned sat(unsigned p, int k)
{
    int l = lum(p);
    return pk(p, l + (R(p) - l) * k / 256, l + (G(p) - l) * k / 256, l + (B(p) - l) * k / 256);
}

/* Tone: level 0..100 with 50 neutral. */
static unsigned fx_bright(const Ctx *c, int x, int y, unsigned p)
{
    int d = (c->level - 50) * 2;
    (void)x; (void)y;
    return pk(p, R(p) + d, G(p) + d, B(p) + d);
}

static unsigned fx_contrast(const Ctx *c, int x, int y, unsigned p)
{
    int k = 256 + (c->level - 50) * 4;      /* 0.2x .. 1.8x around mid grey */
    (void)x; (void)y;
    return pk(p, 128 + (R(p) - 128) * k / 256, 128 + (G(p) - 128) * k / 256, 128 + (B(p) - 128) * k / 256);
}

static unsigned fx_sat(const Ctx *c, int x, int y, unsigned p)
{
    (void)x; (void)y;
    return sat(p, 256 + (c->level - 50) * 256 / 50);
}

static unsigned fx_hue(const Ctx *c, int x, int y, unsigned p)
{
    int r = R(p), g = G(p), b = B(p);
    (void)x; (void)y;
    hue(&r, &g, &b, (c->level - 50) * 1536 / 100);   /* -180 .. +180 degrees */
    return pk(p, r, g, b);
}

static unsigned fx_temp(const Ctx *c, int x, int y, unsigned p)
{
    int d = (c->level - 50) * 4 / 5;        /* warmer: more red, less blue */
    (void)x; (void)y;
    return pk(p, R(p) + d, G(p) + d / 4, B(p) - d);
}

/* Faded colour: level 0..100 takes colour out and lifts the blacks. */
static unsigned fx_fade(const Ctx *c, int x, int y, unsigned p)
{
    int t = cl(c->level) * 256 / 100;
    (void)x; (void)y;
    p = sat(p, 256 - t * 3 / 4);
    return pk(p, mix(R(p), 40 + R(p) * 190 / 255, t), mix(G(p), 40 + G(p) * 190 / 255, t), mix(B(p), 40 + B(p) * 190 / 255, t));
}

/* Greyscale: level 0..10, 10 is fully grey. */
static unsigned fx_grey(const Ctx *c, int x, int y, unsigned p)
{
    int l = lum(p);
    (void)x; (void)y;
    return blend(p, l, l, l, (c->level > 10 ? 10 : c->level < 0 ? 0 : c->level) * 256 / 10);
}

static unsigned fx_sepia(const Ctx *c, int x, int y, unsigned p)
{
    int r = R(p), g = G(p), b = B(p);
    (void)c; (void)x; (void)y;
    return pk(p, (402 * r + 787 * g + 194 * b) >> 10, (357 * r + 702 * g + 172 * b) >> 10, (279 * r + 547 * g + 134 * b) >> 10);
}

static unsigned fx_invert(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    return p ^ 0x00ffffffu;
}

/* Posterize: level / 25 levels per channel, at least 2. */
static unsigned fx_poster(const Ctx *c, int x, int y, unsigned p)
{
    int n = c->level / 25 < 2 ? 2 : c->level / 25;
    (void)x; (void)y;
    return pk(p, R(p) * n / 256 * 255 / (n - 1), G(p) * n / 256 * 255 / (n - 1), B(p) * n / 256 * 255 / (n - 1));
}

/* Vignette: darker towards the left and right edges (the back of the sphere). */
static unsigned fx_vignette(const Ctx *c, int x, int y, unsigned p)
{
    int d = (2 * x - (c->w - 1)) * 256 / c->w, t = d * d >> 8, k = 256 - (t * t >> 8) * 3 / 4;
    (void)y;
    return pk(p, R(p) * k >> 8, G(p) * k >> 8, B(p) * k >> 8);
}

/* Nostalgia: half the colour, warm brown cast, soft blacks. */
static unsigned fx_nostalgia(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    p = sat(p, 128);
    return pk(p, 30 + R(p) * 220 / 255, 20 + G(p) * 200 / 255, 10 + B(p) * 150 / 255);
}

/* Vintage: low contrast with a green-yellow cast. */
static unsigned fx_vintage(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    p = sat(p, 180);
    return pk(p, 25 + R(p) * 200 / 255, 35 + G(p) * 205 / 255, 50 + B(p) * 140 / 255);
}

/* Rainbow: a tint whose hue runs through the spectrum across the image width. */
static unsigned fx_rainbow(const Ctx *c, int x, int y, unsigned p)
{
    int r = 255, g = 0, b = 0;
    (void)y;
    hue(&r, &g, &b, x * 1536 / c->w);
    return pk(p, screen(R(p), r * 2 / 5), screen(G(p), g * 2 / 5), screen(B(p), b * 2 / 5));
}

/* Downlight: dim, slightly cool light; shadows sink more than highlights. */
static unsigned fx_downlight(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    return pk(p, R(p) * R(p) / 255 * 9 / 10, G(p) * G(p) / 255 * 9 / 10, B(p) * B(p) / 255 + 12);
}

/* Bluewash: luminance mapped to blue, blended over the image. */
static unsigned fx_bluewash(const Ctx *c, int x, int y, unsigned p)
{
    int l = lum(p);
    (void)c; (void)x; (void)y;
    return blend(p, l * 3 / 5, l * 4 / 5, 60 + l * 195 / 255, 180);
}

/* Yellow glow: a warm yellow screened over a slightly brighter image. */
static unsigned fx_yellowglow(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    return pk(p, screen(R(p), 90), screen(G(p), 70), screen(B(p), 0) * 9 / 10);
}

/* Turquoise: a teal-to-light-cyan duotone of the luminance. */
static unsigned fx_turquoise(const Ctx *c, int x, int y, unsigned p)
{
    int l = lum(p);
    (void)c; (void)x; (void)y;
    return blend(p, l * 180 / 255, 40 + l * 215 / 255, 50 + l * 200 / 255, 200);
}

/* Gothic noir: dark, high contrast black and white. */
static unsigned fx_noir(const Ctx *c, int x, int y, unsigned p)
{
    int l = cl((lum(p) - 128) * 3 / 2 + 120);
    (void)c; (void)x; (void)y;
    l = l * l / 255;
    return pk(p, l, l, l);
}

/* Pop art: three levels per channel with the colour pushed up. */
static unsigned fx_popart(const Ctx *c, int x, int y, unsigned p)
{
    (void)c; (void)x; (void)y;
    p = sat(p, 448);
    return pk(p, R(p) * 3 / 256 * 127, G(p) * 3 / 256 * 127, B(p) * 3 / 256 * 127);
}

/* Sharpen: unsharp mask against the 3x3 mean, level 4 doubles the detail. */
static unsigned fx_sharpen(const Ctx *c, int x, int y, unsigned p)
{
    int m[3], k = c->level * 64;
    mean(c, x, y, 1, 1, m);
    return pk(p, R(p) + (R(p) - m[0]) * k / 256, G(p) + (G(p) - m[1]) * k / 256, B(p) + (B(p) - m[2]) * k / 256);
}

/* Soft glow: a wide blur (level is its radius in pixels) screened over the image. */
static unsigned fx_softglow(const Ctx *c, int x, int y, unsigned p)
{
    int m[3], s = c->level / 4 < 1 ? 1 : c->level / 4;
    mean(c, x, y, 2, s, m);
    return blend(p, screen(R(p), m[0]), screen(G(p), m[1]), screen(B(p), m[2]), 150);
}

/* Cartoon: flat colour bands with dark outlines. */
static unsigned fx_cartoon(const Ctx *c, int x, int y, unsigned p)
{
    int m[3];
    if (edge(c, x, y) > 60)
        return p & 0xff000000u;
    mean(c, x, y, 1, 1, m);
    return pk(p, m[0] / 48 * 48 + 24, m[1] / 48 * 48 + 24, m[2] / 48 * 48 + 24);
}

/* Magic pen: glowing coloured lines along the edges on a dark ground. */
static unsigned fx_magicpen(const Ctx *c, int x, int y, unsigned p)
{
    int e = cl(edge(c, x, y) * 3);
    return pk(p, 20 + R(p) * e / 255 + e / 3, 20 + G(p) * e / 255 + e / 3, 30 + B(p) * e / 255 + e / 3);
}

/* Sketch: pencil strokes (inverted edges) multiplied by the paper texture. */
static unsigned fx_sketch(const Ctx *c, int x, int y, unsigned p)
{
    int l = 255 - cl(edge(c, x, y) * 2);
    unsigned t = tex(c, c->t1, x, y, 0xffffffffu);
    return pk(p, l * R(t) / 255, l * G(t) / 255, l * B(t) / 255);
}

/* Impressionist: smeared colour dabs, multiplied by the edge texture and mixed with the fill. */
static unsigned fx_impress(const Ctx *c, int x, int y, unsigned p)
{
    int m[3];
    unsigned e = tex(c, c->t1, x, y, 0xffffffffu), f = tex(c, c->t2, x, y, p);
    mean(c, x / 3 * 3, y / 3 * 3, 2, 2, m);
    m[0] = m[0] * R(e) / 255; m[1] = m[1] * G(e) / 255; m[2] = m[2] * B(e) / 255;
    return pk(p, mix(m[0], R(f), 64), mix(m[1], G(f), 64), mix(m[2], B(f), 64));
}

/* Dawn cast: a rose-orange morning cast multiplied in, the texture screened on top. */
static unsigned fx_dawn(const Ctx *c, int x, int y, unsigned p)
{
    unsigned k = tex(c, c->t1, x, y, 0xffffc8a0u), t = tex(c, c->t2, x, y, 0xff000000u);
    int r = mix(R(p), R(p) * R(k) / 255, 160) + 20, g = mix(G(p), G(p) * G(k) / 255, 160), b = mix(B(p), B(p) * B(k) / 255, 160);
    return pk(p, screen(cl(r), R(t)), screen(cl(g), G(t)), screen(cl(b), B(t)));
}

/* Light flare: the flare texture screened on with a warm tint. */
static unsigned fx_flare(const Ctx *c, int x, int y, unsigned p)
{
    unsigned t = tex(c, c->t1, x, y, 0xff000000u);
    return pk(p, screen(R(p), R(t)) + 12, screen(G(p), G(t)) + 6, screen(B(p), B(t)));
}

/* Light streak: the streak texture added on (linear dodge). */
static unsigned fx_streak(const Ctx *c, int x, int y, unsigned p)
{
    unsigned t = tex(c, c->t1, x, y, 0xff000000u);
    return pk(p, R(p) + R(t) + 8, G(p) + G(t) + 8, B(p) + B(t) + 8);
}

/* Stardust: the sparkle texture screened on with a cool tint. */
static unsigned fx_stardust(const Ctx *c, int x, int y, unsigned p)
{
    unsigned t = tex(c, c->t1, x, y, 0xff000000u);
    return pk(p, screen(R(p), R(t)), screen(G(p), G(t)) + 6, screen(B(p), B(t)) + 16);
}

/*
 * Runs fx over the image. Pixels outside roi (inclusive; null means the whole image) or with a
 * 0 mask byte (a missing mask selects all) keep their input value. Textures shorter than the
 * image are ignored; rows that in or out cannot hold are left alone.
 */
static jint run(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out, jintArray t1, jintArray t2,
        jint w, jint h, jint level, jobject roi, Fx fx)
{
    int l = 0, t = 0, r = w - 1, b = h - 1, n, nm, x, y;
    jint *src, *dst, *copy = NULL, *p1 = NULL, *p2 = NULL;
    jbyte *m = NULL;
    Ctx c;
    if (!in || !out || w <= 0 || h <= 0)
        return 0;
    if (roi) {
        jclass rc = (*env)->GetObjectClass(env, roi);
        l = (*env)->GetIntField(env, roi, (*env)->GetFieldID(env, rc, "left", "I"));
        t = (*env)->GetIntField(env, roi, (*env)->GetFieldID(env, rc, "top", "I"));
        r = (*env)->GetIntField(env, roi, (*env)->GetFieldID(env, rc, "right", "I"));
        b = (*env)->GetIntField(env, roi, (*env)->GetFieldID(env, rc, "bottom", "I"));
    }
    if ((*env)->GetArrayLength(env, in) / w < h)
        h = (*env)->GetArrayLength(env, in) / w;
    if ((*env)->GetArrayLength(env, out) / w < h)
        h = (*env)->GetArrayLength(env, out) / w;
    n = w * h;
    nm = mask ? (*env)->GetArrayLength(env, mask) : 0;
    if (t1 && (*env)->GetArrayLength(env, t1) < n)
        t1 = NULL;
    if (t2 && (*env)->GetArrayLength(env, t2) < n)
        t2 = NULL;
    if ((*env)->IsSameObject(env, in, out)) {
        if (!(copy = malloc((size_t)n * sizeof(jint) + 1)))
            return 0;
        (*env)->GetIntArrayRegion(env, in, 0, n, copy);
    }
    dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    src = copy ? copy : (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    if (mask)
        m = (*env)->GetPrimitiveArrayCritical(env, mask, NULL);
    if (t1)
        p1 = (*env)->GetPrimitiveArrayCritical(env, t1, NULL);
    if (t2)
        p2 = (*env)->GetPrimitiveArrayCritical(env, t2, NULL);
    c.in = src; c.t1 = p1; c.t2 = p2; c.w = w; c.h = h; c.level = level;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int i = y * w + x;
            int on = x >= l && x <= r && y >= t && y <= b && (!m || i >= nm || m[i] != 0);
            dst[i] = on ? (jint)fx(&c, x, y, (unsigned)src[i]) : src[i];
        }
    if (p2)
        (*env)->ReleasePrimitiveArrayCritical(env, t2, p2, JNI_ABORT);
    if (p1)
        (*env)->ReleasePrimitiveArrayCritical(env, t1, p1, JNI_ABORT);
    if (m)
        (*env)->ReleasePrimitiveArrayCritical(env, mask, m, JNI_ABORT);
    if (copy)
        free(copy);
    else
        (*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    return MI_SUCCESS;
}

#define NAME(f) Java_com_sec_android_mimage_photoretouching_jni_Engine_##f

/* RET is return for the natives that return a status, empty for void ones. */
/* (int[] in, byte[] mask, int[] out, int w, int h, int level, Rect roi) */
#define LEVEL(T, RET, f, fx) JNIEXPORT T JNICALL NAME(f)(JNIEnv *e, jclass k, jintArray in, jbyteArray m, \
        jintArray out, jint w, jint h, jint level, jobject roi) { (void)k; RET run(e, in, m, out, NULL, NULL, w, h, level, roi, fx); }
/* (int[] in, byte[] mask, int[] out, int w, int h, Rect roi) */
#define MASKED(T, RET, f, fx) JNIEXPORT T JNICALL NAME(f)(JNIEnv *e, jclass k, jintArray in, jbyteArray m, \
        jintArray out, jint w, jint h, jobject roi) { (void)k; RET run(e, in, m, out, NULL, NULL, w, h, 0, roi, fx); }
/* (int[] in, int[] out, int[] texture, byte[] mask, int w, int h, Rect roi) */
#define TEXTURED(T, RET, f, fx) JNIEXPORT T JNICALL NAME(f)(JNIEnv *e, jclass k, jintArray in, jintArray out, \
        jintArray t1, jbyteArray m, jint w, jint h, jobject roi) { (void)k; RET run(e, in, m, out, t1, NULL, w, h, 0, roi, fx); }
/* (int[] in, int[] out, int[] texture1, int[] texture2, byte[] mask, int w, int h, Rect roi) */
#define TEXTURED2(f, fx) JNIEXPORT void JNICALL NAME(f)(JNIEnv *e, jclass k, jintArray in, jintArray out, \
        jintArray t1, jintArray t2, jbyteArray m, jint w, jint h, jobject roi) { (void)k; run(e, in, m, out, t1, t2, w, h, 0, roi, fx); }

LEVEL(void, , controlBrightnessRange100, fx_bright)
LEVEL(void, , controlContrastRange100, fx_contrast)
LEVEL(void, , controlSaturationRange100, fx_sat)
LEVEL(void, , controlHueRange100, fx_hue)
LEVEL(void, , controlTemperatureRange100, fx_temp)
LEVEL(void, , controlFadedColour, fx_fade)
LEVEL(void, , controlGreyscale, fx_grey)
LEVEL(jint, return, applyPosterizePartial, fx_poster)
LEVEL(jint, return, applySharpenPartial, fx_sharpen)
LEVEL(void, , applySoftglowPartial, fx_softglow)
MASKED(jint, return, applySepiaPartial, fx_sepia)
MASKED(void, , applyInvert, fx_invert)
MASKED(void, , applyVignettePartial, fx_vignette)
MASKED(void, , applyNostalgiaPartial, fx_nostalgia)
MASKED(void, , applyVintagePartial, fx_vintage)
MASKED(void, , applyRainbowPartial, fx_rainbow)
MASKED(void, , applyDownlightPartial, fx_downlight)
MASKED(void, , applyBluewashPartial, fx_bluewash)
MASKED(void, , applyYellowglowPartial, fx_yellowglow)
MASKED(void, , applyTurquoisePartial, fx_turquoise)
MASKED(jint, return, applyCartoonizePartial, fx_cartoon)
MASKED(jint, return, applyMagicPenPartial, fx_magicpen)
TEXTURED(jint, return, applySketchTexturePartial, fx_sketch)
TEXTURED(void, , applyLightFlarePartial, fx_flare)
TEXTURED(void, , applyLightStreakPartial, fx_streak)
TEXTURED(void, , applyStardustPartial, fx_stardust)
TEXTURED2(applyImpressionistPartial, fx_impress)
TEXTURED2(applyDawnCastPartial, fx_dawn)

/* applyGothicNoirPartial takes the mask after the output buffer. */
JNIEXPORT void JNICALL NAME(applyGothicNoirPartial)(JNIEnv *e, jclass k, jintArray in, jintArray out, jbyteArray m,
        jint w, jint h, jobject roi)
{
    (void)k;
    run(e, in, m, out, NULL, NULL, w, h, 0, roi, fx_noir);
}

/* applyPopArt has neither mask nor rect: the whole image. */
JNIEXPORT void JNICALL NAME(applyPopArt)(JNIEnv *e, jclass k, jintArray in, jintArray out, jint w, jint h)
{
    (void)k;
    run(e, in, NULL, out, NULL, NULL, w, h, 0, NULL, fx_popart);
}

/* Puts the alpha of each input pixel into the output pixel, keeping the output colour. */
JNIEXPORT jint JNICALL NAME(copyInputAlpha)(JNIEnv *e, jclass k, jintArray in, jintArray out, jint w, jint h)
{
    jint *s, *d;
    int i, n = w * h;
    (void)k;
    if (!in || !out || w <= 0 || h <= 0)
        return 0;
    if ((*e)->GetArrayLength(e, in) < n)
        n = (*e)->GetArrayLength(e, in);
    if ((*e)->GetArrayLength(e, out) < n)
        n = (*e)->GetArrayLength(e, out);
    d = (*e)->GetPrimitiveArrayCritical(e, out, NULL);
    s = (*e)->GetPrimitiveArrayCritical(e, in, NULL);
    for (i = 0; i < n; i++)
        d[i] = (jint)(((unsigned)s[i] & 0xff000000u) | ((unsigned)d[i] & 0x00ffffffu));
    (*e)->ReleasePrimitiveArrayCritical(e, in, s, JNI_ABORT);
    (*e)->ReleasePrimitiveArrayCritical(e, out, d, 0);
    return MI_SUCCESS;
}
