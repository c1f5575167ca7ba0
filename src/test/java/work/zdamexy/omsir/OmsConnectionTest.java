/*
 * Runs the OMS connection code against an in-process OmsServer that starts once on a port picked
 * by the system. Its origin is passed through the omsir.origin system property. There are four
 * accounts: two valid lr2oraja_ed keys, one key for another source, and one whose 20,000-character
 * username makes the server's answer exceed the client's byte cap. The helpers build a 100-note 7K
 * chart and a matching score, so each test changes only the field it checks. The server keeps the
 * best scores in memory across tests, so the sending tests each use a different md5.
 */
package work.zdamexy.omsir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bms.model.Mode;
import bms.player.beatoraja.ClearType;
import bms.player.beatoraja.MainController;
import bms.player.beatoraja.ScoreData;
import bms.player.beatoraja.input.BMSPlayerInputDevice;
import bms.player.beatoraja.ir.IRAccount;
import bms.player.beatoraja.ir.IRChartData;
import bms.player.beatoraja.ir.IRConnection;
import bms.player.beatoraja.ir.IRPlayerData;
import bms.player.beatoraja.ir.IRResponse;
import bms.player.beatoraja.ir.IRScoreData;
import bms.player.beatoraja.ir.OmsEndlessDream040IR;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.OmsServer;

class OmsConnectionTest {

	/**
	 * The refusal expected from any score call made without a successful login.
	 */
	private static final String NOT_CONNECTED = "尚未连接 OMS IR，请在播放器配置中填写专用密钥并重启";

	private static OmsServer server;

	@BeforeAll
	static void start() throws Exception {
		// The server numbers accounts from 1 in this order, so key-b is native player 2. This
		// matches the id "2" in login and the "bob #2" row in ranking.
		server = new OmsServer(0, new String[] {"key-a", "lr2oraja_ed", "alice"}, new String[] {"key-b", "lr2oraja_ed", "bob"},
				new String[] {"key-c", "beatoraja", "carol"}, new String[] {"key-d", "lr2oraja_ed", "d".repeat(20_000)});
		// The code under test takes its origin from this property; adapterKeepsHostCheck expects
		// getSongURL to start with it.
		System.setProperty("omsir.origin", server.origin());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** 在宿主核对之后开始：指纹取自测试所用的替身宿主 jar。 */
	private static OmsConnection connection() throws Exception {
		Path host = Path.of(MainController.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Hashes the whole file MainController was loaded from into 64 lowercase hex digits, so
		// the fingerprint matches whatever host jar is on the test class path.
		String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(host)));
		return new OmsConnection("lr2oraja_ed", "v0.4.0", sha256, MainController.getVersion());
	}

	private static OmsConnection connected(String key) throws Exception {
		OmsConnection oms = connection();
		assertTrue(oms.login(key).isSucceeded());
		return oms;
	}

	private static IRChartData chart(String md5) {
		IRChartData chart = new IRChartData();
		chart.md5 = md5;
		chart.sha256 = "e".repeat(64);
		chart.notes = 100;
		chart.mode = Mode.BEAT_7K;
		return chart;
	}

	/**
	 * Splits pg into early and late halves, with any odd one early, and puts the remainder into
	 * early POOR so the counts total 100. For example, play(50, 30, EASY) gives epg 25, lpg 25,
	 * egr 30, lbd 1, epr 19 and EX 2*50+30 = 130, which are the values ranking checks in alice's
	 * row.
	 */
	private static IRScoreData play(int pg, int gr, ClearType clear) {
		ScoreData score = new ScoreData();
		score.setNotes(100);
		score.setEpg(pg - pg / 2);
		score.setLpg(pg / 2);
		score.setEgr(gr);
		score.setLbd(1);
		score.setEpr(100 - pg - gr - 1);
		score.setClear(clear.id);
		score.setDeviceType(BMSPlayerInputDevice.Type.KEYBOARD);
		return new IRScoreData(score);
	}

	private static void assertRefused(String message, IRResponse<?> response) {
		assertFalse(response.isSucceeded());
		assertEquals(message, response.getMessage());
	}

	@Test
	void adapterKeepsHostCheck() {
		IRConnection ir = new OmsEndlessDream040IR();
		IRChartData chart = chart("ABCDEF0123456789ABCDEF0123456789");
		// The adapter fails its host fingerprint check here, so login is refused and the score
		// calls that follow get the not-connected message.
		assertRefused("发行包指纹不匹配；请勿将此插件用于其他构建", ir.login(new IRAccount("key-a")));
		assertRefused(NOT_CONNECTED, ir.sendPlayData(chart, play(90, 10, ClearType.HARD)));
		assertRefused(NOT_CONNECTED, ir.getPlayData(null, chart));
		// Only failure is required of these calls; their messages are not checked.
		for (IRResponse<?> refused : List.of(ir.register(new IRAccount("key-a")), ir.getRivals(), ir.getTableDatas(),
				ir.getCoursePlayData(null, null), ir.sendCoursePlayData(null, null))) {
			assertFalse(refused.isSucceeded());
		}
		// The md5 appears lowercased in the URL. Below, a 3-character md5 gives no URL at all.
		assertEquals(server.origin() + "/ir/?md5=abcdef0123456789abcdef0123456789&sources=lr2oraja_ed", ir.getSongURL(chart));
		chart.md5 = "abc";
		assertNull(ir.getSongURL(chart));
	}

