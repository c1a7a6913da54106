/*
 * Bridges Java code to the native photoeditorEngine library, loaded once when the class is first
 * initialized. Nearly every method is a static native entry point that takes int pixel arrays with
 * an explicit width and height, often with a byte mask and a Rect guideLine that bounds the
 * processed area. Only five methods have Java bodies. applyDarken and applyLighten call
 * controlBrightness with a fixed level, and the three straighten helpers turn an angle and image
 * size into a float scale before their native call. The class holds no mutable fields, so any
 * state kept between paired calls such as initBlur and destroyBlur lives natively.
 */
package com.sec.android.mimage.photoretouching.jni;

import android.graphics.Rect;

import com.sec.android.mimage.gear360editor.states.portrait.Portrait;

/**
 * All members are static, so callers never need an instance; no constructor is declared, which
 * leaves the implicit public one.
 */
public class Engine {

	 /**
	  * The status value, the flag group (0xD001 to 0xD003) and the mirror group (0xE001 to 0xE006)
	  * sit in separate hex ranges, so a code from one group never equals a code from another. None
	  * of them is read by the Java code in this class.
	  */
	 public final static int MI_SUCCESS = 0xA000;
	 /**
	  * Beauty levels run from 1 to 5 in steps of one. They share values with the detect modes
	  * below, so an int alone cannot tell the two groups apart.
	  */
	 public final static int MI_FACE_BEAUTY_LEVEL1 = 1;
	 public final static int MI_FACE_BEAUTY_LEVEL2 = 2;
	 public final static int MI_FACE_BEAUTY_LEVEL3 = 3;
	 public final static int MI_FACE_BEAUTY_LEVEL4 = 4;
	 public final static int MI_FACE_BEAUTY_LEVEL5 = 5;
	 
	 public final static int MI_FACE_DETECT_MODE1 = 1;
	 public final static int MI_FACE_DETECT_MODE2 = 2;
	 public final static int MI_FACE_DETECT_MODE3 = 3;
	 public final static int MI_FACE_DETECT_MODE4 = 4;

	/**
	 * return value for flag
	 * 
	 */
	public final static int MI_FLAG_ALREADY_DONE = 0xD001;
	public final static int MI_FLAG_STOP_PROCESS = 0xD002;
	public final static int MI_FLAG_PROCESSING = 0xD003;
	
	/**
	 * mirror type and side
	 * 
	 */
	public final static int MI_MIRROR_TYPE_VERTICAL = 0xE001;
	/**
	 * Types and sides share one consecutive range, so a type constant passed as a side argument
	 * never matches a side value. getMirrorOutwidth, getMirrorOutheight and runMirror each take
	 * type and side as separate ints.
	 */
	public final static int MI_MIRROR_TYPE_HORIZONTAL = 0xE002;
	public final static int MI_MIRROR_SIDE_LEFT = 0xE003;
	public final static int MI_MIRROR_SIDE_RIGHT = 0xE004;
	public final static int MI_MIRROR_SIDE_TOP = 0xE005;
	public final static int MI_MIRROR_SIDE_BOTTOM = 0xE006;
	
	
	/**
	 * For loading JNI Library 
	 */
	static {
		// Runs once, during class initialization, before any native method can be bound. If the
		// library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, which leaves
		// the initializer unchanged because it is an Error. After that, later uses of the class
		// fail with NoClassDefFoundError.
		System.loadLibrary("photoeditorEngine");
	}

	/**
	 * applyDarken().
	 * 
	 * @param inPixels
	 *            int[] pixel data to be processed
	 * @param mask
	 *            byte[] Mask value to recognize area to be processed
	 * @param outPixels
	 *            int[] to get the result
	 * @param width
	 *            int Width of input pixel data
	 * @param height
	 *            int Height of input pixel data
	 * @param guideLine
	 *            Rect Rectangle region of interest so that region of interest
	 *            could be only modified with the same size of the mask
	 */
	public static void applyDarken(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine) {
		// Darkening is controlBrightness at the fixed level 6. applyLighten passes 14 with
		// otherwise identical arguments, so the two wrappers differ only in this number.
		controlBrightness(inPixels, mask, outPixels, width, height, 6,
				guideLine);
	}

