/* Stand-in for pjsip: the native library behind org.pjsip.PjsipBridgeJNI. It plays the SIP
 * conference server: pjsipConnect answers the INVITE with an SDP answer computed from the
 * offer's m-lines, and the call goes CALLING -> CONNECTING -> CONFIRMED through the SWIG director
 * up-calls that the Java side declares; pjsipDisconnect ends the call (DISCONNECTED). */

#include <jni.h>

#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* pjsip_inv_state */
enum { INV_STATE_NULL, INV_STATE_CALLING, INV_STATE_INCOMING, INV_STATE_EARLY,
       INV_STATE_CONNECTING, INV_STATE_CONFIRMED, INV_STATE_DISCONNECTED };
/* pjmedia_sdp_neg_state */
enum { NEG_STATE_NULL, NEG_STATE_LOCAL_OFFER, NEG_STATE_REMOTE_OFFER, NEG_STATE_WAIT_NEGO,
       NEG_STATE_DONE };
/* pj_status_t */
#define PJ_SUCCESS 0
#define PJ_EUNKNOWN 70001
#define PJ_EINVAL 70004
#define PJ_EBUSY 70011
#define PJ_EINVALIDOP 70013
/* SIP status codes used as hang-up causes */
#define SIP_SC_OK 200
#define SIP_SC_NOT_ACCEPTABLE_HERE 488
#define SIP_SC_SERVICE_UNAVAILABLE 503

/* The native half of a PjsipCallback: a (weak) global reference to the Java object. */
typedef struct callback {
    jobject self;
    int weak;
} callback_t;

static JavaVM *g_vm;
static jclass g_bridge_class;
static jclass g_callback_class;
static jmethodID g_on_started;
static jmethodID g_on_stopped;
static jmethodID g_on_call_state;
static jmethodID g_on_remote_sdp;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static callback_t *g_callback;
static int g_started;
static char g_fingerprint[32 * 3];
static unsigned long long g_random_state;

/* The one call */
static int g_call_active;
static unsigned g_call_gen;
static int g_media_socket = -1;
static int g_media_port;
static char g_server_ip[INET_ADDRSTRLEN];
static char g_ice_ufrag[9];
static char g_ice_pwd[25];
static unsigned long long g_session_id;
static unsigned g_session_version;

/* ---------------------------------------------------------------------------------------- */
/* helpers                                                                                  */

typedef struct strbuf {
    char *buf;
    size_t len;
    size_t cap;
} strbuf_t;

static void sb_printf(strbuf_t *sb, const char *fmt, ...)
{
    va_list ap;
    for (;;) {
        size_t room = sb->cap - sb->len;
        int n;
        va_start(ap, fmt);
        n = vsnprintf(sb->buf ? sb->buf + sb->len : NULL, room, fmt, ap);
        va_end(ap);
        if (n >= 0 && (size_t)n < room) {
            sb->len += (size_t)n;
            return;
        }
        sb->cap = (sb->cap ? sb->cap * 2 : 1024) + (size_t)(n > 0 ? n : 0);
        sb->buf = realloc(sb->buf, sb->cap);
    }
}

/* Call with g_lock held. */
static unsigned long long next_random(void)
{
    g_random_state ^= g_random_state << 13;
    g_random_state ^= g_random_state >> 7;
    g_random_state ^= g_random_state << 17;
    return g_random_state;
}

static void seed_random(void)
{
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, &g_random_state, sizeof(g_random_state)) != sizeof(g_random_state)) {
        g_random_state = (unsigned long long)time(NULL) ^ ((unsigned long long)getpid() << 32);
    }
    if (fd >= 0) {
        close(fd);
    }
    if (g_random_state == 0) {
        g_random_state = 88172645463325252ULL;
    }
}

