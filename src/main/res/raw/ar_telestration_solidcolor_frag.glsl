precision mediump float;
uniform vec3 u_ObjectColor;
void main() {
    gl_FragColor = vec4(u_ObjectColor, 1.0);
}
