precision mediump float;
uniform sampler2D s_localY;
varying vec2 v_localY;
uniform sampler2D s_localVU;
varying vec2 v_localVU;
vec3 yuvToRgb(float y, float u, float v) {
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u), 0.0, 1.0);
}
void main() {
    gl_FragColor = vec4(yuvToRgb(texture2D(s_localY, v_localY).r, texture2D(s_localVU, v_localVU).a, texture2D(s_localVU, v_localVU).r), 1.0);
}
