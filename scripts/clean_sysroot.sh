#!/bin/bash
# Remove from SYSROOT_LOC the files that populate_sysroot.sh recorded for the package.
list="$SYSROOT_LOC/.ac6_build/$PACKAGE_ID.files"
[ -f "$list" ] || exit 0
cd "$SYSROOT_LOC" || exit 1
while IFS= read -r file; do
	rm -f "$file"
done < "$list"
rm -f "$list"
