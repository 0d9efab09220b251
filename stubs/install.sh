#!/usr/bin/env bash
# Installs from Debian's packages what the stand-ins in stubs/ need.
set -e
PACKAGES="pocketsphinx pocketsphinx-en-us espeak-ng sox apertium apertium-eng-spa libasound2 python3 openssl"
if ! dpkg -s $PACKAGES >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PACKAGES >/dev/null
fi
