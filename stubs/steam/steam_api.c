/*
 * Stand-in for the Steam client and its relay network (see README). This is NOT Valve's code: it
 * answers the flat Steamworks calls that Galtalio's SteamNative, SteamDispatch and SteamSockets
 * make, keeping Steam's public function names, signatures, struct layouts, enum values and
 * callback ids, for one signed-in user per process.
 *
 * Settings, from the environment. Without the first three SteamAPI_InitFlat answers
 * NoSteamClient, as Steam does when no client is running:
 *   STEAM_STANDIN_ID       the SteamID64 this process is signed in as
 *   STEAM_STANDIN_NAME     its persona name
 *   STEAM_STANDIN_NET      the folder shared by all instances: it IS the Steam network
 *   STEAM_STANDIN_FRIENDS  its friends' SteamID64s, comma-separated (optional)
 *
 * The shared folder:
 *   users/<id>/name           persona name, written when that user's API starts (kept after)
 *   users/<id>/online         locked (flock) by that user's process while its API is up
 *   users/<id>/presence       its rich presence, one "key=value" a line
 *   users/<id>/invites/<any>.inv  an invite waiting for it: inviter's id, newline, connect string
 *   p2p/<id>-<port>           Unix stream socket of a P2P listen socket (SteamID, virtual port)
 *   drop-<id>                 when it appears, that user's live P2P connections drop as a network
 *                             fault would; the file is deleted
 *
 * Threading: one mutex guards all state. One background thread, started by the first
 * SteamAPI_InitFlat and stopped by the matching last SteamAPI_Shutdown, accepts, reads and writes
 * the P2P sockets and watches the folder, so the calls themselves only look at memory and never
 * block. Callbacks are only delivered through manual dispatch, the way the mod uses them.
 *
 * Between the two ends of a connection go frames: uint32 length (of type and body, in host byte
 * order, as both ends share one machine), uint8 type, body.
 *
 * Built with -DSTANDIN_PE_TOOL instead, this file is build.sh's post-link tool (see the end).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#ifndef STANDIN_PE_TOOL

#define EXPORT __attribute__((visibility("default")))

/* Steam's enum values and limits. */
enum { STATE_NONE = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 3, STATE_CLOSED_BY_PEER = 4,
       STATE_PROBLEM = 5 };                                     /* ESteamNetworkingConnectionState */
enum { RESULT_OK = 1, RESULT_NO_CONNECTION = 3, RESULT_INVALID_PARAM = 8,
       RESULT_INVALID_STATE = 11, RESULT_LIMIT_EXCEEDED = 25 };  /* EResult */
enum { END_REMOTE_TIMEOUT = 4001, END_MISC_TIMEOUT = 5003,
       END_P2P_RENDEZVOUS = 5008 };                               /* ESteamNetConnectionEnd */
enum { AVAIL_NEVER_TRIED = 1, AVAIL_CURRENT = 100 };            /* ESteamNetworkingAvailability */
enum { INIT_OK = 0, INIT_FAILED = 1, INIT_NO_STEAM_CLIENT = 2 }; /* ESteamAPIInitResult */
#define IDENTITY_STEAM_ID 16          /* k_ESteamNetworkingIdentityType_SteamID */
#define FRIEND_FLAG_IMMEDIATE 0x04    /* k_EFriendFlagImmediate */
#define RELATIONSHIP_FRIEND 3         /* k_EFriendRelationshipFriend */
#define CALLBACK_JOIN_REQUESTED 337   /* GameRichPresenceJoinRequested_t */
#define CALLBACK_STATUS_CHANGED 1221  /* SteamNetConnectionStatusChangedCallback_t */
#define APP_ID 480                    /* Spacewar, the app the mod runs as */
#define MAX_MESSAGE (512 * 1024)      /* k_cbMaxSteamNetworkingSocketsMessageSizeSend */
#define SEND_BUFFER (512 * 1024)      /* Steam's default send buffer */
#define PRESENCE_KEYS 30              /* k_cchMaxRichPresenceKeys */
#define PRESENCE_KEY 64               /* k_cchMaxRichPresenceKeyLength */
#define PRESENCE_VALUE 256            /* k_cchMaxRichPresenceValueLength */
#define NAME_MAX_LEN 128              /* k_cchPersonaNameMax */
#define AVATAR 64                     /* a medium avatar is 64 x 64 */

/* Stand-in limits: stop reading a connection while this much waits unreceived; folder scan period. */
#define RECEIVE_BUFFER (1024 * 1024)
#define SCAN_MILLIS 50
enum { FRAME_HELLO = 1, FRAME_ACCEPT = 2, FRAME_DATA = 3, FRAME_CLOSE = 4 };

/* Steam's structs, packed as Steam packs them off Windows (4). */
#pragma pack(push, 4)
typedef struct {
    int32_t m_eType;
    int32_t m_cbSize;
    union { uint64_t m_steamID64; char m_reserved[128]; };
} SteamNetworkingIdentity;

typedef struct {
    SteamNetworkingIdentity m_identityRemote;
    int64_t m_nUserData;
    uint32_t m_hListenSocket;
    uint8_t m_addrRemote[18];
    uint16_t m__pad1;
    uint32_t m_idPOPRemote, m_idPOPRelay;
    int32_t m_eState;
    int32_t m_eEndReason;
    char m_szEndDebug[128];
    char m_szConnectionDescription[128];
    int32_t m_nFlags;
    uint32_t reserved[63];
} SteamNetConnectionInfo_t;

typedef struct SteamNetworkingMessage_t {
    void *m_pData;
    int32_t m_cbSize;
    uint32_t m_conn;
    SteamNetworkingIdentity m_identityPeer;
    int64_t m_nConnUserData;
    int64_t m_usecTimeReceived;
    int64_t m_nMessageNumber;
    void (*m_pfnFreeData)(struct SteamNetworkingMessage_t *);
    void (*m_pfnRelease)(struct SteamNetworkingMessage_t *);
    int32_t m_nChannel;
    int32_t m_nFlags;
    int64_t m_nUserData;
    uint16_t m_idxLane;
    uint16_t _pad1__;
} SteamNetworkingMessage_t;

typedef struct {
    uint32_t m_hConn;
    SteamNetConnectionInfo_t m_info;
    int32_t m_eOldState;
} SteamNetConnectionStatusChangedCallback_t;

typedef struct {
    uint64_t m_steamIDFriend;
    char m_rgchConnect[256];
} GameRichPresenceJoinRequested_t;

typedef struct {
    int32_t m_eAvail;
    int32_t m_bPingMeasurementInProgress;
    int32_t m_eAvailNetworkConfig;
    int32_t m_eAvailAnyRelay;
    char m_debugMsg[256];
} SteamRelayNetworkStatus_t;

typedef struct {
    uint64_t m_gameID;
    uint32_t m_unGameIP;
    uint16_t m_usGamePort;
    uint16_t m_usQueryPort;
    uint64_t m_steamIDLobby;
} FriendGameInfo_t;
#pragma pack(pop)

