/*
 * Runs a slot machine with three reels of three rows, five paylines, per-reel holds, three bonus
 * lights and a jackpot on a full-screen MIDP canvas, keeping all game state in static fields.
 * refresh() acts on state: state 1 loads the images and opens the session, and the other states
 * repaint. tick() advances the animation phase by elapsed time, and paint() draws that phase into
 * an off-screen buffer. Keys and taps only store pendingAction and lock input, and handleAction()
 * then carries the action out. Each result reaches processResult() either as a server reply from
 * setServerData() or, for game type 1, from a local ReelGenerator and the saved state string.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotCanvas extends Canvas {
  /**
   * Set by the constructor and again from Midlet.canvas in resetGame(); the static methods repaint
   * through it.
   */
  private static SlotCanvas instance;
  private static Midlet midlet;
  private static Image background;
  private static Image[] payline;
  private static Image[] digits;
  private static Image[] symbols;
  private static Image[] lever;
  private static Image[] motion;
  private static Image jackpot;
  private static Image bonus;
  private static Image hold_on;
  private static Image hold_lock;
  private static Image payl_win;
  private static Image sfx;
  private static Image star_on;
  private static Image point;
  private static Image payouts;
  /**
   * Off-screen image that paint() draws into and then copies to the screen in one call; paint()
   * rebuilds it when it is null or the canvas size has changed.
   */
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  public static boolean running = true;
  public static boolean needsReload = true;
  /**
   * Screen request read by refresh(): 1 loads images and starts the session, 2 redraws the
   * machine, 3 the payout table, 4 redraws during a spin, and 5 redraws and makes this canvas
   * current. releaseResources() sets 0, which refresh() leaves alone.
   */
  public static int state = 0;
  /**
   * The state paint() draws; refresh() copies state here before acting, so paint() works from the
   * state refresh() handled.
   */
  private static int lastState = 0;
  /**
   * Set when a key or tap is accepted; keyPressed and pointerPressed ignore further input until
   * something clears it.
   */
  public static boolean inputLocked;
  public static boolean repaintNeeded;
  public static boolean ready;
  /**
   * Key code for handleAction(): 0 means redraw only, and -1 means the accepted key chose no
   * action.
   */
  private static int pendingAction;
  private static boolean displayPending;
  public static boolean payoutsOpen;
  private static int credits;
  /**
   * Credit total from the last parsed state; startRound() copies it into credits, which the panel
   * shows.
   */
  private static int score;
  /**
   * Seven-digit panel value for game types other than 3; in game type 1 each spin outside hold
   * mode lowers it by one and keeps the old value in previousBet.
   */
  private static int bet;
  private static int nextBet;
  private static int previousBet;
  /**
   * Count of rounds with three or more sevens, taken from the state; startRound() lights one star
   * per count, and at 3 it shows the bonus banner and sets the tenfold base.
   */
  private static int bonusCounter;
  /**
   * Set from restored at the start of each round. While true, the hold keys work, the line keys do
   * not, and no payout is counted when the reels stop.
   */
  private static boolean holdMode;
  /**
   * Sixth state field; in game type 1 it comes from ReelGenerator.easy after a spin outside hold
   * mode.
   */
  private static boolean restored;
  private static boolean lightOneOn;
  private static boolean lightTwoOn;
  private static boolean lightThreeOn;
  private static boolean bonusBanner;
  /**
   * Multiplier prepared for the next round, 1 or 10; startRound() moves it into multiplier before
   * recomputing it.
   */
  private static int multiplierBase = 1;
  private static int multiplier = 1;
  /**
   * Copy of bonusAmount taken in startRound(); game type 3 shows it on the seven-digit panel
   * instead of bet.
   */
  private static int displayedAmount;
  /**
   * Server amount times 100; calculatePayout() adds it to the win when jackpotFlag is 1.
   */
  private static int bonusAmount;
  private static boolean jackpotWon;
  private static int jackpotFlag;
  /**
   * Final symbol of each cell, row by row, with index = row * 3 + reel. The values index
   * symbols[], so they must stay within 0 to 8.
   */
  private static int[] reelSymbols = new int[9];
  /**
   * Filler symbols from 1 to 8, drawn while a reel scrolls; paint() draws new ones at frame 0 of
   * phase 6.
   */
  private static int[] spinSymbols = new int[9];
  /**
   * Bet on each payline, in the same units as credits. The line keys cycle a line through 0, 50,
   * 100 and 200, while adjustSavedBets() can leave other amounts.
   */
  private static int[] lineBets = new int[5];
  private static boolean[] holds = new boolean[3];
  /**
   * Bets waiting to be shown, filled from the state and by the line keys; startRound() and
   * applySavedBets() copy them into lineBets.
   */
  private static int[] savedBets = new int[5];
  private static int pendingWin;
  /**
   * Bet of each line that paid in the last result, and 0 otherwise; paint() flashes the lines
   * whose entry is above 0.
   */
  private static int[] winLines = new int[5];
  private static String message;
  private static ReelGenerator generator;
  private static int verticalAlignNormal = 2;
  private static int verticalAlignPayouts = 2;
  private static int horizontalAlignNormal = 2;
  private static int horizontalAlignPayouts = 2;
  private static boolean retryAllowed;
  private static long lastTickTime = 0L;
  public static int phase = 0;
  /**
   * Milliseconds per animation frame, indexed by phase: 0 loading, 1 idle, 2 demo, 3 lever pull, 4
   * waiting for the result, 5 blur before the stop, 6 reels stopping, 7 message, 8 key help, 9
   * notice.
   */
  public static long[] phaseDurations = new long[] {100L, 500L, 500L, 500L, 100L, 100L, 100L, 250L, 500L, 1000L};
  private static long lightBlinkMillis = 500L;
  private static long lastLightToggle = 0L;
  private static boolean lightBlinkOn;
  private static int frame = 0;
  private static Random random;
  public static long tickMillis = 100L;
  /**
   * Start of the idle period; 0 makes the next tick() start it again. tick() enters the demo after
   * 60 s idle in phase 1.
   */
  private static long idleSince;
  private static long demoDelayMillis = 60000L;
  private static long pingIntervalMillis = 30000L;
  private static long jackpotHoldMillis = 8000L;
  public static boolean resultPending;
  private static String serverData;
  /**
   * Top-left corner of the 480 by 640 design on the canvas, recomputed in each paint().
   * pointerPressed uses the last values for its hit tests, so taps before the first paint test
   * against 0, 0.
   */
  private static int originX;
  private static int originY;
  private static int canvasWidth;
  private static int canvasHeight;
  private static int designWidth = 480;
  private static int designHeight = 640;
  private static int symbolOffset = 80;
  /**
   * Cell positions in the design, in the same row-by-row order as reelSymbols; the rows are 80
   * apart, the same as symbolOffset.
   */
  private static int[] reelX = {71, 191, 311, 71, 191, 311, 71, 191, 311};
  private static int[] reelY = {214, 214, 214, 294, 294, 294, 374, 374, 374};
  private static int digitWidth = 32;
  private static int digitsHeight = 37;
  private static int lineButtonWidth = 51;
  private static int lineButtonHeight = 59;
  private static int digitsX = 116;
  private static int digitsY = 146;
  private static int digitGap = 8;
  private static int creditsX = 124;
  private static int creditsY = 569;
  private static int creditGap = 8;
  private static int pointX = 318;
  private static int pointY = 602;
  private static int spinButtonX = 398;
  private static int spinButtonY = 602;
  private static int spinButtonWidth = 81;
  private static int spinButtonHeight = 37;
  private static int baseOffset = 0;
  private static int exitButtonY = 602;
  private static int exitButtonWidth = 81;
  private static int exitButtonHeight = 37;
  private static int[] lineX = {5, 5, 5, 5, 5};
  private static int[] lineY = {303, 224, 383, 160, 448};
  private static int payoutsX = 68;
  private static int payoutsY = 212;
  private static int payoutsEndX = 410;
  private static int payoutsEndY = 455;
  private static int leverX = 426;
  private static int leverY = 294;
  private static int leverWidth = 49;
  private static int leverHeight = 243;
  private static int holdButtonWidth = 93;
  private static int holdButtonHeight = 45;
  private static int[] holdX = {75, 194, 312};
  private static int[] holdY = {482, 482, 482};
  /**
   * Star light positions from bottom to top; lightOneOn draws at index 0 and lightThreeOn at index
   * 2.
   */
  private static int[] lightX = {429, 429, 429};
  private static int[] lightY = {223, 176, 129};

  /**
   * Sets full-screen mode and the static midlet and instance links that the static methods rely
   * on.
   */
  public SlotCanvas(Midlet owner) {
    super.setFullScreenMode(true);
    midlet = owner;
    instance = this;
  }

  /**
   * Returns the game to its opening values before a new session and sets state 1, so the next
   * refresh() loads the images. sequenceNumber 0 makes processResult() treat the next reply as the
   * first one.
   */
  public static void resetGame() {
    instance = Midlet.canvas;
    verticalAlignNormal = 2;
    verticalAlignPayouts = 2;
    horizontalAlignNormal = 2;
    horizontalAlignPayouts = 2;
    Midlet.sequenceNumber = 0;

    for (int line = 0; line < 5; line++) {
      lineBets[line] = 0;
      winLines[line] = 0;
    }

    phase = 0;
    random = new Random();
    // displayPending lets state 5 make the canvas current once.
    displayPending = true;
    inputLocked = true;
    repaintNeeded = false;
    ready = true;
    payoutsOpen = false;
    bet = 0;
    previousBet = 0;
    pendingWin = 0;
    lastState = 1;
    state = 1;
    needsReload = false;
    // retryAllowed starts true, so the first spin can meet the s62 check in handleAction().
    retryAllowed = true;
  }

  public static void refresh() {
    System.gc();
    // paint() draws from lastState, so it is copied before any work.
    lastState = state;
    if (state == 1) {
      // The array sizes match the indexes paint() uses: ten digits, nine symbols for symbol values
      // 0 to 8, three payline images for bets of 50, 100 and 200, and two lever and two blur
      // frames.
      payline = new Image[3];
      digits = new Image[10];
      symbols = new Image[9];
      lever = new Image[2];
      motion = new Image[2];
      System.gc();

      int index;
      try {
        for (index = 0; index < 10; index++) {
          digits[index] = Image.createImage("/img/a" + index + ".png");
        }

        for (index = 0; index < 9; index++) {
          symbols[index] = Image.createImage("/img/symbol_" + index + ".png");
        }

        for (index = 0; index < 3; index++) {
          payline[index] = Image.createImage("/img/payl_" + index + ".png");
        }

        background = Image.createImage("/img/bck.png");
        bonus = Image.createImage("/img/bonus.png");
        hold_on = Image.createImage("/img/hold_on.png");
        hold_lock = Image.createImage("/img/hold_lock.png");
        jackpot = Image.createImage("/img/jackpot.png");

        for (index = 0; index < 2; index++) {
          lever[index] = Image.createImage("/img/lever_" + index + ".png");
        }

        for (index = 0; index < 2; index++) {
          motion[index] = Image.createImage("/img/motion_" + index + ".png");
        }

        payl_win = Image.createImage("/img/payl_win.png");
        sfx = Image.createImage("/img/sfx.png");
        star_on = Image.createImage("/img/star_on.png");
        point = Image.createImage("/img/point.png");
        payouts = Image.createImage("/img/payouts.png");
        System.gc();
      } catch (Exception e) {
        // Any load failure drops the partial images and returns before the session request, so
        // play does not start with some images missing.
        releaseResources();
        midlet.showAlert(0, Midlet.getText("e1"), "doAction 1 " + e.toString());
        return;
      }

      System.gc();
      // Game type 1 runs locally: setting resultPending lets the caller go straight to
      // processResult with the saved state, with no request sent.
      if (Midlet.gameType == 1) {
        resultPending = true;
      } else {
        // Session request: the user name is encrypted with a key derived from the word username,
        // and the hash covers passKey, the upper-case user name, version and language.
        StringBuffer request = new StringBuffer("opcode=8");
        request.append("&version=");
        request.append(Midlet.version);
        request.append("&phone_id=");
        request.append(Midlet.phoneId);
        request.append("&username=");
        request.append(Midlet.encrypt(Midlet.deriveKey("username"), Midlet.userName));
        request.append("&lang_id=");
        request.append(Midlet.langId);
        request.append("&hash=");
        request.append(Midlet.encrypt(Midlet.deriveKey(Midlet.passKey),
            Midlet.passKey + Midlet.userName.toUpperCase() + Midlet.version + Midlet.langId));
        request.append("&gametype=" + Midlet.gameType);
        request.append("&aid=" + Midlet.aid);
        request.append("&m=" + Midlet.mValue);
        // The answer comes back through setServerData, which sets resultPending so processResult
        // runs on it.
        RequestThread.submit(1, request.toString());
      }
    } else if (state != 2 && state != 3) {
      // States 4 and 5 repaint, and state 5 also makes the canvas current the first time; state 0
      // and other values do nothing here.
      if (state == 4) {
        instance.repaint();
        instance.serviceRepaints();
      } else if (state == 5) {
        instance.repaint();
        instance.serviceRepaints();
        if (displayPending) {
          Midlet.display.setCurrent(instance);
          displayPending = false;
        }
      }
    } else {
      instance.repaint();
      instance.serviceRepaints();
    }

  }

  /**
   * Draws lastState into the off-screen buffer and then copies the buffer to the screen in one
   * call, so the screen does not show a half-drawn frame.
   */
  public final void paint(Graphics screen) {
    // Rebuilt after releaseResources() has dropped the buffer, or when the canvas size has
    // changed.
    if (bufferGraphics == null || bufferImage == null || bufferImage.getWidth() != super.getWidth() || bufferImage.getHeight() != super.getHeight()) {
      bufferImage = Image.createImage(super.getWidth(), super.getHeight());
      bufferGraphics = bufferImage.getGraphics();
    }

    // Offset of the design on the canvas. Example: a canvas 240 wide gives 240 - 480 = -240, so
    // align 2 uses -240 and shows the right half, while align 1 uses 0 and shows the left half. A
    // canvas 600 wide centres the design at (600 - 480) / 2 = 60 with either align.
    originX = super.getWidth() - designWidth < 0 ? super.getWidth() - designWidth : (super.getWidth() - designWidth) / 2;
    originY =
        super.getHeight() - designHeight < 0 ? super.getHeight() - designHeight : (super.getHeight() - designHeight) / 2;
    // Align value 1 pins the design to the top or left edge (offset 0) on small screens. Value 2
    // keeps the bottom or right part in view. The payout table and normal play each keep their own
    // pair of values.
    if (payoutsOpen && horizontalAlignPayouts == 1) {
      originX = super.getWidth() - designWidth < 0 ? 0 : (super.getWidth() - designWidth) / 2;
    }

    if (payoutsOpen && horizontalAlignPayouts == 2) {
      originX =
          super.getWidth() - designWidth < 0 ? super.getWidth() - designWidth : (super.getWidth() - designWidth) / 2;
    }

    if (payoutsOpen && verticalAlignPayouts == 1) {
      originY = super.getHeight() - designHeight < 0 ? 0 : (super.getHeight() - designHeight) / 2;
    }

    if (payoutsOpen && verticalAlignPayouts == 2) {
      originY =
          super.getHeight() - designHeight < 0 ? super.getHeight() - designHeight : (super.getHeight() - designHeight) / 2;
    }

    if (!payoutsOpen && horizontalAlignNormal == 1) {
      originX = super.getWidth() - designWidth < 0 ? 0 : (super.getWidth() - designWidth) / 2;
    }

    if (!payoutsOpen && horizontalAlignNormal == 2) {
      originX = super.getWidth() - designWidth < 0 ? super.getWidth() - designWidth : (super.getWidth() - designWidth) / 2;
    }

    if (!payoutsOpen && verticalAlignNormal == 1) {
      originY = super.getHeight() - designHeight < 0 ? 0 : (super.getHeight() - designHeight) / 2;
    }

    if (!payoutsOpen && verticalAlignNormal == 2) {
      originY =
          super.getHeight() - designHeight < 0 ? super.getHeight() - designHeight : (super.getHeight() - designHeight) / 2;
    }

    canvasWidth = super.getWidth();
    canvasHeight = super.getHeight();
    bufferGraphics.setColor(Midlet.backgroundColor);
    bufferGraphics.fillRect(0, 0, super.getWidth(), super.getHeight());
    Graphics graphics = bufferGraphics;
    int left = originX;
    int top = originY;
    // drawState is read once, so one frame draws a single state.
    int drawState = lastState;
    // Any exception while drawing is swallowed and the buffer is still copied, so a missing image
    // yields a partial frame instead of ending paint().
    try {
      // Only states 2, 4 and 5 draw the machine; state 3 draws the payout table, and other states
      // show only the background colour.
      if (drawState == 2 || drawState == 4 || drawState == 5) {
        graphics.setColor(Midlet.backgroundColor);
        graphics.fillRect(left, top, designWidth, designHeight);
        // In phase 6 the reels are drawn before the background image, so the background lies over
        // them; the other phases draw symbols after it. Reel 0 moves in frames 0 to 6, reel 1 in
        // frames 7 to 13 and reel 2 in frames 14 to 20, and tick() skips the seven frames of a
        // held reel.
        if (phase == 6) {
          if (frame == 0) {
            for (int cell = 0; cell < 9; cell++) {
              int value;
              // nextInt() % 8 lies in -7 to 7; the sign is dropped and 1 added, giving 1 to 8.
              // Example: -5 becomes 5, then 6.
              int symbol = (value = random.nextInt() % 8) < 0 ? value * -1 : value;
              symbol++;
              spinSymbols[cell] = symbol;
            }
          }

          // first reel scrolls in, the others show motion blur unless held
          if (frame <= 6) {
            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 1) {
                if (holds[1]) {
                  graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
                }
              }

              if (cell % 3 == 2) {
                if (holds[2]) {
                  graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
                }
              }
            }

            // Step 0 shows filler only. Steps 1 to 6 move the final symbols in from the top by
            // half a symbol per step; odd steps are drawn 40 pixels higher, with one extra filler
            // below the bottom row.
            int step = frame % 7;
            int row = 1;

            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 0) {
                if (step == 0) {
                  graphics.drawImage(symbols[spinSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  // Worked example for step 3: (3 + 1) / 2 * 3 = 6, so rows 1 to 3 aim at targets
                  // 3, 6 and 9. Rows 1 and 2 pass (row - 1) * 2 <= 3 and show final symbols 3 and
                  // 6, while row 3 fails and shows filler source 0, so target 9 is not read. At
                  // step 6 the targets are 0, 3 and 6, the final column.
                  int target = 9 - (step + 1) / 2 * 3 + (row - 1) * 3;
                  int source = 9 - (step + 1) / 2 * 3 + (row - 1) * 3 - 9;
                  if (step % 2 == 1) {
                    if ((row - 1 << 1) <= step) {
                      graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    } else {
                      graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    }

                    if (row == 3) {
                      graphics.drawImage(symbols[spinSymbols[source + 3]], left + reelX[cell],
                          top + reelY[cell] + reelY[3] - reelY[0] - symbolOffset / 2, 20);
                    }
                  } else if ((row - 1 << 1) < step) {
                    graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell], top + reelY[cell], 20);
                  } else {
                    graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell], top + reelY[cell], 20);
                  }

                  ++row;
                }
              }
            }
          }

          // Reel 1 scrolls with the same arithmetic, offset by one cell; reel 0 is already final,
          // and reel 2 blurs unless held.
          if (!holds[1] && frame >= 7 && frame <= 13) {
            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 0) {
                graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
              }

              if (cell % 3 == 2) {
                if (holds[2]) {
                  graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
                }
              }
            }

            int step = frame % 7;
            int row = 1;

            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 1) {
                if (step == 0) {
                  graphics.drawImage(symbols[spinSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  int target = 9 - (step + 1) / 2 * 3 + (row - 1) * 3 + 1;
                  int source = 9 - (step + 1) / 2 * 3 + (row - 1) * 3 - 9 + 1;
                  if (step % 2 == 1) {
                    if ((row - 1 << 1) <= step) {
                      graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    } else {
                      graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    }

                    if (row == 3) {
                      graphics.drawImage(symbols[spinSymbols[source + 3]], left + reelX[cell],
                          top + reelY[cell] + reelY[3] - reelY[0] - symbolOffset / 2, 20);
                    }
                  } else if ((row - 1 << 1) < step) {
                    graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell], top + reelY[cell], 20);
                  } else {
                    graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell], top + reelY[cell], 20);
                  }

                  ++row;
                }
              }
            }
          }

          // Reel 2 scrolls last, offset by two cells, with reels 0 and 1 final; tick() ends the
          // phase at frame 20, which is step 6.
          if (frame >= 14 && frame <= 20) {
            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 0 || cell % 3 == 1) {
                graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
              }
            }

            int step = frame % 7;
            int row = 1;

            for (int cell = 0; cell < 9; cell++) {
              if (cell % 3 == 2) {
                if (step == 0) {
                  graphics.drawImage(symbols[spinSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
                } else {
                  int target = 9 - (step + 1) / 2 * 3 + (row - 1) * 3 + 2;
                  int source = 9 - (step + 1) / 2 * 3 + (row - 1) * 3 - 9 + 2;
                  if (step % 2 == 1) {
                    if ((row - 1 << 1) <= step) {
                      graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    } else {
                      graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell],
                          top + reelY[cell] - symbolOffset / 2, 20);
                    }

                    if (row == 3) {
                      graphics.drawImage(symbols[spinSymbols[source + 3]], left + reelX[cell],
                          top + reelY[cell] + reelY[3] - reelY[0] - symbolOffset / 2, 20);
                    }
                  } else if ((row - 1 << 1) < step) {
                    graphics.drawImage(symbols[reelSymbols[target]], left + reelX[cell], top + reelY[cell], 20);
                  } else {
                    graphics.drawImage(symbols[spinSymbols[source]], left + reelX[cell], top + reelY[cell], 20);
                  }

                  ++row;
                }
              }
            }
          }
        }

        graphics.drawImage(background, left, top, 20);
        // During the demo without a jackpot, phase 2 hides the lights, holds, decimal point and
        // bet lines, and the demo animation further down draws in their places.
        if (phase != 2 || jackpotWon) {
          // With two lights on and the third off, the third blinks by lightBlinkOn, which tick()
          // flips every 500 ms.
          if (!lightThreeOn && lightOneOn && lightTwoOn && lightBlinkOn) {
            graphics.drawImage(star_on, left + lightX[2], top + lightY[2], 20);
          }

          if (lightThreeOn) {
            graphics.drawImage(star_on, left + lightX[2], top + lightY[2], 20);
          }

          if (lightTwoOn) {
            graphics.drawImage(star_on, left + lightX[1], top + lightY[1], 20);
          }

          if (lightOneOn) {
            graphics.drawImage(star_on, left + lightX[0], top + lightY[0], 20);
          }

          // Held reels show the lock image; in phases 1 and 8, free reels blink on even frames.
          if (holdMode) {
            for (int reel = 0; reel < 3; reel++) {
              if (holds[reel]) {
                graphics.drawImage(hold_lock, left + holdX[reel], top + holdY[reel], 20);
              } else if ((phase == 1 || phase == 8) && frame % 2 == 0) {
                graphics.drawImage(hold_on, left + holdX[reel], top + holdY[reel], 20);
              }
            }
          }
        }

        // Game type 3 shows displayedAmount from the 10^8 digit down to the 10^2 digit, dropping
        // the two digits that the times-100 scaling added. Example: a server value of 1234 becomes
        // 123400 and shows as 0001234.
        if (Midlet.gameType == 3) {
          int divisor = 100000000;

          for (int digit = 0; digit < 7; digit++) {
            graphics.drawImage(digits[displayedAmount / divisor % 10], left + digitsX + digit * digitWidth + digit * digitGap,
                top + digitsY, 20);
            divisor /= 10;
          }
        } else {
          // The other types show bet as seven digits. Example: 42 shows as 0000042.
          int divisor = 1000000;

          for (int digit = 0; digit < 7; digit++) {
            graphics.drawImage(digits[bet / divisor % 10], left + digitsX + digit * digitWidth + digit * digitGap,
                top + digitsY, 20);
            divisor /= 10;
          }
        }

        // Credits that are not whole hundreds show six digits from 10^6 down to 10, with the point
        // image between the last two, so the second decimal is cut off. Example: 1234 shows as
        // 00012.3. Whole hundreds, or credits of 10,000,000 and above, show the digits from 10^7
        // down to 100 with no point, so 1200 shows as 000012.
        if (credits < 10000000 && credits / 100 * 100 != credits) {
          int divisor = 1000000;

          for (int digit = 0; digit < 6; digit++) {
            // In the demo, the sfx image replaces each credit digit.
            if (phase == 2 && !jackpotWon) {
              graphics.drawImage(sfx, left + creditsX + digit * digitWidth + digit * creditGap,
                  top + creditsY, 20);
            } else {
              graphics.drawImage(digits[credits / divisor % 10], left + creditsX + digit * digitWidth + digit * creditGap,
                  top + creditsY, 20);
            }

            divisor /= 10;
          }

          if (phase != 2 || jackpotWon) {
            graphics.drawImage(point, left + pointX, top + pointY, 20);
          }
        } else {
          int divisor = 10000000;

          for (int digit = 0; digit < 6; digit++) {
            if (phase == 2 && !jackpotWon) {
              graphics.drawImage(sfx, left + creditsX + digit * digitWidth + digit * creditGap,
                  top + creditsY, 20);
            } else {
              graphics.drawImage(digits[credits / divisor % 10], left + creditsX + digit * digitWidth + digit * creditGap,
                  top + creditsY, 20);
            }

            divisor /= 10;
          }
        }

        if (phase != 2 || jackpotWon) {
          for (int line = 0; line < 5; line++) {
            if (lineBets[line] > 0) {
              // Bets of 50, 100 and 200 each have their own image; any other positive amount,
              // which adjustSavedBets() can leave, shows image 0.
              int imageIndex = 0;
              if (lineBets[line] == 50) {
                imageIndex = 0;
              }

              if (lineBets[line] == 100) {
                imageIndex = 1;
              }

              if (lineBets[line] == 200) {
                imageIndex = 2;
              }

              graphics.drawImage(payline[imageIndex], left + lineX[line], top + lineY[line], 20);
            }
          }
        }

        // Phases 1, 2, 3 and 8 show the final symbols, phases 4 and 5 blur each free reel while
        // the result is awaited, and phases 7 and 9 show the final symbols under the message box.
        if (phase == 1 || phase == 2 || phase == 3 || phase == 8) {
          for (int cell = 0; cell < 9; cell++) {
            graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
          }
        }

        // The lever alternates its two frames each frame while phase 3 runs.
        if (phase == 3) {
          graphics.drawImage(lever[frame % 2], left + leverX, top + leverY, 20);
          graphics.drawImage(lever[frame % 2], left + leverX, top + leverY, 20);
        }

        if (phase == 4 || phase == 5) {
          for (int cell = 0; cell < 9; cell++) {
            if (cell % 3 == 0) {
              if (holds[0]) {
                graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
              } else {
                graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
              }
            }

            if (cell % 3 == 1) {
              if (holds[1]) {
                graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
              } else {
                graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
              }
            }

            if (cell % 3 == 2) {
              if (holds[2]) {
                graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
              } else {
                graphics.drawImage(motion[frame % 2], left + reelX[cell], top + reelY[cell], 20);
              }
            }
          }
        }

        if (phase == 7 || phase == 9) {
          for (int cell = 0; cell < 9; cell++) {
            graphics.drawImage(symbols[reelSymbols[cell]], left + reelX[cell], top + reelY[cell], 20);
          }
        }

        // Winning lines flash on even frames in phase 7 and throughout the jackpot demo.
        if ((phase == 7 || phase == 2 && jackpotWon) && frame % 2 == 0) {
          for (int line = 0; line < 5; line++) {
            if (winLines[line] > 0) {
              graphics.drawImage(payl_win, left + lineX[line], top + lineY[line], 20);
            }
          }
        }

        if (phase != 2 && bonusBanner) {
          graphics.drawImage(bonus, left + (designWidth - bonus.getWidth()) / 2,
              top + (designHeight - bonus.getHeight()) / 2, 20);
        }

        if (phase == 7 || phase == 9 || phase == 2 && jackpotWon) {
          if (jackpotWon) {
            // The value passed to Midlet.getFont is derived from symbolOffset: 80 * 3 * 60 / 100 -
            // 10 = 134.
            Font font = Midlet.getFont(symbolOffset * 3 * 60 / 100 - 10);
            graphics.setFont(font);
            int textWidth = font.stringWidth(message);
            int textHeight = font.getHeight();
            // The box is as wide as the wider of the text and the jackpot image, and as high as
            // both plus 4, with a 4-pixel margin around it.
            int boxWidth = textWidth > jackpot.getWidth() ? textWidth : jackpot.getWidth();
            int boxHeight = textHeight + jackpot.getHeight() + 4;
            graphics.setColor(Midlet.backgroundColor);
            // On a canvas at least the design size, the box centres in the design; on a smaller
            // canvas it centres on the canvas, so it stays whole even when the design is cut off.
            if (canvasWidth >= designWidth && canvasHeight >= designHeight) {
              graphics.fillRect(left + (designWidth - boxWidth) / 2 - 4, top + (designHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);
              graphics.setColor(255, 205, 0);
              graphics.drawRect(left + (designWidth - boxWidth) / 2 - 4, top + (designHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);
              graphics.drawImage(jackpot, left + (designWidth - boxWidth) / 2,
                  top + (designHeight - boxHeight) / 2, 20);
              graphics.drawString(message, left + (designWidth - textWidth) / 2,
                  top + (designHeight - boxHeight) / 2 + jackpot.getHeight() + 4, 20);
            } else {
              graphics.fillRect((canvasWidth - boxWidth) / 2 - 4, (canvasHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);
              graphics.setColor(255, 205, 0);
              graphics.drawRect((canvasWidth - boxWidth) / 2 - 4, (canvasHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);
              graphics.drawImage(jackpot, (canvasWidth - boxWidth) / 2, (canvasHeight - boxHeight) / 2, 20);
              graphics.drawString(message, (canvasWidth - textWidth) / 2,
                  (canvasHeight - boxHeight) / 2 + jackpot.getHeight() + 4, 20);
            }
          } else {
            // wrapText fills lines up to a null entry and returns the font to draw with; the box
            // grows to fit the widest line.
            String[] lines = new String[20];
            Font font = midlet.wrapText(message, null, designWidth - 10, designHeight - 10, lines);
            int boxWidth = 0;
            int lineCount = 0;

            for (int line = 0; lines[line] != null; ++line) {
              int lineWidth;
              boxWidth = (lineWidth = font.stringWidth(lines[line])) > boxWidth ? lineWidth : boxWidth;
              ++lineCount;
            }

            // Lines are drawn font height + 1 apart, so the box adds one pixel per gap. Example:
            // three lines of height 20 need 60 + 2 = 62.
            int boxHeight = font.getHeight() * lineCount;
            if (lineCount > 1) {
              boxHeight = boxHeight + lineCount - 1;
            }

            graphics.setFont(font);
            graphics.setColor(Midlet.backgroundColor);
            if (canvasWidth >= designWidth && canvasHeight >= designHeight) {
              graphics.fillRect(left + (designWidth - boxWidth) / 2 - 4, top + (designHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);
              graphics.setColor(255, 205, 0);
              graphics.drawRect(left + (designWidth - boxWidth) / 2 - 4, top + (designHeight - boxHeight) / 2 - 4,
                  boxWidth + 8, boxHeight + 8);

              for (int line = 0; lines[line] != null; ++line) {
                graphics.drawString(lines[line], left + (designWidth - boxWidth) / 2,
                    top + (designHeight - boxHeight) / 2 + (font.getHeight() + 1) * line, 20);
              }
            } else {
              graphics.fillRect((canvasWidth - boxWidth) / 2 - 4, (canvasHeight - boxHeight) / 2 - 4, boxWidth + 8, boxHeight + 8);
              graphics.setColor(255, 205, 0);
              graphics.drawRect((canvasWidth - boxWidth) / 2 - 4, (canvasHeight - boxHeight) / 2 - 4, boxWidth + 8, boxHeight + 8);

              for (int line = 0; lines[line] != null; ++line) {
                graphics.drawString(lines[line], (canvasWidth - boxWidth) / 2,
                    (canvasHeight - boxHeight) / 2 + (font.getHeight() + 1) * line, 20);
              }
            }
          }
        }

        // Demo animation: frame % 4 walks the lit hold buttons and stars, and frame % 6 shows all
        // five lines at 0, then one fewer each frame, down to none at 5.
        if (phase == 2 && !jackpotWon) {
          if (frame % 4 == 0) {
            graphics.drawImage(hold_on, left + holdX[0], top + holdY[0], 20);
          }

          if (frame % 4 == 1) {
            graphics.drawImage(hold_on, left + holdX[1], top + holdY[1], 20);
            graphics.drawImage(star_on, left + lightX[2], top + lightY[2], 20);
          }

          if (frame % 4 == 2) {
            graphics.drawImage(hold_on, left + holdX[2], top + holdY[2], 20);
            graphics.drawImage(star_on, left + lightX[1], top + lightY[1], 20);
          }

          if (frame % 4 == 3) {
            graphics.drawImage(star_on, left + lightX[0], top + lightY[0], 20);
          }

          if (frame % 6 == 0) {
            graphics.drawImage(payline[2], left + lineX[3], top + lineY[3], 20);
            graphics.drawImage(payline[1], left + lineX[1], top + lineY[1], 20);
            graphics.drawImage(payline[0], left + lineX[0], top + lineY[0], 20);
            graphics.drawImage(payline[1], left + lineX[2], top + lineY[2], 20);
            graphics.drawImage(payline[2], left + lineX[4], top + lineY[4], 20);
          }

          if (frame % 6 == 1) {
            graphics.drawImage(payline[1], left + lineX[1], top + lineY[1], 20);
            graphics.drawImage(payline[0], left + lineX[0], top + lineY[0], 20);
            graphics.drawImage(payline[1], left + lineX[2], top + lineY[2], 20);
            graphics.drawImage(payline[2], left + lineX[4], top + lineY[4], 20);
          }

          if (frame % 6 == 2) {
            graphics.drawImage(payline[0], left + lineX[0], top + lineY[0], 20);
            graphics.drawImage(payline[1], left + lineX[2], top + lineY[2], 20);
            graphics.drawImage(payline[2], left + lineX[4], top + lineY[4], 20);
          }

          if (frame % 6 == 3) {
            graphics.drawImage(payline[1], left + lineX[2], top + lineY[2], 20);
            graphics.drawImage(payline[2], left + lineX[4], top + lineY[4], 20);
          }

          if (frame % 6 == 4) {
            graphics.drawImage(payline[2], left + lineX[4], top + lineY[4], 20);
          }
        }

        // key help overlay
        if (phase == 8) {
          Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
          graphics.setFont(font);
          int height = font.getHeight();
          char[] exitChars = new char[] {'\u00ab', ',', '0'};
          String exitLabel = new String(exitChars);
          int exitWidth = font.stringWidth(exitLabel);
          graphics.setColor(255, 255, 0);
          graphics.drawRect(left, top + exitButtonY, exitButtonWidth, exitButtonHeight);
          graphics.fillRect(left + exitButtonWidth - exitWidth - 1,
              top + exitButtonY + exitButtonHeight - height, exitWidth + 1, height);
          graphics.setColor(255, 0, 0);
          graphics.drawString(exitLabel, left + exitButtonWidth - exitWidth,
              top + exitButtonY + exitButtonHeight - height, 20);
          char[] spinChars = new char[] {'\u00bb', ',', '6'};
          String spinLabel = new String(spinChars);
          int spinWidth = font.stringWidth(spinLabel);
          graphics.setColor(255, 255, 0);
          graphics.drawRect(left + spinButtonX, top + spinButtonY, spinButtonWidth, spinButtonHeight);
          graphics.drawRect(left + leverX, top + leverY, leverWidth, leverHeight);
          graphics.fillRect(left + spinButtonX + spinButtonWidth - spinWidth - 1,
              top + spinButtonY + spinButtonHeight - height, spinWidth + 1, height);
          graphics.setColor(255, 0, 0);
          graphics.drawString(spinLabel, left + spinButtonX + spinButtonWidth - spinWidth,
              top + spinButtonY + spinButtonHeight - height, 20);
          String payoutsLabel = "*";
          int payoutsWidth = font.stringWidth(payoutsLabel);
          graphics.setColor(255, 255, 0);
          graphics.drawRect(left + payoutsX, top + payoutsY, payoutsEndX - payoutsX,
              payoutsEndY - payoutsY);
          graphics.fillRect(left + payoutsX + payoutsEndX - payoutsX - payoutsWidth - 1,
              top + payoutsY + payoutsEndY - payoutsY - height, payoutsWidth + 1, height);
          graphics.setColor(255, 0, 0);
          graphics.drawString(payoutsLabel, left + payoutsX + payoutsEndX - payoutsX - payoutsWidth,
              top + payoutsY + payoutsEndY - payoutsY - height, 20);

          for (int line = 0; line < 5; line++) {
            graphics.setColor(255, 255, 0);
            graphics.drawRect(left + lineX[line], top + lineY[line], lineButtonWidth, lineButtonHeight);
            String label = Integer.toString(line + 1);
            int labelWidth = font.stringWidth(label);
            graphics.fillRect(left + lineX[line] + lineButtonWidth - labelWidth - 1,
                top + lineY[line] + lineButtonHeight - height, labelWidth + 1, height);
            graphics.setColor(255, 0, 0);
            graphics.drawString(label, left + lineX[line] + lineButtonWidth - labelWidth,
                top + lineY[line] + lineButtonHeight - height, 20);
          }

          for (int reel = 0; reel < 3; reel++) {
            graphics.setColor(255, 255, 0);
            graphics.drawRect(left + holdX[reel], top + holdY[reel], holdButtonWidth, holdButtonHeight);
            String label = Integer.toString(reel + 7);
            int labelWidth = font.stringWidth(label);
            graphics.fillRect(left + holdX[reel] + holdButtonWidth - labelWidth - 1,
                top + holdY[reel] + holdButtonHeight - height, labelWidth + 1, height);
            graphics.setColor(255, 0, 0);
            graphics.drawString(label, left + holdX[reel] + holdButtonWidth - labelWidth,
                top + holdY[reel] + holdButtonHeight - height, 20);
          }
        }
      }

      // The payout table has its own try, so a missing image leaves only the background.
      if (drawState == 3) {
        try {
          graphics.drawImage(payouts, left + (designWidth - payouts.getWidth()) / 2,
              top + (designHeight - payouts.getHeight()) / 2, 20);
        } catch (Exception e) {
        }
      }

      System.gc();
    } catch (Exception e) {
    }

    screen.drawImage(bufferImage, 0, 0, 20);
  }

  /**
   * Shows a notice over the reels (phase 9) until tick() takes it back to phase 1. During the first
   * load (phase 0) only the text is kept, so processResult still takes the answer as the first load.
   * TimeoutWatcher passes false for the flag; the notice has no other form.
   */
  public void showMessage(String title, String text, boolean flag) {
    message = title + ": " + text;
    if (phase != 0) {
      phase = 9;
      frame = 0;
      // lastTickTime 0 restarts the clock in tick(), so the notice lasts its full four frames of
      // 1000 ms before phase 1 returns.
      lastTickTime = 0L;
    }
  }

  public static void setServerData(String data) {
    // processResult() reads this reply; if it is null, processResult() ends with an error alert.
    serverData = data;
    resultPending = true;
  }

  /**
   * Turns a round result into game state. It checks and decodes a server reply, or for game type 1
   * scores the local spin, and then parses the '#'-separated state into score, bets, counters and
   * symbols. In phase 0 it treats the result as the opening load; in any other phase it starts the
   * reel-stop animation.
   */
  public static void processResult() {
    String stateData;
    if (Midlet.gameType != 1) {
      if (serverData == null) {
        midlet.showAlert(0, Midlet.getText("e1"), Midlet.getText("e6"));
        return;
      }

      String status;
      String text;
      String counterField;
      String url;
      String stateField;
      // response fields are separated by '|'
      try {
        // Reply layout: an ignored first field, then status, text, counter, URL, state, bonus
        // amount and jackpot flag, each closed by '|'. A missing '|' at or before the bonus amount
        // makes substring throw, which ends in the error alert.
        int end = serverData.indexOf('|', 0);
        serverData.substring(0, end);
        int start = end + 1;
        end = serverData.indexOf('|', start);
        status = serverData.substring(start, end);
        start = end + 1;
        end = serverData.indexOf('|', start);
        text = serverData.substring(start, end);
        start = end + 1;
        end = serverData.indexOf('|', start);
        counterField = serverData.substring(start, end);
        start = end + 1;
        end = serverData.indexOf('|', start);
        url = serverData.substring(start, end);
        start = end + 1;
        end = serverData.indexOf('|', start);
        stateField = serverData.substring(start, end);
        start = end + 1;
        end = serverData.indexOf('|', start);
        bonusAmount = Integer.parseInt(serverData.substring(start, end)) * 100;
        start = end + 1;
        end = serverData.indexOf('|', start);
        jackpotFlag = 0;
        // The jackpot flag is optional: with no closing '|', indexOf returns -1 and the flag stays
        // 0.
        if (end > 0) {
          jackpotFlag = Integer.parseInt(serverData.substring(start, end));
        }
      } catch (Exception e) {
        midlet.showAlert(0, Midlet.getText("e1"), Midlet.getText("e6"));
        return;
      }

      // Status 10 carries text to show. While firstNotice is set it uses alert kind 1 and clears
      // the flag, and afterwards kind 0. Any status other than 0 or 10 gets the generic error.
      if (status.equals("10")) {
        if (Midlet.firstNotice) {
          Midlet.firstNotice = false;
          midlet.showAlert(1, Midlet.getText("e1"), text);
          return;
        }

        midlet.showAlert(0, Midlet.getText("e1"), text);
        return;
      }

      if (!status.equals("0")) {
        midlet.showAlert(0, Midlet.getText("e1"), Midlet.getText("e6"));
        return;
      }

      // Settings are written only when the account flag changes or, for game type 3, the paid
      // flag.
      if (Midlet.accountActive != 1 || Midlet.gameType == 3 && Midlet.paidMode != 1) {
        Midlet.accountActive = 1;
        if (Midlet.gameType == 3) {
          Midlet.paidMode = 1;
        }

        midlet.saveSettings();
      }

      try {
        // sequenceNumber 0 means this is the first reply since resetGame(), and its counter field,
        // decrypted with the passKey key, seeds the count. Each later reply adds one and uses
        // passKey followed by the count as its key, so the key changes reply by reply and the
        // count has to advance once per reply.
        if (Midlet.sequenceNumber == 0) {
          Midlet.sequenceNumber = Integer.parseInt(Midlet.decrypt(Midlet.deriveKey(Midlet.passKey), Midlet.decode(counterField)));
          stateData = Midlet.decrypt(Midlet.deriveKey(Midlet.passKey), Midlet.decode(stateField));

          try {
            if (url.length() > 0) {
              if ("http://".equals(url.substring(0, 7))) {
                Midlet.serverUrl = url;
              } else {
                Midlet.serverUrl = Midlet.decrypt(Midlet.deriveKey(Midlet.passKey), Midlet.decode(url));
              }

              midlet.saveSettings();
            }
          } catch (Exception e) {
          }
        } else {
          ++Midlet.sequenceNumber;
          stateData = Midlet.decrypt(Midlet.deriveKey(Midlet.passKey + Midlet.sequenceNumber), Midlet.decode(stateField));

          try {
            if (url.length() > 0) {
              if ("http://".equals(url.substring(0, 7))) {
                Midlet.serverUrl = url;
              } else {
                Midlet.serverUrl = Midlet.decrypt(Midlet.deriveKey(Midlet.passKey + Midlet.sequenceNumber), Midlet.decode(url));
              }

              midlet.saveSettings();
            }
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
        midlet.showAlert(0, Midlet.getText("e1"), Midlet.getText("e6"));
        return;
      }
    } else {
      // Game type 1 after a spin: the generator's board is indexed [reel][row] and holds digit
      // characters, and held reels keep their symbols.
      if (phase != 0) {
        char[][] reels = generator.getBoard();

        for (int cell = 0; cell < 9; cell++) {
          if (!holds[cell % 3]) {
            reelSymbols[cell] = Character.digit(reels[cell % 3][cell / 3], 10);
          }
        }

        // A spin outside hold mode may grant a hold round through generator.easy; a hold round
        // does not grant another.
        if (phase != 0) {
          restored = generator.easy;
        } else {
          restored = false;
        }

        if (holdMode) {
          restored = false;
        }

        // Only a spin that grants no hold round is scored. Example: credits 1000, line bets
        // totalling 150 and a win of 400 give a score of 1250.
        if (!restored) {
          multiplier = multiplierBase;
          pendingWin = calculatePayout();
          int totalBet = 0;

          for (int line = 0; line < 5; line++) {
            totalBet += lineBets[line];
          }

          if ((score = credits - totalBet + pendingWin) < 0) {
            credits = 0;
          }

          int sevens = 0;

          for (int cell = 0; cell < 9; cell++) {
            if (reelSymbols[cell] == 7) {
              ++sevens;
            }
          }

          // A count of 3 was used by the last startRound(), so the count restarts before this spin
          // is counted; three or more sevens anywhere in the nine cells add one.
          if (bonusCounter == 3) {
            bonusCounter = 0;
          }

          if (sevens > 2) {
            ++bonusCounter;
          }
        }

        // saveState() writes the board and score into Midlet.savedState, which the parse below
        // reads back.
        saveState();
      }

      // Both paths end with a state string in the same format, parsed below.
      stateData = Midlet.savedState;
    }

    // state fields are separated by '#', list entries by ';'
    try {
      int end = stateData.indexOf('#', 0);
      // A score below 50, the smallest line bet, counts as 0, and the score is capped at 99999900.
      // Example: 30 becomes 0.
      if ((score = Integer.parseInt(stateData.substring(0, end))) < 50) {
        score = 0;
      }

      if (score > 99999900) {
        score = 99999900;
      }

      if (score < 0) {
        score = 0;
      }

      int start = end + 1;
      end = stateData.indexOf('#', start);
      if ((nextBet = Integer.parseInt(stateData.substring(start, end))) < 0) {
        nextBet = 0;
      }

      start = end + 1;
      end = stateData.indexOf('#', start);
      if ((bonusCounter = Integer.parseInt(stateData.substring(start, end))) < 0) {
        bonusCounter = 0;
      }

      start = end + 1;
      end = stateData.indexOf('#', start);
      String betsField = stateData.substring(start, end);
      start = end + 1;
      end = stateData.indexOf('#', start);
      String reelsField = stateData.substring(start, end);
      start = end + 1;
      end = stateData.indexOf('#', start);
      // Field six sets restored; field seven is read but changes nothing.
      if (stateData.substring(start, end).equals("1")) {
        restored = true;
      } else {
        restored = false;
      }

      start = end + 1;
      stateData.substring(start, stateData.indexOf('#', start)).equals("1");
      int position = 0;

      // Both lists need a ';' after each entry; a short list throws and ends in the error alert.
      for (int cell = 0; cell < 9; cell++) {
        int separator = reelsField.indexOf(';', position);
        reelSymbols[cell] = Integer.parseInt(reelsField.substring(position, separator));
        position = separator + 1;
      }

      position = 0;

      for (int line = 0; line < 5; line++) {
        int separator = betsField.indexOf(';', position);
        savedBets[line] = Integer.parseInt(betsField.substring(position, separator));
        position = separator + 1;
      }
    } catch (Exception e) {
      midlet.showAlert(0, Midlet.getText("e1"), Midlet.getText("e6"));
      return;
    }

    // Phase 0 is the opening load: game type 1 builds its generator from the restored board and
    // bonusCounter, and state 5 makes the canvas current. Phase 1 follows, or the key help while
    // Midlet.launchCount is below 11.
    if (phase == 0) {
      if (Midlet.gameType == 1) {
        char[][] cells = new char[3][3];

        for (int cell = 0; cell < 9; cell++) {
          cells[cell % 3][cell / 3] = (char) ('0' + reelSymbols[cell]);
        }

        generator = new ReelGenerator(cells, bonusCounter);
      }

      startRound();
      adjustSavedBets();
      // startRound() copies the parsed bets, adjustSavedBets() trims them to the credits, and
      // applySavedBets() shows them.
      applySavedBets();
      phase = 1;
      if (Midlet.launchCount < 11) {
        phase = 8;
      }

      state = 5;
    } else {
      // After a spin, phase 5 starts the blur and stop animation, and startRound() shows the new
      // values when it ends.
      phase = 5;
    }

    // Frame and timers restart, so the new phase begins at its first frame and the idle time
    // starts over.
    frame = 0;
    lastTickTime = 0L;
    idleSince = 0L;
  }

  /**
   * Runs the action that keyPressed or pointerPressed stored. The codes are the key characters:
   * '0' exits, '6' spins, '1'-'5' set the line bets, '7'-'9' toggle the holds, '*' the payout
   * table, '#' help.
   */
  public static void handleAction() {
    if (pendingAction == Canvas.KEY_NUM0) {
      releaseResources();
      midlet.backToMenu();
    } else if (pendingAction == Canvas.KEY_NUM6) {
      // A spin is refused with a message in phase 7 when credits are 0, or, outside hold mode in
      // game types 1 and 2, when bet is 0.
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else if (credits == 0) {
        message = Midlet.getText("e19");
        phase = 7;
        frame = 0;
      } else if (!holdMode && bet == 0 && Midlet.gameType == 1) {
        message = Midlet.getText("e31");
        phase = 7;
        frame = 0;
      } else if (!holdMode && bet == 0 && Midlet.gameType == 2) {
        message = Midlet.getText("e21");
        phase = 7;
        frame = 0;
      } else {
        int totalBet = 0;

        for (int line = 0; line < 5; line++) {
          totalBet += lineBets[line];
        }

        // With no line bet, the key only unlocks input.
        if (totalBet == 0) {
          inputLocked = false;
        } else if (retryAllowed && Midlet.paidMode == 0 && (Midlet.gameType == 1 || Midlet.gameType == 2) && random.nextInt() % 6 == 0) {
          // With paidMode 0 in game types 1 and 2, about one spin in six shows message s62 instead
          // of spinning; retryAllowed stops this from happening twice in a row.
          message = Midlet.getText("s62");
          phase = 7;
          frame = 0;
          retryAllowed = false;
        } else {
          retryAllowed = true;
          midlet.playSound(4);
          // The spin starts with the lever pull, phase 3, on a fresh clock.
          lastTickTime = 0L;
          phase = 3;
          frame = 0;
          state = 4;
          // Game type 1 counts bet down by one per spin outside hold mode.
          if (!holdMode && Midlet.gameType == 1 && bet > 0) {
            previousBet = bet;
            --bet;
          }

          // Game type 1 spins on a SpinWorker thread, and tick() waits for the worker to clear
          // generator.running before scoring. Starting a spin while a worker is still running
          // throws instead of starting a second one.
          if (Midlet.gameType == 1) {
            Object lock = midlet;
            if (lock == null) {
              lock = new Object();
            }

            if (generator.running) {
              throw new IllegalStateException("Generator still running!");
            }

            generator.running = true;
            (new SpinWorker(generator, holds, lock)).start();
          }
        }
      }
    } else if (pendingAction == Canvas.KEY_STAR) {
      if (payoutsOpen) {
        payoutsOpen = false;
        state = 2;
      } else {
        payoutsOpen = true;
        state = 3;
      }
    } else if (pendingAction == Canvas.KEY_NUM1) {
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else {
        // The if chain reads lineBets, which it does not change, so it picks one step of the cycle
        // 0, 50, 100, 200, 0. The step is kept only if all line bets together still fit into
        // credits. Example: credits 300 with 200 on other lines: going from 50 to 100 is kept
        // (300), but 100 to 200 needs 400, so the line drops to 0.
        if (lineBets[0] == 0) {
          savedBets[0] = 50;
        }

        if (lineBets[0] == 50) {
          savedBets[0] = 100;
        }

        if (lineBets[0] == 100) {
          savedBets[0] = 200;
        }

        if (lineBets[0] == 200) {
          savedBets[0] = 0;
        }

        if (credits >= savedBets[0] + lineBets[1] + lineBets[2] + lineBets[3] + lineBets[4]) {
          lineBets[0] = savedBets[0];
        } else {
          lineBets[0] = 0;
          savedBets[0] = 0;
        }

        lastTickTime = 0L;
        frame = 0;
        state = 2;
      }
    } else if (pendingAction == Canvas.KEY_NUM2) {
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else {
        if (lineBets[1] == 0) {
          savedBets[1] = 50;
        }

        if (lineBets[1] == 50) {
          savedBets[1] = 100;
        }

        if (lineBets[1] == 100) {
          savedBets[1] = 200;
        }

        if (lineBets[1] == 200) {
          savedBets[1] = 0;
        }

        if (credits >= lineBets[0] + savedBets[1] + lineBets[2] + lineBets[3] + lineBets[4]) {
          lineBets[1] = savedBets[1];
        } else {
          lineBets[1] = 0;
          savedBets[1] = 0;
        }

        lastTickTime = 0L;
        frame = 0;
        state = 2;
      }
    } else if (pendingAction == Canvas.KEY_NUM3) {
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else {
        if (lineBets[2] == 0) {
          savedBets[2] = 50;
        }

        if (lineBets[2] == 50) {
          savedBets[2] = 100;
        }

        if (lineBets[2] == 100) {
          savedBets[2] = 200;
        }

        if (lineBets[2] == 200) {
          savedBets[2] = 0;
        }

        if (credits >= lineBets[0] + lineBets[1] + savedBets[2] + lineBets[3] + lineBets[4]) {
          lineBets[2] = savedBets[2];
        } else {
          lineBets[2] = 0;
          savedBets[2] = 0;
        }

        lastTickTime = 0L;
        frame = 0;
        state = 2;
      }
    } else if (pendingAction == Canvas.KEY_NUM4) {
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else {
        if (lineBets[3] == 0) {
          savedBets[3] = 50;
        }

        if (lineBets[3] == 50) {
          savedBets[3] = 100;
        }

        if (lineBets[3] == 100) {
          savedBets[3] = 200;
        }

        if (lineBets[3] == 200) {
          savedBets[3] = 0;
        }

        if (credits >= lineBets[0] + lineBets[1] + lineBets[2] + savedBets[3] + lineBets[4]) {
          lineBets[3] = savedBets[3];
        } else {
          lineBets[3] = 0;
          savedBets[3] = 0;
        }

        lastTickTime = 0L;
        frame = 0;
        state = 2;
      }
    } else if (pendingAction == Canvas.KEY_NUM5) {
      if (credits == 0 && Midlet.gameType == 3) {
        message = Midlet.getText("e23");
        phase = 7;
        frame = 0;
      } else {
        if (lineBets[4] == 0) {
          savedBets[4] = 50;
        }

        if (lineBets[4] == 50) {
          savedBets[4] = 100;
        }

        if (lineBets[4] == 100) {
          savedBets[4] = 200;
        }

        if (lineBets[4] == 200) {
          savedBets[4] = 0;
        }

        if (credits >= lineBets[0] + lineBets[1] + lineBets[2] + lineBets[3] + savedBets[4]) {
          lineBets[4] = savedBets[4];
        } else {
          lineBets[4] = 0;
          savedBets[4] = 0;
        }

        lastTickTime = 0L;
        frame = 0;
        state = 2;
      }
    } else if (pendingAction == Canvas.KEY_NUM7) {
      // Hold toggles; keyPressed passes these keys on only in hold mode.
      holds[0] = !holds[0];
      state = 2;
    } else if (pendingAction == Canvas.KEY_NUM8) {
      holds[1] = !holds[1];
      state = 2;
    } else if (pendingAction == Canvas.KEY_NUM9) {
      holds[2] = !holds[2];
      state = 2;
    } else if (pendingAction == Canvas.KEY_POUND) {
      // Shows the key help for eight frames of 500 ms, or until a key or tap closes it.
      phase = 8;
      lastTickTime = 0L;
      frame = 0;
      state = 2;
    } else if (pendingAction == 0) {
      // Action 0 only redraws the current screen, after a view shift or a dismissed overlay.
      if (payoutsOpen) {
        state = 3;
      } else {
        state = 2;
      }
    }

  }

  /**
   * Checks a key against the current phase and overlays; if the key is accepted, it stores its
   * action in pendingAction and sets repaintNeeded, and most paths leave inputLocked set until the
   * action has run.
   */
  public final void keyPressed(int keyCode) {
    // Any key closes the key help and does nothing else.
    if (phase == 8) {
      phase = 1;
      frame = 0;
      idleSince = 0L;
      pendingAction = 0;
      repaintNeeded = true;
    } else if (!inputLocked) {
      inputLocked = true;
      pendingAction = -1;
      // Outside hold mode in game types 1 and 2, with credits left but bet at 0 after earlier
      // play, the key brings up an alert showing the credits instead.
      if (!holdMode && (Midlet.gameType == 1 || Midlet.gameType == 2) && credits > 0 && bet == 0 && previousBet > 0) {
        // Credits are in hundredths. Example: 1234 shows as 12.34, and 1205 as 12.05.
        midlet.showAlert(0, Midlet.getText("e30"),
            Midlet.getText("e28") + credits / 100 + "." + (credits % 100 < 10 ? "0" : "") + credits % 100 + Midlet.getText("e29"));
      } else if (Midlet.gameType == 1 && credits == 0) {
        midlet.showAlert(0, Midlet.getText("e30"), Midlet.getText("e27"));
      } else {
        Midlet.lastInputTime = System.currentTimeMillis();
        Midlet.onUserInput();
        // The jackpot demo stays at least 8 s after it began; an earlier key only unlocks input.
        if (phase == 2 && jackpotWon) {
          long now = System.currentTimeMillis();
          if (jackpotHoldMillis < now - idleSince) {
            Midlet.endDemo();
            jackpotWon = false;
            phase = 1;
            lastTickTime = 0L;
            idleSince = 0L;
            inputLocked = false;
          } else {
            inputLocked = false;
          }
        } else {
          lastTickTime = 0L;
          idleSince = 0L;
          // A key during the demo, or over the bonus banner or jackpot box, is used up closing it.
          if (phase == 2) {
            phase = 1;
            Midlet.endDemo();
            inputLocked = false;
          } else if (bonusBanner || jackpotWon) {
            bonusBanner = false;
            jackpotWon = false;
            inputLocked = false;
          } else {
            int gameAction = mapKeyToAction(keyCode);
            // Number keys go straight to their action. Other keys, on a screen smaller than the
            // full size, first try to move the view. UP and LEFT set align 1, DOWN and RIGHT align
            // 2.
            if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
              // A shift uses up the key only when it changes the alignment; a key already at that
              // alignment goes on below as a normal key.
              if (super.getHeight() < Midlet.fullHeight) {
                if (gameAction == Canvas.UP) {
                  if (payoutsOpen && verticalAlignPayouts != 1) {
                    verticalAlignPayouts = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }

                  if (!payoutsOpen && verticalAlignNormal != 1) {
                    verticalAlignNormal = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }
                }

                if (gameAction == Canvas.DOWN) {
                  if (payoutsOpen && verticalAlignPayouts != 2) {
                    verticalAlignPayouts = 2;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }

                  if (!payoutsOpen && verticalAlignNormal != 2) {
                    verticalAlignNormal = 2;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }
                }
              }

              if (super.getWidth() < Midlet.fullWidth) {
                if (gameAction == Canvas.LEFT) {
                  if (payoutsOpen && horizontalAlignPayouts != 1) {
                    horizontalAlignPayouts = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }

                  if (!payoutsOpen && horizontalAlignNormal != 1) {
                    horizontalAlignNormal = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }
                }

                if (gameAction == Canvas.RIGHT) {
                  if (payoutsOpen && horizontalAlignPayouts != 2) {
                    horizontalAlignPayouts = 2;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }

                  if (!payoutsOpen && horizontalAlignNormal != 2) {
                    horizontalAlignNormal = 2;
                    pendingAction = 0;
                    repaintNeeded = true;
                    return;
                  }
                }
              }
            }

            // With the payout table open, any other key closes it.
            if (payoutsOpen) {
              pendingAction = Canvas.KEY_STAR;
              repaintNeeded = true;
            } else {
              // Exit and spin also answer to whatever keys Midlet maps to them.
              boolean exitKey = Midlet.isExitKey(keyCode, gameAction);
              boolean spinKey = Midlet.isSpinKey(keyCode, gameAction);
              if (keyCode != Canvas.KEY_NUM0 && !exitKey) {
                if (keyCode != Canvas.KEY_NUM6 && !spinKey) {
                  // Line bets cannot change while the third light is on or in hold mode.
                  if (!lightThreeOn && !holdMode) {
                    if (keyCode == Canvas.KEY_NUM1) {
                      pendingAction = Canvas.KEY_NUM1;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM2) {
                      pendingAction = Canvas.KEY_NUM2;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM3) {
                      pendingAction = Canvas.KEY_NUM3;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM4) {
                      pendingAction = Canvas.KEY_NUM4;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM5) {
                      pendingAction = Canvas.KEY_NUM5;
                      repaintNeeded = true;
                      return;
                    }
                  }

                  if (holdMode) {
                    if (keyCode == Canvas.KEY_NUM7) {
                      pendingAction = Canvas.KEY_NUM7;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM8) {
                      pendingAction = Canvas.KEY_NUM8;
                      repaintNeeded = true;
                      return;
                    }

                    if (keyCode == Canvas.KEY_NUM9) {
                      pendingAction = Canvas.KEY_NUM9;
                      repaintNeeded = true;
                      return;
                    }
                  }

                  if (keyCode == Canvas.KEY_STAR) {
                    pendingAction = Canvas.KEY_STAR;
                    repaintNeeded = true;
                    return;
                  }

                  if (keyCode == Canvas.KEY_POUND) {
                    pendingAction = Canvas.KEY_POUND;
                    repaintNeeded = true;
                  } else if (pendingAction == 0) {
                    repaintNeeded = true;
                  } else {
                    // A key with no action gets here with pendingAction still -1, so input is
                    // unlocked and lastInputTime cleared.
                    inputLocked = false;
                    Midlet.lastInputTime = 0L;
                  }
                } else {
                  pendingAction = Canvas.KEY_NUM6;
                  repaintNeeded = true;
                }
              } else {
                pendingAction = Canvas.KEY_NUM0;
                repaintNeeded = true;
              }
            }
          }
        }
      }
    }
  }

  private static int calculatePayout() {
    int total = 0;
    if (jackpotFlag == 1) {
      jackpotWon = true;
      total = bonusAmount;
    } else {
      jackpotWon = false;
    }

    for (int line = 0; line < 5; line++) {
      winLines[line] = 0;
    }

    int linePayout;
    if (lineBets[0] > 0) {
      linePayout = calculateLinePayout(lineBets[0], 3, 4, 5);
      total += linePayout;
      if (linePayout > 0) {
        winLines[0] = lineBets[0];
      }
    }

    if (lineBets[1] > 0) {
      linePayout = calculateLinePayout(lineBets[1], 0, 1, 2);
      total += linePayout;
      if (linePayout > 0) {
        winLines[1] = lineBets[1];
      }
    }

    if (lineBets[2] > 0) {
      linePayout = calculateLinePayout(lineBets[2], 6, 7, 8);
      total += linePayout;
      if (linePayout > 0) {
        winLines[2] = lineBets[2];
      }
    }

    if (lineBets[3] > 0) {
      linePayout = calculateLinePayout(lineBets[3], 0, 4, 8);
      total += linePayout;
      if (linePayout > 0) {
        winLines[3] = lineBets[3];
      }
    }

    if (lineBets[4] > 0) {
      linePayout = calculateLinePayout(lineBets[4], 6, 4, 2);
      total += linePayout;
      if (linePayout > 0) {
        winLines[4] = lineBets[4];
      }
    }

    return total * multiplier;
  }

  /**
   * Pays the line bet times a factor: 8, 8 and then a non-8 pays 2; three 1s pay 4, 2s 6, 3s 10,
   * 4s 20, 5s 50, 6s 100 and 7s 300; three 8s pay 1000, except for a bet of 200 on game type 3,
   * which pays 0. Symbol 0 and other mixes pay 0.
   */
  private static int calculateLinePayout(int lineBet, int first, int second, int third) {
    int payout = 0;
    if (reelSymbols[first] == 8 && reelSymbols[second] == 8 && reelSymbols[third] != 8) {
      payout = lineBet << 1;
    } else if (reelSymbols[first] == 1 && reelSymbols[second] == 1 && reelSymbols[third] == 1) {
      payout = lineBet << 2;
    } else if (reelSymbols[first] == 2 && reelSymbols[second] == 2 && reelSymbols[third] == 2) {
      payout = lineBet * 6;
    } else if (reelSymbols[first] == 3 && reelSymbols[second] == 3 && reelSymbols[third] == 3) {
      payout = lineBet * 10;
    } else if (reelSymbols[first] == 4 && reelSymbols[second] == 4 && reelSymbols[third] == 4) {
      payout = lineBet * 20;
    } else if (reelSymbols[first] == 5 && reelSymbols[second] == 5 && reelSymbols[third] == 5) {
      payout = lineBet * 50;
    } else if (reelSymbols[first] == 6 && reelSymbols[second] == 6 && reelSymbols[third] == 6) {
      payout = lineBet * 100;
    } else if (reelSymbols[first] == 7 && reelSymbols[second] == 7 && reelSymbols[third] == 7) {
      payout = lineBet * 300;
    } else if (reelSymbols[first] == 8 && reelSymbols[second] == 8 && reelSymbols[third] == 8) {
      if (Midlet.gameType != 3 || lineBet != 200) {
        payout = lineBet * 1000;
      }
    } else {
      payout = 0;
    }

    return payout;
  }

  /**
   * Adds one frame when the current phase's duration has passed and makes the phase changes due on
   * that frame; it also blinks the third light and runs the idle timers. Calls made sooner than
   * the duration only update the timers and the blink.
   */
  public static void tick() {
    // lastTickTime 0 means start the clock at frame 0; the message, spin and input code set it to
    // restart a phase.
    if (lastTickTime == 0L) {
      lastTickTime = System.currentTimeMillis();
      frame = 0;
    }

    long now = System.currentTimeMillis();
    long duration = phaseDurations[phase];
    if (!lightThreeOn && lightOneOn && lightTwoOn && lastLightToggle < now - lightBlinkMillis) {
      lastLightToggle = System.currentTimeMillis();
      lightBlinkOn = !lightBlinkOn;
    }

    // After 60 s idle in phase 1, a sound plays and the demo starts; in the demo, the sound
    // repeats every 30 s.
    if (phase == 1 || phase == 2) {
      if (idleSince == 0L) {
        idleSince = System.currentTimeMillis();
      }

      long idleNow = System.currentTimeMillis();
      if (phase == 1) {
        if (demoDelayMillis < idleNow - idleSince) {
          midlet.playSound(3);
          idleSince = System.currentTimeMillis();
          phase = 2;
        }
      } else if (pingIntervalMillis < idleNow - idleSince) {
        midlet.playSound(3);
        idleSince = System.currentTimeMillis();
      }
    }

    // At most one frame is added per call, however long the gap. Example: phase 3 at 500 ms
    // reaches frame 3 after about 1.5 s.
    if (now - lastTickTime > duration) {
      lastTickTime = System.currentTimeMillis();
      ++frame;
      if (phase == 3 && frame >= 3) {
        phase = 4;
        frame = 0;
        // Server game types send the spin request as phase 4 begins: opcode 1 for type 2 and
        // opcode 2 for type 3. The line bets go as a list such as 50;0;100;0;0; and the holds as
        // three 0 or 1 characters such as 010, both encrypted with the key for the current
        // sequence number.
        if (Midlet.gameType != 1) {
          StringBuffer request = new StringBuffer();
          if (Midlet.gameType == 2) {
            request.append("opcode=1");
          }

          if (Midlet.gameType == 3) {
            request.append("opcode=2");
          }

          request.append("&username=");
          request.append(Midlet.encrypt(Midlet.deriveKey("username"), Midlet.userName));
          request.append("&lang_id=");
          request.append(Midlet.langId);
          request.append("&version=");
          request.append(Midlet.version);
          request.append("&pls=");
          String bets = "";

          for (int line = 0; line < 5; line++) {
            bets = bets + Integer.toString(lineBets[line]) + ";";
          }

          request.append(Midlet.encrypt(Midlet.deriveKey(Midlet.passKey + Midlet.sequenceNumber), bets));
          request.append("&holds=");
          String holdFlags = "";

          for (int reel = 0; reel < 3; ++reel) {
            if (holds[reel]) {
              holdFlags = holdFlags + "1";
            } else {
              holdFlags = holdFlags + "0";
            }
          }

          request.append(Midlet.encrypt(Midlet.deriveKey(Midlet.passKey + Midlet.sequenceNumber), holdFlags));
          request.append("&hash=");
          request.append(Midlet.encrypt(Midlet.deriveKey(Midlet.passKey + Midlet.sequenceNumber), Midlet.passKey + Midlet.userName.toUpperCase()));
          RequestThread.submit(1, request.toString());
        }
      }

      // Game type 1 scores once the worker has cleared generator.running; server game types stay
      // in phase 4 until their reply has been processed.
      if (phase == 4 && Midlet.gameType == 1 && !generator.running) {
        processResult();
      }

      // Phase 5 blurs for three frames of 100 ms, and then the stop begins.
      if (phase == 5 && frame > 2) {
        phase = 6;
        frame = 0;
      }

      // The stop sound plays at step 4 of each reel's seven frames.
      if (phase == 6 && (frame == 4 || frame == 11 || frame == 18)) {
        midlet.playSound(5);
      }

      // Held reels skip their seven frames. These checks run in order, so with all three reels
      // held the frame jumps to 21 in one call and the phase ends at once.
      if (holds[0] && phase == 6 && frame == 0) {
        frame = 7;
      }

      if (holds[1] && phase == 6 && frame == 7) {
        frame = 14;
      }

      if (holds[2] && phase == 6 && frame == 14) {
        frame = 21;
      }

      // When all reels stand, startRound() shows the new values; a round that opens a hold round
      // returns to idle without being scored.
      if (phase == 6 && frame >= 20) {
        frame = 0;
        startRound();
        if (holdMode) {
          phase = 1;
          idleSince = 0L;
          return;
        }

        // Otherwise the payout is worked out again from the new symbols and the new multiplier.
        if ((pendingWin = calculatePayout()) > 0) {
          int win = pendingWin;
          StringBuffer text = new StringBuffer(Midlet.getText("s25"));
          // Win in hundredths. Example: 1250 gives "12.50", 1205 gives "12.05", and 1200 gives "12"
          // with no decimals.
          if (win == win / 100 * 100) {
            text.append(Integer.toString(win / 100));
          } else {
            text.append(Integer.toString(win / 100));
            text.append(".");
            if (win - win / 100 * 100 < 10) {
              text.append("0");
            }
            text.append(Integer.toString(win - win / 100 * 100));
          }

          message = text.toString();
          // A jackpot returns to phase 1 with idleSince 1, so the next tick() finds more than 60 s
          // idle and starts the demo, which then draws the jackpot box and flashing lines.
          if (jackpotWon) {
            phase = 1;
            idleSince = 1L;
          } else {
            phase = 7;
          }
        } else {
          // With no win, play returns to idle at once and the waiting bets take effect.
          phase = 1;
          idleSince = 0L;
          applySavedBets();
        }
      }

      // The win sound plays on frame 3 of the message, which lasts ten frames of 250 ms.
      if (phase == 7 && frame == 3 && pendingWin > 0) {
        midlet.playSound(10);
      }

      if (phase == 7 && frame >= 10) {
        phase = 1;
        idleSince = 0L;
        pendingWin = 0;
        applySavedBets();
      }

      // The key help closes after eight frames of 500 ms, and the notice below after four frames
      // of 1000 ms.
      if (phase == 8 && frame >= 8) {
        phase = 1;
        idleSince = 0L;
      }

      if (phase == 9 && frame >= 4) {
        phase = 1;
        idleSince = 0L;
      }

      // Each new frame sets state 2, the redraw request that refresh() acts on.
      state = 2;
    }

  }

  /**
   * Moves the parsed result into what the screen shows: credits, bet, amount and line bets.
   * Outside a restored round it also rebuilds the lights and multiplier from bonusCounter. Holds
   * are cleared, hold mode follows restored, and the bets are trimmed to the credits.
   */
  private static void startRound() {
    // Game type 1 keeps the previousBet set in handleAction().
    if (Midlet.gameType != 1) {
      previousBet = bet;
    }

    bet = nextBet;
    credits = score;
    displayedAmount = bonusAmount;

    for (int line = 0; line < 5; line++) {
      lineBets[line] = savedBets[line];
    }

    if (!restored) {
      // multiplier takes the base left by the previous round before the base is recomputed, so the
      // tenfold base set when bonusCounter reaches 3 pays on the following round.
      multiplier = multiplierBase;
      lightBlinkOn = false;
      lastLightToggle = 0L;
      bonusBanner = false;
      lightThreeOn = false;
      lightTwoOn = false;
      lightOneOn = false;
      multiplierBase = 1;
      if (bonusCounter == 1) {
        lightOneOn = true;
      }

      if (bonusCounter == 2) {
        lightTwoOn = true;
        lightOneOn = true;
      }

      if (bonusCounter == 3) {
        bonusBanner = true;
        lightThreeOn = true;
        lightTwoOn = true;
        lightOneOn = true;
        multiplierBase = 10;
      }
    }

    for (int reel = 0; reel < 3; reel++) {
      holds[reel] = false;
    }

    holdMode = restored;
    adjustSavedBets();
  }

  // lowers the saved line bets, last line first, until they fit into the credits
  private static void adjustSavedBets() {
    int available = credits;
    int leftover = 0;
    int[] previous = new int[5];
    if (!holdMode) {
      int total = 0;

      for (int line = 0; line < 5; line++) {
        total += savedBets[line];
        previous[line] = savedBets[line];
      }

      if (total > available) {
        trim:
        {
          total = 0;
          savedBets[4] = 0;

          for (int line = 0; line < 5; line++) {
            total += savedBets[line];
          }

          if (total <= available) {
            if (available - total == 150) {
              savedBets[4] = 100;
              return;
            }

            savedBets[4] = available - total;
            return;
          }

          total = 0;
          savedBets[3] = 0;

          int line;
          for (line = 0; line < 5; line++) {
            total += savedBets[line];
          }

          if (total <= available) {
            if (available - total == 150) {
              savedBets[3] = 100;
              leftover = 50;
            } else {
              savedBets[3] = available - total;
            }
            break trim;
          }

          total = 0;
          savedBets[2] = 0;

          for (line = 0; line < 5; line++) {
            total += savedBets[line];
          }

          if (total <= available) {
            if (available - total == 150) {
              savedBets[2] = 100;
              leftover = 50;
            } else {
              savedBets[2] = available - total;
            }
            break trim;
          }

          total = 0;
          savedBets[1] = 0;

          for (line = 0; line < 5; line++) {
            total += savedBets[line];
          }

          if (total <= available) {
            if (available - total == 150) {
              savedBets[1] = 100;
              leftover = 50;
            } else {
              savedBets[1] = available - total;
            }
            break trim;
          }

          total = 0;
          savedBets[0] = 0;

          for (line = 0; line < 5; line++) {
            total += savedBets[line];
          }

          if (available - total == 150) {
            savedBets[0] = 100;
            leftover = 50;
          } else {
            savedBets[0] = available - total;
          }
        }

        if (leftover > 0) {
          for (int line = 0; line < 5; line++) {
            if (leftover > 0 && previous[line] > 0 && savedBets[line] == 0) {
              savedBets[line] = leftover;
              leftover = 0;
            }
          }
        }

      }
    }
  }

  /**
   * Shows the waiting bets and clears the win marks; game type 1 writes the state again when the
   * bet total has changed.
   */
  private static void applySavedBets() {
    int previousTotal = 0;
    int line;
    if (Midlet.gameType == 1) {
      for (line = 0; line < 5; line++) {
        previousTotal += lineBets[line];
      }
    }

    for (line = 0; line < 5; line++) {
      lineBets[line] = savedBets[line];
    }

    if (Midlet.gameType == 1) {
      int newTotal = 0;

      for (int index = 0; index < 5; index++) {
        newTotal += lineBets[index];
      }

      if (newTotal != previousTotal) {
        saveState();
      }
    }

    for (line = 0; line < 5; line++) {
      winLines[line] = 0;
    }

  }

  /**
   * Drops the images, buffer, random source and generator, and sets state and phase to 0 with
   * needsReload, so a later session has to reload everything; an open request is cancelled.
   */
  public static void releaseResources() {
    needsReload = true;
    state = 0;
    phase = 0;
    inputLocked = false;
    repaintNeeded = false;
    resultPending = false;
    payoutsOpen = false;
    if (Midlet.activeRequest != null) {
      RequestThread.cancel();
    }

    background = null;
    payline = null;
    digits = null;
    symbols = null;
    lever = null;
    motion = null;
    jackpot = null;
    bonus = null;
    hold_on = null;
    hold_lock = null;
    payl_win = null;
    sfx = null;
    star_on = null;
    point = null;
    payouts = null;
    bufferImage = null;
    bufferGraphics = null;
    random = null;
    generator = null;
    System.gc();
  }

  /**
   * Releases everything, then clears the public running flag.
   */
  public static void shutdown() {
    releaseResources();
    running = false;
  }

  /**
   * Maps touches to the same key codes the keypad uses, so keyPressed alone decides what is
   * allowed. Example: a tap on line button 3 sends keyPressed(Canvas.KEY_NUM3).
   */
  public final void pointerPressed(int x, int y) {
    // A tap closes the key help and does nothing else.
    if (phase == 8) {
      phase = 1;
      frame = 0;
      idleSince = 0L;
      pendingAction = 0;
      repaintNeeded = true;
    } else {
      // This part does not lock input itself: taps passed on to keyPressed are locked there, and
      // the view shifts below set inputLocked themselves.
      if (!inputLocked) {
        Midlet.onUserInput();
        if (phase == 2 && jackpotWon) {
          long now = System.currentTimeMillis();
          if (jackpotHoldMillis < now - idleSince) {
            Midlet.endDemo();
            jackpotWon = false;
            phase = 1;
            lastTickTime = 0L;
            idleSince = 0L;
            inputLocked = false;
          } else {
            inputLocked = false;
          }
        } else {
          lastTickTime = 0L;
          idleSince = 0L;
          if (phase == 2) {
            phase = 1;
            Midlet.endDemo();
            inputLocked = false;
          } else {
            if (bonusBanner || jackpotWon) {
              bonusBanner = false;
              jackpotWon = false;
              inputLocked = false;
              return;
            }

            if (payoutsOpen) {
              if (super.getHeight() < Midlet.fullHeight) {
                // With the payout table open, on a small screen, a tap in the top or bottom third
                // (or left or right third) moves the view before the tap is treated as closing it.
                if (y < super.getHeight() / 3) {
                  if (verticalAlignPayouts != 1) {
                    verticalAlignPayouts = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    inputLocked = true;
                    return;
                  }
                } else if (y > (super.getHeight() << 1) / 3 && verticalAlignPayouts != 2) {
                  verticalAlignPayouts = 2;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }
              }

              if (super.getWidth() < Midlet.fullWidth) {
                if (x < super.getWidth() / 3) {
                  if (horizontalAlignPayouts != 1) {
                    horizontalAlignPayouts = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    inputLocked = true;
                    return;
                  }
                } else if (x > (super.getWidth() << 1) / 3 && horizontalAlignPayouts != 2) {
                  horizontalAlignPayouts = 2;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }
              }

              // Any other tap while the table is open closes it.
              keyPressed(Canvas.KEY_STAR);
            } else if (x >= originX && x <= originX + exitButtonWidth && y >= originY + exitButtonY
                && y <= originY + exitButtonY + exitButtonHeight) {
              // These hit tests use the origin from the last paint(); the lever further on counts
              // as a second spin button.
              keyPressed(Canvas.KEY_NUM0);
            } else if (x >= originX + spinButtonX && x <= originX + spinButtonX + spinButtonWidth
                && y >= originY + spinButtonY && y <= originY + spinButtonY + spinButtonHeight) {
              keyPressed(Canvas.KEY_NUM6);
            } else if (x >= originX + leverX && x <= originX + leverX + leverWidth && y >= originY + leverY
                && y <= originY + leverY + leverHeight) {
              keyPressed(Canvas.KEY_NUM6);
            } else if (x >= originX + payoutsX && x <= originX + payoutsEndX && y >= originY + payoutsY
                && y <= originY + payoutsEndY) {
              keyPressed(Canvas.KEY_STAR);
            } else {
              for (int line = 0; line < 5; line++) {
                if (x >= originX + lineX[line] && x <= originX + lineX[line] + lineButtonWidth
                    && y >= originY + lineY[line] && y <= originY + lineY[line] + lineButtonHeight) {
                  keyPressed(line + Canvas.KEY_NUM1);
                  return;
                }
              }

              for (int reel = 0; reel < 3; reel++) {
                if (x >= originX + holdX[reel] && x <= originX + holdX[reel] + holdButtonWidth
                    && y >= originY + holdY[reel] && y <= originY + holdY[reel] + holdButtonHeight) {
                  keyPressed(reel + Canvas.KEY_NUM7);
                  return;
                }
              }

              // On a short screen, a tap on either digit panel flips the vertical alignment, with
              // a 1-pixel margin: the upper panel spans 7 * 32 + 6 * 8 = 272 pixels and the
              // credits panel 6 * 32 + 5 * 8 = 232.
              if (super.getHeight() < Midlet.fullHeight) {
                if (x >= originX + digitsX - 1 && x <= originX + digitsX - 1 + digitWidth * 7
                    + digitGap * 6 + 1 && y >= originY + digitsY - 1
                    && y <= originY + digitsY - 1 + digitsHeight + 1) {
                  verticalAlignNormal = verticalAlignNormal == 1 ? 2 : 1;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }

                if (x >= originX + creditsX - 1 && x <= originX + creditsX - 1 + digitWidth * 6
                    + creditGap * 5 + 1 && y >= originY + creditsY - 1
                    && y <= originY + creditsY - 1 + digitsHeight + 1) {
                  verticalAlignNormal = verticalAlignNormal == 1 ? 2 : 1;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }

                if (y < super.getHeight() / 3) {
                  if (verticalAlignNormal != 1) {
                    verticalAlignNormal = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    inputLocked = true;
                    return;
                  }
                } else if (y > (super.getHeight() << 1) / 3 && verticalAlignNormal != 2) {
                  verticalAlignNormal = 2;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }
              }

              if (super.getWidth() < Midlet.fullWidth) {
                if (x < super.getWidth() / 3) {
                  if (horizontalAlignNormal != 1) {
                    horizontalAlignNormal = 1;
                    pendingAction = 0;
                    repaintNeeded = true;
                    inputLocked = true;
                    return;
                  }
                } else if (x > (super.getWidth() << 1) / 3 && horizontalAlignNormal != 2) {
                  horizontalAlignNormal = 2;
                  pendingAction = 0;
                  repaintNeeded = true;
                  inputLocked = true;
                  return;
                }
              }

              // A tap that hits nothing else opens the key help directly, without the checks
              // keyPressed makes.
              pendingAction = Canvas.KEY_POUND;
              repaintNeeded = true;
              inputLocked = true;
            }
          }
        }
      }
    }
  }

  /**
   * getGameAction throws IllegalArgumentException for a key code it does not know, and the 0
   * returned then matches no direction.
   */
  private int mapKeyToAction(int keyCode) {
    int gameAction;

    try {
      gameAction = super.getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = 0;
    }

    return gameAction;
  }

  /**
   * Writes the state in the layout processResult() parses: score#bet#bonusCounter#, five bets each
   * followed by ;, #, nine symbols each followed by ;, then #restored flag#1#. Example start:
   * 1250#3#0#50;0;100;0;0;#. A score of 0 also sets bet to 0, and the settings are saved
   * afterwards.
   */
  private static void saveState() {
    if (score == 0) {
      bet = 0;
    }

    Midlet.savedState = score + "#" + bet + "#" + bonusCounter + "#";

    int index;
    for (index = 0; index < 5; index++) {
      Midlet.savedState = Midlet.savedState + lineBets[index] + ";";
    }

    Midlet.savedState = Midlet.savedState + "#";

    for (index = 0; index < 9; index++) {
      Midlet.savedState = Midlet.savedState + reelSymbols[index] + ";";
    }

    if (restored) {
      Midlet.savedState = Midlet.savedState + "#1#1#";
    } else {
      Midlet.savedState = Midlet.savedState + "#0#1#";
    }

    midlet.saveSettings();
  }
}
