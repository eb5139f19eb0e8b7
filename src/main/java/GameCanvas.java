/*
 * A MIDP canvas that draws the game's screens: the sound prompt, the loading screen with its
 * progress bar, and the animated intro. During play it draws the soft-key bar with health and
 * ammo, a closing-and-opening slide with localized loading text, and a panel of layered images
 * with text lines. Key presses and releases are written into the keyStates table instead of being
 * acted on here. Soft-key sets are installed by setCommandSet and removed by clearCommands, both
 * keyed on mode, while commandAction only records the chosen command. Screen state, images and
 * flags are shared with the app object through its fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener {

    /**
     * Owning app: paint reads its state, images and flags, and drawIntro and hideNotify write back
     * to it.
     */
    private JurassicApp app;

    /**
     * Indexed by Canvas game-action codes below 13, plus slots 15 to 19 for number keys 1, 3, 7
     * and 9 and key code 255, which only apply when soft keys are present.
     */
    public boolean[] keyStates;

    /**
     * Intro frame counter; each drawIntro call draws for the current step and then advances it by
     * one.
     */
    public int animStep = 0;
    public int leftIconX = 0;
    /**
     * Field initializers run before the constructor body, so this takes the canvas width at
     * construction time.
     */
    public int rightIconX = getWidth();
    public int midIconX = 0;
    public int lowerIconX = 0;

    public static int pendingCount = 0;
    public boolean dialogMode;
    public Graphics graphics;

    /**
     * While above zero, paint narrows the clip from both sides by an amount proportional to this
     * value; it starts at 8.
     */
    public byte transition;
    public boolean running;
    public int shownAmmo;

    /**
     * Screen size in 8-pixel units; static, so every instance shares the values from the last
     * construction.
     */
    public static int tilesAcross;
    public static int tilesDown;

    public Image[] layerImages;
    private ScrollMap world;
    public int[] layerX;
    public int[] layerY;
    public String[] lines;
    /**
     * A value of 1 skips drawing the layer images, but the panel is still cleared and its lines
     * still drawn.
     */
    public int layerStyle;
    /**
     * Loading steps out of 6, scaled onto the progress bar in the loading screen.
     */
    public int loadProgress;

    public boolean needsRepaint;
    public boolean hasSoftKeys;

    /**
     * All commands use the OK type and differ only in label and priority, so commandAction can
     * only tell them apart by object identity.
     */
    public Command cmdPause = new Command("Pause ", Command.OK, 1);
    public Command cmdPrimary = new Command(" ", Command.OK, 0);
    public Command cmdSelect = new Command("Select ", Command.OK, 0);
    public Command cmdNext = new Command("Next ", Command.OK, 0);
    public Command cmdBack = new Command("Back ", Command.OK, 1);
    public Command cmdYes = new Command("Yes ", Command.OK, 0);
    public Command cmdNo = new Command("No ", Command.OK, 1);
    public Command cmdMenu = new Command("Menu ", Command.OK, 1);
    public Command cmdOk = new Command("OK ", Command.OK, 1);
    public Command cmdSkip = new Command("Skip ", Command.OK, 1);

    /**
     * -1 means no command set is installed, so the first setCommandSet call skips clearCommands.
     */
    public byte mode = -1;
    public Command lastCommand;

    public GameCanvas(JurassicApp app, ScrollMap world) {
        super();

        // Width and height are divided by 8 with a shift; a 176-pixel-wide screen gives 22.
        tilesAcross = getWidth() >> 3;
        tilesDown = getHeight() >> 3;

        this.app = app;
        this.world = world;
        setCommandListener(this);

        keyStates = new boolean[20];

        // Starting at 8 matches the check in paint that clears modes 0 and 1 on the first
        // transition frame.
        transition = 8;
        loadProgress = 0;

    }

    /**
     * Draws one intro frame; each of the four icons appears once animStep passes its threshold,
     * and the switch then moves icon positions for the next call.
     */
    public void drawIntro(Graphics g) {

        g.setColor(0);
        g.fillRect(0, tilesDown * 4 + 35, getWidth(), getHeight() - (tilesDown * 4 + 35));

        if (animStep >= 0) {

            g.setClip(leftIconX, 123, 55, 11);
            g.drawImage(app.beatImage, leftIconX, 123, Graphics.LEFT | Graphics.TOP);
            // Restores the full-screen clip so the next icon and later drawing are not cut to this
            // window.
            g.setClip(0, 0, getWidth(), getHeight());

        }

        if (animStep > 3) {

            g.setClip(midIconX, 137, 33, 15);
            g.drawImage(app.arrowImage, midIconX, 137, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, getWidth(), getHeight());

        }

        if (animStep > 9) {
            g.setClip(rightIconX, 123, 55, 11);
            g.drawImage(app.beatImage, rightIconX - 55, 123, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, getWidth(), getHeight());

        }

        if (animStep > 14) {
            g.setClip(lowerIconX, 137, 33, 15);
            g.drawImage(app.arrowImage, lowerIconX - 33, 137, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, getWidth(), getHeight());

        }

        // Positions change after drawing, so they take effect next frame; at step 1 the left icon
        // is drawn at 0 and then moved to 16 for step 2.
        switch (animStep) {
            case 0:
                leftIconX = 0;
                break;
            case 1:
                leftIconX = 16;
                break;
            case 2:
                leftIconX = 32;
                break;
            case 3:
                midIconX = 0;
                break;
            case 4:
                midIconX = 23;
                break;
            case 5:
                midIconX = 63;
                break;
            case 6:
                midIconX = 103;
                break;
            case 7:
                midIconX = 123;
                break;
            case 8:
                rightIconX = 148;
                break;
            case 9:
                rightIconX = 128;
                break;
            case 10:
                rightIconX = 108;
                break;
            case 11:
                rightIconX = 98;
                break;
            case 12:
                rightIconX = 88;
                break;
            case 13:
                rightIconX = 98;
                break;
            case 14:
                lowerIconX = 0;
                break;
            case 15:
                lowerIconX = 19;
                break;
            case 16:
                lowerIconX = 49;
                break;
            case 17:
                lowerIconX = 99;
                break;
            case 18:
                lowerIconX = 119;
                break;
            case 19:
                lowerIconX = 122;
                break;
            case 20:
                // Step 20 moves the app to state -11, so paint stops calling drawIntro; no case
                // handles steps past 20.
                app.state = -11;
                lowerIconX = 119;
                break;
        }

        animStep++;

    }

    public void paint(Graphics g) {
        graphics = g;

        // Each state from -2 down to -10 selects one pre-game screen; other negative states draw
        // nothing here.
        if (app.state == -2) {

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0xFFFFFF);

            g.drawString("Do you want to", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("enable sound?", getWidth() / 2, getHeight() / 2 + 20, Graphics.HCENTER | Graphics.TOP);

        } else if (app.state == -1) {

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            // The loading screen only draws while the icon image is loaded; otherwise it stays
            // plain black.
            if (app.iconImage != null) {

                g.drawImage(app.iconImage, getWidth() / 2, getHeight() / 2 - app.iconImage.getHeight() / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawRect(14, tilesDown * 4 + 44, (tilesAcross * 8) - 29, 11);
                g.setColor(0xFF0000);
                // Bar width is the inner width scaled by loadProgress/6; on a 176-pixel screen the
                // inner width is 144, so progress 3 gives 72 pixels.
                g.fillRect(16, tilesDown * 4 + 46, (loadProgress * ((tilesAcross * 8) - 32)) / 6, 8);

            }

        } else if (app.state == -10) {
            drawIntro(g);
        }

        // Once the state reaches 0 or more, the intro images are released; testing iconImage makes
        // this happen only once.
        if (app.state > -1) {
            if (app.iconImage != null) {
                app.iconImage = null;
                app.splashImage = null;
                app.beatImage = null;
                app.arrowImage = null;
            }
        }

        if (running) {
            // The bar is only drawn with soft keys, no layer panel and no pending exit request.
            if ((hasSoftKeys) && (layerImages == null) && (!app.exitRequested)) {

                //SOFT KEY BAR
                g.setClip(0, 0, getWidth(), getHeight());

                g.drawImage(app.barImage, 0, getHeight() - 24, Graphics.LEFT | Graphics.TOP);

                //HEALTH BARS
                for (int i = 0; i < app.healthBars; i++) {

                    g.setColor(255, 255, 0);

                    // Each health bar is a yellow vertical line, 3 pixels apart, starting at x = 37.
                    g.drawLine(37 + (i * 3), getHeight() - 15, 37 + (i * 3), getHeight() - 8);

                }

                // Weapons 3 and 4 show a count, weapon 2 shows dashes, and any other weapon shows
                // nothing; this text goes to the world's target graphics, not to g.
                if ((app.selectedWeapon == 3) || (app.selectedWeapon == 4)) {

                   // The ammo count is padded to two digits, so 7 is shown as "07".
                   app.drawString(((shownAmmo < 10) ? "0" : "") + shownAmmo, 93, getHeight() - 19, world.targetGraphics, 12, 0);

                } else if (app.selectedWeapon == 2) {
                   app.drawString("---", 93, getHeight() - 19, world.targetGraphics, 12, 0);
                }

            }

            int xOffset = 0;

            /*
              TRANSITON
             */
            if (transition > 0) {

                // With transition 8 on a 22-tile screen, xOffset is 8*22>>1 = 88, half of 176, so
                // the clip below has zero width and widens as transition falls.
                xOffset = (transition * (tilesAcross)) >> 1;

                // Only the first transition frame removes the play and select command sets.
                if ((transition == 8) && ((mode == 0) || (mode == 1))) {
                    clearCommands();
                }

                // A nonzero fade level blanks the screen and shows loading text in the current
                // language; any other language value shows no text.
                if (app.fadeLevel != 0) {
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(0xFFFFFF);
                    // Display this particular language to the user

                    if ( app.language == JurassicApp.LANG_ENGLISH )
                        g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

                    else if ( app.language == JurassicApp.LANG_GERMAN )
                        g.drawString("Lade...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

                    else if ( app.language == JurassicApp.LANG_ITALIAN )
                        g.drawString("Caricamento in corso..", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

                    else if ( app.language == JurassicApp.LANG_DUTCH )
                        g.drawString("Laden...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

                    else if ( app.language == JurassicApp.LANG_FRENCH )
                    {
                        g.drawString("T\u00e9l\u00e9chargement", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("en cours..", getWidth() / 2, getHeight() / 2 + 20, Graphics.HCENTER | Graphics.TOP);
                    }

                    else if ( app.language == JurassicApp.LANG_SPANISH )
                        g.drawString("Cargando...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

                }

            }

            if (layerImages != null) {

                int x = ((tilesAcross * 8) - 130) >> 1;
                // Centers a 64-pixel-tall area vertically; a 208-pixel-high screen gives
                // (208-64)/2 = 72.
                int y = ((tilesDown * 8) - 64) >> 1;

                g.setClip(0, 0, (tilesAcross * 8), (tilesDown * 8));
                g.setColor(0);
                g.fillRect(0, 0, (tilesAcross * 8), (tilesDown * 8));

                // clipRect intersects with the current clip, leaving a band 94 pixels tall
                // starting 15 pixels above y.
                g.clipRect(0, y - 15, 176, 94);

                if (layerStyle != 1) {
                    for (int i = 0; i < layerImages.length; i++) {

                        // Each layer is shifted left by layerX[i] and up by layerY[i] from y, so
                        // layerX and layerY must be at least as long as layerImages.
                        g.drawImage(layerImages[i], -layerX[i], y - layerY[i], Graphics.LEFT | Graphics.TOP);

                    }
                }

                g.clipRect(0, 0, getWidth(), getHeight());

                if (lines != null) {

                    int yPos = 125;

                    for (int i = 0; i < lines.length; i++) {

                        // Lines are centered and spaced 11 pixels apart from y 125, so the third
                        // line sits at 147.
                        app.drawString(lines[i], getWidth() / 2, yPos + (i * 11), world.targetGraphics, 17, 0);

                    }

                }


            }

            // The final clip excludes the xOffset margins and, with soft keys, the bottom 16
            // pixels; if a repaint was flagged, only that 16-pixel strip is kept instead.
            g.setClip(xOffset, 0, (tilesAcross * 8) - (xOffset << 1), ((tilesDown * 8)) - (hasSoftKeys ? 16 : 0));

            if ((hasSoftKeys) && (needsRepaint)) {
                g.setClip(xOffset, ((tilesDown * 8) - 16), (tilesAcross * 8) - (xOffset << 1), 16);
            }

        }
        // Recomputed every paint, so a flag set by showAmmo lasts only until the next paint unless
        // a transition is running.
        needsRepaint = transition > 0;

    }

    /**
     * Records a key's state; while the app has an active command, all key events are ignored.
     */
    private void setKeyState(int keyCode, boolean state) {

        if (app.activeCommand != null) {
            return;
        }

        // Keys 2, 5 and 8 are dropped unless the soft-key bar is showing: soft keys present, no
        // layer images, and either no exit request or a state other than options or pause.
        if (!((hasSoftKeys) && (layerImages == null) && (!app.exitRequested || (app.state != JurassicApp.OPTIONS && app.state != JurassicApp.PAUSE)))) {
            switch (keyCode) {
                case KEY_NUM2:
                case KEY_NUM5:
                case KEY_NUM8:
                    return;
            }

        }

        // Number keys use their own slots in the key state table
        if (hasSoftKeys) {
            // Number keys 2, 4, 5, 6 and 8 share the UP, LEFT, FIRE, RIGHT and DOWN slots, so they
            // act like the matching game actions.
            switch (keyCode) {
                case 255:
                    keyStates[19] = state;
                    return;
                case KEY_NUM1: {
                    keyStates[15] = state;
                    return;
                }
                case Canvas.KEY_NUM2: {
                    keyStates[UP] = state;
                    return;
                }
                case Canvas.KEY_NUM3: {
                    keyStates[16] = state;
                    return;
                }
                case Canvas.KEY_NUM4: {
                    keyStates[LEFT] = state;
                    return;
                }
                case Canvas.KEY_NUM5: {
                    keyStates[FIRE] = state;
                    return;
                }
                case Canvas.KEY_NUM6: {
                    keyStates[RIGHT] = state;
                    return;
                }
                case Canvas.KEY_NUM7: {
                    keyStates[17] = state;
                    return;
                }
                case Canvas.KEY_NUM8: {
                    keyStates[DOWN] = state;
                    return;
                }
                case Canvas.KEY_NUM9: {
                    keyStates[18] = state;
                    return;
                }
            }

        }

        // Other keys go through getGameAction; results of 13 or more are dropped and any exception
        // is swallowed, so unknown keys change no state.
        try {
            int key = getGameAction(keyCode);

            if (key < 13)
            {
                keyStates[key] = state;
            }

        } catch (Exception e) {
        }

    }

    public void keyPressed(int keyCode) {

        setKeyState(keyCode, true);

    }

    public void keyReleased(int keyCode) {

        setKeyState(keyCode, false);

    }

    /**
     * Stores the ammo value for the bar and flags the soft-key strip for repainting.
     */
    public void showAmmo(int count) {

        // Values above 999 are clamped, and the first ammo count is set to 999 as well.
        if (count > 999) {
            count = 999;
            app.ammo[0] = 999;
        }

        shownAmmo = count;

        needsRepaint = true;

    }

    /**
     * Sets the indicated command set, replacing the commands which are
     * currently active.
     *
     * @param newMode the command set to activate
     */
    public void setCommandSet(int newMode) {

        // Removes the old set only when one is installed.
        if(mode > -1)
            clearCommands();

        // Values with no case, such as 3, add nothing but are still stored in mode, and
        // clearCommands then removes nothing for them.
        switch (newMode) {

            case 0:
                addCommand(cmdPrimary);
                addCommand(cmdPause);
                break;
            case 1:
                addCommand(cmdSelect);
                addCommand(cmdPrimary);
                break;
            case 2:
                addCommand(cmdNext);
                addCommand(cmdMenu);
                break;
            case 4:
                addCommand(cmdYes);
                addCommand(cmdNo);
                break;
            case 5:
                addCommand(cmdPrimary);
                addCommand(cmdMenu);
                break;
            case 6:
                addCommand(cmdSelect);
                addCommand(cmdMenu);
                break;
            case 7:
                addCommand(cmdOk);
                break;
            case 8:
                addCommand(cmdBack);
                break;
            case 9:
                addCommand(cmdSelect);
                addCommand(cmdBack);
                break;
            case 10:
                addCommand(cmdPrimary);
                addCommand(cmdSkip);
                break;


        }

        mode = (byte) newMode;

    }

    /**
     * Clears the current command set.
     *
     */
    public void clearCommands() {

        // Each branch must remove the same commands that setCommandSet added for that mode; mode
        // itself is left unchanged.
        if (mode == 0) {

            removeCommand(cmdPrimary);
            removeCommand(cmdPause);

        } else if (mode == 1) {

            removeCommand(cmdPrimary);
            removeCommand(cmdSelect);

        } else if (mode == 2) {

            removeCommand(cmdNext);
            removeCommand(cmdMenu);

        } else if (mode == 4) {

            removeCommand(cmdYes);
            removeCommand(cmdNo);

        } else if (mode == 5) {

            removeCommand(cmdPrimary);
            removeCommand(cmdMenu);

        } else if (mode == 6) {

            removeCommand(cmdSelect);
            removeCommand(cmdMenu);

        } else if (mode == 7) {

            removeCommand(cmdOk);

        } else if (mode == 8) {

            removeCommand(cmdBack);

        } else if (mode == 9) {

            removeCommand(cmdSelect);
            removeCommand(cmdBack);

        } else if (mode == 10) {

            removeCommand(cmdPrimary);
            removeCommand(cmdSkip);
        }

    }

    public void commandAction(Command command, Displayable d) {

        // Only remembers the command; nothing here clears lastCommand after it is handled.
        lastCommand = command;

    }

    /**
     * When hidden while the soft-key bar is showing, flags an exit request and releases every key
     * so none stays held down.
     */
    public void hideNotify() {

        if ((hasSoftKeys) && (layerImages == null)) {
            app.exitRequested = true;
            repaint();

            for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
            }
        }

    }

    public void showNotify() {

        // Redraws the whole canvas whenever it becomes visible again.
        repaint();

    }

}
