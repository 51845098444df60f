uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 transformationMatrix;
uniform mat4 modelMatrix;
attribute vec2 a_textureCoordinate;
varying vec2 v_textureCoordinate;
void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * modelMatrix * position;
    v_textureCoordinate = a_textureCoordinate;
}
