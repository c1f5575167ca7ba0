package bms.player.beatoraja.input;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的同名类型。 */
public class BMSPlayerInputDevice {

	public enum Type {
		KEYBOARD, BM_CONTROLLER, MIDI
	}
}
