#!/bin/bash
# Installs a staged Snapper update on macOS. MacPreparedUpdate runs it from the stage with:
# app pid, installed app, staged app, version, new build, old build, code-signing requirement,
# result file. It says "ready" in the stage, waits there for "commit" (a stop before that ends it),
# then, once the app has quit, swaps the checked staged app into place, keeping the old app until
# the new one is in, writes the outcome, starts the app and removes the stage.
set -u
pid=$1 target=$2 staged=$3 version=$4 build=$5 old_build=$6 requirement=$7 result=$8
stage=$(cd "$(dirname "$0")" && pwd)
backup="$stage/previous.app"

finish() {
    printf '%s\nversion=%s\nbuild=%s\nprevious_build=%s\n' "$1" "$version" "$build" "$old_build" > "$result"
    /usr/bin/open "$target"
    rm -rf "$stage"
    exit "$2"
}

touch "$stage/ready"
until [ -e "$stage/commit" ]; do sleep 0.2; done
while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done

/usr/bin/codesign --verify --deep --strict -R "$requirement" "$staged" ||
    finish "result=failed: the staged app does not meet the signing requirement" 1
mv "$target" "$backup" || finish "result=failed: the installed app could not be moved aside" 1
if ! mv "$staged" "$target"; then
    mv "$backup" "$target"
    finish "result=failed: the new app could not be moved into place" 1
fi
rm -rf "$backup"
finish "result=installed" 0
