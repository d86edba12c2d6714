package by.pellevan.med;

import androidx.annotation.Nullable;

public enum AdType {
	/**
	 * Banner
	 */
	Banner
			(1),
	/**
	 * Interstitial
	 */
	Interstitial
			(2),
	/**
	 * Rewarded video
	 */
	Rewarded
			(3)
	;

	private final static String BANNER_NAME = "banner";
	private final static String FULL_NAME = "full";
	private final static String REWARDED_VIDEO_NAME = "rewarded_video";

	private final int _value;

	AdType(int value) {
		_value = value;
	}

	/**
	 * Gets a numeric representation of the type.
	 *
	 * @return type numeric representation
	 */
	public int getValue() {
		return _value;
	}

	/**
	 * Search for the type by its numeric representation
	 *
	 * @param value type numeric representation by which type will be found
	 *
	 * @return type or null if can't be found
	 */
	@Nullable
	public static AdType valueOf(int value) {
		// Scans the three constants and returns null for an unmatched value, where the generated
		// valueOf(String) would throw instead.
		for (AdType type : AdType.values()) {
			if (type._value == value) {
				return type;
			}
		}
		return null;
	}

	public String toMoPubString() {
		switch (this) {
			case Interstitial:
				return FULL_NAME;
			case Banner:
				return BANNER_NAME;
			case Rewarded:
				return REWARDED_VIDEO_NAME;
		}
		// Reached only if a constant has no case above; Java still needs a return after a switch
		// over an enum.
		return "unknown";
	}
}
