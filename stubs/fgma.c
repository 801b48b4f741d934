/*
 * fgma.c - libfgma.so, a stand-in for the native core of fgma.
 *
 * The app's real native core can't be had, so this small JNI library takes its place: a plain
 * HTTP proxy on 127.0.0.1. It implements every native method of
 * com.zalvitia.fgma.service.Proxy:
 *   NativeStart / NativeStop   listen on 127.0.0.1 at a free port; serve until stopped
 *   NativeGetProxyStatus       "ready" while listening, "error" if it can't listen,
 *                              otherwise "searching" (also after a stop: Java asks right after
 *                              a new launch and takes anything else for an error)
 *   NativeGetLocalPort         the listening port in decimal ("0" when not listening)
 *   NativeSetClientInfo, NativeSetContext, NativeSetCfIpCache, NativeGetCfIpCache
 *                              keep what they are given; the cache string is handed back as is
 *
 * The proxy serves absolute-form requests ("GET http://host[:port]/path HTTP/1.1", one per
 * connection, sent on in origin form with "Connection: close") and CONNECT tunnels, with one
 * detached thread per connection. Hosts it can't resolve or reach get 502; requests it can't
 * parse get 400.
 *
 * The Java system property "fgma.hosts" ("name=host:port[,name=host:port...]"), read at
 * NativeStart, sends requests for the listed host names (any port, case-insensitive) to the
 * given address instead, e.g. a test server on this machine. The Host header is left as it is.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libfgma.so stubs/fgma.c -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define HEAD_MAX (64 * 1024)            /* request line + headers */
#define MAX_MAPS 32                     /* entries of fgma.hosts */
#define CONNECT_TIMEOUT_MS 10000
#define IDLE_TIMEOUT_MS (5 * 60 * 1000) /* a relay with no traffic for this long is closed */

enum { ST_SEARCHING, ST_READY, ST_ERROR };
static const char *const status_names[] = { "searching", "ready", "error" };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;  /* guards everything below */
static int g_status = ST_SEARCHING;
static int g_listen_fd = -1;
static int g_port;
static int g_stop;
static char g_client_id[256], g_app_version[64], g_cf_cache[16384];
static jobject g_context;

struct host_map { char name[256], host[256], port[8]; };
static struct host_map g_maps[MAX_MAPS];
static int g_nmaps;

/* Copies a Java string (modified UTF-8) into buf, cut if needed but never inside a character. */
static void copy_jstring(JNIEnv *env, jstring js, char *buf, size_t size)
{
    const char *s;
    size_t n;

    buf[0] = '\0';
    if (js == NULL || (s = (*env)->GetStringUTFChars(env, js, NULL)) == NULL)
        return;
    n = strlen(s);
    if (n >= size) {
        n = size - 1;
        while (n > 0 && ((unsigned char)s[n] & 0xC0) == 0x80)
            n--;
    }
    memcpy(buf, s, n);
    buf[n] = '\0';
    (*env)->ReleaseStringUTFChars(env, js, s);
}

static int send_all(int fd, const char *p, size_t n)
{
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            return -1;
        p += k;
        n -= (size_t)k;
    }
    return 0;
}

/* Sends an empty answer, then reads what the client still sends (for at most about a second),
 * so that closing with unread data does not reset the connection before the answer arrives. */
