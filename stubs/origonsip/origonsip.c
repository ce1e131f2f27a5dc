/*
 * Stand-in for the missing native library origonsip (PJSIP behind JNI), which no registry serves.
 * It implements LormeraSip's native methods with plain SIP over UDP to the proxy: INVITE with an
 * SDP offer, ACK, BYE, CANCEL, and the answer to a peer's BYE. No TLS, no authentication and no
 * retransmission timers. It carries no audio: the only RTP it sends is RFC 4733 DTMF events.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* Call phases; the numbers sent to Java are LormeraSip's native codes (1 calling, 3 ringing, ...). */
enum { IDLE, CALLING, RINGING, CONNECTED, ENDING };

static JavaVM *jvm;
static jobject owner;
static jclass statsClass;
static jmethodID onCallState, onMediaState, statsInit;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t rxThread;
static volatile int running;
static int sipSock = -1, rtpSock = -1, phase, muted, ncodecs;
static struct sockaddr_in mediaAddr;
static char user[128], host[256], display[128], codecs[8][32], localIp[64];
static int localPort, rtpPort;
/* The current (or last) call */
static char requestUri[512], fromValue[512], toValue[512], callId[128], inviteBranch[64];
static char remoteTarget[512], remoteMedia[80], codec[64];
static long txPackets, rxPackets, txBytes, rxBytes;
static unsigned short rtpSeq;

/* What a message asks to report to Java, once the lock is released. */
typedef struct { int state, media; char reason[128], name[128], contact[512]; } Report;

static void randomToken(char *out, size_t size, const char *prefix) {
    snprintf(out, size, "%s%08x%04x", prefix, (unsigned) rand(), (unsigned) rand() & 0xffff);
}

/* Copies the value of the first header `name` into out; NULL when the message has none. */
static char *header(const char *msg, const char *name, char *out, size_t size) {
    size_t n = strlen(name);
    const char *end = strstr(msg, "\r\n\r\n");
    for (const char *p = strstr(msg, "\r\n"); p && (!end || p < end); p = strstr(p + 2, "\r\n")) {
        const char *l = p + 2;
        if (strncasecmp(l, name, n) == 0 && l[n] == ':') {
            for (l += n + 1; *l == ' '; l++) {}
            size_t len = strcspn(l, "\r\n");
            if (len >= size) len = size - 1;
            memcpy(out, l, len);
            out[len] = 0;
            return out;
        }
    }
    return NULL;
}

static void sendSip(const char *msg) {
    send(sipSock, msg, strlen(msg), 0);
}

/* Sends a request of the current dialog; extra holds further header lines, body the SDP. */
static void sendRequest(const char *method, const char *uri, const char *branch, int cseq,
                        const char *extra, const char *body) {
    char msg[8192];
    snprintf(msg, sizeof msg,
             "%s %s SIP/2.0\r\nVia: SIP/2.0/UDP %s:%d;branch=%s;rport\r\nMax-Forwards: 70\r\n"
             "From: %s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %d %s\r\nContact: <sip:%s@%s:%d>\r\n"
             "%sContent-Length: %zu\r\n\r\n%s",
             method, uri, localIp, localPort, branch, fromValue, toValue, callId, cseq, method,
             user, localIp, localPort, extra, strlen(body), body);
    sendSip(msg);
}

static void sendNewRequest(const char *method, const char *uri, int cseq) {
    char branch[64];
    randomToken(branch, sizeof branch, "z9hG4bK");
    sendRequest(method, uri, branch, cseq, "", "");
}

/* RTP payload type and rtpmap name of a configured codec. */
static int payloadType(const char *name, int index, char *rtpmap, size_t size) {
    if (strcasecmp(name, "PCMU") == 0) { snprintf(rtpmap, size, "PCMU/8000"); return 0; }
    if (strcasecmp(name, "PCMA") == 0) { snprintf(rtpmap, size, "PCMA/8000"); return 8; }
    if (strcasecmp(name, "G722") == 0) { snprintf(rtpmap, size, "G722/8000"); return 9; }
    if (strcasecmp(name, "opus") == 0) { snprintf(rtpmap, size, "opus/48000/2"); return 96 + index; }
    snprintf(rtpmap, size, "%s/8000", name);
    return 96 + index;
}

