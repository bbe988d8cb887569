import javax.microedition.lcdui.Graphics;

/**
 * One pooled shell of GameCanvas.actorPool, and the fight they take part in.
 * The class id (kind) is also the index of the actor's SpriteData and GLI: 0-5 are the heroes,
 * 7 the tutorial prompt, 8 the round and result banners, 10 the story cut-in, 15 the menu backdrop.
 * Positions are world pixels in 8.8 fixed point, with the feet of a fighter on the ground line.
 * The action of an actor is the sequence it plays (39, the walk-in, plays the walk).
 */
public final class Actor {
	/**
	 * Fight values read by the HUD: HP 0/1, skill stock 4/5, SP 6/7, round clock 8 in frames, round
	 * 10, TP 13/14, rounds won 15/16, flash 19 (-1 = none), combo 22.
	 */
	static short[] hud = new short[23];
	static Actor firstActor;
	static Actor secondActor;
	// AI level of the opponent: 0 is the hardest, 2 the easiest.
	static int aiLevel;
	static int typeCount = 6;
	static int maxHp = 200;
	static int tpMax = 100;
	static int spMax = 60;
	static int stockMax = 3;
	static short[] bounds = new short[4];
	static boolean roundEnded;
	static boolean finished;
	static boolean running;
	static boolean resultPending;
	static boolean playersReady;
	static boolean menuActive;
	static byte speaker;
	static int slideOffset;
	// Per-level caches, dropped with each level; the fight keeps nothing in them.
	static Object actorList;
	static Object actorCache;

	private static final int GROUND = 240;
	// One minute at about 12 frames a second.
	private static final int ROUND_TIME = 720;
	private static final int WALK = 4;
	private static final int DASH = 10;
	private static final int JUMP = 14 << 8;
	private static final int GRAVITY = 2 << 8;
	// Key masks: UP/2, DOWN/8, LEFT/4, RIGHT/6, centre/5.
	private static final int UP = 65;
	private static final int DOWN = 4098;
	private static final int LEFT = 260;
	private static final int RIGHT = 1032;
	private static final int HIT = 1049088;

	// The round has a winner (KO or time-up) and the fighters stop taking input.
	private static boolean decided;
	private static short[] other = new short[4];

	int slot = -1;
	int index;
	int posX;
	int posY;
	int action;
	int state;
	int kind;
	boolean flipX;
	boolean animEnded;
	boolean hidden;
	int depth = -1;
	int scriptIndex = -1;
	int scriptPos;
	int scriptTicks;

	private int variant;
	// 0 for firstActor, 1 for secondActor.
	private int side;
	private int seq;
	private int step;
	private int stepTicks;
	// 32: just hit (the HP bar flashes), 64: SP bar full.
	private int flags;
	private int flash;
	private boolean air;
	private int vx;
	private int vy;
	private int stun;
	private boolean hitDone;
	private boolean chain;
	private int homeX;
	private int aiWait;
	private int aiHold;

	public Actor() {
	}

	static Actor create(int cls, int variant, int x, int y, boolean flip) {
		Actor a = GameCanvas.activateActor(-1, false);
		a.kind = cls;
		a.variant = variant;
		a.posX = x;
		a.posY = y;
		a.flipX = flip;
		a.hidden = false;
		a.air = false;
		a.flags = 0;
		a.depth = cls < 6 ? 5 : cls == 8 ? 20 : 30;
		if (cls == 10) {
			// The cut-in slides in from slideOffset pixels to the right; speaker picks the
			// portrait.
			finished = false;
			a.homeX = x;
			a.posX = x + (slideOffset << 8);
			variant += speaker << 1;
		}
		a.setAnimation(cls < 6 ? 16 : variant, true);
		return a;
	}

	/**
	 * A new level: the fight runs and its values start over.
	 */
	static void initAll() {
		running = true;
		menuActive = true;
		resetAll();
		// A challenge fight after a won one (flag 32) keeps the gauges the last fight left.
		if (GameCanvas.hasFlag(32)) {
			hud[4] = GameCanvas.stockSnapshot;
			hud[6] = GameCanvas.spSnapshot;
			hud[13] = GameCanvas.tpSnapshot;
		}
	}

