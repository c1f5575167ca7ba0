/*
 * Adapts the host's IR connection interface to one OmsConnection fixed to a source name, client
 * version, expected host-jar SHA-256 and host version string. Login, chart score lookup, score
 * submission and song URLs are forwarded to that delegate. Registration, rivals, tables and both
 * course operations return a failed response with a fixed message, and course and player URLs are
 * null.
 */
package bms.player.beatoraja.ir;

import work.zdamexy.omsir.OmsConnection;

/**
 * Endless Dream 0.4.0 的 OMS IR 适配器。
 */
public final class OmsEndlessDream040IR implements IRConnection {

	public static final String NAME = "OMS IR (Endless Dream 0.4.0)";
	public static final String VERSION = OmsConnection.ADAPTER_VERSION;

	/**
	 * The hash must equal the lowercase hex SHA-256 of the running host jar, and the last argument
	 * must equal the host's reported version; otherwise every login fails inside verifyHost.
	 */
	private final OmsConnection delegate = new OmsConnection(
			"lr2oraja_ed",
			"v0.4.0",
			"38101c00cb6918febb9e0671558ad9f11d1db842a699af1ee80ca5ba217bb249",
			"LR2oraja Endless Dream 0.4.0");

	@Override
	public IRResponse<IRPlayerData> login(IRAccount account) {
		return delegate.login(account.password);
	}

	@Override
	public IRResponse<IRPlayerData> login(String userID, String password) {
		// userID is not used: only the password is sent, as the login key, the same as in the
		// IRAccount overload.
		return delegate.login(password);
	}

	@Override
	public IRResponse<IRPlayerData> register(IRAccount account) {
		return OmsConnection.failed("请在 OMS 官网注册并生成此来源专用密钥");
	}

	@Override
	public IRResponse<IRPlayerData> register(String userID, String password, String name) {
		return OmsConnection.failed("请在 OMS 官网注册并生成此来源专用密钥");
	}

	@Override
	public IRResponse<IRPlayerData[]> getRivals() {
		return OmsConnection.failed("本插件不接入宿主好友或账号历史");
	}

	@Override
	public IRResponse<IRTableData[]> getTableDatas() {
		return OmsConnection.failed("OMS IR 不提供在线谱包或难度表");
	}

	@Override
	public IRResponse<IRScoreData[]> getPlayData(IRPlayerData player, IRChartData chart) {
		return delegate.scores(player, chart);
	}

	@Override
	public IRResponse<IRScoreData[]> getCoursePlayData(IRPlayerData player, IRCourseData course) {
		return OmsConnection.failed("段位与 course 尚未纳入此范围");
	}

	@Override
	public IRResponse<Object> sendPlayData(IRChartData chart, IRScoreData score) {
		return delegate.send(chart, score);
	}

	@Override
	public IRResponse<Object> sendCoursePlayData(IRCourseData course, IRScoreData score) {
		return OmsConnection.failed("段位与 course 不提交公开参考榜");
	}

	@Override
	public String getSongURL(IRChartData chart) {
		return delegate.songUrl(chart);
	}

	@Override
	public String getCourseURL(IRCourseData course) {
		return null;
	}

	@Override
	public String getPlayerURL(IRPlayerData player) {
		return null;
	}
}
