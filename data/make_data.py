#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources (run from anywhere).

Every "/N" resource is a pack as Util.open reads it: u16 block count, u16 part count (1), u16 first
block (0), u32 absolute offset of each block and of the end, then the blocks. A block is a flag
byte (0: stored as is) and its payload; an empty block has no flag byte. Typed values
(Util.readObject) start with a header byte: width << 4 | (8 if the count is a u16) | type, where
type 0 is byte[], 1 short[], 2 int[]. Text banks (Util.readStringTable): u8 bank, s32 count, s32
end offset of each string, then the UTF-8 bytes.

Files: /RU the texts (languageIndex 10), /1 math tables, /2 fonts, /4 splash, /5 game sprites,
/7 GUI sprites, /21 screen layouts, /0 and /3 sounds, /8 and /12 level 0. Sprites follow the
byte layout in the class comment of SpriteFrame; the art is placeholder boxes.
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


# ---------------------------------------------------------------- language file

LEVEL_NAMES = ["Harbour Gate", "Old Market", "Rooftops", "Sewer Run", "Clock Tower",
               "Iron Bridge", "Catacombs", "Guild Hall", "Citadel"]

# Bank 0: every text id the screens show, worded after what the code does with it. An id whose
# use cannot be seen in the code holds its own number.
MENU_TEXTS = {
    5: "Skip",                                # soft-key label while a skippable script runs
    6: "Yes",                                 # sound prompt item (audio on) and dialog "yes"
    7: "No",                                  # sound prompt item (audio off) and dialog "no"
    28: "Enable sound?",                      # sound prompt question (layout 7)
    30: "Music: On",                          # options toggle, shown while music is on
    31: "Music: Off",
    32: "Sound effects: On",                  # options toggle, shown while effects are on
    33: "Sound effects: Off",
    39: "More games are not available.",      # promo screen without its feature
    41: "Press 5 to start",                   # loading screen, waits for 5/FIRE
    42: "Exit the game?",                     # exit dialog
    46: "Send the party on this expedition?", # party screen, depart dialog
    47: "Start a new game? Your saved progress will be lost.",
    48: "5 or Fire: main menu",               # title screen line
    50: "Select level",                       # play submenu: level list
    51: "Difficulty",
    52: "Difficulty: Easy",                   # 52 + menuVariant
    53: "Difficulty: Normal",
    54: "Difficulty: Hard",
    65: "Main menu",                          # pause: quit to the main menu
    67: "New game",                           # play submenu: start level 1
    68: "Play",                               # main menu: play submenu
    69: "Start",                              # main menu without a save: start level 1
    70: "More games",                         # main menu promo entry
    73: "Get games",                          # main menu promo entry
    76: "Options",
    77: "Help",
    79: "About",
    80: "Guild",                              # main menu: guild area map
    82: "Exit",
    83: "Enemies defeated",                   # results stat 0 (100 points each)
    84: "Retries",                            # results stat 1 (-300 points each)
    85: "Recruits found",                     # results stat 2: guild members freed in the level
    86: "Items collected",                    # results stat 3
    87: "Time",                               # results stat 4, hh:mm:ss
    88: "Score",                              # results stat 5
    89: "Level complete",                     # results title
    90: "Reward",                             # guild item screen
    92: "Bonus points",                       # party screen, shop mode
    93: "Areas",                              # area map outer list
    94: "Stages",                             # area map stage list
    96: "Success chance",                     # party screen gauge
    97: "Stage",                              # guild stage name caption
    98: "Experience",                         # guild stage reward caption
    99: "XP",                                 # unit after experience numbers
    100: "Success: ",                         # expedition roll, followed by a percentage
    101: "The expedition succeeded!",
    102: "The expedition failed.",
    103: "Level",                             # guild stage level caption
    104: "North Quarter",                     # guild area names (short[] {104, 105, 106})
    105: "River Docks",
    106: "High Town",
    151: "Reset progress",
    155: "Erase all progress?",
    156: "Progress erased.",
    161: "Continue",                          # main menu with a save
    162: "Retry from checkpoint",
    163: "Visit website",
    164: "Resume",
    165: "Restart level",
    166: "Quit to the main menu?",
    168: "Go back to the last checkpoint?",
    169: "Restart this level from the beginning?",
    172: "Press 5",                           # title screen, blinking
    210: "Version %s0\n\nA Java ME action game.\n\nMove: 4 and 6 or the arrows\nJump: 2 or up\n"
         "Attack: 5 or Fire\nPause: left soft key\n\nThanks for playing!",
    240: "The citadel has fallen. The city is free at last!",
    241: "Again the city is safe. A harder road is open.",
    242: "You have mastered every road. The guild salutes you!",
    292: "Long ago the guilds kept the city safe.",       # intro page 1
    293: "Now the citadel rules the streets. Take them back!",  # intro page 2
    294: "Find more games on the web.",       # promo screen [27]
    295: "Move with 4 and 6 or the arrows. Jump with 2 or up.",  # help page 1
    296: "Attack with 5 or Fire. Press it again to chain a combo.",
    297: "1, 3, 7 and 9 jump and roll diagonally. Down crouches and grabs.",
    298: "Left soft key pauses. Reach the goal to finish the level.",
    299: "Crowded lanes by the water.",       # guild area descriptions (short[] {301, 299, 300})
    300: "Bright streets under the walls.",
    301: "Quiet roads in the north.",
    302: "You have no items left.",           # item screen, no items
    305: "Press 5",                           # message box footer
    306: "Party",                             # guild item screen caption
    308: "Use an item to wake this member?",
    309: "You found an item!",                # expedition reward: item
    310: "You found a token!",                # expedition reward: token
    311: "Nobody is resting.",
    312: "This member is resting.",
    313: "Resting",                           # guild item screen caption
    314: "Tokens:",                           # expedition token count
}
for i, name in enumerate(LEVEL_NAMES):
    MENU_TEXTS[272 + i] = "%d. %s" % (i + 1, name)          # level list
    MENU_TEXTS[283 + i] = "Level %d: %s" % (i + 1, name)      # loading caption
