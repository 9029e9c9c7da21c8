#!/bin/bash
# Configure the imported source (the parent folder of install_loc) when it has a configure script.
cd "$(dirname "$install_loc")" || exit 1
[ -x ./configure ] || exit 0
./configure --prefix=/usr ${CROSS_PREFIX:+--host=$CROSS_PREFIX}
