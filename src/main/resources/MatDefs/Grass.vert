#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;
uniform float g_Time;
uniform float m_WindSpeed;
uniform float m_WindStrength;

attribute vec3 inPosition;
attribute vec2 inTexCoord;

void main(){
    vec3 pos = inPosition;
    // Nur die Spitze bewegt sich; die Phase hängt vom Ort ab, damit nicht alle Halme gleich schwingen
    float phase = g_Time * m_WindSpeed * 6.2832 + (pos.x + pos.z) * 0.15;
    float sway  = m_WindStrength * inTexCoord.y;
    pos.x += sin(phase) * sway;
    pos.z += cos(phase * 0.7) * sway * 0.5;
    gl_Position = g_WorldViewProjectionMatrix * vec4(pos, 1.0);
}
