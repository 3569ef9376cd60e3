/*
 * mporb12: the ORB's native library. It answers the native methods of
 * orb.LibJBroker, GIOP.obv (field access by field id, allocation of an object
 * the serialization way, the readObject/writeObject calls) and
 * transport.doors.Door.
 *
 * Solaris doors do not exist on this system: the Door functions are a plain
 * stand-in that raise DoorException, and isValid answers false.
 */
#include <jni.h>
#include <stdint.h>
#include <unistd.h>

#define MAJOR_VERSION 5
#define MINOR_VERSION 1

#define OBV(name) Java_com_syrorio_jbroker_GIOP_obv_##name
#define DOOR(name) Java_com_syrorio_jbroker_transport_doors_Door_##name

/* orb.LibJBroker */

JNIEXPORT jint JNICALL
Java_com_syrorio_jbroker_orb_LibJBroker_getMajorVersion(JNIEnv *env, jclass cls)
{
    return MAJOR_VERSION;
}

JNIEXPORT jint JNICALL
Java_com_syrorio_jbroker_orb_LibJBroker_getMinorVersion(JNIEnv *env, jclass cls)
{
    return MINOR_VERSION;
}

JNIEXPORT jint JNICALL
Java_com_syrorio_jbroker_orb_LibJBroker_getNumberOfCPUs(JNIEnv *env, jclass cls)
{
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return (n < 1) ? 1 : (jint) n;
}

/* GIOP.obv.FieldDescriptor: the field id is the JNI field id */

JNIEXPORT jlong JNICALL
OBV(FieldDescriptor_getFieldId)(JNIEnv *env, jclass cls, jclass clazz, jstring name, jstring type)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    jfieldID id = (*env)->GetFieldID(env, clazz, n, t);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, type, t);
    return (jlong) (intptr_t) id;
}

/* GIOP.obv.ObjectOutputStream: field getters */

