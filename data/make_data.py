#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources (run from anywhere).

Every "/N" resource is a pack as Util.open reads it: u16 block count, u16 part count (1), u16 first
block (0), u32 absolute offset of each block and of the end, then the blocks. A block is a flag
byte (0: stored as is) and its payload; an empty block has no flag byte. Typed values
(Util.readObject) start with a header byte: width << 4 | (8 if the count is a u16) | type, where
type 0 is byte[], 1 short[], 2 int[]. Text banks (Util.readStringTable): u8 bank, s32 count, s32
end offset of each string, then the UTF-8 bytes.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def block(payload, flag=0):
    return b"" if payload is None else bytes([flag]) + payload


def write_pack(name, blocks):
    n = len(blocks)
    head = struct.pack("<HHH", n, 1, 0)
    pos = len(head) + 4 * (n + 1)
    offsets = []
    for b in blocks:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(head + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(blocks))


def typed_array(kind, values):
    """kind 1: short[], 2: int[]; elements stored as s16 (width 1)."""
    n = len(values)
    head = bytes([0x10 | (8 if n > 255 else 0) | kind])
    count = struct.pack("<H", n) if n > 255 else bytes([n])
    return head + count + b"".join(struct.pack("<h", v) for v in values)


def text_bank(bank, strings):
    data = [s.encode("utf-8") for s in strings]
    out = bytes([bank]) + struct.pack("<i", len(data))
    end = 0
    for d in data:
        end += len(d)
        out += struct.pack("<i", end)
    return out + b"".join(data)


def math_tables():
    """/1: block 0 the square roots 16*sqrt(i) for i < 256, block 1 a cosine quadrant in 1/256."""
    roots = [int(round(16 * math.sqrt(i))) for i in range(256)]
    cosines = [int(round(256 * math.cos(2 * math.pi * i / 256))) for i in range(65)]
    write_pack("1", [block(typed_array(2, roots)), block(typed_array(2, cosines))])


def main():
    os.makedirs(OUT, exist_ok=True)
    math_tables()


if __name__ == "__main__":
    main()
