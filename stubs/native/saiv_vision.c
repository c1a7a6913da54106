/*
 * Stand-in for the vision library libsaiv_vision that SmartView loads in the background when the
 * interactive segmentation library is missing. The app calls no natives in it (segmentation runs
 * in the SemSegmentation stand-in), so it is empty: loading it succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
