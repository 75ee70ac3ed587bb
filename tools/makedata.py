#!/usr/bin/env python3
"""Writes the data files the game loads into src/main/resources.

Plain placeholders: every picture is a filled shape of the right size, one
colour per sheet; every sound a short MIDI tone; 24 playable levels in 4 worlds.
The byte formats are those read by ResourceManager, SpriteSheet and Level.
Run from the repository root:  python3 tools/makedata.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------- PNG streams without signature, PLTE and IEND (SpriteSheet.createPngImage)
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

def png_rgba(w, h, color, border=None):
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            edge = border is not None and (x == 0 or y == 0 or x == w - 1 or y == h - 1)
            c = border if edge else color
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, 255))
        rows += row
    return chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows))

def png_indexed(w, h, index, border):
    rows = b""
    for y in range(h):
        rows += b"\0" + bytes(border if x in (0, w - 1) or y in (0, h - 1) else index for x in range(w))
    return chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows))

def palette(colors):
    return chunk(b"PLTE", b"".join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in colors))

# ---------- sprite sheets (SpriteSheet.load)
def attr(tag, payload, length=None):
    length = len(payload) if length is None else length
    return struct.pack(">b", tag) + (struct.pack(">i", length) if tag < 0 else struct.pack(">h", length)) + payload

def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)

def sheet(size, frames, sets=None, anchors=None):
    """frames: list of (png, box or None, shape points or None); sets: list of (ticks, [frame numbers])."""
    attrs = []
    if anchors:
        attrs.append(attr(2, shorts(v for a in anchors for v in a), 2 * len(anchors)))
    if sets:
        body = struct.pack(">h", len(sets))
        for ticks, numbers in sets:
            body += struct.pack(">hh", ticks, len(numbers)) + bytes(numbers)
        attrs.append(attr(-1, body))
    out = struct.pack(">hiih", len(frames), size[0], size[1], len(attrs)) + b"".join(attrs)
    for png, box, shape in frames:
        fattrs = []
        if box:
            fattrs.append(attr(1, shorts(box)))
        if shape:
            fattrs.append(attr(2, shorts(v for p in shape for v in p), 2 * len(shape)))
        out += struct.pack(">hhh", 0, 0, len(fattrs)) + b"".join(fattrs) + struct.pack(">i", len(png)) + png
    return out

def plain(size, color, count=1, sets=None, anchors=None, border=None):
    return sheet(size, [(png_rgba(size[0], size[1], color, border), None, None)] * count, sets, anchors)

# ---------- sounds: short MIDI tones (MicroEmulator's wav player never reports "prefetched",
# which SoundPlayer.play waits for; its MIDI player does)
def vlq(n):
    out = bytes((n & 0x7f,))
    while n > 0x7f:
        n >>= 7
        out = bytes((0x80 | (n & 0x7f),)) + out
    return out

def tone(note, ms, steps=1):
    """A format 0 MIDI file: steps notes rising from note, ms long in all (96 ticks a 500 ms beat)."""
    tick = ms * 96 // 500 // steps
    events = b""
    for i in range(steps):
        n = note + (i % 4) * 2
        events += vlq(0) + bytes((0x90, n, 100)) + vlq(tick) + bytes((0x80, n, 0))
    events += vlq(0) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events

# ---------- bundles (ResourceManager.load): index length, 2 spare bytes, index, entries
SHEET, MIDI, DATA = 5, 3, 0

def bundle(name, entries):
    index = b"".join(struct.pack(">ibb", len(data), kind, ident) for kind, ident, data in entries)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">ih", len(index), 0) + index + b"".join(data for _, _, data in entries))

def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

# ---------- levels
COLS, ROWS = 20, 24
WORLD_COLORS = [0x2e8b57, 0x4169e1, 0xb8860b, 0x8b3a62]

def level(n):
    """cols, rows, layers + 1, units, then per layer its bricks (frame, col, row)."""
    world, step = n * 4 // 24, n % 6
    layers = 1 + min(2, (n + 1) // 4)
    bricks = [[] for _ in range(layers)]
    top = 3
    for layer in range(layers):
        rows = range(top + 2 * layer, top + 6 + step // 2) if layer else range(top, top + 6 + step // 2)
        for r in rows:
            c = 1 + (r + layer) % 2
            while c + 2 <= COLS - 1:
                frame = 1
                if layer == 0 and n >= 2 and (r == top + 5) and c in (5, 13):
                    frame = 6  # solid
                bricks[layer].append((frame, c, r))
                c += 2
    units = [(1, 9, top + 2)]
    if n >= 8:
        units.append((1, 3 + step, top + 3))
    if (n + 1) % 6 == 0 or n in (3, 9, 15, 21):
        units.append((2, 14, 0))  # mover on top of the bricks
    units = units[:3]
    out = bytes((COLS, ROWS, layers + 1, len(units)))
    for kind, c, r in units:
        out += bytes((kind, c, r))
    for layer in bricks:
        out += bytes((len(layer),))
        for frame, c, r in layer:
            out += bytes((frame, c, r))
    return out

def main():
    os.makedirs(OUT, exist_ok=True)
    bundle("all", [
        (SHEET, 0, plain((14, 10), 0xf0f0f0, 4, border=0x303030)),          # soft-key icons: OK, back, cancel, menu
        (SHEET, 1, plain((12, 8), 0xffd700, 16, sets=[(4, [k + 1]) for k in range(16)], border=0x806000)),
        (SHEET, 2, sheet((6, 6), [
            (png_rgba(8, 6, 0xc0c0c0), None, None),                         # middle
            (png_rgba(6, 6, 0xc0c0c0), (0, 0, 6, 6), None),                 # end, with the hit box
            (png_rgba(6, 6, 0xff4040), (0, 0, 6, 6), None),                 # end with laser
            (png_rgba(2, 6, 0xff4040), None, None),                         # laser shot
            (png_rgba(4, 4, 0xffffff), None, None)],                        # aim dot
            sets=[(4, [1, 2, 3, 4, 5])])),
        (SHEET, 3, plain((44, 44), 0x101830)),                              # transition tile
        (SHEET, 4, plain((6, 7), 0xff8000, 4)),                             # arrows: left, up, right, down
    ])
    write("handson.s2", plain((120, 60), 0x3050a0))
    write("splash.s2", plain((150, 100), 0xa03030, 2))
    bundle("menu", [
        (SHEET, 1, plain((8, 16), 0x203060)),                               # footer bar
        (SHEET, 2, sheet((8, 20), [(png_rgba(8, 20, 0x203060), None, None), (png_rgba(8, 20, 0x101830), None, None)])),
        (SHEET, 3, sheet((16, 3), [(png_rgba(16, 3, 0x304080, 0x8090c0), None, None),
                                   (png_rgba(16, 3, 0x5070d0, 0xffffff), None, None)],
                         anchors=[(0, 0), (8, 1), (4, 1)])),                # item style
        (MIDI, 4, tone(84, 60)),
    ])
    bundle("title", [(SHEET, 0, plain((176, 220), 0x0c324c)), (MIDI, 1, tone(60, 1500, 6))])
    anchors = [(20 + (i % 6) * 24 if (i // 6) % 2 == 0 else 140 - (i % 6) * 24, 40 + (i // 6) * 36) for i in range(24)]
    sounds = [(MIDI, 20 + i, tone(60 + 2 * i, 1200 if i >= 10 else 90, 4 if i >= 10 else 1)) for i in range(13)]
    bundle("game", [
        (SHEET, 0, plain((160, 180), 0x1e5030, anchors=anchors)),            # level map
        (SHEET, 1, sheet((6, 6), [(png_rgba(6, 6, 0xffffff), None, None), (png_rgba(6, 4, 0xffffff), None, None),
                                  (png_rgba(4, 6, 0xffffff), None, None), (png_rgba(6, 6, 0xff8000), None, None),
                                  (png_rgba(6, 4, 0xff8000), None, None), (png_rgba(4, 6, 0xff8000), None, None)],
                         sets=[(4, [1, 2, 3]), (4, [4, 5, 6])])),           # ball, fire ball
        (SHEET, 2, plain((16, 16), 0x705030)),                              # cutscene floor
        (SHEET, 3, plain((16, 24), 0x40c0ff, sets=[(4, [1])] * 4)),         # hero
        (SHEET, 5, sheet((16, 16), [(png_rgba(16, 16, 0xe04040), None, [(8, 0)])],
                         sets=[(4, [1]), (4, [1]), (4, [1]), (8, [1]), (4, [1])])),  # mover
        (SHEET, 6, plain((2, 2), 0xffffa0, 3, sets=[(2, [1, 2, 3])])),      # spark
        (SHEET, 7, plain((3, 3), 0xa0a0a0, 3, sets=[(2, [1, 2, 3])])),      # debris
        (SHEET, 8, sheet((8, 8), [(png_rgba(8, 8, 0xffffff), None, None), (png_rgba(8, 8, 0xff3030), None, None)])),
    ] + sounds)
    for w in range(4):
        bundle("w%d" % w, [
            (SHEET, 0, plain((16, 16), (WORLD_COLORS[w] >> 2) & 0x3f3f3f)),  # backdrop tile
            (SHEET, 1, plain((16, 16), 0x40ff80, sets=[(4, [1]), (4, [1]), (4, [1]), (16, [1]), (24, [1]), (32, [1])])),
            (MIDI, 2, tone(48 + 3 * w, 2000, 8)),
        ])
    bundle("outro", [(SHEET, 0, plain((120, 80), 0xffd040)), (MIDI, 1, tone(72, 2000, 8))])
    pals = []
    for w in range(4):
        for layer in range(3):
            base = WORLD_COLORS[w]
            light = min(0xff, ((base >> 16) & 255) + 50 * layer) << 16 | min(0xff, ((base >> 8) & 255) + 50 * layer) << 8 | min(0xff, (base & 255) + 50 * layer)
            pals.append((DATA, len(pals) + 1, palette([0x000000, light, 0x909090, 0x606060])))
    bundle("pal", pals)
    brick_sizes = [(16, 8), (8, 8), (24, 8), (16, 16), (32, 8), (16, 8)]
    write("bricks.s2", sheet((16, 8), [(png_indexed(w, h, 2 if i == 5 else 1, 3 if i == 5 else 0), None, None)
                                      for i, (w, h) in enumerate(brick_sizes)], sets=[(1, [6])]))
    backs = []
    for b in range(12):
        tiles = (COLS * 8 + 15) // 16
        backs.append((DATA, b, bytes((tiles, 0, 0)) + (struct.pack("b", -tiles * 2) + bytes((1,))) * 8))
    bundle("back", backs)
    bundle("lvls", [(DATA, n, level(n)) for n in range(24)])

if __name__ == "__main__":
    main()
