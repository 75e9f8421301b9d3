#!/usr/bin/env python3
"""png.py OUT.png W H RRGGBB [shape: rect|circle|up|down|left|right] -- writes a plain solid placeholder PNG."""
import sys, zlib, struct
out, w, h, col = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
shape = sys.argv[5] if len(sys.argv) > 5 else 'rect'
r, g, b = int(col[0:2], 16), int(col[2:4], 16), int(col[4:6], 16)
def inside(x, y):
    fx, fy = (x + .5) / w, (y + .5) / h
    if shape == 'circle': return (fx - .5) ** 2 + (fy - .5) ** 2 <= .25
    if shape == 'up': return abs(fx - .5) <= fy / 2
    if shape == 'down': return abs(fx - .5) <= (1 - fy) / 2
    if shape == 'left': return abs(fy - .5) <= fx / 2
    if shape == 'right': return abs(fy - .5) <= (1 - fx) / 2
    return True
raw = b''.join(b'\0' + b''.join(bytes((r, g, b, 255)) if inside(x, y) else b'\0\0\0\0' for x in range(w)) for y in range(h))
def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
open(out, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
