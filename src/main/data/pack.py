#!/usr/bin/env python3
"""Packs the game's data files from the readable sources beside this script.

usage: python3 pack.py OUTDIR   (OUTDIR becomes src/main/resources: the jar's root)

Sources: db.txt (screen tables), art.txt (palettes, sprite records, font, clips),
check.txt (text check), one <language>.txt per language. Layouts: see README.md.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LANGUAGES = ("en", "de")


def rows(name):
    """Each non-blank line of a source, comment ('#' ...) removed, split into words."""
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for line in f:
            words = line.split("#", 1)[0].split()
            if words:
                yield words


def num(text):
    """A number; '!n' is condition n negated (n + 128)."""
    return 128 + int(text[1:]) if text.startswith("!") else int(text, 0)


def fields(words, defaults):
    """key=value words over a dict of defaults."""
    values = dict(defaults)
    for word in words:
        key, value = word.split("=")
        if key not in values:
            raise SystemExit("unknown field " + word)
        values[key] = num(value)
    return values


def u8(v):
    return struct.pack(">B", v & 0xFF)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


# ---- /db: byte 3 = table count; per table: columns, a width per column, u16 rows, values
def table(widths, values):
    out = bytes([len(widths)] + list(widths)) + u16(len(values))
    for row in values:
        for width, v in zip(widths, row):
            out += (v & (1 << 8 * width) - 1).to_bytes(width, "big")
    return out


def pack_db():
    screens = [[0, 0xFF00, 0] for _ in range(57)]
    commands = [[0] for _ in range(55)]
    lists, keys, masks = [], [], {}
    for w in rows("db.txt"):
        kind = w[0]
        if kind == "S":
            f = fields(w[2:], dict(upd=0, leave=0, enter=0, first=0, redraw=0, thread=255,
                                   timeout=0, type=0, slot=0, text=0))
            screens[int(w[1])] = [f["upd"] | f["leave"] << 8 | f["enter"] << 16 | f["first"] << 24,
                                  f["redraw"] | f["thread"] << 8 | f["timeout"] << 16,
                                  f["type"] | f["slot"] << 8 | f["text"] << 16]
        elif kind == "C":
            commands[int(w[1])] = [int(w[2])]
        elif kind in "LK":
            f = fields(w[3:] if kind == "K" else w[2:], dict(cond=0, act=0, nav=0))
            cell = f["cond"] | f["act"] << 8 | f["nav"] << 16
            if kind == "L":
                lists.append((int(w[1]), cell))
            else:
                keys.append([int(w[1]) | int(w[2]) << 16, cell])
        elif kind == "M":
            masks[int(w[1])] = [[int(w[3])]] * int(w[2])
    starts = []
    for i, (code, _) in enumerate(lists):
        if code - 57 == len(starts):
            starts.append([i])
        elif code - 57 != len(starts) - 1:
            raise SystemExit("deferred lists must be numbered 57, 58, ... in order")
    tables = [table((4, 4, 4), screens), table((1,), commands), table((2,), starts),
              table((4,), [[c] for _, c in lists]), table((4, 4), keys),
              table((1,), masks[5]), table((1,), masks[6]), table((1,), masks[7])]
    data = b"\0\0\0" + bytes([len(tables)]) + b"".join(tables)
    if len(data) > 5018:
        raise SystemExit("/db is %d bytes, more than packedData's 5018" % len(data))
    return data


# ---- language files: u16 count, then (u16 id, u16 length, writeUTF text) in id order
def pack_language(code):
    entries = []
    with open(os.path.join(HERE, code + ".txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                ident, _, text = line.partition(" ")
                entries.append((int(ident), text))
    ids = [i for i, _ in entries]
    if ids != sorted(set(ids)) or ids[-1] > 116:
        raise SystemExit(code + ".txt: ids must rise, each once, below 117")
    out = b"\0\0\0" + u16(len(entries))
    for ident, text in entries:
        utf = text.encode("utf-8")
        out += u16(ident) + u16(len(utf) + 2) + u16(len(utf)) + utf
    return out


# ---- art: palettes, sprite records with their frames, pixel blocks, font, clips
def pack_art():
    palettes, records, font, clips = [], {}, None, []
    for w in rows("art.txt"):
        if w[0] == "P":
            palettes.append([int(c, 16) for c in w[1:]])
        elif w[0] == "R":
            records[int(w[1])] = fields(w[2:], dict(w=0, h=0, anchor=20, frames=0, layer=0, pal=0))
        elif w[0] == "F":
            font = [num(v) for v in w[1:]]
        elif w[0] == "A":
            clips.append(fields(w[1:], dict(repeat=0, flags=0)))
    frames, blocks, body = [], [], u16(len(records))
    for ident in range(len(records)):
        r = records[ident]
        colours = len(palettes[r["pal"]]) - 1
        ids = []
        for k in range(r["frames"]):
            # One pixel block per record, or per frame where the palette has several colours:
            # frame k is filled with colour 1 + k % colours (index 0 is transparent).
            if k == 0 or colours > 1:
                blocks.append(u16(r["w"]) + u16(r["h"]) + bytes([1 + k % colours]) * (r["w"] * r["h"]))
                png = 93 + 3 * len(palettes[r["pal"]]) + r["w"] * r["h"] + r["h"]
                if png > 5018:
                    raise SystemExit("record %d: its PNG needs %d bytes" % (ident, png))
            ids.append(len(frames))
            frames.append(bytes([0]) + u16(len(blocks)))
        body += u16(r["pal"]) + bytes([r["anchor"], 1, 0, 0, r["w"], r["h"], r["layer"], 0])
        body += u16(len(ids)) + b"".join(u16(i) for i in ids)
    body += u16(len(palettes))
    for p in palettes:
        body += u16(len(p)) + b"".join(c.to_bytes(3, "big") for c in p)
    outfits = b"\0\0\0" + u16(len(frames)) + b"".join(frames) + body
    images = b"\0" * 5 + b"".join(blocks)
    # /fnt: one glyph table (chars 33..339 all drawn with frame 0, no shadow), one font record
    glyphs = bytes([0] * 307 + [255] * 307)
    fnt = b"\0\0\0" + u8(1) + u16(len(glyphs)) + glyphs + u8(1) + u16(len(font)) + bytes(v & 0xFF for v in font)
    # /audio: per clip present, repeat, flag byte, alias -1, u16 length + a silent MIDI file
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 5) + b"\x83\x00\xff\x2f\x00"
    audio = b"\0\0\0" + u8(len(clips))
    for c in clips:
        audio += bytes([1, c["repeat"], c["flags"], 255]) + u16(len(midi)) + midi
    return {"outfits": outfits, "images": images, "fnt": fnt, "audio": audio}


# ---- /$check: (s16 id, u16 width, u16 height, u8 font, bool wrap, bool wrap-width), id -1 ends
def pack_check():
    out = b""
    for w in rows("check.txt"):
        for part in w[0].split(","):
            first, _, last = part.partition("-")
            for ident in range(int(first), int(last or first) + 1):
                out += u16(ident) + u16(int(w[1])) + u16(int(w[2])) + bytes(int(v) for v in w[3:6])
    return out + u16(-1)


# ---- plain one-colour PNG files
def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes.fromhex(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def main():
    if len(sys.argv) != 2:
        raise SystemExit(__doc__)
    files = {"db": pack_db(), "$check": pack_check()}
    files.update(pack_art())
    for code in LANGUAGES:
        files[code] = pack_language(code)
    files["splash.png"] = png(128, 144, "203040")
    files["splash.png2"] = png(128, 144, "304020")
    files["advertisement.png"] = png(96, 64, "606060")
    os.makedirs(sys.argv[1], exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(sys.argv[1], name), "wb") as f:
            f.write(data)
        print("%-18s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
