/*
 * Plays two-player games and Ore Merge through the phone, then checks the outcome from each
 * player's side. One test taps through the games screen against a joined player; the rest drive
 * the server with ActionPacket ops and read state back through view, which asks for the game list
 * and picks one game by id. start invites and accepts, seat1 finds who moves first, and play
 * alternates moves from that seat, so seat order must come from seat1 before play is called.
 * Timeouts are checked by running ticks just short of and just past each limit, counted with
 * MINUTE.
 */
package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.GamePacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two-player games (invite, accept, moves, win, between the local player and a joined one) and Ore
 * Merge (best score kept), and the game rules of server/Games: a win on each line kind, a draw,
 * illegal moves refused, a forfeit by a side offline 2 minutes, an invite that lapses after 5
 * minutes.
 */
class GamesTest {
  /** 20 ticks a second. */
  private static final int MINUTE = 1200;

  @BeforeEach
  void fullBucket() {
    Play.fullBucket();
  }

  @Test
  void ticTacToeAgainstAJoinedPlayerFromInviteToWin() {
    ServerPlayer gus = Play.phone("G14Gus");
    try {
      openGames();
      Play.tapWait("Tic-tac-toe");
      Play.run("type " + Play.number(gus));
      // Typing the number, then tapping its pretty form in the list, sends the invite.
      Play.tapWait(Numbers.pretty(Play.number(gus)));
      GamePacket invited = Play.last(gus, GamePacket.class);
      assertEquals(GamePacket.INVITED, invited.event());
      int id = invited.about();
      // Gus's view names Dev's number as the opponent.
      assertEquals(Play.number(Play.local()), view(gus, id).opponent());

      Play.act(gus, Op.GAME_ACCEPT, "" + id, "");
      assertEquals(GamePacket.STARTED, Play.last(gus, GamePacket.class).event());
      Play.tapWait(Numbers.pretty(Play.number(gus)));
      // Gus's view says whether Gus moves first; Dev's order is the opposite.
      boolean devFirst = !view(gus, id).first();

      // Dev takes the top row; Gus plays 3, 4, 8, none of which make a line.
      int[] mine = {0, 1, 2}, his = {3, 4, 8};
      // turn counts every move while m and h count Dev's and Gus's; the loop ends right after
      // Dev's third move. If Gus goes first: Gus 3, Dev 0, Gus 4, Dev 1, Gus 8, Dev 2; if Dev goes
      // first, Gus plays only 3 and 4.
      for (int turn = 0, m = 0, h = 0; m < 3; turn++) {
        if ((turn % 2 == 0) == devFirst) {
          assertTrue(Play.screen().contains("Your turn"));
          // Dev's moves go through the board on screen, so "Your turn" must be showing first.
          tapCell(mine[m++]);
        } else {
          Play.act(gus, Op.GAME_MOVE, "" + id, "" + his[h++]);
        }
      }
      GamePacket over = Play.last(gus, GamePacket.class);
      assertEquals(GamePacket.OVER, over.event());
      assertEquals(GamePacket.LOST, view(gus, id).result());
      // The side that moved first holds value 1 on the board and the other 2, so Dev's cells are
      // looked up by that seat.
      assertArrayEquals(new int[] {0, 1, 2}, cells(view(gus, id).board(), devFirst ? 1 : 2));
      assertTrue(Play.screen().contains("You won!"), Play.screen());
    } finally {
      Play.closePhone();
    }
  }

  @Test
  void oreMergeKeepsTheBestScore() {
    try {
      openGames();
      Play.tapWait("Ore Merge");
      // Slide round until two ores merge.
      int[] keys = {263, 265, 262, 264};
      // Up to 200 presses, cycling through the four keys, stop as soon as the Score pill shows
      // above 0.
      for (int i = 0; i < 200 && score() == 0; i++) Play.run("key " + keys[i % 4]);
      int score = score();
      assertTrue(score > 0);
      Play.tapWait("New game");
      Play.run("wait 10");
      // A new game resets the score to 0, while the best stays at least the earlier score and is
      // what the Top pill shows.
      assertEquals(0, score());
      assertTrue(ClientConfig.BEST_MERGE.get() >= score);
      assertEquals(ClientConfig.BEST_MERGE.get(), pill("Top"));
    } finally {
      Play.closePhone();
    }
  }

  @Test
  void ticTacToeWinsOnARowAColumnAndADiagonal() {
    ServerPlayer a = Play.phone("G14RowA"), b = Play.phone("G14RowB");
    // A middle row, the middle column and the anti-diagonal; others holds seat 2's two moves for
    // each, chosen off that line.
    int[][] lines = {{3, 4, 5}, {1, 4, 7}, {2, 4, 6}};
    int[][] others = {{0, 1}, {0, 2}, {0, 1}};
    for (int i = 0; i < lines.length; i++) {
      int id = start(a, b, 0);
      ServerPlayer x = seat1(a, b, id), o = x == a ? b : a;
      // Seat 1 plays the line's three cells with seat 2's two moves between, so the win comes on
      // the fifth move.
      play(id, x, o, lines[i][0], others[i][0], lines[i][1], others[i][1], lines[i][2]);
      assertEquals(GamePacket.OVER, Play.last(x, GamePacket.class).event());
      assertEquals(GamePacket.OVER, Play.last(o, GamePacket.class).event());
      assertEquals(GamePacket.WON, view(x, id).result());
      assertEquals(GamePacket.LOST, view(o, id).result());
    }
  }

