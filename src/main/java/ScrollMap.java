import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMap
{
   public int counter = 0;
   
   // dimensions of the tile buffer
   private int cellsWide, cellsHigh;
   private int bufferWidth, bufferHeight;

   // the tile buffer
   private Image buffer;
   private Graphics bufferGraphics;

   // dimensions of the map layer (in tiles)
   public short mapWidth, mapHeight;


   // size of the tiles part of the loaded tilesheet
   public static byte tileSize = 8;

   // view coordinates of the scrollable map section
   public short offsetX, offsetY;
   private short viewX, viewY;

   public byte viewState = 0;

   // sprite origin offsets subtracted from the sprite position
   public byte originX, originY;

   // the (tiles) tilesheet used by the tilemap
   public Image tileSheet;

   // the map layer for the scrolling area (16 bit)
   public static short[] tileMap = null;

   // the spritesheet used to draw sprite animation frames
   public Image[] spriteSheets;

   // arrays to store sprite information
   public static short[] spriteIndex;
   public static short[] spriteData;

   // where do we draw to?
   public Graphics targetGraphics;

   public short[] rainX;
   public short[] rainY;
   public short[] rainFall;
   
   public int overlayState;


   // constructor
   public ScrollMap(short screenWidth, short screenHeight)
   {
      // compute the size of the offscreen buffer used as viewport,
      // one tile on each side bigger than the screen dimensions
      short visibleW, visibleH;

      // number of tiles viewable on screen
      visibleW = (short)(screenWidth >> 3);
      visibleH = (short)(screenHeight >> 3);

      // number of tiles to use in offscreen buffer
      cellsWide = visibleW +  2;
      cellsHigh = visibleH +  2;

      // size in pixels of the buffer
      bufferWidth = cellsWide << 3;
      bufferHeight = cellsHigh << 3;
   }


public void createBuffer() {
       buffer = Image.createImage(bufferWidth, bufferHeight);
       bufferGraphics = buffer.getGraphics();
 }
   
   
   // draw tiles into the offscreen buffer
   // redraw is the offset into the tile map of the previously buffered tile;
   // tiles equal to it are skipped (0 draws every tile)
   private void drawTiles(int left, int top, int width, int height, int redraw)
   {
      int col, row;
      int wrapCol, wrapRow;
      int lastCol, lastRow;
      int row0col, col0row;
      int startX, startY;
      int dx, dy;

      // current tile location
      wrapCol = (viewX >> 3) % cellsWide;
      wrapRow = (viewY >> 3) % cellsHigh;

      // number of columns and rows already drawn
      row0col = (viewX & 7) * cellsHigh >> 3;
      col0row = (viewY & 7) * cellsWide >> 3;

      // current map location
      lastCol = (viewX >> 3) - wrapCol;
      lastRow = (viewY >> 3) - wrapRow;
      
      // draw the tiles in buffer
      startY = top;
      while (height > 0)
      {
         // get the height of the current tile to draw
         dy = 8 - (startY & 7);
         if (dy > height)
            dy = height;

         startX = left;
         int remaining = width;
         while (remaining > 0)
         {
            // get the width of the current tile to draw
            dx = 8 - (startX & 7);
            if (dx > remaining)
               dx = remaining;

            // get the column and row index of the current tile to draw
            col = lastCol + (startX >> 3);
            row = lastRow + (startY >> 3);

            // account for loop arounds
            if ((startX >> 3 < wrapCol) || (startX >> 3 == wrapCol && startY >> 3 < row0col))
               col += cellsWide;
            if ((startY >> 3 < wrapRow) || (startY >> 3 == wrapRow && startX >> 3 < col0row))
               row += cellsHigh;

            // get the index of the current tile
            int tileIndex = col + row * mapWidth;
            short nextTile = tileMap[tileIndex];

            // draw the tile when every tile is to be drawn
            // or when it differs from the tile at the given offset in the map

            if (redraw == 0 || nextTile != tileMap[tileIndex + redraw])
            {
               // tile has changed, now clip and draw the sheet tile in screen buffer
               bufferGraphics.setClip(startX, startY, dx, dy);
               try {
                   // The tile sheet is 32 tiles wide: the low 5 bits of the tile value pick the
                   // column and bits 5-8 the row, so (nextTile & 480) >> 2 equals row * 8, e.g.
                   // tile 37 is column 5, row 1, drawn with source offset (40, 8).
                   bufferGraphics.drawImage(tileSheet, (startX & ~7) - ((nextTile & 31) << 3), (startY & ~7) - ((nextTile & 480) >> 2), bufferGraphics.LEFT | bufferGraphics.TOP);
               } catch(Exception ex) {}
            }

            // adjust the width and start coordinates for next tile
            startX += dx;
            // Wrap horizontally so a strip that crosses the buffer edge continues at x 0.
            if (startX >= bufferWidth)
               startX -= bufferWidth;
            remaining -= dx;
         }
         // adjust the height and start coordinates for next row of tiles to
         // draw
         startY += dy;
         if (startY >= bufferHeight)
            startY -= bufferHeight;
         height -= dy;
      }
      // Restores a fixed clip after drawing; buffers larger than 200 x 220 would stay partly
      // clipped for later draws.
      bufferGraphics.setClip(0, 0, 200, 220);
   }


   // helper function for keeping (relative) viewport coordinate values into
   // certain dimensions
   private int clamp(int val, int min, int max)
   {
      if (val < min)
         return min;
      if (val > max)
         return max;
      return val;
   }


   // position (set absolute position) the map layer and buffer at the given
   // absolute coordinates in pixels and redraw the whole buffer
   public void setPosition(int x, int y)
   {
       try{
      // keep x and y between limits
      offsetX = (short)clamp(x, 0, (mapWidth * 8) - bufferWidth + 16);
      offsetY = (short)clamp(y, 0, (mapHeight * 8) - bufferHeight + 16);

      // viewX is the buffer's map origin, one tile left of the visible area and kept so the buffer
      // never reads past the map edge.
      viewX = (short)clamp(x - 8, 0, (mapWidth * 8) - bufferWidth);
      viewY = (short)clamp(y - 8, 0, (mapHeight * 8) - bufferHeight);
      // Full redraw: redraw 0 forces every tile, as the buffer content is unrelated to the new
      // position.
      drawTiles(0, 0, bufferWidth, bufferHeight, 0);
        }catch(Exception ex) {}
   }


   // draws the screen (scroll coordinates for the layer) using the target
   // graphics as output device
   public void scroll(int x, int y)
   {
           try 
           {
      int scrollDeltaX, scrollDeltaY;

      int startX, startY;
      int scrollX, scrollY;

      int width;
      int columns;

      // keep x and y between allowable limits
      x = clamp(x, 0, (mapWidth * 8) - bufferWidth + 16);
      while (offsetX > x)
      {
         // one or more columns to the left
         scrollDeltaX = offsetX - ((offsetX - 1) & ~7);
         if (scrollDeltaX > offsetX - x)
            scrollDeltaX = offsetX - x;
         offsetX -= scrollDeltaX;

         // Within the first and last tile of travel the buffer border already covers the view, so
         // only offsetX moves and viewX stays clamped.
         if (offsetX < 8 || offsetX >= (mapWidth * 8) - bufferWidth + 8)
            continue;

         viewX -= scrollDeltaX;
         columns = ((viewX & 7) * cellsHigh) & ~7;
         startX = (viewX & ~7) % bufferWidth;
         width = 8;
         scrollX = (((viewX & 7) + scrollDeltaX) * cellsHigh) & ~7;

         // redraw cellsWide compares each tile with the one a full buffer width to the right,
         // which is what the cell currently shows, and skips unchanged tiles.
         drawTiles(startX, columns, width, scrollX - columns, cellsWide);
      }

      while (offsetX < x)
      {
         // one or more columns to the right
         scrollDeltaX = ((offsetX + 8) & ~7) - offsetX;
         if (scrollDeltaX > x - offsetX)
            scrollDeltaX = x - offsetX;
         offsetX += scrollDeltaX;

         if (offsetX <= 8 || offsetX > (mapWidth * 8) - bufferWidth + 8)
            continue;

         columns = ((viewX & 7) * cellsHigh) & ~7;
         scrollX = ((viewX & 7) + scrollDeltaX) * cellsHigh & ~7;

         startX = viewX;
         viewX += scrollDeltaX;

         // drawTiles is called with the old viewX position as the seam, and redraw -cellsWide
         // compares against the tile a buffer width to the left.
         drawTiles((startX & ~7) % bufferWidth, columns, 8, scrollX - columns, -cellsWide);
      }

      // The vertical limit adds 24 pixels over the map height, unlike the horizontal clamp above.
      y = clamp(y, 0, (mapHeight * 8 + 24) - bufferHeight + 16);
      while (offsetY > y)
      {
         // one or more rows up
         scrollDeltaY = offsetY - ((offsetY - 1) & ~7);
         if (scrollDeltaY > offsetY - y)
            scrollDeltaY = offsetY - y;
         offsetY -= scrollDeltaY;

         if (offsetY < 8 || offsetY >= (mapHeight * 8) - bufferHeight + 8)
            continue;

         viewY -= scrollDeltaY;
         startY = ((viewY & 7) * cellsWide) & ~7;
         scrollY = (((viewY & 7) + scrollDeltaY) * cellsWide) & ~7;

         // Arguments here are passed as (left, top, width, height) with the strip as a horizontal
         // run across columns; redraw mapWidth * cellsHigh compares with the tile a full buffer
         // height below.
         drawTiles(startY, (viewY & ~7) % bufferHeight, scrollY - startY, 8, mapWidth * cellsHigh);
      }

      while (offsetY < y)
      {
         // one or more rows down
         scrollDeltaY = ((offsetY + 8) & ~7) - offsetY;
         if (scrollDeltaY > y - offsetY)
            scrollDeltaY = y - offsetY;
         offsetY += scrollDeltaY;

         if (offsetY <= 8 || offsetY > (mapHeight * 8) - bufferHeight + 8)
            continue;

         startY = ((viewY & 7) * cellsWide) & ~7;
         scrollY = ((viewY & 7) + scrollDeltaY) * cellsWide & ~7;

         startX = viewY;
         viewY += scrollDeltaY;

         drawTiles(startY, (startX & ~7) % bufferHeight, scrollY - startY, 8, -mapWidth * cellsHigh);
      }

      // now redraw the buffer to output target
      for (int targetY = -offsetY % bufferHeight; targetY < bufferHeight - 16; targetY += bufferHeight)
      {
         for (int targetX = -offsetX % bufferWidth; targetX < bufferWidth - 16; targetX += bufferWidth)
         {
            // source === buffer!!!
                targetGraphics.drawImage(buffer, targetX, targetY, targetGraphics.LEFT | targetGraphics.TOP);
         }
      }
           } catch (Exception ex) {}
   }


   // draws a certain animation frame at the given map coordinates
   // (x, y) is the sprite position, the origin offsets are subtracted from it
   // the type parameter is an index into spriteIndex selecting the parts
   // in the spriteData array
   public void drawSprite(short x, short y, int spriteType, byte sheet, byte direction)
   {
           try 
           {
      // convert map coordinates to screen coordinates
      short spriteX = (short)(x - offsetX - originX);
      short spriteY = (short)(y - offsetY - originY);

      int start, end, spritePart;
      // The last sprite type runs to the end of spriteData; others end where the next type's parts
      // begin, so spriteIndex must be ascending.
      if (spriteType == spriteIndex.length - 1)
            end = spriteData.length;
      else
         end = spriteIndex[spriteType + 1];

      start = spriteIndex[spriteType];

      spritePart = start;
      while (spritePart < end)
      {
         if (direction == 0)
         {
            // each part holds 6 values: source x, source y,
            // target x offset, target y offset, width and height

            // clip area for drawing...
                targetGraphics.setClip(spriteX + spriteData[spritePart + 2],
                             spriteY + spriteData[spritePart + 3],
                             spriteData[spritePart + 4],
                             spriteData[spritePart + 5]);

            // now draw it...
            targetGraphics.drawImage(spriteSheets[sheet],
                          spriteX + spriteData[spritePart + 2] - spriteData[spritePart
                          + 0],
                          spriteY + spriteData[spritePart + 3] - spriteData[spritePart
                          + 1],
                          targetGraphics.LEFT | targetGraphics.TOP);
         }
         else
         {
            // flip a sprite part
            int targetX, targetY, partWidth, partHeight, startX, startY, mirrorX, shift;
            targetX = spriteX + spriteData[spritePart + 2];
            targetY = spriteY + spriteData[spritePart + 3];
            partWidth = spriteData[spritePart + 4];
            partHeight = spriteData[spritePart + 5];

            startX = spriteX + spriteData[spritePart + 2] - spriteData[spritePart +
                  0];
            startY = spriteY + spriteData[spritePart + 3] - spriteData[spritePart +
                  1];

            // left edge of the part mirrored around the origin
            mirrorX = spriteX + (originX + (originX - spriteData[spritePart + 2])) -
                  partWidth;
            // shift maps a mirrored screen column back to its source column in the frame image.
            shift = partWidth + (targetX - mirrorX);

            // flip horizontally, one pixel column at a time
            int middle = mirrorX + ((partWidth + 1) / 2);
            int offset = (partWidth / 2);
            // Each pass copies one 1-pixel column into the left half and one into the right half.
            // For an odd partWidth the left half takes the middle column too, which the right
            // half's first pass draws again from the same source column.
            for (int cx = mirrorX, sx = 0; cx < middle; cx++, sx++)
            {
                // clip area where to draw sprite part
                    targetGraphics.setClip(cx, targetY, 1, partHeight);
                    // draw sprite part here
                    targetGraphics.drawImage(spriteSheets[sheet], startX +
                          1 + (2 * sx) - shift, startY,
                          targetGraphics.LEFT | targetGraphics.TOP);

                    // clip area where to draw flipped sprite part
                    targetGraphics.setClip(mirrorX + offset + sx,
                                 targetY, 1, partHeight);

                    // draw sprite flipped part here
                    targetGraphics.drawImage(spriteSheets[sheet], startX +
                                  1 + (2 * (offset + sx)) - shift, startY,
                                  targetGraphics.LEFT | targetGraphics.TOP);
            }
         }
         // Parts are packed six shorts each, so spriteData slices must be multiples of 6 long.
         spritePart += 6;
         }
           } catch (Exception ex) {}
   }

}
