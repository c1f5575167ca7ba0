package bms.player.beatoraja;

import bms.model.Mode;
import bms.player.beatoraja.ir.IRAccount;
import bms.player.beatoraja.ir.IRChartData;
import bms.player.beatoraja.ir.IRConnection;
import bms.player.beatoraja.ir.IRResponse;
import bms.player.beatoraja.ir.IRScoreData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 替身：代替 LR2oraja Endless Dream 0.4.0 宿主。main 只做宿主那一份：
 * 在类路径的 jar 中找出 IR 连接，创建 OMS IR，并像玩家那样调用它。
 */
public class MainController {

	public static String getVersion() {
		return "LR2oraja Endless Dream 0.4.0";
	}

	public static void main(String[] args) throws Exception {
		Map<String, Class<?>> connections = new HashMap<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!path.endsWith(".jar")) {
				continue;
			}
			try (JarFile jar = new JarFile(path)) {
				for (JarEntry entry : Collections.list(jar.entries())) {
					String name = entry.getName();
					if (!name.startsWith("bms/player/beatoraja/ir/") || !name.endsWith(".class")) {
						continue;
					}
					Class<?> type = Class.forName(name.replace('/', '.').replace(".class", ""));
					if (IRConnection.class.isAssignableFrom(type) && !type.isInterface()) {
						try {
							Field field = type.getField("NAME");
							if (Modifier.isStatic(field.getModifiers())) {
								String ir = (String) field.get(null);
								connections.put(ir, type);
								System.out.println("IR: " + ir);
							}
						} catch (NoSuchFieldException e) {
							// 没有 NAME 的类不是 IR 连接
						}
					}
				}
			}
		}
		IRConnection ir = (IRConnection) connections.get("OMS IR (Endless Dream 0.4.0)").getDeclaredConstructor().newInstance();
		IRChartData chart = new IRChartData();
		chart.md5 = "0123456789ABCDEF0123456789ABCDEF";
		chart.sha256 = "0123456789abcdef".repeat(4);
		chart.title = "example";
		chart.artist = "example";
		chart.notes = 1000;
		chart.mode = Mode.BEAT_7K;
		ScoreData score = new ScoreData();
		score.setNotes(1000);
		score.setEpg(400);
		score.setLpg(300);
		score.setEgr(200);
		score.setClear(ClearType.HARD.id);
		print("login", ir.login(new IRAccount(args.length > 0 ? args[0] : "")));
		print("sendPlayData", ir.sendPlayData(chart, new IRScoreData(score)));
		print("getPlayData", ir.getPlayData(null, chart));
		System.out.println("getSongURL: " + ir.getSongURL(chart));
	}

	private static void print(String call, IRResponse<?> response) {
		System.out.println(call + ": " + (response.isSucceeded() ? "成功" : "失败") + " " + response.getMessage());
	}
}