	/**
	 * A new match: full HP, no rounds played or won, empty gauges and the clock stopped.
	 */
	static void resetAll() {
		for (int i = 0; i < hud.length; i++) {
			hud[i] = 0;
		}
		hud[0] = (short) maxHp;
		hud[1] = (short) maxHp;
		hud[8] = ROUND_TIME;
		hud[19] = -1;
		GameCanvas.countdown = ROUND_TIME;
		GameCanvas.clockStopped = true;
		decided = false;
		resultPending = true;
		roundEnded = false;
	}

	/**
	 * Frees every live actor before the two fighters are created (every round). Once a side has won
	 * the match, the next one starts over.
	 */
	static void clearAll() {
		while (GameCanvas.activeHead >= 0) {
			GameCanvas.deactivateActor(GameCanvas.activeHead);
		}
		playersReady = false;
		firstActor = null;
		secondActor = null;
		if (hud[15] >= 2 || hud[16] >= 2) {
			resetAll();
		}
	}

	/**
	 * Once a frame in every fight status: ends the round on a KO, follows the time-up of the round
	 * clock, fills the stocks from the SP bars and keeps both fighters in view.
	 */
	static void updateAll() {
		if (!playersReady) {
			return;
		}
		if (!decided) {
			if (hud[0] <= 0 || hud[1] <= 0) {
				decided = true;
				GameCanvas.clockStopped = true;
				if (hud[0] <= 0 && hud[1] <= 0) {
					// A double KO is a draw, and the round is played again.
					GameCanvas.roundWinner = 2;
					GameCanvas.roundDrawn = true;
				} else if (hud[1] <= 0) {
					GameCanvas.roundWinner = 0;
					hud[15]++;
				} else {
					GameCanvas.roundWinner = 1;
					hud[16]++;
				}
				// The KO burst lies above depth 10, so the white flash is filled under it.
				create(8, 6, (120 + GameCanvas.cameraX) << 8, 190 << 8, false);
				hud[19] = 0;
				GameCanvas.flashRed = 255;
				GameCanvas.flashGreen = 255;
				GameCanvas.flashBlue = 255;
				GameCanvas.flashPending = true;
			} else if (GameCanvas.countdown <= 0) {
				// The round clock has already scored the time-up.
				decided = true;
			}
		}
		roundEnded = decided && resultPending;
		hud[8] = (short) GameCanvas.countdown;
		for (int s = 0; s < 2; s++) {
			Actor f = s == 0 ? firstActor : secondActor;
			if (hud[6 + s] >= spMax && hud[4 + s] < stockMax) {
				hud[4 + s]++;
				hud[6 + s] = 0;
			}
			if (hud[6 + s] >= spMax) {
				f.flags |= 64;
			} else {
				f.flags &= ~64;
			}
		}
		int x = ((firstActor.posX + secondActor.posX) >> 9) - 120;
		if (x > GameCanvas.worldWidth - 240) {
			x = GameCanvas.worldWidth - 240;
		}
		GameCanvas.cameraX = x < 0 ? 0 : x;
	}

	// The hero GLIs are loaded only for the two fighters of the level.
	static boolean isBlocked(int gli) {
		return gli < typeCount;
	}

	static boolean isActive(Actor a) {
		return a != null && a.slot >= 0;
	}

	static boolean isGrounded(Actor a) {
		return a != null && !a.air;
	}

	static void applyAction(Actor a) {
		a.setAnimation(a.action, true);
	}

	// The fight shows no text of its own, so no string is kept.
	static void onStringsLoaded() {
	}

	void reset() {
		depth = -1;
		scriptIndex = -1;
		hidden = false;
	}

	/**
	 * A placed actor that has finished its part (flag 0x40) does not come back.
	 */
	boolean activate(int shell, int id) {
		if (id >= 0 && (GameCanvas.sectionFlags[id] & 0x40) != 0) {
			return false;
		}
		slot = shell;
		index = id;
		scriptIndex = -1;
		return true;
	}

	/**
	 * A placed actor reads its class and sequence from bytes 2 and 3 of its record and stands on
	 * the bottom middle of its bounds.
	 */
	void onActivate() {
		int o = GameCanvas.sectionOffsets[index];
		int b = index << 2;
		kind = GameCanvas.levelData[o + 2];
		posX = (GameCanvas.sectionBounds[b] + GameCanvas.sectionBounds[b + 2]) >> 1 << 8;
		posY = GameCanvas.sectionBounds[b + 3] << 8;
		depth = 10;
		setAnimation(GameCanvas.levelData[o + 3], true);
	}

	boolean deactivate() {
		slot = -1;
		return true;
	}

