/**
 * Runs one spin on its own thread: it clears reel cells not held in filled, builds a target score
 * from the stored score plus random per-line rolls, then samples candidate boards and keeps one
 * scoring near that target, preferring one below it. It stores the chosen cells and the unspent
 * target, updates level and easy, and builds a 3x3 board. The generator's shared index fields
 * serve as loop counters, and it ends by clearing running and notifying lock.
 */
final class SpinWorker extends Thread
{
    private final ReelGenerator generator;
   private final boolean[] filled;
    private final Object lock;

   SpinWorker(ReelGenerator generator, boolean[] filled, Object lock)
    {
      this.generator = generator;
      this.filled = filled;
        this.lock = lock;
    }

   public final void run()
    {
      // Keeps level in 0..2, since a previous run may have left it at 3.
      this.generator.level = this.generator.level % 3;

      // About a 10% chance, as the roll must fall below 10000 of 100000.
      this.generator.easy = Math.abs(
         ReelGenerator.getRandom(this.generator).nextInt()) % 100000 < 10000;
      boolean anyKept = false, get7 = false;
      int score = 0;
      for(ReelGenerator.resetIndex(this.generator, 0); ReelGenerator.getIndex(this.generator) < 9; ReelGenerator.nextIndex(this.generator))
      {
         // filled is keyed by i % 3, the same key used as the board's first index below, so each
         // entry covers three cells; a false entry clears them to '\0'.
         if(!this.filled[ReelGenerator.getIndex(this.generator) % 3])
         {
            ReelGenerator.getCells(this.generator)[ReelGenerator.getIndex(this.generator)] = '\0';
         }
         else
         {
            anyKept = true;
         }
      }
      if(anyKept)
      {
         // Any held cell rules out easy mode for this spin.
         this.generator.easy = false;
      }

      //chance to get seven
      get7 = Math.abs(ReelGenerator.getRandom(this.generator).nextInt()) % 100000 < 2880;
      // The target starts from the stored remainder; each roll below may add a weight, and a hit
      // on chance 7 forces sevens.
      score = ReelGenerator.getScore(this.generator);
      for(ReelGenerator.resetIndex(this.generator, 0); ReelGenerator.getIndex(this.generator) < ReelGenerator.getLineIndices(this.generator).length; ReelGenerator.nextIndex(this.generator))
      {
         for(ReelGenerator.resetSubIndex(this.generator, 0); ReelGenerator.getSubIndex(this.generator) < ReelGenerator.getFillChances(this.generator).length; ReelGenerator.nextSubIndex(this.generator))
         {
            // A roll of 0..99999 hits when at or below the chance, so a chance of 5000 hits about
            // 5% of the time.
            if(Math.abs(ReelGenerator.getRandom(this.generator).nextInt()) % 100000 <=
               ReelGenerator.getFillChances(this.generator)[ReelGenerator.getSubIndex(this.generator)])
            {
               score += ReelGenerator.getScoreWeights(this.generator)[ReelGenerator.getSubIndex(this.generator)];
               if(ReelGenerator.getSubIndex(this.generator) == 7)
               {
                  get7 = true;
               }              
            }
         }             
      }

      char[] bestHigh = new char[9];
      char[] bestLow = new char[9];
      char[] currentBoard = new char[9];
      int lowScore = Integer.MAX_VALUE, highScore = Integer.MIN_VALUE;
      // Samples 30 boards, or 6 when any cell is held.
      for(ReelGenerator.resetSubIndex(this.generator, 0); ReelGenerator.getSubIndex(this.generator) <
         30 / (anyKept ? 5 : 1); ReelGenerator.nextSubIndex(this.generator))
      {
         ReelGenerator.fillCells(this.generator, get7, currentBoard);
         int currentScore = ReelGenerator.scoreBoard(this.generator, currentBoard);

         // Keeps the lowest score above the target in bestLow and the highest below it in
         // bestHigh; for target 100 and scores 80, 120, 90, 130, they end as 120 and 90.
         if(currentScore > score)
         {
            if(currentScore < lowScore)
            {
               lowScore = currentScore;
               ReelGenerator.copyCells(this.generator, currentBoard, bestLow);
            }
         }
         else if(currentScore < score)
         {
            if(currentScore > highScore)
            {
               highScore = currentScore;
               ReelGenerator.copyCells(this.generator, currentBoard, bestHigh);
            }
         }
         else
         {
            // An exact hit resets lowScore so the first branch below takes this board with a zero
            // remainder.
            lowScore = Integer.MAX_VALUE;
            ReelGenerator.copyCells(this.generator, currentBoard, bestHigh);
            highScore = currentScore;

            //no need to test on
            break;
         }              
      }

     // Uses the over-target board only when no board came in under, and its remainder is then
     // negative; in the example, bestHigh (90) wins and 10 is kept unless easy.
     if(lowScore == Integer.MAX_VALUE)
      {
         ReelGenerator.setCells(this.generator, bestHigh);
         ReelGenerator.setScore(this.generator, score - highScore);
      }
      else if(highScore == Integer.MIN_VALUE)
      {
         ReelGenerator.setCells(this.generator, bestLow);
         ReelGenerator.setScore(this.generator, score - lowScore);
      }
      else
      {
         ReelGenerator.setCells(this.generator, bestHigh);
         if(!this.generator.easy)
         {
            ReelGenerator.setScore(this.generator, score - highScore);
         }
      }
      boolean win = ReelGenerator.hasEnoughSevens(this.generator,
         ReelGenerator.getCells(this.generator));

      // Only a win outside easy mode raises the level.
      this.generator.level += win && !this.generator.easy ? 1 : 0;
      if(this.generator.level == 3)
      {
         this.generator.easy = false;
      }

      ReelGenerator.setBoard(this.generator, new char[3][3]);
      for(ReelGenerator.resetIndex(this.generator, 0); ReelGenerator.getIndex(this.generator) <
         ReelGenerator.getCells(this.generator).length; ReelGenerator.nextIndex(this.generator))
      {
         // Cell i goes to column i % 3, row i / 3.
         ReelGenerator.getBoardOf(this.generator)[ReelGenerator.getIndex(this.generator) % 3][
            ReelGenerator.getIndex(this.generator) / 3] = ReelGenerator.getCells(this.generator)[ReelGenerator.getIndex(this.generator)];
      }

      // Cleared before notify, so a thread woken on lock sees the finished spin.
      this.generator.running = false;
      synchronized(this.lock)
      {
         this.lock.notify();
      }
    }
}
