#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;
uniform mat4 g_WorldMatrix;
uniform float g_Time;
uniform float m_WindSpeed;
uniform float m_WindStrength;

attribute vec3 inPosition;
attribute vec3 inNormal;
attribute vec4 inColor;

varying vec3 worldNormal;

void main(){
    vec3 pos = inPosition;
    // Windgewicht (Rot-Kanal): gering am Stamm, bis branchFlexibility an den Spitzen
    float phase = g_Time * m_WindSpeed * 6.2832 + pos.y * 0.3;
    float sway  = m_WindStrength * inColor.r;
    pos.x += sin(phase) * sway;
    pos.z += cos(phase * 0.8) * sway * 0.6;
    worldNormal = (g_WorldMatrix * vec4(inNormal, 0.0)).xyz;
    gl_Position = g_WorldViewProjectionMatrix * vec4(pos, 1.0);
}
