/*
 * A GPUImage filter made of the library's pass-through vertex shader and the fragment shader
 * below; the context argument goes unused.
 */
package com.gallanor.xprint.widget.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 秋意: strong orange-yellow autumn cast, blues pressed down.
 */
public class MagicLordkelvinFilter extends GPUImageFilter {
    /**
     * Channels are treated separately. Red is raised by the power 0.8, so 0.5 becomes about 0.57.
     * Green is raised by 0.95 and scaled to 0.95. Blue is squeezed into 0.1 to 0.7. v darkens
     * corners to about 0.86.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    lowp float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "    lowp float v = 1.0 - distance(textureCoordinate, vec2(0.5)) * 0.2;\n"
            + "    c = vec3(pow(c.r, 0.8), pow(c.g, 0.95) * 0.95, c.b * 0.6 + 0.1);\n"
            + "    c *= v;\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}";

    public MagicLordkelvinFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
