#!/bin/sh
# Builds the stand-in runtime assets into the folder given ($1, target/assets), which the build hands to
# aapt with -A: the rootfs, Node, Claude Code, Codex engine and core pack archives, runtime/manifest.json
# and the supervisor. Each program in them is the host ELF shim (shim.c, built here with gcc) with a
# script appended: this machine's tool for the rootfs's sh, bash, ssh-keygen and command-line tools, git,
# python3 and node, the ssh stand-in in this folder, and the agents' stand-ins from stubs/agents.
set -e
here=$(cd "$(dirname "$0")" && pwd)
agents="$here/../agents"
out="$1"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
rm -rf "$out"
mkdir -p "$out/runtime/packs"
gcc -O2 -o "$work/shim" "$here/shim.c"

# The script's length as 8 little-endian bytes.
le64() {
    n=$1
    for _ in 1 2 3 4 5 6 7 8; do
        printf "\\$(printf %03o $((n % 256)))"
        n=$((n / 256))
    done
}

# stand_in <file> <script> [padding bytes]: the shim with the script appended.
stand_in() {
    mkdir -p "$(dirname "$1")"
    {
        cat "$work/shim"
        if [ -n "$3" ]; then head -c "$3" /dev/zero; fi
        cat "$2"
        printf KEVASHIM
        le64 "$(wc -c < "$2")"
    } > "$1"
    chmod 755 "$1"
}

# host_tool <file> <tool>: a stand-in running this machine's tool.
host_tool() {
    sed "s/@TOOL@/$2/g" "$here/host-tool.in" > "$work/$2.sh"
    stand_in "$1" "$work/$2.sh"
}

# archive <file> <folder> <gzip|xz>: a tar of the folder's entries, without a leading ./
archive() {
    (cd "$2" && tar --owner=0 --group=0 --numeric-owner -cf - $(ls -A)) | "$3" -c > "$1"
}

# The rootfs: the paths the install requires, the loader, the tools, the CA certificates.
r="$work/rootfs"
mkdir -p "$r/lib" "$r/usr/lib/aarch64-linux-gnu" "$r/root" "$r/tmp" "$r/etc/ssl/certs"
cp "$here/rootfs/ld-linux-aarch64.so.1" "$r/lib/"
chmod 755 "$r/lib/ld-linux-aarch64.so.1"
for lib in libc.so.6 libstdc++.so.6 libdl.so.2 libpthread.so.0; do
    echo "stand-in: the programs here are host shims, linked against this machine's libraries" > "$r/usr/lib/aarch64-linux-gnu/$lib"
done
# sh, bash, ssh-keygen and the command-line tools of an Ubuntu system: this machine's coreutils, findutils,
# grep, sed, diffutils, tar, gzip, xz, bzip2 and awk.
tools=$(dpkg -L coreutils findutils grep sed diffutils tar gzip xz-utils bzip2 2> /dev/null |
    sed -n 's#^\(/usr\)\{0,1\}/bin/\([^/]*\)$#\2#p' | sort -u)
for tool in sh bash ssh-keygen awk $tools; do host_tool "$r/usr/bin/$tool" "$tool"; done
stand_in "$r/usr/bin/ssh" "$here/ssh"
if [ -d /usr/share/ca-certificates/mozilla ]; then
    mkdir -p "$r/usr/share/ca-certificates/mozilla"
    cp /usr/share/ca-certificates/mozilla/*.crt "$r/usr/share/ca-certificates/mozilla/"
fi
archive "$out/runtime/ubuntu-base-arm64.tgz" "$r" gzip

# The core pack: git, the bundled CPython, the time zone file.
p="$work/core"
host_tool "$p/usr/bin/git" git
host_tool "$p/usr/local/python3.11/bin/python3.11" python3
cp "$p/usr/local/python3.11/bin/python3.11" "$p/usr/local/python3.11/bin/python3"
mkdir -p "$p/usr/share/zoneinfo"
if [ -f /usr/share/zoneinfo/UTC ]; then cp /usr/share/zoneinfo/UTC "$p/usr/share/zoneinfo/UTC"; else echo UTC0 > "$p/usr/share/zoneinfo/UTC"; fi
archive "$out/runtime/packs/core.tgz" "$p" gzip
sha=$(sha256sum "$out/runtime/packs/core.tgz" | cut -d' ' -f1)
sed "s/@CORE_SHA256@/$sha/" "$here/manifest.json.in" > "$out/runtime/manifest.json"

# Node.js: node-v20.18.1-linux-arm64/bin/node.
host_tool "$work/node/node-v20.18.1-linux-arm64/bin/node" node
archive "$out/runtime/node-v20.18.1-linux-arm64.tar.xz" "$work/node" xz

# Claude Code: the package and the native package, whose claude runs the agents' Claude CLI stand-in,
# padded past the 1,000,000 bytes the install checks for.
mkdir -p "$work/claude/package" "$work/claude-native"
echo '{ "name": "@anthropic-ai/claude-code", "version": "2.1.321", "bin": { "claude": "bin/claude.exe" } }' > "$work/claude/package/package.json"
archive "$out/runtime/claude-code-2.1.321.tgz" "$work/claude" gzip
stand_in "$work/claude-native/package/claude" "$agents/claude" 1000001
archive "$out/runtime/claude-code-linux-arm64-2.1.321.tgz" "$work/claude-native" gzip

# The supervisor: the agents' supervisor stand-in.
stand_in "$out/ptrace_seccomp_supervisor" "$agents/supervisor"

# The Codex engine: its layout with the agents' Codex stand-in (the code's pinned SHA-256 refuses it).
mkdir -p "$work/codex"
cp "$here/codex-package.json" "$work/codex/"
if [ -f "$agents/codex" ]; then
    stand_in "$work/codex/bin/codex" "$agents/codex"
else
    printf '#!/bin/sh\n# Stand-in for the Codex engine: none is written in stubs/agents.\necho "codex: no stand-in" >&2\nexit 127\n' > "$work/codex.sh"
    stand_in "$work/codex/bin/codex" "$work/codex.sh"
fi
archive "$out/runtime/codex-0.170.0-linux-arm64.tar.xz" "$work/codex" xz
