/*
 * Drives the offline game end to end in the headless emulator and checks the rules by reading
 * SlotCanvas statics through reflection. Each test launches on an empty record store, then
 * replaces Midlet.savedState before play starts the game. Outcomes come from random reels, so most
 * assertions recompute the expected credits from the reels left in the saved state, using the
 * payout table and lines copied here. The @After stop waits for the Midlet, RequestThread and
 * Watchdog run loops to end so the next launch finds no thread from the last one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** Offline play (game type 1): jobs 1-8 through Midlet and SlotCanvas, then the rules they rest on. */
public class GameTest {
  /**
   * Pay per bet unit for three of a symbol, indexed by symbol number; index 0 is never a symbol on
   * the shown boards.
   */
  private static final int[] PAYS = {0, 4, 6, 10, 20, 50, 100, 300, 1000};
  /**
   * Board cells 0-8 row by row; the lines are the middle, top and bottom rows, then the two
   * diagonals, in the same order as lineBets.
   */
  private static final int[][] LINES = {{3, 4, 5}, {0, 1, 2}, {6, 7, 8}, {0, 4, 8}, {6, 4, 2}};
  private static final String REELS = "1;2;3;4;5;6;1;2;3;";
  private Midlet midlet;

  @After
  public void stop() throws Exception {
    Emulator.stop(midlet);
  }

  /**
   * Reads a static field of SlotCanvas, private or not.
   */
  private static Object slot(String name) throws Exception {
    return Emulator.get(SlotCanvas.class, name);
  }

  /** Launches with this saved state and shows the game past the key help. */
  private void play(String state) throws Exception {
    // launch runs startApp, so the fresh store and the default state are loaded first and the next
    // line's state replaces them.
    midlet = Emulator.launch();
    Midlet.savedState = state;
    Emulator.play(midlet);
    // launchCount is 1 after launch on an empty store, and the game opens on the key help (phase
    // 8), which '#' dismisses.
    assertEquals("key help on an early launch", 8, SlotCanvas.phase);
    Emulator.press('#');
  }

  /**
   * Fields of the saved state: credits, spins left, bonus counter, line bets, reels and hold flag;
   * split drops the trailing empty field.
   */
  private static String[] fields() {
    return Midlet.savedState.split("#");
  }

  private static int[] numbers(String list) {
    String[] parts = list.split(";");
    int[] numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return numbers;
  }

  /** What the lines pay on these reels, by the payout table. */
  private static int win(int[] reels, int[] bets) {
    int win = 0;
    for (int line = 0; line < 5; line++) {
      int a = reels[LINES[line][0]], b = reels[LINES[line][1]], c = reels[LINES[line][2]];
      // Two 8s followed by a non-8 pay twice the bet. For example, top row 8,8,3 on a 50 bet gives
      // 100, and 5,5,5 on a 100 bet gives 100*PAYS[5]=5000.
      win += a == 8 && b == 8 && c != 8 ? bets[line] * 2 : a == b && b == c ? bets[line] * PAYS[a] : 0;
    }
    return win;
  }

  @Test
  public void startShowsTheMenuCountsTheLaunchAndExitEndsTheMidlet() throws Exception {
    midlet = Emulator.launch();
    List menu = Emulator.shown(List.class);
    assertEquals(3, menu.size());
    assertEquals(Midlet.getText("m2"), menu.getString(1));
    assertEquals(1, Midlet.launchCount);
    Emulator.stop(midlet);
    midlet = Emulator.relaunch();
    assertEquals(2, Midlet.launchCount);
    Emulator.menu(midlet, 2);
    assertFalse(SlotCanvas.running);
  }

