/*
 * Implements the host side of a best-state score gateway. login checks the running host build and
 * fetches the account; after that, send posts one validated chart score, and scores downloads a
 * whole per-chart leaderboard and rebuilds it. login must succeed first, because send and scores
 * get their HTTP session through connected(), which fails until session is set. Validation
 * failures, unexpected response shapes and I/O errors all surface as IOException, and each public
 * method turns them into a failed IRResponse that carries the message.
 */
package work.zdamexy.omsir;

import bms.player.beatoraja.MainController;
import bms.player.beatoraja.ScoreData;
import bms.player.beatoraja.input.BMSPlayerInputDevice;
import bms.player.beatoraja.ir.IRChartData;
import bms.player.beatoraja.ir.IRPlayerData;
import bms.player.beatoraja.ir.IRResponse;
import bms.player.beatoraja.ir.IRScoreData;
import bms.player.beatoraja.play.BMSPlayerRule;
import bms.player.beatoraja.play.JudgeAlgorithm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * 外部来源最佳状态原生网关的宿主侧实现。
 */
public final class OmsConnection {

	public static final String ADAPTER_VERSION = "0.1.0";

	private final String source;
	private final String clientVersion;
	private final String sdkSha256;
	private final String hostVersion;
	private final String origin;
	/**
	 * Written only after a successful login, and after player, so a thread that sees a non-null
	 * session through this volatile read also sees the matching player.
	 */
	private volatile OmsHttp session;
	/**
	 * The first key that logs in successfully; any later login with a different key is rejected.
	 */
	private String loginKey;
	private IRPlayerData player;

	public OmsConnection(String source, String clientVersion, String sdkSha256, String hostVersion) {
		this.source = source;
		this.clientVersion = clientVersion;
		this.sdkSha256 = sdkSha256;
		this.hostVersion = hostVersion;
		// The server base URL can be overridden with the omsir.origin system property; it is read
		// once per instance.
		origin = System.getProperty("omsir.origin", "https://ir-host.example");
	}

	public synchronized IRResponse<IRPlayerData> login(String loginKey) {
		try {
			// Logging in again with the same key is allowed and refreshes the session. Because
			// loginKey is set only on success, a failed first attempt does not lock in a key.
			if (this.loginKey != null && !this.loginKey.equals(loginKey)) {
				throw new IOException("账号或密钥已改变，请重启播放器；原待交成绩保留原账号");
			}
			verifyHost();
			// A null key is sent as an empty string rather than rejected here.
			OmsHttp http = new OmsHttp(origin, loginKey == null ? "" : loginKey);
			JsonNode me = http.request("/api/ir/v2/external/me", null, 5, 16 * 1024);
			require(source.equals(text(me, "source")), "密钥不属于此播放器来源");
			JsonNode user = object(me, "user");
			// The player id is read from the top-level response, not from the nested user object,
			// and must be at least 1.
			int id = count(me, "native_player_id", 1, Integer.MAX_VALUE);
			String name = text(user, "username");
			require(!name.isEmpty(), "IR 返回的账号无效");
			player = new IRPlayerData(Integer.toString(id), name, "");
			this.loginKey = loginKey;
			session = http;
			return ok(player, "OMS IR 已连接；外部记录为最佳状态，不生成逐局历史");
		} catch (IOException e) {
			return failed(e.getMessage());
		}
	}

	private void verifyHost() throws IOException {
		require(hostVersion.equals(MainController.getVersion()), "插件与播放器版本不匹配，请使用指定发行包");
		try {
			// Resolves where the host's MainController class was loaded from. It must be a single
			// file such as a jar, so running from a class directory fails the check.
			Path code = Path.of(MainController.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			require(Files.isRegularFile(code), "插件只接受已核对的发行包，开发类目录不作为正式宿主");
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = Files.newInputStream(code)) {
				byte[] buffer = new byte[128 * 1024];
				// Hashes the file in 128 KiB chunks; read returns -1 at end of stream, and only
				// the bytes actually read are fed to the digest.
				for (int read; (read = input.read(buffer)) != -1;) {
					digest.update(buffer, 0, read);
				}
			}
			// HexFormat.of() produces lowercase hex, so the expected hash is compared as
			// lowercase.
			require(sdkSha256.equals(HexFormat.of().formatHex(digest.digest())), "发行包指纹不匹配；请勿将此插件用于其他构建");
		} catch (URISyntaxException | NoSuchAlgorithmException e) {
			throw new IOException("无法核对播放器发行包", e);
		}
	}

