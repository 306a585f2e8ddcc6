/*
 * Stand-in for the iOS CallKit bridge (library "callkit", loaded by
 * net.calrora.client.ios.CallKitAdapter), which can't be had off iOS. No system call screen is
 * shown and nothing calls the adapter back: each new call gets a fresh UUID, and every other
 * request succeeds (returns null, no error). The build compiles it with gcc into
 * target/native/libcallkit.so (scripts/native.sh).
 */
#include <jni.h>
#include <stdio.h>

static unsigned long long calls = 0;

/* A version-4-shaped UUID, unique in this process. */
static jstring new_uuid(JNIEnv *env)
{
	char uuid[37];
	unsigned long long n = __atomic_add_fetch(&calls, 1, __ATOMIC_SEQ_CST);
	snprintf(uuid, sizeof uuid, "00000000-0000-4000-8000-%012llX", n);
	return (*env)->NewStringUTF(env, uuid);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_init(JNIEnv *env, jobject self, jstring name, jstring category)
{
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_incomingCall(JNIEnv *env, jobject self, jstring number, jstring name, jboolean video)
{
	return new_uuid(env);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_outgoingCall(JNIEnv *env, jobject self, jstring number, jstring name)
{
	return new_uuid(env);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callConnected(JNIEnv *env, jobject self, jstring uuid)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callEnded(JNIEnv *env, jobject self, jstring uuid, jint reason)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callUpdated(JNIEnv *env, jobject self, jstring callId, jstring number, jstring name, jboolean video)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_holdAction(JNIEnv *env, jobject self, jstring uuid, jboolean hold)
{
	return NULL;
}