/* Remote media address and codec from the SDP answer. */
static void readAnswer(const char *msg) {
    const char *body = strstr(msg, "\r\n\r\n"), *c, *m, *a;
    char ip[64] = "", key[32];
    int port = 0, pt = -1;
    if (!body) return;
    if ((c = strstr(body, "c=IN IP4 "))) sscanf(c + 9, "%63[^ \r\n]", ip);
    if ((m = strstr(body, "m=audio "))) sscanf(m + 8, "%d RTP/AVP %d", &port, &pt);
    snprintf(remoteMedia, sizeof remoteMedia, "%s:%d", ip, port);
    memset(&mediaAddr, 0, sizeof mediaAddr);
    mediaAddr.sin_family = AF_INET;
    mediaAddr.sin_port = htons(port);
    inet_pton(AF_INET, ip, &mediaAddr.sin_addr);
    snprintf(key, sizeof key, "a=rtpmap:%d ", pt);
    if ((a = strstr(body, key))) sscanf(a + strlen(key), "%63[^ \r\n]", codec);
    else if (pt == 0) strcpy(codec, "PCMU/8000");
    else if (pt == 8) strcpy(codec, "PCMA/8000");
    else if (pt == 9) strcpy(codec, "G722/8000");
}

/* The display name of a From/To value, if it has one. */
static void displayNameOf(const char *value, char *out, size_t size) {
    const char *lt = strchr(value, '<');
    out[0] = 0;
    if (value[0] == '"') sscanf(value + 1, "%127[^\"]", out);
    else if (lt && lt > value) snprintf(out, size, "%.*s", (int) (lt - value - (lt[-1] == ' ')), value);
}

static void uriOf(const char *value, char *out, size_t size) {
    const char *lt = strchr(value, '<');
    if (lt) sscanf(lt + 1, "%511[^>]", out); else snprintf(out, size, "%s", value);
}

static void handleResponse(const char *msg, Report *r) {
    int code = 0;
    char cseq[64] = "", method[16] = "", to[512], contact[512];
    sscanf(msg + 8, "%d %127[^\r\n]", &code, r->reason);
    header(msg, "CSeq", cseq, sizeof cseq);
    sscanf(cseq, "%*d %15s", method);
    if (strcmp(method, "INVITE") == 0) {
        if (code < 200) {
            if ((code == 180 || code == 183) && (phase == CALLING || phase == RINGING)) {
                phase = RINGING;
                r->state = 3;
                if (header(msg, "To", to, sizeof to)) displayNameOf(to, r->name, sizeof r->name);
                if (header(msg, "Contact", contact, sizeof contact)) uriOf(contact, r->contact, sizeof r->contact);
            }
            return;
        }
        if (header(msg, "To", to, sizeof to)) snprintf(toValue, sizeof toValue, "%s", to);
        if (code < 300) {
            if (header(msg, "Contact", contact, sizeof contact)) uriOf(contact, remoteTarget, sizeof remoteTarget);
            sendNewRequest("ACK", remoteTarget, 1);
            if (phase == CALLING || phase == RINGING) {
                phase = CONNECTED;
                readAnswer(msg);
                r->state = 5;
                r->media = 1;
            }
        } else {
            sendRequest("ACK", requestUri, inviteBranch, 1, "", "");
            if (phase != IDLE && phase != CONNECTED) {
                phase = IDLE;
                r->state = 6;
            }
        }
    } else if ((strcmp(method, "BYE") == 0 || strcmp(method, "CANCEL") == 0) && code >= 200 && phase == ENDING) {
        phase = IDLE;
        r->state = 6;
        r->media = strcmp(method, "BYE") == 0 ? 0 : -1;
    }
}

