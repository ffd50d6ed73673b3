/*
 * Native part of AbstractFileSocket, FileSocket and ServerFileSocket: Unix domain stream
 * sockets named by the path that FileSocketAddress.getSocketIdentifier() gives.
 *
 * Every socket holds a FileSocketData, whose address is kept in fileSocket_pd. All waits
 * poll the socket's descriptor together with the read end of a wake-up pipe; close0()
 * closes the pipe's write end, which makes the read end readable for good and so wakes
 * every thread that waits in accept, read or write, now or later.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>

#include "com_sap_jdk_ext_filesocket_AbstractFileSocket.h"
#include "com_sap_jdk_ext_filesocket_FileSocket.h"
#include "com_sap_jdk_ext_filesocket_ServerFileSocket.h"

#define IO_BUFFER_SIZE 8192

typedef struct
{
    int fd;          /* the socket, -1 while there is none */
    int wakeup[2];   /* pipe; close0 closes wakeup[1] */
    int bound;       /* 1 once bind0 of this socket created its socket file */
} FileSocketData;

/* Outcome of waitFor(). */
enum { WAIT_READY, WAIT_CLOSED, WAIT_FAILED };

static jfieldID pdField;
static jfieldID addressField;
static jmethodID getSocketIdentifierMethod;
static jclass fileSocketExceptionClass;
static jmethodID fileSocketExceptionInit;
static jclass fileSocketTimeoutExceptionClass;
static jmethodID fileSocketTimeoutExceptionInit;

/* Throws FileSocketTimeoutException or FileSocketException through its (msg, socket) constructor. */
static void throwException(JNIEnv *env, jobject socket, int timeout, const char *msg)
{
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    jthrowable exc;
    if (jmsg == NULL)
        return;
    if (timeout)
        exc = (jthrowable) (*env)->NewObject(env, fileSocketTimeoutExceptionClass, fileSocketTimeoutExceptionInit, jmsg, socket);
    else
        exc = (jthrowable) (*env)->NewObject(env, fileSocketExceptionClass, fileSocketExceptionInit, jmsg, socket);
    if (exc != NULL)
        (*env)->Throw(env, exc);
}

/* Throws FileSocketException with "what: <system error text>". */
static void throwError(JNIEnv *env, jobject socket, const char *what, int err)
{
    char msg[512];
    snprintf(msg, sizeof(msg), "%s: %s", what, strerror(err));
    throwException(env, socket, 0, msg);
}

static FileSocketData *getData(JNIEnv *env, jobject socket)
{
    return (FileSocketData *) (intptr_t) (*env)->GetLongField(env, socket, pdField);
}

