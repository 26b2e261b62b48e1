/*
 * Runs the midlet in the Emulator against a GameServer and a second local HTTP server, drives it
 * with keys and menus, then checks SlotCanvas fields, alerts and the logged requests. The second
 * server records each request as method, path and opcode, and answers through the replaceable
 * reply. A null reply blocks its handler until release counts down, which keeps a spin pending for
 * the timeout test. After each test, the midlet is stopped, blocked handlers are released, and
 * then both servers stop.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Online play (game types 2 and 3): jobs 9-13 through SlotCanvas, RequestThread and HttpClient, against
 * the stand-in game server, or against this test's own server where a job needs a slow or broken one.
 */
public class OnlineTest {
  /**
   * The own server sends these image bytes for any /img request, whatever reply returns; the image
   * test expects a width of 3.
   */
  private static final byte[] PNG = java.util.Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg==");
  private Midlet midlet;
  private GameServer game;
  private HttpServer own;
  /** What the own server answers (null: it never answers), by path and parameters. */
  private volatile Reply reply;
  /**
   * Synchronized because handler threads from the cached pool add entries while the test thread
   * reads them; a request without an opcode is logged as "null".
   */
  private final java.util.List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * Single use: once counted down, every later null reply answers "@" at once.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  interface Reply {
    String answer(String path, Map<String, String> params);
  }

  @Before
  public void servers() throws Exception {
    // Port 0 picks a free port; the demo:secret account matches the username and passkey that
    // launch passes.
    game = new GameServer(0, "demo:secret");
    own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    own.createContext("/", this::handle);
    own.setExecutor(Executors.newCachedThreadPool());
    own.start();
    // By default the own server forwards the parameters to the game server and ignores the path,
    // so it plays like it until a test replaces reply.
    reply = (path, params) -> game.answer(params);
  }

