#!/usr/bin/env bash
# Brings Apache Cordova's Android framework (npm's cordova-android 10.1.2) into node_modules; the pom compiles
# its framework/src as a source root.
set -euo pipefail
cd "$(dirname "$0")/.."
target=node_modules/cordova-android
[ -d "$target/framework/src" ] && exit 0
tmp=$(mktemp -d)
(cd "$tmp" && npm pack cordova-android@10.1.2 --silent > /dev/null)
mkdir -p "$target"
tar xzf "$tmp/cordova-android-10.1.2.tgz" -C "$target" --strip-components=1
rm -rf "$tmp"
