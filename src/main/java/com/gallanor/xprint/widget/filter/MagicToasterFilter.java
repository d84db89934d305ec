/*
 * A GPUImage filter joining the library's pass-through vertex shader with its own fragment shader;
 * the context is unused.
 */
package com.gallanor.xprint.widget.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 红颜: rosy red tone, bright centre fading to warm edges.
 */
public class MagicToasterFilter extends GPUImageFilter {
    /**
     * After a red-leaning gain and lift, v does not darken the pixel. It blends toward a copy with
     * green at 0.8 and blue at 0.7, so the centre (v = 1) keeps the tinted colour and corners (v
     * about 0.58) drift warmer.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    lowp float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "    lowp float v = 1.0 - distance(textureCoordinate, vec2(0.5)) * 0.6;\n"
            + "    c = c * vec3(1.15, 0.92, 0.9) + vec3(0.08, 0.02, 0.04);\n"
            + "    c = mix(c * vec3(1.0, 0.8, 0.7), c, v);\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}";

    public MagicToasterFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
