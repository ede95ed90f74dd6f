#!/bin/sh
exec ./PulserDU "$@"
