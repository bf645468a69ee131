#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources (run from anywhere).

Every "/N" resource is a pack as Util.open reads it: u16 block count, u16 part count (1), u16 first
block (0), u32 absolute offset of each block and of the end, then the blocks. A block is a flag
byte (0: stored as is) and its payload; an empty block has no flag byte. Typed values
(Util.readObject) start with a header byte: width << 4 | (8 if the count is a u16) | type, where
type 0 is byte[], 1 short[], 2 int[]. Text banks (Util.readStringTable): u8 bank, s32 count, s32
end offset of each string, then the UTF-8 bytes.

Files: /RU the texts (languageIndex 10), /1 math tables, /2 fonts, /4 splash, /5 game sprites,
/7 GUI sprites, /21 screen layouts, /22 replacement colours, /0 and /3 sounds, /8 and /12
level 0. Sprites follow the byte layout in the class comment of SpriteFrame; the art is
placeholder boxes.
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
    90: "Items",                              # guild item screen
    92: "Left soft: bonus points",            # party screen hint (shop mode)
    93: "Areas",                              # area map outer list
    94: "Stages",                             # area map stage list
    96: "Success chance",                     # party screen gauge
    97: "Difficulty",                         # guild stage level caption (markers)
    98: "Party",                              # party screen caption
    99: "XP",                                 # unit after experience numbers
    100: "Success: ",                         # expedition roll, followed by a percentage
    101: "The expedition succeeded!",
    102: "The expedition failed.",
    103: "Reward",                            # guild stage reward caption (XP)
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
    313: "5: wake a resting member",          # guild item screen hint
    314: "Token rewards:",                    # expedition: token tiers reached (rewardTable)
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