	void bindAsFirst() {
		firstActor = this;
		side = 0;
		resetState();
	}

	void bindAsSecond() {
		secondActor = this;
		side = 1;
		resetState();
	}

	// Start of a round: full HP, the entrance, and the clock stopped until the banner is gone.
	void resetState() {
		posX = (GameCanvas.worldWidth >> 1) + (side == 0 ? -60 : 60) << 8;
		posY = GROUND << 8;
		flipX = side != 0;
		air = false;
		flags = 0;
		stun = 0;
		hud[side] = (short) maxHp;
		// ... and the player's HP, with the bonus the score screen added.
		if (side == 0 && GameCanvas.hasFlag(32)) {
			hud[0] = GameCanvas.hpSnapshot;
		}
		GameCanvas.fightersSettled[side] = false;
		setAnimation(16, true);
		decided = false;
		resultPending = true;
		roundEnded = false;
		hud[19] = -1;
		GameCanvas.countdown = ROUND_TIME;
		GameCanvas.clockStopped = true;
	}

	boolean checkFlag(int bit) {
		return (flags & (1 << bit)) != 0;
	}

	boolean hasFlags(int mask) {
		return (flags & mask) != 0;
	}

	/**
	 * Starts animation anim; the same one keeps playing unless restart is set. Idle, walking and
	 * guarding leave the actor free (state 0); any other action is its state until it ends.
	 */
	void setAnimation(int anim, boolean restart) {
		if (anim != action || restart) {
			action = anim;
			seq = anim == 39 ? 1 : anim;
			step = 0;
			stepTicks = 0;
			animEnded = false;
			hitDone = false;
			chain = false;
		}
		state = anim == 0 || anim == 1 || anim == 2 || anim == 4 ? 0 : anim;
	}

	private int frame() {
		return GameCanvas.sprites[kind].sequences[seq][step << 1] & 0xFF;
	}

	// Each step of a sequence is {frame, frames shown}; loops says whether it repeats.
	private void animate() {
		SpriteData sd = GameCanvas.sprites[kind];
		if (++stepTicks >= sd.sequences[seq][(step << 1) + 1]) {
			stepTicks = 0;
			if (++step >= sd.stepCounts[seq]) {
				animEnded = true;
				step = sd.loops[seq] != 0 ? 0 : step - 1;
			}
		}
	}

	void update() {
		if (kind < 6) {
			fight(side == 0 ? secondActor : firstActor);
		} else if (kind == 8) {
			animate();
			// Banners 7-9 (the result) stay; the end of a round banner starts the fight.
			if (animEnded && (variant < 7 || variant > 9)) {
				if (variant < 6 && GameCanvas.gameStatus == 64) {
					GameCanvas.clockStopped = false;
					GameCanvas.setGameStatus(10);
				}
				GameCanvas.deactivateActor(slot);
			}
		} else if (kind == 10) {
			if (posX > homeX) {
				posX -= 20 << 8;
			} else {
				posX = homeX;
				animate();
				if (animEnded) {
					finished = true;
					GameCanvas.deactivateActor(slot);
				}
			}
		} else if (kind != 15) {
			animate();
			// The tutorial prompt's "well done" goes back to the waiting prompt.
			if (kind == 7 && action == 17 && animEnded) {
				setAnimation(0, true);
			}
		}
	}

	/**
	 * Commands of 8 bytes: sequence, frames to run, x and y steps in pixels per frame, facing
	 * (1 = left). After the last command the actor keeps its pose.
	 */
	void updateScript() {
		byte[] c = GameCanvas.mapData[GameCanvas.activeLayer][scriptIndex];
		if (scriptPos < c.length) {
			if (scriptTicks == 0) {
				flipX = c[scriptPos + 4] != 0;
				setAnimation(c[scriptPos], false);
			}
			posX += c[scriptPos + 2] << 8;
			posY += c[scriptPos + 3] << 8;
			if (++scriptTicks >= c[scriptPos + 1]) {
				scriptTicks = 0;
				scriptPos += 8;
			}
		}
		animate();
	}

	void paint(Graphics g) {
		if (!hidden) {
			// The tutorial prompt sits on the screen, not in the world.
			draw(frame(), kind == 7);
		}
	}

