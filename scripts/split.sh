#!/bin/bash
# Copy each installed file of the package into the folder of the first sub-package of
# splitted_packages whose patterns (split_pattern_<sub-package>) match it, under _split beside
# install_loc.
split_loc="$(dirname "$install_loc")/_split"
rm -rf "$split_loc"
cd "$install_loc" || exit 1
set -f
find . -path ./.ac6_build -prune -o ! -type d -print | sed 's|^\./||' | while IFS= read -r file; do
	for sub in $splitted_packages; do
		var=split_pattern_${sub//[^A-Za-z0-9_]/_}
		for pattern in ${!var}; do
			if [[ $file == $pattern ]]; then
				mkdir -p "$split_loc/$sub/$(dirname "$file")" && cp -a "$file" "$split_loc/$sub/$file" || exit 1
				continue 3
			fi
		done
	done
done