  @Test
  void connectFourWinsAcrossDownAndDiagonallyWhereTheDiscsLand() {
    ServerPlayer a = Play.phone("G14FourA"), b = Play.phone("G14FourB");
    int[][] games = {
        {0, 0, 1, 1, 2, 2, 3},                  // across the bottom row
        {0, 1, 0, 1, 0, 1, 0},                  // down column 0
        {0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3}};     // up from the bottom-left corner
    // Cell index is row * 7 + column, rows counted from the top with 5 at the bottom: the
    // bottom-row win ends at 38, the fourth disc stacked in column 0 sits in row 2 (14), and the
    // diagonal's top disc lands in column 3 above three others, row 2 (17).
    int[] last = {5 * 7 + 3, 2 * 7, 2 * 7 + 3};
    for (int i = 0; i < games.length; i++) {
      int id = start(a, b, 1);
      ServerPlayer x = seat1(a, b, id), o = x == a ? b : a;
      // In the third game seat 1's discs land at rows and columns (5,0), (4,1), (3,2) and (2,3);
      // seat 2's discs in columns 1 to 3 build the steps under them.
      play(id, x, o, games[i]);
      GamePacket.View v = view(x, id);
      assertEquals(GamePacket.DONE, v.state());
      assertEquals(GamePacket.WON, v.result());
      assertEquals(GamePacket.LOST, view(o, id).result());
      assertEquals(last[i], v.last());
    }
  }

  @Test
  void aFullBoardWithoutALineIsADraw() {
    ServerPlayer a = Play.phone("G14DrawA"), b = Play.phone("G14DrawB");
    int id = start(a, b, 0);
    ServerPlayer x = seat1(a, b, id), o = x == a ? b : a;
    // Seat 1 takes 0, 2, 3, 7, 8 and seat 2 takes 1, 4, 5, 6, which fills the board with no line
    // for either.
    play(id, x, o, 0, 1, 2, 4, 3, 5, 7, 6, 8);
    assertEquals(GamePacket.OVER, Play.last(o, GamePacket.class).event());
    assertEquals(GamePacket.DRAW, view(x, id).result());
    assertEquals(GamePacket.DRAW, view(o, id).result());
  }

  @Test
  void illegalMovesAreRefusedAndChangeNothing() {
    ServerPlayer a = Play.phone("G14BadA"), b = Play.phone("G14BadB"), c = Play.phone("G14BadC");
    int id = start(a, b, 0);
    ServerPlayer x = seat1(a, b, id), o = x == a ? b : a;
    // After seat 1's opening move it is seat 2's turn, so seat 1 moving again is out of turn.
    play(id, x, o, 4);
    // Out of turn, a taken cell, off the board, and a player not in the game.
    refused(id, x, o, x, "0");
    refused(id, x, o, o, "4");
    // 9 is past the last cell of the 3×3 board.
    refused(id, x, o, o, "9");
    refused(id, x, o, c, "0");

    int four = start(a, b, 1);
    x = seat1(a, b, four);
    o = x == a ? b : a;
    // Six discs fill column 0, so seat 1's next drop there is refused; 7 is past the last column.
    play(four, x, o, 0, 0, 0, 0, 0, 0);
    refused(four, x, o, x, "0");
    refused(four, x, o, x, "7");
  }

  @Test
  void aGameIsForfeitedBySideOfflineForTwoMinutes() {
    ServerPlayer a = Play.phone("G14StayA");
    ServerPlayer b = Play.phone("G14GoneB");
    int id = start(a, b, 0);
    Play.game().leave("G14GoneB");
    Play.take(a);
    // 2400 minus 200 is 2200 ticks, ten seconds short of two minutes, so no game packet yet; 240
    // more reach 2440, past the limit.
    Play.ticks(MINUTE * 2 - 200);
    assertNull(Play.last(a, GamePacket.class));
    Play.ticks(240);
    assertEquals(GamePacket.OVER, Play.last(a, GamePacket.class).event());
    assertEquals(GamePacket.FORFEIT, view(a, id).result());
  }