/* Call with g_lock held. */
static void random_token(char *out, size_t len)
{
    static const char chars[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t i;
    for (i = 0; i < len; i++) {
        out[i] = chars[next_random() % (sizeof(chars) - 1)];
    }
    out[len] = '\0';
}

static char *dup_string(JNIEnv *env, jstring value)
{
    const char *chars;
    char *copy;
    if (value == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) {
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* ---------------------------------------------------------------------------------------- */
/* up-calls into Java (PjsipBridgeJNI.SwigDirector_PjsipCallback_*)                         */

static JNIEnv *get_env(int *attached)
{
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) {
        return env;
    }
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) {
        return NULL;
    }
    *attached = 1;
    return env;
}

/* A local reference to the Java callback object, or NULL when there is none or it is the base
 * class, whose methods do nothing. */
static jobject director_self(JNIEnv *env)
{
    jobject self = NULL;
    pthread_mutex_lock(&g_lock);
    if (g_callback != NULL && g_callback->self != NULL) {
        self = (*env)->NewLocalRef(env, g_callback->self);
    }
    pthread_mutex_unlock(&g_lock);
    if (self != NULL) {
        jclass cls = (*env)->GetObjectClass(env, self);
        int base = (*env)->IsSameObject(env, cls, g_callback_class);
        (*env)->DeleteLocalRef(env, cls);
        if (base) {
            (*env)->DeleteLocalRef(env, self);
            self = NULL;
        }
    }
    return self;
}

static void after_up_call(JNIEnv *env, jobject self, jstring text)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (text != NULL) {
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, self);
}

static void up_started(JNIEnv *env, const char *msg)
{
    jobject self = director_self(env);
    jstring text;
    if (self == NULL) {
        return;
    }
    text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, g_bridge_class, g_on_started, self, text);
    after_up_call(env, self, text);
}

static void up_stopped(JNIEnv *env, int restart)
{
    jobject self = director_self(env);
    if (self == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, g_bridge_class, g_on_stopped, self, (jint)restart);
    after_up_call(env, self, NULL);
}

static void up_call_state(JNIEnv *env, int inv_state, int neg_state, const char *remote_sdp,
                          int hangup_cause)
{
    jobject self = director_self(env);
    jstring text;
    if (self == NULL) {
        return;
    }
    text = remote_sdp != NULL ? (*env)->NewStringUTF(env, remote_sdp) : NULL;
    (*env)->CallStaticVoidMethod(env, g_bridge_class, g_on_call_state, self, (jint)inv_state,
                                 (jint)neg_state, text, (jint)hangup_cause);
    after_up_call(env, self, text);
}

static void up_remote_sdp(JNIEnv *env, const char *remote_sdp)
{
    jobject self = director_self(env);
    jstring text;
    if (self == NULL) {
        return;
    }
    text = (*env)->NewStringUTF(env, remote_sdp);
    (*env)->CallStaticVoidMethod(env, g_bridge_class, g_on_remote_sdp, self, text);
    after_up_call(env, self, text);
}

/* ---------------------------------------------------------------------------------------- */
/* the conference server's SDP answer                                                       */

#define MAX_LINES 512
#define MAX_FORMATS 64

typedef struct section {
    char media[16];
    int port;
    char proto[64];
    char formats[MAX_FORMATS][8];
    int format_count;
    int first_line; /* index of the m-line */
    int end_line;   /* index after the last line */
} section_t;

static int split_lines(char *text, char **lines)
{
    int count = 0;
    char *p = text;
    while (*p != '\0' && count < MAX_LINES) {
        char *end = strchr(p, '\n');
        if (end != NULL) {
            *end = '\0';
        }
        if (end != NULL && end > p && end[-1] == '\r') {
            end[-1] = '\0';
        }
        if (*p != '\0') {
            lines[count++] = p;
        }
        if (end == NULL) {
            break;
        }
        p = end + 1;
    }
    return count;
}

