uniform mat4 u_ModelMatrix;
uniform mat4 u_ViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat4 u_TransformationMatrix;
attribute vec4 a_Position;
uniform mat4 u_NormalMatrix;
attribute vec3 a_Normal;
varying vec3 v_Normal;
varying vec3 v_WorldPosition;
void main() {
    vec4 world = u_ModelMatrix * a_Position;
    v_WorldPosition = world.xyz;
    v_Normal = mat3(u_NormalMatrix) * a_Normal;
    gl_Position = u_TransformationMatrix * u_ProjectionMatrix * u_ViewMatrix * world;
}
