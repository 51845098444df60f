precision mediump float;
uniform vec3 u_LightPos;
uniform vec3 u_ViewPos;
uniform float u_AmbientCoefficient;
uniform vec3 u_AmbientColor;
uniform float u_DiffuseCoefficient;
uniform float u_SpecularCoefficient;
uniform vec3 u_SpecularColor;
uniform float u_Shininess;
uniform vec3 u_ObjectColor;
varying vec3 v_Normal;
varying vec3 v_WorldPosition;
void main() {
    vec3 n = normalize(v_Normal);
    vec3 l = normalize(u_LightPos - v_WorldPosition);
    vec3 v = normalize(u_ViewPos - v_WorldPosition);
    vec3 r = reflect(-l, n);
    vec3 ambient = u_AmbientCoefficient * u_AmbientColor;
    vec3 diffuse = vec3(u_DiffuseCoefficient * max(dot(n, l), 0.0));
    vec3 specular = u_SpecularCoefficient * pow(max(dot(v, r), 0.0), u_Shininess) * u_SpecularColor;
    gl_FragColor = vec4((ambient + diffuse) * u_ObjectColor + specular, 1.0);
}
