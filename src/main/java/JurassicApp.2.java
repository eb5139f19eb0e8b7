import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {
    public static int[] highScores;

    public static int language = 0;
    public static Image image;
    public static byte colorA, colorB;
    public static byte pendingAction = 0;       // set when the body touches certain tiles
    private static int frameTicks;
    private static int originY;

    private static int[][] actors;              // [0] kind, [1] x, [2] y, [5] direction, [8] active when > 0
    private static int[][] records;
    private static int mapWidth, mapHeight;
    private static byte[][] zones;               // [0] x1, [1] y1, [2] x2, [3] y2 (tile units, exclusive), [4] enabled when 1
    private static byte[][] flags;               // [0] is the flag state
    private static byte[][] itemRows;            // [1] x, [2] y, [3] kind, [4]/[5] flags that must be set/clear, -1 for none
    private static byte[][] bulletRows;          // [0] x, [1] y, [3] solid when > 0
    private static int currentLevel2;
    public static TextField nameField;
    private static final byte[] animDurations = { 12, 12, 4, 4 };
    private static final byte[] animSpeeds = { 6, 6, 6, 6 };
    private ScrollMap world;
    public static Command activeCommand;
    public int scanMode = 0;
    private boolean active;
    public byte hoverDirection = -1;

    /**
     * Returns true when a box of half-size halfWidth x halfHeight centred on (x, y) would be
     * blocked. Checks run in order: map bounds, items, bullets, the first two actors, enabled
     * zones, the box around (otherX, otherY), then tiles. A null self skips the actor-owned checks
     * (zones, the other box, scan mode and the direction-based probes) and takes the direction
     * from colorA.
     */
    private boolean collides(final int x, final int y, final int halfWidth, final int halfHeight, final int otherX, final int otherY, final int[] self) {
        int scanTile = 0;
        int belowTile = 0;
        final int length = ScrollMap.tileMap.length;
        int probeX = 4;
        int probeY = 4;
        final int left = x - halfWidth;
        if (left < 0) {
            return true;
        }
        final int right = x + halfWidth;
        // mapWidth is in 8-pixel tiles, so the shift gives the width in pixels; for example, 40
        // tiles gives 320, and a right edge of 320 or more blocks.
        if (right >= JurassicApp.mapWidth << 3) {
            return true;
        }
        final int top = y - halfHeight;
        if (top < 0) {
            return true;
        }
        final int bottom = y + halfHeight;
        if (bottom >= JurassicApp.mapHeight << 3) {
            return true;
        }
        // One loop covers items, bullets, actors and zones, so it runs to the longest of the three
        // row arrays; each check is guarded by its own count.
        final int longerRows = (JurassicApp.bulletRows.length > JurassicApp.itemRows.length) ? JurassicApp.bulletRows.length : JurassicApp.itemRows.length;
        final int zoneCount = JurassicApp.zones.length;
        final int rowCount = (longerRows < zoneCount) ? zoneCount : longerRows;
        final int itemCount = JurassicApp.itemRows.length;
        final int bulletCount = JurassicApp.bulletRows.length;
        final int actorCount = JurassicApp.actors.length;
        for (int i = 0; i < rowCount; ++i) {
            if (i < itemCount) {
                final byte[] item = JurassicApp.itemRows[i];
                // Row coordinates are stored as unsigned bytes in tile units; masking with 0xFF
                // keeps values 128-255 from turning negative before scaling by 8.
                final int itemX = (item[1] & 0xFF) << 3;
                final int itemY = (item[2] & 0xFF) << 3;
                // Rows far outside the view never block. A flag index of -1 means that condition
                // is skipped.
                if (!this.isOffscreen(itemX, itemY) && (item[4] == -1 || JurassicApp.flags[item[4]][0] == 1) && (item[5] == -1 || JurassicApp.flags[item[5]][0] == 0)) {
                    int reachY;
                    // Item kinds 2, 4 and 6 block 16 pixels above and below their centre, kind 5
                    // blocks 20, and every other kind blocks only 2.
                    if (item[3] == 2 || item[3] == 4 || item[3] == 6) {
                        reachY = 16;
                    }
                    else if (item[3] == 5) {
                        reachY = 20;
                    }
                    else {
                        reachY = 2;
                    }
                    if (right > itemX - 8 && left < itemX + 8 && bottom > itemY - reachY && top < itemY + reachY) {
                        return true;
                    }
                }
            }
            if (i < bulletCount) {
                final byte[] bullet = JurassicApp.bulletRows[i];
                final int bulletX = (bullet[0] & 0xFF) << 3;
                final int bulletY = (bullet[1] & 0xFF) << 3;
                // A bullet blocks only over the 16 pixels above its point, and only while solid.
                if (!this.isOffscreen(bulletX, bulletY) && bullet[3] > 0 && right > bulletX - 6 && left < bulletX + 6 && bottom > bulletY - 16 && top < bulletY) {
                    return true;
                }
            }
            // Only actors 0 and 1 are tested. An actor never blocks itself, because self is
            // compared by reference.
            if (i < 2 && i < actorCount) {
                final int[] actor = JurassicApp.actors[i];
                if (actor != self && actor[8] > 0) {
                    // The half-extents come from the kind, with kinds 1-4 mapping to indices 0-3.
                    // A kind of 0 or above 4 would index out of range.
                    final byte reachX = JurassicApp.animDurations[actor[0] - 1];
                    final byte reachY = JurassicApp.animSpeeds[actor[0] - 1];
                    if (right > actor[1] - reachX && left < actor[1] + reachX && bottom > actor[2] - reachY && top < actor[2] + reachY) {
                        return true;
                    }
                }
            }
            if (self != null && i < zoneCount && JurassicApp.zones[i][4] == 1) {
                // Zones are tested only by the centre tile, with the upper bounds exclusive. For
                // example, a zone from 2 to 5 covers tiles 2, 3 and 4.
                final int tileX = x >> 3;
                final int tileY = y >> 3;
                if (tileX >= (JurassicApp.zones[i][0] & 0xFF) && tileY >= (JurassicApp.zones[i][1] & 0xFF) && tileX < (JurassicApp.zones[i][2] & 0xFF) && tileY < (JurassicApp.zones[i][3] & 0xFF)) {
                    return true;
                }
            }
        }
        // collide if overlapping the box around (otherX, otherY)
        if (self != null && right > otherX - 8 && left < otherX + 8 && bottom > otherY - 2 && top < otherY + 2) {
            return true;
        }
        // hoverDirection overrides the actor's own direction only when it is positive, so 0 and -1
        // both leave self[5] in force.
        int direction = JurassicApp.colorA;
        if (self != null) {
            direction = self[5];
            if (this.hoverDirection > 0) {
                direction = this.hoverDirection;
            }
            if (this.scanMode != 0) {
                // scan a widened box; any tile not in the list blocks
                final int scanBottom = bottom + 12;
                final int scanRight = right + 16;
                for (int scanY = top - 12; scanY <= scanBottom; scanY += 6) {
                    for (int scanX = left - 12; scanX <= scanRight; scanX += 4) {
                        final int index = scanY / ScrollMap.tileSize * this.world.mapWidth + scanX / ScrollMap.tileSize;
                        // An index outside the map keeps the previous sample, which starts at 0,
                        // so off-map points do not block by themselves.
                        if (index >= 0 && index < length) {
                            scanTile = ScrollMap.tileMap[index] & 0x7FFF;
                        }
                        if (!this.isListed(scanTile)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            // Kinds below 3 probe 8 half-tiles ahead when facing 1 or 3, and 6 otherwise. Other
            // kinds probe 5 ahead, or 6 behind when facing 3.
            if (self[0] < 3) {
                probeX = ((direction == 1 || direction == 3) ? 8 : 6);
                probeY = 5;
            }
            else {
                probeX = ((direction == 3) ? -6 : 5);
                probeY = 6;
            }
        }
        // Rows and columns are in 4-pixel units, which is half a tile; tileAt halves them again.
        // The loop returns on its first row, so only the top row is ever probed.
        for (int row = top >> 2; row <= bottom >> 2; ++row) {
            final int col = left >> 2;
            if (col <= right >> 2) {
                int firstTile;
                int secondTile;
                if (direction == 0) {
                    firstTile = this.tileAt(col + probeX, row, length);
                    secondTile = this.tileAt(col, row, length);
                    belowTile = this.tileAt(col + 2, row + probeY, length);
                }
                else if (direction == 2) {
                    firstTile = this.tileAt(col + probeX, row + probeY, length);
                    secondTile = this.tileAt(col, row + probeY, length);
                    belowTile = this.tileAt(col + 2, row + probeY, length);
                    // While colorA and self[5] are both derived from the same direction, touching
                    // tile 231 while facing 2 on level 0 sets pendingAction. The collision result
                    // is returned regardless.
                    if (JurassicApp.currentLevel2 == 0 && (belowTile == 231 || firstTile == 231 || secondTile == 231)) {
                        JurassicApp.pendingAction = 1;
                    }
                }
                else if (direction == 1) {
                    firstTile = this.tileAt(col + probeX, row, length);
                    secondTile = this.tileAt(col + probeX, row + probeY, length);
                }
                else {
                    firstTile = this.tileAt(col, row, length);
                    secondTile = this.tileAt(col, row + probeY, length);
                }
                if (direction == 0) {
                    // When facing 0, the tile under the probe must be listed, or the move is
                    // blocked before the side tiles are checked.
                    if (!this.isListed(belowTile)) {
                        return true;
                    }
                    if (JurassicApp.currentLevel2 == 0 && (belowTile == 167 || firstTile == 225 || secondTile == 225)) {
                        JurassicApp.pendingAction = 1;
                    }
                    else if (JurassicApp.currentLevel2 == 1 && (belowTile == 207 || firstTile == 207 || secondTile == 207)) {
                        JurassicApp.pendingAction = 1;
                    }
                }
                // The move is free only if both probe tiles are listed.
                if (this.isListed(firstTile) && this.isListed(secondTile)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * x and y are in half-tile units and are halved to whole tiles. Anything outside 0 to limit-1
     * returns -1, so callers must treat -1 as a tile that is never listed. The row is counted with
     * the static mapWidth.
     */
    public int tileAt(int x, int y, final int limit) {
        final int index = (x >> 1) + (y >> 1) * JurassicApp.mapWidth;
        short tile;
        if (index < limit && index >= 0) {
        	tile = ScrollMap.tileMap[index];
        }
        else {
        	tile = -1;
        }
        return tile;
    }
    
    private final boolean isOffscreen(final int x, final int y) {
        // The view spans frameTicks tiles across and originY-2 tiles down, with margins of 24
        // pixels on the sides, 4 above and 32 below.
        return x < this.world.offsetX - 24 || x > this.world.offsetX + ((frameTicks << 3) + 24) || y < this.world.offsetY - 4 || y > this.world.offsetY + ((originY - 2 << 3) + 32);
    }
    
    /**
     * Returns 0 for passable and 1024 for blocked, with 8 inside the two fixed regions on levels 0
     * and 4. Coordinates are converted to half-tile units.
     */
    private int pathCost(final int x, final int y) {
        final int tileX = x >> 2;
        final int tileY = y >> 2;
        if (tileX < 0 || tileX >= JurassicApp.mapWidth << 1 || tileY < 0 || tileY >= JurassicApp.mapHeight << 1) {
            return 1024;
        }
        if ((JurassicApp.currentLevel2 == 0 && tileX >= 58 && tileY >= 340 && tileX < 70 && tileY < 358) || (JurassicApp.currentLevel2 == 4 && tileX >= 90 && tileY >= 20 && tileX < 110 && tileY < 26)) {
            return 8;
        }
        final int length = ScrollMap.tileMap.length;
        int tile = 0;
        // colorA is overwritten with colorB on every call, and collides() later reads it as the
        // direction whenever self is null.
        JurassicApp.colorA = JurassicApp.colorB;
        if (JurassicApp.colorA == 0) {
            // The +2 looks one tile below the point. Only direction 2 reads the point's own tile.
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.currentLevel2 == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 1 && (tile == 456 || tile == 457 || tile == 458 || tile == 455)) {
                return 1024;
            }
            if (JurassicApp.currentLevel2 == 5 && (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14)) {
                return 0;
            }
        }
        else if (JurassicApp.colorA == 2) {
            tile = this.tileAt(tileX, tileY, length);
            if (JurassicApp.currentLevel2 == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 1 && (tile == 3 || tile == 45 || tile == 47 || tile == 67 || tile == 66 || tile == 76 || tile == 332 || tile == 364 || tile == 365 || tile == 296)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 5 && (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14)) {
                return 0;
            }
        }
        else if (JurassicApp.colorA == 1) {
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.currentLevel2 == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 1 && (tile == 75 || tile == 67 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 0 && (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 5 && (tile == 363 || tile == 364)) {
                return 0;
            }
            // For direction 1 on level 0, the tiles one and two to the left must also be listed.
            // On other levels the re-read gives the same tile as before.
            final int farTile = this.tileAt(tileX - 4, tileY + 2, length);
            final int nearTile = this.tileAt(tileX - 2, tileY + 2, length);
            if (JurassicApp.currentLevel2 == 0) {
                if (!this.isListed(farTile) || !this.isListed(nearTile) || !this.isListed(tile)) {
                    return 1024;
                }
            }
            else {
                tile = this.tileAt(tileX, tileY + 2, length);
            }
        }
        else {
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.currentLevel2 == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 1 && (tile == 67 || tile == 66 || tile == 207 || tile == 233 || tile == 235 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 0 && (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353)) {
                return 0;
            }
            if (JurassicApp.currentLevel2 == 5 && (tile == 363 || tile == 364)) {
                return 0;
            }
            // This mirrors direction 1, checking to the right instead.
            final int farTile = this.tileAt(tileX + 4, tileY + 2, length);
            final int nearTile = this.tileAt(tileX + 2, tileY + 2, length);
            if (JurassicApp.currentLevel2 == 0) {
                if (!this.isListed(tile) || !this.isListed(farTile) || !this.isListed(nearTile)) {
                    return 1024;
                }
            }
            else {
                tile = this.tileAt(tileX, tileY + 2, length);
            }
        }
        if (!this.isListed(tile)) {
            return 1024;
        }
        return 0;
    }

    /**
     * Only variant 3 is remapped by position, and the first matching band wins. The x bands
     * overlap: x over 1752 also satisfies x over 1336, so the order matters.
     */
    private static final int pickVariant(final int variant, final int x, final int y) {
        if (variant == 3) {
            if (x > 1752 && y < 272) {
                return 9;
            }
            if (x > 1336 && y < 272) {
                return 6;
            }
            if (x < 216 && y > 288) {
                return 7;
            }
            if (x < 520 && y > 288) {
                return 8;
            }
        }
        return variant;
    }
    
    
    
    public void showNameEntry() {
    	// ask the player for a name for the high score table
    	Form form = null;
    	// A language outside 0-5 leaves form null, which makes the append below throw.
    	if(language==0){
	    	form = new Form("HighScore!");
	        form.append(
	        		"Please enter your name"
	        		);
    	}else if(language==1){
    		form = new Form("HighScore!");
	        form.append(
	        		"Name eingeben"
	        		);
    	}else if(language==2){
    		form = new Form("Punteggi migliori!");
	        form.append(
	        		"Inserisci il nome"
	        		);
    	}else if(language==3){
    		form = new Form(" TopScore!");
	        form.append(
	        		"Naam invullen"
	        		);
    	}else if(language==4){
    		form = new Form("Score \u00e9lev\u00e9!");
	        form.append(
	        		"enter nom"
	        		);
    	}else if(language==5){
    		form = new Form("R\u00e9cords");
	        form.append(
	        		"Introduce nombre"
	        		);
    	}
    	// The name is limited to 3 characters.
    	nameField = new TextField("", "", 3 , TextField.ANY);
        form.append(nameField);
        // With a language outside 0-5, activeCommand keeps its previous value.
        if(language==0){
        	JurassicApp.activeCommand = new Command("Save", Command.BACK, 1);
        }else if(language==1){
        	JurassicApp.activeCommand = new Command("Speichern", Command.BACK, 1);
        }else if(language==2){
        	JurassicApp.activeCommand = new Command("Salva", Command.BACK, 1);
        }else if(language==3){
        	JurassicApp.activeCommand = new Command("Opslaan", Command.BACK, 1);
        }else if(language==4){
        	JurassicApp.activeCommand = new Command("Sauver", Command.BACK, 1);
        }else if(language==5){
        	JurassicApp.activeCommand = new Command("Guardar", Command.BACK, 1);
        }
        ((Displayable)form).addCommand(JurassicApp.activeCommand);
        ((Displayable)form).setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    	
    }
        
}