static void send_status(int fd, const char *status)
{
    char msg[4096];
    int n = snprintf(msg, sizeof msg,
                     "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    struct timeval tv = { 1, 0 };

    if (send_all(fd, msg, (size_t)n) < 0)
        return;
    shutdown(fd, SHUT_WR);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    for (n = 0; n < 256 && recv(fd, msg, sizeof msg, 0) > 0; n++)
        ;
}

/* Splits "host[:port]" or "[v6addr][:port]" in place. Returns 0 if host and port look valid. */
static int split_hostport(char *s, char **host, const char **port, const char *def)
{
    char *c;

    *port = def;
    if (*s == '[') {
        if ((c = strchr(s, ']')) == NULL)
            return -1;
        *c++ = '\0';
        *host = s + 1;
        if (*c == ':')
            *port = c + 1;
        else if (*c != '\0')
            return -1;
    } else {
        *host = s;
        if ((c = strrchr(s, ':')) != NULL) {
            *c = '\0';
            *port = c + 1;
        }
    }
    if (**host == '\0' || **port == '\0' || strlen(*port) > 5 ||
        strspn(*port, "0123456789") != strlen(*port))
        return -1;
    return 0;
}

static int connect_with_timeout(int fd, const struct sockaddr *sa, socklen_t len)
{
    int flags = fcntl(fd, F_GETFL), err = 0;
    socklen_t elen = sizeof err;
    struct pollfd p = { fd, POLLOUT, 0 };

    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, sa, len) < 0) {
        if (errno != EINPROGRESS || poll(&p, 1, CONNECT_TIMEOUT_MS) != 1 ||
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &elen) < 0 || err != 0)
            return -1;
    }
    fcntl(fd, F_SETFL, flags);
    return 0;
}

