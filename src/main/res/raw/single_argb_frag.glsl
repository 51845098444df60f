precision mediump float;
uniform sampler2D s_frozenRGBA;
varying vec2 v_frozenRGBA;
void main() {
    gl_FragColor = vec4(texture2D(s_frozenRGBA, v_frozenRGBA).rgb, 1.0);
}
