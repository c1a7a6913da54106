package com.sec.android.mimage.gear360editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.lang.reflect.Array;

/**
 * Instances keep no per-call state: each doAddImage call builds its own grids, canvases and
 * scratch bitmaps, and draws straight into the srcBitmap it is given.
 */
public class AddImageHelper {
    private static final String TAG = "PE360_AddImageHelper";

    /**
     * Supplies calcDecorationIntersection, which turns a normalized screen position plus the view
     * parameters into a 3D point, or null; a null in the first grid makes doAddImage return false.
     */
    private SphericalView mSphericalView;

    /**
     * The view must be non-null before doAddImage runs, since every grid sample calls into it.
     */
    public AddImageHelper(Context context, SphericalView sphericalView) {
        mSphericalView = sphericalView;
    }
    /**
     * Draws addBitmap, placed at rect in the screen coordinates of a width by height view, into
     * srcBitmap for the given rotation in degrees, camera distance and viewAngle in degrees. It
     * returns false when the first grid meets a null intersection, when a recursive call meets a
     * corner case, or when a corner split leaves an empty piece; otherwise it returns true.
     * isRecursive is true only for the calls this method makes on itself, and the return values of
     * those inner calls are ignored.
     */
    public boolean doAddImage(Bitmap srcBitmap, Bitmap addBitmap, RectF rect,
            float rotateX, float rotateY, float distance, float viewAngle,
            int width, int height, boolean isRecursive) {

        Log.i(TAG, "rotX is " + rotateX);

        // Runs only when the view is tilted up or down; a rotateX of exactly zero skips the pole
        // strip. Each recursive call repeats this check for its own rect.
        if (rotateX < 0 || rotateX > 0) {
            double[] vec = new double[3];
            vec[0] = 0;

            // A negative rotateX selects the +Y pole, which the latitude mapping below sends to
            // row 0 of srcBitmap; a positive one selects -Y, which maps to the last row. The strip
            // drawn later uses the same sign test, so it lands on the matching edge.
            if(rotateX < 0) {
                vec[1] = 1;
            } else {
                vec[1] = -1;
            }

            vec[2] = 0;
            // Rotate vec with rotateY
            double x = vec[0];
            double y = vec[1];
            double z = vec[2];
            // Rotates about the Y axis by -rotateY degrees, converted to radians; y is read but
            // left unchanged by this step.
            double cos = Math.cos(-rotateY * Math.PI / 180);
            double sin = Math.sin(-rotateY * Math.PI / 180);
            vec[0] = x * cos - z * sin;
            vec[2] = x * sin + z * cos;

            // Rotate vec with rotateX
            x = vec[0];
            y = vec[1];
            z = vec[2];
            // Then rotates about the X axis by rotateX degrees. Example: rotateX = -90 turns (0,
            // 1, 0) into (0, cos(-90°), sin(-90°)) = (0, 0, -1).
            cos = Math.cos(rotateX * Math.PI / 180);
            sin = Math.sin(rotateX * Math.PI / 180);
            vec[1] = y * cos - z * sin;
            vec[2] = y * sin + z * cos;


            float vecX = (float) vec[0];
            float vecY = (float) vec[1];
            float vecZ = (float) vec[2];

            // The view point sits at (0, 0, distance), and the plane used for the projection is z
            // = distance - 0.5.
            float viewPointX = 0;
            float viewPointY = 0;
            float viewPointZ = distance;
            //schedule sticker location with rotate degree

            // Intersect the line from vec to the view point with the sticker plane
            float zPlane = distance - 0.5f;
            // Parameter along the segment from vec to the view point where that segment meets the
            // plane. Continuing the example with distance = 1: zPlane = 0.5 and t = (0.5 - (-1)) /
            // (1 - (-1)) = 0.75, so the point is (0, 0, 0.5), which projects to the screen center.
            float t = (zPlane - vecZ) / (viewPointZ - vecZ);

            float sticker[] = new float[3];
            // Dividing by 0.5 * tan(viewAngle * PI / 360) (half the angle, in radians) brings the
            // point into the -1..1 range, and the x term is also multiplied by height / width to
            // correct for the aspect ratio.
            sticker[0] = (float) (((viewPointX - vecX) * t + vecX) * height / (0.5 * Math.tan(viewAngle * Math.PI / 360) * width));
            sticker[1] = (float) (((viewPointY - vecY) * t + vecY) / (0.5 * Math.tan(viewAngle * Math.PI / 360)));
            sticker[2] = 0;

            // Maps -1..1 to pixels with y flipped, so sticker[1] = 1 gives screenY = 0, the top of
            // the view; the example point (0, 0) lands at (width / 2, height / 2).
            float screenX = (sticker[0] + 1) * width / 2;
            float screenY = (1 - sticker[1]) * height / 2;
            Log.i(TAG, "screenX, screenY: " + screenX + "," + screenY);
            // The strip is painted only when the pole's screen position falls inside rect;
            // otherwise nothing is drawn here, and the mesh pass below runs either way.
            if (rect.contains(screenX, screenY)) {
                Log.i(TAG, "contains...");
                // Relative position of the pole inside rect, 0..1 on each axis, scaled below to
                // sticker pixels.
                float x1 = (screenX - rect.left) / rect.width();
                float y1 = (screenY - rect.top) / rect.height();
                int xx = Math.round(addBitmap.getWidth() * x1);
                int yy = Math.round(addBitmap.getHeight() * y1);
                // Clamps so getPixel never gets an out-of-range index; a point on rect.right
                // rounds to getWidth() and is pulled back to getWidth() - 1.
                if (xx < 0) {
                    xx = 0;
                } else if (xx >= addBitmap.getWidth()) {
                    xx = addBitmap.getWidth() - 1;
                }
                if (yy < 0) {
                    yy = 0;
                } else if (yy >= addBitmap.getHeight()) {
                    yy = addBitmap.getHeight() - 1;
                }
                // A single pixel color fills the whole strip, which spans the full panorama width.
                int color = addBitmap.getPixel(xx, yy);
                Canvas can = new Canvas(srcBitmap);
                Paint paint = new Paint();
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
                // A negative rotateX paints the strip down from row 0, and a positive one paints
                // it up from the last row, matching the pole chosen above.
                if (rotateX < 0) {
                    // Panoramas with more than 10485760 pixels get a strip of 20 * (1 + distance)
                    // rows, and smaller ones get 10 * (1 + 0.5 * distance); with distance = 1 that
                    // is 40 rows versus 15.
                    if (srcBitmap.getWidth()*srcBitmap.getHeight() > 10485760) {
                        can.drawRect(0, 0, srcBitmap.getWidth(), 20*(1+distance), paint);
                    } else {
                        can.drawRect(0, 0, srcBitmap.getWidth(), 10*(1+0.5f*distance), paint);
                    }
                } else {
                    if (srcBitmap.getWidth()*srcBitmap.getHeight() > 10485760) {
                        can.drawRect(0, srcBitmap.getHeight() - 20*(1+distance), srcBitmap.getWidth(), srcBitmap.getHeight(), paint);
                    } else {
                        can.drawRect(0, srcBitmap.getHeight() - 10*(1+0.5f*distance), srcBitmap.getWidth(), srcBitmap.getHeight(), paint);
                    }
                }
            }
        }

        // The sticker's screen rect is sampled on a grid of GRID_WIDTH + 1 by GRID_HEIGHT + 1
        // points, indexed [row][column]. Later code indexes rows with GRID_WIDTH and columns with
        // GRID_HEIGHT in places, so the two constants must stay equal.
        final int GRID_WIDTH = 100;
        final int GRID_HEIGHT = 100;
        // Marks which half of the panorama a grid corner falls in: LEFT for x below half the
        // width, RIGHT otherwise.
        final byte LEFT = 0;
        final byte RIGHT = 1;

        float OFFSET = 5; // Offset between large section and bitmap section

        // pInfo[i][j] holds the panorama pixel of grid row i, column j, along with its column and
        // row fractions; Array.newInstance with the dims array creates the 2D array.
        int[] dims = { GRID_WIDTH + 1, GRID_HEIGHT + 1 };
        SphericalView.PixelInfo[][] pInfo = (SphericalView.PixelInfo[][]) Array.newInstance(
                SphericalView.PixelInfo.class, dims);
        SphericalView.Point3D pt = null;
        double phi;
        double theta;
        float[] meshVert = new float[3];
        float screenWidth = width;
        float screenHeight = height;

        double sphericalScreenX;
        double sphericalScreenY;
        float d;
        byte[] sectionState = new byte[4];
        float top;
        float bottom;
        float left;
        float right;
        // Neither value changes in this method, so every latitude formula below reduces to acos(Y)
        // / PI.
        double polar_a = 0; // For top section
        double polar_b = 0; // For bottom section

        // The grid bounds start as the rect rounded to whole pixels; the split cases later move
        // bottom, top, right or left per column or row and then restore them.
        left = Math.round(rect.left);
        top = Math.round(rect.top);
        right = Math.round(rect.right);
        bottom = Math.round(rect.bottom);

        // First pass: every grid point is projected, with i walking rows from the top and j
        // walking columns from the left.
        for (int i = 0; i <= GRID_HEIGHT; i++) {
            for (int j = 0; j <= GRID_WIDTH; j++) {
                // Screen pixel of grid point (i, j); for example, j = 50 on a rect from 100 to 300
                // gives xx = 200.
                int xx = Math.round(j / (float) (GRID_WIDTH) * (right - left) + left);
                int yy = Math.round(i / (float) (GRID_HEIGHT) * (bottom - top) + top);
                // Converts to normalized coordinates, -1..1 with y pointing up, before asking the
                // view for the 3D point.
                pt = mSphericalView.calcDecorationIntersection(2 * xx / screenWidth - 1,
                        1 - 2 * yy / screenHeight, rotateX, rotateY, distance, viewAngle, width, height);
                // Any sample without an intersection aborts the whole placement with false; by
                // then only the pole strip above can have been drawn.
                if (pt == null) {
                    return false;
                }

                meshVert[0] = (float) pt.X;
                meshVert[1] = (float) pt.Y;
                meshVert[2] = (float) pt.Z;

                phi = 0;
                theta = 0;

                // d2 is the cosine of the longitude in the XZ plane: X divided by the length of
                // (X, Z).
                double d2 = meshVert[0] / Math.sqrt(meshVert[0]
                        * meshVert[0] + meshVert[2] * meshVert[2]);

                // At a pole X and Z are both zero and 0 / 0 would give NaN, so d2 is set to -1;
                // that yields theta = PI and panorama column W / 2.
                if (meshVert[0] == 0 && meshVert[2] == 0)
                    d2 = -1;

                // Float rounding can push the ratio slightly past ±1, where Math.acos would return
                // NaN.
                if (d2 >= 1) {
                    d2 = 1;
                } else if (d2 <= -1) {
                    d2 = -1;
                }

                phi = Math.acos(d2);// 0~PI
                // acos alone cannot tell the two sides apart, so the sign of Z picks the half: Z <
                // 0 keeps theta in 0..PI, and otherwise theta = 2PI - phi covers PI..2PI. Example:
                // (X, Z) = (0, -1) gives theta = PI / 2, and (1, 0) gives 2PI.
                if (meshVert[2] < 0) {
                    theta = phi;
                } else {
                    theta = Math.PI * 2 - phi;
                }

                // The 99 factors cancel, leaving u = 1 - theta / 2PI in 0..1: theta = PI / 2 gives
                // 0.75, theta = PI gives 0.5, and theta = 2PI gives 0. Larger theta lands further
                // left, so LEFT corresponds to theta above PI.
                theta = 1 - 99 * theta / (Math.PI * 2) / 99;

                // Latitude fraction: with polar_a at 0 this is acos(Y) / PI, so Y = 1 maps to row
                // 0 and Y = -1 to the last row of srcBitmap.
                phi = (Math.acos(meshVert[1]) - polar_a)
                        * 99
                        / (Math.PI - 2 * polar_a)
                        / 99;
                // Pixel position in srcBitmap, rounded to ints when stored.
                sphericalScreenX = srcBitmap.getWidth() * theta;
                sphericalScreenY = srcBitmap.getHeight() * phi;
                // Also records the grid point's column and row fractions, j / 100 and i / 100. The
                // split cases interpolate s and t between these points to find the screen position
                // of a seam.
                pInfo[i][j] = new SphericalView.PixelInfo(
                        (int) Math.round(sphericalScreenX),
                        (int) Math.round(sphericalScreenY), j / (float) GRID_HEIGHT, i / (float) GRID_HEIGHT);
            }
        }

        // Classifies the four grid corners: [0] top-left, [1] top-right (row 0, last column), [2]
        // bottom-left and [3] bottom-right.
        sectionState[0] = pInfo[0][0].x < (srcBitmap.getWidth() / 2) ? LEFT : RIGHT;
        sectionState[1] = pInfo[0][GRID_HEIGHT].x < (srcBitmap.getWidth() / 2) ? LEFT : RIGHT;
        sectionState[2] = pInfo[GRID_WIDTH][0].x < (srcBitmap.getWidth() / 2) ? LEFT : RIGHT;
        sectionState[3] = pInfo[GRID_WIDTH][GRID_HEIGHT].x < (srcBitmap.getWidth() / 2) ? LEFT : RIGHT;

        // 0: one section, 1: split top/bottom, 2: split left/right, 3-6: one corner differs
        int caseType = 0;

        // Each corner is only LEFT or RIGHT, so these tests cover every pattern: all equal gives
        // case 0, a top pair differing from the bottom pair gives case 1, a left pair differing
        // from the right pair gives case 2, and the rest fall to corner cases 3 to 6 in order.
        if (sectionState[0] == sectionState[1] && sectionState[1] == sectionState[2]
                && sectionState[2] == sectionState[3]) {
            caseType = 0;
        } else if (sectionState[0] == sectionState[1] && sectionState[2] == sectionState[3]) {
            caseType = 1;
        } else if (sectionState[0] == sectionState[2] && sectionState[1] == sectionState[3]) {
            caseType = 2;
        } else if (sectionState[0] != sectionState[1] && sectionState[0] != sectionState[2]) {
            caseType = 3;
        } else if (sectionState[1] != sectionState[0] && sectionState[1] != sectionState[3]) {
            caseType = 4;
        } else if (sectionState[2] != sectionState[0] && sectionState[2] != sectionState[3]) {
            caseType = 5;
        } else if (sectionState[3] != sectionState[1] && sectionState[3] != sectionState[2]) {
            caseType = 6;
        }

        SphericalView.PixelInfo[][] pInfo_overlap1 = null;
        SphericalView.PixelInfo[][] pInfo_overlap2 = null;
        double d_theta = 0;

        // The corner cases split the sticker and call this method again with isRecursive set. A
        // piece that again needs a corner split returns false at once, so the recursion stops
        // after one level.
        if (isRecursive && caseType > 2) {
            return false;
        } else {
            switch (caseType) {
                case 0:
                    // Case 0: the first grid is used as the mesh unchanged.
                    pInfo_overlap1 = pInfo;
                    break;
                case 1:
                    // Case 1: each column crosses a seam somewhere between its top and bottom
                    // rows, and bTopLeft tells which half the top rows lie in. pInfo_overlap1
                    // re-samples each column from the top down to its crossing, and pInfo_overlap2
                    // does so from the crossing down to the bottom, so each mesh stays in one
                    // half.
                    boolean bTopLeft = sectionState[0] == LEFT;
                    int dims_overlap1[] = {
                            GRID_WIDTH + 1, GRID_HEIGHT + 1
                    };

                    pInfo_overlap1 = (SphericalView.PixelInfo[][]) Array.newInstance(SphericalView.PixelInfo.class, dims_overlap1);
                    // For column j, finds the first row whose x lies in the other half from the
                    // top, then interpolates where between rows i - 1 and i the seam lies.
                    for (int j = 0; j <= GRID_WIDTH; j++) {
                        d_theta = 0;
                        if (bTopLeft) {
                            for (int i = 0; i <= GRID_HEIGHT; i++) {
                                if (pInfo[i][j].x >= srcBitmap.getWidth() / 2) {
                                    // A jump from below W / 4 to above 3W / 4 means the column
                                    // crossed the wrap-around edge (x = 0 / x = W) rather than the
                                    // middle. The crossing is then measured through that edge, and
                                    // the pinned longitude is 2PI, which is column 0.
                                    if (pInfo[i][j].x > srcBitmap.getWidth() * 3 / 4
                                            && pInfo[i - 1][j].x < srcBitmap.getWidth() / 4) {
                                        // Fraction of the way from row i - 1 to row i, counting
                                        // the distance across the edge. Example with W = 4000: x
                                        // going from 100 to 3900 gives d = 100 / (4000 - 3900 +
                                        // 100) = 0.5.
                                        d = (pInfo[i - 1][j].x)
                                                / (float) ((srcBitmap.getWidth()
                                                        - pInfo[i][j].x + pInfo[i - 1][j].x));
                                        d_theta = 2 * Math.PI;
                                    } else {
                                        // Crossing the middle column x = W / 2 instead uses plain
                                        // interpolation: x going from 1900 to 2100 with W = 4000
                                        // gives d = 100 / 200 = 0.5, and the pinned longitude is
                                        // PI.
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i - 1][j].x)
                                                / (pInfo[i][j].x - pInfo[i - 1][j].x);
                                        d_theta = Math.PI;
                                    }

                                    // Screen y of the seam in this column, from t interpolated
                                    // between the two rows. Example: t values of 0.40 and 0.41
                                    // with d = 0.5, on a rect 200 tall with top 100, give bottom =
                                    // 0.405 * 200 + 100 = 181. bottom is overwritten for each
                                    // column and restored after the loop.
                                    bottom = (pInfo[i - 1][j].t + (pInfo[i][j].t - pInfo[i - 1][j].t)
                                            * d)
                                            * rect.height() + rect.top;

                                    break;
                                }
                            }
                        } else {
                            // Mirror of the search above for a top half on the right: it finds the
                            // first row that drops below W / 2, and the edge crossing now ends at
                            // longitude 0, which is column W.
                            for (int i = 0; i <= GRID_HEIGHT; i++) {
                                if (pInfo[i][j].x < (srcBitmap.getWidth() / 2)) {
                                    if (pInfo[i][j].x < srcBitmap.getWidth() / 4
                                            && pInfo[i - 1][j].x > srcBitmap.getWidth() * 3 / 4) {
                                        d = (srcBitmap.getWidth() - pInfo[i - 1][j].x)
                                                / (float) (srcBitmap.getWidth()
                                                        - pInfo[i - 1][j].x + pInfo[i][j].x);
                                        d_theta = 0;
                                    } else {
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i - 1][j].x)
                                                / (pInfo[i][j].x - pInfo[i - 1][j].x);
                                        d_theta = Math.PI;
                                    }

                                    bottom = (pInfo[i - 1][j].t + (pInfo[i][j].t - pInfo[i - 1][j].t)
                                            * d)
                                            * rect.height() + rect.top;

                                    break;
                                }
                            }
                        }

