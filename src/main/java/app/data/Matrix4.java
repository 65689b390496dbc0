/*
 * Builds and multiplies 4x4 float matrices stored as 16-element column-major arrays, with
 * translation at indices 12 to 14, following the OpenGL frustum and orthographic projection
 * formulas.
 */
package app.data;

public class Matrix4 {
    public static void setIdentity(float matrix[]) {
        for (int i = 0; i < 16; i++) {
            matrix[i] = 0;
        }
        matrix[0] = 1;
        matrix[5] = 1;
        matrix[10] = 1;
        matrix[15] = 1;
    }

    public static final void setFrustum(float matrix[], float left, float right, float bottom, float top,
                                        float near, float far) {
        float width = right - left;
        float height = top - bottom;
        float depth = far - near;
        float x = 2 * near;
        float y = 2 * near;
        // For left=-1, right=1, bottom=-1, top=1, near=1, far=3: A=B=0, C=-4/2=-2, D=-2*3/2=-3;
        // equal bounds give Infinity or NaN, not an exception.
        float A = (right + left) / width;
        float B = (top + bottom) / height;
        float C = -1 * (far + near) / depth;
        float D = -2 * (far * near) / depth;
        for (int i = 0; i < 16; i++) {
            matrix[i] = 0;
        }
        matrix[0] = x / width;
        matrix[5] = y / height;
        matrix[10] = C;
        matrix[8] = A;
        matrix[9] = B;
        matrix[14] = D;
        // The -1 at index 11 puts -z into w for the perspective divide.
        matrix[11] = -1;
    }

    public static void multiply(float result[], float left[], float right[]) {
        // Computes result = left x right one row at a time; result may be the same array as left,
        // because each row is read before it is written, but not right, which is reread for every
        // row.
        for (int i = 0; i < 4; i++) {
            float a = left[i + 0];
            float b = left[i + 4];
            float c = left[i + 8];
            float d = left[i + 12];
            result[i + 0] = right[0] * a + right[1] * b + right[2] * c + right[3] * d;
            result[i + 4] = right[4] * a + right[5] * b + right[6] * c + right[7] * d;
            result[i + 8] = right[8] * a + right[9] * b + right[10] * c + right[11] * d;
            result[i + 12] = a * right[12] + b * right[13] + right[14] * c + right[15] * d;
        }
    }

    public static final void setOrtho(float matrix[], float left, float right, float bottom, float top,
                                      float near, float far) {
        float width = right - left;
        float height = top - bottom;
        float depth = far - near;
        float tx = -(right + left) / width;
        float ty = -(top + bottom) / height;
        float tz = -(far + near) / depth;
        // Entries 0 to 14 are cleared here and 15 is set below; e.g. left=0, right=4 gives scale
        // 0.5 and tx=-1.
        for (int i = 0; i < 15; i++) {
            matrix[i] = 0;
        }
        matrix[0] = 2 / width;
        matrix[5] = 2 / height;
        matrix[10] = -2 / depth;
        matrix[12] = tx;
        matrix[13] = ty;
        matrix[14] = tz;
        matrix[15] = 1;
    }
}