static long long nowMillis(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/*
 * Waits until the socket is ready for events, at most timeout ms (0 or less: no limit).
 * A socket that close0 woke wins over one that is ready. On a time-out or an error it
 * throws, naming the operation that waited, and returns WAIT_FAILED.
 */
static int waitFor(JNIEnv *env, jobject socket, FileSocketData *data, short events, jint timeout, const char *operation)
{
    char msg[128];
    long long deadline = nowMillis() + timeout;
    struct pollfd fds[2];
    int rc;
    fds[0].fd = data->fd;
    fds[0].events = events;
    fds[1].fd = data->wakeup[0];
    fds[1].events = POLLIN;
    for (;;)
    {
        int wait = -1;
        if (timeout > 0)
        {
            long long left = deadline - nowMillis();
            wait = left > 0 ? (int) left : 0;
        }
        rc = poll(fds, 2, wait);
        if (rc > 0)
            return fds[1].revents != 0 ? WAIT_CLOSED : WAIT_READY;
        if (rc == 0)
        {
            snprintf(msg, sizeof(msg), "Timed out waiting to %s", operation);
            throwException(env, socket, 1, msg);
            return WAIT_FAILED;
        }
        if (errno != EINTR)
        {
            snprintf(msg, sizeof(msg), "Cannot wait to %s", operation);
            throwError(env, socket, msg, errno);
            return WAIT_FAILED;
        }
    }
}

/* Fills addr with path; returns 0, or throws and returns -1 if the path does not fit. */
static int toSocketAddress(JNIEnv *env, jobject socket, const char *path, struct sockaddr_un *addr)
{
    if (strlen(path) >= sizeof(addr->sun_path))
    {
        char msg[512];
        snprintf(msg, sizeof(msg), "Socket path too long (at most %d bytes): %s", (int) sizeof(addr->sun_path) - 1, path);
        throwException(env, socket, 0, msg);
        return -1;
    }
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    strcpy(addr->sun_path, path);
    return 0;
}

static int setNonBlocking(int fd)
{
    int flags = fcntl(fd, F_GETFL);
    return flags < 0 ? -1 : fcntl(fd, F_SETFL, flags | O_NONBLOCK);
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_AbstractFileSocket_init0(JNIEnv *env, jclass cls)
{
    jclass addressClass;
    jclass exceptionClass;
    pdField = (*env)->GetFieldID(env, cls, "fileSocket_pd", "J");
    addressField = (*env)->GetFieldID(env, cls, "address", "Lcom/sap/jdk/ext/filesocket/FileSocketAddress;");
    if (addressField == NULL)
        return;
    addressClass = (*env)->FindClass(env, "com/sap/jdk/ext/filesocket/FileSocketAddress");
    if (addressClass == NULL)
        return;
    getSocketIdentifierMethod = (*env)->GetMethodID(env, addressClass, "getSocketIdentifier", "()Ljava/lang/String;");

    exceptionClass = (*env)->FindClass(env, "com/sap/jdk/ext/filesocket/FileSocketException");
    if (exceptionClass == NULL)
        return;
    fileSocketExceptionClass = (*env)->NewGlobalRef(env, exceptionClass);
    fileSocketExceptionInit = (*env)->GetMethodID(env, exceptionClass, "<init>", "(Ljava/lang/String;Lcom/sap/jdk/ext/filesocket/AbstractFileSocket;)V");

    exceptionClass = (*env)->FindClass(env, "com/sap/jdk/ext/filesocket/FileSocketTimeoutException");
    if (exceptionClass == NULL)
        return;
    fileSocketTimeoutExceptionClass = (*env)->NewGlobalRef(env, exceptionClass);
    fileSocketTimeoutExceptionInit = (*env)->GetMethodID(env, exceptionClass, "<init>", "(Ljava/lang/String;Lcom/sap/jdk/ext/filesocket/AbstractFileSocket;)V");
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_AbstractFileSocket_create0(JNIEnv *env, jobject this)
{
    FileSocketData *data = malloc(sizeof(FileSocketData));
    if (data == NULL)
    {
        throwError(env, this, "Cannot allocate socket state", ENOMEM);
        return;
    }
    if (pipe(data->wakeup) != 0)
    {
        throwError(env, this, "Cannot create wake-up pipe", errno);
        free(data);
        return;
    }
    data->fd = -1;
    data->bound = 0;
    (*env)->SetLongField(env, this, pdField, (jlong) (intptr_t) data);
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_AbstractFileSocket_close0(JNIEnv *env, jobject this)
{
    FileSocketData *data = getData(env, this);
    if (data->wakeup[1] >= 0)
    {
        close(data->wakeup[1]);
        data->wakeup[1] = -1;
    }
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_AbstractFileSocket_destroy0(JNIEnv *env, jobject this, jstring boundSocketIdentifier)
{
    FileSocketData *data = getData(env, this);
    if (data == NULL)
        return;
    if (boundSocketIdentifier != NULL && data->bound)
    {
        const char *path = (*env)->GetStringUTFChars(env, boundSocketIdentifier, NULL);
        if (path != NULL)
        {
            unlink(path);
            (*env)->ReleaseStringUTFChars(env, boundSocketIdentifier, path);
        }
    }
    if (data->fd >= 0)
        close(data->fd);
    close(data->wakeup[0]);
    if (data->wakeup[1] >= 0)
        close(data->wakeup[1]);
    free(data);
    (*env)->SetLongField(env, this, pdField, (jlong) 0);
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_ServerFileSocket_bind0(JNIEnv *env, jobject this)
{
    FileSocketData *data = getData(env, this);
    jclass cls = (*env)->GetObjectClass(env, this);
    jint backlog = (*env)->GetIntField(env, this, (*env)->GetFieldID(env, cls, "backlog", "I"));
    jboolean restrictAccess = (*env)->GetBooleanField(env, this, (*env)->GetFieldID(env, cls, "restrictAccess", "Z"));
    jobject address = (*env)->GetObjectField(env, this, addressField);
    jstring identifier = (jstring) (*env)->CallObjectMethod(env, address, getSocketIdentifierMethod);
    const char *path;
    struct sockaddr_un addr;
    const char *failed = NULL;
    int created = 0;
    int fd;

    if (identifier == NULL || (path = (*env)->GetStringUTFChars(env, identifier, NULL)) == NULL)
        return;
    if (toSocketAddress(env, this, path, &addr) != 0)
    {
        (*env)->ReleaseStringUTFChars(env, identifier, path);
        return;
    }
    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0)
        failed = "Cannot create socket";
    else if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0)
        failed = "Cannot bind socket";
    /* The mode is set before listen(), so no client can connect under a wider one. */
    else if (chmod(path, restrictAccess ? S_IRWXU : S_IRWXU | S_IRWXG | S_IRWXO) != 0
             || listen(fd, backlog) != 0 || setNonBlocking(fd) != 0)
    {
        failed = "Cannot set up listening socket";
        created = 1;
    }
    if (failed == NULL)
    {
        data->fd = fd;
        data->bound = 1;
    }
    else
    {
        int err = errno;
        if (created)
            unlink(path);
        if (fd >= 0)
            close(fd);
        throwError(env, this, failed, err);
    }
    (*env)->ReleaseStringUTFChars(env, identifier, path);
}

JNIEXPORT jobject JNICALL Java_com_sap_jdk_ext_filesocket_ServerFileSocket_accept0(JNIEnv *env, jobject this)
{
    FileSocketData *data = getData(env, this);
    jclass fileSocketClass;
    jobject fileSocket;
    int fd;
    for (;;)
    {
        int state = waitFor(env, this, data, POLLIN, 0, "accept");
        if (state == WAIT_CLOSED)
            throwException(env, this, 0, "Socket closed while accepting");
        if (state != WAIT_READY)
            return NULL;
        fd = accept(data->fd, NULL, NULL);
        if (fd >= 0)
            break;
        if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR && errno != ECONNABORTED)
        {
            throwError(env, this, "Cannot accept connection", errno);
            return NULL;
        }
    }
    if (setNonBlocking(fd) != 0)
    {
        throwError(env, this, "Cannot configure accepted socket", errno);
        close(fd);
        return NULL;
    }
    fileSocketClass = (*env)->FindClass(env, "com/sap/jdk/ext/filesocket/FileSocket");
    fileSocket = fileSocketClass == NULL ? NULL : (*env)->NewObject(env, fileSocketClass, (*env)->GetMethodID(env, fileSocketClass, "<init>", "()V"));
    if (fileSocket == NULL)
    {
        close(fd);
        return NULL;
    }
    getData(env, fileSocket)->fd = fd;
    (*env)->SetBooleanField(env, fileSocket, (*env)->GetFieldID(env, fileSocketClass, "connected", "Z"), JNI_TRUE);
    (*env)->SetObjectField(env, fileSocket, addressField, (*env)->GetObjectField(env, this, addressField));
    return fileSocket;
}

JNIEXPORT void JNICALL Java_com_sap_jdk_ext_filesocket_FileSocket_connect0(JNIEnv *env, jobject this, jstring socketIdentifier, jint timeout)
{
    FileSocketData *data = getData(env, this);
    const char *path = (*env)->GetStringUTFChars(env, socketIdentifier, NULL);
    struct sockaddr_un addr;
    char what[256];
    int rc;
    int fd;

    if (path == NULL)
        return;
    if (toSocketAddress(env, this, path, &addr) != 0)
    {
        (*env)->ReleaseStringUTFChars(env, socketIdentifier, path);
        return;
    }
    snprintf(what, sizeof(what), "Cannot connect to %s", path);
    (*env)->ReleaseStringUTFChars(env, socketIdentifier, path);

    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0)
    {
        throwError(env, this, "Cannot create socket", errno);
        return;
    }
    if (timeout > 0)
    {
        /* A blocking connect waits for room in the server's backlog at most this long. */
        struct timeval tv;
        tv.tv_sec = timeout / 1000;
        tv.tv_usec = (timeout % 1000) * 1000;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    }
    do
        rc = connect(fd, (struct sockaddr *) &addr, sizeof(addr));
    while (rc != 0 && errno == EINTR);
    if (rc == 0 && setNonBlocking(fd) == 0)
    {
        data->fd = fd;
        return;
    }
    rc = errno;
    close(fd);
    if (timeout > 0 && (rc == EAGAIN || rc == EWOULDBLOCK || rc == EINPROGRESS))
        throwException(env, this, 1, what);
    else
        throwError(env, this, what, rc);
}

JNIEXPORT jint JNICALL Java_com_sap_jdk_ext_filesocket_FileSocket_read0(JNIEnv *env, jobject this, jbyteArray b, jint off, jint len, jint timeout)
{
    FileSocketData *data = getData(env, this);
    jbyte buffer[IO_BUFFER_SIZE];
    ssize_t n;
    if (len > IO_BUFFER_SIZE)
        len = IO_BUFFER_SIZE;
    for (;;)
    {
        /* Woken by close0, the read ends as at end of stream. */
        if (waitFor(env, this, data, POLLIN, timeout, "read") != WAIT_READY)
            return -1;
        n = read(data->fd, buffer, len);
        if (n > 0)
        {
            (*env)->SetByteArrayRegion(env, b, off, (jsize) n, buffer);
            return (jint) n;
        }
        if (n == 0)
            return -1;
        if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)
        {
            throwError(env, this, "Cannot read", errno);
            return -1;
        }
    }
}

JNIEXPORT jint JNICALL Java_com_sap_jdk_ext_filesocket_FileSocket_write0(JNIEnv *env, jobject this, jbyteArray b, jint off, jint len, jint timeout)
{
    FileSocketData *data = getData(env, this);
    jbyte buffer[IO_BUFFER_SIZE];
    jint written = 0;
    while (written < len)
    {
        jint chunk = len - written < IO_BUFFER_SIZE ? len - written : IO_BUFFER_SIZE;
        jint sent = 0;
        (*env)->GetByteArrayRegion(env, b, off + written, chunk, buffer);
        if ((*env)->ExceptionCheck(env))
            return -1;
        while (sent < chunk)
        {
            /* MSG_NOSIGNAL: a closed peer gives EPIPE rather than a SIGPIPE. */
            ssize_t n = send(data->fd, buffer + sent, chunk - sent, MSG_NOSIGNAL);
            int state;
            if (n >= 0)
            {
                sent += (jint) n;
                continue;
            }
            if (errno == EINTR)
                continue;
            if (errno != EAGAIN && errno != EWOULDBLOCK)
            {
                throwError(env, this, "Cannot write", errno);
                return -1;
            }
            state = waitFor(env, this, data, POLLOUT, timeout, "write");
            if (state == WAIT_CLOSED)
                throwException(env, this, 0, "Socket closed while writing");
            if (state != WAIT_READY)
                return -1;
        }
        written += chunk;
    }
    return written;
}

JNIEXPORT jint JNICALL Java_com_sap_jdk_ext_filesocket_FileSocket_available0(JNIEnv *env, jobject this)
{
    FileSocketData *data = getData(env, this);
    int count = 0;
    if (ioctl(data->fd, FIONREAD, &count) != 0)
    {
        throwError(env, this, "Cannot query available bytes", errno);
        return 0;
    }
    return count;
}