	public IRResponse<Object> send(IRChartData chart, IRScoreData score) {
		try {
			OmsHttp http = connected();
			// Checks run in order, and the first rule that fails ends the call with that message.
			// The notes count must agree between chart and score; e.g. chart 1200 and score 1199
			// is rejected.
			require(chart != null && score != null, "宿主未提供谱面或成绩");
			require(chart.md5 != null && chart.md5.matches("(?i)[0-9a-f]{32}"), "仅支持含原始 MD5 的 BMS 谱面");
			require(chart.sha256 != null && chart.sha256.matches("(?i)[0-9a-f]{64}"), "宿主未提供完整 SHA256");
			require(chart.notes > 0 && chart.notes <= 10_000_000 && chart.notes == score.notes, "宿主物量不完整或与此次成绩不一致");
			require(score.lntype == 0 && !chart.hasCN && !chart.hasHCN && !chart.hasRandom, "当前公开范围仅固定谱与标准 LN；CN、HCN 和谱面 RANDOM 仍待对照验收");
			require(score.clear != null && score.clear.id >= 1 && score.clear.id <= 10, "没有可交的原生灯状态");
			// Clear id 2 is rejected even when assist is 0.
			require(score.assist == 0 && score.clear.id != 2, "已知辅助状态不进入当前公开参考榜");
			String keymode = keymode(chart);
			ObjectNode body = OmsHttp.JSON.createObjectNode();
			body.put("source", source);
			body.put("client_version", clientVersion);
			body.put("adapter_version", ADAPTER_VERSION);
			ObjectNode proposedChart = body.putObject("chart");
			proposedChart.put("md5", chart.md5.toLowerCase(Locale.ROOT));
			proposedChart.put("sha256", chart.sha256.toLowerCase(Locale.ROOT));
			proposedChart.put("title", chart.title);
			proposedChart.put("artist", chart.artist);
			proposedChart.put("difficulty", Integer.toString(chart.level));
			body.put("keymode", keymode);
			body.put("ex_score", score.getExscore());
			// Two EX points per note, e.g. 1200 notes gives 2400. Notes are at most 10,000,000, so
			// the product fits in an int.
			body.put("max_ex_score", Math.multiplyExact(chart.notes, 2));
			body.putNull("played_at");
			ObjectNode nativeLamp = body.putObject("native_lamp");
			nativeLamp.put("value", score.clear.id);
			body.put("eligibility", "host-approved");
			ObjectNode conditions = body.putObject("conditions");
			conditions.put("lntype", score.lntype);
			conditions.put("gauge", score.gauge);
			conditions.put("option", score.option);
			conditions.put("assist", score.assist);
			conditions.put("seed", score.seed);
			// A missing enum is sent as an explicit JSON null rather than left out, so the key is
			// always present.
			conditions.put("device_type", score.deviceType == null ? null : score.deviceType.name());
			conditions.put("judge_algorithm", score.judgeAlgorithm == null ? null : score.judgeAlgorithm.name());
			conditions.put("rule", score.rule == null ? null : score.rule.name());
			conditions.put("skin", score.skin);
			conditions.put("chart_mode", chart.mode == null ? null : chart.mode.name());
			conditions.put("chart_lntype", chart.lntype);
			conditions.put("chart_judge_percent", chart.judge);
			conditions.put("chart_total_integer", chart.total);
			conditions.put("chart_has_undefined_ln", chart.hasUndefinedLN);
			conditions.put("chart_has_ln", chart.hasLN);
			conditions.put("chart_has_cn", chart.hasCN);
			conditions.put("chart_has_hcn", chart.hasHCN);
			conditions.put("chart_has_mine", chart.hasMine);
			conditions.put("chart_has_random", chart.hasRandom);
			conditions.put("chart_has_stop", chart.hasStop);
			if (score.date > 0) {
				// 仅在宿主提供了记录日期时上报
				conditions.put("reported_best_at", score.date);
			}
			body.putArray("unknown_fields").add("played_at").add("stable_play_id").add("assist_proof")
					.add("effective_judge_windows").add("precise_total").add("branch_policy").add("gauge_history");
			ObjectNode stats = body.putObject("statistics");
			// The combined counts add early and late, e.g. epg 300 and lpg 200 give pg 500; the
			// split counts follow so the server can check them.
			stats.put("pg", score.epg + score.lpg);
			stats.put("gr", score.egr + score.lgr);
			stats.put("gd", score.egd + score.lgd);
			stats.put("bd", score.ebd + score.lbd);
			stats.put("pr", score.epr + score.lpr);
			stats.put("epg", score.epg);
			stats.put("lpg", score.lpg);
			stats.put("egr", score.egr);
			stats.put("lgr", score.lgr);
			stats.put("egd", score.egd);
			stats.put("lgd", score.lgd);
			stats.put("ebd", score.ebd);
			stats.put("lbd", score.lbd);
			stats.put("epr", score.epr);
			stats.put("lpr", score.lpr);
			stats.put("ems", score.ems);
			stats.put("lms", score.lms);
			stats.put("max_combo", score.maxcombo);
			// Integer.MAX_VALUE marks an unset minbp and is sent as null; score() maps null back
			// to the same value. avgjudge uses Long.MAX_VALUE the same way below.
			if (score.minbp == Integer.MAX_VALUE) {
				stats.putNull("minbp");
			} else {
				stats.put("minbp", score.minbp);
			}
			stats.put("passnotes", score.passnotes);
			if (score.avgjudge == Long.MAX_VALUE) {
				stats.putNull("avgjudge");
			} else {
				stats.put("avgjudge", score.avgjudge);
			}
			JsonNode result = http.request("/api/ir/v2/external/update", body, 5, 32 * 1024);
			// Both fields must have the right types, or the update counts as unconfirmed. The
			// message depends only on whether updated is true.
			require(result.path("updated").isBoolean() && result.path("best_state").isObject(), "IR 未确认最佳状态");
			return ok(null, result.path("updated").booleanValue() ? "参考榜最佳状态已更新" : "最佳状态已保留，此次未改善");
		} catch (IOException e) {
			return failed(e.getMessage());
		}
	}

