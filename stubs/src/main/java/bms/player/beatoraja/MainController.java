package bms.player.beatoraja;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主。 */
public class MainController {

	public static String getVersion() {
		return "LR2oraja Endless Dream 0.4.0";
	}
}
