import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that keeps small settings in RMS stores named "d", "a" and "b", and plays the intro
 * cutscenes on the shared GameCanvas.
 */
public class JurassicApp extends MIDlet implements Runnable, CommandListener{  
    private GameCanvas canvas;
    
    /**
     * Index for the cutscene text: 0 English, 1 German, 2 Italian, 3 Dutch, 4 French, 5 Spanish.
     * Any other value leaves canvas.lines as it was.
     */
    public static int language = 0;
    
    public static byte[][][] mapData;
    private static final byte[] animDurations = new byte[]{12, 12, 4, 4};

	private static byte[][] levelData;
    private static byte[][] byteTable;

    private static int camX;
    private static int camY;
    
    public int introPhase;

    private static final byte[] dirY = {-1, 0, 1, 0};

	private ScrollMap world;

	private static int lastSoundFlag;
    
    public static short carriedCount = 0;

    public static Image arrowImage;
	public static Image imageLeft;
        
    private static Random random;

    public void saveProgress() {
        RecordStore recordStore = null;
        ByteArrayOutputStream bos = null;
        
        try {
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeByte keeps only the low 8 bits of camX. readByte in loadProgress sign-extends
            // them, so only -128..127 comes back unchanged; 200, for example, returns as -56.
            dos.writeByte(camX);
            dos.flush();

            byte[] byteArray = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("d", true);
            
            // The first save adds the record and later saves overwrite it, so each store holds a
            // single record. In a new store addRecord hands out id 1, which is the id setRecord
            // and getRecord rely on.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
            // Any failure above lands in the empty catch and leaves the previous record as it was.
            // In that case the store is not closed here.
            recordStore.closeRecordStore();
			recordStore = null;

            bos = null;
        } catch (Exception error) {
        }
    }
    
    public void saveSoundFlag() {
        RecordStore recordStore = null;
        ByteArrayOutputStream bos = null;
        
        // camY is 0 when endsWith matches and 1 otherwise, and that value is what gets stored in
        // "a".
        camY = endsWith(levelData[1], mapData[13][5]) ? 0 : 1;

        try {
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(camY);
            dos.flush();

            byte[] byteArray = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("a", true);
            
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
            recordStore.closeRecordStore();
			recordStore = null;

            bos = null;
        } catch (Exception error) {
        }
    }
         
    public void loadProgress() {
        RecordStore recordStore = null;
        ByteArrayInputStream bis = null;

        try {
            // Opening with create=true means a first run gets an empty store, so camX keeps its
            // current value.
            recordStore = RecordStore.openRecordStore("d", true);
            
            if (recordStore.getNumRecords() > 0) {
                byte[] byteArray = recordStore.getRecord(1);
                if (byteArray != null) {
					bis = new ByteArrayInputStream(byteArray);
					DataInputStream dis = new DataInputStream(bis);

                    camX = dis.readByte();
                    
                    dis = null;
					bis = null;
                }
            }
            recordStore.closeRecordStore();
			recordStore = null;
        } catch (Exception error) {
        }
    }
    
    public void updateSoundFlag() {
        boolean flag = endsWith(levelData[2], mapData[13][5]);
        int soundFlag = flag ? 0 : 1;
    
        // The record is written only when the flag changes, which keeps RMS writes out of repeated
        // calls. lastSoundFlag starts at 0, so a first result of 0 writes nothing.
        if (lastSoundFlag != soundFlag) {
            lastSoundFlag = soundFlag;

            writeRecordShort("b", soundFlag);
        }
    }
    