  @After
  public void stop() throws Exception {
    if (midlet != null) {
      Emulator.stop(midlet);
    }
    // Released before own.stop so that a handler still waiting on the latch can finish.
    release.countDown();
    own.stop(0);
    game.stop();
  }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    Map<String, String> params = new HashMap<>();
    GameServer.parse(exchange.getRequestURI().getRawQuery(), params);
    // The body is parsed after the query, so a body parameter replaces a query parameter of the
    // same name.
    GameServer.parse(new String(exchange.getRequestBody().readAllBytes()), params);
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path + " " + params.get("opcode"));
    String answer = reply.answer(path, params);
    if (answer == null) {
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      answer = "@";
    }
    byte[] bytes = path.equals("/img") ? PNG : answer.getBytes();
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String ownUrl() {
    return "http://127.0.0.1:" + own.getAddress().getPort() + "/slot";
  }

  private String gameUrl() {
    return "http://127.0.0.1:" + game.port() + "/slot";
  }

  /**
   * The extra key/value pairs are appended after the base properties.
   */
  private Midlet launch(int gameType, String url, String... more) throws Exception {
    String[] properties = {"gametype", Integer.toString(gameType), "serverurl", url, "username", "demo",
        "passkey", "secret", "langid", "en"};
    String[] all = new String[properties.length + more.length];
    System.arraycopy(properties, 0, all, 0, properties.length);
    System.arraycopy(more, 0, all, properties.length, more.length);
    midlet = Emulator.launch(all);
    return midlet;
  }

  private static Object slot(String name) throws Exception {
    return Emulator.get(SlotCanvas.class, name);
  }

  @Test
  public void typeTwoOpensWithTheServersStateAndSpinsWithItsReels() throws Exception {
    launch(2, gameUrl());
    Emulator.play(midlet);
    assertEquals(10000, slot("credits"));
    assertEquals(30, slot("bet"));
    Emulator.press('#');
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    GameServer.Account account = game.accounts.get("demo");
    assertArrayEquals(account.reels, (int[]) slot("reelSymbols"));
    assertEquals(account.score, slot("credits"));
    assertEquals(29, slot("bet"));
  }

  @Test
  public void playForMoneyWithAPaidAccountWinsTheJackpot() throws Exception {
    game.markPaid("demo");
    GameServer.Account account = game.accounts.get("demo");
    account.restored = true;
    account.reels = new int[] {1, 2, 3, 8, 8, 8, 1, 2, 3};
    account.lineBets = new int[] {200, 0, 0, 0, 0};
    launch(3, gameUrl());
    Emulator.play(midlet);
    assertEquals(GameServer.JACKPOT * 100, slot("displayedAmount"));
    Emulator.press('#');
    Emulator.press('7');
    Emulator.press('8');
    Emulator.press('9');
    Emulator.press('6');
    Emulator.await(() -> (Boolean) slot("jackpotWon") && SlotCanvas.phase == 2);
    assertEquals(10000 - 200 + GameServer.JACKPOT * 100, slot("credits"));
    assertEquals(1, Midlet.paidMode);
  }

  /**
   * Without markPaid, game type 3 gets status 10. The test dismisses the first alert and expects
   * the same text again, while the game stays in state 0.
   */
  @Test
  public void statusTenIsANoticeFirstThenAnError() throws Exception {
    launch(3, gameUrl());
    Emulator.menu(midlet, 0);
    Alert notice = Emulator.alert("Play for money needs a paid account");
    midlet.commandAction(Alert.DISMISS_COMMAND, notice);
    Emulator.await(() -> Midlet.display.getCurrent() != notice);
    Emulator.alert("Play for money needs a paid account");
    // Leaves time for any restart to show before state is checked.
    Thread.sleep(300);
    assertEquals("the game is not started again", 0, SlotCanvas.state);
    assertEquals(0, Midlet.paidMode);
  }

  @Test
  public void aBadAnswerGivesE6() throws Exception {
    reply = (path, params) -> "nonsense|@";
    launch(2, ownUrl());
    Emulator.menu(midlet, 0);
    Emulator.alert(Midlet.getText("e6"));
  }

  /**
   * Right after play no keep-alive (opcode 0) has been sent yet; the first request must be the
   * opening (opcode 8).
   */
  @Test
  public void keepAliveGoesAfterFifteenSecondsIdle() throws Exception {
    launch(2, ownUrl());
    Emulator.play(midlet);
    assertFalse(requests.contains("POST /slot 0"));
    Emulator.await(() -> requests.contains("POST /slot 0"));
    assertEquals("POST /slot 8", requests.get(0));
  }

  @Test
  public void forcegetSendsGetsWithTheQueryAndStillPlays() throws Exception {
    launch(2, ownUrl(), "forceget", "true");
    Emulator.play(midlet);
    Emulator.press('#');
    Emulator.spin();
    Emulator.await(() -> SlotCanvas.phase == 1);
    // With forceget, the opening and the spin go as GETs and are the only requests.
    assertEquals(java.util.Arrays.asList("GET /slot 8", "GET /slot 1"), requests);
  }

  @Test
  public void aStoppedServerGivesE2() throws Exception {
    // Takes a free port and closes it again, so nothing should be listening on it.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    launch(2, "http://127.0.0.1:" + socket.getLocalPort() + "/slot");
    Emulator.menu(midlet, 0);
    Emulator.alert(Midlet.getText("e2"));
  }

  @Test
  public void aSlowServerShowsTheCountdownThenTimesOutAndIsCancelled() throws Exception {
    // Only spins (opcode 1) block; the opening and keep-alives still reach the game server.
    reply = (path, params) -> "1".equals(params.get("opcode")) ? null : game.answer(params);
    launch(2, ownUrl());
    Emulator.play(midlet);
    Emulator.press('#');
    Midlet.canvas.keyPressed('6');
    // If a nag appears first, the test waits for input to unlock and presses the spin key again.
    Emulator.await(() -> Emulator.nagged() || SlotCanvas.phase == 4);
    if (Emulator.nagged()) {
      Emulator.await(() -> !SlotCanvas.inputLocked);
      Midlet.canvas.keyPressed('6');
    }
    // The slow notice (s81) is shown first and the countdown (s82) replaces it a moment later.
    Emulator.await(() -> SlotCanvas.phase == 9 && String.valueOf(slot("message")).startsWith(Midlet.getText("s80") + ": " + Midlet.getText("s82")));
    // After reset, waiting twice the armed time must still leave phase 9.
    Watchdog.arm(300);
    Watchdog.reset();
    Thread.sleep(600);
    assertEquals("a reset watchdog does not fire", 9, SlotCanvas.phase);
    // A 50 ms watchdog must then end the wait with the e7 alert.
    Watchdog.arm(50);
    Alert timeout = Emulator.alert(Midlet.getText("e7"));
    // Releasing the blocked handler sends its late "@" answer after the timeout has already been
    // shown.
    release.countDown();
    Thread.sleep(300);
    assertSame("the late answer is dropped", timeout, Midlet.display.getCurrent());
    assertFalse(SlotCanvas.resultPending);
  }

  @Test
  public void requestTypesTwoToSevenDeliverTheirAnswers() throws Exception {
    // The answer echoes the path and the n parameter, so each alert shows which request produced
    // it.
    reply = (path, params) -> path + " " + params.get("n");
    launch(2, ownUrl());
    Emulator.shown(javax.microedition.lcdui.List.class);
    Midlet.activeRequest = new RequestThread(midlet);
    Midlet.activeRequest.start();
    // Types 2 to 4 carry their parameters as "n=type", and their answers appear as alerts.
    for (int type = 2; type <= 4; type++) {
      RequestThread.submit(type, "n=" + type);
      Emulator.alert("/slot " + type);
    }
    // Type 5 takes its URL, query included, from Midlet.getUrl; its answer ends in the e6 alert.
    Midlet.getUrl = ownUrl() + "?n=5";
    RequestThread.submit(5, "");
    Emulator.alert(Midlet.getText("e6"));
    RequestThread.submit(6, ownUrl().replace("/slot", "/img"));
    Emulator.await(() -> Midlet.display.getCurrent() instanceof Alert && ((Alert) Midlet.display.getCurrent()).getImage() != null);
    Image image = Midlet.loadedImage;
    assertEquals(3, image.getWidth());
    // Type 7 reaches /url as a GET without an opcode, which the log records as "null".
    RequestThread.submit(7, ownUrl().replace("/slot", "/url"));
    Emulator.alert("url");
    assertTrue(requests.contains("GET /url null"));
  }

  @Test
  public void encryptionRoundTripsAndStaysFormSafe() {
    // The key is derived from passkey plus counter, as the game server does for spins.
    String key = Midlet.deriveKey("secret" + 42);
    for (String text : new String[] {"", "50;100;0;0;200;", "10000#30#0#50;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#1#"}) {
      String sealed = Midlet.encrypt(key, text);
      // The sealed text must be lowercase hex only, so it can go into a form body unescaped.
      assertTrue(sealed.matches("[0-9a-f]*"));
      assertEquals(text, Midlet.decrypt(key, Midlet.decode(sealed)));
    }
    // A different counter must give a different ciphertext, and a wrong key must not give back the
    // plain text.
    assertNotEquals(Midlet.encrypt(key, "abc"), Midlet.encrypt(Midlet.deriveKey("secret43"), "abc"));
    assertNotEquals("abc", Midlet.decrypt(Midlet.deriveKey("other"), Midlet.decode(Midlet.encrypt(key, "abc"))));
  }
}