	public IRResponse<IRScoreData[]> scores(IRPlayerData player, IRChartData chart) {
		try {
			OmsHttp http = connected();
			// Only the whole-source board is supported, so a non-null player is rejected.
			require(player == null, "首版原生榜仅支持此来源整榜；账号历史请使用网页");
			require(chart != null && chart.md5 != null && chart.md5.matches("(?i)[0-9a-f]{32}"), "谱面缺少原始 MD5");
			JsonNode list = http.request("/api/ir/v2/external/native/" + chart.md5.toLowerCase(Locale.ROOT) + "?format=java", null, 10, 24 * 1024 * 1024);
			require(source.equals(text(list, "source")), "原生榜来源不匹配");
			JsonNode rows = list.get("rows");
			require(rows != null && rows.isArray(), "IR 未返回原生整榜");
			// The declared total must be 0 to 30,000 and must equal the number of rows, so a
			// truncated list fails the whole request.
			require(rows.size() == count(list, "total", 0, 30_000), "IR 整榜人数与记录不一致");
			IRScoreData[] result = new IRScoreData[rows.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = score(rows.get(i), chart);
			}
			return ok(result, "本来源完整参考榜；未知条件不视作同条件");
		} catch (IOException e) {
			return failed(e.getMessage());
		}
	}