typedef struct {
    int32_t m_hSteamUser;
    int32_t m_iCallback;
    uint8_t *m_pubParam;
    int32_t m_cubParam;
} CallbackMsg_t;

_Static_assert(sizeof(SteamNetworkingIdentity) == 136, "SteamNetworkingIdentity");
_Static_assert(sizeof(SteamNetConnectionInfo_t) == 696, "SteamNetConnectionInfo_t");
_Static_assert(offsetof(SteamNetConnectionInfo_t, m_eState) == 176, "m_eState");
_Static_assert(offsetof(SteamNetworkingMessage_t, m_identityPeer) == 16, "m_identityPeer");
_Static_assert(offsetof(GameRichPresenceJoinRequested_t, m_rgchConnect) == 8, "m_rgchConnect");
_Static_assert(offsetof(SteamRelayNetworkStatus_t, m_debugMsg) == 16, "m_debugMsg");

/* A received message; the payload follows it in the same allocation. */
typedef struct Message {
    SteamNetworkingMessage_t m; /* first, so the pointer handed out is the allocation */
    struct Message *next;
} Message;

/* One end of a P2P connection. */
typedef struct Conn {
    struct Conn *next;
    uint32_t handle;
    int fd;                  /* -1 once the socket is gone */
    int state, end_reason;
    char end_debug[128];
    uint64_t peer;           /* the SteamID at the other end */
    uint32_t listen;         /* the listen socket it came in on; 0 if this end dialled */
    int port;                /* virtual port */
    bool hidden;             /* accepted, its hello not read yet: the app does not see it */
    bool app_closed;         /* the app closed its handle: send what is queued, then forget it */
    uint8_t *out; size_t out_off, out_len, out_cap; /* frames not yet written */
    uint8_t *in; size_t in_len, in_cap;             /* bytes read, not yet a whole frame */
    Message *head, *tail; size_t queued;            /* messages the app has not received */
    int64_t received_count;
} Conn;

typedef struct Listener {
    struct Listener *next;
    uint32_t handle;
    int fd, port;
    char path[sizeof(((struct sockaddr_un *)0)->sun_path)];
} Listener;

typedef struct Callback {
    struct Callback *next;
    int id, size;
    uint8_t data[];
} Callback;

typedef struct Str { struct Str *next; char s[]; } Str;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* all state below */
static pthread_mutex_t life = PTHREAD_MUTEX_INITIALIZER; /* InitFlat and Shutdown, one at a time */
static int api_users;       /* InitFlat calls not yet matched by a Shutdown */
static uint64_t me;
static char my_name[NAME_MAX_LEN];
static char net[64];       /* short enough for a socket path below it */
static uint64_t friends[256];
static int friend_count;
static int online_fd = -1, wake_fd[2] = {-1, -1};
static pthread_t io_thread;
static bool running, manual_dispatch, relay_started;
static Conn *conns;
static Listener *listeners;
static uint32_t next_handle = 1;
static Callback *callbacks, *current_callback;
static char presence[PRESENCE_KEYS][2][PRESENCE_VALUE + 1];
static int presence_count;
static uint64_t avatar_ids[1024];
static int avatar_count;
static Str *strings;
static unsigned invite_seq;
static char interfaces[5]; /* the interface pointers handed out: only their addresses matter */

/* ---- small helpers ---- */

static int64_t now_usec(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

/* A string that stays valid for the life of the process, as Steam's returned strings do. */
static const char *intern(const char *s) {
    for (Str *i = strings; i; i = i->next)
        if (strcmp(i->s, s) == 0) return i->s;
    Str *n = malloc(sizeof(Str) + strlen(s) + 1);
    if (!n) return "";
    strcpy(n->s, s);
    n->next = strings;
    strings = n;
    return n->s;
}

static void user_path(char *buf, uint64_t id, const char *file) {
    snprintf(buf, PATH_MAX, "%s/users/%llu/%s", net, (unsigned long long)id, file);
}

static void mkdirs(const char *path) {
    char p[PATH_MAX];
    snprintf(p, sizeof p, "%s", path);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0777); *s = '/'; }
    mkdir(p, 0777);
}

/* Reads a whole (small) file as a string; false when it cannot be read. */
static bool read_file(const char *path, char *buf, size_t cap) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return false;
    size_t len = 0;
    ssize_t got;
    while (len + 1 < cap && (got = read(fd, buf + len, cap - 1 - len)) > 0) len += got;
    close(fd);
    buf[len] = 0;
    return true;
}

/* Writes through a temporary file and a rename, so readers never see half a file. */
static void write_file(const char *path, const char *text) {
    char tmp[PATH_MAX + 32];
    snprintf(tmp, sizeof tmp, "%s.%d.tmp", path, (int)getpid());
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return;
    bool ok = write(fd, text, strlen(text)) == (ssize_t)strlen(text);
    close(fd);
    if (!ok || rename(tmp, path) != 0) unlink(tmp);
}

/* Online while that user's process holds the lock on its "online" file. */
static bool online(uint64_t id) {
    if (id == me && api_users > 0) return true;
    char path[PATH_MAX];
    user_path(path, id, "online");
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return false;
    bool up = flock(fd, LOCK_SH | LOCK_NB) != 0 && errno == EWOULDBLOCK;
    close(fd); /* also drops the lock just taken, if it was free */
    return up;
}

static bool is_friend(uint64_t id) {
    for (int i = 0; i < friend_count; i++)
        if (friends[i] == id) return true;
    return false;
}

static void wake(void) {
    if (wake_fd[1] >= 0 && write(wake_fd[1], "", 1) < 0) { /* already awake: the pipe is full */ }
}

/* Queues a callback for SteamAPI_ManualDispatch_GetNextCallback. */
static void post(int id, const void *data, int size) {
    if (!manual_dispatch) return;
    Callback *cb = malloc(sizeof(Callback) + size);
    if (!cb) return;
    cb->next = NULL;
    cb->id = id;
    cb->size = size;
    memcpy(cb->data, data, size);
    Callback **tail = &callbacks;
    while (*tail) tail = &(*tail)->next;
    *tail = cb;
}

/* ---- connections ---- */

static void fill_info(Conn *c, SteamNetConnectionInfo_t *info) {
    memset(info, 0, sizeof *info);
    if (c->peer) {
        info->m_identityRemote.m_eType = IDENTITY_STEAM_ID;
        info->m_identityRemote.m_cbSize = sizeof(uint64_t);
        info->m_identityRemote.m_steamID64 = c->peer;
    }
    info->m_hListenSocket = c->listen;
    info->m_eState = c->state;
    info->m_eEndReason = c->end_reason;
    snprintf(info->m_szEndDebug, sizeof info->m_szEndDebug, "%s", c->end_debug);
    snprintf(info->m_szConnectionDescription, sizeof info->m_szConnectionDescription,
             "#%u P2P steamid:%llu vport %d", c->handle, (unsigned long long)c->peer, c->port);
}