STAGE_NAMES = ["Watch Post", "Bell Street", "North Gate", "Old Well", "Mill Lane",
               "Chapel Yard", "Dark Alley", "Broken Wall",              # North Quarter
               "Fish Market", "Dock Stores", "Ferry Pier", "Rope Walk", "Salt Sheds",
               "Smugglers' Cove", "Lighthouse", "Sunken Quay",          # River Docks
               "Lantern Row", "Guard House", "Palace Steps", "Mint Street", "Court Garden",
               "Armoury", "Bell Tower", "Citadel Gate"]                 # High Town
for i, name in enumerate(STAGE_NAMES):
    MENU_TEXTS[400 + i] = name                                # StageTable.stageRows, 8 per area

MENU_TEXT_COUNT = 424


def menu_texts():
    return [MENU_TEXTS.get(i, str(i)) for i in range(MENU_TEXT_COUNT)]


def level_texts(level):
    """Dialog pages read by MenuSection from bank 1: "#" + position digit + portrait digit."""
    name = LEVEL_NAMES[level]
    return [
        "#21%s. Stay sharp." % name,
        "#12Keep moving. Watch the rooftops.",
        "#01The way ahead is open.",
        "#2*A locked gate blocks the road.",
        "#13Find the switch to open it.",
        "#2*Well done. Move on.",
        "#11Careful, more guards are coming!",
        "#2*Level %d is clear." % (level + 1),
    ]


def language():
    """/RU: block 0 the menu texts (bank 0), block 1 + L the dialog pages of level L (bank 1)."""
    blocks = [block(text_bank(0, menu_texts()))]
    for level in range(len(LEVEL_NAMES)):
        blocks.append(block(text_bank(1, level_texts(level))))
    write_pack("RU", blocks)
# ---------------------------------------------------------------- sprites (SpriteFrame.load)

def sprite(palettes, modules, frames, anims):
    """palettes: lists of ARGB; modules: (w, h, indices); frames: (parts, rects) with parts
    (module, x, y, flags) and rects (x, y, w, h); anims: lists of (frame, time, x, y, flags)."""
    out = bytes([len(palettes)]) + struct.pack("<H", len(palettes[0]))
    for p in palettes:
        out += b"".join(struct.pack("<I", c) for c in p)
    out += struct.pack("<H", len(modules))
    for (w, h, data) in modules:
        out += struct.pack("<HH", w, h) + bytes(data)
    out += struct.pack("<H", len(frames))
    for (parts, rects) in frames:
        out += bytes([len(parts)]) + b"".join(struct.pack("<HhhB", *p) for p in parts)
        out += bytes([len(rects)]) + b"".join(struct.pack("<hhhh", *r) for r in rects)
    out += struct.pack("<H", len(anims))
    for a in anims:
        out += struct.pack("<H", len(a)) + b"".join(struct.pack("<HBhhB", *af) for af in a)
    return out


def box_pixels(w, h, fill=2, edge=1):
    """Palette indices of a w x h rectangle: a 1-pixel edge round a fill (0 = transparent)."""
    return [edge if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w)]


