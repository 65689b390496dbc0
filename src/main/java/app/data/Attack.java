/*
 * Describes one attack of a move: its frame window, hit type, duration, knockback, power and hit
 * area, with a helper that scores a circle-like target against that hit area.
 */
package app.data;

import game.ScriptLoader;

public class Attack
	{
	public int		startFrame;		// attack start frame
	public int		endFrame;		// attack end frame
	public int		hitType;		// type of hit
	public int		duration;		// hit duration
	public float	knockbackX;		// knock back force for x direction
	public float	knockbackY;		// knock back force for y direction
	public float	power;			// attack power
	public boolean	active;			// is attack active
	public float	hitX;			// hit area x
	public float	hitY;			// hit area y
	public float	hitWidth;		// hit area width
	public float	hitHeight;		// hit area height
	public boolean	visible;		// shown on the touch pad

	/**
	 * Takes endFrame before startFrame, and power as an integer scaled by 0.01, so 150 becomes
	 * 1.5; the hit area fields and visible start at zero and false.
	 */
	public Attack(int endFrame, int startFrame, int hitType, int duration, float knockbackX,
			float knocbackY, int power)
		{
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.hitType = hitType;
		this.duration = duration;
		active = true;
		this.knockbackX = knockbackX;
		this.knockbackY = knocbackY;
		this.power = power * 0.01f;
		}

	public float computeDamage(float x, float y, float r)
		{
		// Passes r / 2 as both extents of the target, so the hit area fields must be set before
		// this is called.
		return ScriptLoader.overlapRatio(hitX, hitY, hitWidth, hitHeight, x, y, r / 2, r / 2);
		}
	}
