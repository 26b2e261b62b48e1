/*
 * STAND-IN for the game's server, which can't be had here. A plain HTTP server on 127.0.0.1 that
 * answers only what SlotCanvas.processResult parses: the opening (opcode=8), spins (opcode=1, and
 * opcode=2 for play for money) and the keep-alive (opcode=0). It uses the project's own Midlet
 * crypto and Md5Digest, and builds boards with the project's ReelGenerator and SpinWorker.
 * Play for money is refused as unpaid unless a test's own call to markPaid marks the account.
 *
 * Start (after mvn package): java -cp target/classes:target/test-classes:target/microemulator.jar
 *   GameServer 8765 demo:secret
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {
  /** Jackpot of play for money, in whole units. */
  static final int JACKPOT = 1000;
  /** Pay factor of three of a kind, by symbol. */
  private static final int[] PAYS = {0, 4, 6, 10, 20, 50, 100, 300, 1000};
  /** Cells of the five lines, in the order of the line bets (as SlotCanvas.calculatePayout). */
  private static final int[][] LINES = {{3, 4, 5}, {0, 1, 2}, {6, 7, 8}, {0, 4, 8}, {6, 4, 2}};

  final Map<String, Account> accounts = new HashMap<>();
  private final Random random = new Random();
  private final HttpServer server;

  /** What the server keeps of a player. */
  static final class Account {
    final String passKey;
    boolean paid;
    boolean money;
    int counter;
    int score = 10000;
    int bet = 30;
    int bonusCounter;
    int[] lineBets = {50, 0, 0, 0, 0};
    int[] reels = {1, 2, 3, 4, 5, 6, 1, 2, 3};
    boolean restored;
    int jackpotFlag;
    ReelGenerator generator;

    Account(String passKey) {
      this.passKey = passKey;
    }
  }

  /** Serves on 127.0.0.1:port (0 picks a free port) the accounts given as USER:PASSKEY. */
  public GameServer(int port, String... logins) throws IOException {
    for (String login : logins) {
      int colon = login.indexOf(':');
      accounts.put(login.substring(0, colon), new Account(login.substring(colon + 1)));
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    String[] logins = new String[args.length - 1];
    System.arraycopy(args, 1, logins, 0, logins.length);
    GameServer server = new GameServer(Integer.parseInt(args[0]), logins);
    System.out.println("Stand-in game server on http://127.0.0.1:" + server.port() + "/slot");
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Only a test calls this: the account may then play for money. */
  public synchronized void markPaid(String user) {
    accounts.get(user).paid = true;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    parse(exchange.getRequestURI().getRawQuery(), params);
    InputStream in = exchange.getRequestBody();
    StringBuilder body = new StringBuilder();
    for (int ch; (ch = in.read()) != -1; ) {
      body.append((char) ch);
    }
    parse(body.toString(), params);
    byte[] answer = answer(params).getBytes();
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  static void parse(String text, Map<String, String> params) {
    if (text == null) {
      return;
    }
    for (String pair : text.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        params.put(pair.substring(0, equals), pair.substring(equals + 1));
      }
    }
  }

  synchronized String answer(Map<String, String> p) {
    String opcode = p.get("opcode");
    if ("0".equals(opcode)) {
      return "0|@";
    }
    if (p.get("username") == null || p.get("hash") == null) {
      return notice("Unknown request");
    }
    String user = Midlet.decrypt(Midlet.deriveKey("username"), Midlet.decode(p.get("username")));
    Account account = accounts.get(user);
    if (account == null) {
      return notice("Unknown user or wrong pass key");
    }
    if ("8".equals(opcode)) {
      String hash = Midlet.encrypt(Midlet.deriveKey(account.passKey),
          account.passKey + user.toUpperCase() + p.get("version") + p.get("lang_id"));
      if (!hash.equals(p.get("hash"))) {
        return notice("Unknown user or wrong pass key");
      }
      account.money = "3".equals(p.get("gametype"));
      if (account.money && !account.paid) {
        return notice("Play for money needs a paid account");
      }
      account.counter = 1 + random.nextInt(1000000);
      return state(account, Midlet.deriveKey(account.passKey));
    }
    if ("1".equals(opcode) || "2".equals(opcode)) {
      String key = Midlet.deriveKey(account.passKey + account.counter);
      if (!Midlet.encrypt(key, account.passKey + user.toUpperCase()).equals(p.get("hash"))) {
        return notice("Unknown user or wrong pass key");
      }
      String bets = Midlet.decrypt(key, Midlet.decode(p.get("pls")));
      String holdFlags = Midlet.decrypt(key, Midlet.decode(p.get("holds")));
      int[] lineBets = new int[5];
      int start = 0;
      for (int line = 0; line < 5; line++) {
        int end = bets.indexOf(';', start);
        lineBets[line] = Integer.parseInt(bets.substring(start, end));
        start = end + 1;
      }
      boolean[] holds = new boolean[3];
      for (int reel = 0; reel < 3; reel++) {
        holds[reel] = account.restored && holdFlags.charAt(reel) == '1';
      }
      spin(account, lineBets, holds);
      account.counter++;
      return state(account, Midlet.deriveKey(account.passKey + account.counter));
    }
    return notice("Unknown request");
  }

  /** One spin: new reels but the held ones, then the lines are paid unless a hold round starts. */
  private void spin(Account account, int[] lineBets, boolean[] holds) {
    if (account.generator == null) {
      char[][] cells = new char[3][3];
      for (int cell = 0; cell < 9; cell++) {
        cells[cell % 3][cell / 3] = Character.forDigit(account.reels[cell], 10);
      }
      account.generator = new ReelGenerator(cells, account.bonusCounter);
    }
    boolean holdSpin = account.restored;
    if (!holdSpin && account.bet > 0) {
      account.bet--;
    }
    new SpinWorker(account.generator, holds, this).run();
    char[][] board = account.generator.getBoard();
    for (int cell = 0; cell < 9; cell++) {
      if (!holds[cell % 3]) {
        account.reels[cell] = Character.digit(board[cell % 3][cell / 3], 10);
      }
    }
    account.lineBets = lineBets;
    account.restored = !holdSpin && account.generator.easy;
    account.jackpotFlag = 0;
    if (account.restored) {
      return;
    }
    int win = 0;
    int totalBet = 0;
    for (int line = 0; line < 5; line++) {
      int[] cells = LINES[line];
      int first = account.reels[cells[0]];
      int second = account.reels[cells[1]];
      int third = account.reels[cells[2]];
      totalBet += lineBets[line];
      if (first == 8 && second == 8 && third != 8) {
        win += lineBets[line] * 2;
      } else if (first == second && second == third) {
        if (account.money && first == 8 && lineBets[line] == 200) {
          account.jackpotFlag = 1;
        } else {
          win += lineBets[line] * PAYS[first];
        }
      }
    }
    // The round after the bonus counter reached 3 pays ten times.
    win *= account.bonusCounter == 3 ? 10 : 1;
    win += account.jackpotFlag * JACKPOT * 100;
    account.score = Math.max(0, account.score - totalBet + win);
    int sevens = 0;
    for (int cell = 0; cell < 9; cell++) {
      sevens += account.reels[cell] == 7 ? 1 : 0;
    }
    if (account.bonusCounter == 3) {
      account.bonusCounter = 0;
    }
    if (sevens > 2) {
      account.bonusCounter++;
    }
  }

  /** The good answer: the counter and the state encrypted with key, bonus and jackpot flag. */
  private static String state(Account account, String key) {
    StringBuilder state = new StringBuilder();
    state.append(account.score).append('#').append(account.bet).append('#').append(account.bonusCounter).append('#');
    for (int line = 0; line < 5; line++) {
      state.append(account.lineBets[line]).append(';');
    }
    state.append('#');
    for (int cell = 0; cell < 9; cell++) {
      state.append(account.reels[cell]).append(';');
    }
    state.append(account.restored ? "#1#1#" : "#0#1#");
    int bonus = account.money ? JACKPOT : 0;
    return "1|0||" + Midlet.encrypt(key, Integer.toString(account.counter)) + "||" + Midlet.encrypt(key, state.toString())
        + "|" + bonus + "|" + account.jackpotFlag + "|@";
  }

  /** Status 10: a text for the user, the other fields still present. */
  private static String notice(String text) {
    return "1|10|" + text + "||||0|0|@";
  }
}