  @Test
  void anUnansweredInviteLapsesAfterFiveMinutes() {
    ServerPlayer a = Play.phone("G14WaitA"), b = Play.phone("G14WaitB");
    // Kind 1 is the kind the Connect Four tests start, sent as text.
    Play.act(a, Op.GAME_INVITE, Play.number(b), "1");
    int id = Play.last(b, GamePacket.class).about();
    Play.take(a);
    // 5800 ticks is short of the 6000 in five minutes; the next 240 pass it.
    Play.ticks(MINUTE * 5 - 200);
    assertNull(Play.last(a, GamePacket.class));
    Play.ticks(240);
    GamePacket lapsed = Play.last(a, GamePacket.class);
    // The lapse reaches the inviter as a DECLINED event about that id, and neither side's game
    // list holds the game any more.
    assertEquals(GamePacket.DECLINED, lapsed.event());
    assertEquals(id, lapsed.about());
    assertNull(find(lapsed, id));
    assertNull(find(Play.last(b, GamePacket.class), id));
  }

  // ---- helpers --------------------------------------------------------

  /** Host invites guest to a game of that kind and the guest accepts; returns the game's id. */
  private static int start(ServerPlayer host, ServerPlayer guest, int kind) {
    Play.act(host, Op.GAME_INVITE, Play.number(guest), "" + kind);
    GamePacket invited = Play.last(guest, GamePacket.class);
    assertEquals(GamePacket.INVITED, invited.event());
    Play.act(guest, Op.GAME_ACCEPT, "" + invited.about(), "");
    // The host's view must show the game running before any move is made.
    assertEquals(GamePacket.PLAYING, view(host, invited.about()).state());
    return invited.about();
  }

  private static ServerPlayer seat1(ServerPlayer a, ServerPlayer b, int id) {
    // first() is true for whoever moves first; the other player is seat 2.
    return view(a, id).first() ? a : b;
  }

  /** Moves in turn, seat 1 first. */
  private static void play(int id, ServerPlayer x, ServerPlayer o, int... moves) {
    // Even-indexed moves are seat 1's and odd ones seat 2's.
    for (int i = 0; i < moves.length; i++) Play.act(i % 2 == 0 ? x : o, Op.GAME_MOVE, "" + id, "" + moves[i]);
  }

  /** The mover is sent the game as it was, and the other side hears nothing. */
  private static void refused(int id, ServerPlayer x, ServerPlayer o, ServerPlayer mover, String at) {
    // Board and turn are read before the packet queues are cleared.
    GamePacket.View before = view(x, id);
    // Both queues are emptied so what follows comes only from this move.
    Play.take(x);
    Play.take(o);
    Play.act(mover, Op.GAME_MOVE, "" + id, at);
    GamePacket got = Play.last(mover, GamePacket.class);
    assertEquals(GamePacket.NONE, got.event());
    // A mover outside the game has no other side to check.
    ServerPlayer other = mover == x ? o : mover == o ? x : null;
    if (other != null) assertTrue(Play.take(other).isEmpty());
    GamePacket.View after = view(x, id);
    assertArrayEquals(before.board(), after.board());
    assertEquals(before.myTurn(), after.myTurn());
  }

  private static GamePacket.View view(ServerPlayer p, int id) {
    Play.act(p, Op.GAMES, "", "");
    GamePacket.View v = find(Play.last(p, GamePacket.class), id);
    assertNotNull(v, "no game " + id);
    return v;
  }

  private static GamePacket.View find(GamePacket p, int id) {
    for (GamePacket.View v : p.games()) if (v.id() == id) return v;
    return null;
  }

  private static int[] cells(int[] board, int seat) {
    // Indices of each cell holding that seat's value, in ascending order.
    return java.util.stream.IntStream.range(0, board.length).filter(i -> board[i] == seat).toArray();
  }

  private static void openGames() {
    Play.openPhone();
    Play.library();
    Play.tapWait("Games");
  }

  /** Taps a cell of the 3×3 board where GamePage lays it out. */
  private static void tapCell(int i) {
    int[] b = Play.box();
    // The board starts 54 below the box top, and its side is the smaller of width - 30 and height
    // - 60.
    int top = b[1] + 20 + 34;
    int size = Math.min(b[2] - 30, b[1] + b[3] - (b[1] + 20) - 40);
    // Cells share the side less two 4-pixel gaps, and the side is rebuilt from the rounded cell; a
    // box 200 wide and 300 high gives size 170, cell 54, and x0 15 in from the box's left.
    int cell = (size - 8) / 3;
    size = cell * 3 + 8;
    int x0 = b[0] + (b[2] - size) / 2;
    // Cell i sits in column i % 3 and row i / 3, each step a cell plus a 4-pixel gap; the click
    // hits its centre.
    Play.run("click " + (x0 + i % 3 * (cell + 4) + cell / 2) + " " + (top + i / 3 * (cell + 4) + cell / 2));
    Play.run("wait 2");
  }

  /** The number drawn under a MergePage pill's label. */
  private static int pill(String label) {
    // Screen lines carry their text as the third space-separated field, and a pill's number is on
    // the line after its label.
    List<String> lines = Play.screen().lines().toList();
    for (int i = 0; i < lines.size() - 1; i++) {
      if (lines.get(i).endsWith(" " + label)) return Integer.parseInt(lines.get(i + 1).split(" ", 3)[2]);
    }
    throw new AssertionError("no " + label + " pill:\n" + lines);
  }

  private static int score() {
    return pill("Score");
  }
}