/* Connects to host:port, or to the address fgma.hosts gives for host. Returns the fd or -1. */
static int open_upstream(const char *host, const char *port)
{
    struct addrinfo hints, *res, *ai;
    char mhost[256], mport[8];
    int i, fd = -1;

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_nmaps; i++) {
        if (strcasecmp(g_maps[i].name, host) == 0) {
            memcpy(mhost, g_maps[i].host, sizeof mhost);
            memcpy(mport, g_maps[i].port, sizeof mport);
            host = mhost;
            port = mport;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd >= 0 && connect_with_timeout(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads until "\r\n\r\n". Returns the head length (body bytes may follow) or -1. */
static int read_head(int fd, char *buf, int *total)
{
    char *end;
    ssize_t k;

    *total = 0;
    while (*total < HEAD_MAX) {
        k = recv(fd, buf + *total, (size_t)(HEAD_MAX - *total), 0);
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            return -1;
        *total += (int)k;
        if ((end = memmem(buf, (size_t)*total, "\r\n\r\n", 4)) != NULL)
            return (int)(end - buf) + 4;
    }
    return -1;
}

/*
 * Passes bytes both ways until the upstream side closes. When the client closes first: in a
 * tunnel that ends the relay, for a plain request the upstream still gets to finish its answer.
 */
static void relay(int cfd, int ufd, int wait_for_upstream)
{
    char buf[16384];
    struct pollfd p[2];
    int client_open = 1, r;
    ssize_t k;

    for (;;) {
        p[0].fd = ufd;
        p[0].events = POLLIN;
        p[1].fd = client_open ? cfd : -1;
        p[1].events = POLLIN;
        p[0].revents = p[1].revents = 0;
        r = poll(p, 2, IDLE_TIMEOUT_MS);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return;
        if (p[0].revents) {
            k = recv(ufd, buf, sizeof buf, 0);
            if (k <= 0 || send_all(cfd, buf, (size_t)k) < 0)
                return;
        }
        if (p[1].revents) {
            k = recv(cfd, buf, sizeof buf, 0);
            if (k <= 0) {
                if (!wait_for_upstream)
                    return;
                shutdown(ufd, SHUT_WR);
                client_open = 0;
            } else if (send_all(ufd, buf, (size_t)k) < 0) {
                return;
            }
        }
    }
}

static int is_header(const char *line, const char *name)
{
    size_t n = strlen(name);
    return strncasecmp(line, name, n) == 0 && line[n] == ':';
}

/* Serves one client connection: one request, or one CONNECT tunnel. */
static void *handle_client(void *arg)
{
    int cfd = (int)(intptr_t)arg, ufd = -1, total = 0, hl, n = 0, have_host = 0;
    char *buf = malloc(HEAD_MAX + 1), *out = malloc(2 * HEAD_MAX + 256);
    char *method, *target, *version, *line, *eol, *auth, *path, *host, *at;
    const char *port;
    struct timeval tv = { 30, 0 };

    setsockopt(cfd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (buf == NULL || out == NULL || (hl = read_head(cfd, buf, &total)) < 0) {
        if (total > 0)
            send_status(cfd, "400 Bad Request");
        goto done;
    }
    buf[hl - 2] = '\0';     /* the head is now a string ending in the last header's "\r\n" */

    /* Request line: METHOD SP TARGET SP HTTP/x.y */
    if ((eol = strstr(buf, "\r\n")) == NULL)    /* e.g. a NUL byte in the line */
        goto bad;
    *eol = '\0';
    method = buf;
    if ((target = strchr(method, ' ')) == NULL || (version = strchr(target + 1, ' ')) == NULL)
        goto bad;
    *target++ = '\0';
    *version++ = '\0';
    if (*method == '\0' || strncmp(version, "HTTP/", 5) != 0)
        goto bad;

    if (strcasecmp(method, "CONNECT") == 0) {
        static const char ok[] = "HTTP/1.1 200 Connection established\r\n\r\n";
        if (split_hostport(target, &host, &port, "443") != 0)
            goto bad;
        if ((ufd = open_upstream(host, port)) < 0) {
            send_status(cfd, "502 Bad Gateway");
            goto done;
        }
        if (send_all(cfd, ok, sizeof ok - 1) == 0 &&
            send_all(ufd, buf + hl, (size_t)(total - hl)) == 0)
            relay(cfd, ufd, 0);
        goto done;
    }

    /* Absolute form: http://authority[/path][?query] becomes "METHOD /path?query VERSION". */
    if (strncasecmp(target, "http://", 7) != 0)
        goto bad;
    auth = target + 7;
    path = auth + strcspn(auth, "/?#");
    n = sprintf(out, "%s %s%s %s\r\n", method, *path == '/' ? "" : "/", path, version);
    *path = '\0';
    if ((at = strrchr(auth, '@')) != NULL)
        auth = at + 1;

    /* Headers as they came, without the hop-by-hop ones; then Host if missing and our own
     * "Connection: close". */
    for (line = eol + 2; *line != '\0'; line = eol + 2) {
        if ((eol = strstr(line, "\r\n")) == NULL)
            goto bad;
        if (is_header(line, "Proxy-Connection") || is_header(line, "Connection") ||
            is_header(line, "Keep-Alive") || is_header(line, "Proxy-Authorization"))
            continue;
        have_host |= is_header(line, "Host");
        memcpy(out + n, line, (size_t)(eol + 2 - line));
        n += (int)(eol + 2 - line);
    }
    if (!have_host)
        n += sprintf(out + n, "Host: %s\r\n", auth);
    n += sprintf(out + n, "Connection: close\r\n\r\n");

    if (split_hostport(auth, &host, &port, "80") != 0)
        goto bad;
    if ((ufd = open_upstream(host, port)) < 0) {
        send_status(cfd, "502 Bad Gateway");
        goto done;
    }
    /* The head, the body bytes read with it, then the rest of the body (e.g. Content-Length
     * bytes) and the answer are passed on by relay() until the origin closes. */
    if (send_all(ufd, out, (size_t)n) == 0 && send_all(ufd, buf + hl, (size_t)(total - hl)) == 0)
        relay(cfd, ufd, 1);
    goto done;

bad:
    send_status(cfd, "400 Bad Request");
done:
    if (ufd >= 0)
        close(ufd);
    close(cfd);
    free(buf);
    free(out);
    return NULL;
}

/* Reads the system property fgma.hosts into g_maps. */
static void load_host_map(JNIEnv *env)
{
    char spec[8192], *item, *eq, *host, *save = NULL;
    const char *port;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = NULL;
    jstring key, val = NULL;

    if (sys != NULL)
        get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                        "(Ljava/lang/String;)Ljava/lang/String;");
    if (get != NULL && (key = (*env)->NewStringUTF(env, "fgma.hosts")) != NULL) {
        val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
        (*env)->DeleteLocalRef(env, key);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        val = NULL;
    }
    copy_jstring(env, val, spec, sizeof spec);

    pthread_mutex_lock(&g_lock);
    g_nmaps = 0;
    for (item = strtok_r(spec, ",", &save); item != NULL && g_nmaps < MAX_MAPS;
         item = strtok_r(NULL, ",", &save)) {
        struct host_map *m = &g_maps[g_nmaps];
        item += strspn(item, " \t");
        if ((eq = strchr(item, '=')) == NULL)
            continue;
        *eq = '\0';
        if (*item == '\0' || strlen(item) >= sizeof m->name ||
            split_hostport(eq + 1, &host, &port, "80") != 0 || strlen(host) >= sizeof m->host)
            continue;
        strcpy(m->name, item);
        strcpy(m->host, host);
        strcpy(m->port, port);
        g_nmaps++;
    }
    pthread_mutex_unlock(&g_lock);
    if (val != NULL)
        (*env)->DeleteLocalRef(env, val);
    if (sys != NULL)
        (*env)->DeleteLocalRef(env, sys);
}

static void start_client(int fd)
{
    pthread_t t;
    pthread_attr_t attr;

    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &attr, handle_client, (void *)(intptr_t)fd) != 0)
        close(fd);
    pthread_attr_destroy(&attr);
}

JNIEXPORT void JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeStart(JNIEnv *env, jobject self)
{
    struct sockaddr_in a;
    socklen_t alen = sizeof a;
    int fd, c, stop;

    load_host_map(env);
    pthread_mutex_lock(&g_lock);
    g_status = ST_SEARCHING;
    g_port = 0;
    pthread_mutex_unlock(&g_lock);

    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);     /* port 0: any free port */
    fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 64) < 0 ||
        getsockname(fd, (struct sockaddr *)&a, &alen) < 0) {
        if (fd >= 0)
            close(fd);
        pthread_mutex_lock(&g_lock);
        g_status = ST_ERROR;
        g_stop = 0;
        pthread_mutex_unlock(&g_lock);
        return;
    }

    pthread_mutex_lock(&g_lock);
    g_listen_fd = fd;
    g_port = ntohs(a.sin_port);
    g_status = ST_READY;
    stop = g_stop;          /* NativeStop may already have been called */
    pthread_mutex_unlock(&g_lock);

    while (!stop) {
        struct pollfd p = { fd, POLLIN, 0 };
        if (poll(&p, 1, 250) > 0) {
            c = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
            if (c >= 0)
                start_client(c);
            else if (errno != EINTR && errno != EAGAIN && errno != ECONNABORTED)
                usleep(50000);          /* e.g. out of fds, or shut down by NativeStop */
        }
        pthread_mutex_lock(&g_lock);
        stop = g_stop;
        pthread_mutex_unlock(&g_lock);
    }

    pthread_mutex_lock(&g_lock);
    g_listen_fd = -1;
    g_port = 0;
    g_status = ST_SEARCHING;
    g_stop = 0;
    pthread_mutex_unlock(&g_lock);
    close(fd);
}