/* Moves a connection to a new state and tells the app, as Steam's callback 1221 does. */
static void set_state(Conn *c, int state, int reason, const char *debug) {
    if (c->state == state) return;
    int old = c->state;
    c->state = state;
    if (reason) {
        c->end_reason = reason;
        snprintf(c->end_debug, sizeof c->end_debug, "%s", debug);
    }
    if (c->hidden || c->app_closed) return;
    SteamNetConnectionStatusChangedCallback_t cb;
    memset(&cb, 0, sizeof cb);
    cb.m_hConn = c->handle;
    fill_info(c, &cb.m_info);
    cb.m_eOldState = old;
    post(CALLBACK_STATUS_CHANGED, &cb, sizeof cb);
}

static void close_fd(Conn *c) {
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
    c->out_off = c->out_len = 0;
}

/* The socket is gone without a goodbye: a problem, as a timeout is in Steam. */
static void lose(Conn *c, int reason, const char *debug) {
    close_fd(c);
    if (c->state == STATE_CONNECTING || c->state == STATE_CONNECTED)
        set_state(c, STATE_PROBLEM, reason, debug);
}

static void flush_out(Conn *c) {
    while (c->fd >= 0 && c->out_off < c->out_len) {
        ssize_t put = send(c->fd, c->out + c->out_off, c->out_len - c->out_off,
                           MSG_DONTWAIT | MSG_NOSIGNAL);
        if (put > 0) c->out_off += put;
        else if (put < 0 && errno == EINTR) continue;
        else if (put < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) return; /* the thread waits */
        else lose(c, END_REMOTE_TIMEOUT, "the peer is gone");
    }
    c->out_off = c->out_len = 0;
}

static bool queue_frame(Conn *c, int type, const void *body, size_t n) {
    if (c->fd < 0) return false;
    if (c->out_off > 0) { /* drop what was written already */
        memmove(c->out, c->out + c->out_off, c->out_len - c->out_off);
        c->out_len -= c->out_off;
        c->out_off = 0;
    }
    if (c->out_len + 5 + n > c->out_cap) {
        size_t cap = (c->out_len + 5 + n) * 2;
        uint8_t *grown = realloc(c->out, cap);
        if (!grown) return false;
        c->out = grown;
        c->out_cap = cap;
    }
    uint32_t len = (uint32_t)n + 1;
    memcpy(c->out + c->out_len, &len, 4);
    c->out[c->out_len + 4] = (uint8_t)type;
    if (n) memcpy(c->out + c->out_len + 5, body, n);
    c->out_len += 5 + n;
    return true;
}

static void free_messages(Conn *c) {
    while (c->head) {
        Message *m = c->head;
        c->head = m->next;
        free(m);
    }
    c->tail = NULL;
    c->queued = 0;
}

static void release_message(SteamNetworkingMessage_t *m) {
    free(m);
}

/* One whole frame from the other end. */
static void on_frame(Conn *c, int type, const uint8_t *body, size_t n) {
    if (type == FRAME_HELLO && c->hidden && n >= 8) {
        memcpy(&c->peer, body, 8);
        c->hidden = false; /* an incoming connection: Connecting until the app accepts it */
        set_state(c, STATE_CONNECTING, 0, "");
    } else if (type == FRAME_ACCEPT && !c->listen && c->state == STATE_CONNECTING) {
        set_state(c, STATE_CONNECTED, 0, "");
    } else if (type == FRAME_DATA && !c->hidden && !c->app_closed) {
        Message *m = calloc(1, sizeof(Message) + n);
        if (!m) return;
        memcpy(m + 1, body, n);
        m->m.m_pData = m + 1;
        m->m.m_cbSize = (int32_t)n;
        m->m.m_conn = c->handle;
        m->m.m_identityPeer.m_eType = IDENTITY_STEAM_ID;
        m->m.m_identityPeer.m_cbSize = sizeof(uint64_t);
        m->m.m_identityPeer.m_steamID64 = c->peer;
        m->m.m_usecTimeReceived = now_usec();
        m->m.m_nMessageNumber = ++c->received_count;
        m->m.m_pfnRelease = release_message;
        if (c->tail) c->tail->next = m; else c->head = m;
        c->tail = m;
        c->queued += n;
    } else if (type == FRAME_CLOSE) {
        int32_t reason = 0;
        char debug[128] = "";
        if (n >= 4) {
            memcpy(&reason, body, 4);
            snprintf(debug, sizeof debug, "%.*s", (int)(n - 4), (const char *)body + 4);
        }
        close_fd(c);
        set_state(c, STATE_CLOSED_BY_PEER, reason ? reason : 1000, debug);
    }
}

/* Reads what the socket has and turns whole frames into state changes and messages. */
static void read_in(Conn *c) {
    while (c->fd >= 0 && c->queued < RECEIVE_BUFFER) {
        if (c->in_cap - c->in_len < 65536) {
            uint8_t *grown = realloc(c->in, c->in_cap + 65536);
            if (!grown) return;
            c->in = grown;
            c->in_cap += 65536;
        }
        ssize_t got = recv(c->fd, c->in + c->in_len, c->in_cap - c->in_len, MSG_DONTWAIT);
        if (got < 0 && errno == EINTR) continue;
        if (got < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) return;
        if (got <= 0) { lose(c, END_REMOTE_TIMEOUT, "the peer is gone"); return; }
        c->in_len += got;
        while (c->fd >= 0 && c->in_len >= 4) {
            uint32_t len;
            memcpy(&len, c->in, 4);
            if (len == 0 || len > MAX_MESSAGE + 256) { lose(c, END_REMOTE_TIMEOUT, "garbled"); return; }
            if (c->in_len < 4 + (size_t)len) break;
            on_frame(c, c->in[4], c->in + 5, len - 1);
            if (c->fd < 0) return;
            c->in_len -= 4 + len;
            memmove(c->in, c->in + 4 + len, c->in_len);
        }
    }
}

static Conn *new_conn(int fd, uint64_t peer, int port, uint32_t listen) {
    Conn *c = calloc(1, sizeof(Conn));
    if (!c) return NULL;
    c->handle = next_handle++;
    c->fd = fd;
    c->peer = peer;
    c->port = port;
    c->listen = listen;
    c->next = conns;
    conns = c;
    return c;
}

/* A connection handle the app may use. */
static Conn *find(uint32_t handle) {
    for (Conn *c = conns; c; c = c->next)
        if (c->handle == handle && !c->hidden && !c->app_closed) return c;
    return NULL;
}

