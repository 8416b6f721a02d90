/*
 * Stand-in for the tablet's native driver library (libtabletdriver), which can't be had here.
 * Every native method of the transports (NativeInterface, NativeInterfaceTLS, UsbInterface,
 * SerialInterface, TlsInterface) is exported here and forwards to the static method of the same
 * name of the stand-in tablet, the Java class standin.TabletStandIn in stubs/java, with the interface
 * object and the arguments. An exception thrown there reaches the caller as it is.
 */
#include <jni.h>

#define NI "Lcom/ValneVel/STU/NativeInterface;"
#define QUEUE "Lcom/ValneVel/STU/InterfaceQueue;"

static jclass standIn(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
	jclass c = (*env)->FindClass(env, "standin/TabletStandIn");
	*m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	return *m ? c : NULL;
}

/* A forwarding function: RET is the C return type, CALL the JNI call, FAIL the value returned
   when the stand-in can't be found (an exception is then pending), PARAMS the native method's
   parameters after the object, the rest the arguments passed on. */
#define UNPAREN(...) __VA_ARGS__
#define FORWARD(RET, CALL, FAIL, CLS, NAME, SIG, PARAMS, ...) \
	JNIEXPORT RET JNICALL Java_com_ValneVel_STU_##CLS##_##NAME(JNIEnv *env, jobject self UNPAREN PARAMS) \
	{ \
		jmethodID m; \
		jclass c = standIn(env, #NAME, "(" NI SIG, &m); \
		return c ? (*env)->CALL(env, c, m, self, ##__VA_ARGS__) : FAIL; \
	}
#define FORWARD_VOID(CLS, NAME, SIG, PARAMS, ...) \
	JNIEXPORT void JNICALL Java_com_ValneVel_STU_##CLS##_##NAME(JNIEnv *env, jobject self UNPAREN PARAMS) \
	{ \
		jmethodID m; \
		jclass c = standIn(env, #NAME, "(" NI SIG, &m); \
		if (c) (*env)->CallStaticVoidMethod(env, c, m, self, ##__VA_ARGS__); \
	}

FORWARD_VOID(UsbInterface, create, ")V", ())
FORWARD_VOID(UsbInterface, free, ")V", ())
FORWARD_VOID(SerialInterface, create, ")V", ())
FORWARD_VOID(SerialInterface, free, ")V", ())
FORWARD_VOID(TlsInterface, create, ")V", ())
FORWARD_VOID(TlsInterface, free, ")V", ())

FORWARD(jint, CallStaticIntMethod, -1, UsbInterface, connect, "Lcom/ValneVel/STU/UsbDevice;Z)I",
	(, jobject device, jboolean isBluetooth), device, isBluetooth)
FORWARD(jint, CallStaticIntMethod, -1, SerialInterface, connect, "Ljava/lang/String;IZ)I",
	(, jstring portName, jint baudRate, jboolean isBluetooth), portName, baudRate, isBluetooth)
/* The short name serves all three TlsInterface.connect overloads; the device's class tells them apart. */
FORWARD(jint, CallStaticIntMethod, -1, TlsInterface, connect,
	"Lcom/ValneVel/STU/TlsDevice;Lcom/ValneVel/STU/InterfaceTLS$ConnectOption;)I",
	(, jobject device, jobject option), device, option)

FORWARD(jboolean, CallStaticBooleanMethod, JNI_FALSE, NativeInterface, isConnected, ")Z", ())
FORWARD_VOID(NativeInterface, disconnect, ")V", ())
FORWARD(jbyteArray, CallStaticObjectMethod, NULL, NativeInterface, get, "[B)[B", (, jbyteArray buffer), buffer)
FORWARD_VOID(NativeInterface, set, "[B)V", (, jbyteArray buffer), buffer)
FORWARD(jboolean, CallStaticBooleanMethod, JNI_FALSE, NativeInterface, supportsWrite, ")Z", ())
FORWARD_VOID(NativeInterface, write, "[B)V", (, jbyteArray buffer), buffer)
FORWARD(jobject, CallStaticObjectMethod, NULL, NativeInterface, interfaceQueue, ")" QUEUE, ())
FORWARD_VOID(NativeInterface, queueNotifyAll, ")V", ())
FORWARD(jintArray, CallStaticObjectMethod, NULL, NativeInterface, getReportCountLengths, ")[I", ())
FORWARD(jshort, CallStaticShortMethod, 0, NativeInterface, getProductId, ")S", ())

FORWARD(jobject, CallStaticObjectMethod, NULL, NativeInterfaceTLS, send,
	"[BLcom/ValneVel/STU/InterfaceTLS$InterfaceQueueSelector;)" QUEUE,
	(, jbyteArray data, jobject selector), data, selector)
FORWARD(jbyteArray, CallStaticObjectMethod, NULL, NativeInterfaceTLS, getOOB, "[B)[B", (, jbyteArray buffer), buffer)
FORWARD_VOID(NativeInterfaceTLS, setOOB, "[B)V", (, jbyteArray buffer), buffer)
