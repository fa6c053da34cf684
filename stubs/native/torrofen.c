/*
 * Stand-in for the native core library (libtorrofen.so / libaxmobility.so): a thin JNI shim that
 * hands every native of com.cydalor.torrofen.jni.JNI and com.cydalor.torrofen.android.jni.JNI to
 * the static method of the same name in the Java stand-in, standin.core.Natives (stubs/java).
 *
 * FindClass runs on each call, so it uses the class loader of the calling JNI class (which matters
 * under Robolectric). A Java exception raised on the way is left pending for the caller.
 */
#include <jni.h>

#define NATIVES "standin/core/Natives"

/* The static method `name` of standin.core.Natives, or NULL with an exception pending */
static jmethodID natives(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, NATIVES);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* ---------- com.cydalor.torrofen.jni.JNI ---------- */

/*
 * The shim itself calls settings.toJson() and settings.getEvents() (package-private; JNI ignores
 * access) and hands the JSON text and the AxEvents object to Java.
 */
JNIEXPORT jlong JNICALL
Java_com_cydalor_torrofen_jni_JNI_core_1start(JNIEnv *env, jclass clazz, jobject settings)
{
    jstring json = NULL;
    jobject events = NULL;
    jclass cls;
    jmethodID m;

    if (settings != NULL) {
        jclass axSettings = (*env)->FindClass(env, "com/cydalor/torrofen/AxSettings");
        jmethodID toJson, getEvents;
        if (axSettings == NULL) {
            return -1;
        }
        toJson = (*env)->GetMethodID(env, axSettings, "toJson", "()Ljava/lang/String;");
        if (toJson == NULL) {
            return -1;
        }
        getEvents = (*env)->GetMethodID(env, axSettings, "getEvents", "()Lcom/cydalor/torrofen/AxEvents;");
        if (getEvents == NULL) {
            return -1;
        }
        json = (jstring) (*env)->CallObjectMethod(env, settings, toJson);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        events = (*env)->CallObjectMethod(env, settings, getEvents);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
    }
    m = natives(env, &cls, "core_start", "(Ljava/lang/String;Lcom/cydalor/torrofen/AxEvents;)J");
    if (m == NULL) {
        return -1;
    }
    return (*env)->CallStaticLongMethod(env, cls, m, json, events);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_core_1finish(JNIEnv *env, jclass clazz, jlong instance)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "core_finish", "(J)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, instance);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_core_1execute(JNIEnv *env, jclass clazz, jboolean waitNext)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "core_execute", "(Z)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, waitNext);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1set(JNIEnv *env, jclass clazz, jstring path, jobject value)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_set", "(Ljava/lang/String;Ljava/lang/Object;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, path, value);
}

JNIEXPORT jobject JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1get_1pending(JNIEnv *env, jclass clazz, jstring path)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_get_pending", "(Ljava/lang/String;)Ljava/lang/Object;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, path);
}

JNIEXPORT jobject JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1get(JNIEnv *env, jclass clazz, jstring path)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_get", "(Ljava/lang/String;)Ljava/lang/Object;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, path);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_schedule_1event(JNIEnv *env, jclass clazz, jobject event)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "schedule_event", "(Lcom/cydalor/torrofen/type/TR69Event;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, event);
}

JNIEXPORT jstring JNICALL
Java_com_cydalor_torrofen_jni_JNI_version(JNIEnv *env, jclass clazz)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "version", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_env_1set(JNIEnv *env, jclass clazz, jstring key, jobject value)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "env_set", "(Ljava/lang/String;Ljava/lang/Object;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, key, value);
}

JNIEXPORT jobject JNICALL
Java_com_cydalor_torrofen_jni_JNI_env_1get(JNIEnv *env, jclass clazz, jstring key)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "env_get", "(Ljava/lang/String;)Ljava/lang/Object;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, key);
}

JNIEXPORT void JNICALL
Java_com_cydalor_torrofen_jni_JNI_log_1print(JNIEnv *env, jclass clazz, jstring level, jstring message)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "log_print", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, level, message);
    }
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_get_1last_1error(JNIEnv *env, jclass clazz)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "get_last_error", "()I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_cancel_1current_1event(JNIEnv *env, jclass clazz, jboolean propagate)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "cancel_current_event", "(Z)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, propagate);
}

JNIEXPORT jstring JNICALL
Java_com_cydalor_torrofen_jni_JNI_strerror(JNIEnv *env, jclass clazz, jint err)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "strerror", "(I)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, err);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1register_1read_1hook(JNIEnv *env, jclass clazz, jobject readHook)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_register_read_hook", "(Lcom/cydalor/torrofen/datamodel/ReadHook;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, readHook);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1register_1write_1hook(JNIEnv *env, jclass clazz, jobject writeHook)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_register_write_hook", "(Lcom/cydalor/torrofen/datamodel/WriteHook;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, writeHook);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1add_1template(JNIEnv *env, jclass clazz, jobject objectTemplate)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_add_template", "(Lcom/cydalor/torrofen/datamodel/ObjectTemplate;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, objectTemplate);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1instance_1set(JNIEnv *env, jclass clazz, jlong instance,
                                                     jstring parameter, jobject value)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_instance_set", "(JLjava/lang/String;Ljava/lang/Object;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, instance, parameter, value);
}

JNIEXPORT jlong JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1get_1next_1object_1instance(JNIEnv *env, jclass clazz, jlong instance)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_get_next_object_instance", "(J)J");
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, cls, m, instance);
}

JNIEXPORT jlong JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1get_1object_1instance(JNIEnv *env, jclass clazz, jstring path)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_get_object_instance", "(Ljava/lang/String;)J");
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, cls, m, path);
}

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1instance_1delete_1next(JNIEnv *env, jclass clazz, jlong instance)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_instance_delete_next", "(J)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, instance);
}

JNIEXPORT jstring JNICALL
Java_com_cydalor_torrofen_jni_JNI_dm_1instance_1object_1path(JNIEnv *env, jclass clazz, jlong instance)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "dm_instance_object_path", "(J)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, instance);
}

/* ---------- com.cydalor.torrofen.android.jni.JNI ---------- */

JNIEXPORT jint JNICALL
Java_com_cydalor_torrofen_android_jni_JNI_set_1context(JNIEnv *env, jclass clazz, jobject context)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "set_context", "(Ljava/lang/Object;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, context);
}

JNIEXPORT jobject JNICALL
Java_com_cydalor_torrofen_android_jni_JNI_get_1context(JNIEnv *env, jclass clazz)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "get_context", "()Ljava/lang/Object;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT void JNICALL
Java_com_cydalor_torrofen_android_jni_JNI_log_1session(JNIEnv *env, jclass clazz, jstring level,
                                                        jstring tag, jstring message)
{
    jclass cls;
    jmethodID m = natives(env, &cls, "log_session", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, level, tag, message);
    }
}