/* "a=rtpmap:<pt> <encoding>" of a payload type in the section, or NULL. */
static const char *find_rtpmap(char **lines, const section_t *s, const char *pt)
{
    size_t n = strlen(pt);
    int i;
    for (i = s->first_line + 1; i < s->end_line; i++) {
        if (strncmp(lines[i], "a=rtpmap:", 9) == 0 && strncmp(lines[i] + 9, pt, n) == 0
            && lines[i][9 + n] == ' ') {
            return lines[i] + 9 + n + 1;
        }
    }
    return NULL;
}

/* The encoding name of a payload type, from its rtpmap or the static payload types. */
static void encoding_name(char **lines, const section_t *s, const char *pt, char *out, size_t size)
{
    const char *rtpmap = find_rtpmap(lines, s, pt);
    size_t n;
    out[0] = '\0';
    if (rtpmap != NULL) {
        n = strcspn(rtpmap, "/");
        if (n >= size) {
            n = size - 1;
        }
        memcpy(out, rtpmap, n);
        out[n] = '\0';
    } else if (strcmp(pt, "0") == 0) {
        snprintf(out, size, "PCMU");
    } else if (strcmp(pt, "8") == 0) {
        snprintf(out, size, "PCMA");
    } else if (strcmp(pt, "9") == 0) {
        snprintf(out, size, "G722");
    }
}

static int supported(const char *media, const char *encoding)
{
    static const char *audio[] = {"opus", "PCMU", "PCMA", "G722", NULL};
    static const char *video[] = {"VP8", "H264", NULL};
    const char **list = strcmp(media, "audio") == 0 ? audio : strcmp(media, "video") == 0 ? video : NULL;
    for (; list != NULL && *list != NULL; list++) {
        if (strcasecmp(*list, encoding) == 0) {
            return 1;
        }
    }
    return 0;
}

static const char *section_attribute(char **lines, const section_t *s, const char *prefix)
{
    size_t n = strlen(prefix);
    int i;
    for (i = s->first_line + 1; i < s->end_line; i++) {
        if (strncmp(lines[i], prefix, n) == 0) {
            return lines[i] + n;
        }
    }
    return NULL;
}

static const char *section_direction(char **lines, const section_t *s)
{
    int i;
    for (i = s->first_line + 1; i < s->end_line; i++) {
        if (strcmp(lines[i], "a=sendrecv") == 0 || strcmp(lines[i], "a=sendonly") == 0
            || strcmp(lines[i], "a=recvonly") == 0 || strcmp(lines[i], "a=inactive") == 0) {
            return lines[i] + 2;
        }
    }
    return "sendrecv";
}

/* Writes the payload-type lines (rtpmap, fmtp, rtcp-fb) of one chosen format. */
static void copy_format_lines(strbuf_t *sb, char **lines, const section_t *s, const char *pt)
{
    static const char *prefixes[] = {"a=rtpmap:", "a=fmtp:", "a=rtcp-fb:"};
    size_t n = strlen(pt);
    int p, i;
    for (p = 0; p < 3; p++) {
        size_t plen = strlen(prefixes[p]);
        for (i = s->first_line + 1; i < s->end_line; i++) {
            if (strncmp(lines[i], prefixes[p], plen) == 0 && strncmp(lines[i] + plen, pt, n) == 0
                && lines[i][plen + n] == ' ') {
                sb_printf(sb, "%s\r\n", lines[i]);
            }
        }
    }
}

typedef struct answer_params {
    char server_ip[INET_ADDRSTRLEN];
    int port;
    char ice_ufrag[9];
    char ice_pwd[25];
    char fingerprint[32 * 3];
    unsigned long long session_id;
    unsigned session_version;
    unsigned long ssrc_audio;
    unsigned long ssrc_video;
    char cname[17];
} answer_params_t;

