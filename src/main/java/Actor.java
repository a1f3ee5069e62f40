/*
 * Pooled game object that keeps its per-actor data in the state array, runs an attached
 * ScriptRunner for its behaviour, resolves collisions between pairs of kinds, and draws itself
 * from sprite frame tables that all actors share. load must fill the static tables before spawn,
 * frameFor or draw runs, because every lookup indexed by kind reads them. spawn reactivates a
 * slot, resets its state and starts the idle sequence. move then steps the script each tick and
 * undoes moves into refused cells. onCollide and the bomb helpers create or retire other actors
 * through the scene's free-cell lookup. Positions are pixels on a grid of 20-pixel cells.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Actor 
{   
  /**
   * Index into every per-kind table; spawn keeps it equal to state[2].
   */
  int kind;
  /**
   * Pool index, also copied into state[0] by the constructor.
   */
  int slot;
  // slots: 0 actor slot, 1 flags, 2 kind, 3 ignored kinds mask, 4/5 position, 6 height,
  // 9 direction, 10 frame step, 12 status, 13 icon timer, 14 blast range
  int[] state;
  boolean active;
  boolean hidden;  
  private GameScene world;
  /**
   * Created anew on each spawn; move calls its step every tick and then checks whether the
   * position changed.
   */
  ScriptRunner sprite;  
  int nextInBucket;  
  /**
   * Position before the latest script step, restored when canMoveTo refuses the new cell.
   */
  private int lastX;
  private int lastY; 
	
  // animation frame data
  private static byte[] groupLengths;
  /**
   * Index of the first image region of each group, built in load as a running sum of groupLengths.
   */
  private static short[] groupOffsets;
  private static byte[] srcX;
  private static byte[] srcY;
  private static byte[] srcWidth;
  private static byte[] srcHeight;
  private static byte[] pieceCounts;
  /**
   * Per-frame half width and half height; draw uses them only to test the frame against the
   * screen.
   */
  private static byte[] pieceDx;
  private static byte[] pieceDy;
  /**
   * Index of each frame's first piece; a frame's pieces are contiguous from this index onward.
   */
  private static short[] pieceStart;
  private static int pixelCount;
  private static int frameTotal;  
  private static byte[] pieceIndex;
  private static byte[] pieceGroup;
  private static byte[] pieceOffsetX;
  private static byte[] pieceOffsetY;
  private static int pieceTotal;
  private static int typeCount; 
  
  private static short[] upFrame;
  private static short[] sideFrame; 
  static short[] frameBase;
  private static byte[] iconColumn;
  static byte[] kindCode; 
	   
	private static byte[] idleFrame;
	private static byte[] moveFrame;
	static byte[] deadFrame;
	
	/**
	 * Draws every piece of one frame with its top-left corner at the anchor plus the piece's
	 * signed offset, taking each source rectangle from the bank image of the piece's group.
	 */
	static void drawFrame(BinResource bank, int frame, int x, int y) 
	{		
		for (int p = pieceStart[frame], i = 0; i < pieceCounts[frame]; i++, p++) 
		{
			byte group = pieceGroup[p];
			byte piece = pieceIndex[p];		
			// Region index is the group's first region plus the piece number, so group offset 3
			// with piece 2 gives region 5.
			int pixelIndex = groupOffsets[group] + piece;
			
			try 
			{				
				// Region bytes are masked to the range 0 to 255, while piece offsets stay signed
				// so pieces can sit left of or above the anchor. An exception on one piece is
				// caught, and the loop goes on to the next piece.
				GameCanvas.graphics.drawRegion(bank.getImage(group), 
						(srcX[pixelIndex] & 0xff), (srcY[pixelIndex] & 0xff), 
						(srcWidth[pixelIndex] & 0xff), (srcHeight[pixelIndex] & 0xff), 
						0, (x + pieceOffsetX[p]), (y + pieceOffsetY[p]), Graphics.TOP | Graphics.LEFT);
						
			} catch (Exception ex) { }
		}
	}
 
	public Actor(GameScene parent, int slot) 
	{
		this.slot = slot;
		this.world = parent;		
		this.active = false;
		this.state = new int[15];
		this.state[0] = slot;
	}

	
	/**
	 * Maps 0, 1 and 2 to this kind's idle, move and dead sequences; any other value falls back to
	 * the idle sequence.
	 */
	public final int frameFor(int seq) 
	{
		byte result = this.idleFrame[this.kind];
		switch(seq) {
		case 0:
			 result = this.idleFrame[this.kind];
			 break;
		case 1:
			 result = this.moveFrame[this.kind];
			 break;
		case 2:
			 result = this.deadFrame[this.kind];
			 break;
		}
		return result;
	}

	
	/**
	 * Reuses this slot for a new actor: it clears height, flags, frame step, icon timer, ignore
	 * mask and status, then starts a fresh script at the idle sequence. The direction is cut to a
	 * signed byte first.
	 */
	final void spawn(int kind, int x, int y, int direction) 
	{
		this.active = true;		
		this.kind = kind;
		this.state[2] = kind;
		this.state[4] = x;
		this.state[5] = y;
		this.state[6] = 0;
		this.state[1] = 0;
		this.state[9] = (byte)direction; 
		this.state[10] = 0;
		this.state[13] = 0;
		this.state[3] = 0;		
		this.state[12] = 0;
		this.sprite = new ScriptRunner(this.world);
		this.sprite.setProgram(this.world.program.count, this.world.program.offsets, this.world.program.typeTable, this.world.program.dataTable, this.world.program.extraTable);
		this.sprite.bindCell(this);
		this.sprite.start(frameFor(0));
	}

	
	final void onCollide(Actor otherActor) 
	{				
		// Packs both kind codes into one key, high byte for this actor, so codes 0x65 and 0x62
		// give 0x6562.
		int combinedKey = kindCode[kind] << 8 | kindCode[otherActor.kind];
		
		// Bit (code minus 0x61) of either actor's ignore mask makes the pair pass through each
		// other; code 0x62 uses bit 1, and the check is made in both directions.
		if ((state[3] & 1 << kindCode[otherActor.kind] - 0x61) != 0
				|| (otherActor.state[3] & 1 << kindCode[kind] - 0x61) != 0) 		
		return;			
		
		switch (combinedKey) {
		case 0x6562:
		case 0x6573:
			 snapToGrid();
			 return;
		case 0x6566:
			 // Points are only awarded while flag bit 1 is clear and status is not 2; setting
			 // status 2 here stops a second award. With iconColumn 3 the score rises by 300.
			 if ((state[1] & 1) == 0 && state[12] != 2) 
			 {
				 world.score += iconColumn[kind] * 100;
				 state[12] = 2;
				 this.sprite.start(this.deadFrame[this.kind]);
			 }
			 return;
		case 0x656d:
			 // Applies only when this actor is not at status 2, the freeze timer is not running,
			 // and the two stand in different 20-pixel cells.
			 if (state[12] != 2 && world.freezeTimer <= 0
					&& ((state[4] / 0x14 != otherActor.state[4] / 0x14)
					|| (state[5] / 0x14 != otherActor.state[5] / 0x14))) 
			 {
				if (kind == 6) 
				{
					 // Flag bit 4 marks bombs that are not counted in bombCount, so removing one
					 // of them leaves the count alone.
					 if ((otherActor.state[1] & 4) == 0)
						 world.bombCount--;
					 otherActor.active = false;
					 this.sprite.start(0x1e);
					 return;
				}
				snapToGrid();
			 }
			 return; 
		case 0x6662:
			 active = false;
			 otherActor.sprite.start(otherActor.deadFrame[otherActor.kind]);
			 return;
		case 0x666d:
			 active = false;
			 // The other actor explodes with the blast range taken from operandsTable[3].
			 otherActor.explode(ScriptRunner.operandsTable[3]);
			 return;
		case 0x6673:
			 active = false;
			 return;
		case 0x6862: 
			 if (!this.world.canPassWalls) 
			 {
				 this.snapToGrid();
			 }
			 return;
		case 0x6864: 
			 // Other status 0 blocks this actor; status 1 plays sequence 2 and switches the game
			 // to state 0x15.
			 if (otherActor.state[12] == 0)
			 {
				 snapToGrid();
			 }
			 if (otherActor.state[12] == 1) 
			 {
				 this.sprite.start(2);
				 BombGame.changeState(0x15);
			 }
			 return;
		case 0x6865: 
			 // Harm applies only at a non-zero difficulty, while the invincibility timer is not
			 // running, and while neither actor is already at status 2.
			 if (this.world.difficulty != 0 && state[12] != 2 && world.invincibleTimer <= 0
					&& otherActor.state[12] != 2) 
			 {				
				 this.sprite.start(this.deadFrame[this.kind]);				 
			 }
			 return;
		case 0x6866: 
			 if (this.world.difficulty != 0 && state[12] != 2 && world.invincibleTimer <= 0) 
			 {
				 this.sprite.start(this.deadFrame[this.kind]);				
			 }
			 return;
		case 0x6869:		
		    world.applyPowerUp(otherActor);
		    return;
		case 0x686d:
			// Sharing a cell with the other actor is ignored, so an actor is not blocked by a bomb
			// placed where it stands.
			if((state[4] / 0x14 == otherActor.state[4] / 0x14)
					&& (state[5] / 0x14 == otherActor.state[5] / 0x14))
				return;
			 if (this.world.canKick) 
			 {
				 this.world.kickBomb(otherActor);				
			 } 
			 else if (!(this.world.hasShield)) 
			 {
				 snapToGrid();
			 }
			 return;
		case 0x6873: 
			 this.snapToGrid();
			 return;
		}
	}

	/**
	 * Moves the position to the centre of its 20-pixel cell; Java division truncates, so 47
	 * becomes 50 and 59 becomes 50.
	 */
	final void snapToGrid() 
	{
		state[4] = (state[4] / 20) * 20 + 10;
		state[5] = (state[5] / 20) * 20 + 10;
	}

	/**
	 * Snaps to the cell centre only when the direction changes. Status 0 restarts the move
	 * sequence, status 1 only resets its loop count, and status 2 leaves the script untouched.
	 */
	final void setDirection(int dir) 
	{
		if (state[9] != dir) 
		{
			snapToGrid();
		}
		state[9] = dir;
		switch (state[12]) {
		case 0:
			 this.sprite.start(this.frameFor(1));			
			 return;
		case 1:
			 this.sprite.setLoopCount(this.frameFor(1));
			 return;
		case 2:
			 return;
		}
	}

	/**
	 * Distance in whole cells; positions (45,30) and (5,70) give cells (2,1) and (0,3), so the
	 * result is 4.
	 */
	final int manhattanToPlayer() 
	{
		int col1 = this.state[4] / 20;
		int row1 = this.state[5] / 20;
		int col2 = this.world.player.state[4] / 20;
		int row2 = this.world.player.state[5] / 20;
		return (Math.abs(col1 - col2) + Math.abs(row1 - row2));
	}

	/**
	 * Returns 8 when the player is in a lower row of the same column, 2 when above, 6 when to the
	 * right in the same row and 4 when to the left. Cells sharing neither row nor column give 0;
	 * the same cell gives 2.
	 */
	final int directionToPlayer() 
	{
		int col1 = this.state[4] / 20;
		int row1 = this.state[5] / 20;
		int col2 = this.world.player.state[4] / 20;
		int row2 = this.world.player.state[5] / 20;
		if (col1 != col2 && row1 != row2) {
			return 0;
		}
		if (col1 == col2) {
			if (row1 < row2) {
				return 8;
			}
			return 2;
		}
		if (row1 == row2) {
			if (col1 < col2) {
				return 6;
			}
			return 4;
		}
		return 0;
	}

	/**
	 * Places a new actor of kind power on this actor's cell and returns false when the scene has
	 * no free slot.
	 */
	final boolean tryPlaceMine(int power) 
	{
		Actor mine;
		if ((mine = this.world.findFreeCell("AddMine")) == null) 
		{
			return false;
		}
		mine.spawn(power, state[4], state[5], (byte) 0);
		// Bombs placed by an actor with code 101 get flag bit 4, which explode and onCollide check
		// before decrementing bombCount.
		if (kindCode[kind] == 101) 
		{
			mine.state[1] |= 4;
		}
		mine.snapToGrid();		
		return true;
	}

	final void spawnThunder(int power) 
	{
		Actor thunder;
		if ((thunder = this.world.findFreeCell("Thander")) == null) 
		{
			return;
		}
		thunder.spawn(power, state[4], state[5], (byte) 0);
		thunder.state[9] = state[9];
		thunder.snapToGrid();		
	}

	/**
	 * Retires this bomb and, when a slot is free, spawns a kind-16 blast on its cell carrying
	 * power as its range and inheriting flag bit 4.
	 */
	final void explode(int power) 
	{
		byte explType;
		Actor boom;
		explType = 16;
		boom = this.world.findFreeCell("Boom");
		// The bomb deactivates and bombCount drops even when no blast slot is free; the sound
		// plays only once a slot is found.
		active = false;
		if ((state[1] & 4) == 0) 
		{
			world.bombCount--;
		}
		if (boom == null) 
		{
			return;
		}
		GameCanvas.playSingle(BombGame.singleSound);
		boom.spawn(explType, state[4], state[5], (byte) 0);
		boom.state[14] = power;
		boom.state[1] |= state[1] & 4;				
	}	

	/**
	 * Extends a blast by one cell in direction dir, giving the new piece a range one less than
	 * this one. A range of 0 stops the spread, so a chain begun at range 3 can reach three cells
	 * out.
	 */
	final void spreadExplosion(int dir) 
	{		
		byte explKind = 16;
		if (this.state[14] <= 0) 
		{
			return;
		}
		int px = this.state[4];
		int py = this.state[5];
		switch (dir) 
		{
		case 2:
			 py -= 20;
			 break;
		case 4:
			 px -= 20;
			 break;
		case 6:
			 px += 20;
			 break;
		case 8:
			 py += 20;
			 break;
		}
		// A zero from canMoveTo stops the spread in this direction.
		if (world.canMoveTo(this, px / 20, py / 20, 0x0FFBFFFF) == 0) 
		{
			return;
		}
		Actor explosion;
		if ((explosion = this.world.findFreeCell("Explosion")) == null) 
		{
			return;
		}
		explosion.spawn(explKind, px, py, dir);
		explosion.state[14] = state[14] - 1;
		explosion.state[1] |= state[1] & 4;		
	}

	final void spawnRandomItem() 
	{
		Actor pickup;
		
		// Only results of 19 or more become an item kind; lower results drop nothing.
		int kind = GameCanvas.randomRange(-30,27);
		if (kind < 19) return;
		
		if ((pickup = this.world.findFreeCell("RandItem")) == null) 
		{
			return;
		}
		
		pickup.spawn(kind, state[4], state[5], (byte) 8);
	}

	/**
	 * Advances the script one step and keeps the result only if the new cell is accepted, so
	 * scripts may move freely and blocked moves are undone here.
	 */
	final void move() 
	{
		lastX = state[4];
		lastY = state[5];
		hidden = false;
		
		// While the freeze timer runs, actors with code 101 that are not at status 2 skip their
		// step.
		if (world.freezeTimer > 0 && kindCode[kind] == 101 && state[12] != 2)
		{
			hidden = false;
			return;
		}
		
		sprite.step();			
		
		if (lastX != state[4] || lastY != state[5])
		{
			if (world.canMoveTo(this, state[4] / 20, state[5] / 20, 0xFFFFFFFF) == 0) 
			{
				state[4] = lastX;
				state[5] = lastY;
			} 
		}	
		
		// Flag bit 2 sets hidden for the rest of the tick.
		if ((state[1] & 2) != 0) 
		{
			hidden = true;
		}
	}

	
	/**
	 * Draws the body frame offset by (x, y) and raised by the height in state[6], then the icon
	 * strip while state[13] is positive. A negative frame step skips the body.
	 */
	final void draw(int x, int y) 
	{
		int frmIndex;
		this.hidden = true;
		
		if (this.state[10] >= 0) 
		{
			// Direction 2 uses the up frames, 4 and 6 the side frames, and any other direction the
			// base frames; the frame step is then added.
			frmIndex = frameBase[kind];
			switch (state[9]) 
			{
			case 2:
				 frmIndex = upFrame[kind];
				 break;
			case 4:
			case 6:
				 frmIndex = sideFrame[kind];
				 break;
			}
			
			frmIndex += state[10];
			
			int halfW = pieceDx[frmIndex];
			int halfH = pieceDy[frmIndex];
			
			// Culls against a 240 by 320 screen using the frame's half extents around the anchor.
			if (GameCanvas.rectsIntersect(state[4] + x - halfW, state[5]
					- this.state[6] + y - halfH, halfW << 1, halfH << 1, 0, 0, 240, 320)) 
			{
				if (state[9] == 4) 
				{
					BinResource bank = world.sprites;
					int group;
					int pixelIndex;				
					int px = state[4] + x;
					int py = state[5] - state[6] + y;							
					for (int p = pieceStart[frmIndex], i = 0; i < pieceCounts[frmIndex]; i++, p++) 
					{
						group = (byte) pieceGroup[p];
						pixelIndex = groupOffsets[group] + (byte) pieceIndex[p];					
						
						try {
						    
							// Direction 4 mirrors each piece about the anchor: offset 3 with width
							// 10 starts at px minus 12, covering the span that px plus 3 to px
							// plus 12 covers when unmirrored.
							GameCanvas.graphics.drawRegion(bank.getImage(group), (srcX[pixelIndex] & 0xff), (srcY[pixelIndex] & 0xff), 
									(srcWidth[pixelIndex] & 0xff), (srcHeight[pixelIndex] & 0xff), 
									Sprite.TRANS_MIRROR, px - pieceOffsetX[p] - 
									(srcWidth[pixelIndex] & 0xff) + 1, py + pieceOffsetY[p], 
									Graphics.TOP | Graphics.LEFT);
						} catch (Exception e) {}					
					}
				} 
				else 
				{
					drawFrame(world.sprites, frmIndex, state[4] + x, state[5]	- state[6] + y);
				}
			}
		}
		if (this.state[13] > 0) 
		{			
			int bitfield = 0x4A4DA448;
			// Picks a 3-bit field of the constant by timer value; a field of 1, 2 or 3 lifts the
			// matching 8-pixel cell by 10 pixels.
			int symbol = bitfield >> this.state[13] * 3 & 7;
			int x1 = state[4] + x - 12;
			int y1 = state[5] + y;
			// The first cell's source argument is iconColumn[kind] shifted left by 3, while the
			// other two cells use 0.
			GameCanvas.drawClipped(this.world.extraImage, x1, y1	- ((symbol == 1 ? 10 : 0)), 0, (iconColumn[kind] << 3), 8, 8);
			GameCanvas.drawClipped(this.world.extraImage, x1 + 8, y1 - ((symbol == 2 ? 10 : 0)), 0, 0, 8, 8);
			GameCanvas.drawClipped(this.world.extraImage, x1 + 8 + 8, y1 - ((symbol == 3 ? 10 : 0)), 0, 0, 8, 8);
		}
	}
	
	/**
	 * Reads five sections in fixed order: groups, image regions, frames, pieces and per-kind
	 * records. The stream must follow the same order and sizes.
	 */
	static void load(DataInputStream in) throws IOException {
		// Group
			  groupLengths = new byte[in.readByte()];
			  groupOffsets = new short[groupLengths.length];
			  in.readFully(groupLengths);
			  // Running sums turn lengths into start offsets; lengths 3 and 5 give offsets 0 and
			  // 3.
			  short pixel = 0;
			  for (int i = 0; i < groupOffsets.length; i++) {
			      groupOffsets[i] = pixel;
			      pixel += groupLengths[i];
			  }
		// Image regions
			  srcX = new byte[pixelCount = in.readUnsignedShort()];
			  srcY = new byte[pixelCount];
			  srcWidth = new byte[pixelCount];
			  srcHeight = new byte[pixelCount];
			  in.readFully(srcX);
			  in.readFully(srcY);
			  in.readFully(srcWidth);
			  in.readFully(srcHeight);
		// Frame
			  pieceCounts = new byte[frameTotal = in.readUnsignedShort()];
			  pieceDx = new byte[frameTotal];
			  pieceDy = new byte[frameTotal];
			  pieceStart = new short[frameTotal];
			  in.readFully(pieceCounts);
			  in.readFully(pieceDx);   
			  in.readFully(pieceDy);
			      
			  short piece = 0;
			  for (int i = 0; i < frameTotal; i++) {
			      pieceStart[i] = piece;
			      piece += (short) pieceCounts[i];
			  }
		// Piece
			  pieceGroup = new byte[pieceTotal = in.readUnsignedShort()];
			  pieceIndex = new byte[pieceTotal];
			  pieceOffsetX = new byte[pieceTotal];
			  pieceOffsetY = new byte[pieceTotal];
			  in.readFully(pieceGroup);
			  in.readFully(pieceIndex);
			  in.readFully(pieceOffsetX);
			  in.readFully(pieceOffsetY);
		// Actor
			  kindCode = new byte[typeCount = in.readUnsignedByte()];
			  upFrame = new short[typeCount];
			  sideFrame = new short[typeCount];
			  frameBase = new short[typeCount];			     
			  idleFrame = new byte[typeCount];			      
			  moveFrame = new byte[typeCount];
			  deadFrame = new byte[typeCount];
			  iconColumn = new byte[typeCount];
			  for (int i = 0; i < typeCount; i++) {
			      kindCode[i] = in.readByte();
			      frameBase[i] = in.readShort();
			      upFrame[i] = in.readShort();
			      sideFrame[i] = in.readShort();
			      // An up or side frame of 0 falls back to the base frame.
			      if (sideFrame[i] == 0)
			    	  sideFrame[i] = frameBase[i];
			      if (upFrame[i] == 0)
			    	  upFrame[i] = frameBase[i];
			      iconColumn[i] = in.readByte();
			      idleFrame[i] = in.readByte();
			      moveFrame[i] = in.readByte();
			      deadFrame[i] = in.readByte();			      
			  }
	}
}