#define GETTER(Type, jtype) \
JNIEXPORT jtype JNICALL \
OBV(ObjectOutputStream_get##Type)(JNIEnv *env, jclass cls, jobject obj, jlong id) \
{ \
    return (*env)->Get##Type##Field(env, obj, (jfieldID) (intptr_t) id); \
}

GETTER(Boolean, jboolean)
GETTER(Byte, jbyte)
GETTER(Char, jchar)
GETTER(Short, jshort)
GETTER(Int, jint)
GETTER(Float, jfloat)
GETTER(Long, jlong)
GETTER(Double, jdouble)
GETTER(Object, jobject)

/* GIOP.obv.ObjectInputStream: field setters */

#define SETTER(Type, jtype) \
JNIEXPORT void JNICALL \
OBV(ObjectInputStream_set##Type)(JNIEnv *env, jclass cls, jobject obj, jlong id, jtype val) \
{ \
    (*env)->Set##Type##Field(env, obj, (jfieldID) (intptr_t) id, val); \
}

SETTER(Boolean, jboolean)
SETTER(Byte, jbyte)
SETTER(Char, jchar)
SETTER(Short, jshort)
SETTER(Int, jint)
SETTER(Float, jfloat)
SETTER(Long, jlong)
SETTER(Double, jdouble)
SETTER(Object, jobject)

/*
 * An instance of targetClass whose only constructor run is the no-argument
 * constructor of allocClass, its first non-serializable superclass.
 */
JNIEXPORT jobject JNICALL
OBV(ObjectInputStream_allocateNewObject)(JNIEnv *env, jclass cls, jclass streamClass,
                                        jclass targetClass, jclass allocClass, jboolean post13)
{
    jmethodID ctor = (*env)->GetMethodID(env, allocClass, "<init>", "()V");
    jobject obj;
    if (ctor == NULL)
        return NULL;
    obj = (*env)->AllocObject(env, targetClass);
    if (obj == NULL)
        return NULL;
    (*env)->CallNonvirtualVoidMethod(env, obj, allocClass, ctor);
    return (*env)->ExceptionCheck(env) ? NULL : obj;
}

/* Throws the given Throwable, checked or not, to the Java caller. */
static void rethrow(JNIEnv *env, jthrowable t)
{
    (*env)->Throw(env, t);
}

JNIEXPORT void JNICALL
OBV(ObjectInputStream_throwException)(JNIEnv *env, jclass cls, jthrowable t)
{
    rethrow(env, t);
}

JNIEXPORT void JNICALL
OBV(ObjectOutputStream_throwException)(JNIEnv *env, jclass cls, jthrowable t)
{
    rethrow(env, t);
}

/* GIOP.obv.ClassDescriptor */

JNIEXPORT jboolean JNICALL
OBV(ClassDescriptor_hasStaticInitializer)(JNIEnv *env, jclass cls, jclass cl)
{
    jmethodID clinit = (*env)->GetStaticMethodID(env, cl, "<clinit>", "()V");
    if (clinit == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* The value of the class's static serialVersionUID field, or 0 if it has none. */
JNIEXPORT jlong JNICALL
OBV(ClassDescriptor_getSerialVersionUID)(JNIEnv *env, jclass cls, jclass cl)
{
    jfieldID id = (*env)->GetStaticFieldID(env, cl, "serialVersionUID", "J");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetStaticLongField(env, cl, id);
}

/*
 * GIOP.obv.ReadWriteObject: runs the private writeObject/readObject of cls on
 * obj. An exception it throws arrives as InvocationTargetException.
 */
static void callPrivate(JNIEnv *env, jobject obj, jclass cls, jobject stream,
                        const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jthrowable t;
    jclass ite;
    jmethodID ctor;
    if (m == NULL)
        return;
    (*env)->CallNonvirtualVoidMethod(env, obj, cls, m, stream);
    t = (*env)->ExceptionOccurred(env);
    if (t == NULL)
        return;
    (*env)->ExceptionClear(env);
    ite = (*env)->FindClass(env, "java/lang/reflect/InvocationTargetException");
    if (ite == NULL)
        return;
    ctor = (*env)->GetMethodID(env, ite, "<init>", "(Ljava/lang/Throwable;)V");
    if (ctor == NULL)
        return;
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, ite, ctor, t));
}

JNIEXPORT void JNICALL
OBV(ReadWriteObject_writeObject)(JNIEnv *env, jclass c, jobject obj, jclass cls, jobject oos)
{
    callPrivate(env, obj, cls, oos, "writeObject", "(Ljava/io/ObjectOutputStream;)V");
}

JNIEXPORT void JNICALL
OBV(ReadWriteObject_readObject)(JNIEnv *env, jclass c, jobject obj, jclass cls, jobject ois)
{
    callPrivate(env, obj, cls, ois, "readObject", "(Ljava/io/ObjectInputStream;)V");
}

/*
 * GIOP.obv.CDRValueHandler: the class named name, loaded through the class
 * loader of type.
 */
JNIEXPORT jclass JNICALL
OBV(CDRValueHandler_loadClass)(JNIEnv *env, jclass c, jclass clazz, jobject ois,
                               jclass type, jstring name)
{
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getLoader = (*env)->GetMethodID(env, classClass, "getClassLoader",
                                              "()Ljava/lang/ClassLoader;");
    jmethodID forName = (*env)->GetStaticMethodID(env, classClass, "forName",
        "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
    jobject loader = (*env)->CallObjectMethod(env, type, getLoader);
    return (jclass) (*env)->CallStaticObjectMethod(env, classClass, forName, name,
                                                   JNI_FALSE, loader);
}

/* transport.doors.Door: stand-in, there are no doors on this system */

static void noDoors(JNIEnv *env)
{
    jclass ex = (*env)->FindClass(env, "com/syrorio/jbroker/transport/doors/DoorException");
    if (ex != NULL)
        (*env)->ThrowNew(env, ex, "doors are not supported on this system");
}

JNIEXPORT void JNICALL
DOOR(revoke)(JNIEnv *env, jobject door)
{
    noDoors(env);
}

JNIEXPORT jint JNICALL
DOOR(doorCreate)(JNIEnv *env, jclass cls, jobject server, jint threads, jint attributes)
{
    noDoors(env);
    return -1;
}

JNIEXPORT jint JNICALL
DOOR(openDoor)(JNIEnv *env, jclass cls, jstring name)
{
    noDoors(env);
    return -1;
}

JNIEXPORT jbyteArray JNICALL
DOOR(doorCall)(JNIEnv *env, jclass cls, jint did, jbyteArray data, jint dataSize, jint size)
{
    noDoors(env);
    return NULL;
}

JNIEXPORT void JNICALL
DOOR(publishDoor)(JNIEnv *env, jobject door, jstring name)
{
    noDoors(env);
}

JNIEXPORT jboolean JNICALL
DOOR(isValid)(JNIEnv *env, jclass cls, jstring name)
{
    return JNI_FALSE;
}
