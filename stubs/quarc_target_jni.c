/*
 * Stand-in for the target's native library quarc_target_jni: it makes this machine the target, a
 * model a process of it. The README tells what it does and leaves out.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <sys/wait.h>
#include <unistd.h>

#define N 64
#define F(type, name) JNIEXPORT type JNICALL Java_com_torsavik_quarc_target_QUARCTarget_do_1##name
#define ARGS JNIEnv *env, jobject self, jlong target
#define J(function, ...) (*env)->function(env, __VA_ARGS__)

/* A downloaded model and its file, a boot entry and its args, or a scheme and its URI. */
struct entry { char *name, *value; };
static struct entry downloaded[N], boot[N], uris[N];
static int downloaded_count, boot_count, uri_count;
static struct run { char *name; pid_t pid; int in, out; } runs[N];
/* Output ids are never reused, so a reader left with a closed one can't take another's events. */
struct event { struct event *next; int kind, code; char text[]; };
static struct output { jlong id; char *model; struct event *head, **tail; } outputs[N];
static jlong last_output_id;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
enum { DOWNLOADED, LOADING, LOADED, OUTPUT, TERMINATED };
extern char **environ;
static const char *methods[] = {"modelDownloaded", "modelLoading", "modelLoaded", "consoleOutput", "modelTerminated"};

static void lock(void) { pthread_mutex_lock(&mutex); }
static void unlock(void) { pthread_mutex_unlock(&mutex); }

static char *copy(JNIEnv *env, jstring s) {
	const char *chars = s ? J(GetStringUTFChars, s, NULL) : "";
	char *result = strdup(chars);
	if (s)
		J(ReleaseStringUTFChars, s, chars);
	return result;
}

static void fail(JNIEnv *env, const char *error, const char *name) {
	char message[4200];
	if (!error)
		return;
	snprintf(message, sizeof message, "%s: %s", name, error);
	J(ThrowNew, J(FindClass, "java/io/IOException"), message);
}

/* Runs an operation on two strings with the mutex held, then throws the error it returns. */
static void locked(JNIEnv *env, jstring name, jstring value, const char *(*operation)(char *, char *)) {
	char *n = copy(env, name), *v = copy(env, value);
	lock();
	const char *error = operation(n, v);
	unlock();
	fail(env, error, n);
	free(n), free(v);
}

static int find(struct entry *table, int count, const char *name) {
	while (--count >= 0 && strcmp(table[count].name, name));
	return count;
}

static const char *put(struct entry *table, int *count, const char *name, const char *value) {
	int i = find(table, *count, name);
	if (i < 0 && *count == N)
		return "the table is full";
	if (i < 0)
		i = (*count)++;
	else
		free(table[i].name), free(table[i].value);
	table[i] = (struct entry){strdup(name), strdup(value)};
	return NULL;
}

static const char *drop(struct entry *table, int *count, const char *name, const char *missing) {
	int i = find(table, *count, name);
	if (i < 0)
		return missing;
	free(table[i].name), free(table[i].value);
	memmove(table + i, table + i + 1, (--*count - i) * sizeof *table);
	return NULL;
}

/* An ArrayList of the names in a table of entries or runs, in its order; NULL marks a free run. */
static jobject names(JNIEnv *env, char **name, int count, size_t stride) {
	jclass list_class = J(FindClass, "java/util/ArrayList");
	jobject list = J(NewObject, list_class, J(GetMethodID, list_class, "<init>", "()V"));
	jstring copies[N];
	int copied = 0;
	// Copies, so that Java is called with the mutex released.
	lock();
	for (; count--; name = (char **)((char *)name + stride))
		if (*name)
			copies[copied++] = J(NewStringUTF, *name);
	unlock();
	for (int i = 0; i < copied; i++)
		J(CallBooleanMethod, list, J(GetMethodID, list_class, "add", "(Ljava/lang/Object;)Z"), copies[i]);
	return list;
}

/* Queues an event for every open output of the model; called with the mutex held. */
static void emit(const char *model, int kind, const char *text, int code) {
	for (struct output *o = outputs; o < outputs + N; o++) {
		if (!o->id || strcmp(o->model, model))
			continue;
		struct event *e = malloc(sizeof *e + strlen(text) + 1);
		*e = (struct event){NULL, kind, code};
		strcpy(e->text, text);
		*o->tail = e;
		o->tail = &e->next;
	}
	pthread_cond_broadcast(&changed);
}