                        // Re-samples column j from top down to its own bottom, so the 101 rows of
                        // pInfo_overlap1 cover only the part above the seam.
                        for (int i = 0; i <= GRID_HEIGHT; i++) {
                            int xx = Math
                                    .round(j / (float) (GRID_WIDTH) * (right - left) + left);
                            // bottom here is this column's seam, so the rows are spaced
                            // differently in each column.
                            int yy = Math.round(i / (float) (GRID_HEIGHT) * (bottom - top) + top);

                            pt = mSphericalView.calcDecorationIntersection(2 * xx / screenWidth - 1,
                                    1 - 2 * yy / screenHeight, rotateX, rotateY, distance, viewAngle, width, height);

                            meshVert[0] = (float) pt.X;
                            meshVert[1] = (float) pt.Y;
                            meshVert[2] = (float) pt.Z;

                            phi = 0;
                            theta = 0;
                            double d2 = meshVert[0] / Math.sqrt(meshVert[0] * meshVert[0] + meshVert[2]
                                    * meshVert[2]);

                            if (meshVert[0] == 0 && meshVert[2] == 0) {
                                d2 = -1;
                            }

                            if (d2 >= 1) {
                                d2 = 1;
                            } else if (d2 <= -1) {
                                d2 = -1;
                            }
                            phi = Math.acos(d2);// 0~PI
                            if (meshVert[2] < 0) {
                                theta = phi;
                            } else {
                                theta = Math.PI * 2 - phi;
                            }

                            // The last row sits on the seam itself, so its longitude is forced to
                            // the value chosen above rather than taken from the projected point.
                            // This keeps the mesh edge exactly on x = W / 2, 0 or W.
                            if (i == GRID_HEIGHT) {
                                theta = d_theta;
                            }

                            // Keeps the top part on the left half, with theta in PI..2PI. A sample
                            // that spilled past the seam is pinned to the nearer seam: PI (the
                            // middle) for theta in (PI / 2, PI], and 2PI (column 0) for theta at
                            // or below PI / 2. Example: theta = 0.3 becomes 2PI, so u = 0.
                            if (bTopLeft) {
                                if (theta <= Math.PI) {
                                    if (theta > Math.PI / 2)
                                        theta = Math.PI;
                                    else
                                        theta = Math.PI * 2;
                                }

                                if (theta > Math.PI * 2) {
                                    theta = Math.PI * 2;
                                }
                            } else {
                                // Top part on the right half, theta in 0..PI: values below 0
                                // become 0, and values above PI go to 0 (column W) when past 3PI /
                                // 2, or to PI otherwise.
                                if (theta < 0) {
                                    theta = 0;
                                }

                                if (theta > Math.PI) {
                                    if (theta > Math.PI * 3 / 2)
                                        theta = 0;
                                    else
                                        theta = Math.PI;
                                }
                            }

                            theta = 1 - 99 * theta / (Math.PI * 2) / 99;

                            phi = (Math.acos(meshVert[1]) - polar_a)
                                    * 99
                                    / (Math.PI - 2 * polar_a)
                                    / 99;
                            sphericalScreenX = srcBitmap.getWidth() * theta;
                            sphericalScreenY = srcBitmap.getHeight() * phi;
                            // The row fraction stored here is measured against the full rect
                            // height: row i gives i / 100 * (bottom - top) / rect.height. The last
                            // row of a column whose seam is 80 px into a 200 px rect therefore
                            // gets 0.4, and cpuStitching uses this to crop the sticker.
                            pInfo_overlap1[i][j] = new SphericalView.PixelInfo(
                                    (int) Math.round(sphericalScreenX),
                                    (int) Math.round(sphericalScreenY), j / (float) GRID_HEIGHT,
                                    i / (float) GRID_HEIGHT * (bottom - top) / rect.height());
                        }
                    }

                    // Pins the first row's fraction to exactly 0.
                    for (int j = 0; j <= GRID_WIDTH; j++) {
                        pInfo_overlap1[0][j].t = 0;
                    }

                    // Restores the full-rect bottom before the lower part is built; top is moved
                    // per column next.
                    bottom = Math.round(rect.bottom);
                    int dims_overlap2[] = {
                            GRID_WIDTH + 1, GRID_HEIGHT + 1
                    };
                    pInfo_overlap2 = (SphericalView.PixelInfo[][]) Array.newInstance(
                            SphericalView.PixelInfo.class, dims_overlap2);

                    // Second mesh: for each column, scans upward from the bottom row for the last
                    // row still in the top half, and places the new top edge at the seam between
                    // that row and the one below it.
                    for (int j = 0; j <= GRID_WIDTH; j++) {
                        d_theta = 0;
                        //find new top line and recompute all points in pinfo and mesh.
                        if (bTopLeft) {
                            for (int i = GRID_HEIGHT; i >= 0; i--) {
                                if (pInfo[i][j].x < srcBitmap.getWidth() / 2) {
                                    if (pInfo[i + 1][j].x > srcBitmap.getWidth() * 3 / 4
                                            && pInfo[i][j].x < srcBitmap.getWidth() / 4) {
                                        d = (srcBitmap.getWidth() - pInfo[i + 1][j].x)
                                                / (float) (srcBitmap.getWidth()
                                                        - pInfo[i + 1][j].x + pInfo[i][j].x);
                                        d_theta = 0;
                                    } else {
                                        // d is again the fraction of the way from row i + 1 toward
                                        // row i, so the seam's t is t(i + 1) minus that share of
                                        // the gap.
                                        d = (float) (pInfo[i + 1][j].x - srcBitmap.getWidth() / 2)
                                                / (pInfo[i + 1][j].x - pInfo[i][j].x);
                                        d_theta = Math.PI;
                                    }

                                    // Example: t of 0.41 at row i + 1 and 0.40 at row i with d =
                                    // 0.5 gives 0.405, which is 181 on a rect 200 tall with top
                                    // 100.
                                    top = rect.top + (pInfo[i + 1][j].t - (pInfo[i + 1][j].t
                                            - pInfo[i][j].t) * d)
                                            * rect.height();
                                    break;
                                }
                            }
                        } else {
                            for (int i = GRID_HEIGHT; i >= 0; i--) {
                                if (pInfo[i][j].x >= srcBitmap.getWidth() / 2) {
                                    if (pInfo[i][j].x > srcBitmap.getWidth() * 3 / 4
                                            && pInfo[i + 1][j].x < srcBitmap.getWidth() / 4) {
                                        d = pInfo[i + 1][j].x
                                                / (float) (srcBitmap.getWidth()
                                                        - pInfo[i][j].x + pInfo[i + 1][j].x);
                                        d_theta = 2 * Math.PI;
                                    } else {
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i + 1][j].x)
                                                / (pInfo[i][j].x - pInfo[i + 1][j].x);
                                        d_theta = Math.PI;
                                    }

                                    top = rect.top + (pInfo[i + 1][j].t - (pInfo[i + 1][j].t
                                            - pInfo[i][j].t) * d)
                                            * rect.height();
                                    break;
                                }
                            }
                        }

                        // Re-samples column j from its seam down to rect.bottom; rows are filled
                        // from the bottom up, but each row is computed independently.
                        for (int i = GRID_HEIGHT; i >= 0; i--) {
                            int xx = Math.round(j / (float) (GRID_WIDTH) * (right - left) + left);
                            int yy = Math.round(i / (float) (GRID_HEIGHT) * (bottom - top) + top);
                            pt = mSphericalView.calcDecorationIntersection(2 * xx / screenWidth - 1,
                                    1 - 2 * yy / screenHeight, rotateX, rotateY, distance, viewAngle, width, height);

                            meshVert[0] = (float) pt.X;
                            meshVert[1] = (float) pt.Y;
                            meshVert[2] = (float) pt.Z;

                            phi = 0;
                            theta = 0;

                            double d2 = meshVert[0] / Math.sqrt(meshVert[0] * meshVert[0] + meshVert[2]
                                    * meshVert[2]);
                            if (meshVert[0] == 0 && meshVert[2] == 0) {
                                d2 = -1;
                            }

                            if (d2 >= 1) {
                                d2 = 1;
                            } else if (d2 <= -1) {
                                d2 = -1;
                            }
                            phi = Math.acos(d2);// 0~PI
                            if (meshVert[2] < 0) {
                                theta = phi;
                            } else {
                                theta = Math.PI * 2 - phi;
                            }

                            // Row 0 lies on the seam, so it gets the pinned longitude; the clamp
                            // below then keeps every row in the opposite half from the top mesh.
                            if (i == 0) {
                                theta = d_theta;
                            }

                            // With the top part on the left, this lower part is held to the right
                            // half (theta in 0..PI), pinned the same way as in the first mesh.
                            if (bTopLeft) {
                                if (theta < 0) {
                                    theta = 0;
                                }

                                if (theta > Math.PI) {
                                    if (theta > Math.PI * 3 / 2) {
                                        theta = 0;
                                    } else {
                                        theta = Math.PI;
                                    }
                                }

                            } else {
                                if (theta <= Math.PI) {
                                    if (theta > Math.PI / 2) {
                                        theta = Math.PI;
                                    } else {
                                        theta = Math.PI * 2;
                                    }

                                }

                                if (theta > Math.PI * 2) {
                                    theta = Math.PI * 2;
                                }
                            }

                            theta = 1 - 99 * theta / (Math.PI * 2) / 99;

                            phi = (Math.acos(meshVert[1]) - polar_b)
                                    * 99
                                    / (Math.PI - 2 * polar_b)
                                    / 99;

                            sphericalScreenX = srcBitmap.getWidth() * theta;
                            sphericalScreenY = srcBitmap.getHeight() * phi;
                            // Row fraction relative to the full rect: row 0 starts at (top -
                            // rect.top) / rect.height, and the last row reaches (bottom -
                            // rect.top) / rect.height. Example: a seam at 180 on a rect from 100
                            // to 300 gives 0.4 for row 0 and 1.0 for row 100.
                            pInfo_overlap2[i][j] = new SphericalView.PixelInfo(
                                    (int) Math.round(sphericalScreenX),
                                    (int) Math.round(sphericalScreenY), j / (float) GRID_HEIGHT,
                                    (top - rect.top + i / (float) GRID_HEIGHT * (bottom - top)) / rect.height());
                        }
                    }

                    // Pins the last row to exactly 1; cpuStitching treats a last-row value of 1 as
                    // the mark of this lower mesh.
                    for (int j = 0; j <= GRID_WIDTH; j++) {
                        pInfo_overlap2[GRID_WIDTH][j].t = 1;
                    }
                    break;
                case 2:
                    // Case 2: each row crosses a seam between its left and right ends. The same
                    // two-mesh scheme as case 1 runs along rows: pInfo_overlap1 covers each row
                    // from the left edge to its crossing, and pInfo_overlap2 covers it from the
                    // crossing to the right edge.
                    boolean bLeftFirst = sectionState[0] == LEFT;

                    dims_overlap1 = new int[] {
                            GRID_WIDTH + 1, GRID_HEIGHT + 1
                    };
                    pInfo_overlap1 = (SphericalView.PixelInfo[][]) Array.newInstance(SphericalView.PixelInfo.class, dims_overlap1);

                    //find every line that pass the middle position.
                    for (int i = 0; i <= GRID_WIDTH; i++) {
                        if (bLeftFirst) {
                            for (int j = 0; j <= GRID_HEIGHT; j++) {
                                if (pInfo[i][j].x >= srcBitmap.getWidth() / 2) {
                                    if (pInfo[i][j].x > srcBitmap.getWidth() * 3 / 4
                                            && pInfo[i][j - 1].x < srcBitmap.getWidth() / 4) {
                                        d = (pInfo[i][j - 1].x)
                                                / (float) (pInfo[i][j - 1].x
                                                        + srcBitmap.getWidth() - pInfo[i][j].x);
                                        d_theta = 2 * Math.PI;
                                    } else {
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i][j - 1].x)
                                                / (pInfo[i][j].x - pInfo[i][j - 1].x);
                                        d_theta = Math.PI;
                                    }

                                    // Example: s values of 0.30 and 0.31 with d = 0.5, on a rect
                                    // 400 wide with left 50, give right = 50 + 0.305 * 400 = 172.
                                    right = rect.left + (pInfo[i][j - 1].s + (pInfo[i][j].s - pInfo[i][j - 1].s) * d)
                                            * rect.width();
                                    break;
                                }
                            }
                        } else {
                            for (int j = 0; j <= GRID_HEIGHT; j++) {
                                if (pInfo[i][j].x < (srcBitmap.getWidth() / 2)) {
                                    if (pInfo[i][j].x < srcBitmap.getWidth() / 4
                                            && pInfo[i][j - 1].x > srcBitmap.getWidth() * 3 / 4) {
                                        d = (srcBitmap.getWidth() - pInfo[i][j - 1].x)
                                                / (float) (srcBitmap.getWidth()
                                                        - pInfo[i][j - 1].x + pInfo[i][j].x);
                                        d_theta = 0;
                                    } else {
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i][j - 1].x)
                                                / (pInfo[i][j].x - pInfo[i][j - 1].x);
                                        d_theta = Math.PI;
                                    }

                                    right = rect.left + (pInfo[i][j - 1].s + (pInfo[i][j].s - pInfo[i][j - 1].s) * d)
                                            * rect.width();
                                    break;
                                }
                            }
                        }

                        // Re-samples row i from left to this row's right, forcing the last column
                        // onto the seam.
                        for (int j = 0; j <= GRID_HEIGHT; j++) {
                            int xx = Math.round(j / (float) (GRID_WIDTH) * (right - left) + left);
                            int yy = Math
                                    .round(i / (float) (GRID_HEIGHT) * (bottom - top) + top);
                            pt = mSphericalView.calcDecorationIntersection(2 * xx / screenWidth - 1,
                                    1 - 2 * yy / screenHeight, rotateX, rotateY, distance, viewAngle, width, height);
                            meshVert[0] = (float) pt.X;
                            meshVert[1] = (float) pt.Y;
                            meshVert[2] = (float) pt.Z;
                            phi = 0;
                            theta = 0;


                            double d2 = meshVert[0] / Math.sqrt(meshVert[0] * meshVert[0] + meshVert[2]
                                    * meshVert[2]);

                            if (meshVert[0] == 0 && meshVert[2] == 0) {
                                d2 = -1;
                            }

                            if (d2 >= 1) {
                                d2 = 1;
                            } else if (d2 <= -1) {
                                d2 = -1;
                            }
                            phi = Math.acos(d2);// 0~PI
                            if (meshVert[2] < 0) {
                                theta = phi;
                            } else {
                                theta = Math.PI * 2 - phi;
                            }

                            if (j == GRID_WIDTH) {
                                theta = d_theta;
                            }

                            // The left part stays in the half its left corners occupy: 0..PI (the
                            // right half) when they are RIGHT, and PI..2PI when they are LEFT,
                            // with the same pinning rules as case 1.
                            if (!bLeftFirst) {
                                if (theta < 0) {
                                    theta = 0;
                                }

                                if (theta > Math.PI) {
                                    if (theta > Math.PI * 3 / 2) {
                                        theta = 0;
                                    } else {
                                        theta = Math.PI;
                                    }
                                }
                            } else {
                                if (theta <= Math.PI) {
                                    if (theta > Math.PI / 2) {
                                        theta = Math.PI;
                                    } else {
                                        theta = Math.PI * 2;
                                    }
                                }

                                if (theta > Math.PI * 2) {
                                    theta = Math.PI * 2;
                                }
                            }

                            theta = 1 - 99 * theta / (Math.PI * 2) / 99;
                            phi = (Math.acos(meshVert[1]) - polar_a)
                                    * 99
                                    / (Math.PI - 2 * polar_a)
                                    / 99;

                            sphericalScreenX = srcBitmap.getWidth() * theta;
                            sphericalScreenY = srcBitmap.getHeight() * phi;
                            // Column fraction relative to the full rect width: column j gives j /
                            // 100 * (right - left) / rect.width, so the last column records where
                            // the seam sits within the sticker.
                            pInfo_overlap1[i][j] = new SphericalView.PixelInfo(
                                    (int) Math.round(sphericalScreenX),
                                    (int) Math.round(sphericalScreenY),
                                    j / (float) GRID_WIDTH * (right - left) / rect.width(), i
                                            / (float) GRID_HEIGHT);
                        }
                    }

                    // Restores the full-rect right edge before the right-hand mesh is built.
                    right = Math.round(rect.right);

                    // Pins the first column's fraction to 0; cpuStitching checks info[0][0].s == 0
                    // to recognise this left-hand mesh.
                    for (int i = 0; i < GRID_WIDTH; i++) {
                        pInfo_overlap1[i][0].s = 0;
                    }

                    dims_overlap2 = new int[] {
                            GRID_WIDTH + 1, GRID_HEIGHT + 1
                    };
                    pInfo_overlap2 = (SphericalView.PixelInfo[][]) Array.newInstance(
                            SphericalView.PixelInfo.class, dims_overlap2);

                    // For each row, scans from the right for the last column still in the left
                    // part's half, and sets left to the seam.
                    for (int i = 0; i <= GRID_WIDTH; i++) {
                        if (bLeftFirst) {
                            for (int j = GRID_HEIGHT; j >= 0; j--) {
                                if (pInfo[i][j].x < srcBitmap.getWidth() / 2) {
                                    if (pInfo[i][j].x < srcBitmap.getWidth() / 4
                                            && pInfo[i][j + 1].x > srcBitmap.getWidth() * 3 / 4) {
                                        d = (srcBitmap.getWidth() - pInfo[i][j + 1].x)
                                                / (float) (srcBitmap.getWidth()
                                                        - pInfo[i][j + 1].x + pInfo[i][j].x);
                                        d_theta = 0;
                                    } else {
                                        d = (float) (pInfo[i][j + 1].x - srcBitmap.getWidth() / 2)
                                                / (pInfo[i][j + 1].x - pInfo[i][j].x);
                                        d_theta = Math.PI;
                                    }

                                    // Same interpolation as for right, measured back from column j
                                    // + 1.
                                    left = rect.left + (pInfo[i][j + 1].s - (pInfo[i][j + 1].s - pInfo[i][j].s)
                                            * d)
                                            * rect.width();
                                    break;
                                }
                            }
                        } else {
                            for (int j = GRID_HEIGHT; j >= 0; j--) {
                                if (pInfo[i][j].x >= srcBitmap.getWidth() / 2) {
                                    if (pInfo[i][j].x > srcBitmap.getWidth() * 3 / 4
                                            && pInfo[i][j + 1].x < srcBitmap.getWidth() / 4) {
                                        d = pInfo[i][j + 1].x
                                                / (float) (pInfo[i][j + 1].x
                                                        + srcBitmap.getWidth() - pInfo[i][j].x);
                                        d_theta = Math.PI * 2;
                                    } else {
                                        d = (float) (srcBitmap.getWidth() / 2 - pInfo[i][j + 1].x)
                                                / (pInfo[i][j].x - pInfo[i][j + 1].x);
                                        d_theta = Math.PI;
                                    }

                                    left = rect.left + (pInfo[i][j + 1].s - (pInfo[i][j + 1].s - pInfo[i][j].s)
                                            * d)
                                            * rect.width();
                                    break;
                                }
                            }
                        }

                        // Re-samples row i from the seam to rect.right.
                        for (int j = 0; j <= GRID_HEIGHT; j++) {
                            int xx = Math.round(j / (float) (GRID_WIDTH) * (right - left) + left);
                            int yy = Math
                                    .round(i / (float) (GRID_HEIGHT) * (bottom - top) + top);
                            pt = mSphericalView.calcDecorationIntersection(2 * xx / screenWidth - 1,
                                    1 - 2 * yy / screenHeight, rotateX, rotateY, distance, viewAngle, width, height);
                            // When the view returns no point, meshVert keeps its previous values,
                            // so the preceding sample's coordinates are reused.
                            if (pt != null) {
                                meshVert[0] = (float) pt.X;
                                meshVert[1] = (float) pt.Y;
                                meshVert[2] = (float) pt.Z;
                            }
                            phi = 0;
                            theta = 0;

                            double d2 = meshVert[0] / Math.sqrt(meshVert[0] * meshVert[0] + meshVert[2]
                                    * meshVert[2]);


                            if (meshVert[0] == 0 && meshVert[2] == 0) {
                                d2 = -1;
                            }

                            if (d2 >= 1) {
                                d2 = 1;
                            } else if (d2 <= -1) {
                                d2 = -1;
                            }

                            phi = Math.acos(d2);// 0~PI
                            if (meshVert[2] < 0) {
                                theta = phi;
                            } else {
                                theta = Math.PI * 2 - phi;
                            }

                            // Column 0 sits on the seam and gets the pinned longitude.
                            if (j == 0) {
                                theta = d_theta;
                            }

                            if (!bLeftFirst) {
                                if (theta <= Math.PI) {
                                    if (theta > Math.PI / 2) {
                                        theta = Math.PI;
                                    } else {
                                        theta = Math.PI * 2;
                                    }
                                }

                                if (theta > Math.PI * 2) {
                                    theta = Math.PI * 2;
                                }
                            } else {
                                if (theta < 0) {
                                    theta = 0;
                                }

                                if (theta > Math.PI) {
                                    if (theta > Math.PI * 3 / 2) {
                                        theta = 0;
                                    } else {
                                        theta = Math.PI;
                                    }
                                }
                            }

                            theta = 1 - 99 * theta / (Math.PI * 2) / 99;
                            phi = (Math.acos(meshVert[1]) - polar_a)
                                    * 99
                                    / (Math.PI - 2 * polar_a)
                                    / 99;
                            sphericalScreenX = srcBitmap.getWidth() * theta;
                            sphericalScreenY = srcBitmap.getHeight() * phi;
                            // Column fraction relative to the full rect, starting at (left -
                            // rect.left) / rect.width for column 0.
                            pInfo_overlap2[i][j] = new SphericalView.PixelInfo(
                                    (int) Math.round(sphericalScreenX),
                                    (int) Math.round(sphericalScreenY),
                                    (left - rect.left + j / (float) GRID_WIDTH * (right - left)) / rect.width(),
                                    i / (float) GRID_HEIGHT);
                        }
                    }

                    for (int i = 0; i < GRID_WIDTH; i++) {
                        pInfo_overlap2[i][GRID_HEIGHT].t = 1;
                    }
                    break;
                case 3:
                    // Case 3: only the top-left corner sits in the other half. The sticker is cut
                    // into two smaller bitmaps at the seam found along the top row, and each piece
                    // is placed by a recursive call. No mesh is kept here, so nothing is stitched
                    // after the switch.
                    boolean bLeftTopFirst = sectionState[0] == LEFT;
                    if (bLeftTopFirst) {
                        // Walks the top row from left to right to find where x changes half, then
                        // converts that point to a screen x in right, using s as in case 2.
                        for (int j = 0; j <= GRID_HEIGHT; j++) {
                            if (pInfo[0][j].x >= srcBitmap.getWidth() / 2) {
                                if (pInfo[0][j - 1].x < srcBitmap.getWidth() / 4
                                        && pInfo[0][j].x > srcBitmap.getWidth() * 3 / 4) {
                                    d = (pInfo[0][j - 1].x)/(float)(pInfo[0][j - 1].x+srcBitmap.getWidth() - pInfo[0][j].x);
                                } else {
                                    d = (float) (srcBitmap.getWidth() / 2 - pInfo[0][j - 1].x) / (pInfo[0][j].x - pInfo[0][j - 1].x);
                                }

                                right = rect.left + (pInfo[0][j - 1].s + (pInfo[0][j].s - pInfo[0][j - 1].s) * d) * rect.width();
                                break;
                            }
                        }
                    } else {
                        for (int j = 0; j <= GRID_HEIGHT; j++) {
                            if (pInfo[0][j].x < (srcBitmap.getWidth() / 2)) {
                                if (pInfo[0][j - 1].x > srcBitmap.getWidth() * 3 / 4
                                        && pInfo[0][j].x < srcBitmap.getWidth() / 4) {
                                    d = (srcBitmap.getWidth() - pInfo[0][j - 1].x)
                                            / (float) (srcBitmap.getWidth()
                                                    - pInfo[0][j - 1].x + pInfo[0][j].x);
                                } else {
                                    d = (float) (pInfo[0][j - 1].x - srcBitmap.getWidth() / 2)
                                            / (pInfo[0][j - 1].x - pInfo[0][j].x);
                                }

                                right = rect.left + (pInfo[0][j - 1].s + (pInfo[0][j].s - pInfo[0][j - 1].s)
                                        * d) * rect.width();
                                break;
                            }
                        }
                    }

                    float x_new = right + OFFSET;
                    // The first piece extends upward by half the rect height above the rounded
                    // top, stopping at 0.
                    float y_new = top - rect.height()/2;
                    if(y_new < 0)
                        y_new = 0;
                    // The width runs from the rounded left to the seam plus OFFSET. Example: left
                    // 0 and a seam at 120 give newWidth 125; with a rect 200 wide, the second
                    // piece is then 75 wide.
                    int newWidth = (int) (right - left + OFFSET);
                    int newHeight = (int) (rect.bottom - y_new);

                    Bitmap addBitmap1 = Bitmap.createBitmap(newWidth, newHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas can = new Canvas(addBitmap1);
                    can.save();
                    // Shifts the sticker down by the piece's height minus the rect height, so a
                    // sticker as tall as rect ends at the piece's bottom edge and the area above
                    // stays transparent. The sticker is drawn at its own size, so anything past
                    // newWidth is cut off.
                    can.translate(0, can.getHeight() - rect.height());
                    can.drawBitmap(addBitmap, 0, 0, null);
                    // Screen rect for the first piece, anchored at rect.left and y_new, with the
                    // same size as addBitmap1.
                    RectF rect1 = new RectF(rect.left, y_new, rect.left + newWidth, y_new
                            + newHeight);
                    doAddImage(srcBitmap, addBitmap1, rect1, rotateX, rotateY,
                            distance, viewAngle, width, height, true);

                    // If the seam plus OFFSET reaches the right edge, nothing is left for a second
                    // piece, and false is returned after the first piece has already been drawn.
                    if ((int) rect.width() - newWidth <= 0)
                        return false;
                    Bitmap addBitmap2 = Bitmap.createBitmap((int) rect.width() - newWidth,
                            addBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    // The second piece covers the right part of rect, with the original top and
                    // bottom.
                    RectF rect2 = new RectF(rect.right - addBitmap2.getWidth(), rect.top, rect.right, rect.bottom);
                    Canvas can1 = new Canvas(addBitmap2);
                    // Right-aligns the sticker inside the second piece so the piece shows the
                    // sticker's rightmost columns. Continuing the example with a 200 px wide
                    // sticker: translating by 75 - 200 = -125 shows columns 125 to 199.
                    can1.translate(addBitmap2.getWidth() - addBitmap.getWidth(), 0);
                    can1.drawBitmap(addBitmap, 0, 0, null);
                    doAddImage(srcBitmap, addBitmap2, rect2, rotateX, rotateY,
                            distance, viewAngle, width, height, true);
                    break;
                case 4:
                    // Case 4: only the top-right corner differs. The seam on the top row is found
                    // by scanning from right to left, and the sticker is split into a right piece
                    // that extends upward and a left piece.
                    bLeftTopFirst = (sectionState[0] == LEFT);
                    if (bLeftTopFirst) {
                        // Scans from the right for the first column back in the top-left corner's
                        // half, then places the seam between that column and column j + 1.
                        for (int j = GRID_HEIGHT; j >= 0; j--) {
                            if (pInfo[0][j].x < srcBitmap.getWidth() / 2) {
                                if (pInfo[0][j].x < srcBitmap.getWidth() / 4
                                        && pInfo[0][j + 1].x > srcBitmap.getWidth() * 3 / 4) {
                                    d = (srcBitmap.getWidth() - pInfo[0][j + 1].x)
                                            / (float) (srcBitmap.getWidth()
                                                    - pInfo[0][j + 1].x + pInfo[0][j].x);
                                } else {
                                    d = (float) (pInfo[0][j + 1].x - srcBitmap.getWidth() / 2)
                                            / (pInfo[0][j + 1].x - pInfo[0][j].x);
                                }

                                left = rect.left + (pInfo[0][j + 1].s - (pInfo[0][j + 1].s - pInfo[0][j].s) * d)
                                        * rect.width();
                                break;
                            }
                        }
                    } else {
                        for (int j = GRID_HEIGHT; j >= 0; j--) {
                            if (pInfo[0][j].x >= srcBitmap.getWidth() / 2) {
                                if (pInfo[0][j].x > srcBitmap.getWidth() * 3 / 4
                                        && pInfo[0][j + 1].x < srcBitmap.getWidth() / 4) {
                                    d = pInfo[0][j + 1].x
                                            / (float) (pInfo[0][j + 1].x + srcBitmap.getWidth() - pInfo[0][j].x);
                                } else {
                                    d = (float) (srcBitmap.getWidth() / 2 - pInfo[0][j + 1].x)
                                            / (pInfo[0][j].x - pInfo[0][j + 1].x);
                                }

                                left = rect.left + (pInfo[0][j + 1].s - (pInfo[0][j + 1].s - pInfo[0][j].s) * d)
                                        * rect.width();
                                break;
                            }
                        }
                    }

                    // The right piece starts OFFSET to the left of the seam and, as in case 3,
                    // reaches half the rect height above the rounded top, stopping at 0.
                    x_new = left - OFFSET;
                    y_new = top - rect.height()/2;
                    if(y_new < 0)
                        y_new = 0;
                    addBitmap1 = Bitmap.createBitmap((int) (rect.right - x_new),
                            (int) (rect.bottom - y_new), Bitmap.Config.ARGB_8888);
                    can = new Canvas(addBitmap1);
                    can.save();
                    // These two translations put the sticker's bottom-right corner at the piece's
                    // bottom-right corner, so the piece shows the sticker's right part.
                    can.translate(can.getWidth(), can.getHeight());
                    can.translate(-addBitmap.getWidth(), -addBitmap.getHeight());
                    can.drawBitmap(addBitmap, 0, 0, null);
                    // Screen rect anchored at the bottom-right corner of rect and sized to the
                    // piece.
                    rect1 = new RectF(rect.right - addBitmap1.getWidth(), rect.bottom - addBitmap1.getHeight(),
                            rect.right, rect.bottom);
                    doAddImage(srcBitmap, addBitmap1, rect1, rotateX, rotateY,
                            distance, viewAngle, width, height, true);

                    // The left piece fills the rest of rect up to where the right piece begins; if
                    // nothing is left, false is returned after the right piece has been drawn.
                    rect2 = new RectF(rect.left, rect.top, rect1.left, rect.bottom);
                    if ((int) rect2.width() <= 0)
                        return false;
                    addBitmap2 = Bitmap.createBitmap((int) rect2.width(), (int) rect2.height(),
                            Bitmap.Config.ARGB_8888);
                    can1 = new Canvas(addBitmap2);
                    // Drawn at the origin, so the left piece shows the sticker's leftmost columns.
                    can1.drawBitmap(addBitmap, 0, 0, null);
                    doAddImage(srcBitmap, addBitmap2, rect2, rotateX, rotateY,
                            distance, viewAngle, width, height, true);
                    break;
                case 5:
                    // Case 5: only the bottom-left corner differs. The seam is found along the
                    // bottom row by scanning from left to right, and the left piece extends
                    // downward by half the rect height.
                    bLeftTopFirst = (sectionState[0] == LEFT);
                    // The bottom-left corner lies in the other half from the top-left one. So when
                    // top-left is RIGHT, the scan looks for the first x at or past W / 2, and when
                    // it is LEFT, for the first x below W / 2.
                    if (!bLeftTopFirst) {
                        for (int j = 0; j <= GRID_WIDTH; j++) {
                            if (pInfo[GRID_HEIGHT][j].x >= srcBitmap.getWidth() / 2) {
                                if (pInfo[GRID_HEIGHT][j - 1].x < srcBitmap.getWidth() / 4
                                        && pInfo[GRID_HEIGHT][j].x > srcBitmap.getWidth() * 3 / 4) {
                                    d = pInfo[GRID_HEIGHT][j - 1].x
                                            / (float) (pInfo[GRID_HEIGHT][j - 1].x + srcBitmap.getWidth()
                                                    - pInfo[GRID_HEIGHT][j].x);
                                } else {
                                    d = (float) (srcBitmap.getWidth() / 2 - pInfo[GRID_HEIGHT][j - 1].x)
                                            / (pInfo[GRID_HEIGHT][j].x - pInfo[GRID_HEIGHT][j - 1].x);
                                }

                                // Same s interpolation as in case 3, applied on the bottom row.
                                right = rect.left + (pInfo[GRID_HEIGHT][j - 1].s
                                        + (pInfo[GRID_HEIGHT][j].s - pInfo[GRID_HEIGHT][j - 1].s) * d) * rect.width();
                                break;
                            }
                        }
                    } else {
                        for (int j = 0; j <= GRID_WIDTH; j++) {
                            if (pInfo[GRID_HEIGHT][j].x < srcBitmap.getWidth() / 2) {
                                if (pInfo[GRID_HEIGHT][j - 1].x > srcBitmap.getWidth() * 3 / 4
                                        && pInfo[GRID_HEIGHT][j].x < srcBitmap.getWidth() / 4) {
                                    d = (float) (srcBitmap.getWidth() - pInfo[GRID_HEIGHT][j - 1].x)
                                            / (srcBitmap.getWidth() - pInfo[GRID_HEIGHT][j - 1].x
                                                    + pInfo[GRID_HEIGHT][j].x);
                                } else {
                                    d = (float) (pInfo[GRID_HEIGHT][j - 1].x - srcBitmap.getWidth() / 2)
                                            / (pInfo[GRID_HEIGHT][j - 1].x - pInfo[GRID_HEIGHT][j].x);
                                }

                                right = rect.left + (pInfo[GRID_HEIGHT][j - 1].s
                                        + (pInfo[GRID_HEIGHT][j].s - pInfo[GRID_HEIGHT][j - 1].s) * d) * rect.width();
                                break;
                            }
                        }
                    }

                    // The left piece spans from rect.left to OFFSET past the seam, and from
                    // rect.top to half a rect height below rect.bottom; unlike cases 3 and 4, its
                    // edges use the unrounded rect.
                    x_new = right + OFFSET;
                    y_new = rect.bottom + rect.height()/2;
                    newWidth = (int) (x_new - rect.left);
                    newHeight = (int) (y_new - rect.top);
                    // An empty first piece returns false before anything is drawn for this sticker
                    // beyond the pole strip.
                    if(newWidth <=0 || newHeight <= 0)
                        return false;
                    addBitmap1 = Bitmap.createBitmap(newWidth,
                            newHeight, Bitmap.Config.ARGB_8888);
                    can = new Canvas(addBitmap1);
                    // Drawn at the origin, so the piece shows the sticker's left part with empty
                    // space below it.
                    can.drawBitmap(addBitmap, 0, 0, null);
                    rect1 = new RectF(rect.left, rect.top, x_new, y_new);
                    doAddImage(srcBitmap, addBitmap1, rect1, rotateX, rotateY,
                            distance, viewAngle, width, height, true);

                    // An empty second piece returns false after the first piece has been drawn.
                    if ((int) (rect.right - x_new) <= 0)
                        return false;
                    addBitmap2 = Bitmap.createBitmap((int) (rect.right - x_new),
                            addBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    can1 = new Canvas(addBitmap2);
                    // Aligns the sticker's bottom-right corner with the piece's bottom-right
                    // corner, showing the sticker's right columns.
                    can1.translate(addBitmap2.getWidth(), addBitmap2.getHeight());
                    can1.translate(-addBitmap.getWidth(), -addBitmap.getHeight());
                    can1.drawBitmap(addBitmap, 0, 0, null);
                    // The second piece keeps the rect's own top and bottom.
                    RectF rect2_1 = new RectF(x_new, rect.top, rect.right, rect.bottom);
                    doAddImage(srcBitmap, addBitmap2, rect2_1, rotateX, rotateY,
                            distance, viewAngle, width, height, true);
                    break;
                case 6:
                    // Case 6: only the bottom-right corner differs. It mirrors case 5 on the
                    // right: the seam is found on the bottom row by scanning from right to left,
                    // and the right piece starts OFFSET before the seam and reaches half a rect
                    // height below the bottom.
                    bLeftTopFirst = (sectionState[0] == LEFT);
                    if (bLeftTopFirst) {
                        for (int j = GRID_WIDTH; j >= 0; j--) {
                            if (pInfo[GRID_HEIGHT][j].x < srcBitmap.getWidth() / 2) {
                                if (pInfo[GRID_HEIGHT][j].x < srcBitmap.getWidth() / 4
                                        && pInfo[GRID_HEIGHT][j + 1].x > srcBitmap.getWidth() * 3 / 4) {
                                    d = (srcBitmap.getWidth() - pInfo[GRID_HEIGHT][j + 1].x)
                                            / (float) (srcBitmap.getWidth()
                                                    - pInfo[GRID_HEIGHT][j + 1].x + pInfo[GRID_HEIGHT][j].x);
                                } else {
                                    d = (float) (pInfo[GRID_HEIGHT][j + 1].x - srcBitmap.getWidth() / 2)
                                            / (pInfo[GRID_HEIGHT][j + 1].x - pInfo[GRID_HEIGHT][j].x);
                                }

                                left = rect.left + (pInfo[GRID_HEIGHT][j + 1].s
                                        - (pInfo[GRID_HEIGHT][j + 1].s - pInfo[GRID_HEIGHT][j].s) * d) * rect.width();
                                break;
                            }
                        }
                    } else {
                        for (int j = GRID_WIDTH; j >= 0; j--) {
                            if (pInfo[GRID_HEIGHT][j].x >= srcBitmap.getWidth() / 2) {
                                if (pInfo[GRID_HEIGHT][j].x > srcBitmap.getWidth() * 3 / 4
                                        && pInfo[GRID_HEIGHT][j + 1].x < srcBitmap.getWidth() / 4) {
                                    d = pInfo[GRID_HEIGHT][j + 1].x
                                            / (float) (pInfo[GRID_HEIGHT][j + 1].x + srcBitmap.getWidth()
                                                    - pInfo[GRID_HEIGHT][j].x);
                                } else {
                                    d = (float) (srcBitmap.getWidth() / 2 - pInfo[GRID_HEIGHT][j + 1].x)
                                            / (pInfo[GRID_HEIGHT][j].x - pInfo[GRID_HEIGHT][j + 1].x);
                                }

                                left = rect.left + (pInfo[GRID_HEIGHT][j + 1].s
                                        - (pInfo[GRID_HEIGHT][j + 1].s - pInfo[GRID_HEIGHT][j].s) * d) * rect.width();
                                break;
                            }
                        }
                    }

                    x_new = left-OFFSET;
                    y_new = rect.bottom + rect.height()/2;
                    // Sized from x_new to rect.right and from rect.top to y_new.
                    addBitmap1 = Bitmap.createBitmap((int) (rect.right - x_new),
                            (int) (y_new - rect.top), Bitmap.Config.ARGB_8888);
                    can = new Canvas(addBitmap1);
                    can.save();
                    // Right-aligns the sticker at the top of the piece, showing its right columns.
                    can.translate(can.getWidth()-addBitmap.getWidth(), 0);
                    can.drawBitmap(addBitmap, 0, 0, null);
                    // Anchored at the top-right corner of rect.
                    RectF rect1_2 = new RectF(rect.right - addBitmap1.getWidth(), rect.top, rect.right,
                            rect.top + addBitmap1.getHeight());
                    doAddImage(srcBitmap, addBitmap1, rect1_2, rotateX, rotateY,
                            distance, viewAngle, width, height, true);

                    // The left piece covers rect.left up to the right piece's left edge; an empty
                    // one returns false after the right piece has been drawn.
                    RectF rect2_2 = new RectF(rect.left, rect.top, rect1_2.left, rect.bottom);
                    if ((int) rect2_2.width() <= 0)
                        return false;
                    addBitmap2 = Bitmap.createBitmap((int) rect2_2.width(), (int) rect2_2.height(),
                            Bitmap.Config.ARGB_8888);
                    can1 = new Canvas(addBitmap2);
                    can1.drawBitmap(addBitmap, 0, 0, null);
                    doAddImage(srcBitmap, addBitmap2, rect2_2, rotateX, rotateY,
                            distance, viewAngle, width, height, true);
                    break;
                default:
                    break;
            }

            // Cases 0 to 2 leave one or two meshes to draw. The corner cases leave both null,
            // since their pieces were already drawn by the recursive calls.
            if (pInfo_overlap1 != null) {
                cpuStitching(pInfo_overlap1, srcBitmap, addBitmap, caseType);
            }
            if (pInfo_overlap2 != null) {
                cpuStitching(pInfo_overlap2, srcBitmap, addBitmap, caseType);
            }
        }
        return true;
    }

    /**
     * Warps addBitmap through the mesh info onto srcBitmap. For cases 1 and 2 the mesh covers only
     * part of the sticker, so a copy is made first in which that part is stretched to fill the
     * whole bitmap; the mesh's evenly spaced grid then maps onto exactly that part. The mesh's
     * bounding box in panorama pixels is rendered into a scratch bitmap, which is then drawn onto
     * srcBitmap at the box's corner.
     */
    public void cpuStitching(SphericalView.PixelInfo[][] info, Bitmap srcBitmap, Bitmap addBitmap, int caseType) {
        //firstly, find the most left position
        int leftX = Integer.MAX_VALUE;
        int rightX = Integer.MIN_VALUE;
        int topY = Integer.MAX_VALUE;
        int bottomY = Integer.MIN_VALUE;
        // Case 0 and any other case type warp the sticker as it is.
        Bitmap copyBitmap = addBitmap;
        // Case 1: each column of the mesh covers the sticker only down to the seam, or only up
        // from it.
        if(caseType == 1){
            copyBitmap = Bitmap.createBitmap(addBitmap.getWidth(),addBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            int tmpHeight = 0;
            // Number of grid columns, 101 for the meshes built in doAddImage.
            int ygrid = info[0].length;
            Canvas can_copy = new Canvas(copyBitmap);
            // The lower mesh has its last row pinned to t = 1, so any other value marks the upper
            // mesh.
            if(info[ygrid-1][0].t != 1){
                for(int i = 0;i < ygrid-1;i++){
                    // y1 and y2 are the sticker rows where the seam meets grid columns i and i +
                    // 1.
                    float y1 = info[ygrid-1][i].t * addBitmap.getHeight();
                    float y2 = info[ygrid-1][i+1].t * addBitmap.getHeight();
                    // Pixel columns of the sticker between grid columns i and i + 1. Example: a
                    // sticker 200 px wide gives width1 = 2i and width2 = 2i + 2.
                    int width1 = Math.round((float) i * addBitmap.getWidth() / (ygrid - 1));
                    int width2 = Math.round((float) (i + 1) * addBitmap.getWidth() / (ygrid - 1));
                    for(int j = width1;j < width2;j++){
                        // Seam row for pixel column j, interpolated between y1 and y2.
                        tmpHeight = Math.round((float) (j - width1) / (width2 - width1) * (y2 - y1) + y1);
                        // Copies source column j from row 0 down to the seam and stretches it to
                        // the full height. The upper mesh, whose rows run evenly from the top to
                        // the seam, then samples exactly the part above the seam.
                        can_copy.drawBitmap(addBitmap, new Rect(j,0,j+1,tmpHeight), new RectF(j,0,j+1, addBitmap.getHeight()), null);
                    }
                }
            }else{
                for(int i = 0;i < ygrid-1;i++){
                    float y1 = info[0][i].t * addBitmap.getHeight();
                    float y2 = info[0][i+1].t * addBitmap.getHeight();
                    int width1 = Math.round((float) i * addBitmap.getWidth() / (ygrid - 1));
                    int width2 = Math.round((float) (i + 1) * addBitmap.getWidth() / (ygrid - 1));
                    for(int j = width1;j < width2;j++){
                        tmpHeight = Math.round((float) (j - width1) / (width2 - width1) * (y2 - y1) + y1);
                        // Lower mesh: copies column j from the seam (taken from row 0's t) down to
                        // the bottom, and stretches it to the full height.
                        can_copy.drawBitmap(addBitmap, new Rect(j,tmpHeight,j+1,addBitmap.getHeight()), new RectF(j,0,j+1, addBitmap.getHeight()), null);
                    }
                }
            }
        } else if (caseType == 2) {
            // Case 2: the same cropping is done along rows, with s marking where the seam meets
            // each grid row.
            copyBitmap = Bitmap.createBitmap(addBitmap.getWidth(),addBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            int tmpWidth = 0;
            int xgrid = info.length;
            Canvas can_copy = new Canvas(copyBitmap);
            // The left-hand mesh has column 0 pinned to s = 0; any other value marks the
            // right-hand mesh.
            if(info[0][0].s == 0){
                for(int i = 0;i < xgrid-1;i++){
                    float x1 = info[i][xgrid-1].s * addBitmap.getWidth();
                    float x2 = info[i+1][xgrid-1].s * addBitmap.getWidth();
                    int height1 = Math.round((float) i * addBitmap.getHeight() / (xgrid - 1));
                    int height2 = Math.round((float) (i + 1) * addBitmap.getHeight() / (xgrid - 1));
                    for(int j = height1;j < height2;j++){
                        tmpWidth = Math.round((float) (j - height1) / (height2 - height1) * (x2 - x1) + x1);
                        // Copies source row j from column 0 to the seam and stretches it across
                        // the full width.
                        can_copy.drawBitmap(addBitmap, new Rect(0,j,tmpWidth,j+1), new RectF(0,j,addBitmap.getWidth(), j+1), null);
                    }
                }
            }else{
                for(int i = 0;i < xgrid-1;i++){
                    float x1 = info[i][0].s * addBitmap.getWidth();
                    float x2 = info[i+1][0].s * addBitmap.getWidth();
                    int height1 = Math.round((float) i * addBitmap.getHeight() / (xgrid - 1));
                    int height2 = Math.round((float) (i + 1) * addBitmap.getHeight() / (xgrid - 1));
                    for(int j = height1;j < height2;j++){
                        tmpWidth = Math.round((float) (j - height1) / (height2 - height1) * (x2 - x1) + x1);
                        // Right-hand mesh: copies row j from the seam to the right edge and
                        // stretches it across the full width.
                        can_copy.drawBitmap(addBitmap, new Rect(tmpWidth,j,addBitmap.getWidth(),j+1), new RectF(0,j,addBitmap.getWidth(), j+1), null);
                    }
                }
            }
        }
        // Bounding box of all mesh vertices in panorama pixels.
        for (int i = 0; i < info.length; i++) {
            for (int j = 0; j < info[0].length; j++) {
                int x = info[i][j].x;
                int y = info[i][j].y;
                if (x < leftX) {
                    leftX = x;
                }
                if (x > rightX) {
                    rightX = x;
                }
                if (y < topY) {
                    topY = y;
                }
                if (y > bottomY) {
                    bottomY = y;
                }
            }
        }

        // width is the number of rows and height the number of columns; both are 101 here, so the
        // mesh has 100 by 100 cells.
        int width = info.length;
        int height = info[0].length;
        // A mesh that collapses to a line or a point in either direction draws nothing.
        if (rightX > leftX && bottomY > topY) {
            //add a pic to bitmap.
            Rect r = new Rect(0, 0, rightX - leftX, bottomY - topY);
            // Scratch bitmap the size of the box; the mesh is drawn into it with its vertices
            // shifted so the box's top-left corner sits at 0, 0.
            Bitmap bmp_aligned = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(bmp_aligned);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // Flat x, y list for every grid point, row by row, as drawBitmapMesh expects:
            // (meshWidth + 1) * (meshHeight + 1) vertices.
            float[] f = new float[2 * width * height];
            int k = 0;

            for (int i = 0; i <= info.length - 1; i++) {
                for (int j = 0; j <= info[i].length - 1; j++) {
                    f[k++] = info[i][j].x - leftX;
                    f[k++] = info[i][j].y - topY;
                }
            }

            // SphericalView.HAS_DRAW_MESH_ISSUE selects the drawVertices-based replacement below
            // instead of Canvas.drawBitmapMesh; both take the same arguments.
            if(!SphericalView.HAS_DRAW_MESH_ISSUE) {
                can.drawBitmapMesh(copyBitmap, width - 1, height - 1, f, 0, null, 0, paint);
            } else {
                drawBitmapMesh(can, copyBitmap, width - 1, height - 1, f, 0, null, 0, paint);
            }


            // Composites the warped patch onto the panorama at the box's position; with a null
            // paint, the patch's transparent parts leave srcBitmap unchanged.
            Canvas can2 = new Canvas(srcBitmap);
            can2.drawBitmap(bmp_aligned, leftX, topY, null);

        }

    }

    /**
     * Draws bmp over a grid of (meshWidth + 1) by (meshHeight + 1) vertices, much like
     * Canvas.drawBitmapMesh without per-vertex colors. Each band between two grid rows becomes one
     * triangle strip textured through a BitmapShader, and the texture coordinates spread the
     * bitmap evenly over the grid.
     */
    public static void drawBitmapMesh(Canvas canvas, Bitmap bmp, int meshWidth, int meshHeight, float[] vertices,
                               int offset0, int[] colors, int offset1, Paint paint) {
        Paint shaderPaint = new Paint();

        // drawVertices reads texture coordinates through the paint's shader, so the bitmap has to
        // be set as the shader; CLAMP repeats the edge pixels for coordinates that land just
        // outside the bitmap.
        Shader s = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        shaderPaint.setShader(s);

        // Number of vertices per grid row; vertex (i, j) starts at index (i * stride + j) * 2 in
        // vertices.
        int stride = meshWidth+1;
        // Holds one strip: two vertices per column, each made of two floats; the arrays are reused
        // for every band.
        float[] verts = new float[(meshWidth+1)*4];
        float[] texs = new float[(meshWidth+1)*4];

        // One strip per band, between grid rows i and i + 1.
        for(int i = 0;i<meshHeight;i++) {
            for (int j = 0; j < meshWidth+1; j++) {
                // vertex
                verts[j * 4] = vertices[(i * stride + j) * 2];
                // Interleaves row i and row i + 1 at column j, so the strip forms two triangles
                // per grid cell. Example: with meshWidth 100, band 0, column 0 takes
                // vertices[0..1] and vertices[202..203].
                verts[j * 4 + 1] = vertices[(i * stride + j) * 2 + 1];
                verts[j * 4 + 2] = vertices[((i + 1) * stride + j) * 2];
                verts[j * 4 + 3] = vertices[((i + 1) * stride + j) * 2 + 1];

                // Texture coordinates in bitmap pixels: column j maps to j / meshWidth of the
                // width, and rows i and i + 1 map to i / meshHeight and (i + 1) / meshHeight of
                // the height.
                texs[j * 4] = (float) j / meshWidth * bmp.getWidth();
                texs[j * 4 + 1] = (float) i / meshHeight * bmp.getHeight();
                texs[j * 4 + 2] = (float) j / meshWidth * bmp.getWidth();
                texs[j * 4 + 3] = (float) (i + 1) / meshHeight * bmp.getHeight();
            }

            // verts.length is the number of floats, which is what the vertexCount parameter of
            // drawVertices expects; the strip is drawn without colors or indices.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, verts.length, verts, 0, texs, 0, null, 0, null, 0, 0, shaderPaint);
        }

    }
}
