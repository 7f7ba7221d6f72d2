/*
 * Playback speeds, each pairing a spoken label with a rate multiplier: slow steps from 0.8 down to
 * 0.2, fast from 1.5 up to 3.
 */
package com.elvator.rmbread.video;

public enum PlaySpeed {

	NORMAL("正常", 1f), SLOW_1("慢速0.5", .8f), SLOW_2("慢速1.0", .6f), SLOW_3("慢速1.5", .4f), SLOW_4(
			"慢速2.0", .2f), FAST_1("快速0.5", 1.5f), FAST_2("快速1.0", 2f), FAST_3(
			"快速1.5", 2.5f), FAST_4("快速2.0", 3f);

	private final String label;
	private final float speed;

	PlaySpeed(String label, float speed) {
		this.label = label;
		this.speed = speed;
	}

	public String getLabel() {
		return label;
	}

	public float getSpeed() {
		return speed;
	}
}
