import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class JurassicApp extends MIDlet implements Runnable, CommandListener 
{
	private ScrollMap world;
	public static Command activeCommand;
		
	private GameCanvas canvas;
	public static Image arrowImage;
	private static int frameTicks;
	private static int originY;
	private static byte[][] flags;
	private static byte[] buffer;
	
	private Thread gameThread;
	private boolean active;	
	
	private static int[][] actors;
	private static final byte[] animDurations = new byte[]{12, 12, 4, 4};
	private static final byte[] dirX = new byte[]{0, 1, 0, -1};
	private static final byte[] dirY = new byte[]{-1, 0, 1, 0};
	private static byte[][] zones;
	public static int[] highScores;
	public static Image cedillaImage;
	public static Image fontAccent;
	public static short carriedCount = 0;
	public static Image fontShadow;
	public static Image fontImage;
	private static String[] cityCodes = new String[]{"AMO", "ABJ", "MAC", "BON", "KIT"};
	private static int[] difficultyValues = new int[]{245, 200, 100, 50, 10};
	public static int score;
	private static int shotCooldown;
	public static int bonus;
	private static int cursorIndex;
	
	public int hasHighScore() {
		int i = 0;
		while (i < JurassicApp.difficultyValues.length) {
			// Returns 1 as soon as the score beats any of the five stored scores, which is also
			// true when it only beats the lowest one.
			if (JurassicApp.difficultyValues[i] < JurassicApp.score) {
				return 1;
			}
			i++;
		}
		return 0;
	}
	
	/**
	 * These values must match the field initialisers, since they restore the same default table.
	 */
	public void resetHighScores() {
		JurassicApp.cityCodes[0] = "AMO";
		JurassicApp.cityCodes[1] = "ABJ";
		JurassicApp.cityCodes[2] = "MAC";
		JurassicApp.cityCodes[3] = "BON";
		JurassicApp.cityCodes[4] = "KIT";
		JurassicApp.difficultyValues[0] = 245;
		JurassicApp.difficultyValues[1] = 200;
		JurassicApp.difficultyValues[2] = 100;
		JurassicApp.difficultyValues[3] = 50;
		JurassicApp.difficultyValues[4] = 10;
	}

	private static final boolean loadHighScores() {
		
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			boolean result = false;
			try {
				RecordStore record = RecordStore.openRecordStore("RMSData", false);
				// Entries are read from record 1, the record saveHighScores writes; with an empty
				// store the defaults set in the fields stay in place.
				if (record.getNumRecords() > 0) {
					byte[] data = record.getRecord(1);
					if (data != null) {
						byteArrayInputStream = new ByteArrayInputStream(data);
						dataInputStream = new DataInputStream(byteArrayInputStream);
						record.closeRecordStore();
						// Reads five name and score pairs in the same order saveHighScores writes
						// them; a short or corrupt record throws partway and leaves the earlier
						// entries overwritten.
						for (byte i = 0; i < 5; i = (byte)(i + 1)) {
							JurassicApp.cityCodes[i] = dataInputStream.readUTF();
							JurassicApp.difficultyValues[i] = dataInputStream.readInt();
						}						
						result = true;
					}
					dataInputStream.close();
					dataInputStream = null;
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				}				
			} catch (Exception exception) {}
			return result;		
	}	
	
	public static void saveHighScores() {
		
			ByteArrayOutputStream byteArrayOutputStream= null;
			DataOutputStream dataOutputStream = null;
			try {
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				for (byte i = 0; i < 5; i = (byte)(i + 1)) {
					dataOutputStream.writeUTF(JurassicApp.cityCodes[i]);
					dataOutputStream.writeInt(JurassicApp.difficultyValues[i]);
				}
				dataOutputStream.flush();
				byte[] byteArray = byteArrayOutputStream.toByteArray();
				int byteArrayLength = byteArray.length;
				RecordStore recordStore = RecordStore.openRecordStore("RMSData", true);
				// The first save adds the record, which takes id 1 in a new store; later saves
				// overwrite record 1.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(byteArray, 0, byteArrayLength);
				}else {
					recordStore.setRecord(1, byteArray, 0, byteArrayLength);
				}
				recordStore.closeRecordStore();
				dataOutputStream.close();
				dataOutputStream = null;
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}catch (Exception exception) {}
	}

	public JurassicApp()
	{
		this.gameThread = new Thread(this);
		this.world = new ScrollMap((short)176, (short)176);
		try {
			JurassicApp.imgFont = Image.createImage("/javalg");
		}catch (Exception exception) {}
		this.canvas = new GameCanvas(this, this.world);
		// These fields are copied once from the canvas at construction; later changes on the
		// canvas are not reflected here.
		JurassicApp.frameTicks = this.canvas.tilesAcross;
		JurassicApp.originY = this.canvas.tilesDown;
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	private static final byte[] readRecord(String recordName) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (recordEnumeration.hasNextElement()) {
				byte[] data = recordEnumeration.nextRecord();
				recordStore.closeRecordStore();
				return data;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}		
		return null;
	}

	private static final int readRecordShort(String recordName) {
		byte[] data = JurassicApp.readRecord(recordName);
		if (data == null) {
			return 0;
		}
		// Reads the first two bytes as a big-endian unsigned value from 0 to 65535; a record
		// shorter than two bytes throws here.
		return (data[0] << 8 & 0xff00) | (data[1] & 0xff);
	}

	private static final void writeRecord(String recordName, byte[] data) {
		
			try {
				// The store is deleted and recreated so that it always holds exactly one record,
				// which readRecord takes as the first enumerated one.
				RecordStore.deleteRecordStore(recordName);
			}catch (Exception exception) {}
				
			try {
				RecordStore rs = RecordStore.openRecordStore(recordName, true);
				rs.addRecord(data, 0, data.length);
				rs.closeRecordStore();
			}catch (Exception exception) {}			
	}
	
	private static void writeRecordShort(String recordName, int value) {
		byte[] data = new byte[2];
		// Stores the low 16 bits big-endian, the layout readRecordShort expects; higher bits are
		// dropped.
		data[0] = (byte)(value >> 8);
		data[1] = (byte)value;
		JurassicApp.writeRecord(recordName, data);
	}

	public void startApp() throws MIDletStateChangeException {
		// A MIDlet can be started again after a pause, and a Thread can be started only once, so
		// the thread is started only on the first call.
		if (!this.active) {		
			this.gameThread.start();
		}		
		this.active = true;		
	}
	
	public void destroyApp(boolean cond) throws MIDletStateChangeException {
		
	}
	
	public void pauseApp() {
		
	}

	private byte[] concat(byte[] left, byte[] right) {
		byte[] result = new byte[left.length + right.length];
		for (int i = 0; i < left.length; i++) {
			result[i] = left[i];
		}
		for (int j = 0; j < right.length; j++) {
			result[j + left.length] = right[j];
		}
		return result;
	}

	private byte[] copyRange(byte[] source, int start, int end) {
		byte[] result = new byte[end - start];
		for (int i = 0; i < result.length; i++) {
			result[i] = source[start + i];
		}
		return result;
	}
	
	private boolean endsWith(byte[] source, byte[] target) {
		for (int i = 0; i < target.length; i++) {
			// The target must be no longer than the source, or the index here goes negative.
			if (source[source.length - target.length + i] != target[i]) {
				return false;
			}
		}
		return true;
	}

	private static final boolean isInZone(int x, int y) {
		// Converts pixel coordinates to 8-pixel cells; each zone is read as unsigned bytes giving
		// an inclusive start cell and an exclusive end cell.
		int cellX = x >> 3;
		int cellY = y >> 3;
		for (int i = 0; i < JurassicApp.zones.length; i++) {
			byte[] zone = JurassicApp.zones[i];
			if (cellX >= (zone[0] & 255) && cellY >= (zone[1] & 255) && cellX < (zone[2] & 255) && cellY < (zone[3] & 255)) {
				return true;
			}
		}
		return false;
	}
	
	private int computeWidth(byte[] text) {
		// Assumes 6-pixel glyphs and leaves out one character, so a 5-byte text measures 24
		// pixels; an empty array gives -6.
		return (text.length - 1) * 6;
	}

	private static int inventoryBits;

	private void selectWeapon(int id) {
		JurassicApp.bonus = id;
		// Caps the first counter at 999 before it is handed to the canvas countdown.
		if (JurassicApp.highScores[0] > 999) {
			JurassicApp.highScores[0] = 999;
		}
		switch (id) {
			case 3: {
				this.canvas.setCountdown(JurassicApp.highScores[0]);
				break;
			}
			case 4: {
				this.canvas.setCountdown(JurassicApp.highScores[1]);
				break;
			}
			default: {
				this.canvas.setCountdown(-1);
				break;
			}
		}
	}
	
	private void releaseKey(int key) {
		// Clears the key's bit first so that the search below cannot pick the key being released.
		JurassicApp.inventoryBits &= ~(1 << key);
		if (key == JurassicApp.bonus) {
			// Selecting -1 resets the countdown to -1 before a replacement is found; if no bit
			// remains set, the selection stays at -1.
			this.selectWeapon(-1);
			int i = 0;
			while (i < 9) {
				// Visits slots in the order 4, 3, 2, 1, 0, 8, 7, 6, 5, wrapping modulo 9, and
				// selects the first one whose bit is still set in inventoryBits.
				int candidate = (4 - i + 9) % 9;
				if ((JurassicApp.inventoryBits & 1 << candidate) != 0x0) {
					this.selectWeapon(candidate);
					break;
				}
				i++;
			}
		}
	}

	private static int aimDx;
	private static int aimDy;
	private static int bestDistSq;
	private static int fuel;

	private static final void findNearestTarget(int x, int y, int dir) {
		// origin offsets packed one signed byte per direction
		int aimOffsetX = -453239802;
		int aimOffsetY = -65602332;
		int relX = x - (byte)(aimOffsetX >> (dir << 3));
		// The y offset is taken the same way and then moved down 8 pixels before the target
		// position is made relative to it.
		int relY = y - ((byte)(aimOffsetY >> (dir << 3)) + 8);
		// Projects the offset onto the facing direction (forward) and its perpendicular (lateral),
		// using the unit vectors in dirX and dirY.
		int forward = relX * JurassicApp.dirX[dir] + relY * JurassicApp.dirY[dir];
		int lateral = relX * JurassicApp.dirY[dir] - relY * JurassicApp.dirX[dir];
		if (lateral < 0) {
			lateral = -lateral;
		}
		// Accepts only targets ahead of the shooter and inside a cone where lateral is under two
		// thirds of forward; a target at forward 30 passes only if lateral is below 20.
		if (forward > 0 && lateral * 15 < forward * 10) {
			int distSq = relX * relX + relY * relY;
			// Squared distances of 16 or less, within 4 pixels, are skipped; bestDistSq must be
			// reset to a large value before a scan, or nothing ever replaces it.
			if (distSq > 16 && distSq < JurassicApp.bestDistSq) {
				JurassicApp.bestDistSq = distSq;
				JurassicApp.aimDx = relX;
				JurassicApp.aimDy = relY;
			}
		}
	}

	private void applyDamage(int amount, int newFuel) {
		// Damage applies only while cursorIndex is positive; on reaching zero it is clamped to 0,
		// fuel is set and commands are cleared.
		if (JurassicApp.cursorIndex > 0) {
			JurassicApp.shotCooldown = 4;
			JurassicApp.cursorIndex -= amount;
			if (JurassicApp.cursorIndex <= 0) {
				JurassicApp.cursorIndex = 0;
				JurassicApp.fuel = newFuel;
				this.canvas.clearCommands();
				playSound(1);
			}else if (JurassicApp.fadeLevel != 0) {
				playSound(4);
			}
		}
	}
	
	public static Image imgFont = null;
	
	public final void drawBytes(byte[] text, final int x, int y, Graphics g, int align, int layer) {
		drawString(new String(text), x, y, g, align, layer);
	}

	public static byte fadeLevel = 0;

	public final void drawString(String text, int x, int y, Graphics g, int align, int layer) {

		if (fontImage == null || fontShadow == null || fontAccent == null || cedillaImage == null) return;
		
		int textLength = text.length();
		int textX = x;
		int textY = y;
		int textShiftX = 0;
		
		// The alignment values match the Graphics anchor sums: 24 is TOP|RIGHT against a 170-pixel
		// edge, 20 is TOP|LEFT at x 6, and 17 is TOP|HCENTER.
		if (align == 24) {
			textX = 170 - (textLength * 6);
		} else if (align == 20) {
			textX = 6;
		} else if (align == 17) {
			if (textLength % 2 == 0) {
				textX = x - ((textLength / 2) * 6);
			} else {
				// With an odd length, half a glyph (3 pixels) more is moved left so the middle
				// character sits centred on x.
				textX = (x - ((textLength / 2) * 6)) - 3;
			}
		}
		
		final char[] fontBuffer = text.toCharArray();
		int charWidth = 6;
		int charHeight = 11;
		int accentShift = 0;
		for (int t = 0; t < textLength; t++) {
			charWidth = 6;
			charHeight = 11;
			final char currentChar = fontBuffer[t];
			int charCode = Character.toUpperCase(fontBuffer[t]);
			// Spaces and control characters draw nothing but still take up their 6-pixel slot.
			if (charCode <= 32) continue;
			if (charCode == 64) {
				charCode = 35;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			}

			// accented letters are drawn from spare glyph cells of the font strip
			if (charCode == 241 || charCode == 209) {
				charCode = 34;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 252 || charCode == 220) {
				charCode = 38;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 228 || charCode == 196) {
				charCode = 60;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 191 || charCode == 191) {
				charCode = 59;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 161 || charCode == 161) {
				charCode = 64;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 224 || charCode == 192) {
				charCode = 37;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 225 || charCode == 193) {
				charCode = 91;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 232 || charCode == 200) {
				charCode = 42;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 233 || charCode == 201) {
				charCode = 94;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 242 || charCode == 210) {
				charCode = 43;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 246 || charCode == 214) {
				charCode = 62;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 223 || charCode == 223) {
				charCode = 36;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 234 || charCode == 202) {
				charCode = 95;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 238 || charCode == 206) {
				charCode = 96;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 244 || charCode == 212) {
				charCode = 93;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 250 || charCode == 218) {
				charCode = 92;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 237 || charCode == 205) {
				charCode = 61;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else if (charCode == 243 || charCode == 211) {
				charCode = 32;
				g.setClip(textX + t * charWidth, textY, charWidth, charHeight);
			} else {
				g.setClip(textX + t * charWidth + textShiftX, textY, charWidth, charHeight);
			}
			if (charCode == 231 || charCode == 199) {				
				if (layer == 0) {
					g.drawImage(cedillaImage, textX + t * charWidth + textShiftX, textY, 20);
				}else {
					g.drawImage(fontAccent, textX + t * charWidth, textY, 20);
				}				
			} else {				
				if (layer == 0) {
					// The font strip holds 13 glyphs per row starting at code 32, and the image is
					// shifted so the clip window shows the wanted cell; for code 65 that is column
					// 7 and row 2, an offset of 42 and 22 pixels.
					g.drawImage(fontShadow, textX + (t * charWidth) - ((charCode - 32) % 13 * charWidth) + textShiftX, y - ((charCode - 32) / 13) * charHeight, 20);					
				}else {
					g.drawImage(fontImage, textX + (t * charWidth) - ((charCode - 32) % 13 * charWidth), y - ((charCode - 32) / 13) * charHeight, 20);					
				}				
			}
		}
	}

}