	/**
	 * applyLighten()
	 * 
	 * @param inPixels
	 *            int[] pixel data to be processed
	 * @param mask
	 *            byte[] Mask value to recognize area to be processed
	 * @param outPixels
	 *            int[] to get the result
	 * @param width
	 *            int Width of input pixel data
	 * @param height
	 *            int Height of input pixel data
	 * @param guideLine
	 *            Rect Rectangle region of interest so that region of interest
	 *            could be only modified with the same size of the mask
	 */
	public static void applyLighten(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, Rect guideLine) {
		// Same call as applyDarken except for level 14; the mask, output buffer and guideLine pass
		// through unchanged.
		controlBrightness(inPixels, mask, outPixels, width, height, 14,
				guideLine);
	}

	/**
	 * Computes a float scale from the image aspect ratio and the tilt angle, then leaves the pixel
	 * work to runStraighten. runStraightenAngleOnUp repeats the same arithmetic, and keeping the
	 * two in step keeps their scales equal for equal inputs.
	 */
	public static void runStraightenAngle(int[] src, int[] dst, int width, int height, int angle){
        double rect_angle_radian;
        double angle_radian;
        double scale;

        // Dividing the longer side by the shorter keeps rect_angle_radian at or above pi/4
        // whatever the orientation; a square image lands in the else branch with atan(1) = pi/4. A
        // zero side makes the double division give Infinity, so atan gives pi/2, or NaN when both
        // sides are zero.
        if(height > width)
        {
            rect_angle_radian = Math.atan((double)height/(double)width);
        }
        else
        {
            rect_angle_radian = Math.atan((double)width/(double)height);
        }
        
        // Folds angles above 180 into the negative range, so 350 becomes -10 and 270 becomes -90.
        // Negative inputs are left alone, and this normalized signed angle is what reaches the
        // native call.
        if(angle > 180){
            angle = angle - 360;
        }

        // Taking the absolute value makes tilts of the same size in either direction, such as -10
        // and 10, yield the same scale.
        angle_radian = (double)Math.abs(angle)*Math.PI/180;

        angle_radian = rect_angle_radian - angle_radian;

        // Worked case for a 400 x 300 image at 10 degrees: rect_angle_radian = atan(400/300) =
        // 0.9273, angle_radian = 0.9273 - 0.1745 = 0.7528, and scale = 0.6 / 0.7298, about 0.822.
        // At 0 degrees the two cosines are equal and scale is exactly 1.
        scale = Math.cos(rect_angle_radian) / Math.cos(angle_radian);

        // The double scale is narrowed to float to match the native signature. angle keeps its
        // sign here even though only its magnitude fed the scale.
        runStraighten(src, dst, width, height, angle, (float)scale);
	}
	
	/**
	 * Takes the destination array second, unlike runStraightenOnUp and runStraightenOnMove, which
	 * put width and height between src and dst.
	 */
	public native static void runStraighten(int[] src, int[] dst, int width, int height, int angle, float scale);

	/**
	 * Uses the same scale formula as runStraightenAngle, computed from the image width and height
	 * only; cvwidth and cvheight pass through untouched for the destination. Being synchronized
	 * static, it locks Engine.class, so it never overlaps itself or runRotateFlip, though the
	 * other methods take no lock.
	 */
	public synchronized static void runStraightenAngleOnUp(int[] src, int width, int height, int[] dst, int cvwidth, int cvheight, int angle){
        double rect_angle_radian;
        double angle_radian;
        double scale;

        // Longer side over shorter again, so the rectangle angle is never below pi/4.
        if(height > width) {
            rect_angle_radian = Math.atan((double)height/(double)width);
        }else {
            rect_angle_radian = Math.atan((double)width/(double)height);
        }
        
        // An input of 200 becomes -160 here; 180 and below are kept as given.
        if(angle > 180){
            angle = angle - 360;
        }

        // This is the plain conversion from degrees to radians,
        // e.g. 30 degrees gives about 0.5236 rad.
        angle_radian = (double)Math.abs(angle)*Math.PI/180;

        // Subtracting the tilt from the rectangle angle gives the angle whose cosine divides
        // below; for a 400 x 300 image tilted 10 degrees it is 0.7528 rad.
        angle_radian = rect_angle_radian - angle_radian;

        // Ratio of the two cosines: about 0.822 for that case, and 1 when the angle is 0.
        scale = Math.cos(rect_angle_radian) / Math.cos(angle_radian);

		// Argument order here is src, width, height, dst, cvwidth, cvheight. Swapping two int
		// arrays or two ints still compiles, so the order must match the declaration below.
		runStraightenOnUp(src,width,height, dst,cvwidth,cvheight,angle,(float)scale);
	}
	
