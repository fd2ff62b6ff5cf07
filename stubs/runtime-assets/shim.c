/*
 * Stand-in for the runtime's arm64 programs (the rootfs tools, claude.exe, the supervisor, the Codex
 * engine), which can't run on this machine: a host ELF that runs the script appended to its own file.
 * The file is this program, any padding, the script, then a 16-byte footer: "KEVASHIM" and the script's
 * length (8 bytes, little-endian). The script is put in a memfd and run by the interpreter its shebang
 * names, as `interp [arg] /dev/fd/N args...`; `#!/usr/bin/env NAME` looks NAME up in this machine's
 * /usr/local/bin, /usr/bin and /bin, since the runtime's PATH names none of them. Copies and links of the
 * file carry the script with them. Built with gcc by the build (stubs/runtime-assets/build.sh).
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

static int fail(const char *what) {
    fprintf(stderr, "stand-in: %s\n", what);
    return 127;
}

int main(int argc, char **argv) {
    int self = open("/proc/self/exe", O_RDONLY | O_CLOEXEC);
    if (self < 0) return fail("cannot open /proc/self/exe");
    off_t size = lseek(self, 0, SEEK_END);
    unsigned char footer[16];
    if (size < 16 || pread(self, footer, 16, size - 16) != 16 || memcmp(footer, "KEVASHIM", 8) != 0)
        return fail("no script appended");
    uint64_t len = 0;
    for (int i = 7; i >= 0; i--) len = (len << 8) | footer[8 + i];
    if (len < 3 || len > (uint64_t) size - 16) return fail("bad script length");
    char *script = malloc(len + 1);
    if (script == NULL || pread(self, script, len, size - 16 - (off_t) len) != (ssize_t) len)
        return fail("cannot read the script");
    script[len] = 0;
    close(self);

    if (script[0] != '#' || script[1] != '!') return fail("script has no #! line");
    size_t line_len = strcspn(script + 2, "\n");
    char *line = strndup(script + 2, line_len);
    char *interp = strtok(line, " \t");
    char *arg = strtok(NULL, "");
    while (arg != NULL && (*arg == ' ' || *arg == '\t')) arg++;
    if (arg != NULL) {
        char *end = arg + strlen(arg);
        while (end > arg && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r')) *--end = 0;
        if (*arg == 0) arg = NULL;
    }
    if (interp == NULL) return fail("empty #! line");
    const char *base = strrchr(interp, '/');
    if (strcmp(base ? base + 1 : interp, "env") == 0 && arg != NULL && strchr(arg, ' ') == NULL) {
        static const char *dirs[] = {"/usr/local/bin", "/usr/bin", "/bin"};
        char *found = NULL;
        for (size_t i = 0; i < sizeof dirs / sizeof *dirs && found == NULL; i++) {
            char *path;
            if (asprintf(&path, "%s/%s", dirs[i], arg) < 0) return fail("out of memory");
            if (access(path, X_OK) == 0) found = path; else free(path);
        }
        if (found == NULL) {
            fprintf(stderr, "stand-in: %s not found on this machine\n", arg);
            return 127;
        }
        interp = found;
        arg = NULL;
    }

    /* No close-on-exec: the interpreter opens the script as /dev/fd/N. */
    int fd = memfd_create("stand-in", 0);
    if (fd < 0) return fail("memfd_create failed");
    for (uint64_t done = 0; done < len;) {
        ssize_t n = write(fd, script + done, len - done);
        if (n <= 0) return fail("cannot write the script");
        done += (uint64_t) n;
    }
    lseek(fd, 0, SEEK_SET);
    char script_path[32];
    snprintf(script_path, sizeof script_path, "/dev/fd/%d", fd);

    char **args = calloc((size_t) argc + 4, sizeof *args);
    int n = 0;
    args[n++] = interp;
    if (arg != NULL) args[n++] = arg;
    args[n++] = script_path;
    for (int i = 1; i < argc; i++) args[n++] = argv[i];
    execv(interp, args);
    perror(interp);
    return 127;
}