/* Forgets connections nobody needs any more. */
static void reap(void) {
    for (Conn **p = &conns; *p;) {
        Conn *c = *p;
        bool done = c->hidden ? c->fd < 0 : c->app_closed && (c->fd < 0 || c->out_len == 0);
        if (!done) { p = &c->next; continue; }
        close_fd(c);
        free_messages(c);
        free(c->out);
        free(c->in);
        *p = c->next;
        free(c);
    }
}

/* A drop-<id> file: every live connection of this process fails as a network fault would. */
static void drop_all(void) {
    for (Conn *c = conns; c; c = c->next)
        if (c->fd >= 0) lose(c, END_MISC_TIMEOUT, "connection dropped (drop file in the shared folder)");
    reap();
}

/* Invites waiting in this user's folder become callback 337, as if the user accepted them. */
static void take_invites(void) {
    char dir[PATH_MAX];
    user_path(dir, me, "invites");
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    while ((e = readdir(d))) {
        size_t len = strlen(e->d_name);
        if (len < 4 || strcmp(e->d_name + len - 4, ".inv") != 0) continue;
        char path[PATH_MAX + 256], text[512];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        bool got = read_file(path, text, sizeof text);
        unlink(path);
        char *connect = got ? strchr(text, '\n') : NULL;
        if (!connect) continue;
        GameRichPresenceJoinRequested_t cb;
        memset(&cb, 0, sizeof cb);
        cb.m_steamIDFriend = strtoull(text, NULL, 10);
        snprintf(cb.m_rgchConnect, sizeof cb.m_rgchConnect, "%s", connect + 1);
        post(CALLBACK_JOIN_REQUESTED, &cb, sizeof cb);
    }
    closedir(d);
}

static void scan_folder(void) {
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s/drop-%llu", net, (unsigned long long)me);
    if (unlink(path) == 0) drop_all();
    if (manual_dispatch) take_invites();
}

static void accept_all(Listener *l) {
    int fd;
    while ((fd = accept4(l->fd, NULL, NULL, SOCK_NONBLOCK | SOCK_CLOEXEC)) >= 0) {
        Conn *c = new_conn(fd, 0, l->port, l->handle);
        if (!c) { close(fd); continue; }
        c->hidden = true; /* until the dialler's hello says who it is */
        read_in(c);
    }
}

/* The background thread: poll every socket, then do the I/O under the lock. */
static void *io_main(void *unused) {
    struct pollfd *fds = NULL;
    uint32_t *handles = NULL;
    size_t cap = 0;
    int64_t last_scan = 0;
    (void)unused;
    pthread_mutex_lock(&lock);
    while (running) {
        size_t n = 1, need = 1;
        for (Listener *l = listeners; l; l = l->next) need++;
        for (Conn *c = conns; c; c = c->next) need++;
        if (need > cap) {
            cap = need * 2;
            fds = realloc(fds, cap * sizeof *fds);
            handles = realloc(handles, cap * sizeof *handles);
            if (!fds || !handles) abort();
        }
        fds[0] = (struct pollfd){.fd = wake_fd[0], .events = POLLIN};
        for (Listener *l = listeners; l; l = l->next, n++) {
            fds[n] = (struct pollfd){.fd = l->fd, .events = POLLIN};
            handles[n] = l->handle;
        }
        for (Conn *c = conns; c; c = c->next) {
            /* A connection whose app is behind on receiving is not read: backpressure. */
            short events = (c->queued < RECEIVE_BUFFER ? POLLIN : 0)
                           | (c->out_off < c->out_len ? POLLOUT : 0);
            if (c->fd < 0 || !events) continue;
            fds[n] = (struct pollfd){.fd = c->fd, .events = events};
            handles[n++] = c->handle;
        }
        pthread_mutex_unlock(&lock);
        poll(fds, n, SCAN_MILLIS);
        pthread_mutex_lock(&lock);
        char drain[64];
        while (read(wake_fd[0], drain, sizeof drain) > 0) {}
        for (size_t i = 1; i < n; i++) {
            if (!fds[i].revents) continue;
            for (Listener *l = listeners; l; l = l->next)
                if (l->handle == handles[i] && l->fd == fds[i].fd) accept_all(l);
            for (Conn *c = conns; c; c = c->next) {
                if (c->handle != handles[i] || c->fd != fds[i].fd) continue;
                if (fds[i].revents & POLLOUT) flush_out(c);
                if (fds[i].revents & (POLLIN | POLLHUP | POLLERR)) read_in(c);
            }
        }
        reap();
        if (now_usec() - last_scan >= SCAN_MILLIS * 1000) {
            scan_folder();
            last_scan = now_usec();
        }
    }
    pthread_mutex_unlock(&lock);
    free(fds);
    free(handles);
    return NULL;
}

/* ---- SteamAPI: start and stop ---- */

static int init_failed(char *err, int code, const char *message) {
    if (err) snprintf(err, 1024, "%s", message);
    return code;
}

EXPORT int SteamAPI_InitFlat(char *err) {
    pthread_mutex_lock(&life);
    if (api_users > 0) { /* a second SteamNative in this process: share the running one */
        pthread_mutex_lock(&lock);
        api_users++;
        pthread_mutex_unlock(&lock);
        pthread_mutex_unlock(&life);
        return init_failed(err, INIT_OK, "");
    }
    const char *id = getenv("STEAM_STANDIN_ID"), *name = getenv("STEAM_STANDIN_NAME");
    const char *folder = getenv("STEAM_STANDIN_NET"), *list = getenv("STEAM_STANDIN_FRIENDS");
    uint64_t steam_id = id ? strtoull(id, NULL, 10) : 0;
    int code = INIT_OK;
    const char *message = "";
    if (!steam_id || !name || !*name || !folder || !*folder) {
        code = INIT_NO_STEAM_CLIENT;
        message = "No Steam client is running (Steam stand-in: set STEAM_STANDIN_ID, "
                  "STEAM_STANDIN_NAME and STEAM_STANDIN_NET)";
    } else if (strlen(folder) >= sizeof net) {
        code = INIT_FAILED;
        message = "Steam stand-in: STEAM_STANDIN_NET is too long a path for Unix sockets (63 at most)";
    }
    if (code != INIT_OK) {
        pthread_mutex_unlock(&life);
        return init_failed(err, code, message);
    }

    pthread_mutex_lock(&lock);
    me = steam_id;
    snprintf(my_name, sizeof my_name, "%s", name);
    snprintf(net, sizeof net, "%s", folder);
    friend_count = 0;
    for (const char *s = list ? list : ""; *s && friend_count < 256;) {
        char *end;
        uint64_t f = strtoull(s, &end, 10);
        if (f) friends[friend_count++] = f;
        s = end == s ? s + 1 : end;
    }
    char path[PATH_MAX];
    user_path(path, me, "invites");
    mkdirs(path);
    snprintf(path, sizeof path, "%s/p2p", net);
    mkdirs(path);
    user_path(path, me, "name");
    write_file(path, my_name);
    user_path(path, me, "online");
    online_fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0644);
    if (online_fd < 0 || flock(online_fd, LOCK_EX | LOCK_NB) != 0) {
        if (online_fd >= 0) close(online_fd);
        online_fd = -1;
        pthread_mutex_unlock(&lock);
        pthread_mutex_unlock(&life);
        return init_failed(err, INIT_FAILED, "Steam stand-in: this user is already signed in "
                                             "in another process, or the shared folder is not writable");
    }
    if (pipe2(wake_fd, O_NONBLOCK | O_CLOEXEC) != 0) abort();
    running = true;
    api_users = 1;
    pthread_mutex_unlock(&lock);
    pthread_create(&io_thread, NULL, io_main, NULL);
    pthread_mutex_unlock(&life);
    return init_failed(err, INIT_OK, "");
}