	public native static void runStraightenOnUp(int[] src, int width, int height, int[] dst, int cvwidth, int cvheight, int angle, float scale);
	
	/**
	 * Unlike the other two helpers, this one computes two candidate scales from both the image and
	 * the canvas sizes and keeps the smaller. It picks its ratio direction by comparing cvwidth
	 * with imgwidth rather than the long and short side, so angle_image can fall below pi/4.
	 */
	public static void runStraightenAngleOnMove(int[] src, int imgwidth, int imgheight, int[] dst, int cvwidth, int cvheight, int angle){

		// Same folding as in the other helpers, so 190 becomes -170.
		if (angle > 180) {
			angle = angle - 360;
		}
		
        double angle_radian = (double)Math.abs(angle)*Math.PI/180;
        
		double  angle_image, angle_cv, angle_image_inverse, angle_cv_inverse;

		// When the canvas is wider than the image, angles are atan of width over height, otherwise
		// of height over width. Each inverse is the complementary angle, so for positive sizes an
		// angle and its inverse always sum to pi/2.
		if (cvwidth > imgwidth) {
			angle_image = Math.atan((double)imgwidth / (double)imgheight);
			angle_image_inverse = Math.atan((double)imgheight / (double)imgwidth);;
			
			angle_cv = Math.atan((double)cvwidth / (double)cvheight);
			angle_cv_inverse = Math.atan((double)cvheight / (double)cvwidth);
		} else {
			angle_image = Math.atan((double)imgheight / (double)imgwidth);
			angle_image_inverse = Math.atan((double)imgwidth / (double)imgheight);;
			
			angle_cv = Math.atan((double)cvheight / (double)cvwidth);
			angle_cv_inverse = Math.atan((double)cvwidth / (double)cvheight);
		}

        // angle_default drives the plain scale, as in the other helpers; angle_comp uses the
        // complementary image angle for the second candidate.
        double angle_default = angle_image - angle_radian;
        double angle_comp = angle_image_inverse - angle_radian;
        
		// Worked case for a 400 x 300 image on an 800 x 600 canvas at 10 degrees, which takes the
		// first branch: angle_image = 0.9273, its inverse = 0.6435, angle_cv = 0.9273, cv inverse
		// = 0.6435. That gives scale = 0.6 / cos(0.7528) = 0.822 and scale_comp = 0.6 x 0.8 /
		// cos(0.4690) / 0.6 = 0.897.
		double scale = Math.cos(angle_image) / Math.cos(angle_default);
		double scale_comp = (Math.cos(angle_image) * Math.cos(angle_cv_inverse))
				/ Math.cos(angle_comp) / Math.cos(angle_cv);

		// Keeping the smaller value makes the result no larger than either candidate. In the case
		// above 0.822 is kept, and at 0 degrees both equal 1.
		if(scale > scale_comp){
				scale = scale_comp;
		}
		
        // Passes the normalized signed angle and the clamped scale, narrowed to float.
        runStraightenOnMove(src, imgwidth, imgheight, dst, cvwidth, cvheight, angle, (float)scale);

	}
	public native static void runStraightenOnMove(int[] src, int imgwidth, int imgheight, int[] dst, int cvwidth, int cvheight, int angle, float scale) ;
	
