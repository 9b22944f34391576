/*
 * Maps a point through an Android Matrix in either direction: forward with convertPoint, and
 * backward through the matrix's inverse with invertPoint.
 */
package qc.utillibrary;

import android.graphics.Matrix;

public class MatrixUtil {
    /**
     * @param matrix 需要转化的matrix
     * @param x      点的x坐标
     * @param y      点的y坐标
     * @return 返回一个float数组，第一个元素为转化后的图片x坐标，第二个元素为转化后的图片y坐标。
     */
    public static float[] convertPoint(Matrix matrix, float x, float y) {
        float[] src = {x, y};
        float[] result = new float[2];
        matrix.mapPoints(result, src);
        return result;
    }


    public static float[] invertPoint(Matrix matrix, float x, float y) {
        float[] src = {x, y};
        float[] result = new float[2];
        Matrix reverseMatrix = new Matrix();
        // If the matrix cannot be inverted, nothing is mapped and {0, 0} is returned.
        if (matrix.invert(reverseMatrix)) {
            reverseMatrix.mapPoints(result, src);
        }
        return result;
    }

}