	/**
	 * Draws one frame at the actor's place, on the screen when fixed is set, else in the world.
	 */
	void draw(int frame, boolean fixed) {
		SpriteData sd = GameCanvas.sprites[kind];
		sd.renderer = GameCanvas.entities[kind];
		int x = posX >> 8;
		int y = posY >> 8;
		if (!fixed) {
			x -= GameCanvas.cameraX;
			y -= GameCanvas.cameraY;
		}
		sd.draw(0, frame, x, y, flipX, false);
	}

	private void fight(Actor foe) {
		if (side == 1) {
			think(foe);
		}
		animate();
		int dir = flipX ? -1 : 1;
		if (air) {
			move(vx);
			posY += vy;
			vy += GRAVITY;
			if (posY >= GROUND << 8) {
				posY = GROUND << 8;
				air = false;
				if (action == 3) {
					setAnimation(0, true);
				}
			}
		} else if (action == 1) {
			move(dir * WALK);
		} else if (action == 39) {
			// The walk-in comes from off the screen, so it is not held to the stage.
			posX += dir * WALK << 8;
		} else if (action == 2) {
			move(-dir * WALK);
		} else if (action == 17) {
			move(dir * DASH);
		}
		if (action >= 5 && action <= 12 && !hitDone) {
			strike(foe);
		}
		if (flash > 0 && --flash == 0) {
			flags &= ~32;
		}
		if (action == 13) {
			// Out of hit-stun the combo against this fighter is over.
			if (--stun <= 0) {
				setAnimation(0, true);
				GameCanvas.resetBonus();
			}
		} else if (action == 39) {
			int x = (posX >> 8) - GameCanvas.cameraX;
			if (x > 40 && x < 200) {
				setAnimation(0, true);
			}
		} else if (animEnded && (action >= 5 && action <= 12 || action >= 16)) {
			// The entrance opens this fighter's side of the round; attacks 1 and 2 chain on.
			if (action == 16) {
				GameCanvas.entranceDone[side] = true;
			}
			setAnimation(chain && action < 7 ? action + 1 : 0, true);
		}
		if ((action == 5 || action == 6) && GameCanvas.actorHasInput(this, HIT)) {
			chain = true;
		}
		if (decided) {
			settle();
		} else if (state == 0 && !air && GameCanvas.gameStatus == 10) {
			control(foe);
		}
	}

	// After the round is decided each fighter ends up lying, posing or standing, then says so.
	private void settle() {
		if (GameCanvas.fightersSettled[side] || air) {
			return;
		}
		int want = hud[side] <= 0 ? 14 : GameCanvas.roundWinner == side ? 15 : 0;
		if (action != want) {
			if (state == 0 || animEnded) {
				setAnimation(want, true);
			}
		} else if (animEnded) {
			GameCanvas.fightersSettled[side] = true;
		}
	}

	private void control(Actor foe) {
		flipX = foe.posX < posX;
		int fwd = flipX ? LEFT : RIGHT;
		int next = -1;
		if (GameCanvas.actorHasInput(this, HIT)) {
			next = 5;
		} else if (GameCanvas.actorHasInput(this, 16384)) {
			next = 8;
		} else if (GameCanvas.actorHasInput(this, 16)) {
			next = 9;
		} else if (GameCanvas.actorHasInput(this, 32768)) {
			next = 10;
		} else if (GameCanvas.actorHasInput(this, 2048)) {
			next = 11;
		} else if (GameCanvas.actorHasInput(this, 8192)) {
			next = 12;
		}
		// Skills cost one stock, combos a full TP bar.
		if (next >= 8 && next <= 10) {
			if (hud[4 + side] > 0) {
				hud[4 + side]--;
			} else {
				next = -1;
			}
		} else if (next > 10) {
			if (hud[13 + side] >= tpMax) {
				hud[13 + side] = 0;
			} else {
				next = -1;
			}
		}
		if (next < 0) {
			if (GameCanvas.actorHasInput(this, UP | 32 | 128)) {
				// 1 and 3 jump to the left and to the right.
				air = true;
				vy = -JUMP;
				vx = GameCanvas.isHeld(this, LEFT | 32) ? -WALK : GameCanvas.isHeld(this, RIGHT | 128) ? WALK : 0;
				next = 3;
			} else if (GameCanvas.isDoubleTapped(this, fwd)) {
				next = 17;
			} else if (GameCanvas.isHeld(this, DOWN)) {
				next = 4;
			} else if (GameCanvas.isHeld(this, fwd)) {
				next = 1;
			} else if (GameCanvas.isHeld(this, flipX ? RIGHT : LEFT)) {
				next = 2;
			} else {
				next = 0;
			}
		}
		setAnimation(next, false);
	}

