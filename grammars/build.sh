#!/usr/bin/env bash
# Builds the tree-sitter grammars that npm serves as C sources and Maven does not (make, vue)
# into OUT/grammars/linux-<arch>/, where ExtensionFilter loads them from; and installs the
# `@ast-grep/cli` npm package (its binary ships inside) into TARGET/ast-grep/, where the Health
# analysis runs it from (AstGrepEngine). Run by the build.
set -euo pipefail
out="$1/grammars/linux-$(uname -m)"
work="$2/grammars"
mkdir -p "$out" "$work"
build() {
    local name=$1 version=$2 lib="$out/libtree-sitter-$1.so"
    [ -f "$lib" ] && return
    (cd "$work" && rm -rf "$name" && mkdir "$name" && npm pack --silent "tree-sitter-$name@$version" >/dev/null \
        && tar xzf "tree-sitter-$name-$version.tgz" -C "$name")
    local src="$work/$name/package/src" objects=()
    gcc -c -fPIC -O2 -I "$src" "$src/parser.c" -o "$work/$name-parser.o"; objects+=("$work/$name-parser.o")
    if [ -f "$src/scanner.c" ]; then gcc -c -fPIC -O2 -I "$src" "$src/scanner.c" -o "$work/$name-scanner.o"; objects+=("$work/$name-scanner.o"); fi
    if [ -f "$src/scanner.cc" ]; then g++ -c -fPIC -O2 -I "$src" "$src/scanner.cc" -o "$work/$name-scanner.o"; objects+=("$work/$name-scanner.o"); fi
    g++ -shared "${objects[@]}" -o "$lib"
}
build make 1.1.1
build vue 0.2.1

sg="$2/ast-grep"
[ -x "$sg/node_modules/.bin/ast-grep" ] || npm install --silent --no-audit --no-fund --prefix "$sg" @ast-grep/cli@0.51.1 >/dev/null
