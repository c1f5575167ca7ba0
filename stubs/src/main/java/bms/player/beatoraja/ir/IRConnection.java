package bms.player.beatoraja.ir;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的同名类型。 */
public interface IRConnection {

	IRResponse<IRPlayerData> login(IRAccount account);

	IRResponse<IRPlayerData> login(String userID, String password);

	IRResponse<IRPlayerData> register(IRAccount account);

	IRResponse<IRPlayerData> register(String userID, String password, String name);

	IRResponse<IRPlayerData[]> getRivals();

	IRResponse<IRTableData[]> getTableDatas();

	IRResponse<IRScoreData[]> getPlayData(IRPlayerData player, IRChartData chart);

	IRResponse<IRScoreData[]> getCoursePlayData(IRPlayerData player, IRCourseData course);

	IRResponse<Object> sendPlayData(IRChartData chart, IRScoreData score);

	IRResponse<Object> sendCoursePlayData(IRCourseData course, IRScoreData score);

	String getSongURL(IRChartData chart);

	String getCourseURL(IRCourseData course);

	String getPlayerURL(IRPlayerData player);
}
