/*
 * Runs a Klondike-style solitaire game on a MIDP canvas as a small state machine with four states:
 * splash loading, the card table, a menu with help text, and an unlockable picture gallery. The
 * canvas feeds key presses to handleKey, calls update once per frame and paint to draw. Any code
 * that sets nextState causes update to switch through enterState, and the game, menu and picture
 * states each consume the single buffered key. Thirteen CardPile objects hold the cards. tryMove
 * checks each move, copies it into pendingMove for one level of undo, and starts a slide; the
 * slide phases end in afterMove. The theme, the count of unlocked pictures and the draw mode
 * persist as three bytes in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SolitaireScreen
{
    // States
    private static final int S_SPLASH = 0, S_GAME = 1, S_PICTURES = 2, S_MENU = 3;

    // Resources
    private static final int RES_LOGO = 0, RES_PIECES = 1, RES_SYMBOLS = 2, RES_BACKGROUNDS = 0,
        RES_PREVIEWS = 7, RES_SPLASH = 20;

    // Loading steps
    private static final int PRECACHE_MISC = 2, PRECACHE_STRINGS = 3, PRECACHE_SPRITES = 4,
        PRECACHE_SPRITES2 = 5, PRECACHE_COUNT = 20;

    // Game phases
    private static final int P_SELECTION = 1, P_ADD_SLIDE = 2, P_AUTO_SLIDE = 3;

    // Keys
    static final int KEY_NONE = -100, KEY_SOFTLEFT = -20, KEY_SOFTRIGHT = -21,
        KEY_UP = 1, KEY_LEFT = 2, KEY_RIGHT = 5, KEY_DOWN = 6, KEY_FIRE = 8,
        KEY_STAR = 42, KEY_NUM7 = 55;

    // Cards and piles
    private static final int NONE = -1, ACE = 0, KING = 12;
    /**
     * Pile indices: 0 to 6 are the tableau columns, 7 the draw pile, 8 the hand it deals onto, and
     * 9 to 12 the foundations. TABLEAU is both the column count and DRAW's index, so range tests
     * such as i < TABLEAU and selected > HAND depend on this exact order.
     */
    private static final int TABLEAU = 7, DRAW = 7, HAND = 8, FOUNDATION = 9, SIZE = 13;
    /**
     * A card is suit * 13 + rank, with rank 0 the ace and 12 the king, so real cards are 0 to 51.
     * CARD_BACK and SLOT_FRAME lie above that range as special codes that paintCard draws from
     * their own cells.
     */
    static final int CARD_WID = 16, CARD_HGT = 17, CARD_BACK = 101, SLOT_FRAME = 102;

    // Undo record slots
    private static final int MOVE_VALID = 0, MOVE_FROM = 1, MOVE_TO = 2, MOVE_LENGTH = 3,
        MOVE_SRC_FACE_DOWN = 4, MOVE_HAND_COUNT = 5;

    // Menu entries
    private static final int MENU_PICTURES = 0, MENU_NEW_GAME = 1, MENU_HELP = 2, MENU_DRAW = 3,
        MENU_THEME = 4, MENU_QUIT = 5, MENU_COUNT = 6;

    // Command label indices
    private static final int CMD_UNDO = 0, CMD_CONTINUE = 1, CMD_SELECT = 2, CMD_BACK = 3,
        CMD_MENU = 4, CMD_MENU_BACK = 5, CMD_NEXT = 6, CMD_FINISH = 7;

    // Colors
    private static final int C_HIGHLIGHT = 0xFFFF00, C_TEXT = 0xFFFFFF, C_DROPSHADOW = 0x000000;

	Random rng = new Random();

	/**
	 * update and paint run the current state; other code asks for a change by setting nextState,
	 * which takes effect at the next update.
	 */
	public static int state, nextState, theme;
    public static GameCanvas canvas;
    public static App midlet;
    /**
     * Cards dealt per tap on the draw pile: 1 when settings[2] is zero, otherwise 3.
     */
    public static int mode;
    public static int screenWidth, areaHeight;
    public static int anchor = Graphics.TOP | Graphics.LEFT;
    
    /**
     * One column per pile index 0 to 12 and four rows of per-pile numbers. The leading zeros make
     * these octal literals, which equal their decimal values only because every digit is below 8.
     */
    static final int[][] layout =
    {
        { 12, 13, 14, 15, 16, 17, 18, 25, 25, 13, 13, 13, 13 },
        { 01, 02, 03, 04, 05, 06, 07, 24,  0,  0,  0,  0,  0 },
        { 00, 01, 02, 03, 04, 05, 06, 24,  0,  0,  0,  0,  0 },
        { 03, 03, 03, 03, 03, 03, 03,  0,  2,  0,  0,  0,  0 }
    };

    static CardPile[] piles;
    /**
     * Single undo record indexed by the MOVE_ slots. MOVE_VALID is 1 only between recordMove and
     * the next undo, win or fresh deal.
     */
    int[] pendingMove;
    
    // Fonts
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();

    // Engine vars
    static int phase, savedPhase;
    /**
     * Last key stored by handleKey, or KEY_NONE once consumed. Only one key is buffered, so a
     * second press before the next update replaces the first.
     */
    static int key;
    /**
     * cursor is the highlighted pile index. selected and target are the piles picked by the first
     * and second fire press, and are NONE when unset.
     */
    int cursor, selected, target;
    /**
     * Starts at -1, and each 7 pressed on the splash screen raises it. Any value of 0 or more lets
     * the star key win the current game at once.
     */
    static int cheatCount = -1;

    // Settings
    public static byte[] settings;

    int loadStep;
    public static int animFrame;
    public static boolean showWinText = false;

	/**
	 * level is the number of unlocked pictures read from settings[1], at most 8. previewLevel is
	 * the picture on screen, cycling from 0 to level.
	 */
	public static int previewLevel, level;

	// Soft key commands
	public static Command[] commands;
    public static Command cmdUndo, cmdMenuBack, cmdContinue, cmdSelect, cmdBack, cmdMenu, cmdNext, cmdDone;
    /**
     * Commands labelled with a single space, passed to setCommands where undo or next does not
     * apply.
     */
    private static Command
        cmdBlank = new Command(" ", Command.BACK, 2),
        cmdBlankNext = new Command(" ", Command.SCREEN, 1);
    // Menu vars
    static int menuIndex;
    /**
     * Menu labels copied out of labels by loadMenu and indexed by the MENU_ constants. Because the
     * menu holds its own array, later loadStrings calls that replace labels leave it intact.
     */
    static String[] menuItems;
    /**
     * Strings from the most recent loadStrings call; each load replaces the whole array.
     */
    private static String[] labels;
    private String[] helpLines;
    
    // Help scrolling
    private int scrollOffset;
    
    SolitaireScreen(GameCanvas canvas, App midlet)
    {
		SolitaireScreen.midlet = midlet;
        SolitaireScreen.canvas = canvas;
        // Initialize some globals
        settings = new byte[3];
        // Settings must be loaded before the theme is read from them. The play area is the canvas
        // height minus GameCanvas.padHeight.
        loadSettings();
        theme = settings[0];
        previewLevel = 0;
        screenWidth = GameCanvas.width;
        areaHeight = GameCanvas.height - GameCanvas.padHeight;
        
		nextState = S_SPLASH;
		
        savedPhase = 0;

		// state is a static int whose default of 0 equals S_SPLASH. On first construction this
		// therefore runs the splash cleanup in applyState and then startLoading, which caches
		// those same two images.
		enterState();
    }
    
	public final void enterState()
	{
		// applyState runs while state still holds the old value, so it releases whatever belongs
		// to the state being left. The init methods below also still see the old state, and
		// loadInstructions depends on that.
		applyState();
		
		switch (nextState)
		{
		case S_SPLASH: startLoading(); break;
		case S_GAME: runGame(); break;
        case S_PICTURES: initPictures(); break;
        case S_MENU: showMenu(); break;
		}

		state = nextState;
	}
	
	public final void update()
	{
		// A pending change is entered before this frame's logic, so the new state's init always
		// runs before its first update.
		if (nextState != state) enterState();
		
		switch (state)
		{
		case S_SPLASH: stepLoading(); break;
		case S_GAME: handleGameInput(); break;
        case S_PICTURES: updatePictures(); break;
        case S_MENU: handleMenuInput(); break;
		}
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
		case S_SPLASH: paintSplash(g); break;
		case S_GAME: paintBoard(g); break;
        case S_MENU: paintMenu(g); break;
        case S_PICTURES: paintPictures(g); break;
		}
	}

	public final void applyState()
	{
		switch (state)
		{
		// Only leaving the splash releases anything: its background and logo are not drawn again.
		case S_SPLASH:
			GameCanvas.freeImage(RES_SPLASH);
			GameCanvas.freeImage(RES_LOGO);
			break;
		}
	}
    
	public final void startLoading()
	{
		loadStep = 0;
        
        GameCanvas.cacheImage(RES_SPLASH);
        GameCanvas.cacheImage(RES_LOGO);
	}
	
	public final void stepLoading()
	{
		// Loading is spread over PRECACHE_COUNT updates, one step per frame. Only steps 2 to 5 do
		// work and the rest just keep the splash visible. After step 19 the game state is
		// requested.
		if (loadStep < PRECACHE_COUNT)
		{
			if (loadStep == PRECACHE_MISC)
			{
                pendingMove = new int[6];
                
                piles = new CardPile[SIZE];
                for (int i = 0; i < piles.length; i++)
                {
                    piles[i] = new CardPile(i, this);
                }
			}
			else if (loadStep == PRECACHE_STRINGS)
			{
				// loadCommands must read its labels before loadMenu replaces the shared labels
				// array with the contents of menu.txt.
				loadCommands();
				loadMenu();
			}
			else if (loadStep == PRECACHE_SPRITES)
			{
                // Caches images 3, 4 and 5, the backgrounds that paintBoard and paintMenu select
                // as RES_BACKGROUNDS + 3 + theme for themes 0 to 2.
                for (int i = RES_BACKGROUNDS + 3; i < RES_BACKGROUNDS + 6; i++) GameCanvas.cacheImage(i);
			}
            else if (loadStep == PRECACHE_SPRITES2)
            {
                GameCanvas.cacheImage(RES_SYMBOLS);
                GameCanvas.cacheImage(RES_PIECES);
            }
			
			loadStep++;
		}
        else nextState = S_GAME;
	}

	public final void paintSplash(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.tileBackground(g, RES_SPLASH);
        GameCanvas.drawCentered(g, 0, 0, RES_LOGO, true, true);
	}
	
	public final void runGame()
	{
		setupGame();
        // Shows Finish when the position can complete itself. Otherwise Undo is offered only if a
        // move is still recorded, for example when returning from the menu.
        if (canAutoFinish())
        {
            setCommands(cmdDone, cmdMenu);
        }
        else setCommands((pendingMove[MOVE_VALID] == 0 ? cmdBlank : cmdUndo), cmdMenu);
	}
	
	private final void setupGame()
	{
		// savedPhase 0 means no game is paused, because the phase constants start at 1, so a fresh
		// deal follows. Otherwise the paused phase resumes and the piles are left untouched.
		if (savedPhase == 0)
        {
            mode = (settings[2] == 0 ? 1 : 3);
            phase = P_SELECTION;
            
            // Begin new game
            CardPile.shuffleDeck();
            for (int i = 0; i < piles.length; i++)
                piles[i].deal();
            pendingMove[MOVE_VALID] = 0;
            clearSelection();
            
            // Start input
            key = KEY_NONE;
        }
        else phase = savedPhase;
	}
    
    public final void handleGameInput()
    {
        // With the splash shortcut armed, the star key ends the game as a win. It takes the same
        // path afterMove uses and also disables undo.
        if (cheatCount >= 0 && key == KEY_STAR && phase == P_SELECTION)
        {
            // Win current level
            nextState = S_PICTURES;
            savedPhase = 0;
            showWinText = true;
            
            pendingMove[MOVE_VALID] = 0;
            key = KEY_NONE;
            return;
        }
        
        // While a slide runs, each frame advances only the first sliding pile found. Once none is
        // sliding, afterMove decides what comes next.
        if (phase == P_ADD_SLIDE || phase == P_AUTO_SLIDE)
        {
            boolean allSlid = true;
            for (int i = 0; i < piles.length; i ++) if (piles[i].sliding)
            {
                piles[i].updateSlide();
                allSlid = false;
                break;
            }
            
            if (allSlid) afterMove();
        }
        else if (key == KEY_NONE) ;
        else if (phase == P_SELECTION)
        {
            // Only the phase changes here. With nothing sliding, the next frame finds allSlid
            // true, and afterMove then calls autoFoundation to move the first card.
            if (key == KEY_SOFTLEFT && canAutoFinish())
            {
                // Animate the autofinish
                phase = P_AUTO_SLIDE;
            }
            else
            {
                moveCursor();
                tryMove();
            }
        }
        
        key = KEY_NONE;
    }

    final void afterMove()
    {
        // Runs after every slide. A win opens the gallery, an auto finish moves on to the next
        // card, and otherwise input resumes with Finish or Undo offered.
        if (isWon())
        {
            nextState = S_PICTURES;
            savedPhase = 0;
            showWinText = true;
            
            // Disable undo
            pendingMove[MOVE_VALID] = 0;
        }
        else if (phase == P_AUTO_SLIDE) autoFoundation();
        else if (canAutoFinish())
        {
            // Set up the Finish button
            phase = P_SELECTION;
            setCommands(cmdDone, cmdMenu);
        }
        else
        {
            // Set up the Undo button
            phase = P_SELECTION;
            setCommands(cmdUndo, cmdMenu);
        }
    }
    
    /**
     * Each foundation must show a king. An empty foundation gives peekTop NONE, and -1 % 13 is -1
     * in Java, so that case fails the test.
     */
    final boolean isWon()
    {
        // Check if the foundations have all Kings
        for (int i = FOUNDATION; i < SIZE; i++) if (piles[i].peekTop() % 13 != KING) return false;
        return true;
    }
    
    /**
     * True once every tableau card is face up, the draw pile and hand are empty, and all four
     * foundations have started. At that point autoFoundation can finish the game card by card.
     */
    private final boolean canAutoFinish()
    {
        // First quick check for face down cards and non-empty draw and hand piles
		for (int i = 0; i < TABLEAU; i++) if (piles[i].faceDownCount > 0) return false;
		if ((piles[DRAW].count > 0) || (piles[HAND].count > 0)) return false;
        
        // Then check that no foundation is empty
        for (int i = FOUNDATION; i < SIZE; i++)
            if (piles[i].count == 0) return false;
        return true;
    }
    
    private final void autoFoundation()
    {
        int c;
        // Check for sliding cards
        for (int i = FOUNDATION; i < SIZE; i++)
            if (piles[i].sliding) return;
        
        // Scans the columns left to right and moves the first top card that is exactly one above
        // some foundation's top; for example, foundation top 13 (ace of suit 1) takes card 14. No
        // undo is recorded, and afterMove calls this again after each slide until isWon holds.
        for (int i = 0; i < TABLEAU; i++)
        {
            if ((c = piles[i].peekTop()) == NONE) continue;
            // Find a foundation this card continues
            for (int foundation = FOUNDATION; foundation < SIZE; foundation++)
            {
                if (c == piles[foundation].peekTop() + 1)
                {
                    piles[i].setDragSource(NONE);
                    moveTopCard(foundation, i);
                    startSlide(foundation, true);
                    return;
                }
            }
        }
    }
    
    // Moves cursor and handles undos
    final void moveCursor()
    {
        // The left soft key reaches here only when no auto finish is possible, and it then undoes
        // the last move.
        if (key == KEY_SOFTLEFT)
        {
            undoMove();
        }
        else if (key == KEY_DOWN || key == KEY_UP)
        {
            // Up and down both swap rows. Columns 0 and 1 map to draw 7 and hand 8, and columns 2
            // to 6 map to 8 to 12, so foundations 9 to 12 sit over columns 3 to 6; for example, 4
            // goes to 10 and 10 goes back to 4.
            if (cursor < 2) {cursor += TABLEAU;}
            else if (cursor < TABLEAU) cursor += (TABLEAU - 1);
            else if (cursor < FOUNDATION) cursor -= TABLEAU;
            else cursor -= (TABLEAU - 1);
        }
        else if (key == KEY_RIGHT)
        {
            // Each row wraps on its own: right from 6 lands on 0, and right from 12 lands on 7.
            cursor++;
            if (cursor == TABLEAU) cursor = 0;
            if (cursor > (SIZE - 1)) cursor = TABLEAU;
        }
        else if (key == KEY_LEFT)
        {
            // Left from 7 drops to 6 and is sent to 12; left from 0 reaches -1 and is sent to 6.
            cursor--;
            if (cursor == (TABLEAU - 1)) cursor = (SIZE - 1);
            if (cursor < 0) cursor = (TABLEAU - 1);
        }
        else if (key == KEY_FIRE)
        {
            // The first fire press picks the source and the second picks the destination; tryMove
            // then acts on the pair.
            if (selected == NONE) selected = cursor;
            else target = cursor;
        }
        
        updateSelection();
    }
    
    // Flags the selected pile
    private final void updateSelection()
    {
        for (int i = 0; i < piles.length; i++)
        {
            if (i == selected) piles[i].selected = true;
            else piles[i].selected = false;
        }
    }

    // Clears the selected and target piles
    final void clearSelection(){selected = NONE; target = NONE;}

    final void tryMove()
    {
        // Only the draw-pile branch and the same-pile branch below can act on a single fire press;
        // the others need both picks.
        if (selected == NONE && target == NONE) return;
        
        // Some useful values
        int top = NONE, bottom = NONE;
        boolean validMove = false;
        // NONE stands for an empty pile in every comparison below.
        if (selected != NONE) top = piles[selected].peekTop();
        if (target != NONE) bottom = piles[target].peekTop();
        
        // Perform the move
        if (selected == DRAW)
        {
            // Deal from the draw pile
            if (piles[DRAW].peekTop() != NONE)
            {
                // Deal cards onto the hand and show them
                recordMove(DRAW, HAND, min(mode, piles[DRAW].count));
                // The dealt cards become the face-up fan on the hand; for example, 2 cards left in
                // draw-three mode deals and shows 2. moveTopCard lowers this count only when cards
                // leave the hand, so dealing does not change it.
                CardPile.visibleCount = min(mode, piles[DRAW].count);
                for (int i = 0; i < CardPile.visibleCount; i++) moveTopCard(HAND, DRAW);
                startSlide(HAND, false);
                validMove = true;
            }
            else if (piles[HAND].peekTop() != NONE)
            {
                // Return all cards of the hand to the draw pile face down
                int cCount = piles[HAND].count;
                // Recycling moves the hand back one card at a time, which reverses it, and then
                // marks every card in the draw pile face down.
                recordMove(HAND, DRAW, cCount);
                CardPile.visibleCount = 0;
                for (int i = 0; i < cCount; i++) moveTopCard(DRAW, HAND);
                piles[DRAW].faceDownCount = piles[DRAW].count;
                startSlide(DRAW, false);
            }
        }
        else if (target == NONE)
        {
            // New selection
            if (top != NONE) validMove = true;
        }
        else if (target == selected && target < FOUNDATION)
        {
            // Automatic base move
            int c = top - 1;
            // Firing twice on the same non-foundation pile sends its top card to a matching
            // foundation. c is the card it must land on: top 16 needs a foundation showing 15, and
            // an ace (rank 0) needs an empty foundation.
            if (top % 13 == ACE) c = NONE;
            for (int foundation = FOUNDATION; foundation < SIZE; foundation++)
            {
                if (piles[foundation].peekTop() == c)
                {
                    validMove = true;
                    piles[selected].setDragSource(NONE);
                    recordMove(selected, foundation, 1);
                    moveTopCard(foundation, selected);
                    startSlide(foundation, true);
                    break;
                }
            }
        }
        else if (target > HAND)
        {
            // Move to base
            if (selected > HAND)
            {
                // Order base
                if (bottom == NONE && (top % 13 == ACE))
                {
                    // Between foundations only an ace may move, and only onto an empty foundation.
                    validMove = true;
                    piles[selected].setDragSource(NONE);
                    recordMove(selected, target, 1);
                    moveTopCard(target, selected);
                    startSlide(target, true);
                }
            }
            else
            {
                // Regular base
                int c = top - 1;
                // The foundation's top must be exactly top - 1, or empty for an ace; for example,
                // top 27 (suit 2, rank 1) needs bottom 26.
                if (top % 13 == ACE) c = NONE;
                if (bottom == c)
                {
                    validMove = true;
                    piles[selected].setDragSource(NONE);
                    recordMove(selected, target, 1);
                    moveTopCard(target, selected);
                    startSlide(target, true);
                }
            }
        }
        else if (target < TABLEAU)
        {
            // Move to stack
            if (selected < TABLEAU)
            {
                // Attempt stacking
                for (int i = piles[selected].count - 1; i >= piles[selected].faceDownCount; i--)
                {
                    // Scans the face-up cards from the top down and moves the run that starts at
                    // the first card able to stack on the target's top. Onto an empty column only
                    // a king qualifies, so the king and everything above it move.
                    if (canStack(piles[selected].getCardAt(i), bottom))
                    {
                        validMove = true;
                        
                        int cCount = 0;
                        
                        // Move cards over
                        piles[target].markSlideStart();
                        // The cards are copied onto the target first, then recordMove runs, then
                        // the source is popped. That order lets the undo snapshot still see the
                        // source's face-down count from before the move.
                        piles[selected].setDragSource(i);
                        for (int j = i; j < piles[selected].count; j++)
                        {
                            cCount++;
                            piles[target].push(piles[selected].getCardAt(j));
                        }
                        recordMove(selected, target, cCount);
                        for (int j = 0; j < cCount; j++) piles[selected].pop();
                        
                        startSlide(target, true);
                        break;
                    }
                }
            }
            else if (selected > DRAW && canStack(top, bottom))
            {
                // The hand or a foundation (selected > DRAW, since DRAW was handled first) gives
                // one card to a column.
                validMove = true;
				
                // Move card to column
                piles[selected].setDragSource(NONE);
                piles[target].markSlideStart();
                recordMove(selected, target, 1);
                moveTopCard(target, selected);
                startSlide(target, true);
            }
        }

        // Update selection flag
        if (validMove == false)
        {
            // A failed attempt drops both picks, so the next fire press starts a new selection. A
            // bare selection of a non-empty pile leaves validMove true and stays selected.
            clearSelection();
            updateSelection();
        }
    }
    
    // Checks whether card c can be placed on card onto
    final boolean canStack(int c, int onto)
    {
        // Fast checks first
        int suit = c / 13; int ontoSuit = onto / 13;
        // suit + ontoSuit is 1 only for suits 0 and 1, and 5 only for suits 2 and 3. Rejecting
        // those sums, and equal suits, makes 0–1 and 2–3 the two colors. For example, c = 5 on
        // onto = 45 gives suits 0 and 3 (sum 3) and ranks 6 - 5 = 1, so the card stacks.
        int ontoRank = onto % 13; int rank = c % 13;
        
        // An empty pile takes only a king
        if (onto == NONE)
        {
            // Only a king goes onto an empty column.
            if (c % 13 == KING) return true;
            return false;
        }
        // Check colors
        if (suit == ontoSuit) return false;
        // Check numbers and colors
        if (((suit + ontoSuit != 1) && (suit + ontoSuit != 5)) && (ontoRank - rank == 1)) return true;
        return false;
    }
    
    // Performs a card move
    final void moveTopCard(int dest, int src)
    {
        int c;
        // Does nothing when the source is empty.
        if ((c = piles[src].peekTop()) == NONE) return;
        // Taking a card from the fanned hand shrinks the face-up count but never below 1, so the
        // next hand card becomes the visible one.
        if (src == HAND && (CardPile.visibleCount > 1)) CardPile.visibleCount--;
        piles[dest].push(c); piles[src].pop();
    }
    // Reverts the last recorded move
    final void undoMove()
    {
        if (pendingMove[MOVE_VALID] == 0) return;
        pendingMove[MOVE_VALID] = 0;
        
		// One-card moves and draw or hand transfers are replayed with moveTopCard. The forward
		// transfer reversed the cards one at a time, so reversing again restores their order.
		if (pendingMove[MOVE_LENGTH] == 1) moveTopCard(pendingMove[MOVE_FROM], pendingMove[MOVE_TO]);
        else if (pendingMove[MOVE_TO] == DRAW || pendingMove[MOVE_FROM] == DRAW)
        {
            // Move the top cards of MOVE_TO back to MOVE_FROM one by one
            for (int i = 0; i < pendingMove[MOVE_LENGTH]; i++)
                moveTopCard(pendingMove[MOVE_FROM], pendingMove[MOVE_TO]);
        }
        else
        {
            // Move the run on top of MOVE_TO back to MOVE_FROM in order
            for (int i = piles[pendingMove[MOVE_TO]].count - pendingMove[MOVE_LENGTH]; i < piles[pendingMove[MOVE_TO]].count; i++)
                piles[pendingMove[MOVE_FROM]].push(piles[pendingMove[MOVE_TO]].getCardAt(i));
            for (int i = 0; i < pendingMove[MOVE_LENGTH]; i++)
                piles[pendingMove[MOVE_TO]].pop();
        }
        // Restoring these after the card moves overrides the visibleCount decrements moveTopCard
        // made, and returns the source's face-down count to its value before the move.
        piles[pendingMove[MOVE_FROM]].faceDownCount = pendingMove[MOVE_SRC_FACE_DOWN];
        CardPile.visibleCount = pendingMove[MOVE_HAND_COUNT];
        
        // Remove the previous "selected" flag
        clearSelection();
        // Only one move is kept, so undo is disabled once used.
        setCommands(cmdBlank, cmdMenu);
    }
    
    /**
     * Must run before any card leaves the source, since it snapshots the source's face-down count
     * and the hand's visible count for undoMove.
     */
    final void recordMove(int from, int to, int length)
    {
        pendingMove[MOVE_VALID] = 1;
        pendingMove[MOVE_FROM] = from;
        pendingMove[MOVE_TO] = to;
        pendingMove[MOVE_SRC_FACE_DOWN] = piles[from].faceDownCount;
        pendingMove[MOVE_LENGTH] = length;
        pendingMove[MOVE_HAND_COUNT] = CardPile.visibleCount;
    }
    
    /**
     * AUTO_SLIDE is kept so that afterMove goes on finishing the game automatically instead of
     * returning to selection.
     */
    private final void startSlide(int pile, boolean animate)
    {
        // Leave the AUTO_SLIDE phase alone
        if (phase != P_AUTO_SLIDE) phase = P_ADD_SLIDE;
        
        // Start the slide
        piles[pile].startSlide(animate);
        clearSelection();
        updateSelection();
    }
    
    public final void paintBoard(Graphics g)
    {
        // The clip excludes the pad strip below areaHeight.
        g.setClip(0, 0, GameCanvas.width, areaHeight);
        GameCanvas.tileBackground(g, RES_BACKGROUNDS + 3 + theme);
        paintPiles(g);
        paintCursor(g);
    }
    
    private final void paintPiles(Graphics g)
    {
        // The sliding pile is painted after all the others so its moving cards appear on top. If
        // several piles slide, only the highest index is deferred.
        int sliding = -1;
        if (piles == null) return;
        for (int i = 0; i < piles.length; i++)
        {
            if (piles[i].sliding)
            {
                sliding = i;
            }
            else piles[i].paint(g);
        }
        if (sliding >= 0) piles[sliding].paint(g);
    }
    
    private final void paintCursor(Graphics g)
    {
        if (piles == null || cursor < 0 || cursor >= piles.length) return;
        g.setColor(C_HIGHLIGHT);
        piles[cursor].paintHighlight(g);
    }
    
    public final void paintCard(Graphics g, int x, int y, int card, boolean invert)
    {
        if (card == NONE) return;
        
        // Other dimensions
        int ix = 0, iy = 0;
        
        // Set clip by dimensions
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is saved above and restored at the
        // end.
        g.clipRect(x, y, CARD_WID, CARD_HGT);
        
        // Draw slot
        if (card == CARD_BACK)
        {
            // RES_PIECES is a strip of CARD_WID-wide cells: faces of suits 0 to 3 in cells 0 to 3,
            // their invert variants in 4 to 7, the back in 8 and the slot frame in 9. Drawing the
            // strip shifted left by cell * CARD_WID inside the card-sized clip shows one cell.
            GameCanvas.drawCentered(g, x - (8 * CARD_WID), y, RES_PIECES, false, false);
        }
        else if (card == SLOT_FRAME)
        {
            GameCanvas.drawCentered(g, x - (9 * CARD_WID), y, RES_PIECES, false, false);
        }
        else
        {
            if (invert == false) ix = CARD_WID * ((card / 13));
            else ix = CARD_WID * (4 + (card / 13));
            
            // Draw card face
            GameCanvas.drawCentered(g, x - ix, y, RES_PIECES, false, false);
            
            // Draw rank
            g.clipRect(x + 2, y + 2, CARD_WID - 10, CARD_HGT - 9);
            // The rank glyph is a 6 by 8 window (CARD_WID - 10 by CARD_HGT - 9) into RES_SYMBOLS.
            // Its column is the rank at 6 pixels each, and its row is chosen by card / 26: suits 0
            // and 1 use the second row and suits 2 and 3 the first. For example, card 30 shifts by
            // 24 and 0 pixels, and card 5 by 30 and 8.
            GameCanvas.drawCentered(g, x + 2 - ((card % 13) * 6), y + 2 - ((1 - (card / (13 * 2))) * 8), RES_SYMBOLS, false, false);
        }
        
        // Return clip
        g.setClip(cx, cy, cw, ch);
    }
    
	public final void showMenu()
	{
		if (menuItems == null)
            loadMenu();
        // In the menu the left command returns to the game, via handleKey, and the right command
        // selects.
        setCommands(cmdMenuBack, cmdSelect);
	}
	
	public final void handleMenuInput()
    {
        if (key == KEY_NONE) return;
        
        if (menuItems != null)
        {
            if (key == KEY_DOWN)
            {
                // A negative menuIndex means help is showing, so up and down scroll the help
                // instead of moving the highlight.
                if (menuIndex >= 0)
                {
                    if (menuIndex < menuItems.length - 1) menuIndex++;
                }
                else scrollHelp(key);
            }
            else if (key == KEY_UP)
            {
                if (menuIndex >= 0)
                {
                    if (menuIndex > 0) menuIndex--;
                }
                else scrollHelp(key);
            }
            else if (key == KEY_SOFTRIGHT || key == KEY_FIRE)
            {
                // Activate the highlighted item
                switch (menuIndex)
                {
                case MENU_PICTURES:
                    showWinText = false;
                    nextState = S_PICTURES;
                    break;
                case MENU_NEW_GAME:
                    savedPhase = 0;
                    nextState = S_GAME;
                    break;
                case MENU_HELP:
                    // Storing -MENU_HELP marks help mode and remembers which item to return to;
                    // the default branch flips it back.
                    menuIndex = -MENU_HELP;
                    loadInstructions();
                    break;
                case MENU_DRAW:
					// Flips the stored draw mode relative to the current game and deals anew,
					// since mode is read only in setupGame.
					if (mode == 1) settings[2] = 1;
					else settings[2] = 0;
					saveSettings();

					savedPhase = 0;
                    nextState = S_GAME;
					break;
                case MENU_THEME:
                    // Themes cycle 0 to 3 and are saved at once.
                    if (theme < 3) theme++;
                    else theme = 0;
					settings[0] = (byte)theme;
					saveSettings();
					break;
					case MENU_QUIT:
						midlet.notifyDestroyed();
						break;

                // Leaving the help text
                default:
                    // The help page ends with fire or the right soft key, and the highlight
                    // returns to the Help item.
                    if (menuIndex < 0)
                    {
                        // Return to menu
                        menuIndex = -menuIndex;
                        setCommands(cmdMenuBack, cmdSelect);
                    }
                }
            }
        }
        
        key = KEY_NONE;
    }
    
	public final void paintMenu(Graphics g)
	{
        g.setClip(0, 0, GameCanvas.width, areaHeight);
		GameCanvas.tileBackground(g, RES_BACKGROUNDS + 3 + theme);
        
        if (menuItems != null)
        {
            if (menuIndex >= 0)
            {
                // Draw menu
                g.setFont(font);
                // Rows are the font height plus 2, centered vertically. If they don't fit, they
                // start at y = 1 and split the height evenly; for example, 6 rows of 18 in a
                // 100-pixel area give y = -4, so y becomes 1 with 16 pixels per row.
                int textHeight = font.getHeight() + 2;
                int y = (areaHeight - textHeight * menuItems.length) / 2;
                if (y < 0)
                {
                     y = 1; textHeight = areaHeight / menuItems.length;
                }
                for (int i = 0; i < menuItems.length; i++)
                {
                    String k = menuItems[i];
                    if (i == MENU_DRAW)
                    {
                        if (k != null)
                        {
                            // The draw item holds both labels separated by '&'. The part before it
                            // is shown when mode is not 1, and the part after it when mode is 1.
                            int t = k.indexOf('&');
                            if (mode != 1) k = k.substring(0, t);
                            else k =  k.substring(t + 1, k.length());
                        }
                    }
                    int x = (screenWidth - font.stringWidth(k)) / 2;
                    
                    // Each label is drawn twice, a shadow one pixel down and right, then the text
                    // in its color.
                    g.setColor(C_DROPSHADOW);
                    g.drawString(k, x + 1, y + 1, anchor);
                    if (i == menuIndex) g.setColor(C_HIGHLIGHT);
                    else g.setColor(C_TEXT);
                    g.drawString(k, x, y, anchor);
                    y += textHeight;
                }
            }

            else paintHelp(g);
        }
	}
    
    public final void initPictures()
    {
        previewLevel = 0;
        // animFrame 10 means no transition is running.
        animFrame = 10;
        level = settings[1];
        
        if (showWinText)
        {
            // A win unlocks the next picture up to 8, saves it, loads the win text and jumps the
            // gallery to the new picture. With all 8 unlocked, the text is skipped and a random
            // picture from 0 to 8 is shown.
            if (level < 8)
            {
                level++;
                settings[1] = (byte) level;
                saveSettings();
                // This runs inside enterState while state is not yet S_PICTURES, so
                // loadInstructions picks label 1 rather than the help text. Its own setCommands
                // call is replaced by the one below.
                loadInstructions();
                previewLevel = level;
            }
            else
            {
                showWinText = false;
                previewLevel = randomRange(0, 9);
            }
        }
        
        // Next is offered only when there is more than one picture to cycle through.
        setCommands(cmdContinue, (level > 0 ? cmdNext : cmdBlankNext));
    }
	
	public final void updatePictures()
	{
        if (key != KEY_NONE)
        {
            // The right soft key first dismisses the win text. After that it cycles previewLevel
            // from 0 up to level and wraps, restarting the transition at frame 0.
            if (key == KEY_SOFTRIGHT)
            {
                // Show next level
                if (showWinText) showWinText = false;
                else
                {
                    if (previewLevel < level) previewLevel++;
                    else previewLevel = 0;
                    animFrame = 0;
                }
                key = KEY_NONE;
                return;
            }

            // Scroll the help
            if (showWinText) scrollHelp(key);
            key = KEY_NONE;
        }
		
		// The transition lasts ten updates. At the end, the picture cycled away from (previewLevel
		// - 1, or level when wrapping to 0) has its images released.
		if (animFrame < 10 && !showWinText)
		{
			animFrame++;
			if (animFrame == 10) freePicture(previewLevel == 0 ? level : previewLevel - 1);
		}
		
	}
    
    /**
     * Levels 1, 2 and 7, and any level not listed including 0, return -1, which paintPicture fills
     * with a solid color.
     */
    final int backgroundFor(int level)
    {
        // Background image of each level, -1 for a plain fill
        switch (level)
        {
        case 1: return -1;
        case 2: return -1;
        case 3: return 18;
        case 4: return 16;
        case 5: return 19;
        case 6: return 18;
        case 7: return -1;
        case 8: return 20;
        }
        return -1;
    }
	
	public final void paintPictures(Graphics g)
	{
        // Set clip and paint background
        g.setClip(0, 0, GameCanvas.width, areaHeight);
		
        if (showWinText)
        {
            GameCanvas.tileBackground(g, RES_BACKGROUNDS + 3 + theme);
            paintHelp(g);
            return;
        }
		paintPicture(g, previewLevel);
		
		// Run the transition
		if (animFrame < 10)
		{
			// The old picture is painted over the new one inside a centered rectangle that shrinks
			// by a tenth of each dimension per frame. For example, width 176 gives w = 17, and at
			// frame 4 the clip starts at x = 34 and is 108 wide.
			int w = GameCanvas.width / 10;
			int h = areaHeight / 10;
			g.setClip(0 + w * animFrame / 2, 0 + h * animFrame / 2, GameCanvas.width - w * animFrame, areaHeight - h * animFrame);
            paintPicture(g, previewLevel == 0 ? level : previewLevel - 1);
		}
	}
    
    public final void paintPicture(Graphics g, int level)
    {
        // Each level whose background is -1 (0, 1, 2 and 7) gets its color set here before
        // fillRect. Other levels tile an image instead, and the preview is drawn centered on top.
        int background = backgroundFor(level);

        // Background color
        if (level == 0) g.setColor(0xeacf9a);
        else if (level == 1) g.setColor(0xbfa19d);
        else if (level == 2) g.setColor(0x000000);
        else if (level == 7) g.setColor(0x792d26);

        if (background == -1) g.fillRect(0, 0, GameCanvas.width, areaHeight);
        else GameCanvas.tileBackground(g, background);

        GameCanvas.drawCentered(g, 0, 0, RES_PREVIEWS + level, true, true);
    }
    
    public final void freePicture(int level)
    {
        GameCanvas.freeImage(RES_BACKGROUNDS + level);
        GameCanvas.freeImage(RES_PREVIEWS + level);
    }

	final int min(int a, int b)
	{
		if (a < b) return a;
		return b;
	}
	
	final int randomRange(int start, int end)
	{
		// Java's % keeps the sign of nextInt, so abs maps the remainder into 0 to end - start - 1;
		// for example, (0, 9) yields 0 to 8.
		return start + Math.abs(rng.nextInt() % (end - start));
	}
    
	public final void handleKey(int k)
    {
        // The buffer is cleared first, so a soft key that switches state here is never also seen
        // by that state's update.
        key = KEY_NONE;
        if (state == S_GAME)
        {
            if (k == KEY_SOFTRIGHT)
            {
                menuIndex = 0;
                // The running phase is saved so that returning from the menu resumes this game
                // instead of dealing a new one.
                savedPhase = phase;
                nextState = S_MENU;
            }
            else key = k;
        }
        else if (state == S_PICTURES)
        {
            // Continue in the gallery leads back to the menu.
            if (k == KEY_SOFTLEFT) nextState = S_MENU;
            else key = k;
        }
        else if (state == S_MENU)
        {
            if (k == KEY_SOFTLEFT) nextState = S_GAME;
            else key = k;
        }
        else if (state == S_SPLASH && k == KEY_NUM7) cheatCount++;
    }

	static final void loadCommands()
	{
		loadStrings("command_labels.txt");
		
        cmdUndo = new Command(getLabel(CMD_UNDO), Command.BACK, 2);
		cmdContinue = new Command(getLabel(CMD_CONTINUE), Command.BACK, 2);
        cmdSelect = new Command(getLabel(CMD_SELECT), Command.SCREEN, 1);
        cmdBack = new Command(getLabel(CMD_BACK), Command.SCREEN, 1);
        cmdMenu = new Command(getLabel(CMD_MENU), Command.SCREEN, 1);
        cmdMenuBack = new Command(getLabel(CMD_MENU_BACK), Command.BACK, 2);
        cmdNext = new Command(getLabel(CMD_NEXT), Command.SCREEN, 1);
        cmdDone = new Command(getLabel(CMD_FINISH), Command.BACK, 2);
		
		// The midlet receives the events for every command added later by setCommands.
		canvas.setCommandListener(midlet);
	}
    
    public static final void setCommands(Command cmd1, Command cmd2)
    {
        if (commands != null)
        {
            // Passing the same pair again does nothing, avoiding removing and re-adding identical
            // commands.
            if ((commands[0] == cmd1) && (commands[1] == cmd2)) return;

            for (int i = commands.length - 1; i >= 0; i--)
            {
                if (commands[i] != null) canvas.removeCommand(commands[i]);
            }
        }
		

        // cmd2 is added before cmd1. A null argument is skipped but still stored, so the next call
        // compares against it.
        if (cmd2 != null) canvas.addCommand(cmd2);
        if (cmd1 != null) canvas.addCommand(cmd1);

        if (commands == null) commands = new Command[2];
        commands[0] = cmd1;
        commands[1] = cmd2;
    }
    
    static final void loadMenu()
    {
        loadStrings("menu.txt");
        menuItems = new String[MENU_COUNT];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = getLabel(i);
        }
    }
    
    // Reads a set of strings for the menus and commands
    public static final void loadStrings(String filename)
    {
        try
        {
            // Expects a 16-bit count followed by that many readUTF strings. Any exception leaves
            // labels unchanged, so getLabel keeps returning the previous strings.
            DataInputStream s = new DataInputStream(new ByteArrayInputStream(App.readResource(filename)));
            String[] strings = new String[s.readShort()];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = s.readUTF();
            }
            labels = strings;
        }
        catch (Exception e) { }
    }
    
    public static final String getLabel(int id)
    {
        // Returns null for any id outside the loaded strings or when none are loaded.
        if (id >= 0 && labels != null && id < labels.length) return labels[id];
        return null;
    }

	public static final void saveSettings()
	{
		try
		{
			// Save the game settings
			RecordStore r = RecordStore.openRecordStore("a", true);
			// The store holds one record. getNextRecordID() - 1 is the ID of the last record
			// added, and it is overwritten; the first save adds it instead. Failures are
			// swallowed, so the settings then live only in memory.
			if (r.getNumRecords() > 0) r.setRecord(r.getNextRecordID() - 1, settings, 0, settings.length);
			else r.addRecord(settings, 0, settings.length);
			
			// Close the file
			r.closeRecordStore();
        }
        catch (Exception e) { }
	}
    
    private static final void loadSettings()
    {
        try
		{
			// Load the game settings
			RecordStore r = RecordStore.openRecordStore("a", false);
			byte[] t = r.getRecord(r.getNextRecordID() - 1);
			r.closeRecordStore();
            
            // Only the overlapping bytes are copied, so a shorter stored record leaves the
            // remaining settings at zero.
            for (int i = Math.min(settings.length, t.length) - 1; i >= 0; i--)
            {
                settings[i] = t[i];
            }
        }
        catch (Exception e) { }
    }
    
    // Loads the instructions and wraps them for scrolling
    private final void loadInstructions()
    {
        loadStrings("instructions.txt");
        // Label 0, the help text, is used when called from the menu; from anywhere else (the win
        // screen) label 1 is used.
        if (state == S_MENU) wrapText(getLabel(0));
        else wrapText(getLabel(1));
        scrollOffset = 0;
        setCommands(cmdBlank, cmdBack);
    }
    
    private final void paintHelp(Graphics g)
    {
        if (helpLines == null) return;
        g.setFont(font);

        // Works out the visible line count and spacing; for example, areaHeight 190 and fontHeight
        // 15 give 180 / 16 = 11 lines and (180 - 165) / 14 = 1 pixel between lines.
        int lines = (areaHeight - 10) / (fontHeight + 1);
        int lineSpace = ((areaHeight - 10 - lines * fontHeight) / (lines + 3));
        int y = lineSpace;

        // Draw scroll arrows
        g.setColor(C_TEXT);
        // The y advance after the if always runs, so room for the up arrow is kept even when the
        // arrow is hidden.
        if (scrollOffset > 0) drawArrow(g, screenWidth / 2, y, 5, 0, -1); y += 5 + lineSpace;
        for (int i = 0; i < lines && scrollOffset + i < helpLines.length; i++)
        {
            g.setColor(C_DROPSHADOW);
            g.drawString(helpLines[scrollOffset + i], screenWidth / 2 + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(C_TEXT);
            g.drawString(helpLines[scrollOffset + i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fontHeight + lineSpace;
        }
        g.setColor(C_TEXT);
        // Uses the same bound as scrollHelp, so the down arrow shows exactly when another downward
        // scroll is accepted.
        if (scrollOffset + lines - 1 < helpLines.length) drawArrow(g, screenWidth / 2, y, 5, 0, 1);
    }

    // Draws an arrow centered at (x, y) of size size, and direction [dx, dy]
    static final void drawArrow(Graphics g, int x, int y, int size, int dx, int dy)
    {
        // Builds a triangle from size one-pixel strips, each 2 wider than the last. For vertical
        // arrows, dy < 0 puts the 1-pixel tip at the top and dy > 0 at the bottom; horizontal
        // arrows do the same along x.
        for (int i = 0; i < size; i++)
        {
            if (dx == 0) g.fillRect(x - i - 1, y + (dy > 0 ? size - 1 - i : i), 2 * i + 1, 1);
            else g.fillRect(x + (dx > 0 ? size - 1 - i : i), y - i - 1, 1, 2 * i + 1);
        }
    }

    private final void scrollHelp(int key)
    {
        // Scrolling up stops at the first line; scrolling down uses the visible-line count from
        // paintHelp.
        if (key == KEY_UP && scrollOffset > 0) scrollOffset--;
        if (key == KEY_DOWN && scrollOffset + (areaHeight - 10) /
        (fontHeight + 1) - 1 < helpLines.length) scrollOffset++;
    }

    private final void wrapText(String text)
    {
        int pos = 0;
        String[] lines = null, newArray = null;

        // Lines are broken greedily to fit two pixels less than the screen width.
        int lineWidth = screenWidth - 2;
        int textLength = text.length();

        char c;
        int lastWithSpace, lastSpacePos;
        String buffer;
        boolean onlySpaceCharactersLeft;

        // Read words until end of text
        while (pos < textLength)
        {
            // Reset line
            buffer = "";
            onlySpaceCharactersLeft = true;
            lastWithSpace = -1;
            lastSpacePos = 0;

            // The width is checked before each character is added, so on overflow the buffer holds
            // exactly one character too many.
            while (pos < textLength && font.stringWidth(buffer) <= lineWidth)
            {
                c = text.charAt(pos); pos++;

                if (c == '\r') continue;

                if (c == ' ')
                {
                    // Leading spaces are dropped. After each kept space, lastWithSpace is the
                    // buffer length including it and lastSpacePos is the text index just past it.
                    if (onlySpaceCharactersLeft == false)
                    {
                        buffer += c;
                        lastWithSpace = buffer.length();
                        lastSpacePos = pos;
                    }
                }
                else
                {
                    // A newline ends the line, and pos is already past it.
                    if (c == '\n') break;
                    onlySpaceCharactersLeft = false;
                    buffer += c;
                }
            }

            // If we exited, backtrack to last space if possible
            if (font.stringWidth(buffer) > lineWidth)
            {
                // For example, if "the quick b" overflows, lastWithSpace is 10, the buffer is cut
                // to "the quick" and reading resumes at "b". With no space in the line, only the
                // extra character is given back.
                if (lastWithSpace > 0)
                {
                    pos = lastSpacePos;
                    buffer = buffer.substring(0, lastWithSpace - 1);
                }
                else
                {
                    pos--; buffer = buffer.substring(0, buffer.length() - 1);
                }

                // Skip remaining spaces as needed
                while (pos < textLength)
                {
                    c = text.charAt(pos);
                    if (c == '\r' || c == ' ') pos++;
                    else break;
                }
                // Skips spaces and carriage returns, plus one newline, so the next line does not
                // start blank.
                if (pos < textLength && text.charAt(pos) == '\n') pos++;
            }

            buffer = buffer.trim();

            // Write into new array
            if (lines == null) lines = new String[1];
            else
            {
                // The array grows by one per line and copies the old entries each time. Empty text
                // leaves it null, and paintHelp then draws nothing.
                newArray = lines;
                lines = new String[lines.length + 1];
                for (int i = 0; i < newArray.length; i++)
                    lines[i] = newArray[i];
            }
            lines[lines.length - 1] = buffer;
        }

        // Update the text
        helpLines = lines;
    }
}
