#!/usr/bin/env bash
# Builds the Steam stand-in (see README) into the folder given, as libsteam_api.so.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
# Only the Steam functions are exported. -z nodelete: the mod closes one SteamNative (and so
# dlcloses the library) while another stays up, so the library and its I/O thread must stay mapped.
# Built beside the target and moved in place when finished, so a game starting meanwhile never
# loads half a library.
gcc -shared -fPIC -O2 -Wall -fvisibility=hidden -Wl,-z,nodelete \
  -o "$out/libsteam_api.so.new" "$here/steam_api.c" -lpthread
# Post-link: SteamLibrary.inspect reads exports the Windows way, from a PE export directory, so
# append one listing the same names (see the end of steam_api.c for why and how).
gcc -O2 -Wall -DSTANDIN_PE_TOOL -o "$out/pe-exports" "$here/steam_api.c"
nm -D --defined-only "$out/libsteam_api.so.new" | awk '$2 == "T" { print $3 }' | LC_ALL=C sort \
  | "$out/pe-exports" "$out/libsteam_api.so.new"
mv -f "$out/libsteam_api.so.new" "$out/libsteam_api.so"