  @Test
  public void defineKeysRefusesReservedKeysSavesThemAndTheGameUsesThem() throws Exception {
    midlet = Emulator.launch();
    Emulator.menu(midlet, 1);
    MainCanvas keys = Emulator.shown(MainCanvas.class);
    int up = -1;
    // Key code -1 is the up arrow; each of these four must be refused with text s23.
    for (int refused : new int[] {'5', '*', '#', up}) {
      keys.keyPressed(refused);
      assertEquals(Midlet.getText("s23"), Emulator.get(MainCanvas.class, "errorText"));
    }
    keys.keyPressed('q');
    // The second press of the same key is refused as already taken (s24); 'w' then becomes the
    // exit key and the menu returns.
    keys.keyPressed('q');
    assertEquals(Midlet.getText("s24"), Emulator.get(MainCanvas.class, "errorDetail"));
    keys.keyPressed('w');
    Emulator.shown(List.class);
    Emulator.stop(midlet);

    midlet = Emulator.relaunch();
    assertEquals('q', Midlet.savedFirstKeys[0]);
    assertEquals('w', Midlet.savedSecondKeys[0]);
    // Saved keys replace the defaults, so the right soft key -7 no longer spins.
    assertFalse(Midlet.isSpinKey(-7, 0));
    Emulator.play(midlet);
    Emulator.press('#');
    Emulator.press('q');
    // The new spin key either spins, using one of the 30 spins, or brings the trial notice.
    assertTrue(Emulator.nagged() || fields()[1].equals("29"));
    Midlet.canvas.keyPressed('w');
    Emulator.shown(List.class);
    assertTrue(SlotCanvas.needsReload);
  }

