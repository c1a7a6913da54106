precision mediump float;
uniform sampler2D sTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

// The texture holds ARGB ints uploaded as RGBA bytes; it is drawn with its opacity scaled by uAlpha.
void main() {
    vec4 colour = texture2D(sTexture, vTexCoord).bgra;
    gl_FragColor = vec4(colour.rgb, colour.a * uAlpha);
}
