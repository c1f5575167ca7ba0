/*
 * Sends one bearer-authorized request per call to origin plus path and returns the reply as a JSON
 * object, or throws IOException. A null body means GET and any other body means a JSON POST. The
 * reply is read under a byte cap and then checked for a 2xx status and an object root. The static
 * HttpClient and ObjectMapper are shared by every instance.
 */
package work.zdamexy.omsir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

/**
 * OMS IR 的 HTTP 客户端：以来源专用密钥收发 JSON，任何失败都以 IOException 交给调用方。
 */
final class OmsHttp {

	public static final ObjectMapper JSON = new ObjectMapper();

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private final String origin;
	private final String key;

	OmsHttp(String origin, String key) {
		this.origin = origin;
		this.key = key;
	}

	JsonNode request(String path, JsonNode body, int timeoutSeconds, int maxBytes) throws IOException {
		HttpRequest.Builder request;
		try {
			request = HttpRequest.newBuilder(URI.create(origin + path));
		} catch (IllegalArgumentException e) {
			throw new IOException("IR 地址无效", e);
		}
		request.timeout(Duration.ofSeconds(timeoutSeconds)).header("Authorization", "Bearer " + key);
		if (body == null) {
			request.GET();
		} else {
			request.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
		}
		HttpResponse<InputStream> response;
		try {
			response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (HttpTimeoutException e) {
			throw new IOException("OMS IR 响应超时", e);
		} catch (IOException e) {
			throw new IOException("无法连接 OMS IR", e);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here and callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("OMS IR 请求已中断", e);
		}
		byte[] data;
		try (InputStream input = response.body()) {
			// Reading one byte past the cap tells an over-long body apart from one of exactly
			// maxBytes. With maxBytes 4096, getting 4097 bytes means the body is too long, and the
			// rest of the stream is never read.
			data = input.readNBytes(maxBytes + 1);
		}
		if (data.length > maxBytes) {
			throw new IOException("IR 回应超出长度上限");
		}
		JsonNode json;
		try {
			json = JSON.readTree(data);
		} catch (IOException e) {
			// A body that is not JSON becomes null rather than an error, so a non-2xx reply still
			// reports its HTTP status.
			json = null;
		}
		if (response.statusCode() / 100 != 2) {
			JsonNode error = json == null ? null : json.get("error");
			throw new IOException(error != null && error.isTextual() ? error.textValue() : "IR 拒绝请求：HTTP " + response.statusCode());
		}
		if (json == null || !json.isObject()) {
			throw new IOException("IR 回应不是 JSON 对象");
		}
		return json;
	}
}