EXPORT void SteamAPI_Shutdown(void) {
    pthread_mutex_lock(&life);
    pthread_mutex_lock(&lock);
    if (api_users == 0 || --api_users > 0) { /* not started, or another user still has it up */
        pthread_mutex_unlock(&lock);
        pthread_mutex_unlock(&life);
        return;
    }
    running = false;
    wake();
    pthread_mutex_unlock(&lock);
    pthread_join(io_thread, NULL);

    pthread_mutex_lock(&lock);
    /* Peers see an orderly close, as when a game quits. */
    for (Conn *c = conns; c; c = c->next) {
        static const char bye[] = "\0\0\0\0the peer's Steam API shut down";
        if (!c->hidden && !c->app_closed) queue_frame(c, FRAME_CLOSE, bye, sizeof bye - 1);
        flush_out(c);
        c->app_closed = true;
        close_fd(c);
    }
    reap();
    while (listeners) {
        Listener *l = listeners;
        listeners = l->next;
        close(l->fd);
        unlink(l->path);
        free(l);
    }
    while (callbacks) {
        Callback *cb = callbacks;
        callbacks = cb->next;
        free(cb);
    }
    free(current_callback);
    current_callback = NULL;
    char path[PATH_MAX];
    user_path(path, me, "presence"); /* rich presence ends with the game */
    unlink(path);
    presence_count = 0;
    close(online_fd);
    close(wake_fd[0]);
    close(wake_fd[1]);
    online_fd = wake_fd[0] = wake_fd[1] = -1;
    manual_dispatch = relay_started = false;
    pthread_mutex_unlock(&lock);
    pthread_mutex_unlock(&life);
}

/* Callbacks are only handed out through manual dispatch, so there is nothing to run here. */
EXPORT void SteamAPI_RunCallbacks(void) {}

static void *interface(int i) {
    pthread_mutex_lock(&lock);
    void *p = api_users > 0 ? &interfaces[i] : NULL;
    pthread_mutex_unlock(&lock);
    return p;
}

EXPORT void *SteamAPI_SteamUser_v023(void) { return interface(0); }
EXPORT void *SteamAPI_SteamFriends_v017(void) { return interface(1); }
EXPORT void *SteamAPI_SteamUtils_v010(void) { return interface(2); }
EXPORT void *SteamAPI_SteamNetworkingUtils_SteamAPI_v004(void) { return interface(3); }
EXPORT void *SteamAPI_SteamNetworkingSockets_SteamAPI_v012(void) { return interface(4); }

/* ---- manual dispatch ---- */

EXPORT void SteamAPI_ManualDispatch_Init(void) {
    pthread_mutex_lock(&lock);
    manual_dispatch = true;
    pthread_mutex_unlock(&lock);
}

EXPORT int32_t SteamAPI_GetHSteamPipe(void) {
    pthread_mutex_lock(&lock);
    int32_t pipe = api_users > 0 ? 1 : 0;
    pthread_mutex_unlock(&lock);
    return pipe;
}

/* The background thread already did the frame's work. */
EXPORT void SteamAPI_ManualDispatch_RunFrame(int32_t pipe) { (void)pipe; }

EXPORT bool SteamAPI_ManualDispatch_GetNextCallback(int32_t pipe, CallbackMsg_t *msg) {
    (void)pipe;
    pthread_mutex_lock(&lock);
    free(current_callback); /* the app should have freed it; Steam would assert */
    current_callback = callbacks;
    if (current_callback) {
        callbacks = current_callback->next;
        msg->m_hSteamUser = 1;
        msg->m_iCallback = current_callback->id;
        msg->m_pubParam = current_callback->data;
        msg->m_cubParam = current_callback->size;
    }
    pthread_mutex_unlock(&lock);
    return current_callback != NULL;
}

EXPORT void SteamAPI_ManualDispatch_FreeLastCallback(int32_t pipe) {
    (void)pipe;
    pthread_mutex_lock(&lock);
    free(current_callback);
    current_callback = NULL;
    pthread_mutex_unlock(&lock);
}

/* ---- ISteamUser ---- */

EXPORT uint64_t SteamAPI_ISteamUser_GetSteamID(void *self) {
    (void)self;
    return me;
}

/* ---- ISteamFriends ---- */

EXPORT const char *SteamAPI_ISteamFriends_GetPersonaName(void *self) {
    (void)self;
    return my_name;
}

EXPORT int SteamAPI_ISteamFriends_GetFriendCount(void *self, int flags) {
    (void)self;
    return flags & FRIEND_FLAG_IMMEDIATE ? friend_count : 0;
}

EXPORT uint64_t SteamAPI_ISteamFriends_GetFriendByIndex(void *self, int index, int flags) {
    (void)self;
    return flags & FRIEND_FLAG_IMMEDIATE && index >= 0 && index < friend_count ? friends[index] : 0;
}

/* The name a user's process last wrote to the shared folder; "[unknown]" for one never seen. */
EXPORT const char *SteamAPI_ISteamFriends_GetFriendPersonaName(void *self, uint64_t id) {
    (void)self;
    char path[PATH_MAX], name[NAME_MAX_LEN];
    pthread_mutex_lock(&lock);
    user_path(path, id, "name");
    const char *result = id == me ? my_name
                         : read_file(path, name, sizeof name) && *name ? intern(name) : "[unknown]";
    pthread_mutex_unlock(&lock);
    return result;
}

EXPORT int SteamAPI_ISteamFriends_GetFriendPersonaState(void *self, uint64_t id) {
    (void)self;
    pthread_mutex_lock(&lock);
    int state = online(id) ? 1 : 0; /* k_EPersonaStateOnline, k_EPersonaStateOffline */
    pthread_mutex_unlock(&lock);
    return state;
}

EXPORT int SteamAPI_ISteamFriends_GetFriendRelationship(void *self, uint64_t id) {
    (void)self;
    return is_friend(id) ? RELATIONSHIP_FRIEND : 0;
}

/* Everyone who is up plays the mod's app. */
EXPORT bool SteamAPI_ISteamFriends_GetFriendGamePlayed(void *self, uint64_t id, FriendGameInfo_t *info) {
    (void)self;
    pthread_mutex_lock(&lock);
    bool up = online(id);
    pthread_mutex_unlock(&lock);
    if (up && info) {
        memset(info, 0, sizeof *info);
        info->m_gameID = APP_ID;
    }
    return up;
}

