#!/bin/bash
# Archive each non-empty sub-package folder made by split.sh into PLATFORM_LOC/feeds.
split_loc="$(dirname "$install_loc")/_split"
mkdir -p "$PLATFORM_LOC/feeds" || exit 1
for sub in $splitted_packages; do
	[ -d "$split_loc/$sub" ] || continue
	tar -czf "$PLATFORM_LOC/feeds/${sub}_$PACKAGE_VERSION-$PACKAGE_REV.tar.gz" -C "$split_loc/$sub" . || exit 1
done
