/*
 * A GPUImage filter running the fragment shader below over the library's pass-through vertex
 * shader; the context is not used.
 */
package com.gallanor.xprint.widget.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 黑白: luminance only, contrast raised a little.
 */
public class MagicInkwellFilter extends GPUImageFilter {
    /**
     * The output is grey. smoothstep sends luminance under 0.05 to black and over 0.95 to white,
     * with an S-curve between that raises contrast. The distance term is multiplied by 0.0, so v
     * is 1 everywhere and edges keep their brightness.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    lowp float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "    lowp float v = 1.0 - distance(textureCoordinate, vec2(0.5)) * 0.0;\n"
            + "    c = vec3(smoothstep(0.05, 0.95, l));\n"
            + "    c *= v;\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}";

    public MagicInkwellFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
