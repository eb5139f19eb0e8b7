import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {

    public static byte menuResult = 0;
 
    private static byte[][] flags;
    
    private static int camY;

    public static Image arrowImage;
    public static Image fontAccent;

    private GameCanvas canvas;

    public static int currentLevel;

    private static int healthValue;
    private static int ammoCount;
    private static byte[] defeatedFlags;

    private static int pickupCount;
    private static int inventoryBits;

    private static int cursorIndex;

    public static int[] highScores;
    public static int score;

    public static int bonus;

    public static Player[] players;
    public InputStream[] playerStreams;
    
    public void saveState() {
    	// Record layout is 22 fixed bytes, then one byte per flags row; with 10 rows the record is
    	// 32 bytes.
    	byte[] data = new byte[22 + flags.length];
        data[0] =  (byte) currentLevel;
        // Values stored as two bytes keep only their low 16 bits, high byte first; a health of 300
        // is written as 1 and 44.
        data[1] =  (byte) (healthValue >> 8);
        data[2] =  (byte) healthValue;
        data[3] =  (byte) (ammoCount >> 8);
        data[4] =  (byte) ammoCount;
        // Single-byte fields keep only the low 8 bits, so a value of 256 is saved as 0.
        data[5] =  (byte) pickupCount;
        data[6] =  (byte) (inventoryBits >> 8);
        data[7] =  (byte) inventoryBits;
        data[8] =  (byte) cursorIndex;
        data[9] =  (byte) (highScores[0] >> 8);
        data[10] = (byte) highScores[0];
        data[11] = (byte) (highScores[1] >> 8);
        data[12] = (byte) highScores[1];
        data[13] = (byte) (score >> 8);
        data[14] = (byte) score;
        data[15] = (byte) bonus;
        int i;
        // Copies exactly six entries, so defeatedFlags must hold at least six bytes or this
        // throws.
        for(i = 0; i < 6; i++) {
        	data[16 + i] = defeatedFlags[i];
        }
        for(i = 0; i < flags.length; i++)
            data[22 + i] = flags[i][0];
        // Saved under the record name "r"; a loader must read bytes in this same order.
        writeRecord("r", data);
    }

    private void loadSounds() {

    	players = new Player[7];
    	playerStreams = new InputStream[7];
            
            // One try covers all seven loads, so a failure leaves that player and every later one
            // null, and later calls on them fail silently.
            try {
                //Loading sound 1 from resource
                playerStreams[0] = this.getClass().getResourceAsStream("/thm1");
                players[0] = Manager.createPlayer(playerStreams[0], "audio/midi");
                players[0].realize();
                

                //Loading sound 2 from resource
                playerStreams[1] = this.getClass().getResourceAsStream("/die");
                players[1] = Manager.createPlayer(playerStreams[1], "audio/midi");
                players[1].realize();
                
                //Loading sound 3 from resource
                playerStreams[2] = this.getClass().getResourceAsStream("/level");
                players[2] = Manager.createPlayer(playerStreams[2], "audio/midi");
                players[2].realize();
                
                //Loading sound 4 from resource
                playerStreams[3] = this.getClass().getResourceAsStream("/DINO_HURT");
                players[3] = Manager.createPlayer(playerStreams[3], "audio/midi");
                players[3].realize();
                
                //Loading sound 5 from resource
                playerStreams[4] = this.getClass().getResourceAsStream("/PLAYER_HURT");
                players[4] = Manager.createPlayer(playerStreams[4], "audio/midi");
                players[4].realize();
                
                //Loading sound 6 from resource
                playerStreams[5] = this.getClass().getResourceAsStream("/PLAYER_FIRE");
                players[5] = Manager.createPlayer(playerStreams[5], "audio/midi");
                players[5].realize();
                
                //Loading sound 7 from resource
                playerStreams[6] = this.getClass().getResourceAsStream("/MISSION_EVENT");
                players[6] = Manager.createPlayer(playerStreams[6], "audio/midi");
                players[6].realize();
            
            } catch (Exception e) {
            }
            
        }

    public static void playSound(int index) {
            
            try {
                // Sound plays only while camY is 0; any other value mutes it.
                if (camY == 0)
                {
                	// Only one sound plays at a time; starting one stops and frees all seven
                	// first.
                	stopSounds(); //stop all others sound already playing
                    players[index].start(); //start the sound
                }
            } catch (Exception e) {
            }
            
        }

    public static void stopSounds() {
    	
    	try {
    		if (camY==0)
    		{
    			for (int i=0; i<7; i++)
    			{
    				// Stop comes before deallocate; a null player throws here and ends the loop,
    				// leaving later players running.
    				players[i].stop(); //stop the sound
                    players[i].deallocate(); //deallocate the sound
    			}
    		}    			
    	} catch (Exception e) {
        }    			
    			
    }
}
