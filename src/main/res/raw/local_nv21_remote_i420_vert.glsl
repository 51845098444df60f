uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 u_localTextureYMatrix;
attribute vec2 a_localYCoordinate;
varying vec2 v_localY;
uniform mat4 u_localTextureVUMatrix;
attribute vec2 a_localVUCoordinate;
varying vec2 v_localVU;
uniform mat4 u_remoteTextureYMatrix;
attribute vec2 a_remoteYCoordinate;
varying vec2 v_remoteY;
uniform mat4 u_remoteTextureUMatrix;
attribute vec2 a_remoteUCoordinate;
varying vec2 v_remoteU;
uniform mat4 u_remoteTextureVMatrix;
attribute vec2 a_remoteVCoordinate;
varying vec2 v_remoteV;
void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_localY = (u_localTextureYMatrix * vec4(a_localYCoordinate, 0.0, 1.0)).xy;
    v_localVU = (u_localTextureVUMatrix * vec4(a_localVUCoordinate, 0.0, 1.0)).xy;
    v_remoteY = (u_remoteTextureYMatrix * vec4(a_remoteYCoordinate, 0.0, 1.0)).xy;
    v_remoteU = (u_remoteTextureUMatrix * vec4(a_remoteUCoordinate, 0.0, 1.0)).xy;
    v_remoteV = (u_remoteTextureVMatrix * vec4(a_remoteVCoordinate, 0.0, 1.0)).xy;
}