static struct run *running(const char *model) {
	for (struct run *r = runs; r < runs + N; r++)
		if (r->name && !strcmp(r->name, model))
			return r;
	return NULL;
}

/* Passes a model's console on until the process has closed it, then reaps the process. */
static void *read_console(void *arg) {
	struct run *r = arg;
	char text[4097];
	ssize_t n;
	int status;
	while ((n = read(r->out, text, sizeof text - 1)) > 0) {
		text[n] = 0;
		lock();
		emit(r->name, OUTPUT, text, 0);
		unlock();
	}
	waitpid(r->pid, &status, 0);
	lock();
	close(r->in), close(r->out);
	emit(r->name, TERMINATED, "", WIFSIGNALED(status) ? 128 + WTERMSIG(status) : WEXITSTATUS(status));
	free(r->name);
	r->name = NULL;
	unlock();
	return NULL;
}

/* Starts a downloaded model in a process group of its own, so that a signal reaches all of it. */
static const char *load(char *model, char *args) {
	int d = find(downloaded, downloaded_count, model), in[2], out[2], error;
	struct run *r = runs;
	pthread_t thread;
	posix_spawn_file_actions_t actions;
	posix_spawnattr_t attributes;
	if (d < 0)
		return "is not downloaded";
	if (running(model))
		return "is already loaded";
	while (r < runs + N && r->name)
		r++;
	if (r == runs + N)
		return "too many models are loaded";
	emit(model, LOADING, "", 0);
	// Close-on-exec, so that no other model holds this one's console open.
	if (pipe2(in, O_CLOEXEC) || pipe2(out, O_CLOEXEC))
		return strerror(errno);
	// Not fork: a signal that came before the exec would meet the JVM's handlers in the child.
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, in[0], 0);
	posix_spawn_file_actions_adddup2(&actions, out[1], 1);
	posix_spawn_file_actions_adddup2(&actions, out[1], 2);
	posix_spawnattr_init(&attributes);
	posix_spawnattr_setflags(&attributes, POSIX_SPAWN_SETPGROUP);
	char *argv[] = {"/bin/sh", "-c", "exec \"$0\" $1", downloaded[d].value, args, NULL};
	error = posix_spawn(&r->pid, argv[0], &actions, &attributes, argv, environ);
	posix_spawn_file_actions_destroy(&actions);
	posix_spawnattr_destroy(&attributes);
	close(in[0]), close(out[1]);
	if (error) {
		close(in[1]), close(out[0]);
		return strerror(error);
	}
	*r = (struct run){strdup(model), r->pid, in[1], out[0]};
	emit(model, LOADED, "", 0);
	pthread_create(&thread, NULL, read_console, r);
	pthread_detach(thread);
	return NULL;
}

/* Writes the model's file from source, or from dnload when it is set, in packets of pkt_size. */
static jint store(JNIEnv *env, jlong target, char *model, char *folder, char *file, int source, jobject dnload, jobject context) {
	int packet = *(int *)(intptr_t)target, fd;
	char path[4096], *buffer;
	jbyteArray array = dnload ? J(NewByteArray, packet) : NULL;
	jmethodID get_code = dnload ? J(GetMethodID, J(GetObjectClass, dnload), "getCode", "(Ljava/lang/Object;[B)I") : NULL;
	jint n, total = 0;
	snprintf(path, sizeof path, "%s/%s", folder, file);
	if ((fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0755)) < 0) {
		fail(env, strerror(errno), path);
		return -1;
	}
	buffer = malloc(packet);
	do {
		n = dnload ? J(CallIntMethod, dnload, get_code, context, array) : read(source, buffer, packet);
		if (n < 0 && !dnload)
			fail(env, strerror(errno), file);
		if (n > 0 && dnload && !(*env)->ExceptionCheck(env))
			J(GetByteArrayRegion, array, 0, n, (jbyte *)buffer);
		if (n > 0 && !(*env)->ExceptionCheck(env) && write(fd, buffer, n) != n)
			fail(env, strerror(errno), path);
		if ((*env)->ExceptionCheck(env))
			n = -1;
		total += n > 0 ? n : 0;
	} while (n > 0);
	free(buffer);
	close(fd);
	if (n < 0) {
		unlink(path);
		return n;
	}
	lock();
	const char *error = put(downloaded, &downloaded_count, model, path);
	if (!error)
		emit(model, DOWNLOADED, "", 0);
	unlock();
	fail(env, error, model);
	return total;
}

