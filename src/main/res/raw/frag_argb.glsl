precision mediump float;
uniform sampler2D sTexture;
uniform sampler2D sEffect;
uniform float uAlpha;
varying vec2 vTexCoord;

// Both textures hold ARGB ints uploaded as RGBA bytes, so each texel reads back as B, G, R, A. The
// effect is laid over the image with strength uAlpha (0 shows the image, 1 the effect).
void main() {
    vec4 image = texture2D(sTexture, vTexCoord).bgra;
    vec4 effect = texture2D(sEffect, vTexCoord).bgra;
    gl_FragColor = mix(image, effect, uAlpha);
}
