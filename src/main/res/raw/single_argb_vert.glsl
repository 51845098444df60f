uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 u_frozenTextureMatrix;
attribute vec2 a_frozenRGBACoordinate;
varying vec2 v_frozenRGBA;
void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_frozenRGBA = (u_frozenTextureMatrix * vec4(a_frozenRGBACoordinate, 0.0, 1.0)).xy;
}
