#!/usr/bin/env python3
"""Microphone stand-in: feeds the FIFO that stubs/asound.conf gives Java Sound as its capture
device. Each time the FIFO is opened it writes the audio file (16 kHz 16-bit mono raw PCM) from
its start at 32000 bytes a second, then silence until the reader closes it.

Usage: python3 stubs/mic_feeder.py FIFO AUDIO_FILE   (AUDIO_FILE is read again at each opening;
a missing file is silence)
"""
import os
import sys
import time

FRAME = 640       # 20 ms
PERIOD = 0.02


def main():
    fifo, audio_file = sys.argv[1], sys.argv[2]
    if not os.path.exists(fifo):
        os.mkfifo(fifo)
    while True:
        with open(fifo, 'wb', buffering=0) as out:  # blocks until a reader opens it
            try:
                with open(audio_file, 'rb') as f:
                    audio = f.read()
            except OSError:
                audio = b''
            start, sent = time.monotonic(), 0
            try:
                while True:
                    frame = audio[sent:sent + FRAME] if sent < len(audio) else b''
                    out.write(frame.ljust(FRAME, b'\0'))
                    sent += FRAME
                    time.sleep(max(0.0, start + sent / 32000.0 - time.monotonic()))
            except (BrokenPipeError, OSError):
                pass


if __name__ == '__main__':
    main()