/* Answers a peer's BYE with 200 OK and ends the call. */
static void handleBye(const char *msg, Report *r) {
    char via[512] = "", from[512] = "", to[512] = "", cid[128] = "", cseq[64] = "", ok[4096];
    header(msg, "Via", via, sizeof via);
    header(msg, "From", from, sizeof from);
    header(msg, "To", to, sizeof to);
    header(msg, "Call-ID", cid, sizeof cid);
    header(msg, "CSeq", cseq, sizeof cseq);
    snprintf(ok, sizeof ok, "SIP/2.0 200 OK\r\nVia: %s\r\nFrom: %s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %s\r\n"
             "Content-Length: 0\r\n\r\n", via, from, to, cid, cseq);
    sendSip(ok);
    if (strcmp(cid, callId) == 0 && (phase == CONNECTED || phase == ENDING)) {
        phase = IDLE;
        r->state = 6;
        r->media = 0;
        strcpy(r->reason, "BYE");
    }
}

static void report(JNIEnv *env, const Report *r) {
    if (r->media == 0) (*env)->CallVoidMethod(env, owner, onMediaState, 0);
    if (r->state) {
        (*env)->PushLocalFrame(env, 4);
        (*env)->CallVoidMethod(env, owner, onCallState, r->state,
                               r->reason[0] ? (*env)->NewStringUTF(env, r->reason) : NULL,
                               r->name[0] ? (*env)->NewStringUTF(env, r->name) : NULL,
                               r->contact[0] ? (*env)->NewStringUTF(env, r->contact) : NULL);
        (*env)->PopLocalFrame(env, NULL);
    }
    if (r->media == 1) (*env)->CallVoidMethod(env, owner, onMediaState, 1);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *receiveLoop(void *unused) {
    JNIEnv *env;
    char buf[8192];
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    struct pollfd fds[2] = {{sipSock, POLLIN, 0}, {rtpSock, POLLIN, 0}};
    while (running) {
        if (poll(fds, 2, 100) <= 0) continue;
        if (fds[1].revents & POLLIN) {
            ssize_t n = recv(rtpSock, buf, sizeof buf, 0);
            pthread_mutex_lock(&lock);
            if (n > 0 && phase != IDLE) { rxPackets++; rxBytes += n; }
            pthread_mutex_unlock(&lock);
        }
        if (!(fds[0].revents & POLLIN)) continue;
        ssize_t n = recv(sipSock, buf, sizeof buf - 1, 0);
        if (n <= 0) continue;
        buf[n] = 0;
        Report r = {0, -1, "", "", ""};
        char cid[128] = "";
        pthread_mutex_lock(&lock);
        header(buf, "Call-ID", cid, sizeof cid);
        if (strncmp(buf, "SIP/2.0 ", 8) == 0 && strcmp(cid, callId) == 0) handleResponse(buf, &r);
        else if (strncmp(buf, "BYE ", 4) == 0) handleBye(buf, &r);
        pthread_mutex_unlock(&lock);
        report(env, &r);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int udpSocket(int *port) {
    struct sockaddr_in a = {0};
    socklen_t len = sizeof a;
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    a.sin_family = AF_INET;
    if (s < 0 || bind(s, (struct sockaddr *) &a, sizeof a) < 0) return -1;
    getsockname(s, (struct sockaddr *) &a, &len);
    *port = ntohs(a.sin_port);
    return s;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeStart(
        JNIEnv *env, jobject self, jstring username, jstring hostName, jstring uri, jstring authUser,
        jstring password, jint logLevel, jint useTls, jstring displayName, jobjectArray codecNames) {
    char proxyUri[512], proxyHost[256] = "", port[16] = "5060";
    struct addrinfo hints = {0}, *res;
    struct sockaddr_in local;
    socklen_t len = sizeof local;
    if (useTls) return 1; /* TLS transport is not supported by the stand-in */
    copyString(env, uri, proxyUri, sizeof proxyUri);
    sscanf(proxyUri, "sip:%255[^:;]:%15[0-9]", proxyHost, port);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(proxyHost, port, &hints, &res) != 0) return 2;
    sipSock = udpSocket(&localPort);
    int failed = sipSock < 0 || connect(sipSock, res->ai_addr, res->ai_addrlen) < 0;
    freeaddrinfo(res);
    if (!failed) rtpSock = udpSocket(&rtpPort);
    if (failed || rtpSock < 0) {
        if (sipSock >= 0) close(sipSock);
        sipSock = -1;
        return 3;
    }
    getsockname(sipSock, (struct sockaddr *) &local, &len);
    inet_ntop(AF_INET, &local.sin_addr, localIp, sizeof localIp);
    copyString(env, username, user, sizeof user);
    copyString(env, hostName, host, sizeof host);
    copyString(env, displayName, display, sizeof display);
    ncodecs = 0;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, codecNames) && ncodecs < 8; i++) {
        jstring c = (*env)->GetObjectArrayElement(env, codecNames, i);
        copyString(env, c, codecs[ncodecs++], sizeof codecs[0]);
        (*env)->DeleteLocalRef(env, c);
    }
    /* Seeded once, so that sessions started within one second get their own Call-IDs and tags */
    static int seeded = 0;
    if (!seeded++) srand((unsigned) time(NULL) ^ (unsigned) getpid());
    (*env)->GetJavaVM(env, &jvm);
    owner = (*env)->NewGlobalRef(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    onCallState = (*env)->GetMethodID(env, cls, "onNativeCallState",
                                      "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    onMediaState = (*env)->GetMethodID(env, cls, "onNativeMediaState", "(I)V");
    statsClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "ai/lormera/origonsip/CallStats"));
    statsInit = (*env)->GetMethodID(env, statsClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;JJJJJJ)V");
    phase = IDLE;
    callId[0] = 0;
    running = 1;
    pthread_create(&rxThread, NULL, receiveLoop, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeMakeCall(
        JNIEnv *env, jobject self, jstring uri, jobjectArray names, jobjectArray values) {
    char extra[4096] = "", sdp[2048], media[256], rtpmaps[1024] = "", rtpmap[64], name[256], value[1024];
    char sessionId[32];
    pthread_mutex_lock(&lock);
    if (!running || phase != IDLE) {
        pthread_mutex_unlock(&lock);
        return running ? 5 : 4; /* 4: not started, 5: a call is already up */
    }
    copyString(env, uri, requestUri, sizeof requestUri);
    for (jsize i = 0; names && values && i < (*env)->GetArrayLength(env, names); i++) {
        jstring n = (*env)->GetObjectArrayElement(env, names, i), v = (*env)->GetObjectArrayElement(env, values, i);
        copyString(env, n, name, sizeof name);
        copyString(env, v, value, sizeof value);
        snprintf(extra + strlen(extra), sizeof extra - strlen(extra), "%s: %s\r\n", name, value);
        (*env)->DeleteLocalRef(env, n);
        (*env)->DeleteLocalRef(env, v);
    }
    snprintf(extra + strlen(extra), sizeof extra - strlen(extra), "Content-Type: application/sdp\r\n");
    snprintf(media, sizeof media, "m=audio %d RTP/AVP", rtpPort);
    for (int i = 0; i < ncodecs; i++) {
        int pt = payloadType(codecs[i], i, rtpmap, sizeof rtpmap);
        snprintf(media + strlen(media), sizeof media - strlen(media), " %d", pt);
        snprintf(rtpmaps + strlen(rtpmaps), sizeof rtpmaps - strlen(rtpmaps), "a=rtpmap:%d %s\r\n", pt, rtpmap);
    }
    randomToken(sessionId, sizeof sessionId, "");
    snprintf(sdp, sizeof sdp,
             "v=0\r\no=- %s 1 IN IP4 %s\r\ns=origonsip\r\nc=IN IP4 %s\r\nt=0 0\r\n%s 101\r\n%s"
             "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\na=sendrecv\r\n",
             sessionId, localIp, localIp, media, rtpmaps);
    char tag[32];
    randomToken(tag, sizeof tag, "");
    if (display[0]) snprintf(fromValue, sizeof fromValue, "\"%s\" <sip:%s@%s>;tag=%s", display, user, host, tag);
    else snprintf(fromValue, sizeof fromValue, "<sip:%s@%s>;tag=%s", user, host, tag);
    snprintf(toValue, sizeof toValue, "<%s>", requestUri);
    snprintf(remoteTarget, sizeof remoteTarget, "%s", requestUri);
    randomToken(callId, sizeof callId, "");
    snprintf(callId + strlen(callId), sizeof callId - strlen(callId), "@%s", localIp);
    randomToken(inviteBranch, sizeof inviteBranch, "z9hG4bK");
    remoteMedia[0] = codec[0] = 0;
    txPackets = rxPackets = txBytes = rxBytes = 0;
    phase = CALLING;
    /* Reported before the INVITE goes out, so that no answer can be reported before it */
    Report r = {1, -1, "", "", ""};
    report(env, &r);
    sendRequest("INVITE", requestUri, inviteBranch, 1, extra, sdp);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* BYE for a connected call, CANCEL while calling or ringing; the caller holds the lock. */
static int endCall(void) {
    if (phase == CONNECTED) {
        sendNewRequest("BYE", remoteTarget, 2);
    } else if (phase == CALLING || phase == RINGING) {
        /* To has no tag yet: it is only replaced by a final answer's */
        sendRequest("CANCEL", requestUri, inviteBranch, 1, "", "");
    } else {
        return 6; /* no call to end */
    }
    phase = ENDING;
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeHangup(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int rc = running ? endCall() : 4;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeSendDtmf(JNIEnv *env, jobject self, jstring digits) {
    static const char events[] = "0123456789*#ABCD";
    char d[64];
    copyString(env, digits, d, sizeof d);
    pthread_mutex_lock(&lock);
    int rc = phase != CONNECTED ? 7 : 0; /* 7: no connected call */
    for (char *p = d; !rc && *p; p++) {
        if (!strchr(events, *p)) rc = 8; /* 8: not a DTMF digit */
    }
    unsigned int ssrc = (unsigned) rand(), timestamp = (unsigned) rand();
    for (char *p = d; !rc && *p; p++, timestamp += 800) {
        /* Three updates of a 100 ms event, then the end packet three times */
        for (int i = 0; i < 6; i++) {
            unsigned char pkt[16];
            unsigned short duration = (unsigned short) (i < 3 ? 160 * (i + 1) : 800);
            unsigned short seq = htons(rtpSeq++);
            unsigned int ts = htonl(timestamp), ss = htonl(ssrc);
            pkt[0] = 0x80;
            pkt[1] = (unsigned char) (101 | (i == 0 ? 0x80 : 0));
            memcpy(pkt + 2, &seq, 2);
            memcpy(pkt + 4, &ts, 4);
            memcpy(pkt + 8, &ss, 4);
            pkt[12] = (unsigned char) (strchr(events, *p) - events);
            pkt[13] = (unsigned char) ((i >= 3 ? 0x80 : 0) | 10);
            pkt[14] = (unsigned char) (duration >> 8);
            pkt[15] = (unsigned char) duration;
            if (sendto(rtpSock, pkt, sizeof pkt, 0, (struct sockaddr *) &mediaAddr, sizeof mediaAddr) > 0) {
                txPackets++;
                txBytes += sizeof pkt;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jobject JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeGetStats(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (!running || phase == IDLE) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    char remote[80], name[64];
    long tx = txPackets, rx = rxPackets, txb = txBytes, rxb = rxBytes;
    snprintf(remote, sizeof remote, "%s", remoteMedia);
    snprintf(name, sizeof name, "%s", codec);
    pthread_mutex_unlock(&lock);
    return (*env)->NewObject(env, statsClass, statsInit, (*env)->NewStringUTF(env, remote),
                             (*env)->NewStringUTF(env, name), (jlong) tx, (jlong) rx, (jlong) txb,
                             (jlong) rxb, (jlong) 0, (jlong) 0);
}

JNIEXPORT jint JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeSetMute(JNIEnv *env, jobject self, jint mute) {
    muted = mute;
    return 0;
}

JNIEXPORT void JNICALL Java_ai_lormera_origonsip_LormeraSip_nativeDestroy(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int ended = running && endCall() == 0;
    running = 0;
    phase = IDLE;
    pthread_mutex_unlock(&lock);
    if (!owner) return;
    pthread_join(rxThread, NULL);
    close(sipSock);
    close(rtpSock);
    sipSock = rtpSock = -1;
    if (ended) {
        Report r = {6, 0, "Shutdown", "", ""};
        report(env, &r);
    }
    (*env)->DeleteGlobalRef(env, owner);
    (*env)->DeleteGlobalRef(env, statsClass);
    owner = NULL;
}
