/*
 * Part of the stand-in for the native Dpdl runtime library (see dpdlnative.c). Debian ships libtcc
 * only as a static archive built without -fPIC, whose code refers to glibc's stdout, stderr and
 * environ directly; such references cannot be linked into a shared library. Linked with
 * -Wl,--exclude-libs,ALL, they bind to these hidden copies instead, which take the values of
 * glibc's own when the library is loaded.
 */
#define _GNU_SOURCE
#include <dlfcn.h>

typedef struct _IO_FILE FILE;

__attribute__((visibility("hidden"))) FILE *stdout, *stderr;
__attribute__((visibility("hidden"))) char **environ;

__attribute__((constructor)) static void dpdl_tcc_stdio(void)
{
    stdout = *(FILE **) dlsym(RTLD_DEFAULT, "stdout");
    stderr = *(FILE **) dlsym(RTLD_DEFAULT, "stderr");
    environ = *(char ***) dlsym(RTLD_DEFAULT, "environ");
}
