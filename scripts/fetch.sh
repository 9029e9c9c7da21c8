#!/bin/bash
# Fetch the package source (SRC_LOC) into DOWNLOAD_LOC, then write the .done marker.
# A folder is a local_folder source, a file a local_archive; a URL is cloned when it is a git
# repository, else downloaded as a remote_archive.
name=$(basename "$SRC_LOC")
[ "$name" = empty ] && exit 0
mkdir -p "$DOWNLOAD_LOC" || exit 1
dest="$DOWNLOAD_LOC/$name"
rm -rf "$dest"
if [ -d "$SRC_LOC" ]; then
	cp -a "$SRC_LOC" "$dest" || exit 1
	name="$PACKAGE_NAME-$PACKAGE_VERSION"
elif [ -f "$SRC_LOC" ]; then
	cp -a "$SRC_LOC" "$dest" || exit 1
elif GIT_TERMINAL_PROMPT=0 git ls-remote "$SRC_LOC" >/dev/null 2>&1; then
	git clone "$SRC_LOC" "$dest" || exit 1
else
	curl -fL -o "$dest" "$SRC_LOC" || wget -O "$dest" "$SRC_LOC" || { rm -f "$dest"; exit 1; }
fi
touch "$DOWNLOAD_LOC/$name.done"
