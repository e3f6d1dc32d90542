#!/bin/sh
# Serves this folder (the stand-in feeds and audio) on http://localhost:8645/ until stopped.
cd "$(dirname "$0")" && exec python3 -m http.server 8645 --bind 127.0.0.1
