package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身：代替 OMS IR 服务器的外部来源接口。账号为 {密钥, 来源, 用户名}，native_player_id 按顺序从 1 起；
 * 收到的成绩只存于内存，每个谱面 md5 与账号保留 EX 最高的一次（同分保留较早者）。
 */
public final class OmsServer {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String API = "/api/ir/v2/external/";

	private final HttpServer server;
	private final List<String[]> accounts;
	private final Map<String, Map<Integer, JsonNode>> best = new HashMap<>();

	public OmsServer(int port, String[]... accounts) throws IOException {
		this.accounts = List.of(accounts);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(API, this::handle);
		server.start();
	}

	public String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode answer;
		try {
			answer = answer(exchange);
		} catch (Refused e) {
			status = e.status;
			answer = JSON.createObjectNode().put("error", e.getMessage());
		} catch (IOException | RuntimeException e) {
			status = 400;
			answer = JSON.createObjectNode().put("error", "请求无效");
		}
		byte[] bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JsonNode answer(HttpExchange exchange) throws IOException, Refused {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int index = 0;
		while (index < accounts.size() && !("Bearer " + accounts.get(index)[0]).equals(auth)) {
			index++;
		}
		if (index == accounts.size()) {
			throw new Refused(401, "密钥无效");
		}
		String[] account = accounts.get(index);
		int id = index + 1;
		String path = exchange.getRequestURI().getPath();
		boolean get = exchange.getRequestMethod().equals("GET");
		if (get && path.equals(API + "me")) {
			ObjectNode me = JSON.createObjectNode().put("source", account[1]).put("native_player_id", id);
			me.putObject("user").put("username", account[2]);
			return me;
		}
		if (!get && path.equals(API + "update")) {
			JsonNode play = JSON.readTree(exchange.getRequestBody());
			if (!account[1].equals(play.path("source").textValue())) {
				throw new Refused(403, "来源与密钥不符");
			}
			String md5 = play.path("chart").path("md5").textValue();
			if (md5 == null || !play.path("ex_score").isInt() || !play.path("native_lamp").has("value")) {
				throw new Refused(400, "请求缺少谱面、EX 或灯");
			}
			Map<Integer, JsonNode> plays = best.computeIfAbsent(md5, k -> new HashMap<>());
			JsonNode kept = plays.get(id);
			boolean updated = kept == null || play.get("ex_score").intValue() > kept.get("ex_score").intValue();
			if (updated) {
				plays.put(id, kept = play);
			}
			ObjectNode result = JSON.createObjectNode().put("updated", updated);
			result.putObject("best_state").put("ex_score", kept.get("ex_score").intValue()).set("lamp", kept.get("native_lamp").get("value"));
			return result;
		}
		String ranking = API + "native/";
		if (get && path.startsWith(ranking) && "format=java".equals(exchange.getRequestURI().getQuery())) {
			List<Map.Entry<Integer, JsonNode>> kept = new ArrayList<>(best.getOrDefault(path.substring(ranking.length()), Map.of()).entrySet());
			kept.removeIf(e -> !accounts.get(e.getKey() - 1)[1].equals(account[1]));
			kept.sort(Comparator.comparingInt(e -> -e.getValue().get("ex_score").intValue()));
			ObjectNode list = JSON.createObjectNode().put("source", account[1]).put("total", kept.size());
			ArrayNode rows = list.putArray("rows");
			for (Map.Entry<Integer, JsonNode> e : kept) {
				JsonNode play = e.getValue();
				ObjectNode row = rows.addObject().put("native_player_id", e.getKey()).put("is_me", e.getKey() == id)
						.put("notes", play.path("max_ex_score").intValue() / 2);
				row.putObject("identity").put("username", accounts.get(e.getKey() - 1)[2]);
				row.set("ex_score", play.get("ex_score"));
				row.set("max_ex_score", play.get("max_ex_score"));
				row.putObject("lamp").set("value", play.get("native_lamp").get("value"));
				row.set("conditions", play.get("conditions"));
				for (String field : "epg lpg egr lgr egd lgd ebd lbd epr lpr ems lms max_combo minbp passnotes avgjudge".split(" ")) {
					row.set(field, play.path("statistics").get(field));
				}
			}
			return list;
		}
		throw new Refused(404, "没有此接口");
	}

	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
