/* Stand-in for the node API server: serves nodes.json encrypted the way HeyEnc decrypts it (form 1) and the flag images.
 * Usage: nodeserver <port> <dir>; listens on 127.0.0.1 only and serves one request at a time until killed. */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "aes.h"

static const char *dir;

/* Reads a whole file into a malloc'd buffer; NULL when it can't be read. */
static char *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    char *buf = NULL;
    long n;
    if (!f) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
            && (buf = malloc(n + 1)) && fread(buf, 1, n, f) != (size_t) n) {
        free(buf);
        buf = NULL;
    }
    if (buf) *len = (size_t) n;
    fclose(f);
    return buf;
}

static void send_all(int fd, const char *p, size_t len) {
    ssize_t n;
    while (len > 0 && (n = send(fd, p, len, 0)) > 0) {
        p += n;
        len -= (size_t) n;
    }
}

static void respond(int fd, const char *status, const char *type, const char *body, size_t len) {
    char head[256];
    int n = snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n"
            "Connection: close\r\n\r\n", status, type, len);
    send_all(fd, head, (size_t) n);
    send_all(fd, body, len);
}

static void handle(int fd) {
    char req[4096], path[1024], file[2048], method[8];
    size_t got = 0, len = 0, plen;
    ssize_t n;
    char *body = NULL, *enc = NULL;
    int sent = 0;
    while (got < sizeof req - 1 && (n = recv(fd, req + got, sizeof req - 1 - got, 0)) > 0) {
        req[got += (size_t) n] = 0;
        if (strstr(req, "\r\n\r\n") || strstr(req, "\n\n")) break;
    }
    req[got] = 0;
    if (sscanf(req, "%7s %1023s", method, path) == 2 && strcmp(method, "GET") == 0) {
        plen = strlen(path);
        if (strcmp(path, "/nodes") == 0) {
            snprintf(file, sizeof file, "%s/nodes.json", dir);
            if ((body = read_file(file, &len)) && (enc = hey_encrypt((const unsigned char *) "qawsedrftgyhnujm",
                    (const unsigned char *) body, len))) {
                respond(fd, "200 OK", "text/plain", enc, strlen(enc));
                sent = 1;
            }
        } else if (strncmp(path, "/flags/", 7) == 0 && plen > 11 && strcmp(path + plen - 4, ".png") == 0
                && !strchr(path + 7, '/') && !strstr(path + 7, "..")) {
            snprintf(file, sizeof file, "%s%s", dir, path);
            if ((body = read_file(file, &len))) {
                respond(fd, "200 OK", "image/png", body, len);
                sent = 1;
            }
        }
    }
    if (!sent) respond(fd, "404 Not Found", "text/plain", "not found\n", 10);
    free(body);
    free(enc);
}

int main(int argc, char **argv) {
    struct sockaddr_in addr;
    int fd, c, one = 1;
    if (argc != 3) {
        fprintf(stderr, "usage: %s <port> <dir>\n", argv[0]);
        return 2;
    }
    dir = argv[2];
    signal(SIGPIPE, SIG_IGN);
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) atoi(argv[1]));
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0
            || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 16) < 0) {
        perror("nodeserver");
        return 1;
    }
    printf("listening %d\n", ntohs(addr.sin_port));
    fflush(stdout);
    for (;;) {
        if ((c = accept(fd, NULL, NULL)) < 0) continue;
        handle(c);
        close(c);
    }
}