JNIEXPORT void JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeStop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    g_stop = 1;
    if (g_listen_fd >= 0)
        shutdown(g_listen_fd, SHUT_RDWR);     /* wakes the serving loop at once */
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeGetProxyStatus(JNIEnv *env, jobject self)
{
    const char *s;

    pthread_mutex_lock(&g_lock);
    s = status_names[g_status];
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeGetLocalPort(JNIEnv *env, jobject self)
{
    char s[16];

    pthread_mutex_lock(&g_lock);
    snprintf(s, sizeof s, "%d", g_port);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeSetClientInfo(JNIEnv *env, jobject self,
                                                         jstring clientId, jstring appVersion)
{
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, clientId, g_client_id, sizeof g_client_id);
    copy_jstring(env, appVersion, g_app_version, sizeof g_app_version);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeSetContext(JNIEnv *env, jclass cls, jobject obj)
{
    pthread_mutex_lock(&g_lock);
    if (g_context != NULL)
        (*env)->DeleteGlobalRef(env, g_context);
    g_context = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeSetCfIpCache(JNIEnv *env, jclass cls, jstring cache)
{
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, cache, g_cf_cache, sizeof g_cf_cache);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL
Java_com_zalvitia_fgma_service_Proxy_NativeGetCfIpCache(JNIEnv *env, jclass cls)
{
    jstring s;

    pthread_mutex_lock(&g_lock);
    s = (*env)->NewStringUTF(env, g_cf_cache);
    pthread_mutex_unlock(&g_lock);
    return s;
}
