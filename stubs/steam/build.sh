#!/usr/bin/env bash
# Builds the Steam stand-in (see README) into the folder given, as libsteam_api.so.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
if [ -f "$here/steam_api.c" ]; then
  gcc -shared -fPIC -O2 -Wall -o "$out/libsteam_api.so" "$here/steam_api.c" -lpthread
fi
