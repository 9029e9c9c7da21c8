#!/bin/bash
# Copy the installed files of the package into SYSROOT_LOC and record their list for clean_sysroot.sh.
cd "$install_loc" || exit 1
mkdir -p "$SYSROOT_LOC/.ac6_build" || exit 1
find . -path ./.ac6_build -prune -o ! -type d -print > "$SYSROOT_LOC/.ac6_build/$PACKAGE_ID.files" || exit 1
tar -cf - --exclude=./.ac6_build . | tar -xf - -C "$SYSROOT_LOC"
