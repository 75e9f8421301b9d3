/*
 * Packs per-camera options into one int as single-bit flags. The helpers test or change one flag,
 * and read or write a two-bit rotation value held in two non-adjacent flags.
 */
package com.obmetra.webcamdrivers.cameras;

public class PerCameraBitOptions {

	static final public int DEFAULT_OPTIONS = 0;
	
	static final public int INVERT_PAN = 1;
	static final public int INVERT_TILT = 2;
	static final public int ROTATE_VIDEO_1 = 4;
	static final public int INVERT_RELAY = 8;
	static final public int PULSE_RELAY_ON = 16;	
	
	static final public int PREFER_QUALITY_OVER_SPEED = 32;
	
	static final public int REMOVE_BOTTOM_HALF = 64;
	
	static final public int FULL_DUPLEX_AUDIO = 128;
	
	static final public int ROTATE_VIDEO_0 = 256;
	static final public int MIRROR_VIDEO_LR = 512;
	
	/**
	 * For a single-bit flag below the sign bit, any nonzero masked result is positive, so this is
	 * true exactly when that bit is set.
	 */
	static public boolean isOptionSet(int iOptions, int iOption) {
		return ((iOptions & iOption) > 0);
	}
	
	static public int setOption(int iOptions, int iSetOption, boolean updateOption) {
		if (updateOption)
			iOptions |= iSetOption;
		else
			iOptions &= ~iSetOption;
		return iOptions;
	}
	
	/**
	 * ROTATE_VIDEO_1 (4) is the high bit and ROTATE_VIDEO_0 (256) the low bit of a value from 0 to
	 * 3. For example, options 260 gives 3 and options 4 gives 2.
	 */
	static public int getRotateOption(int iOptions) {
		int iResult = 0;
		
		int iRotateTemp = (iOptions & ROTATE_VIDEO_1) > 0 ? 1 : 0;
		iResult |= iRotateTemp << 1;

		iRotateTemp = (iOptions & ROTATE_VIDEO_0) > 0 ? 1 : 0;
		iResult |= iRotateTemp;
		
		return iResult;
	}
	
	/**
	 * Both rotation bits are cleared first, so the old value does not carry over. Only the low two
	 * bits of iRotateOption count; for example, 5 is stored as 1.
	 */
	static public int setRotateOption(int iOptions, int iRotateOption) {
		int iResult = iOptions;
		iResult &= ~(ROTATE_VIDEO_0 | ROTATE_VIDEO_1);
		
		int iRotateTemp = (iRotateOption >> 1) & 1;
		if (iRotateTemp > 0)
			iResult |= ROTATE_VIDEO_1;
		
		iRotateTemp = (iRotateOption & 1);
		if (iRotateTemp > 0)
			iResult |= ROTATE_VIDEO_0;
		
		return iResult;
	}
	
	
}
