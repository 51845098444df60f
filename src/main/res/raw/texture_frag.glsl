precision mediump float;
uniform sampler2D s_texture;
uniform vec3 color;
varying vec2 v_textureCoordinate;
void main() {
    vec4 texel = texture2D(s_texture, v_textureCoordinate);
    gl_FragColor = vec4(color * texel.rgb, texel.a);
}
