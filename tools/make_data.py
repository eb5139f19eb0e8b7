#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the readable tables below.

Run from anywhere: python3 tools/make_data.py. Byte layouts are those the code reads (see the
README). Pictures are blank placeholders, one plain colour each (tile sheets: walkable tiles one
colour, the rest another); sounds are silent MIDI files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, colour):
    """A PNG of one plain colour; colour may also be a function of (x, y) for a tile sheet."""
    pixel = colour if callable(colour) else (lambda x, y: colour)
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))

    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def silent_midi(name):
    track = b'\x00\xff\x2f\x00'  # end of track, nothing played
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- pictures: (path, width, height, colour)
GREY, WHITE, YELLOW = (128, 128, 128), (255, 255, 255), (255, 255, 0)
PICTURES = [
    ('javalg', 16, 16, GREY),
    ('ig', 64, 64, (200, 120, 0)),          # loading screen, above the bar
    ('beat.png', 55, 11, (180, 0, 0)),      # intro
    ('arrow.png', 33, 15, (0, 120, 200)),   # intro
    ('font', 78, 55, YELLOW),               # highlighted glyphs: 13 cells a row of 6 x 11, codes 32-96
    ('font1', 78, 55, WHITE),               # plain glyphs
    ('sp.png', 6, 11, YELLOW),              # the c-cedilla glyph
    ('sp1.png', 6, 11, WHITE),
    ('til_character', 32, 32, (60, 90, 255)),  # sprite sheet 0: the player
    ('til_dino', 32, 32, (0, 110, 0)),         # sheet 2: large dinos
    ('npc_comp_png', 32, 32, (120, 220, 80)),  # sheet 4: small dinos, props, icons, faces
    ('tilelements', 32, 32, (240, 200, 40)),   # sheet 6: shots, effects, markers, arrows
    ('bar_128', 176, 24, (40, 40, 40)),        # soft-key bar
    ('rain1', 2, 6, (170, 170, 170)),
    ('Jlogo', 120, 24, (200, 120, 0)),         # menu logo at y 11
    ('jp', 100, 34, (90, 60, 30)),             # menu picture at y 38
]

SOUNDS = ['thm1', 'die', 'level', 'DINO_HURT', 'PLAYER_HURT', 'PLAYER_FIRE', 'MISSION_EVENT']

# ---- /spr: one part per sprite, cut from the top left of its sheet; the part is centred on the
# drawn point and stands on it. Targets are relative to the point less the origin (23, 20).
ORIGIN_X, ORIGIN_Y = 23, 20
SPRITE_SIZES = [  # (first sprite, last sprite, width, height)
    (0, 28, 16, 24),     # player
    (29, 65, 32, 24),    # large dinos, kinds 1 and 2
    (66, 91, 16, 16),    # small dinos, kinds 3 and 4
    (92, 195, 16, 16),   # shots, effects, props, icons, faces, hint arrows
]