/* Everything is read straight from the shared folder, so nothing is ever still being fetched. */
EXPORT bool SteamAPI_ISteamFriends_RequestUserInformation(void *self, uint64_t id, bool name_only) {
    (void)self; (void)id; (void)name_only;
    return false;
}

static void write_presence(void) {
    char path[PATH_MAX], text[PRESENCE_KEYS * (PRESENCE_KEY + PRESENCE_VALUE + 4)] = "";
    size_t len = 0;
    for (int i = 0; i < presence_count; i++)
        len += snprintf(text + len, sizeof text - len, "%s=%s\n", presence[i][0], presence[i][1]);
    user_path(path, me, "presence");
    write_file(path, text);
}

EXPORT bool SteamAPI_ISteamFriends_SetRichPresence(void *self, const char *key, const char *value) {
    (void)self;
    if (!key || !*key || strlen(key) >= PRESENCE_KEY || strpbrk(key, "=\n")
        || (value && (strlen(value) >= PRESENCE_VALUE || strchr(value, '\n'))))
        return false;
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < presence_count && strcmp(presence[i][0], key) != 0) i++;
    bool ok = true;
    if (!value || !*value) { /* an empty value deletes the key */
        if (i < presence_count) memcpy(presence[i], presence[--presence_count], sizeof presence[i]);
    } else if (i < PRESENCE_KEYS) {
        snprintf(presence[i][0], sizeof presence[i][0], "%s", key);
        snprintf(presence[i][1], sizeof presence[i][1], "%s", value);
        if (i == presence_count) presence_count++;
    } else {
        ok = false; /* too many keys */
    }
    if (ok && api_users > 0) write_presence();
    pthread_mutex_unlock(&lock);
    return ok;
}

EXPORT void SteamAPI_ISteamFriends_ClearRichPresence(void *self) {
    (void)self;
    char path[PATH_MAX];
    pthread_mutex_lock(&lock);
    presence_count = 0;
    user_path(path, me, "presence");
    unlink(path);
    pthread_mutex_unlock(&lock);
}