  @Test
  public void offlineSpinPaysTheLinesAndSavesTheState() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.press('2');
    Emulator.press('2');
    assertArrayEquals(new int[] {50, 100, 0, 0, 0}, (int[]) slot("lineBets"));
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    String[] state = fields();
    int[] reels = numbers(state[4]);
    assertEquals("29", state[1]);
    // Bets 50 and 100 on the first two lines cost 150 per spin.
    int win = win(reels, new int[] {50, 100, 0, 0, 0});
    if (state[5].equals("1")) {
      assertEquals("a spin that grants a hold round is not scored", "10000", state[0]);
    } else {
      assertEquals(10000 - 150 + win, Integer.parseInt(state[0]));
      if (win > 0) {
        assertTrue(String.valueOf(slot("message")).startsWith(Midlet.getText("s25")));
      }
    }
    String saved = Midlet.savedState;
    Emulator.stop(midlet);
    midlet = Emulator.relaunch();
    assertEquals(saved, Midlet.savedState);
  }

  @Test
  public void lineBetsCycleWithinTheCredits() throws Exception {
    play("300#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    int[] bets = (int[]) slot("lineBets");
    Emulator.press('1');
    assertEquals(100, bets[0]);
    Emulator.press('1');
    assertEquals(200, bets[0]);
    Emulator.press('2');
    Emulator.press('2');
    assertEquals(100, bets[1]);
    Emulator.press('2');
    assertEquals("200 + 200 is more than the 300 credits", 0, bets[1]);
    Emulator.press('1');
    assertEquals(0, bets[0]);
  }

  @Test
  public void linePayoutsFollowThePayoutTable() throws Exception {
    play("100000#30#0#0;0;0;0;0;#" + REELS + "#0#1#");
    int[] reels = (int[]) slot("reelSymbols");
    int[] bets = (int[]) slot("lineBets");
    System.arraycopy(new int[] {8, 8, 3, 5, 5, 5, 8, 8, 8}, 0, reels, 0, 9);
    System.arraycopy(new int[] {100, 50, 200, 50, 0}, 0, bets, 0, 5);
    Emulator.set(SlotCanvas.class, "multiplier", 1);
    // Middle row 5,5,5 at 100 pays 5000, top 8,8,3 at 50 pays 100, bottom 8,8,8 at 200 pays
    // 200*1000; the diagonals 8,5,8 and 8,5,3 pay nothing.
    assertEquals(5000 + 100 + 200000, Emulator.call(SlotCanvas.class, "calculatePayout"));
    assertArrayEquals(new int[] {100, 50, 200, 0, 0}, (int[]) slot("winLines"));
    Emulator.set(SlotCanvas.class, "multiplier", 10);
    assertEquals(10 * 205100, Emulator.call(SlotCanvas.class, "calculatePayout"));
    // gameType is static; the next launch resets it, since startApp reads it from the "gametype"
    // property, which defaults to 1.
    Midlet.gameType = 3;
    Emulator.set(SlotCanvas.class, "multiplier", 1);
    assertEquals("three 8s on a 200 line pay only the jackpot in type 3", 5100,
        Emulator.call(SlotCanvas.class, "calculatePayout"));
  }

  @Test
  public void holdRoundKeepsTheHeldReelsAndUsesNoBetUnit() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#1#1#");
    assertTrue((Boolean) slot("holdMode"));
    Emulator.press('1');
    assertEquals("no line bets in a hold round", 50, ((int[]) slot("lineBets"))[0]);
    Emulator.press('7');
    Emulator.press('9');
    assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) slot("holds"));
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    String[] state = fields();
    int[] reels = numbers(state[4]);
    int[] before = numbers(REELS);
    // Visits cells 0,2,3,5,6,8, the first and third columns, which keys '7' and '9' held.
    for (int cell = 0; cell < 9; cell += cell % 3 == 0 ? 2 : 1) {
      assertEquals(before[cell], reels[cell]);
    }
    assertEquals("30", state[1]);
    assertEquals("0", state[5]);
    assertEquals(10000 - 50 + win(reels, new int[] {50, 0, 0, 0, 0}), Integer.parseInt(state[0]));
    Emulator.stop(midlet);

    // With all three reels held, the top row 5,5,5 at 50 must pay 50*PAYS[5]=2500, so credits end
    // at 10000-50+2500=12450 and the hold flag clears.
    play("10000#30#0#0;50;0;0;0;#5;5;5;1;2;3;4;6;8;#1#1#");
    Emulator.press('7');
    Emulator.press('8');
    Emulator.press('9');
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    assertEquals("all three held: the same board pays its top row",
        (10000 - 50 + 50 * 50) + "#30#0#0;50;0;0;0;#5;5;5;1;2;3;4;6;8;#0#1#", Midlet.savedState);
  }

  @Test
  public void bonusCounterLightsTheStarsAndTheThirdPaysTenTimes() throws Exception {
    play("10000#30#2#50;0;0;0;0;#" + REELS + "#0#1#");
    assertTrue((Boolean) slot("lightTwoOn"));
    assertFalse((Boolean) slot("lightThreeOn"));
    Emulator.stop(midlet);
    play("10000#30#3#50;0;0;0;0;#" + REELS + "#0#1#");
    assertTrue((Boolean) slot("lightThreeOn"));
    assertTrue((Boolean) slot("bonusBanner"));
    Emulator.press('#');
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    String[] state = fields();
    int[] reels = numbers(state[4]);
    if (state[5].equals("0")) {
      int sevens = 0;
      for (int reel : reels) {
        sevens += reel == 7 ? 1 : 0;
      }
      // After a bonus spin the counter becomes 1 when the board holds more than two 7s, otherwise
      // 0, and the line win counts ten times.
      assertEquals(sevens > 2 ? "1" : "0", state[2]);
      assertEquals(10000 - 50 + 10 * win(reels, new int[] {50, 0, 0, 0, 0}), Integer.parseInt(state[0]));
    }
  }

  @Test
  public void trialAndOutOfSpinsNoticesStayInForce() throws Exception {
    play("1000000#80#0#50;0;0;0;0;#" + REELS + "#0#1#");
    boolean nag = false;
    // The notice is random, so up to 80 spin presses are tried, well within the 80 spins and the
    // credits.
    for (int spins = 0; spins < 80 && !nag; spins++) {
      Emulator.press('6');
      nag = Emulator.nagged() && Midlet.getText("s62").equals(slot("message"));
    }
    assertTrue("the trial notice shows on some spins", nag);
    Emulator.stop(midlet);

    play("10000#0#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.press('6');
    assertEquals(Midlet.getText("e31"), slot("message"));
    Emulator.stop(midlet);

    play("10000#1#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    if (fields()[5].equals("0")) {
      Midlet.canvas.keyPressed('6');
      int credits = Integer.parseInt(fields()[0]);
      // Credits are kept in hundredths; 12345 would show as "123.45" between e28 and e29.
      Emulator.alert(Midlet.getText("e28") + String.format("%d.%02d", credits / 100, credits % 100) + Midlet.getText("e29"));
    }
    Emulator.stop(midlet);

    // With no credits the spin key gives alert e27 at once.
    play("0#5#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Midlet.canvas.keyPressed('6');
    Emulator.alert(Midlet.getText("e27"));
  }

  @Test
  public void payoutTableAndKeyHelp() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.press('*');
    assertTrue(SlotCanvas.payoutsOpen);
    assertEquals(3, SlotCanvas.state);
    Emulator.press('5');
    assertFalse(SlotCanvas.payoutsOpen);
    Emulator.press('#');
    assertEquals(8, SlotCanvas.phase);
    Emulator.press('#');
    paint();
    // A tap in the middle of the 176x220 screen brings back the key help.
    Midlet.canvas.pointerPressed(88, 110);
    Emulator.await(() -> SlotCanvas.phase == 8);
  }

  @Test
  public void demoStartsWhenIdleAndAnyKeyEndsIt() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    try {
      // The delay is static and Emulator does not reset it, so the finally block restores it for
      // the tests that follow.
      Emulator.set(SlotCanvas.class, "demoDelayMillis", 50L);
      Emulator.await(() -> SlotCanvas.phase == 2);
      Midlet.canvas.keyPressed('5');
      assertEquals(1, SlotCanvas.phase);
      assertTrue(Midlet.lastInputTime > 0);
    } finally {
      Emulator.set(SlotCanvas.class, "demoDelayMillis", 60000L);
    }
  }

  @Test
  public void exitReleasesTheGameAndPlayReloadsIt() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.press('0');
    Emulator.shown(List.class);
    assertTrue(SlotCanvas.needsReload);
    // Leaving with '0' drops the symbol images, and the next play loads them again.
    assertNull(slot("symbols"));
    Emulator.play(midlet);
    assertNotNull(slot("symbols"));
  }

  @Test
  public void smallScreenArrowsAndTapsMoveTheView() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    paint();
    // The 480x640 design is drawn at an origin of screen size minus design size, -304 and -420,
    // until the arrows move it.
    assertEquals(176 - 480, slot("originX"));
    assertEquals(220 - 640, slot("originY"));
    Emulator.press(-1);
    Emulator.press(-3);
    paint();
    assertEquals(0, slot("originX"));
    assertEquals(0, slot("originY"));
    // A tap near the bottom edge moves the view back down to origin y -420.
    Midlet.canvas.pointerPressed(88, 200);
    Emulator.await(() -> !SlotCanvas.inputLocked && !SlotCanvas.repaintNeeded);
    paint();
    assertEquals(220 - 640, slot("originY"));
    Emulator.press('*');
    Emulator.press(-1);
    paint();
    assertEquals("the payout table keeps its own view", 0, slot("originY"));
    assertTrue(SlotCanvas.payoutsOpen);
  }

  @Test
  public void tapsOnTheButtonsActAsTheirKeys() throws Exception {
    play("10000#30#0#50;0;0;0;0;#" + REELS + "#0#1#");
    Emulator.press(-1);
    Emulator.press(-3);
    paint();
    Midlet.canvas.pointerPressed(30, 190);
    Emulator.await(() -> ((int[]) slot("lineBets"))[3] == 50);
    Emulator.press(-2);
    Emulator.press(-4);
    paint();
    Midlet.canvas.pointerPressed(130, 200);
    Emulator.await(() -> Emulator.nagged() || fields()[1].equals("29"));
  }

  /** Draws the game once, as the screen would, which also places the view. */
  private static void paint() throws Exception {
    // Painting into a 176x220 off-screen image gives the canvas its screen size and places the
    // view as a real paint would.
    Midlet.canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
  }
}
