/*
 * Stand-in for the native Dpdl runtime library (DpdlSettings.DPDL_NATIVE_LIB, "dpdlnative") behind
 * dpdl.dpdlDpdlEngine.extensions.embeddedc.DpdlEmbeddedInterface. The product's library is not part
 * of the project; this one hands the code of an embedded C block to Debian's libtcc (packages
 * libtcc-dev and tcc), which compiles it in memory and runs its main with the arguments as argv
 * (argv[0] is "dpdl").
 *   DPDLEXT_execCode    returns what main returns, -1 when the code does not compile;
 *   DPDLEXT_execCodeBuf returns what the code printed on stdout (path and execMode are not used).
 */
#include <jni.h>
#include <libtcc.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char **make_argv(JNIEnv *env, jobjectArray args, int *argc)
{
    int n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 2, sizeof(char *));
    argv[0] = strdup("dpdl");
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
        argv[i + 1] = strdup(c);
        if (s != NULL)
            (*env)->ReleaseStringUTFChars(env, s, c);
    }
    *argc = n + 1;
    return argv;
}

static int run_code(JNIEnv *env, jstring code, jobjectArray args)
{
    int argc, result = -1;
    char **argv = make_argv(env, args, &argc);
    const char *src = (*env)->GetStringUTFChars(env, code, NULL);
    TCCState *s = tcc_new();
    tcc_set_output_type(s, TCC_OUTPUT_MEMORY);
    if (tcc_compile_string(s, src) == 0)
        result = tcc_run(s, argc, argv);
    fflush(stdout);
    tcc_delete(s);
    (*env)->ReleaseStringUTFChars(env, code, src);
    for (int i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
    return result;
}

JNIEXPORT jint JNICALL Java_dpdl_dpdlDpdlEngine_extensions_embeddedc_DpdlEmbeddedInterface_DPDLEXT_1execCode
  (JNIEnv *env, jobject self, jstring code, jobjectArray args, jint execMode)
{
    return run_code(env, code, args);
}

JNIEXPORT jbyteArray JNICALL Java_dpdl_dpdlDpdlEngine_extensions_embeddedc_DpdlEmbeddedInterface_DPDLEXT_1execCodeBuf
  (JNIEnv *env, jobject self, jstring code, jobjectArray args, jstring path, jint execMode)
{
    /* stdout goes to a temporary file while the code runs */
    FILE *tmp = tmpfile();
    fflush(stdout);
    int saved = dup(1);
    dup2(fileno(tmp), 1);
    run_code(env, code, args);
    dup2(saved, 1);
    close(saved);
    long size = lseek(fileno(tmp), 0, SEEK_END);
    char *buf = malloc(size > 0 ? size : 1);
    lseek(fileno(tmp), 0, SEEK_SET);
    long got = size > 0 ? read(fileno(tmp), buf, size) : 0;
    fclose(tmp);
    jbyteArray out = (*env)->NewByteArray(env, got > 0 ? got : 0);
    if (got > 0)
        (*env)->SetByteArrayRegion(env, out, 0, got, (jbyte *) buf);
    free(buf);
    return out;
}