F(jlong, connect)(JNIEnv *env, jobject self, jstring remote, jint pkt_size, jint pkt_count) {
	char *uri = copy(env, remote), *scheme = strndup(uri, strcspn(uri, ":"));
	int *handle = malloc(sizeof *handle);
	*handle = pkt_size;
	lock();
	put(uris, &uri_count, scheme, uri);
	unlock();
	free(uri), free(scheme);
	return (jlong)(intptr_t)handle;
}

F(void, close)(ARGS) {
	free((void *)(intptr_t)target);
}

F(jint, download_1model)(ARGS, jstring model, jstring args, jstring path, jobject dnload, jobject context) {
	char *name = copy(env, model), *folder = copy(env, path);
	jint count = store(env, target, name, folder, name, -1, dnload, context);
	free(name), free(folder);
	return count;
}

F(void, download_1model_1file)(ARGS, jstring model_file, jstring path) {
	char *file = copy(env, model_file), *folder = copy(env, path), *base = basename(file);
	char *name = strdup(base), *dot = strrchr(name, '.');
	int source = open(file, O_RDONLY | O_CLOEXEC);
	if (dot > name)
		*dot = 0;
	if (source < 0)
		fail(env, strerror(errno), file);
	else
		store(env, target, name, folder, base, source, NULL, NULL), close(source);
	free(file), free(folder), free(name);
}

F(jobject, get_1downloaded_1models)(ARGS) {
	return names(env, &downloaded->name, downloaded_count, sizeof *downloaded);
}

static const char *remove_downloaded(char *model, char *unused) {
	int i = find(downloaded, downloaded_count, model);
	if (i >= 0)
		unlink(downloaded[i].value);
	return drop(downloaded, &downloaded_count, model, "is not downloaded");
}

F(void, remove_1downloaded_1model)(ARGS, jstring model) {
	locked(env, model, NULL, remove_downloaded);
}

F(void, load_1model)(ARGS, jstring model, jstring args) {
	locked(env, model, args, load);
}

F(jobject, get_1loaded_1models)(ARGS, jboolean all) {
	return names(env, &runs->name, N, sizeof *runs);
}

static const char *signal_model(char *model, int sig) {
	struct run *r = running(model);
	if (!r)
		return "is not loaded";
	kill(-r->pid, sig);
	return NULL;
}

static const char *stop(char *model, char *unused) {
	return signal_model(model, SIGTERM);
}

static const char *kill_now(char *model, char *unused) {
	return signal_model(model, SIGKILL);
}

F(void, stop_1model)(ARGS, jstring model) {
	locked(env, model, NULL, stop);
}

F(void, kill_1model)(ARGS, jstring model) {
	locked(env, model, NULL, kill_now);
}

F(jboolean, is_1model_1loaded)(ARGS, jstring model) {
	char *name = copy(env, model);
	lock();
	jboolean loaded = running(name) != NULL;
	unlock();
	free(name);
	return loaded;
}

static const char *switch_to(char *model, char *args) {
	for (struct run *r = runs; r < runs + N; r++)
		if (r->name)
			kill(-r->pid, SIGTERM);
	for (struct run *r = runs; r < runs + N; r++)
		while (r->name)
			pthread_cond_wait(&changed, &mutex);
	return load(model, args);
}

F(void, switch_1to_1model)(ARGS, jstring model, jstring args, jint threads) {
	locked(env, model, args, switch_to);
}

static const char *add_boot(char *model, char *args) {
	return find(downloaded, downloaded_count, model) < 0 ? "is not downloaded" : put(boot, &boot_count, model, args);
}

static const char *remove_boot(char *model, char *unused) {
	return drop(boot, &boot_count, model, "is not loaded at boot");
}

F(void, load_1model_1at_1boot)(ARGS, jstring model, jstring args) {
	locked(env, model, args, add_boot);
}

F(jobject, get_1models_1loaded_1at_1boot)(ARGS, jboolean all) {
	return names(env, &boot->name, boot_count, sizeof *boot);
}

F(void, remove_1model_1loaded_1at_1boot)(ARGS, jstring model) {
	locked(env, model, NULL, remove_boot);
}

F(jstring, get_1target_1type)(ARGS) {
	struct utsname system;
	char type[sizeof system.sysname + sizeof system.machine];
	uname(&system);
	snprintf(type, sizeof type, "%s_%s", system.sysname, system.machine);
	return J(NewStringUTF, type);
}