def box_sprite(palette_count, sizes, anim_count=0, anim_frames=None, anchor="centre", reach=None, strike=0):
    """A placeholder sprite: frame f is one plain box of sizes[f] = (w, h) placed by anchor on
    the origin ("centre"; "bottom": standing on it; "bottomleft"; "left": its left edge's
    middle on it; or a third item of sizes[f]),
    with three collision rectangles covering it (the second, the attack box, reaching strike
    pixels further ahead, on the side the unflipped frame faces). reach {f: h} adds an invisible part that makes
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
        frames.append((parts, [r, (x, y, w + strike, h), r]))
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
    2 for 7, 1 for the rest; 3 for the guild art, whose party members are drawn faded in
    palette 1 and whose background is palette 2)."""
    masks = [1, 1, 1, 1, 7, 1, 1, 3, 7, 7]
    sizes = {
        0: [(240, 320)],                                 # title picture, the whole screen (layout 0 row 0)
        1: [(200, 28)],                                  # title bars
        2: [GUILD_ART.get(f, (32, 32)) for f in range(70)],  # guild art (GUILD_ART)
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
        blocks.append(block(box_sprite(3 if g == 2 else palettes_for(masks[g]), sz,
                                       anim_count=45 if g == 2 else 20,
                                       anim_frames=anims.get(g, lambda a, n=len(sz): [a % n]),
                                       reach={0: 60} if g == 5 else None)))
    write_pack("7", blocks)


# ---------------------------------------------------------------- game sprites "/5"

# Palette masks of the "/5" pack table: 3 for 6, 10, 14, 40; 7 for 43; 15 for 32, 34, 41.
GAME_MASKS = {6: 3, 10: 3, 14: 3, 40: 3, 43: 7, 32: 15, 34: 15, 41: 15}


def game_sprites():
    """/5: game sprites 0..49. Each has 8 frames (boxes standing on the origin, the attack box
    reaching 24 px ahead, as far as a fighter stands off to attack) and 400
    animations, enough for every state the player's and the actors' tables ask for; sprite 39
    draws a backdrop in frame 0 (perspective_sprite)."""
    blocks = []
    for s in range(50):
        w, h = (24, 48) if s == 0 else (24, 24)
        sizes = [(w, h)] * 8
        data = box_sprite(palettes_for(GAME_MASKS.get(s, 1)), sizes, anim_count=400,
                          anim_frames=lambda a: [a % 8], anchor="bottom", strike=24)
        blocks.append(block(perspective_sprite() if s == PERSPECTIVE_SPRITE else data))
    write_pack("5", blocks)


PERSPECTIVE_SPRITE = 39             # game sprite of sprite index 33 (Util.indexes)


def perspective_sprite():
    """The perspective levels' sprite (special_level; also Player2's side sprites, links 7 and 8,
    and the scenery of Actor.create): anim 0 plays frame 0, the backdrop, a wall of 160 x 160
    blocks, 480 x 640 centred on the origin, so that it covers the screen wherever the camera
    follows the player in its lane (no collision rectangles); anim a > 0 plays frame 1 + a % 7,
    a 24 x 24 box standing on the origin, as the other game sprites."""
    wall = [3 if x % 40 == 0 or y % 40 == 0 else 4 for y in range(160) for x in range(160)]
    parts = [(0, -240 + 160 * c, -320 + 160 * r, 0) for r in range(4) for c in range(3)]
    box = (-12, -24, 24, 24)
    frames = [(parts, [])] + [([(1, -12, -24, 0)], [box, (-12, -24, 48, 24), box])] * 7
    edge, fill = BOX_COLOURS[0]
    palette = [0, 0xFF000000 | edge, 0xFF000000 | fill, 0xFF283830, 0xFF182420]
    anims = [[(0 if a == 0 else 1 + a % 7, 2, 0, 0, 0)] for a in range(400)]
    return sprite([palette], [(160, 160, wall), (24, 24, box_pixels(24, 24))], frames, anims)


# ---------------------------------------------------------------- replacement colours "/22"

# Shades (edge, fill) of blocks 0..6.
EXTRA_COLOURS = [(0xFFC0C0, 0xA03030), (0xFFD0A0, 0xA06020), (0xC0FFC0, 0x30A030),
                 (0xFFC0FF, 0xA030A0), (0xC0FFFF, 0x30A0A0), (0xFFE0C0, 0xC04010),
                 (0xE0C0FF, 0x6030C0)]


def extra_colours():
    """/22 (load step 9, SpriteFrame.setExtraData): block b is n * u32 ARGB, the colours that
    replace one palette of a game sprite: 0 sprite 25 palette 0, 1 and 2 sprite 31 palettes 0
    and 1, 3 and 4 sprite 1 palettes 0 and 1, 5 sprite 34 palette 0, 6 sprite 41 palette 0; one
    colour per palette entry of those box sprites (transparent, edge, fill)."""
    write_pack("22", [block(b"".join(struct.pack("<I", c) for c in p))
                      for p in box_palettes(7, EXTRA_COLOURS)])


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


# GUI sprite 2, the guild art (frame: size; the others 32 x 32). 0 the background (in palette
# 2), 2/3 level marker full/empty (3 also an unselected stage row), 4 the shop bar, 6 the party
# cursor, 7 the selected stage row (drawn from its left edge), 8 and 65 an empty roster / party
# slot, 10..18 the members' portraits and 20..28 the same members resting, 31..35 the level icon
# of levels 0..4 (drawn over the portrait), 41/42 the expedition's success/failure, 44 the list
# cursor (anim 44), 45 a caption plate, 46 a slot plate, 48/49 the gauges (same width: the code
# mixes them), 50..52 the area pictures, 60..62 the token tiers, 68/69 a member's experience bar
# and its frame.
GUILD_ART = {0: (240, 320), 2: (14, 14), 3: (8, 8), 4: (160, 8), 6: (40, 6),
             7: (200, 24, "left"), 8: (12, 12), 31: (8, 8), 32: (12, 12), 33: (16, 16),
             34: (20, 20), 35: (24, 24), 41: (64, 40), 42: (40, 64), 44: (10, 10), 45: (110, 16),
             46: (38, 38), 48: (160, 8), 49: (160, 8), 50: (40, 28), 51: (40, 28), 52: (40, 28),
             60: (20, 20), 61: (20, 20), 62: (20, 20), 65: (12, 12), 68: (32, 4), 69: (34, 6)}
GUILD_ART.update({f: (32, 18) for f in range(20, 29)})


def g_sprite(rid, x, y, frame, slide=0, palette=None, gui=2, anim=0):
    """205 for the guild screens: as r_sprite, and with a palette, [8] that palette and [9] 1 so
    the row is drawn in it (the code sets [8] of the party screen's roster rows)."""
    flags = [gui, frame, anim, palette or 0, 0 if palette is None else 1, 0, 0, 0]
    return record(205, rid, x, y, bytes(flags) + struct.pack("<hhhhh", 0, slide, 0, 0, rid))


def g_text(rid, x, y, w=224, palette=0, xalign=0):
    """A one-line text box of the guild screens, 16 high."""
    return r_text(rid, x, y, w, 16, palette=palette, xalign=xalign)


def guild_layout(rows):
    """Guild screens: rows {row: record}, row r being record r (drawRowAt reads them all as
    sprites); the rows the code never draws are sprites off the screen."""
    return [rows.get(r, g_sprite(r, -100, -100, 1)) for r in range(max(rows) + 1)]


def guild_head(rows, captions, markers, value):
    """The rows every guild screen shares: the background, the area's emblem (row 1 plays anim 5 +
    area) over its picture (rows 2..4), caption plates, the stage's level markers, and the
    stage's experience reward (text row value)."""
    rows[0] = g_sprite(0, 120, 160, 0, palette=2)
    rows[1] = g_sprite(1, 216, 24, 255, gui=3, anim=5)
    for a in range(3):
        rows[2 + a] = g_sprite(2 + a, 216, 24, 50 + a)
    for k, (plate, text) in enumerate(captions):
        rows[plate] = g_sprite(plate, 60, 22 + 24 * k, 45, slide=1)
        rows[text] = g_text(text, 8, 14 + 24 * k, 104)
    for i in range(5):
        rows[markers + i] = g_sprite(markers + i, 124 + 16 * i, 22, 3)
    rows[value] = g_text(value, 124, 38, 80)


def guild_layouts(L):
    """Layouts 1 (area map), 2 (party), 5 (expedition) and 12 (item use)."""
    # 1: caption (93/94) over bar 17; the area's name (8) over bar 7 and its description (6); the
    # stage sub-list: rows 9..12 (frame 3, 7 when selected), names 13..16, arrows 18 and 19
    m = {0: g_sprite(0, 120, 160, 0, palette=2), 1: g_sprite(1, 84, 76, 255, gui=3, anim=5),
         5: g_text(5, 8, 14, xalign=1, palette=1), 17: g_sprite(17, 120, 36, 48, slide=1),
         8: g_text(8, 8, 104, xalign=1, palette=1), 7: g_sprite(7, 120, 126, 48, slide=2),
         6: r_text(6, 8, 140, 224, 40), 18: g_sprite(18, 120, 144, 2, gui=5),
         19: g_sprite(19, 120, 290, 3, gui=5)}
    for a in range(3):
        m[2 + a] = g_sprite(2 + a, 120, 76, 50 + a)
    for i in range(4):
        m[9 + i] = g_sprite(9 + i, 20, 170 + 30 * i, 3, slide=1)
        m[13 + i] = g_text(13 + i, 34, 162 + 30 * i, 186)
    L[1] = guild_layout(m)
    # 2: difficulty (97, markers 23..27), reward (103, 18), success gauge (96, 21; bar 8 filled,
    # 11 empty), party (98; plates 28..32, members 33..37), roster (plates 38..42, members 43..47,
    # arrows 48/49), the picked member's experience (12, fill 13), hints (9, 10, 22 text 92; 14),
    # bonus points (53, count 50, bar 51 filled by 52, arrows 54/55)
    p = {}
    guild_head(p, [(5, 16), (6, 17), (7, 15)], 23, 18)
    p[7] = g_sprite(7, 60, 118, 45, slide=1)
    p[15] = g_text(15, 8, 110, 104)
    p.update({20: g_text(20, 8, 62, 150), 21: g_text(21, 150, 62, 82, xalign=2),
              8: g_sprite(8, 120, 88, 48, slide=1, palette=1), 11: g_sprite(11, 120, 88, 48),
              12: g_sprite(12, 120, 258, 49), 13: g_sprite(13, 120, 258, 49, palette=1),
              9: g_sprite(9, 120, 282, 45, slide=1), 10: g_sprite(10, 20, 282, 10, gui=5),
              22: g_text(22, 30, 274, 180, xalign=1), 14: g_sprite(14, 120, 310, 10, gui=5),
              48: g_sprite(48, 230, 212, 8, gui=5), 49: g_sprite(49, 10, 212, 7, gui=5),
              53: g_sprite(53, 20, 234, 10, gui=5), 50: g_text(50, 36, 226, 80),
              51: g_sprite(51, 120, 256, 4, slide=1), 52: g_sprite(52, 120, 256, 4, palette=1),
              54: g_sprite(54, 214, 256, 8, gui=5), 55: g_sprite(55, 26, 256, 7, gui=5)})
    for i in range(5):
        x = 32 + 44 * i
        p[28 + i] = g_sprite(28 + i, x, 150, 46)
        p[33 + i] = g_sprite(33 + i, x, 150, 65, slide=1)
        p[38 + i] = g_sprite(38 + i, x, 212, 46, slide=1)
        p[43 + i] = g_sprite(43 + i, x, 212, 8, slide=1, palette=0)
    L[2] = guild_layout(p)
    # 5: difficulty (9, markers 14..18), reward (10, 11), the roll's gauge (7, filled by 8 just
    # above its origin) and text 13, the party (19..23), the outcome (24: 41/42, text 25), the
    # tokens (26, tier 27, text 28, bar 29 filled by 30)
    e = {}
    guild_head(e, [(5, 9), (6, 10)], 14, 11)
    e.update({7: g_sprite(7, 120, 88, 4, slide=1), 8: g_sprite(8, 120, 84, 4, palette=1),
              13: g_text(13, 8, 62, xalign=1), 24: g_sprite(24, 120, 196, 41, slide=3),
              25: g_text(25, 8, 234, xalign=1), 26: g_sprite(26, 120, 270, 45),
              27: g_sprite(27, 20, 270, 60), 28: g_text(28, 8, 262, xalign=1),
              29: g_sprite(29, 120, 290, 48, slide=1), 30: g_sprite(30, 120, 290, 48, palette=1)})
    for i in range(5):
        e[19 + i] = g_sprite(19 + i, 32 + 44 * i, 130, 10, slide=1)
    L[5] = guild_layout(e)
    # 12: difficulty (11, markers 16..20), reward (12, 13), the roster (10 "party": plates
    # 21..25, members 26..30, arrows 31/32), the items (14: token 36 on plate 33, count 39), the
    # hint (15)
    t = {}
    guild_head(t, [(5, 11), (6, 12), (7, 10)], 16, 13)
    t.update({8: g_sprite(8, 60, 166, 45, slide=1), 14: g_text(14, 8, 158, 104),
              33: g_sprite(33, 30, 196, 46), 36: g_sprite(36, 30, 196, 10, gui=5),
              39: g_text(39, 56, 188, 100), 9: g_sprite(9, 120, 246, 45, slide=1),
              15: g_text(15, 8, 238, xalign=1),
              31: g_sprite(31, 230, 110, 8, gui=5), 32: g_sprite(32, 10, 110, 7, gui=5)})
    for i in range(5):
        t[21 + i] = g_sprite(21 + i, 32 + 44 * i, 110, 46)
        t[26 + i] = g_sprite(26 + i, 32 + 44 * i, 110, 8, slide=1)
    L[12] = guild_layout(t)


def layouts():
    """/21: the 17 screen layouts, block n = layout n (records as Util.loadMapLayers reads)."""
    L = {}
    # 0 title: picture, blinking "press 5" (172), line 48
    L[0] = [r_sprite(0, 120, 160, 0, 0), r_text(1, 20, 232, 200, 16, palette=1),
            r_text(2, 20, 272, 200, 16, palette=0)]
    # 1 guild area map, 2 party, 5 expedition, 12 item use
    guild_layouts(L)
    # 3 backgrounds: 0 main menu, 1 spare, 2 the other screens
    L[3] = [r_box(0, 0, 0, 240, 320, 255, 0x102040), r_box(1, 0, 0, 240, 320, 255, 0x103020),
            r_box(2, 0, 0, 240, 320, 255, 0x181828)]
    # 4 main menu (11 when PromoScreen.hasExtra): up to 7 entries, an icon (moved by
    # initBoardCells) and a label to its right; only the selected label is drawn, over the
    # highlight (anim 8)
    L[4] = main_menu_layout(100, 30, 7)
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


# ---------------------------------------------------------------- levels: "/8", "/9", "/11", "/12".."/20"

# Tile codes (Actor's predicates, Player2's probes): 0 open; 9 and up ground (Actor.isSolidAt)
# except 21 water and 23/24 ladder tops; 12-17 slopes; 20 and up (not 24, 29) a wall the player
# climbs (Player2.canDescendPit); 29 the map border, a plain wall; 9 (and 2) under or next to the
# player kill it (Player2.updateLogic, hasAdjacentType).
EMPTY, HAZARD, GROUND, WALL = 0, 9, 10, 29
COLUMNS, ROWS = 36, 16
GROUND_Y = (ROWS - 2) * 20          # the floor's top, where the feet (posY) stand
LEVEL_PACKS = ["12", "13", "14", "15", "16", "17", "18", "19", "20"]   # Util.levelSuffixes[2L+1]
SPECIAL_LEVELS = (3, 6)             # Util.colorPalette flag 65536: no map, chunks 0 and 1 only


def level_map(columns, rows, hazards=()):
    """Cell codes row by row: a floor of two rows along the bottom (its top cells in the columns
    hazards a hazard, to be jumped over), a wall at each end."""
    cells = []
    for r in range(rows):
        for c in range(columns):
            if r == rows - 2 and c in hazards:
                cells.append(HAZARD)
            elif r >= rows - 2:
                cells.append(GROUND)
            elif c == 0 or c == columns - 1:
                cells.append(WALL)
            else:
                cells.append(EMPTY)
    return cells


def tileset_pack(name, shades, hill_colours, ground_colours):
    """A tileset pack (Util.levelSuffixes[2L]): block 0 the static background (240 x 320, top
    left on the origin), block 1 the parallax strip (240 wide, hills along the bottom), block 2 the
    tileset (frame 0 ground, 1 wall, 2 hazard; 20 x 20, top left on the origin). Strip and tileset
    have 4 palettes, as step 47 asks on levels with flag 2 (palette 2 of 4)."""
    modules = [(40, 40, [1 + k] * 1600) for k in range(8)]
    parts = [(r, c * 40, r * 40, 0) for r in range(8) for c in range(6)]
    back = sprite([[0] + [0xFF000000 | c for c in shades]], modules, [(parts, [])], [[(0, 0, 0, 0, 0)]])
    hill = [1 if y >= 40 - int(20 * math.sin(math.pi * x / 40)) - 4 else 0
            for y in range(40) for x in range(40)]
    strip = sprite([[0, 0xFF000000 | hill_colours[0], 0xFF000000 | hill_colours[1]]] * 4,
                   [(40, 40, hill), (40, 40, [2] * 1600)],
                   [([(0, c * 40, 240, 0) for c in range(6)] + [(1, c * 40, 280, 0) for c in range(6)], [])],
                   [[(0, 0, 0, 0, 0)]])
    ground = [2 if y < 4 else 1 for y in range(20) for x in range(20)]
    wall = [2 if x % 10 == 0 or y % 10 == 0 else 1 for y in range(20) for x in range(20)]
    spikes = [1 if y >= 20 - 2 * (10 - abs(x % 10 - 5) * 2) else 0 for y in range(20) for x in range(20)]
    palette = [0, 0xFF000000 | ground_colours[0], 0xFF000000 | ground_colours[1]]
    tiles = sprite([palette] * 4, [(20, 20, ground), (20, 20, wall), (20, 20, spikes)],
                   [([(0, 0, 0, 0)], []), ([(1, 0, 0, 0)], []), ([(2, 0, 0, 0)], [])], [[(0, 0, 0, 0, 0)]])
    write_pack(name, [block(back), block(strip), block(tiles)])


def backgrounds():
    """/8 (levels 0, 1, 4), /9 (2, 8) and /11 (5, 7): the same art in other colours."""
    night = [0x101838, 0x142044, 0x182850, 0x1C305C, 0x203868, 0x244074, 0x284880, 0x2C508C]
    dusk = [0x301820, 0x3C2028, 0x482830, 0x543038, 0x603840, 0x6C4048, 0x784850, 0x845058]
    cave = [0x101010, 0x141414, 0x181818, 0x1C1C1C, 0x202020, 0x242424, 0x282828, 0x2C2C2C]
    tileset_pack("8", night, (0x203020, 0x182818), (0x704820, 0x40A040))
    tileset_pack("9", dusk, (0x402020, 0x301818), (0x806040, 0xC08040))
    tileset_pack("11", cave, (0x303030, 0x202020), (0x505060, 0x8080A0))


def entity(*values):
    """An entity record of chunk 0: u8 count, then s16 values (type, id, x, y, ...)."""
    return bytes([len(values)]) + b"".join(struct.pack("<h", v) for v in values)


def scripts(*script_ids):
    """Chunk 1 (Util.loadSpriteData): s8 count; per script u16 id, s8 track count, 2 spare bytes;
    each script here one camera track (kind 1, spare byte, s16 record count) with one record at
    frame 0 and no commands: the script starts and ends at once."""
    out = bytes([len(script_ids)])
    for i in script_ids:
        out += struct.pack("<HbBB", i, 1, 0, 0) + bytes([1, 0]) + struct.pack("<h", 1)
        out += struct.pack("<hb", 0, 0)
    return out


SCRIPT_OPERANDS = {100: 4, 101: 16, 102: 10, 103: 6, 104: 4, 105: 6, 106: 6, 107: 2, 108: 8, 109: 4,
                   110: 2, 111: 4, 112: 4, 113: 6, 114: 2, 115: 4}   # ScriptRunner.ops


def cmd(op, *shorts):
    """A script command: u8 opcode, then s16 operands (23/24/43/44 take one s32 instead)."""
    body = struct.pack("<i", shorts[0]) if op in (23, 24, 43, 44) else b"".join(struct.pack("<h", v) for v in shorts)
    assert op < 100 or len(body) == SCRIPT_OPERANDS[op]
    return bytes([op]) + body


def track(kind, records, entity_id=None):
    """A script track: u8 kind (1 camera, 2 entity, 3 scripted entity), a spare byte, [kinds 2/3:
    s16 entity id], s16 record count; per record s16 frame, s8 command count, the commands."""
    out = bytes([kind, 0]) + (struct.pack("<h", entity_id) if kind in (2, 3) else b"")
    out += struct.pack("<h", len(records))
    for frame, cmds in records:
        out += struct.pack("<hb", frame, len(cmds)) + b"".join(cmds)
    return out


def level_scripts(level):
    """Chunk 1 (Util.loadSpriteData): s8 count; per script u16 id, s8 track count, 2 spare bytes,
    the tracks. Script 1 (zone 4): a dialog panel with pages 0..1 of the level's text bank 1
    (command 102: no owner, delay 0, mode 0 = closes on 5/FIRE; it pauses the script until closed),
    then 37: 32, which makes the next script started skippable with the right soft key.
    Script 2 (the keypad zone): a cutscene: controls off (37: 3), the camera pans (11) to the right
    end of the map by frame 24, waits there while the fighter (id 3) plays anim 0 (22) under a timed
    speech bubble (102: owner 3, page 6, delay 20, mode 1), pans back by frame 60 to the view centred
    on (120, 160) (12), then follows the player again (37: 9) with controls on (37: 4).
    Script 3 (the recruit zone): command 114 queues the level's guild member, id level
    (StageTable.stageOffsets), whom the level's end takes into the roster and its results count
    (stageThresholds: one member a level)."""
    scripts = [
        (1, [track(1, [(0, [cmd(102, -1, 0, 1, 0, 0)]), (1, [cmd(37, 32)])])]),
        (3, [track(1, [(0, [cmd(114, level)])])]),
        (2, [track(1, [(0, [cmd(37, 3)]), (24, [cmd(11, 480, 0)]), (40, [cmd(11, 480, 0)]),
                       (60, [cmd(12, 120, 160)]), (61, [cmd(37, 9), cmd(37, 4)])]),
             track(2, [(30, [cmd(22, 0, 0), cmd(102, 3, 6, 6, 20, 1)])], entity_id=3)]),
    ]
    out = bytes([len(scripts)])
    for sid, tracks in scripts:
        out += struct.pack("<HbBB", sid, len(tracks), 0, 0) + b"".join(tracks)
    return out


def level_zones(level):
    """The type-44 zones of chunk 0 (s16 values: 44, id, x, y, subtype data[4], attributes data[5],
    flags data[6] (1 freeze, 2 pause input, 4 still animations), w, h, script id data[9], linked
    id data[10]). Zone 5 (subtype 0, player inside, x 100..140) runs script 3, the recruit, on
    the way to zone 4 (subtype 0, x 160..200), which runs script 1, the dialog; zone 7
    (subtype 4, key '8' or down while inside x 20..220; its key code is data[5] + 1 of the linked
    object 6, a type-44 zone that never fires, attribute 4 so it is always updated) runs script 2,
    the cutscene, with the world frozen. None fires at the level start, where a script's start
    (ScriptRunner.load: Util.clearAllFlags) would eat a key pressed then."""
    return (entity(44, 5, 100, GROUND_Y - 80, 0, 0, 0, 40, 80, 3, -1)
            + entity(44, 4, 160, GROUND_Y - 80, 0, 0, 0, 40, 80, 1, -1)
            + entity(44, 6, 80, GROUND_Y - 80, 99, 7, 0, 1, 1, 0, -1)
            + entity(44, 7, 20, GROUND_Y - 80, 4, 0, 1, 200, 80, 2, 6))


def special_level(level):
    """Chunks 0 and 1 of a perspective level (SPECIAL_LEVELS), where objects have an altitude
    (depth ahead) and only those less than 150 px ahead of the player are updated and drawn. The
    player (kind 13 there, Player2.updateBossMotion) takes its speed and base level from the type-54
    object (data[5], data[6]), and in its state 243 data[9] and data[10] (px), and data[13]; it plays
    by its own keys: left and right move it across (4 px a frame, in a lane 48 px either side of
    the fighter 33's x), up and down forward and back (1 px a frame, y 37..45). Zone 4 (subtype 1:
    at once) runs script 1, which sets the objects at their altitudes (command 113: x, y,
    altitude) and clears the player's (id 1) attribute 0x8000000, so that the scenery (type 32,
    Actor.create) is made ahead of it (Player2.updateLogic). The backdrop 31 (sprite index 33,
    anim 0, attributes 4: always updated, layer 0) is drawn first and paints the screen, then the
    horizon 31 (sprite index 24, layer 10); the fighter 33 (at 100 px ahead, which it keeps; the
    lane's centre; sprite index 31, game sprite 34, which the loader thus loads for the player's
    fire, state 243) and 37 (at 130) that runs at the player (sprite index 24; anims 0, layer 100);
    the marks 56, which enables 37, and 55, which brings 33 to its depth (their altitude is 0,
    which the player's has reached, until the script places them). The goal (type 47: attributes
    0, w x h) is the box x 150..190, y 44..64, which the player enters across and forward; its y
    is also its altitude. At frame 40 script 1 queues the level's guild member
    (command 114, as level_scripts' script 3)."""
    ents = (entity(0, 1, 120, 200, 0, 0, 0, 100, 0)
            + entity(54, 3, 0, 0, 0, 4, 0, 0, 0, 0, 2, 0, 0, 0)
            + entity(44, 4, 0, 0, 1, 0, 0, 240, 20, 1, -1)
            + entity(31, 10, 120, 0, 33, 0, 0, 0, 4, 0)
            + entity(31, 5, 120, 60, 24, 0, 0, 0, 4, 10)
            + entity(33, 6, 120, 200, 31, 0, 0, 0, 100, *[0] * 12)
            + entity(37, 7, 100, 200, 24, 0, 0, 0, 100, *[0] * 11)
            + entity(56, 8, 0, 0, 0, 7)
            + entity(55, 9, 0, 0, 0, 6)
            + entity(47, 2, 150, 44, 0, 40, 20))
    places = [(5, 120, 60, 0), (6, 120, 20, 100), (7, 100, 20, 130), (8, 0, 0, 100), (9, 0, 0, 200)]
    tracks = [track(2, [(0, [cmd(113, x, y, z)])], entity_id=i) for i, x, y, z in places]
    tracks.append(track(2, [(0, [cmd(24, 0x8000000)])], entity_id=1))
    tracks.append(track(1, [(40, [cmd(114, level)])]))
    script = struct.pack("<HbBB", 1, len(tracks), 0, 0) + b"".join(tracks)
    return [ents, bytes([1]) + script]


ZOO_COLUMNS = 48                    # level 1's map: level 0's start, then one object of each type
LEDGE_ROW, LEDGE_COLUMNS = 6, range(21, 34)   # the fighters' ledge, top at y 120, x 420..680
AIR_Y = 200                         # objects in the air over the floor, above the walker's head


def zoo_start():
    """Level 1 left of the hazard, where the walk of LevelPlayTest passes: a pickup (5: sprite,
    anim, attributes, flags, layer) taken on the way, a scenery sprite (14: sprite, anim,
    attributes, layer, no parallax), a sprite drawn against the camera object (1: sprite, anim,
    attributes, layer), a cell (46: kind, param, range px), a wall region (50: attributes, sides
    2 = the top, w x h; over the ledge, as Player2 takes health from a player inside one: its
    scan of Actor's list 0x10) and a rain effect (48: attributes, layer, mode 2, shown only by a
    script's 5007)."""
    return (entity(5, 10, 120, GROUND_Y, 2, 0, 0, 0, 150)
            + entity(14, 11, 100, 120, 2, 0, 0, 50, 0, 0, 0, 0)
            + entity(1, 12, 200, 100, 2, 0, 0, 50)
            + entity(46, 13, 40, GROUND_Y, 0, 0, 20)
            + entity(50, 14, 480, 20, 0, 2, 60, 80)
            + entity(48, 15, 0, 0, 0, 300, 2))


def zoo_floor():
    """Past the hazard, on the floor or in the air over it (a walker holding right passes them
    all): an effect (2: sprite, anim, attributes, layer); a platform (10: sprite, anim, attributes, -,
    span 60 x 0 px, 6000 ms, layer, -, flags) whose top, its y, is 40 px over the floor; a
    falling platform (28: sprite, anim, -, -, attributes, layer, hold 1000 ms); a lever (15:
    sprite, anim, attributes, layer, flags) and the trap (45: mode 6, attributes, w, h, inputs
    8..10, outputs 11..13) that takes the barrier (7: sprite, anim, attributes, layer) away once
    the lever is on; a trap of mode 0 (the player in its box) that brings out a hidden prop (29:
    attributes 0x30 = disabled; layer, -, flags); the regions 41 (attributes, paramD, w, h, the
    id it enables: a hidden 27), 42 (attributes, paramD, w, h), 49 (attributes, w, h, -, flags),
    53 (w, h, attributes, layer), 61 (layer 11, no sprite; attributes, w, h); a plate (43:
    attributes, w, h) with a box (13: sprite, anim, attributes, layer) beside it; a spring (8:
    sprite, anim, attributes, throw 3 px a frame); a shooter (51: attributes, mode 0, w, h,
    every 1500 ms while the player is in its box a shot from the mark 37 at the player, id 1); a
    door (52: to x, y px, w, h, -, -, attributes, layer) that up takes back to the start, and one
    at x 380 that takes the player up onto the fighters' ledge; the
    props 6, 22 (attributes, flags, -, -, layer), 23, 36; the marks 16 (attributes, kind 9,
    layer, the id it enables) and 20 (layer, -, the id it enables); a thing to carry (18:
    attributes, layer, flags); a grip (21: attributes, layer, flags); a rope (24: attributes,
    layer, 4 links of 20 px, swing 40 px, flags, push 2, divisors 4 and 4, hands on to id 47)
    and the slide line (25: attributes, p7 150 its run along x in px, p8 150 its layer, p9 0 its
    run down) it hands on to."""
    a = AIR_Y
    return (entity(2, 16, 320, a, 3, 0, 0, 150)
            + entity(10, 17, 440, GROUND_Y - 40, 4, 0, 0, 0, 60, 0, 6000, 150, 0, 0)
            + entity(28, 18, 560, a + 20, 4, 0, 0, 0, 0, 150, 1000)
            + entity(15, 19, 600, GROUND_Y, 3, 0, 0, 150, 0)
            + entity(45, 20, 600, a, 6, 0, 20, 20, 19, -1, -1, 21, -1, -1)
            + entity(7, 21, 620, a, 3, 0, 0, 150)
            + entity(45, 22, 660, a, 0, 0, 40, 80, -1, -1, -1, 23, -1, -1)
            + entity(29, 23, 680, a - 20, 2, 0, 0x30, 150, 0, 0)
            + entity(41, 24, 700, a, 0, 0, 40, 80, 25)
            + entity(27, 25, 710, a - 20, 2, 0, 0x30, 150)
            + entity(42, 26, 720, a, 0, 0, 40, 80)
            + entity(49, 27, 740, a, 0, 40, 80, 0, 0)
            + entity(53, 28, 760, a, 40, 80, 0, 150)
            + entity(61, 29, 780, a, 11, 0, 40, 80)
            + entity(43, 30, 800, GROUND_Y - 20, 0, 40, 20)
            + entity(13, 31, 830, GROUND_Y, 2, 0, 0, 150)
            + entity(8, 32, 860, GROUND_Y, 3, 0, 0, 3)
            + entity(51, 48, 900, a, 0, 0, 60, 80, 1500, 0, 0, 37, 1, -1, 0)
            + entity(52, 49, 540, GROUND_Y - 40, 80, GROUND_Y - 1, 20, 40, 0, 0, 0, 150)
            + entity(52, 57, 380, GROUND_Y - 40, 424, LEDGE_ROW * 20 - 1, 20, 40, 0, 0, 0, 150)
            + entity(6, 33, 340, a, 2, 0, 0)
            + entity(22, 34, 380, a, 2, 0, 0, 0, 0, 0, 150)
            + entity(23, 35, 470, a, 2, 0, 0, 150, 0, 0, 0, 0)
            + entity(36, 36, 500, a, 2, 0, 0, 150)
            + entity(16, 37, 820, a, 2, 0, 0, 9, 150, 38)
            + entity(20, 38, 840, a, 2, 0, 0x30, 150, 0, 39)
            + entity(27, 39, 860, a, 2, 0, 0x30, 150)
            + entity(18, 40, 540, a, 2, 0, 0, 150, 0)
            + entity(21, 41, 640, a - 20, 3, 0, 0, 150, 0)
            + entity(24, 42, 720, 40, 3, 0, 0, 150, 4, 20, 40, 0, 2, 4, 4, 47)
            + entity(25, 47, 740, 40, 3, 0, 0, 150, 150, 0))


def zoo_ledge():
    """On the ledge (LEDGE_ROW, 160 px over the floor, out of the walker's reach; the door at x 380
    takes the player up to its left end): the fighters
    26, 30, 11 (sprite, anim, attributes, layer, flags), 12 (... layer, -, p9 0: a status item),
    the bosses 34 (attributes, layer) and 35 (attributes, layer, -, its range -60..60 px) and the
    turret 62 (sprite, anim, -, layer, attributes, flags)."""
    y = LEDGE_ROW * 20
    return (entity(26, 50, 440, y, 24, 0, 0, 100, 0)
            + entity(30, 51, 480, y, 24, 0, 0, 100, 0)
            + entity(11, 52, 520, y, 24, 0, 0, 100, 0)
            + entity(12, 53, 560, y, 24, 0, 0, 100, 0, 0)
            + entity(34, 54, 600, y, 24, 0, 0, 100)
            + entity(35, 55, 630, y, 24, 0, 0, 100, 0, -60, 60)
            + entity(62, 56, 660, y, 24, 0, 0, 100, 0, 0))


def level_pack(level):
    """The level data pack of a level (LEVEL_PACKS). Chunk 0 the entities: the player (type 0:
    sprite index 0, anim 0, attributes 0, layer 100), a fighter (type 3: sprite index 24, i.e.
    game sprite 3), a script zone (type 44: subtype 0 "player inside", attributes 0, flags 0,
    w x h, script 1, no linked object) and the goal (type 47: attributes 0, w x h; on a special
    level its y is also its altitude; a special level's objects: special_level).
    Chunk 1 the scripts, 2 the collision grid, 3..8
    unused, 9 the map cells, 10 the frame of each tile code (255: none), 11 the map header (s16
    columns, s16 rows), as Player.loadMap reads them. A special level has chunks 0 and 1 only."""
    if level in SPECIAL_LEVELS:
        chunks = special_level(level) + [b""] * 10
    else:
        columns = ZOO_COLUMNS if level == 1 else COLUMNS
        cells = level_map(columns, ROWS, hazards=(12, 13))
        if level == 1:
            for c in LEDGE_COLUMNS:
                cells[LEDGE_ROW * columns + c] = GROUND
        frames = [255] * 32
        frames[GROUND] = 0
        frames[WALL] = 1
        frames[HAZARD] = 2
        ents = (entity(0, 1, 60, GROUND_Y, 0, 0, 0, 100, 0)
                + entity(3, 3, 400, GROUND_Y, 24, 0, 0, 100, 0)
                + level_zones(level)
                + (zoo_start() + zoo_floor() + zoo_ledge() if level == 1 else b"")
                + entity(47, 2, (columns - 4) * 20, GROUND_Y - 80, 0, 40, 80))
        chunks = [ents, level_scripts(level), bytes(cells), b"", b"", b"", b"", b"", b"",
                  bytes(cells), bytes(frames), struct.pack("<hh", columns, ROWS)]
    write_pack(LEVEL_PACKS[level], [block(c) for c in chunks])


def levels():
    for level in range(len(LEVEL_PACKS)):
        level_pack(level)


def main():
    os.makedirs(OUT, exist_ok=True)
    math_tables()
    language()
    fonts()
    splash()
    gui_sprites()
    game_sprites()
    extra_colours()
    layouts()
    sounds()
    backgrounds()
    levels()


if __name__ == "__main__":
    main()
