/*
 * Stand-in for the native CAD engine (libdorletec_android). The real engine is a CAD system and is
 * not part of this repository. This library only implements DorleTecActivity's native callbacks:
 * each appends one line, its name and its arguments separated by spaces, to the file named by the
 * environment variable DORLETEC_MOTOR, or to standard output when it is unset. A newline inside a
 * string is written as \n, a null string as null, and a string array as [a, b].
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *abrir(void)
{
	const char *ruta = getenv("DORLETEC_MOTOR");
	FILE *f = ruta && *ruta ? fopen(ruta, "a") : NULL;
	return f ? f : stdout;
}

static void cerrar(FILE *f)
{
	fputc('\n', f);
	if (f != stdout)
		fclose(f);
	else
		fflush(f);
}

static void texto(JNIEnv *env, FILE *f, jstring s)
{
	if (s == NULL) {
		fputs("null", f);
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	for (const char *p = c; *p; p++) {
		if (*p == '\n')
			fputs("\\n", f);
		else
			fputc(*p, f);
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void uno(JNIEnv *env, const char *nombre, jstring s)
{
	FILE *f = abrir();
	fprintf(f, "%s ", nombre);
	texto(env, f, s);
	cerrar(f);
}

#define CON_TEXTO(nombre) \
	JNIEXPORT void JNICALL Java_com_dorletec_cad_DorleTecActivity_##nombre(JNIEnv *env, jclass c, jstring s) \
	{ \
		uno(env, #nombre, s); \
	}

CON_TEXTO(alTerminarCuenta)
CON_TEXTO(alTerminarHuella)
CON_TEXTO(alTerminarMedicion)
CON_TEXTO(alTerminarFoto)
CON_TEXTO(alEscribirElTeclado)
CON_TEXTO(alLlegarIntencion)

JNIEXPORT void JNICALL Java_com_dorletec_cad_DorleTecActivity_alCambiarMargenes(JNIEnv *env, jclass c,
		jint arriba, jint abajo, jint izquierda, jint derecha, jint teclado, jint barraTitulo)
{
	FILE *f = abrir();
	fprintf(f, "alCambiarMargenes %d %d %d %d %d %d", arriba, abajo, izquierda, derecha, teclado, barraTitulo);
	cerrar(f);
}

JNIEXPORT void JNICALL Java_com_dorletec_cad_DorleTecActivity_alLlegarResultados(JNIEnv *env, jclass c,
		jint codigo, jobjectArray uris)
{
	FILE *f = abrir();
	fprintf(f, "alLlegarResultados %d [", codigo);
	jsize n = uris == NULL ? 0 : (*env)->GetArrayLength(env, uris);
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, uris, i);
		if (i > 0)
			fputs(", ", f);
		texto(env, f, s);
		if (s != NULL)
			(*env)->DeleteLocalRef(env, s);
	}
	fputc(']', f);
	cerrar(f);
}