/* Returns a malloc'ed answer, or NULL when no audio stream of the offer can be accepted. */
static char *make_answer(const char *offer, const answer_params_t *params)
{
    char *text = strdup(offer);
    char *lines[MAX_LINES];
    section_t sections[16];
    int line_count = split_lines(text, lines);
    int section_count = 0;
    int accepted_audio = 0;
    int bundle_offered = 0;
    int i, f;
    strbuf_t sb = {NULL, 0, 0};
    strbuf_t body = {NULL, 0, 0};
    strbuf_t bundle = {NULL, 0, 0};

    for (i = 0; i < line_count; i++) {
        if (strncmp(lines[i], "a=group:BUNDLE", 14) == 0 && section_count == 0) {
            bundle_offered = 1;
        }
        if (strncmp(lines[i], "m=", 2) == 0 && section_count < 16) {
            section_t *s = &sections[section_count++];
            char *copy = strdup(lines[i] + 2);
            char *save = NULL;
            char *token = strtok_r(copy, " ", &save);
            memset(s, 0, sizeof(*s));
            snprintf(s->media, sizeof(s->media), "%s", token ? token : "");
            token = strtok_r(NULL, " ", &save);
            s->port = token ? atoi(token) : 0;
            token = strtok_r(NULL, " ", &save);
            snprintf(s->proto, sizeof(s->proto), "%s", token ? token : "");
            while ((token = strtok_r(NULL, " ", &save)) != NULL && s->format_count < MAX_FORMATS) {
                snprintf(s->formats[s->format_count++], sizeof(s->formats[0]), "%s", token);
            }
            free(copy);
            s->first_line = i;
            if (section_count > 1) {
                sections[section_count - 2].end_line = i;
            }
        }
    }
    if (section_count == 0) {
        free(text);
        return NULL;
    }
    sections[section_count - 1].end_line = line_count;

    for (i = 0; i < section_count; i++) {
        section_t *s = &sections[i];
        const char *mid = section_attribute(lines, s, "a=mid:");
        const char *offered_direction = section_direction(lines, s);
        const char *setup = section_attribute(lines, s, "a=setup:");
        const char *direction;
        int chosen = -1;
        int telephone_event = -1;
        int sends;
        char encoding[32];

        for (f = 0; f < s->format_count; f++) {
            encoding_name(lines, s, s->formats[f], encoding, sizeof(encoding));
            if (chosen < 0 && supported(s->media, encoding)) {
                chosen = f;
            } else if (strcasecmp(encoding, "telephone-event") == 0 && telephone_event < 0) {
                telephone_event = f;
            }
        }

        if (s->port == 0 || chosen < 0) {
            /* rejected stream */
            sb_printf(&body, "m=%s 0 %s %s\r\n", s->media, s->proto,
                      s->format_count > 0 ? s->formats[0] : "0");
            if (mid != NULL) {
                sb_printf(&body, "a=mid:%s\r\n", mid);
            }
            continue;
        }

        if (strcmp(s->media, "audio") == 0) {
            accepted_audio = 1;
        }
        if (strcmp(offered_direction, "sendonly") == 0) {
            direction = "recvonly";
        } else if (strcmp(offered_direction, "recvonly") == 0) {
            direction = "sendonly";
        } else {
            direction = offered_direction;
        }
        sends = strcmp(direction, "sendrecv") == 0 || strcmp(direction, "sendonly") == 0;

        sb_printf(&body, "m=%s %d %s %s", s->media, params->port, s->proto, s->formats[chosen]);
        if (telephone_event >= 0) {
            sb_printf(&body, " %s", s->formats[telephone_event]);
        }
        sb_printf(&body, "\r\nc=IN IP4 %s\r\n", params->server_ip);
        sb_printf(&body, "a=rtcp:%d IN IP4 %s\r\n", params->port, params->server_ip);
        sb_printf(&body, "a=ice-ufrag:%s\r\na=ice-pwd:%s\r\n", params->ice_ufrag, params->ice_pwd);
        sb_printf(&body, "a=fingerprint:sha-256 %s\r\n", params->fingerprint);
        sb_printf(&body, "a=setup:%s\r\n",
                  setup != NULL && strcmp(setup, "passive") == 0 ? "active" : "passive");
        if (mid != NULL) {
            sb_printf(&body, "a=mid:%s\r\n", mid);
            if (bundle_offered) {
                sb_printf(&bundle, " %s", mid);
            }
        }
        sb_printf(&body, "a=%s\r\n", direction);
        if (section_attribute(lines, s, "a=rtcp-mux") != NULL) {
            sb_printf(&body, "a=rtcp-mux\r\n");
        }
        copy_format_lines(&body, lines, s, s->formats[chosen]);
        if (telephone_event >= 0) {
            copy_format_lines(&body, lines, s, s->formats[telephone_event]);
        }
        if (sends) {
            int audio = strcmp(s->media, "audio") == 0;
            unsigned long ssrc = audio ? params->ssrc_audio : params->ssrc_video;
            sb_printf(&body, "a=ssrc:%lu cname:%s\r\n", ssrc, params->cname);
            sb_printf(&body, "a=ssrc:%lu msid:conference conference%s0\r\n", ssrc, audio ? "a" : "v");
        }
        sb_printf(&body, "a=candidate:1 1 udp 2130706431 %s %d typ host generation 0\r\n",
                  params->server_ip, params->port);
        sb_printf(&body, "a=end-of-candidates\r\n");
    }

    if (accepted_audio) {
        sb_printf(&sb, "v=0\r\n");
        sb_printf(&sb, "o=- %llu %u IN IP4 %s\r\n", params->session_id, params->session_version,
                  params->server_ip);
        sb_printf(&sb, "s=conference\r\n");
        sb_printf(&sb, "t=0 0\r\n");
        sb_printf(&sb, "a=ice-lite\r\n");
        if (bundle.len > 0) {
            sb_printf(&sb, "a=group:BUNDLE%s\r\n", bundle.buf);
        }
        sb_printf(&sb, "a=msid-semantic: WMS conference\r\n");
        sb_printf(&sb, "%s", body.buf);
    }
    free(body.buf);
    free(bundle.buf);
    free(text);
    return sb.buf;
}