def sprites():
    out = b''
    for first, last, width, height in SPRITE_SIZES:
        for _ in range(first, last + 1):
            out += struct.pack('>b6h', 1, 0, 0, ORIGIN_X - width // 2, ORIGIN_Y - height, width, height)
    return out


# ---- /str: the menu texts, one block per language at the offset loadData skips to.
STR_OFFSETS = [0, 1377, 2899, 4528, 6033, 7540]
# Groups, in the order loadData reads them:
#  0 main menu (rows 2-4 are also the titles of help, high scores and about), 1 game menu,
#  2 help page, 3-5 the about pages, 6 pause menu (title, blank, resume, options, help, quit),
#  7 reset scores, 8 exit question, 9 overwrite question, 10 line under game over,
#  11 item names (2-4 weapons, 8 health pack), 12 level names (door labels), 13 labels and
#  messages (see MISC), 14 (the last) the story page, whose rows 0 and 4 are labels.
# MISC: 0 difficulty label, 1-3 difficulties, 4 off, 5 on, 6 sound label, 7 hints label (the
# options toggle keeps exactly the label's bytes), 8-12 unused, 13 game over, 14 well done,
# 15 door label prefix, 16 door to a level-3 region, 17 egg counter prefix, 18 ammo crate,
# 19 "you got", 20 score, 21 best, 22 dialog line 0 (the first egg).
TEXTS = [
    [  # English
        ['Play', 'Options', 'Help', 'High scores', 'About', 'Exit'],
        ['New game', 'Continue'],
        ['Arrows or 2 4 6 8: move', '5 or middle key: fire', '1 and 3: change weapon', '9: best weapon',
         '7: use a health pack', 'Walk onto a marker to talk', 'Doors lead to other areas'],
        ['Jurassic', 'a game for phones', 'MIDP 2.0'],
        ['Art and sounds here', 'are blank placeholders'],
        ['Version 1.0', 'Have fun!'],
        ['Paused', '', 'Resume', 'Options', 'Help', 'Quit'],
        ['Reset scores'], ['Exit the game?'], ['Overwrite saved game?'], ['OK: try again'],
        ['Key card', 'Night goggles', 'Pistol', 'Shotgun', 'Rifle', 'Radio', 'Batteries', 'Fuse', 'Health pack'],
        ['Entrance', 'Meadow', 'Jungle', 'Tunnels', 'Control room', 'Docks'],
        ['Difficulty: ', 'Easy', 'Normal', 'Hard', ' OFF', ' ON', 'Sound:', 'Hints:', '', '', '', '', '',
         'GAME OVER', 'WELL DONE', 'To the ', 'side tunnel', 'Eggs: ', 'Ammo found!', 'You got: ', 'Score: ',
         'Best: ', 'A dino egg! Find all 20.'],
        ['Mission: ', 'the power is down.', 'Cross the park and', 'find the others.', 'Goal: ',
         'reach the docks', 'and call for help.', 'Good luck!'],
    ],
    [  # German
        ['Spielen', 'Optionen', 'Hilfe', 'Bestenliste', 'Info', 'Beenden'],
        ['Neues Spiel', 'Fortsetzen'],
        ['Pfeile, 2 4 6 8: laufen', '5 oder Mitte: feuern', '1 und 3: Waffe wechseln', '9: beste Waffe',
         '7: Erste Hilfe nutzen', 'Auf Marken treten: reden', 'Türen führen weiter'],
        ['Jurassic', 'ein Handyspiel', 'MIDP 2.0'],
        ['Bilder und Töne sind', 'leere Platzhalter'],
        ['Version 1.0', 'Viel Spaß!'],
        ['Pause', '', 'Weiter', 'Optionen', 'Hilfe', 'Beenden'],
        ['Punkte löschen'], ['Spiel beenden?'], ['Spielstand überschreiben?'], ['OK: noch einmal'],
        ['Codekarte', 'Nachtsichtgerät', 'Pistole', 'Schrotflinte', 'Gewehr', 'Funkgerät', 'Batterien',
         'Sicherung', 'Erste Hilfe'],
        ['Eingang', 'Weide', 'Dschungel', 'Tunnel', 'Leitstelle', 'Küste'],
        ['Stufe: ', 'Leicht', 'Normal', 'Schwer', ' AUS', ' AN', 'Sound:', 'Hinweise:', '', '', '', '', '',
         'SPIEL AUS', 'GESCHAFFT', 'Zum ', 'Seitentunnel', 'Eier: ', 'Munition gefunden!', ' erhalten',
         'Punkte: ', 'Rekord: ', 'Ein Dino-Ei! Finde alle 20.'],
        ['Auftrag: ', 'kein Strom mehr.', 'Durchquere den Park', 'und finde die anderen.', 'Ziel: ',
         'erreiche die Küste', 'und rufe Hilfe.', 'Viel Glück!'],
    ],
    [  # Italian
        ['Gioca', 'Opzioni', 'Aiuto', 'Punteggi', 'Info', 'Esci'],
        ['Nuova partita', 'Continua'],
        ['Frecce, 2 4 6 8: muoversi', '5 o centro: sparare', '1 e 3: cambia arma', '9: arma migliore',
         '7: usa il kit medico', 'Tocca un segnale: parla', 'Le porte portano altrove'],
        ['Jurassic', 'un gioco per cellulari', 'MIDP 2.0'],
        ['Immagini e suoni sono', 'segnaposto vuoti'],
        ['Versione 1.0', 'Buon divertimento!'],
        ['Pausa', '', 'Riprendi', 'Opzioni', 'Aiuto', 'Esci'],
        ['Azzera punteggi'], ['Uscire dal gioco?'], ['Sovrascrivere la partita?'], ['OK: riprova'],
        ['Tessera', 'Visore notturno', 'Pistola', 'Fucile a pompa', 'Carabina', 'Radio', 'Batterie', 'Fusibile',
         'Kit medico'],
        ['ingresso', 'pascoli', 'giungla', 'tunnel', 'centro di controllo', 'moli'],
        ['Livello: ', 'Facile', 'Normale', 'Difficile', ' NO', ' SI', 'Suono:', 'Suggerimenti:', '', '', '',
         '', '', 'FINE PARTITA', 'BEN FATTO', 'Per ', 'tunnel laterale', 'Uova: ', 'Munizioni trovate!',
         'Hai preso: ', 'Punti: ', 'Record: ', 'Un uovo! Trovali tutti e 20.'],
        ['Missione: ', 'manca la corrente.', 'Attraversa il parco', 'e trova gli altri.', 'Meta: ',
         'raggiungi i moli', 'e chiedi aiuto.', 'Buona fortuna!'],
    ],
    [  # Dutch
        ['Spelen', 'Opties', 'Help', 'Topscores', 'Info', 'Stoppen'],
        ['Nieuw spel', 'Verder'],
        ['Pijlen, 2 4 6 8: lopen', '5 of midden: schieten', '1 en 3: ander wapen', '9: beste wapen',
         '7: EHBO-kit gebruiken', 'Loop op een teken: praten', 'Deuren leiden verder'],
        ['Jurassic', 'een spel voor mobiel', 'MIDP 2.0'],
        ['Beeld en geluid zijn', 'lege plaatshouders'],
        ['Versie 1.0', 'Veel plezier!'],
        ['Pauze', '', 'Verder', 'Opties', 'Help', 'Stoppen'],
        ['Scores wissen'], ['Spel afsluiten?'], ['Spel overschrijven?'], ['OK: opnieuw'],
        ['Pasje', 'Nachtkijker', 'Pistool', 'Jachtgeweer', 'Geweer', 'Radio', 'Batterijen', 'Zekering', 'EHBO-kit'],
        ['ingang', 'weide', 'jungle', 'tunnels', 'controlekamer', 'haven'],
        ['Niveau: ', 'Makkelijk', 'Normaal', 'Moeilijk', ' UIT', ' AAN', 'Geluid:', 'Aanwijzingen:', '', '', '',
         '', '', 'GAME OVER', 'GOED GEDAAN', 'Naar de ', 'zijtunnel', 'Eieren: ', 'Munitie gevonden!',
         'Je kreeg: ', 'Score: ', 'Record: ', 'Een ei! Vind ze alle 20.'],
        ['Missie: ', 'de stroom is uit.', 'Steek het park over', 'en vind de anderen.', 'Doel: ',
         'bereik de haven', 'en roep om hulp.', 'Succes!'],
    ],
    [  # French
        ['Jouer', 'Options', 'Aide', 'Scores', 'À propos', 'Quitter'],
        ['Nouvelle partie', 'Continuer'],
        ['Flèches, 2 4 6 8: bouger', '5 ou centre: tirer', "1 et 3: changer d'arme", '9: meilleure arme',
         '7: utiliser la trousse', 'Marche sur un signe: parler', 'Les portes mènent ailleurs'],
        ['Jurassic', 'un jeu pour mobiles', 'MIDP 2.0'],
        ['Images et sons sont', 'des espaces vides'],
        ['Version 1.0', 'Bon jeu!'],
        ['Pause', '', 'Reprendre', 'Options', 'Aide', 'Quitter'],
        ['Effacer les scores'], ['Quitter le jeu?'], ['Écraser la partie?'], ['OK: réessayer'],
        ['Badge', 'Lunettes de nuit', 'Pistolet', 'Fusil à pompe', 'Carabine', 'Radio', 'Piles', 'Fusible',
         'Trousse'],
        ['entrée', 'paddock', 'jungle', 'tunnel', 'centre de contrôle', 'quais'],
        ['Niveau: ', 'Facile', 'Normal', 'Difficile', ' NON', ' OUI', 'Son', 'Conseils:', '', '', '', '', '',
         'PERDU', 'BRAVO', 'aller au ', 'tunnel voisin', 'Oeufs: ', 'Munitions trouvées!', 'Reçu: ',
         'Score: ', 'Record: ', 'Un oeuf! Trouve les 20.'],
        ['Mission: ', 'plus de courant.', 'Traverse le parc', 'et trouve les autres.', 'But: ',
         'atteindre les quais', "et appeler à l'aide.", 'Bonne chance!'],
    ],
    [  # Spanish
        ['Jugar', 'Opciones', 'Ayuda', 'Récords', 'Acerca de', 'Salir'],
        ['Nueva partida', 'Continuar'],
        ['Flechas, 2 4 6 8: mover', '5 o centro: disparar', '1 y 3: cambiar arma', '9: mejor arma',
         '7: usar el botiquín', 'Pisa una señal: hablar', 'Las puertas llevan lejos'],
        ['Jurassic', 'un juego para móviles', 'MIDP 2.0'],
        ['Imágenes y sonidos son', 'marcadores vacíos'],
        ['Versión 1.0', '¡A jugar!'],
        ['Pausa', '', 'Seguir', 'Opciones', 'Ayuda', 'Salir'],
        ['Borrar récords'], ['¿Salir del juego?'], ['¿Sobrescribir partida?'], ['OK: reintentar'],
        ['pase', 'visor nocturno', 'revólver', 'escopeta', 'rifle', 'walkie', 'pilas', 'fusible', 'botiquín'],
        ['acceso', 'Pradera', 'selva', 'túnel', 'Sala de control', 'muelles'],
        ['Nivel: ', 'Fácil', 'Normal', 'Difícil', ' NO', ' SI', 'Sonido:', 'Consejos:', '', '', '', '', '',
         'FIN', 'BIEN HECHO', 'al ', 'túnel lateral', 'Huevos: ', '¡Munición!', 'Tienes ', 'Puntos: ',
         'Récord: ', '¡Un huevo! Busca los 20.'],
        ['Misión: ', 'no hay corriente.', 'Cruza el parque', 'y busca a los demás.', 'Meta: ',
         'llega a los muelles', 'y pide ayuda.', '¡Suerte!'],
    ],
]


def text(s):
    b = s.encode('latin-1')
    return bytes([len(b)]) + b


def blocks(offsets, languages):
    """Blocks of counted texts, each padded out to the next language's offset."""
    out = b''
    for offset, block in zip(offsets, languages):
        assert len(out) <= offset, 'a block runs past the offset of the next language'
        out += b'\0' * (offset - len(out)) + block
    return out


def menu_texts():
    return blocks(STR_OFFSETS, [bytes([len(groups)]) + b''.join(bytes([len(g)]) + b''.join(text(s) for s in g)
                                                                for g in groups) for groups in TEXTS])

# ---- /d: rows of game data. A row holds the bytes after byte 0, which is its flag state (0 at
# start, 1 once done); a row not listed is a plain flag. Objects: type 0-3 door (its label's side),
# 4 task, 5 egg, 6 ammo crate; then tile x, tile y.
#  door: target level (6-9: a region of level 3), spawn tile x, y there[, row that must be done]
#  task: rows that must be done (-1 none) unless row c is, row that must be done, row that hides it,
#        row that shows it again, weapon fired at it / item it takes, item it gives,
#        then (face, line) pairs: face 0 none; line 0 is MISC 22, others the level's /strN lines.
ROW_COUNT = 51
# Named rows: 1, 7, 15, 24, 27 and 37 are tasks; 2, 8, 14, 17, 20, 22, 23, 28, 30, 31, 38, 39 and 40
# stay plain flags (never done), and so does row 0, which a task names to stay shown once done.
ROWS = {
    # level 0: the first task gives the shotgun; the third object shows once it is done
    1: [4, 20, 100, -1, -1, -1, -1, -1, 0, -1, 3, 1, 1, 1, 2, 1, 3],
    3: [4, 36, 100, -1, -1, -1, -1, -1, 0, -1, 8, 2, 4],        # gives a health pack
    4: [4, 27, 118, 1, -1, -1, -1, -1, 0, 3, 4, 3, 5, 3, 6],    # takes a fired shotgun, gives the rifle
    5: [5, 14, 112], 6: [6, 40, 114],
    9: [1, 56, 102, 1, 10, 33],
    # level 1: the fence at x 1792 is live until row 24's task, which also lets the large dinos out
    10: [3, 6, 33, 0, 51, 102], 11: [1, 246, 33, 2, 10, 43],
    24: [4, 30, 24, 1, -1, -1, -1, -1, 0, -1, -1, 1, 1, 1, 2],
    43: [5, 50, 40],
    # level 2: the gate at x 1624-1711 stays shut until row 7 is done
    12: [3, 6, 43, 1, 242, 33], 13: [2, 20, 31, 3, 75, 32], 16: [0, 40, 55, 4, 12, 30], 18: [1, 246, 43, 5, 12, 14],
    42: [4, 50, 35, 24, -1, -1, -1, -1, 0, -1, -1, 0, 1],
    44: [5, 120, 44], 49: [6, 230, 50],
    # level 3: regions 3 (the middle), 6 and 9 (north-east), 7 (the levers) and 8 (south-west)
    19: [3, 68, 32, 2, 20, 35], 21: [1, 158, 22, 6, 175, 10], 32: [2, 80, 21, 7, 10, 50], 34: [0, 120, 43, 8, 40, 50],
    25: [3, 172, 28, 3, 154, 22], 26: [1, 213, 10, 9, 226, 10], 29: [3, 224, 16, 6, 208, 10],
    33: [3, 22, 40, 3, 84, 26], 35: [3, 60, 40, 3, 116, 38],
    27: [4, 20, 54, 7, -1, -1, -1, -1, 0, -1, -1, 1, 1, 1, 2],  # the levers switch once it is done
    45: [5, 240, 20], 46: [6, 50, 55],
    # level 4: row 7 brings the power back (cutscene 1), row 15 the guns (turrets fire, large dinos)
    36: [3, 6, 30, 2, 40, 51],
    7: [4, 40, 40, 24, -1, -1, -1, -1, 0, -1, -1, 1, 1, 1, 2],
    15: [4, 200, 40, 27, -1, -1, -1, -1, 0, -1, -1, 2, 3, 2, 4],
    47: [5, 100, 50], 50: [6, 160, 50],
    # level 5: past the three gates the levers set, the last task ends the game
    41: [3, 6, 14, 2, 242, 43],
    37: [4, 220, 16, 15, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 2],
    48: [5, 200, 25],
}
LEVEL_OBJECTS = [  # the rows of each level's objects, in scan order
    [1, 3, 4, 5, 6, 9], [10, 11, 24, 43], [12, 13, 16, 18, 42, 44, 49],
    [19, 21, 32, 34, 25, 26, 29, 33, 35, 27, 45, 46], [36, 7, 15, 47, 50], [41, 37, 48],
]
# Regions the doors join (the levels, and 6-9 the parts of level 3); route()[a][b] is the region a
# door in a leads to on the shortest way to b.
LINKS = [(0, 1), (1, 2), (2, 3), (2, 4), (2, 5), (3, 6), (6, 9), (3, 7), (3, 8)]


def route():
    table = [[b for b in range(10)] for _ in range(10)]
    for start in range(10):
        first = {start: start}
        todo = [start]
        while todo:
            at = todo.pop(0)
            for a, b in LINKS + [(b, a) for a, b in LINKS]:
                if a == at and b not in first:
                    first[b] = b if at == start else first[at]
                    todo.append(b)
        for end, hop in first.items():
            table[start][end] = hop
    return table


def game_data():
    out = bytes([ROW_COUNT])
    for row in range(ROW_COUNT):
        fields = ROWS.get(row, [])
        out += bytes([len(fields) + 1] + [v & 0xff for v in fields])  # tile numbers above 127 read as unsigned
    for objects in LEVEL_OBJECTS:
        out += bytes([len(objects)]) + bytes(objects)
    table = route()
    hops = [table[a][b] for a in range(10) for b in range(10)]
    return out + bytes([len(hops)]) + bytes(hops)


# ---- levels: maps, tile sheets, dialog lines (/strN) and contents (/datN)
FLOOR, WALL = 1, 0
WALKABLE = [FLOOR]
# Tiles that loadLevel itself writes: level 2's gate, and level 5's three lever-driven gates.
PATCH_TILES = {2: [487, 1494, 1495, 1510], 5: [395, 396, 397, 427, 428, 429]}
# Per level: width and height exponents, then the floor rectangles (tile x1, y1, x2, y2, inclusive).
MAPS = [
    (6, 8, [(8, 94, 48, 124), (48, 100, 58, 104)]),
    (8, 6, [(4, 20, 60, 44), (60, 30, 250, 36), (226, 20, 250, 44)]),
    (8, 6, [(4, 30, 60, 56), (60, 40, 240, 46), (214, 30, 250, 56)]),
    (8, 6, [(66, 20, 160, 44), (170, 6, 215, 30), (222, 6, 250, 30), (2, 38, 25, 60), (30, 38, 62, 60)]),
    (8, 6, [(4, 10, 252, 58)]),
    (8, 6, [(4, 6, 60, 24), (60, 10, 148, 17), (149, 10, 160, 17), (161, 4, 250, 30)]),
]
FLOOR_COLOURS = [(150, 120, 70), (60, 150, 40), (30, 110, 30), (90, 90, 110), (110, 110, 140), (70, 120, 160)]
WALL_COLOUR = (50, 50, 50)
SHEETS = [0, 1, 2, 4, 5]  # level 3 draws with /til0


def tile_map(level):
    wexp, hexp, rects = MAPS[level]
    width, height = 1 << wexp, 1 << hexp
    tiles = [WALL] * (width * height)
    for x1, y1, x2, y2 in rects:
        for y in range(y1, y2 + 1):
            for x in range(x1, x2 + 1):
                tiles[x + y * width] = FLOOR
    return (bytes([wexp, hexp]) + struct.pack('>%dh' % len(tiles), *tiles)
            + struct.pack('>b', len(WALKABLE)) + struct.pack('>%dh' % len(WALKABLE), *WALKABLE))


def tile_sheet(level):
    """32 tiles of 8 x 8 a row, as many rows as the level's tiles reach; walkable tiles in one colour."""
    tiles = [FLOOR, WALL] + PATCH_TILES.get(level, [])
    rows = max((t & 480) >> 5 for t in tiles) + 1
    floor = FLOOR_COLOURS[level]
    png('til%d' % level, 256, rows * 8, lambda x, y: floor if (x >> 3) + 32 * (y >> 3) in WALKABLE else WALL_COLOUR)


# Dialog lines of each level, per language (English, German, Italian, Dutch, French, Spanish);
# dialog line n is entry n - 1. Each language's block starts at the offset run() skips to.
LEVEL_TEXT_OFFSETS = [
    [0, 874, 1849, 2745, 3654, 4587], [0, 83, 174, 251, 339, 409], [0, 257, 538, 798, 1061, 1325],
    [0, 432, 967, 1422, 1894, 2405], [0, 661, 1426, 2178, 2869, 3579], [0, 413, 857, 1297, 1778, 2237],
]
LEVEL_TEXTS = [
    [
        ['The power is out all over the park.', 'Take this shotgun. The dinos are loose.',
         'Shoot whatever charges at you.', 'A health pack for you. Press 7 to use it.',
         'Fire a shotgun at me and I swap it for a rifle.', 'Deal done. The rifle hits harder.'],
        ['Im ganzen Park ist der Strom weg.', 'Nimm die Schrotflinte. Die Dinos sind los.',
         'Schieß auf alles, was dich angreift.', 'Erste Hilfe für dich. Mit 7 benutzen.',
         'Schieß mit der Flinte auf mich und ich tausche sie gegen ein Gewehr.',
         'Abgemacht. Das Gewehr trifft härter.'],
        ['Manca la corrente in tutto il parco.', 'Prendi il fucile. I dinosauri sono liberi.',
         'Spara a chi ti carica.', 'Un kit medico per te. Usalo con il 7.',
         'Sparami col fucile a pompa e te lo cambio con una carabina.', 'Affare fatto. La carabina colpisce forte.'],
        ['De stroom is overal in het park uit.', 'Neem dit jachtgeweer. De dino\'s zijn los.',
         'Schiet op alles wat je aanvalt.', 'Een EHBO-kit voor jou. Gebruik hem met 7.',
         'Schiet met het jachtgeweer op mij en ik ruil het voor een geweer.', 'Afgesproken. Het geweer raakt harder.'],
        ['Plus de courant dans tout le parc.', 'Prends ce fusil. Les dinos sont en liberté.',
         'Tire sur tout ce qui te charge.', 'Une trousse pour toi. Touche 7 pour la prendre.',
         "Tire sur moi avec le fusil et je l'échange contre une carabine.", 'Marché conclu. La carabine frappe plus fort.'],
        ['No hay corriente en todo el parque.', 'Toma esta escopeta. Los dinos andan sueltos.',
         'Dispara a lo que te ataque.', 'Un botiquín para ti. Úsalo con el 7.',
         'Dispárame con la escopeta y te la cambio por un rifle.', 'Trato hecho. El rifle pega más fuerte.'],
    ],
    [
        ['The fence east is live.', "Power's off. Big dinos get out now."],
        ['Der Zaun im Osten hat Strom.', 'Strom ist aus. Die großen Dinos kommen.'],
        ['Il recinto a est è elettrico.', 'Spento. Escono i grandi dinosauri.'],
        ['Het hek in het oosten staat onder stroom.', "Uit. Nu komen de grote dino's."],
        ['La clôture est sous tension.', 'Coupée. Les gros dinos sortent.'],
        ['La valla del este da corriente.', 'Apagada. Salen los dinos grandes.'],
    ],
    [
        ['The gate east only opens with the power on.'], ['Das Tor im Osten geht nur mit Strom auf.'],
        ['Il cancello a est si apre solo con la corrente.'], ['Het hek in het oosten gaat alleen met stroom open.'],
        ["La porte à l'est ne s'ouvre qu'avec le courant."], ['La puerta del este solo abre con corriente.'],
    ],
    [
        ['The lever panel has power again.', 'Set all three levers alike to open the dock gates.'],
        ['Die Hebel haben wieder Strom.', 'Stell alle drei Hebel gleich, dann gehen die Tore an der Küste auf.'],
        ['Le leve hanno di nuovo corrente.', 'Metti le tre leve uguali per aprire i cancelli dei moli.'],
        ['De hendels hebben weer stroom.', 'Zet alle drie hendels gelijk om de poorten bij de haven te openen.'],
        ['Les leviers ont du courant.', 'Mets les trois leviers pareil pour ouvrir les portes des quais.'],
        ['Las palancas tienen corriente.', 'Pon las tres palancas igual para abrir las puertas del muelle.'],
    ],
    [
        ['Power is back in the park.', 'The gate in the jungle opens now.', 'The guns are on. They shoot all that moves.',
         'Hurry to the docks!'],
        ['Der Park hat wieder Strom.', 'Das Tor im Dschungel geht jetzt auf.',
         'Die Geschütze sind an. Sie schießen auf alles.', 'Schnell zur Küste!'],
        ['La corrente è tornata nel parco.', 'Ora il cancello nella giungla si apre.',
         'Le torrette sparano a tutto ciò che si muove.', 'Corri ai moli!'],
        ['De stroom is terug in het park.', 'Het hek in de jungle gaat nu open.',
         'De geschutten staan aan. Ze schieten op alles.', 'Snel naar de haven!'],
        ['Le courant est revenu dans le parc.', "La porte de la jungle s'ouvre.",
         'Les tourelles tirent sur tout ce qui bouge.', 'Vite, aux quais!'],
        ['Ha vuelto la corriente al parque.', 'La puerta de la selva ya se abre.',
         'Las torretas disparan a todo lo que se mueve.', '¡Corre a los muelles!'],
    ],
    [
        ['The boat is here. Get on!', 'You made it out of the park.'],
        ['Das Boot ist da. Steig ein!', 'Du bist aus dem Park entkommen.'],
        ['La barca è qui. Sali!', 'Sei uscito dal parco.'], ['De boot is er. Stap in!', 'Je bent uit het park ontsnapt.'],
        ['Le bateau est là. Monte!', 'Tu as quitté le parc.'], ['El barco está aquí. ¡Sube!', 'Has salido del parque.'],
    ],
]


def level_texts(level):
    return blocks(LEVEL_TEXT_OFFSETS[level], [bytes([len(lines)]) + b''.join(text(line) for line in lines)
                                              for lines in LEVEL_TEXTS[level]])


# /datN: props (sort key, tile x, tile y, variant 0-7, row that must be done, row that must not be;
# -1 none), turrets (tile x, y), zones closed to dinos (tile x1, y1, x2, y2 exclusive, 1).
LEVEL_CONTENTS = [
    ([(96, 10, 96, 4, -1, -1), (122, 46, 122, 1, -1, -1)], [], []),
    ([(21, 12, 21, 4, -1, -1), (43, 40, 43, 0, -1, -1), (21, 240, 21, 3, -1, -1)], [], [(4, 20, 30, 45, 1)]),
    ([(31, 58, 31, 6, -1, -1), (55, 230, 55, 5, 7, -1)], [(232, 34)], [(4, 30, 61, 57, 1)]),
    ([(21, 100, 21, 2, -1, -1), (7, 200, 7, 7, -1, -1), (59, 45, 59, 0, -1, -1)], [], []),
    ([(11, 60, 11, 4, -1, -1), (57, 120, 57, 1, 15, -1)], [(20, 22), (150, 45), (230, 20)], []),
    ([(7, 30, 7, 6, -1, -1), (29, 245, 29, 3, -1, -1)], [(180, 8), (240, 26)], []),
]


def level_contents(level):
    props, turrets, zones = LEVEL_CONTENTS[level]
    out = struct.pack('>h', 0) + bytes([len(props)]) + b''.join(bytes(v & 0xff for v in p) for p in props)
    out += bytes([len(turrets)]) + b''.join(bytes(t) for t in turrets)
    return out + bytes([len(zones)]) + b''.join(bytes(z) for z in zones)


CUTSCENES = [  # pictures the cutscenes scroll through the 176 x 94 band
    ('cut0.png', 176, 94, (20, 60, 20)), ('cut1.png', 176, 94, (40, 90, 40)), ('car.png', 64, 24, (200, 30, 30)),
    ('fall.png', 176, 240, (60, 40, 30)), ('hel.png', 64, 32, (30, 30, 60)),
]


def on_floor(level, x, y):
    return any(x1 <= x <= x2 and y1 <= y <= y2 for x1, y1, x2, y2 in MAPS[level][2])


def check_levels():
    """Objects stand on floor; a door leads onto floor of the level it names, clear of its doors."""
    for level, rows in enumerate(LEVEL_OBJECTS):
        for row in rows:
            kind, x, y = ROWS[row][:3]
            assert on_floor(level, x, y), 'row %d is off the floor' % row
            if kind <= 3:
                target, to_x, to_y = ROWS[row][3:6]
                to_level = 3 if target > 5 else target
                assert on_floor(to_level, to_x, to_y), 'row %d leads off the floor' % row
                for other in LEVEL_OBJECTS[to_level]:
                    door = ROWS[other]
                    assert door[0] > 3 or not (-2 < to_x - door[1] < 2 and -3 < to_y - door[2] < 1), \
                        'row %d leads onto a door' % row


def main():
    check_levels()
    for groups in TEXTS:  # the options toggle keeps the label's own bytes
        assert len(groups) == 15 and len(groups[0]) == 6 and len(groups[6]) == 6 and len(groups[13]) >= 23
    assert [len(g[13][6].encode('latin-1')) for g in TEXTS] == [6, 6, 6, 7, 3, 7]
    assert [len(g[13][7].encode('latin-1')) for g in TEXTS] == [6, 9, 13, 13, 9, 9]
    for name, width, height, colour in PICTURES:
        png(name, width, height, colour)
    for name in SOUNDS:
        silent_midi(name)
    write('spr', sprites())
    write('str', menu_texts())
    write('d', game_data())
    for level in range(6):
        write('map%d' % level, tile_map(level))
        write('str%d' % level, level_texts(level))
        write('dat%d' % level, level_contents(level))
    for level in SHEETS:
        tile_sheet(level)
    for name, width, height, colour in CUTSCENES:
        png(name, width, height, colour)


if __name__ == '__main__':
    main()