F(jobject, get_1uris)(ARGS) {
	jclass map_class = J(FindClass, "java/util/HashMap"), uri_class = J(FindClass, "java/net/URI");
	jobject map = J(NewObject, map_class, J(GetMethodID, map_class, "<init>", "()V"));
	jmethodID put_uri = J(GetMethodID, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jmethodID create = J(GetStaticMethodID, uri_class, "create", "(Ljava/lang/String;)Ljava/net/URI;");
	jstring copies[N][2];
	lock();
	int count = uri_count;
	for (int i = 0; i < count; i++)
		copies[i][0] = J(NewStringUTF, uris[i].name), copies[i][1] = J(NewStringUTF, uris[i].value);
	unlock();
	for (int i = 0; i < count; i++)
		J(CallObjectMethod, map, put_uri, copies[i][0], J(CallStaticObjectMethod, uri_class, create, copies[i][1]));
	return map;
}

static const char *add_uri(char *scheme, char *uri) {
	return put(uris, &uri_count, scheme, uri);
}

static const char *remove_uri(char *scheme, char *unused) {
	return drop(uris, &uri_count, scheme, "has no URI");
}

F(void, add_1uri)(ARGS, jstring scheme, jstring uri) {
	locked(env, scheme, uri, add_uri);
}

F(void, remove_1uri)(ARGS, jstring scheme) {
	locked(env, scheme, NULL, remove_uri);
}

static struct output *output_of(jlong id) {
	struct output *o = outputs;
	while (o < outputs + N && o->id != id)
		o++;
	return o < outputs + N ? o : NULL;
}

F(jlong, open_1model_1output)(ARGS, jstring model) {
	char *name = copy(env, model);
	lock();
	struct output *o = output_of(0);
	if (o)
		*o = (struct output){++last_output_id, strdup(name), NULL, &o->head};
	jlong id = o ? o->id : 0;
	unlock();
	fail(env, o ? NULL : "too many model outputs are open", name);
	free(name);
	return id;
}

/* Delivers the queued events without holding the mutex, as a listener may call back in. */
F(void, get_1model_1output)(ARGS, jlong handle, jobject output) {
	jclass output_class = J(GetObjectClass, output);
	jmethodID method[TERMINATED + 1];
	for (int kind = DOWNLOADED; kind <= TERMINATED; kind++)
		method[kind] = J(GetMethodID, output_class, methods[kind], kind == OUTPUT ? "(Ljava/lang/String;Ljava/lang/String;)V" : kind == TERMINATED ? "(Ljava/lang/String;I)V" : "(Ljava/lang/String;)V");
	J(CallVoidMethod, output, J(GetMethodID, output_class, "consoleInitialize", "()V"));
	lock();
	struct output *o = handle ? output_of(handle) : NULL;
	jstring model = o ? J(NewStringUTF, o->model) : NULL;
	while (o && o->id == handle && !(*env)->ExceptionCheck(env)) {
		struct event *e = o->head;
		if (!e) {
			pthread_cond_wait(&changed, &mutex);
			continue;
		}
		if (!(o->head = e->next))
			o->tail = &o->head;
		unlock();
		jstring text = J(NewStringUTF, e->text);
		if (e->kind == TERMINATED)
			J(CallVoidMethod, output, method[e->kind], model, (jint)e->code);
		else
			J(CallVoidMethod, output, method[e->kind], model, text);
		J(DeleteLocalRef, text);
		free(e);
		lock();
	}
	unlock();
}

F(void, close_1model_1output)(ARGS, jlong handle) {
	lock();
	struct output *o = handle ? output_of(handle) : NULL;
	for (struct event *e = o ? o->head : NULL, *next; e; e = next)
		next = e->next, free(e);
	if (o)
		free(o->model), o->id = 0;
	pthread_cond_broadcast(&changed);
	unlock();
}

F(void, write_1model_1input)(ARGS, jstring model, jstring input) {
	char *name = copy(env, model), *text = copy(env, input);
	lock();
	struct run *r = running(name);
	// A copy, written without the mutex, so that a model that reads slowly blocks no other call.
	int fd = r ? fcntl(r->in, F_DUPFD_CLOEXEC, 0) : -1;
	unlock();
	ssize_t length = strlen(text), written = fd < 0 ? -1 : write(fd, text, length);
	fail(env, !r ? "is not loaded" : written != length ? strerror(errno) : NULL, name);
	close(fd);
	free(name), free(text);
}
