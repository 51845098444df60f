uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 u_localTextureYMatrix;
attribute vec2 a_localYCoordinate;
varying vec2 v_localY;
uniform mat4 u_localTextureVUMatrix;
attribute vec2 a_localVUCoordinate;
varying vec2 v_localVU;
void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_localY = (u_localTextureYMatrix * vec4(a_localYCoordinate, 0.0, 1.0)).xy;
    v_localVU = (u_localTextureVUMatrix * vec4(a_localVUCoordinate, 0.0, 1.0)).xy;
}