	/**
	 * Rebuilds one leaderboard row as host score data, checking each field's type and range. Any
	 * bad field fails the whole list.
	 */
	private IRScoreData score(JsonNode row, IRChartData chart) throws IOException {
		JsonNode conditions = object(row, "conditions");
		int notes = count(row, "notes", 1, 10_000_000);
		int exScore = count(row, "ex_score", 0, 20_000_000);
		// Notes are at most 10,000,000, so notes * 2 cannot overflow.
		require(count(row, "max_ex_score", 2, 20_000_000) == notes * 2, "原生榜最大 EX 与物量不一致");
		require(row.path("is_me").isBoolean(), "IR 未声明本人身份");
		ScoreData data = new ScoreData();
		data.setSha256(chart.sha256);
		data.setMode(count(conditions, "lntype", 0, 2));
		JsonNode identity = object(row, "identity");
		int id = count(row, "native_player_id", 1, Integer.MAX_VALUE);
		boolean isMe = row.get("is_me").booleanValue();
		// A row flagged as the caller must carry the logged-in player's id. player is non-null
		// here because connected() already required a session, and session is set only after
		// player.
		require(!isMe || player.id.equals(Integer.toString(id)), "IR 本人身份不一致");
		// The caller's own row gets an empty name; others get "name #id", e.g. "abc #42".
		data.setPlayer(isMe ? "" : text(identity, "username") + " #" + id);
		data.setClear(count(object(row, "lamp"), "value", 1, 10));
		// Rows carry no play date, so the date is always 0.
		data.setDate(0);
		data.setEpg(count(row, "epg", 0, 10_000_000));
		data.setLpg(count(row, "lpg", 0, 10_000_000));
		data.setEgr(count(row, "egr", 0, 10_000_000));
		data.setLgr(count(row, "lgr", 0, 10_000_000));
		data.setEgd(count(row, "egd", 0, 10_000_000));
		data.setLgd(count(row, "lgd", 0, 10_000_000));
		data.setEbd(count(row, "ebd", 0, 10_000_000));
		data.setLbd(count(row, "lbd", 0, 10_000_000));
		data.setEpr(count(row, "epr", 0, 10_000_000));
		data.setLpr(count(row, "lpr", 0, 10_000_000));
		data.setEms(count(row, "ems", 0, 10_000_000));
		data.setLms(count(row, "lms", 0, 10_000_000));
		data.setCombo(count(row, "max_combo", 0, 10_000_000));
		data.setNotes(notes);
		// JSON null restores the MAX_VALUE sentinel that send uses for an unset value.
		data.setMinbp(row.path("minbp").isNull() ? Integer.MAX_VALUE : count(row, "minbp", 0, 10_000_000));
		data.setPassnotes(count(row, "passnotes", 0, 10_000_000));
		data.setAvgjudge(row.path("avgjudge").isNull() ? Long.MAX_VALUE : integer(row, "avgjudge"));
		data.setOption(count(conditions, "option", Integer.MIN_VALUE, Integer.MAX_VALUE));
		data.setSeed(integer(conditions, "seed"));
		data.setAssist(count(conditions, "assist", 0, Integer.MAX_VALUE));
		data.setGauge(count(conditions, "gauge", -1, 9));
		data.setDeviceType(enumeration(conditions, "device_type", BMSPlayerInputDevice.Type.class));
		data.setJudgeAlgorithm(enumeration(conditions, "judge_algorithm", JudgeAlgorithm.class));
		data.setRule(enumeration(conditions, "rule", BMSPlayerRule.class));
		data.setSkin(nullableText(conditions, "skin"));
		IRScoreData result = new IRScoreData(data);
		// The EX score that IRScoreData reports from the rebuilt data must match the row's
		// ex_score, or the row is rejected.
		require(result.getExscore() == exScore, "原生整榜 EX 与真实早晚判定不一致");
		return result;
	}