    // plays the cutscene selected by introPhase until it ends or is skipped
    private void playIntro() {
        try {
            canvas.transition = 0;

            switch (introPhase) {
                case 0:
					canvas.layerImages = new Image[2];
					canvas.layerX = new int[2];
					canvas.layerY = new int[2];
					canvas.layerImages[0] = Image.createImage("/cut0.png");
					canvas.layerImages[1] = Image.createImage("/cut1.png");
                    break;
                
                case 1:
					canvas.layerImages = new Image[3];
					canvas.layerX = new int[3];
					canvas.layerY = new int[3];
					canvas.layerImages[0] = Image.createImage("/cut0.png");
					canvas.layerImages[2] = Image.createImage("/car.png");
					// Both scroll layers share one image so the strip can repeat without loading
					// it twice.
					canvas.layerImages[1] = canvas.layerImages[0];
					canvas.lines = null;
                    break;

                case 2:
					canvas.layerImages = new Image[2];
					canvas.layerX = new int[2];
					canvas.layerY = new int[2];
					canvas.layerImages[0] = Image.createImage("/fall.png");
					canvas.layerImages[1] = Image.createImage("/hel.png");
					canvas.lines = null;
                    break;
            }
            
            int phaseTime = 0;
            boolean done = false;
            
            // Clearing these keys and the last command stops the press that started the intro from
            // skipping it at once. The phaseTime > 8 check adds about 9 frames (360 ms) of grace
            // before a skip is accepted.
            canvas.keyStates[8] = false;
            canvas.keyStates[5] = false;
            canvas.keyStates[13] = false;
            canvas.keyStates[14] = false;
            canvas.lastCommand = null;
            
            canvas.setCommandSet(10);
            
            while (!done) {     // while notDone
                long checkpoint = System.currentTimeMillis();

                if (phaseTime > 8 && (
                    canvas.keyStates[8] ||
                    canvas.keyStates[14] ||
                    canvas.lastCommand == canvas.cmdSkip
                )) {
                    done = true;
                }
                
                // animate some
                switch (introPhase) {
                     case 0:
                         if (phaseTime < 160 || phaseTime == 192) {
                             if (language == 0) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant and the rest",
                                     "are on a tour of ",
                                     "Jurassic Park."};
                             }

                             if (language == 1) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant und die",
                                     "anderen sind auf einer Tour",
                                     "durch den Jurassic Park."};
                             }

                             if (language == 2) {
                                 canvas.lines = new String[] {
                                     "Dott. Alan Grant e il resto",
                                     "del gruppo partecipano ad",
                                     "un tour al Jurassic Park"};
                             }

                             if (language == 3) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant en de anderen",
                                     " maken een tocht door",
                                     "Jurassic Park."};
                             }

                             if (language == 4) {
                                 canvas.lines = new String[] {
                                     "Le Dr Alan Grant et les",
                                     "autres font un tour",
                                     "de Jurassique Park."};
                             }

							// spanish
                             if (language == 5) {
							 canvas.lines = new String[] {
								 "El doctor Alan Grant y",
								 "el resto del grupo",
								 "están dando una vuelta por",
							     "Parque Jurásico." };
							}

                             if (phaseTime < 160) {
                                 // Slides layer 1 left by one pixel per frame, from x=140 at frame
                                 // 0 to x=-19 at frame 159.
                                 canvas.layerX[1] = 140 - phaseTime;
                                 canvas.layerY[1] = -24;
                             }
                         } else if (phaseTime > 192 && phaseTime < 272) {
                             // The value is 1 for the last 4 frames of every 32, so both layers
                             // jolt down one pixel briefly while the second text shows.
                             int text2OfsY = (phaseTime & 31) >= 28 ? 1 : 0;
                         
                             if (language == 0) {
                                 canvas.lines = new String[] {
                                     "When the power fails..."};
                             }

                             if (language == 1) {
                                 canvas.lines = new String[] {
                                     "Der Strom fällt aus..."};
                             }

                             if (language == 2) {
                                 canvas.lines = new String[] {
                                     "Quando l'energia",
                                     "elettrica manca..."};
                             }

                             if (language == 3) {
                                 canvas.lines = new String[] {
                                     "Toen de stroom uitviel..."};
                             }

                             if (language == 4) {
                                 canvas.lines = new String[] {
                                     "lorsqu'il y a une",
                                     "coupure de courant"};
                             }

                             if (language == 5) {
                                 canvas.lines = new String[] {
                                     "Cuando la energía",
                                     "eléctrica falla..."};
                             }

                             canvas.layerY[0] = text2OfsY;
                             canvas.layerY[1] = text2OfsY - 24;
                         } else if (phaseTime == 272 || phaseTime >= 336) {
                             if (language == 0) {
                                 canvas.lines = new String[] {
									"Group seperates with ",
									"Grant and kids together."};
                             }

                             if (language == 1) {
                                 canvas.lines = new String[] {
									"Die Gruppe trennt sich,",
									"Grant und die Kinder",
									"bleiben zusammen."};
                             }

                             if (language == 2) {
								 canvas.lines = new String[] {
									"I gruppi si separano con",
									"Grant e i bambini insieme."};
                             }

                             if (language == 3) {
                                 canvas.lines = new String[] {
									"De groep splitst zich:",
									"Grant blijft bij",
									"de kinderen."};
                             }

                             if (language == 4) {
								 canvas.lines = new String[] {
									"Les groupes se séparent,",
									"Grant et les enfant",
									"restent ensemble"};
                             }

                             if (language == 5) {
                                 canvas.lines = new String[] {
									"El grupo se separa con",
									"Grant y los niños",
									"se mantienen juntos"};
                             }

                             if (phaseTime == 272) {
                                 canvas.layerStyle = 1;
                             } else if (phaseTime >= 336) {
                                 done = true;
                             }
                         }
                         break;
                     case 1:
                         if (phaseTime > 8 && (
							canvas.keyStates[8] ||
                             canvas.keyStates[13])) {
                             done = true;
                         }
                         
                         // Scrolls 6 px per frame and wraps at 176. Java's % keeps the sign, so
                         // layerX[0] stays in -170..0, and the second copy at +176 covers the gap
                         // on the right.
                         canvas.layerX[0] = (-phaseTime * 6) % 176;
                         canvas.layerX[1] = canvas.layerX[0] + 176;

                         if ((random.nextInt() & 7) == 0) {
                             // On about one frame in eight, layerY[2] toggles between 0 and 1 to
                             // jitter the car.
                             canvas.layerY[2] = 1^canvas.layerY[2];
                         }
                         
                         // At frame 96 this only leaves the switch. The scene ends at frame 128 or
                         // on a skip.
                         if (phaseTime == 96) {
                             break;
                         }
                         
                         if (phaseTime != 128) {
                             break;
                         }
                         
                         done = true;
                         break;
                    case 2:
                         if (phaseTime > 8 && (
							canvas.keyStates[8] ||
							canvas.keyStates[14])) {
                             done = true;
                         }
                         
						 canvas.layerX[1] = - 64;
						 // The image at layer 1 rises one pixel every 4 frames, starting at y=32.
						 canvas.layerY[1] = 32 - (phaseTime >> 2);

                         if (phaseTime < 216) {
							 // Layer 0 rises one pixel every 2 frames, from y=158 down to y=51 at
							 // frame 215.
							 canvas.layerY[0] = 158 - (phaseTime >> 1);
                         } else {
                             done = true;
                         }
                         break;
                }

                canvas.repaint();
                canvas.serviceRepaints();		   
                
                // Busy-waits until 40 ms have passed since the frame began, about 25 frames per
                // second. phaseTime therefore counts frames: case 0 ends at 336 (about 13.4 s),
                // case 1 at 128 (about 5.1 s), case 2 at 216 (about 8.6 s).
                while (true) {
                    long dt = System.currentTimeMillis();

                    // 40 ms per frame
                    if (dt - checkpoint >= 40L) {
                        break;
                    }

                    Thread.yield();
                }

                phaseTime++;
            } // frame loop
            
            // The cutscene images are dropped before the transition starts, so their memory can be
            // reclaimed before the menu loads its own.
            for (int i = 0; i < canvas.layerImages.length; ++i) {
                canvas.layerImages[i] = null;
            }
            
            canvas.transition = 8;
            
            canvas.layerImages = null;
            canvas.lines = null;

            canvas.clearCommands();

            // -1 marks that no cutscene is pending.
            introPhase = -1;
            canvas.layerStyle = 0;
            
            if (introPhase == 2) {
                canvas.layerY[0] = 0;
            }
        } catch (Exception error) {
        }
        
        // this doesn't propagate key presses to the menu
        canvas.keyStates[8] = false;
        canvas.keyStates[5] = false;
        canvas.keyStates[13] = false;
        canvas.keyStates[14] = false;
        canvas.lastCommand = null;
    }

	/**
	 * Classifies the ratio of two values.
	 * @param hpA first value
	 * @param hpB second value
	 * @return 0 if hpA/hpB is below 0.4142, 2 if hpB/hpA is below 0.4142, otherwise 1
	 */
	private int compareRatio(int hpA, int hpB) {
		// Both sides are cross-multiplied so no division is done; with hpA=4 and hpB=10, 40000 <
		// 41420 gives 0. Products overflow int once an argument passes about 214748, or 518000 on
		// the 4142 side.
		if (hpA * 10000 < 4142 * hpB) {
			return 0;
		} else if (hpB * 10000 < 4142 * hpA) {
			return 2;
		}
		
		return 1;
	}

}
