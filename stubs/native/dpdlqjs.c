/*
 * Stand-in for the native JavaScript library (DpdlSettings.DPDL_JS_LIB, "dpdlqjs") behind
 * dpdl.dpdlDpdlEngine.extensions.qjs.DpdlEmbeddedInterfaceJs. The product's library (a QuickJS
 * build) is not part of the project and Debian has no QuickJS; this one hands the code of an
 * embedded block to Debian's Duktape (package duktape-dev). As in QuickJS's qjs, the global
 * scriptArgs holds "dpdl" followed by the arguments, and print(..) writes a line to stdout.
 *   DPDLEXT_execCode    returns the code's completion value as an int, -1 when it throws;
 *   DPDLEXT_execCodeBuf returns what the code printed (out and flags are not used).
 */
#include <jni.h>
#include <duktape.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* output of print(..): stdout, or this buffer for the Buf form */
static char *capture = NULL;
static size_t capture_len = 0;

static duk_ret_t js_print(duk_context *ctx)
{
    duk_push_string(ctx, " ");
    duk_insert(ctx, 0);
    duk_join(ctx, duk_get_top(ctx) - 1);
    const char *line = duk_safe_to_string(ctx, -1);
    if (capture != NULL) {
        size_t n = strlen(line);
        capture = realloc(capture, capture_len + n + 2);
        memcpy(capture + capture_len, line, n);
        capture_len += n;
        capture[capture_len++] = '\n';
    } else {
        printf("%s\n", line);
        fflush(stdout);
    }
    return 0;
}

static int run_code(JNIEnv *env, jstring code, jobjectArray args)
{
    int n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    duk_context *ctx = duk_create_heap_default();
    duk_push_c_function(ctx, js_print, DUK_VARARGS);
    duk_put_global_string(ctx, "print");
    duk_push_array(ctx);
    duk_push_string(ctx, "dpdl");
    duk_put_prop_index(ctx, -2, 0);
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
        duk_push_string(ctx, c);
        duk_put_prop_index(ctx, -2, i + 1);
        if (s != NULL)
            (*env)->ReleaseStringUTFChars(env, s, c);
    }
    duk_put_global_string(ctx, "scriptArgs");
    const char *src = (*env)->GetStringUTFChars(env, code, NULL);
    int result;
    if (duk_peval_string(ctx, src) != 0) {
        fprintf(stderr, "%s\n", duk_safe_to_string(ctx, -1));
        result = -1;
    } else {
        result = duk_to_int(ctx, -1);
    }
    (*env)->ReleaseStringUTFChars(env, code, src);
    duk_destroy_heap(ctx);
    return result;
}

JNIEXPORT jint JNICALL Java_dpdl_dpdlDpdlEngine_extensions_qjs_DpdlEmbeddedInterfaceJs_DPDLEXT_1execCode
  (JNIEnv *env, jobject self, jstring code, jobjectArray args, jint flags)
{
    return run_code(env, code, args);
}

JNIEXPORT jbyteArray JNICALL Java_dpdl_dpdlDpdlEngine_extensions_qjs_DpdlEmbeddedInterfaceJs_DPDLEXT_1execCodeBuf
  (JNIEnv *env, jobject self, jstring code, jobjectArray args, jstring out, jint flags)
{
    capture = malloc(1);
    capture_len = 0;
    run_code(env, code, args);
    jbyteArray bytes = (*env)->NewByteArray(env, capture_len);
    (*env)->SetByteArrayRegion(env, bytes, 0, capture_len, (jbyte *) capture);
    free(capture);
    capture = NULL;
    return bytes;
}
