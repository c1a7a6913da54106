/*
 * Stand-in for the OpenCV library libOpenCv that Utils.isBLCSupport() only probes with
 * System.loadLibrary. The app calls no natives in it, so it is empty: loading it succeeds, which
 * offers the backlight tone.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
