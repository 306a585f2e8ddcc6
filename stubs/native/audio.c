/*
 * Stand-in for the iOS audio bridge (library "audio", loaded by net.calrora.client.ios.AudioDevice),
 * whose audio units can't be had off iOS. It opens no audio unit and calls neither putFrame nor
 * getFrame back: it keeps the rate given to init, hands out non-zero recorder and player handles,
 * keeps the levels set, reports the audio session as activated and names the same devices as the
 * Java side. The build compiles it with gcc into target/native/libaudio.so (scripts/native.sh).
 */
#include <jni.h>

static jint sampling_rate = 48000;
static jfloat capture_level = 1.0f, playback_level = 1.0f;
static jlong next_handle = 0;

static jobjectArray names(JNIEnv *env, const char **list, int count)
{
	jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; array != NULL && i < count; i++)
		(*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, list[i]));
	return array;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_routeOutputToSpeaker(JNIEnv *env, jobject self, jboolean speaker)
{
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureLevel(JNIEnv *env, jobject self)
{
	return capture_level;
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackLevel(JNIEnv *env, jobject self)
{
	return playback_level;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setCaptureLevel(JNIEnv *env, jobject self, jfloat level)
{
	capture_level = level;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setPlaybackLevel(JNIEnv *env, jobject self, jfloat level)
{
	playback_level = level;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_init(JNIEnv *env, jobject self, jint rate, jint frameMs)
{
	sampling_rate = rate;
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startRecorder(JNIEnv *env, jobject self, jint rate)
{
	return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startPlayer(JNIEnv *env, jobject self, jint rate)
{
	return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopRecorder(JNIEnv *env, jobject self, jlong handle, jboolean all)
{
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopPlayer(JNIEnv *env, jobject self, jlong handle, jboolean all)
{
}

JNIEXPORT jboolean JNICALL Java_net_calrora_client_ios_AudioDevice_setAudioSessionActive(JNIEnv *env, jobject self, jboolean active)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_net_calrora_client_ios_AudioDevice_getSamplingRate(JNIEnv *env, jobject self)
{
	return sampling_rate;
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureDevices(JNIEnv *env, jobject self)
{
	const char *list[] = { "Microphone" };
	return names(env, list, 1);
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackDevices(JNIEnv *env, jobject self)
{
	const char *list[] = { "Receiver", "Speaker" };
	return names(env, list, 2);
}