def box_palettes(count, colours):
    """count palettes of 3 colours (transparent, edge, fill), colours giving (edge, fill) each."""
    return [[0x00000000, 0xFF000000 | colours[p % len(colours)][0],
             0xFF000000 | colours[p % len(colours)][1]] for p in range(count)]


# Shades per palette: normal, highlighted, disabled, alternative.
BOX_COLOURS = [(0xE0E0FF, 0x3050A0), (0xFFFF80, 0xA07020), (0x909090, 0x404040),
               (0x80FFC0, 0x207050)]


def box_sprite(palette_count, sizes, anim_count=0, anim_frames=None, anchor="centre", reach=None):
    """A placeholder sprite: frame f is one plain box of sizes[f] = (w, h) placed by anchor on
    the origin ("centre"; "bottom": standing on it; "bottomleft"; "left": its left edge's
    middle on it; or a third item of sizes[f]),
    with three collision rectangles covering it. reach {f: h} adds an invisible part that makes
    frame f h pixels high. Animation a plays the frames anim_frames(a) (default: frame
    a % frame count) for 2 ticks each, or (frame, ticks) pairs (0 ticks: held until changed)."""
    modules = []
    frames = []
    index = {}

    def module(w, h, pixels):
        if (w, h, pixels[0]) not in index:
            index[(w, h, pixels[0])] = len(modules)
            modules.append((w, h, pixels))
        return index[(w, h, pixels[0])]

    for f, size in enumerate(sizes):
        w, h = size[0], size[1]
        at = size[2] if len(size) > 2 else anchor
        x, y = {"centre": (-(w // 2), -(h // 2)), "bottom": (-(w // 2), -h),
                "bottomleft": (0, -h), "left": (0, -(h // 2))}[at]
        r = (x, y, w, h)
        parts = [(module(w, h, box_pixels(w, h)), x, y, 0)]
        if reach and f in reach:
            parts.append((module(1, reach[f], [0] * reach[f]), x, y + h - reach[f], 0))
        frames.append((parts, [r, r, r]))
    anims = []
    for a in range(anim_count):
        seq = anim_frames(a) if anim_frames else [a % len(sizes)]
        anims.append([(f, 2, 0, 0, 0) if isinstance(f, int) else (f[0], f[1], 0, 0, 0) for f in seq])
    return sprite(box_palettes(palette_count, BOX_COLOURS), modules, frames, anims)


def palettes_for(mask):
    """Palette count a pack-table palette mask asks for: its highest bit + 1."""
    return max(1, mask.bit_length())


# ---------------------------------------------------------------- fonts "/2"

# 5x7 glyphs, five columns each, bit 0 the top row.
GLYPHS = {
    '!': "00005F0000", '"': "0007000700", '#': "147F147F14", '$': "242A7F2A12",
    '%': "2313086462", '&': "3649552250", "'": "0005030000", '(': "001C224100",
    ')': "0041221C00", '*': "082A1C2A08", '+': "08083E0808", ',': "0050300000",
    '-': "0808080808", '.': "0060600000", '/': "2010080402", '0': "3E5149453E",
    '1': "00427F4000", '2': "4261514946", '3': "2141454B31", '4': "1814127F10",
    '5': "2745454539", '6': "3C4A494930", '7': "0171090503", '8': "3649494936",
    '9': "064949291E", ':': "0036360000", ';': "0056360000", '<': "0814224100",
    '=': "1414141414", '>': "0041221408", '?': "0201510906", '@': "3249794132",
    'A': "7E1111117E", 'B': "7F49494936", 'C': "3E41414122", 'D': "7F4141221C",
    'E': "7F49494941", 'F': "7F09090101", 'G': "3E41415132", 'H': "7F0808087F",
    'I': "00417F4100", 'J': "2040413F01", 'K': "7F08142241", 'L': "7F40404040",
    'M': "7F0204027F", 'N': "7F0408107F", 'O': "3E4141413E", 'P': "7F09090906",
    'Q': "3E4151215E", 'R': "7F09192946", 'S': "4649494931", 'T': "01017F0101",
    'U': "3F4040403F", 'V': "1F2040201F", 'W': "7F2018207F", 'X': "6314081463",
    'Y': "0304780403", 'Z': "6151494543", '[': "007F414100", '\\': "0204081020",
    ']': "0041417F00", '^': "0402010204", '_': "4040404040", '`': "0001020400",
    'a': "2054545478", 'b': "7F48444438", 'c': "3844444420", 'd': "384444487F",
    'e': "3854545418", 'f': "087E090102", 'g': "081454543C", 'h': "7F08040478",
    'i': "00447D4000", 'j': "2040443D00", 'k': "007F102844", 'l': "00417F4000",
    'm': "7C04180478", 'n': "7C08040478", 'o': "3844444438", 'p': "7C14141408",
    'q': "081414187C", 'r': "7C08040408", 's': "4854545420", 't': "043F444020",
    'u': "3C4040207C", 'v': "1C2040201C", 'w': "3C4030403C", 'x': "4428102844",
    'y': "0C5050503C", 'z': "4464544C44", '{': "0008364100", '|': "00007F0000",
    '}': "0041360800", '~': "0201020402",
}

# Text colours 0..3 (the palette is the colour): white, yellow, light grey, light green.
TEXT_COLOURS = [0xFFFFFF, 0xFFE040, 0xB0B0B0, 0x80FF80]


def glyph_columns(c):
    cols = [int(GLYPHS[c][i:i + 2], 16) for i in range(0, 10, 2)]
    used = [i for i, v in enumerate(cols) if v]
    return cols[used[0]:used[-1] + 1]


def font(outline):
    """A font sprite and its glyph map: one module and frame per glyph, 4 text palettes. With
    outline, each glyph has a 1-pixel black border (index 2) so it reads on any background."""
    palettes = [[0x00000000, 0xFF000000 | c, 0xFF000000] for c in TEXT_COLOURS]
    modules = []
    frames = []
    pad = 1 if outline else 0
    for c in sorted(GLYPHS):
        cols = glyph_columns(c)
        w, h = len(cols) + 2 * pad, 7 + 2 * pad
        px = [0] * (w * h)
        for x, v in enumerate(cols):
            for y in range(7):
                if v >> y & 1:
                    px[(y + pad) * w + x + pad] = 1
        if outline:
            for y in range(h):
                for x in range(w):
                    if px[y * w + x] == 0 and any(
                            0 <= x + dx < w and 0 <= y + dy < h and px[(y + dy) * w + x + dx] == 1
                            for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                        px[y * w + x] = 2
        frames.append(([(len(modules), 0, 0, 0)], []))
        modules.append((w, h, px))
    data = sprite(palettes, modules, frames, [[(0, 0, 0, 0, 0)]])
    line_height = 7 + 2 * pad
    # [0] line height, [1] line spacing, [2] char spacing, [3] space width, then {code, frame}.
    charmap = [line_height, 2 if outline else 1, 0 if outline else 1, 4 if outline else 3]
    for f, c in enumerate(sorted(GLYPHS)):
        charmap += [ord(c), f]
    return data, charmap


def fonts():
    """/2: block 0 the small font (sprite 52), 1 the main font (55), 2 and 3 their glyph maps."""
    small, small_map = font(False)
    main, main_map = font(True)
    write_pack("2", [block(small), block(main), block(typed_array(1, small_map)),
                     block(typed_array(1, main_map))])


# ---------------------------------------------------------------- splash "/4"

def splash():
    """/4 block 0: the splash sprite (sprite 50). Frame 0 the splash picture, frame 1 the smaller
    picture above the intro texts; both drawn at 120, 160, so centred on the origin."""
    write_pack("4", [block(box_sprite(1, [(200, 140), (120, 60)]))])


# ---------------------------------------------------------------- GUI sprites "/7"

def gui_sprites():
    """/7: GUI sprites 0..9 (palette counts from the "/7" pack table masks: 3 for 4, 8 and 9,
    2 for 7, 1 for the rest)."""
    masks = [1, 1, 1, 1, 7, 1, 1, 3, 7, 7]
    sizes = {
        0: [(240, 320)],                                 # title picture, the whole screen (layout 0 row 0)
        1: [(200, 28)],                                  # title bars
        # guild art: frames 0..69 (gauges 4, 6, 48, 49, 68, 69; portraits 31..40)
        2: [(100, 8) if f in (4, 6, 48, 49, 68, 69) else (32, 32) for f in range(70)],
        3: [(24, 24)] * 4,                               # guild area markers
        # 0 list cursor, 1 full star, 2 empty star, 3..15 menu item bars (a one-entry list draws
        # anim 13 for its selected entry), 16 main menu entry icon, 17 main menu highlight (drawn
        # behind the selected entry's label, from its left edge)
        4: [(12, 20), (20, 20), (20, 20)] + [(180, 26)] * 13 + [(24, 22), (156, 24, "left")],
        # soft keys (drawn by their bottom left corner at 3 or 205, 317) and marks: 0 select
        # (as high as the dialog panel, whose height it gives), 1 ok, 2 up arrow, 3 down arrow,
        # 4 back, 5 mark, 6 exit, 7 left arrow, 8 right arrow, 9 portrait, 10 token, 11 pause
        5: [(20, 14, "bottomleft"), (20, 14, "bottomleft"), (16, 10), (16, 10),
            (20, 14, "bottomleft"), (12, 12), (20, 14, "bottomleft"), (10, 16), (10, 16),
            (48, 56), (16, 16), (20, 14, "bottomleft")],
        6: [(24, 24)] * 2,
        # HUD: 0 health frame, 1 power indicator, 2 counter icon, 3 meter frame, 4 weapon icon
        7: [(70, 12), (16, 16), (16, 16), (84, 10), (20, 20)],
        8: [(14, 14)] * 2,                               # HUD life icons
        9: [(14, 14)] * 2,
    }
    # Animations: 20 per sprite (45 for the guild art, whose list cursor plays anim 44), anim a
    # showing frame a % frame count, except those below.
    anims = {
        # list items draw anim [6] of their record: 3..15 the bars, 16 the main menu icon. The main
        # menu highlight plays 8 (shown, then held: the label shows while it is not done) and 9
        # (moving to the next entry, finite); 0 the arrow
        4: lambda a: [(17, 2), (17, 0)] if a == 8 else [(17, 1)] if a == 9 else [a] if a in range(3, 17) else [0],
        # soft keys (drawSoftKeyIcon): 0 select (also the dialog mark), 4 back, 6 exit, 11 pause;
        # 2 and 3 list arrows, the others the portrait
        5: lambda a: [a] if a in (0, 2, 3, 4, 6, 11) else [9],
        7: lambda a: {2: [1, 4], 5: [4], 17: [0, 2], 18: [3, 2]}.get(a, [a % 5]),
    }
    blocks = []
    for g in range(10):
        sz = sizes[g]
        blocks.append(block(box_sprite(palettes_for(masks[g]), sz, anim_count=45 if g == 2 else 20,
                                       anim_frames=anims.get(g, lambda a, n=len(sz): [a % n]),
                                       reach={0: 60} if g == 5 else None)))
    write_pack("7", blocks)


# ---------------------------------------------------------------- game sprites "/5"

# Palette masks of the "/5" pack table: 3 for 6, 10, 14, 40; 7 for 43; 15 for 32, 34, 41.
GAME_MASKS = {6: 3, 10: 3, 14: 3, 40: 3, 43: 7, 32: 15, 34: 15, 41: 15}


def game_sprites():
    """/5: game sprites 0..49. Each has 8 frames (boxes standing on the origin) and 400
    animations, enough for every state the player's and the actors' tables ask for."""
    blocks = []
    for s in range(50):
        w, h = (24, 48) if s == 0 else (24, 24)
        sizes = [(w, h)] * 8
        data = box_sprite(palettes_for(GAME_MASKS.get(s, 1)), sizes, anim_count=400,
                          anim_frames=lambda a: [a % 8], anchor="bottom")
        blocks.append(block(data))
    write_pack("5", blocks)
# ---------------------------------------------------------------- screen layouts "/21"

def record(kind, rid, x, y, payload):
    """Layout record: u8 type, s16 id, s16 x, s16 y, u8 length (unused), then the payload."""
    return struct.pack("<BhhhB", kind, rid, x, y, 0) + payload


def r_box(rid, x, y, w, h, alpha, rgb):
    """202: a box, solid at alpha 255, none at 0 (then only a position and size)."""
    return record(202, rid, x, y, struct.pack("<hh", w, h) + bytes(
        [alpha, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0]))


def r_text(rid, x, y, w, h, palette=0, face=0, xalign=1, yalign=1):
    """204: a text box: [5] w, [6] h, [7] font (0 main, 1 small), [8] palette, [9] x align,
    [10] y align (0 start, 1 centre, 2 end), [12] open time 0, [13], [14] no slide."""
    return record(204, rid, x, y, struct.pack("<hh", w, h) + bytes([face, palette, xalign, yalign, 0])
                  + struct.pack("<hhh", 0, 0, 0))


def r_sprite(rid, x, y, gui, frame, anim=0, slide=0):
    """205: GUI sprite gui, frame (255: play anim), no palette override, slide 0..4."""
    return record(205, rid, x, y, bytes([gui, frame, anim, 0, 0, 0, 0, 0])
                  + struct.pack("<hhhhh", 0, slide, 0, 0, rid))


def r_item(rid, x, y, gui, frame):
    """207: a list item: [5] GUI sprite, [6] frame, [7] no anim (-1), [8] palette, [10]/[11]
    palette selected/disabled, [14]/[15]/[16] label palette normal/selected/disabled. [6] is the
    anim drawn (drawSpriteFrame), [9] 1 makes the bar take the palette [8] (or [10]/[11])."""
    return record(207, rid, x, y, struct.pack("<13b", gui, frame, -1, 0, 1, 1, 2, 0, 0, 0, 1, 2, 0))


def r_list(rid=0):
    """208: the list header row."""
    return record(208, rid, 0, 0, bytes([0]))


def list_layout(top, step, pairs):
    """208, then (item, label) pairs: a menu bar (GUI sprite 4 frame 3) centred at (120, y) and a
    label box over it."""
    rows = [r_list()]
    for i in range(pairs):
        y = top + step * i
        rows.append(r_item(1 + 2 * i, 120, y, 4, 3))
        rows.append(r_text(2 + 2 * i, 30, y - 10, 180, 20))
    return rows


def main_menu_layout(top, step, pairs):
    """208, then (item, label) pairs: an entry icon (GUI sprite 4 anim 16) at (40, y) and a
    left-aligned label box from x 80."""
    rows = [r_list()]
    for i in range(pairs):
        y = top + step * i
        rows.append(r_item(1 + 2 * i, 40, y, 4, 16))
        rows.append(r_text(2 + 2 * i, 80, y - 10, 150, 20, xalign=0))
    return rows


def guild_layout(count, texts, slides, first_frame, bars=()):
    """Guild screens: row r is a text box when r is in texts, else a GUI sprite 2 picture (row 1
    plays the animation the code picks; rows in bars show the 100-pixel gauge frame 48, whose
    width the code reads); rows in slides slide in (their end is tested)."""
    rows = []
    for r in range(count):
        x = 20 + (r % 5) * 50
        y = 30 + (r // 5) * 26
        if r in texts:
            rows.append(r_text(r, 10, y, 220, 18, palette=0 if r % 2 else 1))
        elif r == 1:
            rows.append(r_sprite(r, 120, 60, 2, 255, 5))
        elif r in bars:
            rows.append(r_sprite(r, 120, y, 2, 48, slide=1 if r in slides else 0))
        else:
            rows.append(r_sprite(r, x, y, 2, (first_frame + r) % 70, slide=1 if r in slides else 0))
    return rows


def layouts():
    """/21: the 17 screen layouts, block n = layout n (records as Util.loadMapLayers reads)."""
    L = {}
    # 0 title: picture, blinking "press 5" (172), line 48
    L[0] = [r_sprite(0, 120, 160, 0, 0), r_text(1, 20, 232, 200, 16, palette=1),
            r_text(2, 20, 272, 200, 16, palette=0)]
    # 1 guild area map
    L[1] = guild_layout(20, {5, 6, 8, 13, 14, 15, 16}, {7, 9, 10, 11, 12, 17}, 31)
    # 2 party screen
    L[2] = guild_layout(56, {15, 16, 17, 18, 20, 21, 22, 50},
                        {5, 6, 7, 8, 9, 51} | set(range(33, 48)), 0, bars={8, 11, 13, 51})
    # 3 backgrounds: 0 main menu, 1 spare, 2 the other screens
    L[3] = [r_box(0, 0, 0, 240, 320, 255, 0x102040), r_box(1, 0, 0, 240, 320, 255, 0x103020),
            r_box(2, 0, 0, 240, 320, 255, 0x181828)]
    # 4 main menu (11 when PromoScreen.hasExtra): up to 7 entries, an icon (moved by
    # initBoardCells) and a label to its right; only the selected label is drawn, over the
    # highlight (anim 8)
    L[4] = main_menu_layout(100, 30, 7)
    # 5 expedition
    L[5] = guild_layout(31, {9, 10, 11, 13, 25, 28}, {7, 19, 20, 21, 22, 23, 24, 29}, 10, bars={30})
    # 6 sound prompt: Yes (6) / No (7)
    L[6] = list_layout(190, 34, 2)
    # 7 sound prompt question box and text 28
    L[7] = [r_box(0, 20, 100, 200, 50, 200, 0x000000), r_text(1, 20, 100, 200, 50)]
    # 8 list screen title bar and title text
    L[8] = [r_box(0, 0, 20, 240, 30, 255, 0x283C78), r_text(1, 0, 20, 240, 30, palette=1)]
    # 9 generic list (play submenu, level list, options, pause): 7 visible entries
    L[9] = list_layout(80, 30, 7)
    # 10 dialog: box, text, yes row marker, Yes, No, no row marker, icon, message, footer, icon
    L[10] = [r_box(0, 10, 90, 220, 150, 230, 0x141428), r_text(1, 20, 95, 200, 70),
             r_box(2, 21, 190, 197, 32, 0, 0), r_text(3, 21, 174, 197, 32),
             r_text(4, 21, 209, 197, 32), r_box(5, 21, 225, 197, 32, 0, 0),
             r_sprite(6, 110, 200, 5, 5), r_text(7, 20, 95, 200, 80),
             r_text(8, 20, 215, 200, 20, palette=1), r_sprite(9, 112, 200, 5, 10)]
    L[11] = main_menu_layout(100, 30, 7)
    # 12 item screen
    L[12] = guild_layout(40, set(range(10, 16)) | {39}, {5, 6, 7, 8, 9} | set(range(26, 31)), 20)
    # 13 HUD
    L[13] = [r_sprite(0, 45, 12, 7, 0), r_sprite(1, 200, 12, 7, 2), r_sprite(2, 200, 12, 7, 2),
             r_sprite(3, 200, 32, 7, 4), r_text(4, 212, 4, 26, 16, face=1, xalign=0),
             r_sprite(5, 120, 300, 7, 3), r_text(6, 80, 280, 80, 12, face=1),
             r_sprite(7, 70, 300, 7, 1), r_sprite(8, 80, 300, 7, 1),
             r_sprite(9, 226, 60, 7, 255, 5), r_text(10, 212, 24, 26, 16, face=1, xalign=0),
             r_box(11, 20, 34, 14, 14, 0, 0), r_box(12, 11, 7, 68, 10, 0, 0),
             r_box(13, 79, 296, 82, 8, 0, 0), r_box(14, 120, 40, 0, 0, 0, 0),
             r_box(15, 60, 50, 120, 6, 0, 0)]
    # 14 results: background, panel, title, six labels, six values, stars (15, 16 spacing; 19 empty)
    L[14] = ([r_box(0, 0, 0, 240, 320, 255, 0x0A0A1E), r_box(1, 10, 40, 220, 250, 200, 0x1E2850),
              r_text(2, 0, 50, 240, 20, palette=1)]
             + [r_text(3 + k, 20, 110 + 22 * k, 120, 18, xalign=0) for k in range(6)]
             + [r_text(9 + k, 130, 110 + 22 * k, 90, 18, xalign=2) for k in range(6)]
             + [r_sprite(15, 60, 85, 4, 1), r_sprite(16, 90, 85, 4, 1), r_sprite(17, 120, 85, 4, 1),
                r_sprite(18, 150, 85, 4, 1), r_sprite(19, 60, 85, 4, 2)])
    # 15 loading: level caption (283 + level) and "press 5" (41)
    L[15] = [r_text(0, 20, 120, 200, 60), r_text(1, 20, 270, 200, 20, palette=1)]
    # 16 help: panel, title (77), page text (295 + page), "n / count", left and right arrows
    L[16] = [r_box(0, 5, 10, 230, 290, 200, 0x141E3C), r_text(1, 0, 14, 240, 20, palette=1),
             r_text(2, 15, 45, 210, 220, xalign=0, yalign=0), r_text(3, 0, 275, 240, 16, palette=2),
             r_sprite(4, 12, 292, 5, 7), r_sprite(5, 218, 292, 5, 8)]
    write_pack("21", [block(b"".join(L[n])) for n in range(17)])


# ---------------------------------------------------------------- sound "/0", "/3"

def midi(notes, tempo_us=400000, program=0):
    """A Standard MIDI File, format 0: notes are (key, ticks) at 96 ticks a quarter, 0 a rest."""
    def var(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, 0x80 | (n & 0x7F))
            n >>= 7
        return bytes(out)
    track = b"\x00\xFF\x51\x03" + tempo_us.to_bytes(3, "big") + b"\x00" + bytes([0xC0, program])
    wait = 0
    for key, ticks in notes:
        if key == 0:
            wait += ticks
            continue
        track += var(wait) + bytes([0x90, key, 100]) + var(ticks) + bytes([0x80, key, 0])
        wait = 0
    track += var(wait) + b"\xFF\x2F\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def sounds():
    """/3: block i is sound i (Player.loadPack): 0..5 music loops, 6..37 short effects, all MIDI.
    /0: the sound list Util.loadStringTable(String) reads: u8 count, then u8 length + name each."""
    scales = [[60, 64, 67, 72], [57, 60, 64, 69], [62, 65, 69, 74], [55, 59, 62, 67],
              [53, 57, 60, 65], [64, 67, 71, 76]]
    blocks = []
    names = []
    for i in range(38):
        if i < 6:
            s = scales[i]
            tune = [(s[k % 4], 48) for k in (0, 1, 2, 3, 2, 1, 0, 1)]
            blocks.append(block(midi(tune, program=[0, 48, 80, 19, 33, 73][i])))
            names.append("music %d" % i)
        else:
            blocks.append(block(midi([(48 + (i * 5) % 36, 24), (55 + (i * 5) % 36, 24)], 300000,
                                     program=[115, 118, 127, 10][i % 4])))
            names.append("effect %d" % i)
    write_pack("3", blocks)
    data = bytes([len(names)])
    for n in names:
        data += bytes([len(n)]) + n.encode("ascii")
    with open(os.path.join(OUT, "0"), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- level 0: "/8" and "/12"

EMPTY, GROUND, WALL = 0, 10, 20          # tile codes: open, solid floor, wall (Actor.isSolidAt)


def level_map(columns, rows):
    """Cell codes row by row: a floor of two rows along the bottom and a wall at each end."""
    cells = []
    for r in range(rows):
        for c in range(columns):
            if r >= rows - 2:
                cells.append(GROUND)
            elif c == 0 or c == columns - 1:
                cells.append(WALL)
            else:
                cells.append(EMPTY)
    return cells


def backgrounds():
    """/8 (levels 0, 1, 4): block 0 the static background (240 x 320, top left on the origin),
    block 1 the parallax strip (240 wide, hills along the bottom), block 2 the tileset (frame 0
    ground, 1 wall; 20 x 20, top left on the origin)."""
    shades = [0x101838, 0x142044, 0x182850, 0x1C305C, 0x203868, 0x244074, 0x284880, 0x2C508C]
    modules = [(40, 40, [1 + k] * 1600) for k in range(8)]
    parts = [(r, c * 40, r * 40, 0) for r in range(8) for c in range(6)]
    back = sprite([[0] + [0xFF000000 | s for s in shades]], modules, [(parts, [])], [[(0, 0, 0, 0, 0)]])
    hill = [1 if y >= 40 - int(20 * math.sin(math.pi * x / 40)) - 4 else 0
            for y in range(40) for x in range(40)]
    strip = sprite([[0, 0xFF203020, 0xFF182818]], [(40, 40, hill), (40, 40, [2] * 1600)],
                   [([(0, c * 40, 240, 0) for c in range(6)] + [(1, c * 40, 280, 0) for c in range(6)], [])],
                   [[(0, 0, 0, 0, 0)]])
    ground = [2 if y < 4 else 1 for y in range(20) for x in range(20)]
    wall = [2 if x % 10 == 0 or y % 10 == 0 else 1 for y in range(20) for x in range(20)]
    tiles = sprite([[0, 0xFF704820, 0xFF40A040], [0, 0xFF606070, 0xFF303038]],
                   [(20, 20, ground), (20, 20, wall)],
                   [([(0, 0, 0, 0)], []), ([(1, 0, 0, 0)], [])], [[(0, 0, 0, 0, 0)]])
    write_pack("8", [block(back), block(strip), block(tiles)])


def entity(*values):
    """An entity record of chunk 0: u8 count, then s16 values (type, id, x, y, ...)."""
    return bytes([len(values)]) + b"".join(struct.pack("<h", v) for v in values)


def level0():
    """/12, level 0: chunk 0 entities (the player, type 0: sprite index 0, anim 0, attributes 0,
    layer 100; a goal zone, type 47: attributes 0, 40 x 80 pixels), 1 no scripts, 2 the collision
    grid, 3..8 unused, 9 the map cells, 10 the frame of each tile code (255: none), 11 the map
    header (s16 columns, s16 rows), as Player.loadMap reads them."""
    columns, rows = 36, 16
    cells = level_map(columns, rows)
    frames = [255] * 32
    frames[GROUND] = 0
    frames[WALL] = 1
    ground_y = (rows - 2) * 20
    chunks = [entity(0, 1, 60, ground_y, 0, 0, 0, 100, 0) + entity(47, 2, (columns - 4) * 20, ground_y - 80, 0, 40, 80),
              b"\x00", bytes(cells), b"", b"", b"", b"", b"", b"",
              bytes(cells), bytes(frames), struct.pack("<hh", columns, rows)]
    write_pack("12", [block(c) for c in chunks])


def main():
    os.makedirs(OUT, exist_ok=True)
    math_tables()
    language()
    fonts()
    splash()
    gui_sprites()
    game_sprites()
    layouts()
    sounds()
    backgrounds()
    level0()


if __name__ == "__main__":
    main()
