#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 m_Color;

void main(){
    gl_FragColor = m_Color;
}
