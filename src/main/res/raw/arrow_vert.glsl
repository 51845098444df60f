uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 transformationMatrix;
void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * position;
}
