#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 m_Diffuse;

varying vec3 worldNormal;

void main(){
    // Einfaches Lambert-Licht von schräg oben, dazu ein Grundanteil
    vec3 lightDir = normalize(vec3(0.4, 1.0, 0.5));
    float lambert = max(dot(normalize(worldNormal), lightDir), 0.0);
    gl_FragColor = vec4(m_Diffuse.rgb * (0.45 + 0.55 * lambert), m_Diffuse.a);
}
