package bms.player.beatoraja.ir;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的同名类型。 */
public class IRPlayerData {

	public final String id;
	public final String name;
	public final String rank;

	public IRPlayerData(String id, String name, String rank) {
		this.id = id;
		this.name = name;
		this.rank = rank;
	}
}