	/**
	 * The opponent presses keys through the script masks. A lower level reacts sooner and guards
	 * more; in the tutorial it stands still until the lessons are done.
	 */
	private void think(Actor foe) {
		GameCanvas.clearScriptKeys();
		if (GameCanvas.hasFlag(1) && !GameCanvas.tutorialDone) {
			return;
		}
		int fwd = flipX ? LEFT : RIGHT;
		if (--aiWait <= 0) {
			aiWait = 1 + aiLevel * 3 + Util.randomInt(0, 2);
			int dist = Math.abs(foe.posX - posX) >> 8;
			int r = Util.randomInt(0, 9);
			aiHold = 0;
			if (foe.action >= 5 && foe.action <= 12 && dist < 60 && r >= aiLevel * 3) {
				aiHold = DOWN;
			} else if (dist > 36) {
				if (r < 3 - aiLevel) {
					GameCanvas.addScriptDoubleTap(fwd);
				}
				aiHold = fwd;
			} else if (r < 5) {
				GameCanvas.addScriptPress(HIT);
			} else if (r == 5 && hud[4 + side] > 0) {
				GameCanvas.addScriptPress(16384);
			} else if (r == 6 && hud[13 + side] >= tpMax) {
				GameCanvas.addScriptPress(2048);
			} else if (r == 7) {
				GameCanvas.addScriptPress(UP);
			} else {
				aiHold = flipX ? RIGHT : LEFT;
			}
		}
		GameCanvas.addScriptHold(aiHold);
	}

	// Moves by dx pixels, but not into the other fighter, off the stage or out of one screen.
	private void move(int dx) {
		Actor foe = side == 0 ? secondActor : firstActor;
		int x = (posX >> 8) + dx;
		int d = Math.abs(x - (foe.posX >> 8));
		int now = Math.abs(posX - foe.posX) >> 8;
		short[] b = GameCanvas.sprites[kind].boxes;
		if (d < now && d < b[2] - b[0] && !air && !foe.air || d > now && d > 200
				|| x < 16 || x > GameCanvas.worldWidth - 16) {
			return;
		}
		posX = x << 8;
	}

	// Writes box g (0 hurt, 1 hit) of the current frame into r, in world pixels.
	private void box(short[] r, int g) {
		byte[] t = GameCanvas.sprites[kind].frameBoxes;
		int o = frame() * 12 + (g << 2);
		int x = posX >> 8;
		int y = posY >> 8;
		r[0] = (short) (flipX ? x - t[o + 2] : x + t[o]);
		r[2] = (short) (flipX ? x - t[o] : x + t[o + 2]);
		r[1] = (short) (y + t[o + 1]);
		r[3] = (short) (y + t[o + 3]);
	}

	// A move lands once, when its hit box meets the other's hurt box.
	private void strike(Actor foe) {
		box(bounds, 1);
		foe.box(other, 0);
		if (decided || !Util.rectsIntersect(bounds, other)) {
			return;
		}
		hitDone = true;
		int o = frame() * 12 + 8;
		byte[] t = GameCanvas.sprites[kind].frameBoxes;
		int damage = t[o];
		boolean guard = foe.action == 4;
		if (guard) {
			damage >>= 2;
		}
		int hp = hud[foe.side] - damage;
		// The tutorial's opponent cannot be knocked out before the lessons are done.
		if (hp < 1 && GameCanvas.hasFlag(1) && !GameCanvas.tutorialDone) {
			hp = 1;
		}
		hud[foe.side] = (short) (hp < 0 ? 0 : hp);
		GameCanvas.countMove(this);
		gain(6 + side, damage, spMax);
		gain(13 + side, damage >> 1, tpMax);
		gain(13 + foe.side, damage, tpMax);
		foe.flags |= 32;
		foe.flash = 6;
		foe.move(flipX ? -t[o + 1] : t[o + 1]);
		if (hp <= 0) {
			foe.setAnimation(14, true);
			GameCanvas.startHitShake(6);
		} else if (!guard) {
			foe.setAnimation(13, true);
			foe.stun = t[o + 2] > 0 ? t[o + 2] : 6;
			if (action >= 8) {
				GameCanvas.startHitShake(4);
			}
		}
	}

	private static void gain(int i, int amount, int max) {
		hud[i] = (short) Math.min(max, hud[i] + amount);
	}
}
