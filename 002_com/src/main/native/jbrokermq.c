/*
 * jbrokermq: an example of the native side of com.syrorio.jms.api.jni. A C
 * program that takes messages through NativeJMQMessageBean or
 * NativeMessageListener, and connection errors through
 * NativeExceptionListener, supplies their native methods in this library.
 * This one prints what it is handed on standard output: the text of a text
 * message (any other message as its toString), and the exception's message.
 */
#include <jni.h>
#include <stdio.h>

/* Prints "what: " and the string that the no-argument method of obj returns. */
static void print(JNIEnv *env, const char *what, jobject obj, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    jstring s;
    const char *chars;

    if (mid == NULL)
        return;
    s = (jstring)(*env)->CallObjectMethod(env, obj, mid);
    if ((*env)->ExceptionCheck(env))
        return;
    chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    printf("%s: %s\n", what, chars == NULL ? "null" : chars);
    fflush(stdout);
    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void onMessage(JNIEnv *env, jobject message)
{
    jclass text = (*env)->FindClass(env, "javax/jms/TextMessage");

    if (text == NULL)
        return;
    print(env, "onMessage", message,
          (*env)->IsInstanceOf(env, message, text) ? "getText" : "toString");
}

JNIEXPORT void JNICALL
Java_com_syrorio_jms_api_jni_NativeJMQMessageBean_onMessage(JNIEnv *env, jobject self, jobject message)
{
    onMessage(env, message);
}

JNIEXPORT void JNICALL
Java_com_syrorio_jms_api_jni_NativeMessageListener_onMessage(JNIEnv *env, jobject self, jobject message)
{
    onMessage(env, message);
}

JNIEXPORT void JNICALL
Java_com_syrorio_jms_api_jni_NativeExceptionListener_onException(JNIEnv *env, jobject self, jobject exception)
{
    print(env, "onException", exception, "getMessage");
}
