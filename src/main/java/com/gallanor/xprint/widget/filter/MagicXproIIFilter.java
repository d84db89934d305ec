/*
 * A GPUImage filter built from the library's pass-through vertex shader and this fragment shader;
 * the context is not used.
 */
package com.gallanor.xprint.widget.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 浓厚: cross-processed look: deep contrast and saturation, green-yellow highlights, heavy vignette.
 */
public class MagicXproIIFilter extends GPUImageFilter {
    /**
     * A mix factor of 1.4 pushes saturation hard. smoothstep then adds an S-curve for deep
     * contrast, and blue is cut to 0.85 while green rises to 1.05. v falls to about 0.36 in the
     * corners, the strongest vignette among these filters.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    lowp float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "    lowp float v = 1.0 - distance(textureCoordinate, vec2(0.5)) * 0.9;\n"
            + "    c = mix(vec3(l), c, 1.4);\n"
            + "    c = smoothstep(0.0, 1.0, c) * vec3(1.0, 1.05, 0.85);\n"
            + "    c *= v;\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}";

    public MagicXproIIFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
