package bms.player.beatoraja;

import bms.player.beatoraja.input.BMSPlayerInputDevice;
import bms.player.beatoraja.play.BMSPlayerRule;
import bms.player.beatoraja.play.JudgeAlgorithm;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的成绩记录；mode 为 LN 类型，clear 为灯型 id。 */
public class ScoreData {

	/**
	 * Fields here are public and setters only assign. The host's ScoreData keeps its fields
	 * private behind getters, so code that reads these fields directly works only with this stub.
	 */
	public String sha256, player, skin;
	public int mode, clear, epg, lpg, egr, lgr, egd, lgd, ebd, lbd, epr, lpr, ems, lms, combo, notes, minbp, passnotes, option, assist, gauge;
	public long date, avgjudge, seed;
	public BMSPlayerInputDevice.Type deviceType;
	public JudgeAlgorithm judgeAlgorithm;
	public BMSPlayerRule rule;

	public void setSha256(String sha256) { this.sha256 = sha256; }
	public void setPlayer(String player) { this.player = player; }
	public void setMode(int mode) { this.mode = mode; }
	public void setClear(int clear) { this.clear = clear; }
	public void setDate(long date) { this.date = date; }
	public void setEpg(int epg) { this.epg = epg; }
	public void setLpg(int lpg) { this.lpg = lpg; }
	public void setEgr(int egr) { this.egr = egr; }
	public void setLgr(int lgr) { this.lgr = lgr; }
	public void setEgd(int egd) { this.egd = egd; }
	public void setLgd(int lgd) { this.lgd = lgd; }
	public void setEbd(int ebd) { this.ebd = ebd; }
	public void setLbd(int lbd) { this.lbd = lbd; }
	public void setEpr(int epr) { this.epr = epr; }
	public void setLpr(int lpr) { this.lpr = lpr; }
	public void setEms(int ems) { this.ems = ems; }
	public void setLms(int lms) { this.lms = lms; }
	public void setCombo(int combo) { this.combo = combo; }
	public void setNotes(int notes) { this.notes = notes; }
	public void setMinbp(int minbp) { this.minbp = minbp; }
	public void setPassnotes(int passnotes) { this.passnotes = passnotes; }
	public void setOption(int option) { this.option = option; }
	public void setAvgjudge(long avgjudge) { this.avgjudge = avgjudge; }
	public void setSeed(long seed) { this.seed = seed; }
	public void setAssist(int assist) { this.assist = assist; }
	public void setGauge(int gauge) { this.gauge = gauge; }
	public void setDeviceType(BMSPlayerInputDevice.Type deviceType) { this.deviceType = deviceType; }
	public void setJudgeAlgorithm(JudgeAlgorithm judgeAlgorithm) { this.judgeAlgorithm = judgeAlgorithm; }
	public void setRule(BMSPlayerRule rule) { this.rule = rule; }
	public void setSkin(String skin) { this.skin = skin; }
}