/* ---------------------------------------------------------------------------------------- */
/* the call                                                                                 */

typedef struct job {
    unsigned gen;
    int renegotiate;
    char *offer;
} job_t;

static int call_is_current(unsigned gen)
{
    int current;
    pthread_mutex_lock(&g_lock);
    current = g_call_active && g_call_gen == gen;
    pthread_mutex_unlock(&g_lock);
    return current;
}

/* Ends the call; returns 1 when there was one. Call with g_lock held. */
static int end_call_locked(void)
{
    if (!g_call_active) {
        return 0;
    }
    g_call_active = 0;
    g_call_gen++;
    if (g_media_socket >= 0) {
        close(g_media_socket);
        g_media_socket = -1;
    }
    return 1;
}

static void *call_worker(void *arg)
{
    job_t *job = arg;
    answer_params_t params;
    int attached;
    JNIEnv *env = get_env(&attached);
    char *answer;

    if (env == NULL) {
        free(job->offer);
        free(job);
        return NULL;
    }

    if (!job->renegotiate && call_is_current(job->gen)) {
        up_call_state(env, INV_STATE_CALLING, NEG_STATE_LOCAL_OFFER, NULL, 0);
    }

    pthread_mutex_lock(&g_lock);
    memset(&params, 0, sizeof(params));
    snprintf(params.server_ip, sizeof(params.server_ip), "%s", g_server_ip);
    params.port = g_media_port;
    memcpy(params.ice_ufrag, g_ice_ufrag, sizeof(params.ice_ufrag));
    memcpy(params.ice_pwd, g_ice_pwd, sizeof(params.ice_pwd));
    memcpy(params.fingerprint, g_fingerprint, sizeof(params.fingerprint));
    params.session_id = g_session_id;
    params.session_version = ++g_session_version;
    params.ssrc_audio = (unsigned long)(g_session_id & 0x7fffffffUL);
    params.ssrc_video = (unsigned long)((g_session_id >> 32) & 0x7fffffffUL);
    snprintf(params.cname, sizeof(params.cname), "%s%s", g_ice_ufrag, g_ice_ufrag);
    pthread_mutex_unlock(&g_lock);

    answer = make_answer(job->offer, &params);

    if (answer == NULL) {
        /* 488 Not Acceptable Here: nothing in the offer can be used */
        int ended;
        pthread_mutex_lock(&g_lock);
        ended = g_call_gen == job->gen && end_call_locked();
        pthread_mutex_unlock(&g_lock);
        if (ended) {
            up_call_state(env, INV_STATE_DISCONNECTED, NEG_STATE_NULL, NULL,
                          SIP_SC_NOT_ACCEPTABLE_HERE);
        }
    } else if (!job->renegotiate) {
        if (call_is_current(job->gen)) {
            up_call_state(env, INV_STATE_CONNECTING, NEG_STATE_WAIT_NEGO, answer, 0);
        }
        if (call_is_current(job->gen)) {
            up_remote_sdp(env, answer);
        }
        if (call_is_current(job->gen)) {
            up_call_state(env, INV_STATE_CONFIRMED, NEG_STATE_DONE, answer, 0);
        }
    } else if (call_is_current(job->gen)) {
        up_remote_sdp(env, answer);
    }

    free(answer);
    free(job->offer);
    free(job);
    if (attached) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    return NULL;
}