	private OmsHttp connected() throws IOException {
		// Reads the volatile field once, so the null check and the returned value refer to the
		// same session.
		OmsHttp value = session;
		require(value != null, "尚未连接 OMS IR，请在播放器配置中填写专用密钥并重启");
		return value;
	}

	private static String keymode(IRChartData chart) throws IOException {
		if (chart.mode == null) {
			throw new IOException("宿主未报告玩法，暂不接受此成绩");
		}
		// Only these three host modes are mapped; any other mode fails the submission.
		return switch (chart.mode.name()) {
			case "BEAT_5K" -> "bms_5k";
			case "BEAT_7K" -> "bms_7k";
			case "BEAT_14K" -> "bms_14k";
			default -> throw new IOException("首版只接入已核对的 BMS 5K、7K 与 14K");
		};
	}

	public String songUrl(IRChartData chart) {
		// Returns null instead of failing when the md5 is missing or not 32 hex characters; the
		// md5 is lowercased in the URL.
		return chart != null && chart.md5 != null && chart.md5.matches("(?i)[0-9a-f]{32}")
				? origin + "/ir/?md5=" + chart.md5.toLowerCase(Locale.ROOT) + "&sources=" + source : null;
	}

	private static JsonNode object(JsonNode parent, String field) throws IOException {
		JsonNode value = parent.get(field);
		require(value != null && value.isObject(), "IR 原生字段缺失：" + field);
		return value;
	}

	private static String text(JsonNode parent, String field) throws IOException {
		JsonNode value = parent.get(field);
		require(value != null && value.isTextual(), "IR 原生文本未收录：" + field);
		return value.textValue();
	}

	private static String nullableText(JsonNode parent, String field) throws IOException {
		// The field must exist; an explicit JSON null yields null, and any other value must be
		// text.
		require(parent.has(field), "IR 原生字段未声明：" + field);
		return parent.get(field).isNull() ? null : text(parent, field);
	}

	private static long integer(JsonNode parent, String field) throws IOException {
		JsonNode value = parent.get(field);
		// Accepts only integral JSON numbers that fit in a long, so 1.5, "7" or a huge integer are
		// rejected.
		require(value != null && value.isIntegralNumber() && value.canConvertToLong(), "IR 原生整数未收录：" + field);
		return value.longValue();
	}

	private static int count(JsonNode parent, String field, int min, int max) throws IOException {
		long value = integer(parent, field);
		require(value >= min && value <= max, "IR 原生整数超出范围：" + field);
		// The cast cannot truncate, because min and max are ints and the value is already inside
		// them.
		return (int) value;
	}

	private static <T extends Enum<T>> T enumeration(JsonNode parent, String field, Class<T> type) throws IOException {
		String text = nullableText(parent, field);
		if (text == null) {
			return null;
		}
		try {
			// The name must match a constant exactly, including case; an unknown name becomes an
			// IOException.
			return Enum.valueOf(type, text);
		} catch (IllegalArgumentException e) {
			throw new IOException("原生枚举不属于固定宿主版本：" + field, e);
		}
	}

	/**
	 * The single route by which validation failures become IOException, which the public methods
	 * turn into failed responses.
	 */
	private static void require(boolean condition, String message) throws IOException {
		if (!condition) {
			throw new IOException(message);
		}
	}

	public static <T> IRResponse<T> failed(String message) {
		return new Result<>(false, message, null);
	}

	private static <T> IRResponse<T> ok(T data, String message) {
		return new Result<>(true, message, data);
	}

	/**
	 * Immutable response holding the success flag, message and data; data is null on failure and
	 * in send's success case.
	 */
	private static final class Result<T> implements IRResponse<T> {
		private final boolean success;
		private final String message;
		private final T data;

		Result(boolean success, String message, T data) {
			this.success = success;
			this.message = message;
			this.data = data;
		}

		public boolean isSucceeded() {
			return success;
		}

		public String getMessage() {
			return message;
		}

		public T getData() {
			return data;
		}
	}
}
