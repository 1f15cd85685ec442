/**
 * The state of the game in play: score, drops, level, the timers of banners and effects, and the
 * counts shown in the results. Holds state as bare package-private fields with no constructor or
 * checks, so every field starts at zero or false. Any code in the package can write any field
 * directly.
 */
public final class RecordState {
   int pendingPoints;
   int score;
   int settleTimer;
   int bannerTextId;
   int bannerOffset;
   /**
    * Short fields hold only -32768 to 32767, so storing a wider int into one silently keeps its
    * low 16 bits.
    */
   short dropsLeft;
   short shownDrops;
   int supplySlide;
   short countdownTimer;
   short gameEndTimer;
   short fifthShortValue;
   short multiplier;
   short flowDropsInFlight;
   short reachedCellCount;
   short ninthShortValue;
   short noMovesTimer;
   short eleventhShortValue;
   short allOutletsTimer;
   short chainReactionTimer;
   short bonusTimer;
   short levelUpTimer;
   short sixteenthShortValue;
   short levelTileFlashTimer;
   int scoreX;
   int scoreY;
   int pendingX;
   int pendingY;
   int releaseInterval;
   short hintDelay;
   int flowDropsSent;
   int bestMultiplier;
   int boostedFlows;
   int dropsDelivered;
   int tilesCleared;
   int levelFlowDrops;
   short hintTimer;
   /**
    * Byte fields are signed, -128 to 127, so a stored 200 reads back as -56.
    */
   byte thresholdsPassed;
   byte level;
   byte turnDirection;
   byte chainStreak;
   byte levelTilesPending;
   boolean firstFlag;
   boolean boardHidden;
   boolean pathLit;
   boolean flowBoosted;
   boolean tilesRemoved;
   boolean tilesMoving;
   boolean rightSourceFirst;
   boolean sourcesVisible;
   boolean settledSinceTurn;
   boolean outletCheckPending;
   boolean levelTileTipShown;
   boolean pathCheckPending;
   boolean thirteenthFlag;
   boolean alwaysShowHints;
   boolean fifteenthFlag;
}
