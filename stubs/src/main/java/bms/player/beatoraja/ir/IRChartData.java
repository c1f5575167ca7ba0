package bms.player.beatoraja.ir;

import bms.model.Mode;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的同名类型。 */
public class IRChartData {

	public String md5;
	public String sha256;
	public String title;
	public String artist;
	public int level;
	public int notes;
	public Mode mode;
	public int lntype;
	public int judge;
	public int total;
	public boolean hasUndefinedLN;
	public boolean hasLN;
	public boolean hasCN;
	public boolean hasHCN;
	public boolean hasMine;
	public boolean hasRandom;
	public boolean hasStop;
}
