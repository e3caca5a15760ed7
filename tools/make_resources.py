#!/usr/bin/env python3
"""Writes the game's binary resources in the formats their readers in src/main/java fix.

Art is missing: every image is a placeholder of plain colours (sheets hold one plain colour per
cell), with no drawing. Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

RES = 'src/main/resources'
LANGS = ['en', 'de']


def short(n):
    return struct.pack('>h', n)


def utf(s):
    data = s.encode('utf-8')
    return short(len(data)) + data


def strings(items):
    return short(len(items)) + b''.join(utf(s) for s in items)


def png_rows(rows):
    """A PNG of rows of RGB colours."""
    raw = b''.join(b'\0' + b''.join(bytes(c) for c in row) for row in rows)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', len(rows[0]), len(rows), 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def png(width, height, colours, band=None, across=False):
    """A PNG cut into bands of `band` pixels (rows, or columns when across), one colour each."""
    band = band or (width if across else height)
    return png_rows([[colours[((x if across else y) // band) % len(colours)] for x in range(width)]
                     for y in range(height)])


def image(*args, **kw):
    """The form readImage reads: a short length, then the PNG."""
    data = png(*args, **kw)
    return struct.pack('>H', len(data)) + data


def write(name, data, root=RES):
    os.makedirs(root, exist_ok=True)
    with open(os.path.join(root, name), 'wb') as f:
        f.write(data)


GREY, WHITE, BLACK = (128, 128, 128), (255, 255, 255), (16, 16, 16)
UP, DOWN, LEFT, RIGHT = (0, 200, 255), (255, 0, 200), (255, 140, 0), (160, 255, 0)
ARROWS = [UP, DOWN, LEFT, RIGHT]

# images[8]: one 8-pixel band per piece that LevelScreen and TileMapView cut from it.
SHEET = (ARROWS * 3                                   # 0..95 arrows: placed, lasting, given
         + [(120, 60, 20), (200, 160, 100)]          # 96 door, 104 door used
         + [(90, 90, 255), (40, 40, 160)]            # 112 switch, 120 switch raised
         + [(150, 100, 50), (170, 120, 60), (190, 140, 70)]   # 128.. bridge
         + [(200, 0, 0), GREY, (200, 0, 0)]          # 152 gate, 160, 168 gate
         + [(60, 60, 200)]                           # 176 switch used
         + [(150, 100, 50), (170, 120, 60), (190, 140, 70)]   # 184.. bridge
         + [(60, 60, 60)])                           # 208 upper strips
# images[0..20] of /l; the table has 6 more slots, 26 being the level tileset.
IMAGES = [image(8, 8, [GREY])] * 5 + [
    image(8, 24, [(255, 255, 0), (255, 220, 0), (255, 255, 255)], 8),   # 5 page arrows
    image(8, 10, [(255, 160, 0)]),                                      # 6 soft-key label
    image(8, 8, [BLACK]),                                               # 7 panel corners
    image(8, 8 * len(SHEET), SHEET, 8),                                 # 8 sheet
    image(6, 6, [(30, 60, 255)]),                                       # 9 walker
    image(6, 6, [(230, 20, 20)]),                                       # 10 enemy
    image(6, 6, [(255, 215, 0)]),                                       # 11 goal
    image(8, 8, [(110, 70, 30)]),                                       # 12 block
    image(8, 8, [WHITE, (0, 255, 255), (255, 0, 0), (255, 255, 0)], 2),  # 13 cursor
    image(6, 12, [(255, 255, 120), (255, 200, 0)], 6),                   # 14 key
    image(8, 8, [GREY]),
    image(11, 44, ARROWS, 11),                                          # 16 HUD icons
    image(8, 8, [GREY]), image(8, 8, [GREY]), image(8, 8, [GREY]),
    image(10, 5, [(255, 255, 255), (255, 0, 0)], 5, across=True),       # 20 run marker
]
ICONS = [image(8, 8, [GREY])] * 10 + [image(16, 16, [BLACK])] + [image(8, 8, [GREY])] * 6 + [
    image(6, 8, [(255, 255, 0)])]                                       # 17 option arrows

# /spr templates: image, frame w, h, refX, refY, then (first cell, frames) per animation.
TEMPLATES = [
    (13, 8, 2, 0, -6, [(0, 1), (1, 1), (2, 1), (3, 1)]),   # 0 cursor: free, arrow, blocked, placing
    (14, 6, 6, -1, 0, [(0, 2)]),                           # 1 key glint
    (9, 6, 6, 3, 5, [(0, 1)] * 15),                        # 2 walker
    (10, 6, 6, 3, 5, [(0, 1)] * 15),                       # 3 enemy
    (11, 6, 6, 3, 5, [(0, 1)]),                            # 4 goal
    (12, 8, 8, 4, 6, [(0, 1)]),                            # 5 block
]

# Tileset cells: 0 key gate, 1 floor, 2 wall, 3 raised floor, 4..7 ramps; row 1 is the gate seen
# from the side. Map letters -> terrain index; terrain 0 is drawn with the default tile, the floor.
TERRAIN = {'.': 0, '#': 3, '^': 4, 'n': 5, 's': 6, 'e': 7, 'w': 8}
ATTRS = [(2, 0), (3, 1), (4, 32), (5, 8), (6, 16), (7, -128), (8, 64)]
TILESETS = [[(70, 110, 70), (90, 150, 90), (60, 40, 30), (150, 200, 150),
             (120, 170, 120), (120, 170, 120), (120, 170, 120), (120, 170, 120)],
            [(70, 70, 120), (100, 100, 160), (40, 30, 50), (160, 160, 220),
             (130, 130, 190), (130, 130, 190), (130, 130, 190), (130, 130, 190)]]


def tileset(colours):
    """Eight 8x8 cells in a row; the row below holds the key gate seen from the side."""
    data = png_rows([[(colours if y < 8 else [(150, 0, 150)] * 8)[x // 8] for x in range(64)] for y in range(16)])
    return struct.pack('>H', len(data)) + data


def level(rows, stock, players, enemies=(), npcs=(), objects=(), doors=(), gates=(), pickups=(),
          switches=(), bridges=(), arrows=()):
    """Stock is up, down, left, right; entities are (template, col, row, spawn tile[, dir])."""
    out = short(len(rows[0])) + short(len(rows))
    out += bytes(TERRAIN[c] for row in rows for c in row)
    out += bytes([6, 5]) + b''.join(short(t) + bytes([t]) for t in range(3, 9))
    out += bytes([1]) + short(len(ATTRS)) + b''.join(struct.pack('>Bb', t, a) for t, a in ATTRS)
    out += short(0) + short(0) + short(0)
    out += bytes(stock) + short(0) + short(0)
    for group in (players, enemies, npcs, objects):
        out += short(len(group)) + b''.join(bytes(e) for e in group)
    out += short(len(doors)) + b''.join(bytes(d) + short(0) for d in doors)
    out += short(len(gates)) + b''.join(bytes(g) + short(0) for g in gates)
    out += short(len(pickups)) + b''.join(bytes(p) + short(0) for p in pickups)
    out += short(len(switches)) + b''.join(bytes(s[:2]) + short(1) + bytes([0, s[2]]) for s in switches)
    out += short(len(bridges)) + b''.join(bytes(b) + short(0) for b in bridges)
    out += short(len(arrows)) + b''.join(bytes(a) + short(0) for a in arrows)
    return out


RIGHT_, DOWN_, LEFT_, UP_ = 1, 2, 3, 0
STAGES = [
    # 1: walls; a down arrow at (3,1) turns the walker onto the goal.
    level(['##########', '#........#', '#........#', '#........#', '##########'], [0, 1, 0, 1],
          players=[(2, 1, 1, 0, RIGHT_)], npcs=[(4, 3, 3, 0)]),
    # 2: the level's arrow sends the walker down; a left arrow at (7,3) reaches the goal.
    level(['##########', '#........#', '#........#', '#........#', '#........#', '##########'],
          [0, 0, 1, 0], players=[(2, 1, 1, 0, RIGHT_)], npcs=[(4, 2, 3, 0)], arrows=[(1, 7, 1)]),
    # 3: down at (4,1) picks up the key, right at (4,3) opens the key gate.
    level(['##########', '#........#', '#........#', '#........#', '##########'], [0, 1, 0, 1],
          players=[(2, 1, 1, 0, RIGHT_)], npcs=[(4, 8, 3, 0)], gates=[(0, 7, 3)], pickups=[(4, 2)]),
    # 4: right at (1,2): over a switch, the block is pushed into the raised switch.
    level(['##########', '#........#', '#........#', '#........#', '##########'], [0, 0, 0, 1],
          players=[(2, 1, 1, 0, DOWN_)], npcs=[(4, 8, 2, 0)], objects=[(5, 4, 2, 0)],
          switches=[(2, 2, 0), (6, 2, 1)]),
    # 5: up at (4,4): the second walker trips the door that opens the gate (and one that drops a bridge).
    level(['##########', '#........#', '#........#', '#........#', '#........#', '##########'],
          [1, 0, 0, 0], players=[(2, 1, 1, 0, RIGHT_), (2, 8, 4, 0, LEFT_)], npcs=[(4, 8, 1, 0)],
          doors=[(1, 4, 3, 6, 1), (0, 6, 4, 6, 2)], gates=[(2, 6, 1)], bridges=[(0, 6, 2)]),
    # 6: up at (2,3) up the ramp before the enemy comes, right at (2,1) along the raised floor.
    level(['##########', '#^^^^^^^^#', '#.n......#', '#........#', '##########'], [1, 0, 0, 1],
          players=[(2, 1, 3, 0, RIGHT_)], enemies=[(3, 8, 3, 0, LEFT_)], npcs=[(4, 8, 1, 0)]),
]
TILESET_OF_STAGE = [0, 0, 0, 1, 1, 1]

TEXTS = {
    'en': ['Next', 'Quit', '', 'Settings', 'Play', '', 'Continue', 'Help', 'About', '', '',
           'Language', 'English', 'Exit', 'Back', '', '', 'Back to stage', 'Sound', '', '', 'On', 'Off',
           'Yes', 'No', 'Version', '', '', 'Stage', '', '', 'Get ready', '', 'Speed', '',
           'Turn the sound on?', '', 'Leave this stage?', 'Leave stage', '', '', '', '', '', 'Restart',
           'Quit the game?', 'Please wait'],
    'de': ['Weiter', 'Beenden', '', 'Einstellungen', 'Spielen', '', 'Fortsetzen', 'Hilfe', 'Info', '',
           '', 'Sprache', 'Deutsch', 'Beenden', 'Zurück', '', '', 'Zurück zur Stufe', 'Ton', '', '', 'An',
           'Aus', 'Ja', 'Nein', 'Version', '', '', 'Stufe', '', '', 'Mach dich bereit', '', 'Tempo', '',
           'Ton einschalten?', '', 'Diese Stufe verlassen?', 'Stufe verlassen', '', '', '', '', '',
           'Neu starten', 'Spiel beenden?', 'Bitte warten'],
}
PAGES = {
    'en': [['Guide the walkers to the goal.', 'Arrows turn them.'],
           ['Set-up: move the cursor with the arrow keys.', 'Select turns placing on; a direction then '
            'places an arrow from its stock. Select on your arrow takes it back.'],
           ['Right soft key: go, and stop a run.', 'Left soft key: the stage menu.',
            'Keys open gates, doors move gates and bridges, ramps lead to raised floor.']],
    'de': [['Führe die Läufer ins Ziel.', 'Pfeile lenken sie.'],
           ['Aufbau: Cursor mit den Pfeiltasten bewegen.', 'Auswahl schaltet das Setzen ein; eine Richtung '
            'setzt dann einen Pfeil aus dem Vorrat. Auswahl auf deinem Pfeil nimmt ihn zurück.'],
           ['Rechte Softtaste: los, und Lauf anhalten.', 'Linke Softtaste: das Stufenmenü.',
            'Schlüssel öffnen Tore, Türen bewegen Tore und Brücken, Rampen führen nach oben.']],
}
TIPS = {'en': ['Tip: arrows turn the walkers.', 'Tip: press go again to stop a run.'],
        'de': ['Tipp: Pfeile lenken die Läufer.', 'Tipp: nochmal los hält den Lauf an.']}
HINTS = {'en': ['Well done!', 'Goal reached!'], 'de': ['Gut gemacht!', 'Ziel erreicht!']}
DEMO = {'en': 'This demo ends here. The full game has more stages.',
        'de': 'Die Demo endet hier. Das volle Spiel hat mehr Stufen.'}


def midi(notes):
    track = b'\x00\xc0\x0b'
    for n in notes:
        track += b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    write('br', image(96, 48, [(40, 40, 140)]))
    # Effect tones: note, length in 10 ms, for effects 0..13.
    tones = [0, 0, 0, 0, 84, 30, 55, 15, 0, 0, 0, 0, 0, 0, 72, 10, 60, 8, 67, 8, 64, 6, 88, 6, 76, 5, 48, 10]
    write('l0', short(0) + struct.pack('>11b', -6, -7, 0, -5, 48, 0, 0, -1, -2, -3, -4)
          + bytes([len(IMAGES), 27 - len(IMAGES)]) + short(len(tones)) + bytes(tones))
    l = b''.join(IMAGES) + bytes([len(STAGES), len(STAGES), 0, 0, 0])
    l += short(len(STAGES)) + bytes(TILESET_OF_STAGE) + short(4) + bytes(4) + bytes([1])
    l += short(0) + bytes([1, 2]) + short(len(TILESETS)) + b''.join(short(16) + bytes(16) for _ in TILESETS)
    l += bytes([len(ICONS)]) + b''.join(ICONS)
    write('l', l)
    spr = short(len(TEMPLATES))
    for img, w, h, rx, ry, anims in TEMPLATES:
        spr += struct.pack('>6b', img, w, h, rx, ry, len(anims)) + b''.join(bytes(a) for a in anims)
    write('spr', spr)
    write('s', short(1) + short(6) + short(1) + short(0) + short(1))
    write('lb', short(len(STAGES)) + b''.join(struct.pack('>i', len(s)) for s in STAGES) + b''.join(STAGES))
    for n, colours in enumerate(TILESETS):
        write('t%d' % n, tileset(colours))
    write('m0', midi([60, 64, 67, 72, 67, 64]))
    write('m1', midi([57, 60, 64, 60, 62, 65]))
    for lang in LANGS:
        write('sp__' + lang, png(80, 40, [(250, 220, 60) if lang == 'en' else (60, 200, 250)]))
        write('i__' + lang, image(8, 10, [(255, 160, 0) if lang == 'en' else (0, 160, 255)]))
        text = b''.join(short(len(p)) + b''.join(utf(line) for line in p) for p in PAGES[lang])
        text += strings(TEXTS[lang]) + strings(TIPS[lang]) + strings(HINTS[lang]) + strings([''])
        write('text__' + lang + '.txt', text)
    write('lang', strings(LANGS), 'src/main/lang')
    demo = strings(LANGS) + utf('demo')
    for lang in LANGS:
        demo += utf('demoMsg__' + lang) + utf(DEMO[lang])
    write('lang', demo, 'src/demo/lang')


main()
