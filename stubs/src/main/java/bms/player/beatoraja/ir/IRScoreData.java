package bms.player.beatoraja.ir;

import bms.player.beatoraja.ClearType;
import bms.player.beatoraja.ScoreData;
import bms.player.beatoraja.input.BMSPlayerInputDevice;
import bms.player.beatoraja.play.BMSPlayerRule;
import bms.player.beatoraja.play.JudgeAlgorithm;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主交给 IR 的成绩。 */
public class IRScoreData {

	public final String player;
	public final ClearType clear;
	public final long date;
	public final int epg, lpg, egr, lgr, egd, lgd, ebd, lbd, epr, lpr, ems, lms;
	public final int maxcombo, notes, passnotes, minbp, lntype, option, assist, gauge;
	public final long avgjudge, seed;
	public final BMSPlayerInputDevice.Type deviceType;
	public final JudgeAlgorithm judgeAlgorithm;
	public final BMSPlayerRule rule;
	public final String skin;

	public IRScoreData(ScoreData score) {
		player = score.player;
		clear = ClearType.values()[score.clear];
		date = score.date;
		epg = score.epg;
		lpg = score.lpg;
		egr = score.egr;
		lgr = score.lgr;
		egd = score.egd;
		lgd = score.lgd;
		ebd = score.ebd;
		lbd = score.lbd;
		epr = score.epr;
		lpr = score.lpr;
		ems = score.ems;
		lms = score.lms;
		maxcombo = score.combo;
		notes = score.notes;
		passnotes = score.passnotes;
		minbp = score.minbp;
		lntype = score.mode;
		option = score.option;
		assist = score.assist;
		gauge = score.gauge;
		avgjudge = score.avgjudge;
		seed = score.seed;
		deviceType = score.deviceType;
		judgeAlgorithm = score.judgeAlgorithm;
		rule = score.rule;
		skin = score.skin;
	}

	public int getExscore() {
		return 2 * (epg + lpg) + egr + lgr;
	}
}
