#!/usr/bin/env python3
"""Stand-in for Duet 3D-printer control boards on USB. It is not the board or its firmware: it
plugs in pseudo-terminals that jSerialComm lists as "Duet" ports and answers the few G-codes that
the program sends, so that the program runs here unchanged through the real jSerialComm.

Run as root: python3 stubs/duet.py [--boards N] COMMAND...
It plugs in N boards (1 by default), runs COMMAND in a private mount namespace where the boards
stand under /sys/class/tty, serves them until COMMAND ends and exits with COMMAND's status.
Each line a board receives is logged to standard error as "duet <board number>: <line>".
"""
import argparse
import os
import re
import select
import shutil
import subprocess
import sys
import tempfile
import tty


class Board:
    def __init__(self, number):
        self.number = number
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        self.path = os.ttyname(self.slave)
        self.state = 'disabled'
        self.network = None
        self.received = b''

    def answer(self, line):
        """Answers one G-code line as the board's firmware does."""
        wifi = re.fullmatch(r'M552(?:\s+S(-?\d+))?', line)
        store = re.fullmatch(r'M587\s+S"((?:[^"]|"")*)"\s+P"((?:[^"]|"")*)"', line)
        if wifi and wifi.group(1) is None:
            return 'WiFi module is ' + self.state
        if wifi and wifi.group(1) == '0':
            self.state = 'idle'
        elif wifi and wifi.group(1) == '1':
            if self.network is None:
                self.state = 'no known networks found'
            else:
                self.state = 'connected to access point ' + self.network
        elif store:
            self.network = store.group(1).replace('""', '"')
        return 'ok'

    def serve(self):
        self.received += os.read(self.master, 4096)
        while b'\n' in self.received:
            raw, self.received = self.received.split(b'\n', 1)
            line = raw.decode('utf-8', 'replace').strip()
            print('duet %d: %s' % (self.number, line), file=sys.stderr, flush=True)
            os.write(self.master, (self.answer(line) + '\n').encode('utf-8'))


def plug_in(boards, folder):
    """Lays out each board in folder as jSerialComm reads a USB serial port in /sys/class/tty."""
    for board in boards:
        port = os.path.join(folder, 'ttyACM%d' % (board.number - 1))
        os.makedirs(os.path.join(port, 'device', 'driver'))
        device = os.stat(board.path).st_rdev
        files = {'dev': '%d:%d\n' % (os.major(device), os.minor(device)),
                 'uevent': 'MAJOR=%d\nMINOR=%d\nDEVNAME=%s\n'
                           % (os.major(device), os.minor(device), os.path.relpath(board.path, '/dev')),
                 'product': 'Duet\n'}
        for name, text in files.items():
            with open(os.path.join(port, name), 'w') as file:
                file.write(text)


def main():
    parser = argparse.ArgumentParser(description='Plugs in stand-in Duet boards for COMMAND.')
    parser.add_argument('--boards', type=int, default=1)
    parser.add_argument('command', nargs=argparse.REMAINDER)
    args = parser.parse_args()
    if not args.command:
        parser.error('COMMAND is missing')
    boards = [Board(number) for number in range(1, args.boards + 1)]
    folder = tempfile.mkdtemp(prefix='duet-')
    try:
        plug_in(boards, folder)
        command = subprocess.Popen(['unshare', '--mount', '--propagation', 'private', 'sh', '-c',
                                    'mount --bind "$0" /sys/class/tty && exec "$@"', folder]
                                   + args.command)
        masters = {board.master: board for board in boards}
        while command.poll() is None:
            ready, _, _ = select.select(list(masters), [], [], 0.2)
            for master in ready:
                masters[master].serve()
        return command.returncode
    finally:
        shutil.rmtree(folder)


if __name__ == '__main__':
    sys.exit(main())
