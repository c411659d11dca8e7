/*
 * Stand-in for libgnfocrwrapper, the native OCR library that OcrLibWrapper loads. The real one
 * detects the meter and its digits with trained models that are not part of this code; this one
 * recognises no digits. It lets the capture screen run: every frame counts as seen and processed
 * and is kept as the best image, the reading ends once the minimum frames with reading have been
 * processed, and fails when the boredom threshold of seen frames is reached first. It answers
 * through OcrLibWrapper's delegate, as the real library does.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define STATUS_READING 0
#define STATUS_ENDED 1
#define ERROR_BOREDOM 1

typedef struct {
    int minFramesWithReading;
    int boredomThreshold;
    int seen;
    int processed;
    jbyteArray bestImageInBase64;
} Reading;

static jfieldID handlerField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeOcrObjectHandler", "J");
}

static Reading *reading(JNIEnv *env, jobject self) {
    return (Reading *) (intptr_t) (*env)->GetLongField(env, self, handlerField(env, self));
}

/* Calls a method of OcrLibWrapper's delegate; returns false when it threw. */
static jboolean tellDelegate(JNIEnv *env, jobject self, const char *name, const char *signature, ...) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "delegate",
                                        "Lcom/jalrilin/gnfocr/OcrLibWrapperDelegate;");
    jobject delegate = (*env)->GetObjectField(env, self, field);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, delegate), name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, delegate, method, args);
    va_end(args);
    return !(*env)->ExceptionCheck(env);
}

static jobject newResult(JNIEnv *env, Reading *r, int status) {
    jclass rectangleClass = (*env)->FindClass(env, "com/jalrilin/gnfocr/models/Rectangle");
    jobject boundingBox = (*env)->NewObject(env, rectangleClass,
                                            (*env)->GetMethodID(env, rectangleClass, "<init>", "(IIII)V"), 0, 0, 0, 0);
    jclass resultClass = (*env)->FindClass(env, "com/jalrilin/gnfocr/models/Result");
    jmethodID constructor = (*env)->GetMethodID(env, resultClass, "<init>",
                                                "(IIDDD[DII[B[BLcom/jalrilin/gnfocr/models/Rectangle;Ljava/lang/String;I)V");
    return (*env)->NewObject(env, resultClass, constructor, r->seen, r->processed, 0.0, 0.0, 0.0,
                             (*env)->NewDoubleArray(env, 0), 0, 0, NULL, r->bestImageInBase64, boundingBox,
                             (*env)->NewStringUTF(env, ""), status);
}

JNIEXPORT void JNICALL Java_com_jalrilin_gnfocr_OcrLibWrapper_init(
        JNIEnv *env, jobject self, jstring cascadeMeter, jstring cascadeDigits, jstring model,
        jstring commaSeparatorModelPath, jfloat minAverageConfidence, jfloat minFramesWithReading,
        jfloat ratioVoting, jfloat votingThreshold, jfloat boredomThreshold, jboolean gnEnabled) {
    Reading *r = calloc(1, sizeof(Reading));
    r->minFramesWithReading = (int) minFramesWithReading;
    r->boredomThreshold = (int) boredomThreshold;
    (*env)->SetLongField(env, self, handlerField(env, self), (jlong) (intptr_t) r);
}

JNIEXPORT void JNICALL Java_com_jalrilin_gnfocr_OcrLibWrapper_processFrame(
        JNIEnv *env, jobject self, jstring frame, jboolean isGN) {
    Reading *r = reading(env, self);
    r->seen++;
    r->processed++;

    jsize length = (*env)->GetStringUTFLength(env, frame);
    const char *text = (*env)->GetStringUTFChars(env, frame, NULL);
    jbyteArray image = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, image, 0, length, (const jbyte *) text);
    (*env)->ReleaseStringUTFChars(env, frame, text);
    if (r->bestImageInBase64 != NULL) {
        (*env)->DeleteGlobalRef(env, r->bestImageInBase64);
    }
    r->bestImageInBase64 = (*env)->NewGlobalRef(env, image);

    int ended = r->processed >= r->minFramesWithReading;
    jobject result = newResult(env, r, ended ? STATUS_ENDED : STATUS_READING);
    if (!tellDelegate(env, self, "onOcrLibFrameProcessed", "(Lcom/jalrilin/gnfocr/models/Result;)V", result)) {
        return;
    }

    if (ended) {
        tellDelegate(env, self, "onOcrLibReadingEnded", "(Lcom/jalrilin/gnfocr/models/Result;)V", result);
    } else if (r->seen >= r->boredomThreshold) {
        jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
        jobject info = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
        (*env)->CallObjectMethod(env, info,
                                 (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                                 (*env)->NewStringUTF(env, "reason"),
                                 (*env)->NewStringUTF(env, "boredom threshold reached before a reading"));
        tellDelegate(env, self, "onOcrLibReadingError", "(ILjava/util/Map;)V", ERROR_BOREDOM, info);
    }
}

JNIEXPORT void JNICALL Java_com_jalrilin_gnfocr_OcrLibWrapper_dispose(JNIEnv *env, jobject self) {
    Reading *r = reading(env, self);
    if (r == NULL) {
        return;
    }
    if (r->bestImageInBase64 != NULL) {
        (*env)->DeleteGlobalRef(env, r->bestImageInBase64);
    }
    free(r);
    (*env)->SetLongField(env, self, handlerField(env, self), 0);
}
