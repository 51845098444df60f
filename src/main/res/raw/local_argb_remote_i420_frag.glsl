precision mediump float;
uniform sampler2D s_frozenRGBA;
varying vec2 v_frozenRGBA;
uniform sampler2D s_remoteY;
varying vec2 v_remoteY;
uniform sampler2D s_remoteU;
varying vec2 v_remoteU;
uniform sampler2D s_remoteV;
varying vec2 v_remoteV;
vec3 yuvToRgb(float y, float u, float v) {
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u), 0.0, 1.0);
}
void main() {
    gl_FragColor = vec4(texture2D(s_frozenRGBA, v_frozenRGBA).rgb * yuvToRgb(texture2D(s_remoteY, v_remoteY).r, texture2D(s_remoteU, v_remoteU).r, texture2D(s_remoteV, v_remoteV).r), 1.0);
}
