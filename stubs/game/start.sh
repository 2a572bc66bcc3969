#!/usr/bin/env bash
# Starts the game stand-in (see README), as a player starts the game:
#   stubs/game/start.sh [-Dname=value ...] --gameDir DIR --username NAME
# Options starting with -D or -X go to Java; the mods are the jars in DIR/mods.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
java_options=(--enable-native-access=ALL-UNNAMED)
game_options=()
for arg in "$@"; do
  case "$arg" in
    -D*|-X*) java_options+=("$arg") ;;
    *) game_options+=("$arg") ;;
  esac
done
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" "${java_options[@]}" \
  -cp "$root/target/galtalio-0.1.0-game.jar:$root/target/lib/*" standin.launch.Launch "${game_options[@]}"