/* A user's rich presence value, or "" when unset or while the user is offline. */
EXPORT const char *SteamAPI_ISteamFriends_GetFriendRichPresence(void *self, uint64_t id, const char *key) {
    (void)self;
    char path[PATH_MAX], text[sizeof presence + PRESENCE_KEYS * 2];
    const char *result = "";
    size_t key_len = key ? strlen(key) : 0;
    pthread_mutex_lock(&lock);
    user_path(path, id, "presence");
    if (key_len && online(id) && read_file(path, text, sizeof text)) {
        for (char *line = strtok(text, "\n"); line; line = strtok(NULL, "\n"))
            if (strncmp(line, key, key_len) == 0 && line[key_len] == '=') {
                result = intern(line + key_len + 1);
                break;
            }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Drops the invite into the friend's folder; that friend's process turns it into callback 337. */
EXPORT bool SteamAPI_ISteamFriends_InviteUserToGame(void *self, uint64_t id, const char *connect) {
    (void)self;
    if (!connect || strlen(connect) >= PRESENCE_VALUE || strchr(connect, '\n') || !is_friend(id))
        return false;
    char dir[PATH_MAX], path[PATH_MAX + 64], text[PRESENCE_VALUE + 32];
    pthread_mutex_lock(&lock);
    bool up = api_users > 0;
    if (up) {
        user_path(dir, id, "invites");
        mkdirs(dir);
        snprintf(path, sizeof path, "%s/%llu-%d-%u.inv", dir, (unsigned long long)me,
                 (int)getpid(), ++invite_seq);
        snprintf(text, sizeof text, "%llu\n%s", (unsigned long long)me, connect);
        write_file(path, text);
    }
    pthread_mutex_unlock(&lock);
    return up;
}

/* Every user has a medium avatar; its image handle is its place in this table, plus one. */
EXPORT int SteamAPI_ISteamFriends_GetMediumFriendAvatar(void *self, uint64_t id) {
    (void)self;
    if (!id) return 0;
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < avatar_count && avatar_ids[i] != id) i++;
    if (i == avatar_count && avatar_count < 1024) avatar_ids[avatar_count++] = id;
    int image = i < avatar_count ? i + 1 : 0;
    pthread_mutex_unlock(&lock);
    return image;
}

/* ---- ISteamUtils ---- */

static uint64_t avatar_of(int image) {
    pthread_mutex_lock(&lock);
    uint64_t id = image > 0 && image <= avatar_count ? avatar_ids[image - 1] : 0;
    pthread_mutex_unlock(&lock);
    return id;
}

EXPORT bool SteamAPI_ISteamUtils_GetImageSize(void *self, int image, uint32_t *width, uint32_t *height) {
    (void)self;
    if (!avatar_of(image)) return false;
    *width = *height = AVATAR;
    return true;
}

/* An 8 x 8 mirrored pattern of 8-pixel cells in two colours, all taken from the SteamID. */
EXPORT bool SteamAPI_ISteamUtils_GetImageRGBA(void *self, int image, uint8_t *dest, int size) {
    (void)self;
    uint64_t h = avatar_of(image);
    if (!h || size < AVATAR * AVATAR * 4) return false;
    h ^= h >> 33; h *= 0xff51afd7ed558ccdULL; h ^= h >> 33; h *= 0xc4ceb9fe1a85ec53ULL; h ^= h >> 33;
    uint8_t fg[3] = {h & 0x7f, (h >> 8) & 0x7f, (h >> 16) & 0x7f};
    uint8_t bg[3] = {0xff - fg[2] / 4, 0xff - fg[0] / 4, 0xff - fg[1] / 4};
    for (int y = 0; y < AVATAR; y++)
        for (int x = 0; x < AVATAR; x++) {
            int cx = x / 8 < 4 ? x / 8 : 7 - x / 8, cy = y / 8;
            const uint8_t *c = (h >> (24 + cy * 4 + cx)) & 1 ? fg : bg;
            uint8_t *p = dest + (y * AVATAR + x) * 4;
            p[0] = c[0]; p[1] = c[1]; p[2] = c[2]; p[3] = 0xff;
        }
    return true;
}

/* ---- ISteamNetworkingUtils: the relay network is the shared folder, there as soon as asked for ---- */

EXPORT void SteamAPI_ISteamNetworkingUtils_InitRelayNetworkAccess(void *self) {
    (void)self;
    pthread_mutex_lock(&lock);
    relay_started = api_users > 0;
    pthread_mutex_unlock(&lock);
}

EXPORT int SteamAPI_ISteamNetworkingUtils_GetRelayNetworkStatus(void *self, SteamRelayNetworkStatus_t *status) {
    (void)self;
    pthread_mutex_lock(&lock);
    int avail = relay_started ? AVAIL_CURRENT : AVAIL_NEVER_TRIED;
    if (status) {
        memset(status, 0, sizeof *status);
        status->m_eAvail = status->m_eAvailNetworkConfig = status->m_eAvailAnyRelay = avail;
        snprintf(status->m_debugMsg, sizeof status->m_debugMsg, relay_started
                 ? "Steam stand-in relay: the shared folder %s" : "relay network access not started",
                 net);
    }
    pthread_mutex_unlock(&lock);
    return avail;
}

/* ---- ISteamNetworkingSockets ---- */

static void socket_path(char *buf, size_t cap, uint64_t id, int port) {
    snprintf(buf, cap, "%s/p2p/%llu-%d", net, (unsigned long long)id, port);
}

EXPORT uint32_t SteamAPI_ISteamNetworkingSockets_CreateListenSocketP2P(void *self, int port, int n_options,
                                                                        const void *options) {
    (void)self; (void)n_options; (void)options;
    uint32_t handle = 0;
    pthread_mutex_lock(&lock);
    Listener *l = calloc(1, sizeof(Listener));
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    socket_path(addr.sun_path, sizeof addr.sun_path, me, port);
    bool taken = false;
    for (Listener *i = listeners; i; i = i->next) taken |= i->port == port;
    int fd = l && !taken && api_users > 0 ? socket(AF_UNIX, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0) : -1;
    if (fd >= 0) unlink(addr.sun_path); /* left behind by a process of this user that died */
    if (fd >= 0 && bind(fd, (struct sockaddr *)&addr, sizeof addr) == 0 && listen(fd, 64) == 0) {
        l->handle = handle = next_handle++;
        l->fd = fd;
        l->port = port;
        memcpy(l->path, addr.sun_path, sizeof l->path);
        l->next = listeners;
        listeners = l;
        wake();
    } else {
        if (fd >= 0) close(fd);
        free(l);
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

/* As in Steam, connections that came in on the listen socket are closed with it, ungracefully. */
EXPORT bool SteamAPI_ISteamNetworkingSockets_CloseListenSocket(void *self, uint32_t handle) {
    (void)self;
    pthread_mutex_lock(&lock);
    Listener **p = &listeners;
    while (*p && (*p)->handle != handle) p = &(*p)->next;
    Listener *l = *p;
    if (l) {
        *p = l->next;
        close(l->fd);
        unlink(l->path);
        free(l);
        for (Conn *c = conns; c; c = c->next)
            if (c->listen == handle) {
                c->app_closed = true;
                close_fd(c);
            }
        reap();
    }
    pthread_mutex_unlock(&lock);
    return l != NULL;
}

/* Dials id:port; Connecting until the other side accepts, ProblemDetectedLocally if no one listens. */
EXPORT uint32_t SteamAPI_ISteamNetworkingSockets_ConnectP2P(void *self, const SteamNetworkingIdentity *identity,
                                                             int port, int n_options, const void *options) {
    (void)self; (void)n_options; (void)options;
    if (!identity || identity->m_eType != IDENTITY_STEAM_ID || !identity->m_steamID64) return 0;
    pthread_mutex_lock(&lock);
    Conn *c = api_users > 0 ? new_conn(-1, identity->m_steamID64, port, 0) : NULL;
    if (c) {
        c->state = STATE_CONNECTING;
        struct sockaddr_un addr = {.sun_family = AF_UNIX};
        socket_path(addr.sun_path, sizeof addr.sun_path, c->peer, port);
        c->fd = socket(AF_UNIX, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
        if (c->fd >= 0 && connect(c->fd, (struct sockaddr *)&addr, sizeof addr) == 0
            && queue_frame(c, FRAME_HELLO, &me, sizeof me)) {
            flush_out(c);
            wake();
        } else {
            char debug[128];
            snprintf(debug, sizeof debug, "no one listens on %llu, virtual port %d",
                     (unsigned long long)c->peer, port);
            lose(c, END_P2P_RENDEZVOUS, debug);
        }
    }
    uint32_t handle = c ? c->handle : 0;
    pthread_mutex_unlock(&lock);
    return handle;
}

EXPORT int SteamAPI_ISteamNetworkingSockets_AcceptConnection(void *self, uint32_t handle) {
    (void)self;
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    int result = !c || !c->listen ? RESULT_INVALID_PARAM
                 : c->state != STATE_CONNECTING ? RESULT_INVALID_STATE : RESULT_OK;
    if (result == RESULT_OK && queue_frame(c, FRAME_ACCEPT, NULL, 0)) {
        flush_out(c);
        wake();
        set_state(c, STATE_CONNECTED, 0, "");
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Queued messages still go out first (as with linger), then the peer is told the reason. */
EXPORT bool SteamAPI_ISteamNetworkingSockets_CloseConnection(void *self, uint32_t handle, int reason,
                                                              const char *debug, bool linger) {
    (void)self; (void)linger;
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    if (c) {
        uint8_t bye[4 + 127];
        size_t n = debug ? strnlen(debug, 127) : 0;
        memcpy(bye, &reason, 4);
        if (n) memcpy(bye + 4, debug, n);
        if (c->state == STATE_CONNECTING || c->state == STATE_CONNECTED) queue_frame(c, FRAME_CLOSE, bye, 4 + n);
        c->app_closed = true;
        free_messages(c);
        flush_out(c);
        reap();
        wake();
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

EXPORT bool SteamAPI_ISteamNetworkingSockets_GetConnectionInfo(void *self, uint32_t handle,
                                                                SteamNetConnectionInfo_t *info) {
    (void)self;
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    if (c && info) fill_info(c, info);
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

EXPORT int SteamAPI_ISteamNetworkingSockets_SendMessageToConnection(void *self, uint32_t handle, const void *data,
                                                                     uint32_t size, int flags, int64_t *number) {
    (void)self; (void)flags; /* every message is delivered reliably and in order */
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    int result = !c || size > MAX_MESSAGE ? RESULT_INVALID_PARAM
                 : c->state != STATE_CONNECTING && c->state != STATE_CONNECTED ? RESULT_NO_CONNECTION
                 : c->out_len - c->out_off > SEND_BUFFER ? RESULT_LIMIT_EXCEEDED : RESULT_OK;
    if (result == RESULT_OK) {
        static int64_t sent;
        if (!queue_frame(c, FRAME_DATA, data, size)) result = RESULT_LIMIT_EXCEEDED;
        else if (number) *number = ++sent;
        flush_out(c);
        if (c->out_len) wake(); /* the rest waits for the socket */
    }
    pthread_mutex_unlock(&lock);
    return result;
}

EXPORT int SteamAPI_ISteamNetworkingSockets_FlushMessagesOnConnection(void *self, uint32_t handle) {
    (void)self;
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    if (c) flush_out(c);
    pthread_mutex_unlock(&lock);
    return c ? RESULT_OK : RESULT_INVALID_PARAM;
}

/* Messages still queued can be received after the connection ended, as in Steam. */
EXPORT int SteamAPI_ISteamNetworkingSockets_ReceiveMessagesOnConnection(void *self, uint32_t handle,
                                                                         SteamNetworkingMessage_t **out, int max) {
    (void)self;
    pthread_mutex_lock(&lock);
    Conn *c = find(handle);
    int n = c ? 0 : -1;
    bool was_full = c && c->queued >= RECEIVE_BUFFER;
    while (c && n < max && c->head) {
        Message *m = c->head;
        c->head = m->next;
        if (!c->head) c->tail = NULL;
        c->queued -= m->m.m_cbSize;
        m->next = NULL;
        out[n++] = &m->m;
    }
    if (was_full && c->queued < RECEIVE_BUFFER) wake(); /* read that connection again */
    pthread_mutex_unlock(&lock);
    return n;
}

/* Two ends joined by a socketpair, already connected, both signed in as this user. */
EXPORT bool SteamAPI_ISteamNetworkingSockets_CreateSocketPair(void *self, uint32_t *first, uint32_t *second,
                                                               bool loopback, const SteamNetworkingIdentity *id1,
                                                               const SteamNetworkingIdentity *id2) {
    (void)self; (void)loopback; (void)id1; (void)id2;
    int fds[2];
    pthread_mutex_lock(&lock);
    bool made = api_users > 0 && socketpair(AF_UNIX, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0, fds) == 0;
    if (made) {
        Conn *a = new_conn(fds[0], me, 0, 0), *b = new_conn(fds[1], me, 0, 0);
        if (a) a->state = STATE_CONNECTED; else close(fds[0]);
        if (b) b->state = STATE_CONNECTED; else close(fds[1]);
        made = a && b;
        *first = a ? a->handle : 0;
        *second = b ? b->handle : 0;
        wake();
    }
    pthread_mutex_unlock(&lock);
    return made;
}

EXPORT void SteamAPI_SteamNetworkingMessage_t_Release(SteamNetworkingMessage_t *message) {
    if (message && message->m_pfnRelease) message->m_pfnRelease(message);
}

#else /* STANDIN_PE_TOOL */

/*
 * build.sh's post-link step: pe-exports <library>, the exported names on standard input.
 *
 * The mod reads a library's exports the Windows way (SteamLibrary.inspect: the 4 bytes at 0x3C
 * point at a "PE\0\0" header, whose export directory lists the names); an ELF has no such thing,
 * and the diagnostics would call the stand-in "too old". So this appends a minimal PE image
 * (headers, one section holding an export directory of those names) to the library and points the
 * 4 bytes at 0x3C at it. In an ELF64 header those bytes are e_shnum and e_shstrndx, which the
 * dynamic loader never reads (it only uses the program headers); e_shoff is zeroed as well, so
 * nothing reads a section table from a bogus place. There is no Windows code behind the names.
 */
static void put16(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v); put16(p + 2, v >> 16); }

int main(int argc, char **argv) {
    static char names[4096][128];
    int n = 0;
    while (n < 4096 && scanf("%127s", names[n]) == 1) n++;
    FILE *f = argc == 2 ? fopen(argv[1], "r+b") : NULL;
    uint8_t elf[64];
    if (!f || fread(elf, 1, 64, f) != 64 || memcmp(elf, "\177ELF", 4) != 0 || elf[4] != 2 || n == 0) {
        fprintf(stderr, "usage: pe-exports <ELF64 library> < names\n");
        return 1;
    }
    fseek(f, 0, SEEK_END);
    long end = ftell(f), pe = (end + 7) & ~7L;
    enum { COFF = 4, OPTIONAL = 24, OPTIONAL_SIZE = 240, SECTION = OPTIONAL + OPTIONAL_SIZE,
           DATA = SECTION + 40, RVA = 0x1000 };
    /* The section: export directory, function RVAs, name RVAs, ordinals, library name, names. */
    uint32_t functions = 40, name_table = functions + 4 * n, ordinals = name_table + 4 * n;
    uint32_t strings = ordinals + 2 * n, size = strings + 16;
    for (int i = 0; i < n; i++) size += strlen(names[i]) + 1;
    uint8_t *img = calloc(1, DATA + size);
    memcpy(img, "PE\0\0", 4);
#ifdef __aarch64__
    put16(img + COFF, 0xAA64);
#else
    put16(img + COFF, 0x8664);
#endif
    put16(img + COFF + 2, 1);              /* one section */
    put16(img + COFF + 16, OPTIONAL_SIZE);
    put16(img + COFF + 18, 0x2022);        /* executable, large address aware, DLL */
    uint8_t *opt = img + OPTIONAL;
    put16(opt, 0x20B);                     /* PE32+ */
    put32(opt + 32, 0x1000);               /* section alignment */
    put32(opt + 36, 0x200);                /* file alignment */
    put32(opt + 56, RVA + ((size + 0xFFF) & ~0xFFFu)); /* size of image */
    put32(opt + 60, DATA);                 /* size of headers */
    put16(opt + 68, 3);                    /* subsystem: console */
    put32(opt + 108, 16);                  /* data directories */
    put32(opt + 112, RVA);                 /* directory 0, exports */
    put32(opt + 116, size);
    uint8_t *sec = img + SECTION;
    memcpy(sec, ".edata", 6);
    put32(sec + 8, size);
    put32(sec + 12, RVA);
    put32(sec + 16, size);
    put32(sec + 20, (uint32_t)(pe + DATA)); /* file offset of the section's bytes */
    put32(sec + 36, 0x40000040);           /* initialised data, readable */
    uint8_t *d = img + DATA;
    put32(d + 12, RVA + strings);          /* library name */
    put32(d + 16, 1);                      /* ordinal base */
    put32(d + 20, n);
    put32(d + 24, n);
    put32(d + 28, RVA + functions);
    put32(d + 32, RVA + name_table);
    put32(d + 36, RVA + ordinals);
    strcpy((char *)d + strings, "steam_api64.dll");
    uint32_t at = strings + 16;
    for (int i = 0; i < n; i++) {
        put32(d + functions + 4 * i, RVA);
        put32(d + name_table + 4 * i, RVA + at);
        put16(d + ordinals + 2 * i, i);
        strcpy((char *)d + at, names[i]);
        at += strlen(names[i]) + 1;
    }
    static const uint8_t pad[8];
    fwrite(pad, 1, pe - end, f);
    fwrite(img, 1, DATA + size, f);
    memset(elf + 0x28, 0, 8);              /* e_shoff: no section table */
    put32(elf + 0x3C, (uint32_t)pe);       /* e_shnum, e_shstrndx: where the PE header is */
    fseek(f, 0, SEEK_SET);
    fwrite(elf, 1, 64, f);
    return fclose(f) == 0 ? 0 : 1;
}

#endif