	@Test
	void login() throws Exception {
		IRResponse<IRPlayerData> me = connection().login("key-b");
		assertTrue(me.isSucceeded(), me.getMessage());
		assertEquals("2", me.getData().id);
		assertEquals("bob", me.getData().name);
	}

	@Test
	void loginRefusals() throws Exception {
		assertRefused("密钥不属于此播放器来源", connection().login("key-c"));
		assertRefused("密钥无效", connection().login("key-x"));
		// key-d's 20,000-character username makes the me answer longer than the client accepts.
		assertRefused("IR 回应超出长度上限", connection().login("key-d"));
		// A connection that is already logged in refuses a different key instead of switching
		// accounts.
		assertRefused("账号或密钥已改变，请重启播放器；原待交成绩保留原账号", connected("key-a").login("key-b"));
	}

	@Test
	void send() throws Exception {
		OmsConnection oms = connected("key-a");
		IRChartData chart = chart("11111111111111111111111111111111");
		assertEquals("参考榜最佳状态已更新", oms.send(chart, play(90, 10, ClearType.HARD)).getMessage());
		// EX 2*80+10 = 170 is below the stored 190, so the server keeps the first play even though
		// EX_HARD is the higher lamp. The call still succeeds.
		IRResponse<Object> worse = oms.send(chart, play(80, 10, ClearType.EX_HARD));
		assertTrue(worse.isSucceeded());
		assertEquals("最佳状态已保留，此次未改善", worse.getMessage());
	}

	@Test
	void sendRefusals() throws Exception {
		IRChartData chart = chart("22222222222222222222222222222222");
		assertRefused(NOT_CONNECTED, connection().send(chart, play(90, 10, ClearType.HARD)));
		OmsConnection oms = connected("key-a");
		// OmsServer produces none of these refusal messages, so each one is decided by the
		// connection before anything is uploaded.
		assertRefused("已知辅助状态不进入当前公开参考榜", oms.send(chart, play(90, 10, ClearType.ASSIST_EASY)));
		chart.notes = 99;
		// The chart's 99 notes no longer match the score's 100.
		assertRefused("宿主物量不完整或与此次成绩不一致", oms.send(chart, play(90, 10, ClearType.HARD)));
		chart.notes = 100;
		chart.mode = Mode.POPN_9K;
		assertRefused("首版只接入已核对的 BMS 5K、7K 与 14K", oms.send(chart, play(90, 10, ClearType.HARD)));
		chart.mode = Mode.BEAT_7K;
		chart.hasCN = true;
		assertRefused("当前公开范围仅固定谱与标准 LN；CN、HCN 和谱面 RANDOM 仍待对照验收", oms.send(chart, play(90, 10, ClearType.HARD)));
	}

	@Test
	void ranking() throws Exception {
		IRChartData chart = chart("33333333333333333333333333333333");
		OmsConnection alice = connected("key-a");
		assertTrue(alice.send(chart, play(50, 30, ClearType.EASY)).isSucceeded());
		assertTrue(connected("key-b").send(chart, play(91, 5, ClearType.FULL_COMBO)).isSucceeded());
		IRResponse<IRScoreData[]> list = alice.scores(null, chart);
		assertTrue(list.isSucceeded(), list.getMessage());
		IRScoreData[] rows = list.getData();
		assertEquals(2, rows.length);
		// Rows are sorted by EX: bob's 2*91+5 = 187 comes before alice's 130. Other players show
		// as username plus native id.
		assertEquals("bob #2", rows[0].player);
		assertEquals(187, rows[0].getExscore());
		assertEquals(ClearType.FULL_COMBO, rows[0].clear);
		// The caller's own row carries an empty player name.
		assertEquals("", rows[1].player);
		assertEquals(130, rows[1].getExscore());
		assertEquals(25, rows[1].lpg);
		assertEquals(19, rows[1].epr);
		assertEquals(BMSPlayerInputDevice.Type.KEYBOARD, rows[1].deviceType);
		// Only the whole ranking for this source is served; asking for one player's scores is
		// refused.
		assertRefused("首版原生榜仅支持此来源整榜；账号历史请使用网页", alice.scores(new IRPlayerData("2", "bob", ""), chart));
	}
}
