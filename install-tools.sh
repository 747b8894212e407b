#!/usr/bin/env bash
# Installs what build.sh needs beside Java and Maven, from Debian's packages (as root): aapt,
# android-framework-res (Android 10's framework-res.apk, which the resources link against) and unzip.
set -e
apt-get update -qq
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
