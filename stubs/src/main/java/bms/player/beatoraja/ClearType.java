package bms.player.beatoraja;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的灯型；id 为 0 到 10，2 为辅助灯。 */
public enum ClearType {
	NO_PLAY, FAILED, ASSIST_EASY, LIGHT_ASSIST_EASY, EASY, NORMAL, HARD, EX_HARD, FULL_COMBO, PERFECT, MAX;

	public final int id = ordinal();
}