static int start_job(JNIEnv *env, jstring sdp, int renegotiate, unsigned gen)
{
    pthread_t thread;
    pthread_attr_t attr;
    int rc;
    job_t *job = calloc(1, sizeof(job_t));
    job->gen = gen;
    job->renegotiate = renegotiate;
    job->offer = dup_string(env, sdp);
    if (job->offer == NULL) {
        free(job);
        return PJ_EINVAL;
    }
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    rc = pthread_create(&thread, &attr, call_worker, job);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        free(job->offer);
        free(job);
        return PJ_EUNKNOWN;
    }
    return PJ_SUCCESS;
}

/* Host of "<sip:user@host:port;params>"; 0 when the URI is not a SIP URI with a host. */
static int parse_sip_host(const char *uri, char *host, size_t size)
{
    const char *p = uri;
    const char *at;
    size_t n;
    if (*p == '<') {
        p++;
    }
    if (strncasecmp(p, "sip:", 4) == 0) {
        p += 4;
    } else if (strncasecmp(p, "sips:", 5) == 0) {
        p += 5;
    } else {
        return 0;
    }
    at = strchr(p, '@');
    if (at != NULL && at < p + strcspn(p, ";>")) {
        p = at + 1;
    }
    n = strcspn(p, ":;>?");
    if (n == 0 || n >= size) {
        return 0;
    }
    memcpy(host, p, n);
    host[n] = '\0';
    return 1;
}