	/**
	 * Backs applyDarken and applyLighten, which pass levels 6 and 14, and is public for direct
	 * calls with other levels. As in the other mask-based natives, mask is a byte array while
	 * pixels are int arrays, so a swapped mask and output buffer will not compile.
	 */
	public static native void controlBrightness(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	/**
	 * Each Range100 variant has exactly its base method's parameter list, so only the method name
	 * selects which native routine runs.
	 */
	public static native void controlBrightnessRange100(int[] inPixels,
			byte[] mask, int[] outPixels, int width, int height, int level,
			Rect guideLine);

	public static native void controlExposure(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlTemperature(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlTemperatureRange100(int[] inPixels,
			byte[] mask, int[] outPixels, int width, int height, int level,
			Rect guideLine);

	public static native void controlHue(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlHueRange100(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlContrast(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlContrastRange100(int[] inPixels,
			byte[] mask, int[] outPixels, int width, int height, int level,
			Rect guideLine);

	public static native void controlSaturation(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlSaturationRange100(int[] inPixels,
			byte[] mask, int[] outPixels, int width, int height, int level,
			Rect guideLine);

	public static native void controlFadedColour(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	public static native void controlGreyscale(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level, Rect guideLine);

	/**
	 * Takes one level per colour channel, in R, G, B order before guideLine, instead of the single
	 * level the control methods take.
	 */
	public static native void adjustRGB(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level_R, int level_G,
			int level_B, Rect guideLine);

	public static native void adjustRGBRange100(int[] inPixels, byte[] mask,
			int[] outPixels, int width, int height, int level_R, int level_G,
			int level_B, Rect guideLine);

	/**
	 * Returns an int while several whole-image effects return void; applySharpenPartial adds the
	 * mask and guideLine used by the control methods.
	 */
	public static native int applySharpen(int[] inPixels, int[] outPixels,
			int width, int height, int level);

	public static native int applySharpenPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, int level, Rect guideLine);

	public static native void applyBlur(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, int level, Rect guideLine);

	/**
	 * initBlur takes the input pixels, mask and guideLine but no output buffer or level, which
	 * applyBlur adds. With no Java fields here, whatever it prepares and destroyBlur releases is
	 * held natively.
	 */
	public static native void initBlur(int[] inPixels, byte[] mask, int width, int height,
			Rect guideLine);

	public static native void destroyBlur();

	/**
	 * initTiltShift takes only the input pixels and size. makeTiltShift and applyTiltShift each
	 * take two circle radii, and destroyTiltShift takes no arguments.
	 */
	public static native void initTiltShift(int[] inPixels, int width, int height);

	public static native void destroyTiltShift();
	
	public static native void makeTiltShift(int[] src, int[] circle, int width, int height, int circleRadius_1, int circleRadius_2);

	public static native void applyTiltShift(int[] inPixels, int[] outPixels, int width, int height,
			int circleRadius_1, int circleRadius_2);

	public static native int applySepia(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native int applySepiaPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyOldPhoto(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyOldPhotoPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyVintage(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyVintagePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyMiniature(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyPixelize(int[] inPixels, int[] outPixels, int width,
			int height, int level);

	public static native int applySketch(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyRetro(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyRetroPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyTurquoise(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyTurquoisePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyPopArt(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyRainbow(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyRainbowPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyPointColorRed(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyPointColorGreen(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyPointColorBlue(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyPointColorYellow(int[] inPixels, int[] outPixels, int width,
			int height);

	/**
	 * Texture, cast, flare, edge and fill data are passed as int arrays beside the pixel buffers.
	 * Because all of them are int[], putting one in the wrong position still compiles, so each
	 * call must follow the declared order.
	 */
	public static native void applyOldPhotoTexture(int[] inPixels, int[] outPixels,
			int[] textures, int width, int height);

	public static native void applyImpressionist(int[] inPixels, int[] outPixels,
			int[] edges, int[] fillValues, int width, int height);

	public static native void applyDawnCast(int[] inPixels, int[] outPixels,
			int[] cast, int[] textures, int width, int height);

	/**
	 * The partial variants do not share one parameter order. Here mask follows the extra arrays,
	 * applyGothicNoirPartial puts outPixels before mask, and applyYellowglowPartial puts mask
	 * before outPixels.
	 */
	public static native void applyDawnCastPartial(int[] inPixels, int[] outPixels, int[] cast,
			int[] textures, byte[] mask, int width, int height, Rect guideLine);

	public static native void applyLightFlare(int[] inPixels, int[] outPixels, int[] flare,
			int width, int height);

	public static native void applySoftglow(int[] inPixels, int[] outPixels, int width,
			int height, int level);

	public static native void applyStardust(int[] inPixels, int[] outPixels, int[] d,
			int width, int height);

	public static native int applySketchTexture(int[] inPixels, int[] outPixels,
			int[] textures, int width, int height);

	public static native int applySketchTexturePartial(int[] inPixels, int[] outPixels,
			int[] textures, byte[] mask, int width, int height, Rect guideLine);

	public static native void applyInvert(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applySunburst(int[] inPixels, int[] outPixels, int[] sunburst,
			int width, int height);

	public static native void applyVignette(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyYellowglow(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyYellowglowPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applySunshine(int[] inPixels, int[] outPixels, int width,
			int height);
	
	public static native void applyBluewash(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyBluewashPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);
	
	public static native void applyDownlight(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyDownlightPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);
	
	public static native void applyGothicNoir(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyGothicNoirPartial(int[] inPixels, int[] outPixels, byte[] mask,
			int width, int height, Rect guideLine);

	public static native void applySunburstPartial(int[] inPixels, int[] outPixels, int[] sunburst,
			byte[] mask, int width, int height, Rect guideLine);

	public static native void controlTopLens(int[] inPixels, int[] outPixels, int width,
			int height, int level, int edge);

	public static native void controlEdgeLens(int[] inPixels, int[] outPixels, int width,
			int height, int level, int edge);

	public static native int applyPosterize(int[] inPixels, int[] outPixels, int width,
			int height, int level);
	
	public static native int applyPosterizePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, int level, Rect guideLine);
	
	public static native int applyHalftone(int[] inPixels, int[] outPixels, int width,
			int height);
	
	public static native int applyHalftonePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native int applyOilpaint(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native int applyOilpaintPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyLightStreak(int[] inPixels, int[] outPixels, int[] flare,
			int width, int height);
	
	public static native void applyLightFlarePartial(int[] inPixels, int[] outPixels, int[] flare,
			byte[] mask, int width, int height, Rect guideLine);
	
	public static native void applyLightStreakPartial(int[] inPixels, int[] outPixels, int[] flare,
			byte[] mask, int width, int height, Rect guideLine);
	
	public static native void applySunshinePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);
	
	public static native void applyStardustPartial(int[] inPixels, int[] outPixels, int[] d, byte[] mask,
			int width, int height, Rect guideLine);
	
	/**
	 * applySoftglowPartial names its level-position parameter radius, while applySoftglow names it
	 * level; in both it follows the size.
	 */
	public static native void applySoftglowPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, int radius, Rect guideLine);
	
	public static native void applyImpressionistPartial(int[] inPixels, int[] outPixels, int[] edges,
			int[] fillValues, byte[] mask, int width, int height, Rect guideLine);
	
	public static native void applyOldPhotoTexturePartial(int[] inPixels, int[] outPixels, int[] textures,
			byte[] mask, int width, int height, Rect guideLine);
	
	public static native void applyVignettePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	public static native void applyNostalgia(int[] inPixels, int[] outPixels, int width,
			int height);

	public static native void applyNostalgiaPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);

	/**
	 * The region-based adjustments take a centerX, centerY point and a level, but no mask or
	 * guideLine.
	 */
	public static native int applyRegionBasedBrightness(int[] inPixels, int[] outPixels,
			int width, int height, int centerX, int centerY, int level);

	public static native int applyRegionBasedContrast(int[] inPixels, int[] outPixels,
			int width, int height, int centerX, int centerY, int level);

	public static native int applyRegionBasedExposure(int[] inPixels, int[] outPixels,
			int width, int height, int centerX, int centerY, int level);
	
	/**
	 * Several natives name their input intPixels rather than inPixels. Parameter names do not
	 * affect JNI binding, which follows the method name and parameter types.
	 */
	public static native int applyMagicPen(int[] intPixels, int[] outPixels, 
			int width, int height);
	
	public static native int applyMagicPenPartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);
	
	public static native int applyKaleidoscope(int[] intPixels, int[] outPixels, int width, int height);
	
	public static native int applyCartoonize(int[] intPixels, int[] outPixels,
			int width, int height);
	
	public static native int applyCartoonizePartial(int[] inPixels, byte[] mask, int[] outPixels,
			int width, int height, Rect guideLine);
	
	public static native int applyAutoAdjust(int[] intPixels, int[] outPixels,
			int width, int height);
	
	/**
	 * Each of the four getters below is named after one parameter of setAutoAdjust, in the same
	 * order: cutoff, threshold, weight1, weight2.
	 */
	public static native void setAutoAdjust(int cutoff, int threshold,
			int weight1, int weight2);
	
	public static native int getAutoAdjustCutoff();
	public static native int getAutoAdjustThreshold();
	public static native int getAutoAdjustWeight1();
	public static native int getAutoAdjustWeight2();

	public static native int applyReflection(int[] intPixels, int[] outPixels,
			int width, int height, int degree);
	
	public static native int copyInputAlpha(int[] intPixels, int[] outPixels, int width, int height);
	
	/**
	 * setGrayInSplash().
	 * 
	 * @param srcPixels
	 *            int[] Pixel data to be changed to gray
	 * @param dstPixels
	 *            int[] to get the result
	 * @param width
	 *            int Width of input pixel data
	 * @param height
	 *            int Height of input pixel data
	 * 
	 */
	public static native int setGrayInSplash(int[] srcPixels, int[] dstPixels,
			int width, int height);

	/**
	 * runEraser takes a mode, a position and a size on each call. setEraserStatus, reStartEraser,
	 * getEraserStatus, exitEraser and stopEraser take no pixel data, and with no Java fields here,
	 * any status they share with runEraser lives natively.
	 */
	public static native int runEraser(int[] intPixels, byte[] mask, int width, int height, int mode,
			int posX, int posY, int size);
	
	public static native void setEraserStatus(int mode);
	
	public static native int reStartEraser();
	public static native int getEraserStatus();
	public static native int exitEraser();
	public static native int stopEraser();

	/**
	 * setObjectRegion() method to set the region of the object.
	 * 
	 * @param originalMask
	 *            byte[] mask information for the object to paste
	 * @param width
	 *            int Width of the input pixel data
	 * @param height
	 *            int Height of the input pixel data
	 * @param objRect
	 *            Rect Rectangle region of interest so that region of interest
	 *            could be only modified with the same size of the mask
	 * @param object_type
	 *            int type of the object
	 */
	public static native void setObjectRegion(byte[] originalMask,
			 int width, int height, Rect objRect, int object_type);

	/**
	 * storeObject().
	 * 
	 * @param animalBitmap
	 *            int[] pixel data of the object to paste
	 * @param width
	 *            int Width of the input pixel data
	 * @param height
	 *            int Height of the input pixel data
	 * @param objRect
	 *            Rect Rectangle region of interest so that region of interest
	 *            could be only modified with the same size of the mask
	 */
	public static native int storeObject(int animalBitmap[], int width, int height, Rect objRect);

	public static native int deleteStoredObject();

	/**
	 * Takes the same arguments as runCopyPaste minus the trailing w, h and mode, so no source size
	 * is passed.
	 */
	public static native void pasteObject(int[] srcPixels, int[] dstPixels,
			byte[] outMask, int[] objectBitmap, int objectAlpha, int degree,
			int objWidth, int objHeight, Rect guideLine);

	/**
	 * runCopyPaste().
	 * 
	 * @param srcPixels
	 *            int[] pixel data of the source image to be processed
	 * @param dstPixels
	 *            int[] to get the result
	 * @param outMask
	 *            byte[] mask value out of pasted object
	 * @param objectBitmap
	 *            int[] pixel data of the object to paste
	 * @param objectAlpha
	 *            int alpha(0~100) of the object
	 * @param degree
	 *            int rotate degree of pasted object
	 * @param objWidth
	 *            int width of the pasted object
	 * @param objHeight
	 *            int height of the pasted object
	 * @param guideLine
	 *            Rect Rectangle region of interest so that region of interest
	 *            could be only modified with the same size of the mask
	 * @param w
	 *            int Width of the input pixel data
	 * @param h
	 *            int Height of the input pixel data
	 * @param mode
	 *            int mode for outline effect
	 */
	public static native void runCopyPaste(int[] srcPixels, int[] dstPixels,
			byte[] outMask, int[] objectBitmap, int objectAlpha, int degree,
			int objWidth, int objHeight, Rect guideLine, int w, int h, int mode);

	public static native void runCopyObject(int[] srcPixels, byte[] mask, int objWidth, int objHeight,
			int[] objectPixels, int blurLevel, int cannyLevel);

	public static native void runBlurinPreview(int[] dstPixels, byte[] mask,
			int[] srcPixels, int w, int h, int radius);
	
	/**
	 * The only native here, besides the straighten calls, that takes a float scale.
	 */
	public static native int drawObject(int[] objectPixels, int objWidth, int objHeight
    		, int[] clickedObject, int offsetObjectX, int offsetObjectY, float scale, Rect srcRect);
    
    /**
     * storeMask and recoverMask share the same mask, size and Rect parameters, as storeObject and
     * recoverObject share theirs. deleteStoredMask and deleteStoredObject take no arguments.
     */
    public static native int recoverMask(byte[] mask, 
			int w, int h,Rect rect);
    
    public static native int recoverObject(int[] pixels, 
			int objWidth, int objHeight,Rect oRect);
    
    public static native int storeMask(byte[] mask, 
			int w, int h,Rect rect);
    
    public static native int deleteStoredMask();
    
    public static native int runFacebeauty(int[] srcPixels, int[] dstPixels,
			int w, int h);
    
    public static native int getDetectOption();
    
    /**
     * setFacebeauty takes ratio, triggerTM and detectionMethod. getDetectOption and getMaxFaceCnt
     * take no arguments, so what they return comes from the native side.
     */
    public static native void setFacebeauty(int ratio, int triggerTM, int detectionMethod);
     
    public static native int getMaxFaceCnt();
    
    /**
     * The one method that uses a type from this app rather than the platform, Portrait.FaceInfo,
     * which is why the Portrait import exists. finishPortrait takes no arguments.
     */
    public static native void initPortrait(int w, int h, int rw, int[] bmp, int faceCount,int roiIndex, 
    		Portrait.FaceInfo roiInfo);
    
    public static native int getportraitstatus();
   
	public static native int getBeautyLevel();
    
    public static native void finishPortrait();
    
    /**
     * Both size queries take the same type, side, w and h as runMirror, whose destination dw and
     * dh are passed separately.
     */
    public static native int getMirrorOutwidth(int type,int side,int w, int h);
    
    public static native int getMirrorOutheight(int type,int side, int w, int h);

    public static native int runMirror(int[] src, int w, int h, int[] dst, int dw, int dh,
			int type, int side, int mode);
    
    /**
     * These take the source size and degree that runRotateN also receives alongside its separate
     * dw and dh.
     */
    public static native int getRotateWidth(int Width, int Height,
			int rotate_degree);
    
    public static native int getRotateHeight(int Width, int Height,
			int rotate_degree);
    
    public static native void runRotateN(int[] src, byte[]mask, int[] dst, byte[] dstMask, int w, int h, int dw, int dh,
			int rotate_degree, Rect rect, int cx, int cy);

    /**
     * The only geometric call with no destination array; src and the Rect are its only inputs
     * besides the size.
     */
    public static native void runCrop(int[] src, int w, int h, Rect rect);

    /**
     * runSphericity and runTwirl share one parameter list: centre, radius, level, Rect and mode.
     */
    public static native int runSphericity(int[] src, int[] dst, int w, int h, int cx, int cy,
			int radius, int level, Rect rect, int mode);

    public static native int runTwirl(int[] src, int[] dst, int w, int h, int cx, int cy,
			int radius, int level, Rect rect, int mode);
    
    /**
     * initSplash takes the full pixel array. drawSplash, drawSplashPreview and recoverSplash take
     * only drawing buffers, and finishSplash takes nothing.
     */
    public static native int initSplash(int[] pixel, int width, int height);
    public static native int drawSplashPreview(int[] drawnPixels, int previewWidth, int previewHeight,
			int px, int py, int[] drawingPixels, int drawingWidth, int drawingHeight, int radius);
    public static native int removeRedeyePreview(int[] input_img, int img_w, int img_h,
			int[] drawingPixels, int px, int py, int w, int h, int sw);
    /**
     * Takes a single pixel array for both input and drawing, while removeRedeyeApplyOnFull takes
     * separate input and drawn arrays.
     */
    public static native int removeRedeye(int[] inputAndDrawnPixels, int width, int height,
			int px, int py, int radius);
    public static native int removeRedeyeApplyOnFull(int[] input_img, int[] drawn_img,
			int width, int height, int px, int py, int radius);
    public static native int runBeautyInPortraitPreview(int[] input_img,
			int img_w, int img_h, int[] drawingPixels, int w, int h,
			int beautylevel);
    public static native int runBeautyInPortrait(int[] input_img, int[] drawn_img,
			int img_w, int img_h, int beautylevel);
    public static native int runLightenInPortraitPreview(int[] input_img,int img_w, 
    		int img_h, int[] drawingPixels, int w, int h, int lightlevel);
    
    public static native int runLightenInPortrait(int[] input_img, int[] drawn_img,
			int img_w, int img_h, int lightlevel);
    public static native int runOutfocusInPortraitPreview(int[] input_img,int img_w, int img_h,
    		int[] drawingPixels, int w, int h, int blurLevel);
    public static native int runOutfocusInPortrait(int[] input_img, int[] drawn_img,
			int img_w, int img_h, int blurLevel);
    public static native int drawSplash(int[] drawnPixels, int w, int h,
			int px, int py, int radius);
    public static native int finishSplash();
    /**
     * Each rub and portrait effect comes in a preview form and a full form. The preview form adds
     * a second buffer with its own size, as dw and dh or as w and h.
     */
    public static native int rubLighten(int[] dst, 
			int w, int h,int px, int py, int radius,int level);
    public static native int rubLightenPreview(int[] src,
			int w, int h,int px, int py, int[] dstPixels,int dw, int dh, int radius,int level);
    public static native int rubDarken(int[] dst, 
			int w, int h,int px, int py, int radius,int level);
    public static native int rubDarkenPreview(int[] src, 
			int w, int h,int px, int py, int[] dstPixels,int dw, int dh, int radius,int level);
    public static native int recoverSplash(int[] dst, int rw, int rh);

    /**
     * Adds an int array and an index to the parameters of the plain outfocus preview.
     */
    public static native int runOutfocusInPortraitPreviewWithROI(int[] src, int w, int h,
			int[] dstPixels, int dw, int dh,int blurLevel, int[] height_of_specific, int index);
    public static native int applySketchPartial(int[] src, byte[] mask,
			int[] dstPixels, int w, int h, Rect rect);
    public static native void rubPixelize(int[] src, 
			int w, int h,int px, int py, int radius,int level);
    public static native void rubPixelizePreview(int[] src,
			int w, int h,int px, int py, int[] dstPixels,int dw, int dh, int radius,int level);
    /**
     * autoBLCInit, applyBLCSave and DeInitBLC each take mode as their last argument.
     */
    public static native int autoBLCInit(int[] src, int[] dst, int w, int h, int mode);
    public static native int applyBLCSave(int[] src, int[] dst, int w, int h, int mode);
    public static native int DeInitBLC(int mode);
    /**
     * Takes only a black point and a white point, with no pixel buffer.
     */
    public static native int applyGammaTransformPreview(int blackpoint, int whitepoint);
	
	/**
	 * Synchronized like runStraightenAngleOnUp, so the two share the Engine.class lock. It takes a
	 * single src array and no destination array or output size.
	 */
	public synchronized static native void runRotateFlip(int[] src, int w, int h, int rotate_degree, int mirror_type, int mode);
}
