/*
 * Keeps static projection state shared between AR calls. It holds a base projection that native
 * code builds for fixed near and far planes, a cached orientation-adjusted copy of it, and the
 * last view size. resizeProjectMatrix records the view size that getGLProject reads to decide on
 * rotation. Once the copy is cached, later size changes do not rebuild it. identifyPose derives a
 * placement pose from that projection.
 */
package com.drasarex.sdk.core;

import android.opengl.Matrix;

public class Global {

    /**
     * Clip distances sent to native code when building the base projection; near also scales
     * identifyPose's depth.
     */
    static float near = 50f;
    static float far = 50000f;
    /**
     * Cache filled on the first getGLProject call; nothing in this class resets it to null.
     */
    static float[] project = null;
    static float[] originalProject = null;
    static float[] identifyPose = null;
    static int viewWidth;
    static int viewHeight;

    public static int getImageFeatureCount(byte[] imageData,int width, int height) {
        if (imageData == null) {
            return 0;
        }
        return NativeInterface.getImageFeatureCount(imageData, width, height);
    }

    public static void getCalibInfo(int width, int height) {
        NativeInterface.getCalibInfo(width, height);
    }

    public static void clearTargets() {
        NativeInterface.clearTargetList();
    }

    public static float[] getGLProject() {

        float[] glProject = null;

        // The cached array itself is returned, so all callers share and can modify the same
        // matrix.
        if(project != null) {
            return project;
        } else {
            glProject = getOriginProject().clone();
        }

        // A portrait view (width less than height) gets the projection rotated 270° about z;
        // square and landscape views keep the base matrix.
        if (viewWidth < viewHeight) {
            float[] rotateMatrix = new float[16];
            Matrix.setIdentityM(rotateMatrix, 0);
            Matrix.setRotateM(rotateMatrix, 0, 270.0f, 0.f, 0.f, 1.f);

            // A clone is the right operand because Android's multiplyMM gives undefined results
            // when the output overlaps an input.
            Matrix.multiplyMM(glProject, 0, rotateMatrix, 0, glProject.clone(), 0);
        }

        project = glProject;
        return glProject;
    }

    public static float[] getOriginProject() {
        if (originalProject == null) {
            originalProject = new float[16];
            NativeInterface.getGlProject(near, far, originalProject);
        }
        return originalProject;
    }

    /**
     * Scales the caller's matrix in place so the video's long-to-short edge ratio fits the view's;
     * it records the unswapped view size but leaves the cached project untouched.
     */
    public static void resizeProjectMatrix(int videoWidth, int videoHeight, int viewWidth, int viewHeight, float[] projectMatrix) {

        Global.viewWidth = viewWidth;
        Global.viewHeight = viewHeight;
        int biggerEdge = viewWidth > viewHeight ? viewWidth : viewHeight;

        // viewWidth becomes the smaller edge
        if (viewWidth > viewHeight) {
            viewWidth = viewHeight;
        }
        float ratio = 1.f*videoWidth/videoHeight;
        // Example: 1280x720 video in a 1080x1920 view gives ratio and viewRatio both 1.778, so
        // neither branch changes the matrix.
        float viewRatio = 1.f*biggerEdge/viewWidth;

        // Example: in a 1080x2340 view, viewRatio 2.167 exceeds 1.778, so entries 5 and 9 are
        // multiplied by 720*2340/1280/1080 = 1.219.
        if (viewRatio > ratio) {
            float scale = 1.f*videoHeight*biggerEdge/videoWidth*1.f/viewWidth;
            projectMatrix[5] *= scale;
            projectMatrix[9] *= scale;
        } else if(viewRatio < ratio) {
            float scale = 1.f*videoWidth*viewWidth/videoHeight*1.f/biggerEdge;
            projectMatrix[0] *= scale;
            projectMatrix[8] *= scale;
        }
    }

    public static float[] identifyPose(int targetId) {
        // A new array is allocated on each call and kept so that getIdentifyPose returns the
        // latest result; it is null before the first call.
        identifyPose = new float[16];

        float[] glProject = getGLProject();
        // The scale comes from 2*near over entry 5 of the base matrix, and the depth zf is
        // near*targetId divided by that scale.
        float glProjectScale = Math.abs(2*near/getOriginProject()[5]);
        float zf = near*targetId/glProjectScale;
        // By Cramer's rule, x and y solve the 2x2 system that makes the first two clip-space rows
        // zero at depth +zf (matrix entries 0, 1, 4, 5 on the left side). w is that system's
        // determinant, so w = 0 yields infinities.
        float w = glProject[0]*glProject[5] - glProject[4]*glProject[1];
        float x = (glProject[4]*glProject[9]*zf+glProject[4]*glProject[13]
                - glProject[5]*glProject[8]*zf-glProject[5]*glProject[12])/w;
        float y = (glProject[1]*glProject[8]*zf+glProject[1]*glProject[12]
                - glProject[0]*glProject[9]*zf-glProject[0]*glProject[13])/w;
        float z = zf;

        // In column-major order, the upper 3x3 is a 90° rotation about z (the x axis maps to +y,
        // the y axis to -x). The translation column holds (x, -y, -z).
        identifyPose[0] =  0.0f;
        identifyPose[4] =  -1.0f;
        identifyPose[8] =  0.0f;
        identifyPose[12] = x;

        identifyPose[1] =  1.0f;
        identifyPose[5] =  0.0f;
        identifyPose[9] =  0.0f;
        identifyPose[13] = -y;

        identifyPose[2] =  0.0f;
        identifyPose[6] =  0.0f;
        identifyPose[10] = 1.0f;
        identifyPose[14] = -z;

        identifyPose[3] =  0.0f;
        identifyPose[7] =  0.0f;
        identifyPose[11] = 0.0f;
        identifyPose[15] = 1.0f;


        return  identifyPose;
    }


    public static float[] getIdentifyPose() {
        return identifyPose;
    }
}