/* ---------------------------------------------------------------------------------------- */
/* JNI entry points                                                                         */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_swig_1module_1init(JNIEnv *env, jclass cls)
{
    jclass callback_class = (*env)->FindClass(env, "org/pjsip/PjsipCallback");
    if (callback_class == NULL) {
        return;
    }
    g_bridge_class = (*env)->NewGlobalRef(env, cls);
    g_callback_class = (*env)->NewGlobalRef(env, callback_class);
    g_on_started = (*env)->GetStaticMethodID(env, cls, "SwigDirector_PjsipCallback_onStarted",
                                             "(Lorg/pjsip/PjsipCallback;Ljava/lang/String;)V");
    g_on_stopped = (*env)->GetStaticMethodID(env, cls, "SwigDirector_PjsipCallback_onStopped",
                                             "(Lorg/pjsip/PjsipCallback;I)V");
    g_on_call_state = (*env)->GetStaticMethodID(env, cls, "SwigDirector_PjsipCallback_onCallStateChanged",
                                                "(Lorg/pjsip/PjsipCallback;IILjava/lang/String;I)V");
    g_on_remote_sdp = (*env)->GetStaticMethodID(env, cls, "SwigDirector_PjsipCallback_onRemoteSdp",
                                                "(Lorg/pjsip/PjsipCallback;Ljava/lang/String;)V");
    pthread_mutex_lock(&g_lock);
    seed_random();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipStart(JNIEnv *env, jclass cls)
{
    int i;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_started) {
        pthread_mutex_unlock(&g_lock);
        return PJ_EINVALIDOP;
    }
    g_started = 1;
    for (i = 0; i < 32; i++) {
        snprintf(g_fingerprint + i * 3, 4, i < 31 ? "%02X:" : "%02X", (unsigned)(next_random() & 0xff));
    }
    pthread_mutex_unlock(&g_lock);
    up_started(env, "pjsip started (TCP transport)");
    return PJ_SUCCESS;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipDestroy(JNIEnv *env, jclass cls)
{
    int ended;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    ended = end_call_locked();
    g_started = 0;
    pthread_mutex_unlock(&g_lock);
    if (ended) {
        up_call_state(env, INV_STATE_DISCONNECTED, NEG_STATE_NULL, NULL, SIP_SC_SERVICE_UNAVAILABLE);
    }
    up_stopped(env, 0);
}

JNIEXPORT jint JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipRestart(JNIEnv *env, jclass cls)
{
    int ended;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    ended = end_call_locked();
    g_started = 1;
    pthread_mutex_unlock(&g_lock);
    if (ended) {
        up_call_state(env, INV_STATE_DISCONNECTED, NEG_STATE_NULL, NULL, SIP_SC_SERVICE_UNAVAILABLE);
    }
    up_stopped(env, 1);
    up_started(env, "pjsip restarted (TCP transport)");
    return PJ_SUCCESS;
}

JNIEXPORT jint JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipConnect(JNIEnv *env, jclass cls,
                                                                  jstring jarg1, jstring jarg2)
{
    char *uri = dup_string(env, jarg1);
    char host[256];
    struct in_addr literal;
    struct sockaddr_in address;
    socklen_t length = sizeof(address);
    unsigned gen;
    int sock;
    int rc;
    (void)cls;

    if (uri == NULL || jarg2 == NULL || !parse_sip_host(uri, host, sizeof(host))) {
        free(uri);
        return PJ_EINVAL;
    }
    free(uri);

    pthread_mutex_lock(&g_lock);
    if (!g_started) {
        pthread_mutex_unlock(&g_lock);
        return PJ_EINVALIDOP;
    }
    if (g_call_active) {
        pthread_mutex_unlock(&g_lock);
        return PJ_EBUSY;
    }
    /* the media port of the conference server for this call */
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    if (sock < 0 || bind(sock, (struct sockaddr *)&address, sizeof(address)) != 0
        || getsockname(sock, (struct sockaddr *)&address, &length) != 0) {
        if (sock >= 0) {
            close(sock);
        }
        pthread_mutex_unlock(&g_lock);
        return PJ_EUNKNOWN;
    }
    g_media_socket = sock;
    g_media_port = ntohs(address.sin_port);
    /* the server's media address is the URI host when that is an IPv4 address */
    if (inet_pton(AF_INET, host, &literal) != 1
        || inet_ntop(AF_INET, &literal, g_server_ip, sizeof(g_server_ip)) == NULL) {
        snprintf(g_server_ip, sizeof(g_server_ip), "127.0.0.1");
    }
    random_token(g_ice_ufrag, 8);
    random_token(g_ice_pwd, 24);
    g_session_id = next_random() >> 1;
    g_session_version = 0;
    g_call_active = 1;
    gen = ++g_call_gen;
    pthread_mutex_unlock(&g_lock);

    rc = start_job(env, jarg2, 0, gen);
    if (rc != PJ_SUCCESS) {
        pthread_mutex_lock(&g_lock);
        if (g_call_gen == gen) {
            end_call_locked();
        }
        pthread_mutex_unlock(&g_lock);
    }
    return rc;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipDisconnect(JNIEnv *env, jclass cls)
{
    int ended;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    ended = end_call_locked();
    pthread_mutex_unlock(&g_lock);
    if (ended) {
        /* BYE for a confirmed call: the cause stays the 200 of the INVITE */
        up_call_state(env, INV_STATE_DISCONNECTED, NEG_STATE_NULL, NULL, SIP_SC_OK);
    }
}

JNIEXPORT jint JNICALL Java_org_pjsip_PjsipBridgeJNI_pjsipRenegotiate(JNIEnv *env, jclass cls,
                                                                      jstring jarg1)
{
    unsigned gen;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    if (!g_call_active) {
        pthread_mutex_unlock(&g_lock);
        return PJ_EINVALIDOP;
    }
    gen = g_call_gen;
    pthread_mutex_unlock(&g_lock);
    return start_job(env, jarg1, 1, gen);
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_setCallbackObject(JNIEnv *env, jclass cls,
                                                                      jlong jarg1, jobject jarg1_)
{
    (void)env;
    (void)cls;
    (void)jarg1_;
    pthread_mutex_lock(&g_lock);
    g_callback = (callback_t *)(intptr_t)jarg1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL Java_org_pjsip_PjsipBridgeJNI_new_1PjsipCallback(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (jlong)(intptr_t)calloc(1, sizeof(callback_t));
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_delete_1PjsipCallback(JNIEnv *env, jclass cls,
                                                                          jlong jarg1)
{
    callback_t *callback = (callback_t *)(intptr_t)jarg1;
    (void)cls;
    if (callback == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    if (g_callback == callback) {
        g_callback = NULL;
    }
    if (callback->self != NULL) {
        if (callback->weak) {
            (*env)->DeleteWeakGlobalRef(env, callback->self);
        } else {
            (*env)->DeleteGlobalRef(env, callback->self);
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(callback);
}

static void set_self(JNIEnv *env, callback_t *callback, jobject obj, int weak)
{
    jobject old = callback->self;
    int old_weak = callback->weak;
    callback->self = weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
    callback->weak = weak;
    if (old != NULL) {
        if (old_weak) {
            (*env)->DeleteWeakGlobalRef(env, old);
        } else {
            (*env)->DeleteGlobalRef(env, old);
        }
    }
}

/* Java taking ownership leaves native a weak reference; releasing it makes the reference strong. */
JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1change_1ownership(
    JNIEnv *env, jclass cls, jobject obj, jlong cptr, jboolean take_or_release)
{
    callback_t *callback = (callback_t *)(intptr_t)cptr;
    (void)cls;
    if (callback == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    set_self(env, callback, obj, take_or_release ? 1 : 0);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1director_1connect(
    JNIEnv *env, jclass cls, jobject obj, jlong cptr, jboolean mem_own, jboolean weak_global)
{
    callback_t *callback = (callback_t *)(intptr_t)cptr;
    (void)cls;
    if (callback == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    set_self(env, callback, obj, weak_global || !mem_own);
    pthread_mutex_unlock(&g_lock);
}

/* The base class's own implementations, reached by PjsipCallback itself and by super calls from
 * subclasses: they do nothing. */
JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onStarted(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onStartedSwigExplicitPjsipCallback(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onStopped(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jint jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onStoppedSwigExplicitPjsipCallback(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jint jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onCallStateChanged(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jint jarg2, jint jarg3, jstring jarg4,
    jint jarg5)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2; (void)jarg3; (void)jarg4;
    (void)jarg5;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onCallStateChangedSwigExplicitPjsipCallback(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jint jarg2, jint jarg3, jstring jarg4,
    jint jarg5)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2; (void)jarg3; (void)jarg4;
    (void)jarg5;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onRemoteSdp(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}

JNIEXPORT void JNICALL Java_org_pjsip_PjsipBridgeJNI_PjsipCallback_1onRemoteSdpSwigExplicitPjsipCallback(
    JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2)
{
    (void)env; (void)cls; (void)jarg1; (void)jarg1_; (void)jarg2;
}
