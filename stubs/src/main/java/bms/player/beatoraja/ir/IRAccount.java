package bms.player.beatoraja.ir;

/** 替身：代替 LR2oraja Endless Dream 0.4.0 宿主的 IR 账号；password 为玩家配置中填写的密码栏。 */
public class IRAccount {

	public final String password;

	public IRAccount(String password) {
		this.password = password;
	}
}
