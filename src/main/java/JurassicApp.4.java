import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener
{
	public static final int
	MENU        = 0,
	GAME        = 1,
	OPTIONS     = 2,
	PAUSE       = 3,
	HIGHSCORES  = 4,
	CREDITS     = 5,
	RESETSCORES = 6,
	EXITCONFIRM = 7,
	SAVEGAME    = 8,
	INTRO       = 9,
	PAUSEHELP   = 10,
	SELECTLANG  = 11,
	SUSPENDMENU = -3,
	REINTRO     = -2,
	QUITGAME    = -1;
	public static final int
	LANG_ENGLISH = 0, LANG_GERMAN = 1, LANG_ITALIAN = 2,
	LANG_DUTCH   = 3, LANG_FRENCH = 4, LANG_SPANISH = 5;
	public static int state = SUSPENDMENU;
	public static int language = LANG_ENGLISH;
	public static byte menuResult = 0;
	public static Command activeCommand;	
	private static int w, originY;
	private static byte[][] flags, levelObjectIds;
	private static byte[] buffer;
	public static Image arrowImage, fontShadow, imageLeft, image, barImage;
	public static Image cedillaImage;
	public static short carriedCount = 0;
	private static int[][] objectData;
	private static byte[] tileFlags;
	private static final byte[] spriteSizes = { 12, 12, 4, 4 };
	private static int[][] spriteData;
	private ScrollMap world;
	private GameCanvas canvas;
	private static int mapWidth, mapHeight;
	private static String[] cityConsts = { "ACE", "REX", "DOT", "ZED", "JAY" };
	private static int[] difficultyTime = { 245, 200, 100, 50, 10 };
	public static byte[][][] mapData;
	private static final byte[] dirDeltas = { -1, 0, 1, 0 };
	private static int optionsFX, optionsENV, optionsNKLV, bestTime;
	private boolean finished1;
	private static Random random;
	private static byte[][] levelData;
	public static int currentLevel;
	private static int counter;
	public static byte fadeLevel = 0;
	public int entryOld = 0;
	
	public boolean runFrame( boolean fromMainMenu )
	{
		int mPhase = 0, entry, y;
		boolean done;
		try
		{
			world.targetGraphics = canvas.graphics;
			
			if ( imageLeft == null ) {
			  imageLeft = Image.createImage( "/Jlogo" );
			  image = Image.createImage( "/jp" );
			}
			
			entry = ( fromMainMenu ? 0 : 2 );
			done = false;
			
			int offX = ( ( mapWidth - w ) << 2 ), offY = ( ( mapHeight - originY ) << 2 );
			int dXB = ( random.nextInt() & 2 ) - 1,
			dYB = ( random.nextInt() & 2 ) - 1;
			
			canvas.repaint();
			canvas.serviceRepaints();
			
			if ( !( state == REINTRO || state == QUITGAME || state == SELECTLANG ) ) {
				if ( state != MENU && state != INTRO && ( flags[ 37 ][ 0 ] != 1 || entryOld != 0 || state != HIGHSCORES ) ) {
					stopSounds();
				} else {
					playSound( 0 );
				}
			}
			
			if ( state != REINTRO && currentLevel != -1 && canvas.mode != 100 ) {
				canvas.setCommandSet( 1 );
			}
			
			if ( state == INTRO ) {
				canvas.setCommandSet( 4 );
			}
			
			if ( !( state == REINTRO || ( state == QUITGAME || state == SELECTLANG ) ) && ( flags[ 37 ][ 0 ] == 1 ) && ( entryOld == 0 ) && ( state == HIGHSCORES ) ) {
				canvas.setCommandSet( 7 );
			}
			
			while ( !done || canvas.transition < 8 ) {
				
				long totalMSPS = System.currentTimeMillis();
				
				int counterLeft = world.counter;
				
				if ( !done ) {
					
					if ( canvas.keyStates[ 1 ] ) {
						if ( entry > 0 ) {
							if ( !(state == PAUSE && entry <= 2) ) {
								entry--;
							}
						}
					}
					
					if ( canvas.keyStates[ 6 ] ) {
						if ( entry < levelData.length - 1 ) {
							entry++;
						}
					}
					
					
					// Confirm fires from OK, Next, Select or the fire key only on the main screens
					// up to CREDITS; Yes always confirms, and the dialog screens, the pause help,
					// pause with key 19 and the language picker each accept their own subset.
					if ( !( state == REINTRO || state == QUITGAME || state == SELECTLANG ) && state <= CREDITS && 
							(
									canvas.lastCommand == canvas.cmdOk || canvas.lastCommand == canvas.cmdNext || 
									canvas.lastCommand == canvas.cmdSelect || canvas.keyStates[ 8 ]
									) 
									|| canvas.lastCommand == canvas.cmdYes || 
									(state == PAUSEHELP &&
									( canvas.lastCommand == canvas.cmdNext )) ||
									( (
									  state == RESETSCORES || state == EXITCONFIRM || 
									  state == SAVEGAME || state == INTRO ) && 
									  canvas.keyStates[ 8 ] 
									      ) || canvas.keyStates[ 19 ] && state == PAUSE || 
									      state == SELECTLANG && 
									      ( 
									    	  canvas.keyStates[ 8 ] || 
									    	  canvas.lastCommand == canvas.cmdSelect )
									    
									    )
					{
						// Any confirmed action requests a fade on the next screen.
						fadeLevel = 1;
						switch ( state ) {
						case MENU:
							switch ( entry ) {
							case 0:
								// With no record stored under "r", the first menu item shows the
								// last entry of mapData as a story page instead of starting play.
								if ( readRecord ( "r" ) == null ) {
									// no saved game: show the story text before starting
									if ( mPhase == 0 )
									{
										canvas.clearCommands();
										mPhase = 1;
										canvas.setCommandSet( 7 );
										// The last entry of mapData is used as the story text here
										// and in SAVEGAME.
										levelData = mapData[ mapData.length - 1 ];
										// Cleared so the same fire press does not also dismiss the
										// story page on this frame.
										canvas.keyStates[ 8 ] = false;
									}
									
								} else {
									levelData = mapData[ 1 ];
									state = GAME;
									entry = 0;
									
									canvas.setCommandSet( 6 );
									canvas.keyStates[ 8 ] = false;
								}
								break;
							case 1:
								// Each option row is the label from mapData[13] joined to its
								// value text; optionsFX picks one of three values (index 1 to 3),
								// while ENV and NKLV index down from 5, so a value of 0 shows item
								// 5 and 1 shows item 4.
								levelData = new byte[][ ] { 
										concat( mapData[ 13 ][ 0 ], mapData[ 13 ][ 1 + optionsFX ] ),
										concat( mapData[ 13 ][ 6 ],
												mapData[ 13 ][ 5 - optionsENV ] ),
												concat( mapData[ 13 ][ 7 ],
														mapData[ 13 ][ 5 - optionsNKLV ] ),
														mapData[ 7 ][ 0 ]
												};
								state = OPTIONS;
								entry = 0;
								
								canvas.setCommandSet( 6 );
								break;
							case 2:
								levelData = mapData[ 2 ];
								state = CREDITS;
								canvas.setCommandSet( 7 );
								break;
							case 3:								
								bestTime = difficultyTime[ 0 ];
	 							// Rows 1, 2 and 8 stay empty byte arrays, giving a blank gap
	 							// between the title and the five score rows and after them.
	 							levelData = new byte[ 9 ][ 0 ];
								levelData[ 0 ] = mapData[ 0 ][ 3 ];
								for ( int jOL1 = 3; jOL1 < 8; jOL1++ ) {
									// Each score row is the name padded to 4 characters, five
									// spaces, then the time with "00" appended cut to 6
									// characters; "ACE" with 245 gives "ACE      24500 ".
									levelData[ jOL1 ] = ( ( cityConsts[ jOL1 - 3 ] + "     " ).substring( 0, 4 ) + "     " + ( ( "" + difficultyTime[ jOL1 - 3 ] + "00     " ).substring( 0, 6 ) ) ).getBytes();
								}
								state = HIGHSCORES;
								canvas.setCommandSet( 7 );
								break;
							case 4:
								levelData = mapData[ 3 ];
								state = CREDITS;
								canvas.setCommandSet( 2 );
								break;
							case 5:
								
								levelData = new byte[ 3 ][ 0 ];
								levelData[ 0 ] = mapData[ 8 ][ 0 ];
								state = EXITCONFIRM;
								canvas.setCommandSet( 4 );
								break;
							default:
								break;
							}
							
							// In the story phase a fire press or OK becomes cmdOk, which the draw
							// code reads later in this frame to finish the loop; otherwise the
							// command is consumed here.
							if ( mPhase < 1 || !( canvas.keyStates[ 8 ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = null;
							} else if ( ( mPhase >= 1 ) && ( canvas.keyStates[ 8 ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = canvas.cmdOk;
							}
							stopSounds();
							break;
						case GAME:
							// On the game screen item 1 ends the loop with finished1 set; item 0
							// asks before overwriting the saved game.
							if ( entry == 1 ) {
								finished1 = true;
								done = true;
								canvas.clearCommands();
							} else {
								levelData = new byte[ 3 ][ 0 ];
								if ( language == LANG_GERMAN ) {
									levelData[ 0 ] = "Gespeichertes".getBytes();
									levelData[ 1 ] = "Spiel \u00fcberschreiben?".getBytes();
								} else {
									levelData[ 0 ] = mapData[ 9 ][ 0 ];
								}
								state = SAVEGAME;
								canvas.setCommandSet( 4 );
							}
							canvas.lastCommand = null;
							break;
						case OPTIONS:
							
							if ( entry == 0 ) {
								{
									// The effect setting cycles 0, 1, 2, 0.
									optionsFX = ( optionsFX + 1 ) % 3;
									
									levelData[ 0 ] = concat( 
											mapData[ 13 ][ 0 ], 
											mapData[ 13 ][ 1 + optionsFX ] );
									canvas.lastCommand = null;
									
									applyFxOption();
								}
							} else
							{
								
								
								// Items 1 and 2 toggle a yes/no value in place; any higher item
								// opens the reset-scores dialog.
								if ( entry < 3 ) {
									if ( entry == 1 ) {
										
										
										if ( language == LANG_ENGLISH || language == LANG_GERMAN || language == LANG_ITALIAN ) {
											
											// The label's length in bytes differs per language, so
											// the prefix kept before the value varies: 6 here, 3
											// for French, 7 for Dutch and Spanish. The value swaps
											// between items 4 and 5 of mapData[13].
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 6 ), 
														( endsWith( 
																levelData[ entry ],
																mapData[ 13 ][ 4 ]
																) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);
										} else if ( language == LANG_FRENCH ) {
											
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 3 ), 
														( endsWith( 
																levelData[ entry ],
																mapData[ 13 ][ 4 ]
																) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);
											
										} else if ( language == LANG_DUTCH || language == LANG_SPANISH ) {
											
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 7 ), 
														( endsWith( 
																levelData[ entry ],
																mapData[ 13 ][ 4 ]
																) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);
												
										}
										
										toggleEnvOption();
										
										
									} else if ( entry == 2 ) {
										if ( language == LANG_ENGLISH ) {
											// Same toggle for the third option, with prefixes of
											// 6, 9 or 13 bytes depending on the language.
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 6 ), 
																( endsWith( 
																		levelData[ entry ],
																		mapData[ 13 ][ 4 ]
																		) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);															
										} else if ( language == LANG_GERMAN || language == LANG_SPANISH || language == LANG_FRENCH ) {
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 9 ), 
																( endsWith( 
																		levelData[ entry ],
																		mapData[ 13 ][ 4 ]
																		) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);															
										} else if ( language == LANG_ITALIAN || language == LANG_DUTCH )  {
											levelData[ entry ] = 
												concat(
														copyRange( 
																levelData[ entry ], 0, 13 ), 
																( endsWith( 
																		levelData[ entry ],
																		mapData[ 13 ][ 4 ]
																		) ? mapData[ 13 ][ 5 ] : mapData[ 13 ][ 4 ] ) 
													);															
										}
									
										toggleNklvOption();
										
									}
								} else
								{
									state = RESETSCORES;
									levelData = new byte[ ][ ] { mapData[ 7 ][ 0 ], new byte[ 0 ] };
									canvas.setCommandSet( 4 );
								}
								
								canvas.lastCommand = null;
								
							}
							
							break;
						case PAUSE:
							if ( canvas.keyStates[ 19 ] ) {
								// Key 19 on the pause screen always acts as item 2, which resumes
								// play.
								entry = 2;
							}
							switch ( entry ) {
							case 2:
								canvas.setCommandSet( 0 );
								canvas.lastCommand = null;
								// Returning false from the pause menu resumes the game rather than
								// quitting.
								return false;
							case 3:
								levelData = new byte[ ][ ] {
										concat( mapData[ 13 ][ 0 ], mapData[ 13 ][ 1 + optionsFX ] ),
										concat( mapData[ 13 ][ 6 ], mapData[ 13 ][ 5 - optionsENV ] ),
										concat( mapData[ 13 ][ 7 ], mapData[ 13 ][ 5 - optionsNKLV ] )
								};
								state = OPTIONS;
								canvas.setCommandSet( 9 );
								entry = 0;
								canvas.lastCommand = null;
								break;
							case 4:
								levelData = mapData[ 2 ];
								state = PAUSEHELP;
								canvas.lastCommand = null;
								canvas.setCommandSet( 8 );
								canvas.keyStates[ 8 ] = false;
								break;
							case 5:
								canvas.hasSoftKeys = false;
								canvas.clearCommands();
								canvas.lastCommand = null;
								canvas.mode = 100;
								state = QUITGAME;
								// Mode 100 and QUITGAME mark that the game is being left; the
								// caller receives true.
								return true;
							default:
								break;
							}
							break;
						case HIGHSCORES:
							
							// menuResult chooses where the cursor sits on return: item 0 when it
							// is 1, otherwise the high-scores item 3. It is reset after one use.
							if ( menuResult == 1 ) {
								entry = 0;
							} else {
								entry = 3;
							}
							menuResult = 0;
							
							// flags[37][0] equal to 1 marks arrival from a finished game; entryOld
							// makes the name check run only once per call.
							if ( flags[ 37 ][ 0 ] == 1 && entryOld == 0 ) {
								entryOld = 1;
								stopSounds();
								if ( checkHighScore () == 1 )
								{
									entry = 0;
									showNameEntry();
								} else {
									canvas.setCommandSet( 1 );
									levelData = mapData[ 0 ];
									state = MENU;
									entry = 0;
									playSound( 0 );
								}
								canvas.lastCommand = null;
							} else {
								levelData = mapData[ 0 ];
								state = MENU;
								canvas.lastCommand = null;
								canvas.setCommandSet( 1 );
								playSound( 0 );
							}
							
							break;
						case CREDITS:
						case PAUSEHELP:
							
							// the instructions span three pages
							if ( levelData == mapData[ 3 ] ) {
								levelData = mapData[ 4 ];
							} else if ( levelData == mapData[ 4 ] ) {
								levelData = mapData[ 5 ];
								canvas.setCommandSet( 7 );
							} else {
								// On leaving, the menu cursor goes back to the item that opened
								// the screen: 2 for mapData[2], 4 for the instructions.
								if ( levelData == mapData[ 2 ] ) {
									entry = 2;
								} else {
									entry = 4;
								}
								if ( state != PAUSEHELP )
								{
									levelData = mapData[ 0 ];
									state = MENU;
									canvas.setCommandSet( 1 );
									playSound( 0 );
								}
							}
							canvas.lastCommand = null;
							break;
						case RESETSCORES:
							// 245 matches the first entry of difficultyTime, the same value set
							// when the table is first shown.
							bestTime = 245;
							resetHighScores();
							saveHighScores();
							loadHighScores();
							levelData = new byte[ 9 ][ ];
							levelData[ 0 ] = mapData[ 0 ][ 3 ];
							for ( int jOL2 = 3; jOL2 < 8; jOL2++ ) {
								levelData[ jOL2 ] = ( ( cityConsts[ jOL2 - 3 ] + "     " ).substring( 0, 4 ) + "     " + ( ( "" + difficultyTime[ jOL2 - 3 ] + "00     " ).substring( 0, 6 ) ) ).getBytes();
							}
							state = HIGHSCORES;
							canvas.setCommandSet( 7 );
							canvas.lastCommand = null;
							break;
						case EXITCONFIRM:
							notifyDestroyed();
							return true;
						case SAVEGAME:
							if ( mPhase == 0 )
							{
								mPhase = 1;
								canvas.setCommandSet( 7 );
								levelData = mapData[ mapData.length - 1 ];
								canvas.keyStates[ 8 ] = false;
							}
							if ( mPhase >= 1 && ( canvas.keyStates[ 8 ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = canvas.cmdOk;
							}
							break;
						case INTRO:
							stopSounds();
							finished1 = true;
							done = true;
							canvas.clearCommands();
							canvas.lastCommand = null;
							break;
						case SELECTLANG:
							
							// The list position is used directly as the language code, so the
							// order of the list must match the LANG_ constants.
							language = entry;
							canvas.clearCommands();
							canvas.lastCommand = null;
							
							// All command objects are rebuilt, so the equality tests on
							// lastCommand compare against the new labels for the chosen language.
							canvas.cmdPause = null;
							canvas.cmdSelect = null;
							canvas.cmdNext = null;
							canvas.cmdBack = null;
							canvas.cmdYes = null;
							canvas.cmdNo = null;    	
							canvas.cmdMenu = null;      	
							canvas.cmdOk = null;
							
							
							switch ( language ) {
							case LANG_ENGLISH:
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Select ", Command.OK, 0);
								canvas.cmdNext = new Command( "Next ", Command.OK, 0);
								canvas.cmdBack = new Command( "Back ", Command.OK, 1);
								canvas.cmdYes = new Command( "Yes ", Command.OK, 0);
								canvas.cmdNo = new Command( "No ", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Skip ", Command.OK, 1);
								
								
								break;
							case LANG_GERMAN:						
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Auswahl", Command.OK, 0);
								canvas.cmdNext = new Command( "Weiter", Command.OK, 0);
								canvas.cmdBack = new Command( "Zur\u00fcck", Command.OK, 1);
								canvas.cmdYes = new Command( "Ja", Command.OK, 0);
								canvas.cmdNo = new Command( "Nein", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Men\u00fc", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK", Command.OK, 1);
								canvas.cmdSkip = new Command( "\u00dcberspr...", Command.OK, 1);
								
								
								break;
							case LANG_ITALIAN:							
								
								canvas.cmdPause = new Command( "Pausa", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Seleziona", Command.OK, 0);
								canvas.cmdNext = new Command( "Successivo", Command.OK, 0);
								canvas.cmdBack = new Command( "Indietro", Command.OK, 1);
								canvas.cmdYes = new Command( "Si", Command.OK, 0);
								canvas.cmdNo = new Command( "No", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Salta ", Command.OK, 1);
								
								
								break;
							case LANG_DUTCH:						
								
								canvas.cmdPause = new Command( "Pauze", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Kiezen", Command.OK, 0);
								canvas.cmdNext = new Command( "Volgende", Command.OK, 0);
								canvas.cmdBack = new Command( "Terug", Command.OK, 1);
								canvas.cmdYes = new Command( "Ja", Command.OK, 0);
								canvas.cmdNo = new Command( "Nee", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Oversl...", Command.OK, 1);
								
								
								break;
							case LANG_SPANISH:						
								
								canvas.cmdPause = new Command( "Pausa ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Selecc. ", Command.OK, 0);
								canvas.cmdNext = new Command( "Siguiente ", Command.OK, 0);
								canvas.cmdBack = new Command( "Atr\u00e1s ", Command.OK, 1);
								canvas.cmdYes = new Command( "S\u00ed ", Command.OK, 0);
								canvas.cmdNo = new Command( "No ", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Men\u00fa ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Salir ", Command.OK, 1);
								
								
								break;
							case LANG_FRENCH:					
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "S\u00e9lect...", Command.OK, 0 );
								canvas.cmdNext = new Command( "Suivant ", Command.OK, 0);
								canvas.cmdBack = new Command( "Retour ", Command.OK, 1);
								canvas.cmdYes = new Command( "Oui", Command.OK, 0);
								canvas.cmdNo = new Command( "Non", Command.OK, 1);   	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);     	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "suivant", Command.OK, 1);
								
								
								break;
							default:
								break;
							}
							
							entry = 0;
							// Texts are reloaded after the language changes and before the menu is
							// shown again.
							loadTexts();
							levelData = mapData[ 0 ];
							state = MENU;
							canvas.setCommandSet( 1 );
							playSound( 0 );
							break;
						default:
							break;
						}
						
					}
					
					
					// Back-type input: key 14, No or Menu on any screen, Back or fire on the pause
					// help, Back in the options, or key 19 on any screen except the intro.
					if ( canvas.keyStates[ 14 ] 
						    || canvas.lastCommand == canvas.cmdNo || canvas.lastCommand == canvas.cmdMenu 
						    || 
						    (
						    	(
						    		state == PAUSEHELP && 
						    		(
						    			( canvas.lastCommand == canvas.cmdBack || canvas.keyStates[ 8 ] )
						    				)
						    				)
						    				||
						    				(
						    					state == OPTIONS &&
						    					(
						    						canvas.lastCommand == canvas.cmdBack 
						    				)
						    				)
						    				||
						    				(
						    					canvas.keyStates[ 19 ] && state != INTRO
						    			)
						    		)
						    		)
					{
						boolean toMenu = false;
						switch ( state ) {
						case GAME:
						case CREDITS:
						case EXITCONFIRM:
							toMenu = true;
							break;
						case OPTIONS:
						case PAUSEHELP:
							// Options and help reached from the pause menu return to pause, with
							// the cursor on the item that opened them: 3 for options, 4 for help.
							if ( !fromMainMenu )
							{
								levelData = mapData[ 6 ];
								
								entry = ( state == PAUSEHELP ? 4 : 3 );
								
								state = PAUSE;
								canvas.lastCommand = null;
								canvas.setCommandSet( 1 );
								break;
							}
							entry = 1;
							toMenu = true;
							break;
						case HIGHSCORES:
							entry = 3;
							levelData = mapData[ 0 ];
							state = MENU;
							canvas.setCommandSet( 1 );
							canvas.lastCommand = null;
							playSound( 0 );
							break;
						case RESETSCORES:
							levelData = new byte[ ][ ] {
									concat( mapData[ 13 ][ 0 ], mapData[ 13 ][ 1 + optionsFX ] ),
									concat( mapData[ 13 ][ 6 ], mapData[ 13 ][ 5 - optionsENV ] ),
									concat( mapData[ 13 ][ 7 ], mapData[ 13 ][ 5 - optionsNKLV ] ),
									mapData[ 7 ][ 0 ]
							};
							state = OPTIONS;
							canvas.setCommandSet( 6 );
							entry = 3;
							canvas.lastCommand = null;
							break;
						case SAVEGAME:
							entry = 0;
							levelData = mapData[ 1 ];
							state = GAME;
							canvas.setCommandSet( 6 );
							canvas.lastCommand = null;
							break;
						case INTRO:
							stopSounds();
							
							if ( checkHighScore () == 1 )
							{
								entry = 0;
								showNameEntry();
							} else {
								canvas.setCommandSet( 1 );
								levelData = mapData[ 0 ];
								state = MENU;
								entry = 0;
								playSound( 0 );						
								
							}
							
							canvas.lastCommand = null;
							
							
							break;
						default:
							break;
						}
						
						// This is the menu counterpart of the reference test above, and it must
						// run before levelData is replaced.
						if ( toMenu ) {
							// put the cursor back on the menu item the screen came from
							if ( levelData == mapData[ 1 ] ) {
								entry = 0;
							} else if ( levelData == mapData[ 2 ] ) {
								entry = 2;
							} else if ( levelData == mapData[ 3 ] || 
									levelData == mapData[ 4 ] || 
									levelData == mapData[ 5 ] ) 
								{
								entry = 4;
							} else if ( levelData == mapData[ 8 ] ) {
								entry = 5;
							}
							levelData = mapData[ 0 ];
							state = MENU;
							canvas.lastCommand = null;
							canvas.setCommandSet( 1 );
							playSound( 0 );
						}
					}
					
					
					
					// Edge-triggered keys are cleared every frame, so a held key moves the cursor
					// only once.
					canvas.keyStates[ 1 ] = false;
					canvas.keyStates[ 6 ] = false;
					canvas.keyStates[ 8 ] = false;
					canvas.keyStates[ 2 ] = false;
					canvas.keyStates[ 5 ] = false;
					canvas.keyStates[ 13 ] = false;
					canvas.keyStates[ 14 ] = false;
					canvas.keyStates[ 19 ] = false;
				}
				
				if ( fromMainMenu && mPhase == 0 ) {
					// bounce the background scroll offsets between the map edges
					if ( offX == 0 || offX == ( mapWidth - w ) << 3 ) {
						dXB = -dXB;
					}
					if ( offY == 0 || offY == ( mapHeight - originY ) << 3 ) {
						dYB = -dYB;
					}
					offX += dXB;
					offY += dYB;
					
					if ( canvas.mode == 100 ) {
						canvas.setCommandSet( 1 );
					}
				}
				
				
				if ( fromMainMenu && state < HIGHSCORES && activeCommand == null ) {
					
					
					y = ( originY << 2 ) - 63;
					y = fromMainMenu ? y + 12 : y;
					
					
					world.targetGraphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
					world.targetGraphics.setColor( 0x000000 );
					world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
					
					if ( mPhase == 1 && canvas.lastCommand == canvas.cmdOk )
					{
						finished1 = false;
						done = true;
						canvas.clearCommands();
						canvas.lastCommand = null;
					}
					
					canvas.graphics.setColor( 0x000000 );
					
					// The story phase blanks the whole 128 by 140 area; the menu blanks only a
					// 12-pixel strip starting at y 128.
					canvas.graphics.fillRect( 0, ( mPhase >= 1 ) ? 0 : 128, 128, ( mPhase >= 1) ? 140 : 12 );
					
					if ( mPhase == 0 && state == MENU ) {
						canvas.graphics.drawImage( imageLeft, canvas.getWidth() / 2, 11, 17 );
						canvas.graphics.drawImage( image, canvas.getWidth() / 2, 38, 17 );
					}
					
					if ( state == OPTIONS ) {
						
						if ( language == LANG_ENGLISH ) {
							drawString( "OPTIONS", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_GERMAN ) {
							drawString( "Optionen", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_ITALIAN ) {
							drawString( "Opzioni", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_DUTCH ) {
							drawString( "Opties", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_FRENCH ) {
							drawString( "Options", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_SPANISH ) {
							drawString( "Opciones", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						}
					}
					
					// The block is centred for five rows: with three rows, y moves down by
					// (2*13)>>1 = 13.
					y += ( ( 5 - levelData.length ) * 13 ) >> 1;
					int lTx = 0;
					y = mPhase >= 1 ? 2 : y;
					for ( int jOL = 0; jOL < levelData.length; jOL++ ) {
						// In the story layout rows 0 and 1 share a line, so every row after the
						// first is pulled up one step of 11 pixels; row 2 lands 11 below row 1.
						int drawY = ( mPhase >= 1 ? y + 
								( 11 * ( jOL > 0 ? ( jOL - 1 ) : jOL ) ) :
									y + ( 13 * jOL ) + ( ( 1 + 3 ) * 11 ) );
						int txt1Str = 0;
						if ( levelData[ jOL ] == null ) {
							continue;
						}
						// Rows 0 and 4 are labels drawn in the highlight style; the loop then
						// advances to the next row and draws it on the same line, just right of
						// the label's measured width.
						if ( mPhase == 1 ) {
							if ( jOL == 0 || jOL == 4 ) {
								
								drawBytes( levelData[ jOL ], 1, drawY, canvas.graphics, 30, 1 );
								txt1Str = computeWidth( levelData[ jOL ] );
								// The index is advanced inside the loop body, so a label row
								// always consumes the row after it; a label as the last element
								// would read past the array end.
								jOL++;
							}
														
							// Rows after index 5 are lifted by 8 pixels to tighten the lower block
							// of the story text.
							drawBytes( levelData[ jOL ], 1 + txt1Str, drawY - ( ( jOL > 5 ) ? 8 : 0 ), canvas.graphics, 30, 0 );
						} else {
							drawBytes( levelData[ jOL ], canvas.getWidth() / 2, drawY, canvas.graphics, 17, ( entry == jOL && mPhase == 0 ) ? 1 : 0 );
						}
					}
				} else {
					if ( activeCommand == null ) {
						// Centres the rows around originY<<2; from the pause screen the centre
						// sits 8 pixels higher.
						int topY = ( ( fromMainMenu ? originY : originY - 2 ) << 2 ) - ( ( ( levelData.length * 13 ) - 2 ) >> 1 ); 
						world.targetGraphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
						world.targetGraphics.setColor( 0x000000 );
						if ( state != PAUSE && ( ( state != OPTIONS && state != PAUSEHELP ) || fromMainMenu ) && mPhase < 1 ) {
							world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
						}
						if ( state == PAUSE || 
								( 
										( state == OPTIONS ||
												state == PAUSEHELP ) &&
												!fromMainMenu 
										) ||
										mPhase >= 1 ) {
							world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
						}
						topY = ( mPhase >= 1 ) ? 2 : topY;
						// Entry 20 is past any row, so nothing is highlighted in the story phase.
						entry = ( mPhase >= 1 ) ? 20 : entry;
						if ( state == CREDITS || state == PAUSEHELP ) {
							drawBytes( levelData == mapData[ 2 ] ? mapData[ 0 ][ 2 ] : mapData[ 0 ][ 4 ], canvas.getWidth() / 2, ( state == PAUSEHELP ) ? 10 : 15, canvas.graphics, 17, 1 );
						}
						
						if ( state == OPTIONS ) {
							if ( language == LANG_ENGLISH ) {
								drawString( "OPTIONS", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_GERMAN ) {
								drawString( "Optionen", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_ITALIAN ) {
								drawString( "Opzioni", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_DUTCH ) {
								drawString( "Opties", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_FRENCH ) {
								drawString( "Options", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_SPANISH ) {
								drawString( "Opciones", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							}
						}
						
						for ( int jOL = 0; jOL < levelData.length; jOL++ ) {
							int txx = ( mPhase >= 1 ? topY + ( ( jOL > 0 ? ( jOL - 1) : jOL ) * 11 ) : topY + ( 11 * ( jOL + 2 ) ) ), txt1Str = 0;
							if ( levelData[ jOL ] == null ) {
								continue;
							}
							if ( mPhase == 1 ) {
								if ( jOL == 0 || jOL == 4 ) {
									drawBytes( levelData[ jOL ], 1, txx, canvas.graphics, 30, 1 );
									txt1Str = computeWidth( levelData[ jOL ] );
									jOL++;												
								}			
															
								drawBytes( levelData[ jOL ], 1 + txt1Str, txx - ( ( jOL > 5 ) ? 8 : 0 ), canvas.graphics, 30, 0 );
															
							} else if ( activeCommand == null ) {
								drawBytes( levelData[ jOL ], canvas.getWidth() / 2, txx, canvas.graphics, 17, 
										( 
												( 
														entry == jOL &&
														state != HIGHSCORES && ( state != PAUSEHELP & state != CREDITS ) && state != SAVEGAME 
												) ||
												(
														state == PAUSE && jOL == 0
												) ||
												(
														state == HIGHSCORES && jOL == 0
												)
										) ? 1 : 0 );
							}
						}
						
						if ( mPhase == 1 && canvas.lastCommand == canvas.cmdOk )
						{
							finished1 = false;
							done = true;
							canvas.clearCommands();
							canvas.lastCommand = null;
						}
						
						
						if ( state != REINTRO && state != QUITGAME && state != SELECTLANG ) {
							// Identity of the first row with mapData[13][13] or [13][14] decides
							// which sprite decorates the screen.
							if ( levelData[ 0 ].equals ( mapData[ 13 ][ 13 ] ) && activeCommand == null ) {
								world.drawSprite( ( short ) ( world.offsetX + ( ( w ) << 2 ) ), ( short ) ( world.offsetY + topY + ( 3 * 13 ) + 10 ), 24, ( byte ) 0, ( byte ) 0 );
							}
							if ( levelData[ 0 ].equals ( mapData[ 13 ][ 14 ] ) ) {
								world.drawSprite( ( short ) ( world.offsetX + ( ( w ) << 2 ) ), ( short ) ( world.offsetY + topY + ( 3 * 13 ) + 8 ), 27, ( byte ) 0, ( byte ) 0 );
							}
						}
						
					}
				}
				
				// Once done, the fade runs up to 8 before the loop may end; while active it runs
				// back down to 0.
				if ( done ) {
					if ( canvas.transition < 8 ) {
						canvas.transition++;
					}
				} else {
					if ( canvas.transition > 0 ) {
						canvas.transition--;
					}
				}
				
				
				
				
				canvas.repaint();
				canvas.serviceRepaints();
				
				// The map counter is restored so the menu frames do not advance the world
				// animation.
				world.counter = counterLeft;
				
				// Each frame takes at least 70 ms, about 14 frames per second.
				while ( ( System.currentTimeMillis() - totalMSPS ) < 70L ) {
					Thread.yield();
				}
				
			}
			
		} catch ( Exception e )
		{
			
		}	
		return false;
    }
	
}
