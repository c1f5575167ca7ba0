package bms.model;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的同名类型。 */
public enum Mode {
	/**
	 * The host's Mode also has BEAT_10K and other modes; this stub has four.
	 */
	BEAT_5K, BEAT_7K, BEAT_14K, POPN_9K
}
