#!/bin/bash
# Compile the imported source (the parent folder of install_loc) and install it into install_loc.
cd "$(dirname "$install_loc")" || exit 1
prefix=${CROSS_PREFIX:+$CROSS_PREFIX-}
make -j"$CORE_COUNT" CC="${prefix}gcc" CXX="${prefix}g++" AR="${prefix}ar" LD="${prefix}ld" || exit 1
make install DESTDIR="$install_loc"
