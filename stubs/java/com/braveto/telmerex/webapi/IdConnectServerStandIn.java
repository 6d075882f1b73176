// Stand-in for the ID-connect server at https://api.legicidconnect.com/idconnect/ (ConnectCore and WalletServer), which
// TelmerexJsonAPI and the SDK's TelmerexServerClient call and which cannot be had here. It serves HTTPS on 127.0.0.1:443
// with the certificate the build makes (target/standin.p12, named by javax.net.ssl.trustStore, which the client trusts);
// the JVM's hosts file maps the name to 127.0.0.1. It keeps what it is told: devices, wallet registrations, the data
// written for a device (handed to the phone's BLE plugin as WRITE / DELETE commands through ExchangeSEData, then listed
// as wallet applications by SynchDeviceFromWallet). It checks the fields, the APIKEY and the Basic authentication or
// session cookie; a refusal is an HTTP status (400 bad field, 401 authentication, 404 unknown id). One per JVM: start().
package com.braveto.telmerex.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdConnectServerStandIn implements HttpHandler {

	private static IdConnectServerStandIn instance;

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Set<String> apiKeys = new HashSet<String>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Device> preparedTokens = new HashMap<String, Device>();
	private final Map<String, Wallet> wallets = new HashMap<String, Wallet>();
	private final Map<Long, Operation> operationsInFlight = new HashMap<Long, Operation>();
	private final List<String> calls = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private long lastOperationId = 0;

	/** A device by its number ("custom#" + user), the wallet registered for it and its applications. */
	private static class Device {
		Wallet wallet;
		final List<App> apps = new ArrayList<App>();
		/** Plugin commands waiting to be fetched by ExchangeSEData. */
		final List<Operation> pending = new ArrayList<Operation>();
	}

	private static class Wallet {
		String walletId;
		String publicSEId;
		String registrationId;
		String pushType;
		String token;
		boolean registered;
		boolean syncNeeded;
		Device device;
	}

	/** A key file for the BLE plugin: one customer application and qualifier on one device. */
	private static class App {
		String customerAppId;
		int qualifier;
		String parentId;
		String status;
		int metadataVersion;
		byte[] filename;
		byte[] keyRO;
		byte[] keyRW;
		byte[] keyDeriveInfo;
		byte[] data = new byte[0];
	}

	private static class Operation {
		Device device;
		App app;
		JSONObject command;
		String statusOnSuccess;
	}

	private static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Starts the stand-in once per JVM and returns it; later calls return the running one.
	 */
	public static synchronized IdConnectServerStandIn start() throws Exception {
		if (instance == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
			InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keyStore, password);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), null, null);

			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			IdConnectServerStandIn standIn = new IdConnectServerStandIn();
			server.createContext("/idconnect/", standIn);
			server.start();
			instance = standIn;
		}
		return instance;
	}

	/** A WalletServer account (Basic authentication). */
	public synchronized IdConnectServerStandIn addAccount(String user, String password) {
		accounts.put(user, password);
		return this;
	}

	/** A key accepted in the APIKEY header of ConnectCore calls. */
	public synchronized IdConnectServerStandIn addApiKey(String apiKey) {
		apiKeys.add(apiKey);
		return this;
	}

	/** The names of the calls received so far, e.g. "WalletServer/NextOperation", in order. */
	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** The WRITE command this stand-in made for a device's application (its file name and keys), or null. */
	public synchronized JSONObject keyFile(String deviceNumber, String customerAppId, int qualifier) throws JSONException {
		Device device = devices.get(deviceNumber);
		App app = device == null ? null : findApp(device, customerAppId, qualifier);
		return app == null ? null : writeCommand(app);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/idconnect/".length());
		int code = 200;
		String body;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(exchange.getRequestMethod()) || contentType == null || !contentType.startsWith("application/json")) {
				throw new Refusal(400, "POST application/json expected");
			}
			synchronized (this) {
				calls.add(call);
				body = serve(call, new JSONObject(new String(request, StandardCharsets.UTF_8)), exchange).toString();
			}
		} catch (Refusal refusal) {
			code = refusal.code;
			body = refusal.getMessage();
		} catch (JSONException | IllegalArgumentException e) {
			code = 400;
			body = "Bad request: " + e.getMessage();
		} catch (RuntimeException e) {
			code = 500;
			body = "Stand-in failure: " + e;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Server", "ID-connect server stand-in (stubs/java)");
		exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
		if (code == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"idconnect\"");
		}
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject serve(String call, JSONObject request, HttpExchange exchange) throws JSONException {
		if (call.startsWith("ConnectCore/")) {
			if (!apiKeys.contains(exchange.getRequestHeaders().getFirst("APIKEY"))) {
				throw new Refusal(401, "Unknown APIKEY");
			}
		} else {
			checkWalletServerAuth(exchange);
		}
		JSONObject r;
		Wallet wallet;
		switch (call) {
			case "ConnectCore/IsMobileDeviceEligible": {
				r = needObject(request, "isMobileDeviceEligibleRequest");
				String number = need(needObject(r, "device"), "deviceNumber");
				need(r, "walletId");
				needBle(r);
				Device device = devices.get(number);
				return reply("isMobileDeviceEligibleResponse", new JSONObject().put("isEligible", device != null && device.wallet != null));
			}
			case "WalletServer/PrepareDirectWalletRegistration": {
				r = needObject(request, "prepareDirectWalletRegistrationRequest");
				need(r, "walletId");
				String number = need(r, "publicSEId");
				Device device = devices.get(number);
				if (device == null) {
					device = new Device();
					devices.put(number, device);
				}
				String token = UUID.randomUUID().toString();
				preparedTokens.put(token, device);
				return reply("prepareDirectWalletRegistrationResponse", new JSONObject().put("token", token));
			}
			case "ConnectCore/WriteDataToDevice": {
				r = needObject(request, "writeDataToDeviceRequest");
				Device device = registeredDevice(r);
				int qualifier = Integer.parseInt(need(r, "qualifier"));
				String parentId = need(r, "mediaDefinitionId");
				needBle(r);
				byte[] keyDeriveInfo = null;
				JSONArray metas = needArray(needObject(r, "metas"), "meta");
				for (int i = 0; i < metas.length(); i++) {
					if ("keyDeriveInfo".equals(metas.getJSONObject(i).optString("handlerParamName"))) {
						keyDeriveInfo = decode(need(needObject(metas.getJSONObject(i), "value"), "base64BinaryValue"));
					}
				}
				if (keyDeriveInfo == null || keyDeriveInfo.length != 4) {
					throw new Refusal(400, "keyDeriveInfo (4 bytes) expected in metas");
				}
				JSONArray writes = needArray(needObject(r, "writeApplications"), "writeApplication");
				for (int i = 0; i < writes.length(); i++) {
					JSONObject write = writes.getJSONObject(i);
					String customerAppId = need(write, "customerAppId");
					byte[] bytes = decode(need(write, "data"));
					int offset = Integer.parseInt(need(write, "offset"));
					if (offset < 0 || offset + bytes.length > 65535) {
						throw new Refusal(400, "offset / data out of range");
					}
					App app = findApp(device, customerAppId, qualifier);
					if (app == null) {
						app = new App();
						app.customerAppId = customerAppId;
						app.qualifier = qualifier;
						app.filename = randomBytes(16);
						app.keyRO = randomBytes(16);
						app.keyRW = randomBytes(16);
						device.apps.add(app);
					}
					if (app.data.length < offset + bytes.length) {
						app.data = Arrays.copyOf(app.data, offset + bytes.length);
					}
					System.arraycopy(bytes, 0, app.data, offset, bytes.length);
					app.parentId = parentId;
					app.keyDeriveInfo = keyDeriveInfo;
					queue(device, app, writeCommand(app), "deployInProgress", "deployed");
				}
				return reply("writeDataToDeviceResponse", new JSONObject());
			}
			case "ConnectCore/RemoveAppsFromDevice": {
				r = needObject(request, "removeAppsFromDeviceRequest");
				Device device = registeredDevice(r);
				need(r, "mediaDefinitionId");
				needBle(r);
				App app = findApp(device, need(r, "customerAppId"), Integer.parseInt(need(r, "qualifier")));
				if (app == null) {
					throw new Refusal(404, "No such application on the device");
				}
				queue(device, app, deleteCommand(app), "removeInProgress", "removed");
				return reply("removeAppsFromDeviceResponse", new JSONObject());
			}
			case "WalletServer/InitiateWalletRegistration": {
				r = needObject(request, "initiateWalletRegistrationRequest");
				String walletId = need(r, "walletId");
				String publicSEId = need(r, "publicSEId");
				String pushType = need(r, "pushType");
				needArray(r, "profileId");
				needArray(r, "info");
				need(r, "confirmationMethod");
				for (Wallet registered : wallets.values()) {
					if (registered.registered && registered.walletId.equals(walletId) && registered.publicSEId.equals(publicSEId)) {
						return reply("initiateWalletRegistrationResponse", new JSONObject(), 49000, "Wallet already registered");
					}
				}
				wallet = new Wallet();
				wallet.walletId = walletId;
				wallet.publicSEId = publicSEId;
				wallet.pushType = pushType;
				wallet.registrationId = r.optString("registrationId", null);
				wallet.token = UUID.randomUUID().toString();
				String walletInstanceId = UUID.randomUUID().toString();
				wallets.put(walletInstanceId, wallet);
				return reply("initiateWalletRegistrationResponse", new JSONObject().put("walletInstanceId", walletInstanceId).put("token", wallet.token));
			}
			case "WalletServer/RegisterWallet": {
				r = needObject(request, "registerWalletRequest");
				wallet = wallets.get(need(r, "walletInstanceId"));
				String token = need(r, "token");
				if (wallet == null) {
					throw new Refusal(404, "Unknown wallet instance");
				}
				if (wallet.registered) {
					return reply("registerWalletResponse", new JSONObject(), 49000, "Wallet already registered");
				}
				// a direct registration's token names the device; the wallet's own token names its publicSEId
				Device device = preparedTokens.remove(token);
				if (device == null && token.equals(wallet.token)) {
					device = devices.get(wallet.publicSEId);
					if (device == null) {
						device = new Device();
						devices.put(wallet.publicSEId, device);
					}
				}
				if (device == null) {
					throw new Refusal(400, "Unknown token");
				}
				device.wallet = wallet;
				wallet.device = device;
				wallet.registered = true;
				return reply("registerWalletResponse", new JSONObject().put("deviceId", Base64.getEncoder().encodeToString(randomBytes(16))));
			}
			case "WalletServer/NextOperation": {
				wallet = registeredWallet(needObject(request, "nextOperationRequest"));
				String operation = !wallet.device.pending.isEmpty() ? "EXCHANGE_SE_DATA" : wallet.syncNeeded ? "SYNCHRONISE" : "NOP";
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "sessionId=" + session + "; Path=/idconnect");
				return reply("nextOperationResponse", new JSONObject().put("operation", operation));
			}
			case "WalletServer/ExchangeSEData": {
				wallet = registeredWallet(needObject(request, "exchangeSEDataRequest"));
				if (wallet.device.pending.isEmpty()) {
					throw new Refusal(404, "No SE data pending");
				}
				Operation operation = wallet.device.pending.remove(0);
				long operationId = ++lastOperationId;
				operationsInFlight.put(operationId, operation);
				byte[] data = operation.command.toString().getBytes(StandardCharsets.ISO_8859_1);
				return reply("exchangeSEDataResponse", new JSONObject().put("operationId", operationId).put("data", Base64.getEncoder().encodeToString(data)));
			}
			case "WalletServer/ExchangeSEDataResult": {
				r = needObject(request, "exchangeSEDataResultRequest");
				Operation operation = operationsInFlight.remove(Long.parseLong(need(r, "operationId")));
				byte[] data = decode(need(r, "data"));
				if (operation == null) {
					throw new Refusal(404, "Unknown operation");
				}
				// the plugin's answer, e.g. {"status":0}
				if (new JSONObject(new String(data, StandardCharsets.ISO_8859_1)).optInt("status", -1) == 0) {
					operation.app.status = operation.statusOnSuccess;
					operation.app.metadataVersion++;
					if (operation.device.wallet != null) {
						operation.device.wallet.syncNeeded = true;
					}
				}
				return reply("exchangeSEDataResultResponse", new JSONObject());
			}
			case "WalletServer/SynchDeviceFromWallet": {
				r = needObject(request, "synchDeviceFromWalletRequest");
				wallet = registeredWallet(r);
				needArray(r, "walletApplicationInfo");
				JSONArray applications = new JSONArray();
				for (App app : wallet.device.apps) {
					JSONObject name = new JSONObject().put("systemParamName", "NAME").put("value", new JSONObject().put("stringValue", app.customerAppId));
					applications.put(new JSONObject()
							.put("walletAppId", app.customerAppId)
							.put("parentId", app.parentId)
							.put("appStatus", app.status)
							.put("metadataVersion", String.valueOf(app.metadataVersion))
							.put("technologyName", "ble")
							.put("seType", "BLE")
							.put("qualifier", app.qualifier)
							.put("metadata", new JSONObject().put("meta", new JSONArray().put(name))));
				}
				wallet.syncNeeded = false;
				return reply("synchDeviceFromWalletResponse", new JSONObject().put("walletApplications", applications));
			}
			case "WalletServer/AddAppFromWallet":
			case "WalletServer/RemoveAppFromWallet": {
				boolean add = call.endsWith("AddAppFromWallet");
				r = needObject(request, add ? "addAppFromWalletRequest" : "removeAppFromWalletRequest");
				wallet = registeredWallet(r);
				String walletAppId = need(r, "walletAppId");
				boolean found = false;
				for (App app : wallet.device.apps) {
					if (app.customerAppId.equals(walletAppId)) {
						found = true;
						if (add) {
							queue(wallet.device, app, writeCommand(app), "deployInProgress", "deployed");
						} else {
							queue(wallet.device, app, deleteCommand(app), "removeInProgress", "removed");
						}
					}
				}
				if (!found) {
					throw new Refusal(404, "Unknown wallet application");
				}
				return reply(add ? "addAppFromWalletResponse" : "removeAppFromWalletResponse", new JSONObject());
			}
			case "WalletServer/UpdatePushId": {
				r = needObject(request, "updatePushIdRequest");
				wallet = registeredWallet(r);
				wallet.registrationId = need(r, "registrationId");
				wallet.pushType = need(r, "pushType");
				return reply("updatePushIdResponse", new JSONObject());
			}
			default:
				throw new Refusal(404, "Unknown call " + call);
		}
	}

	/** A session cookie handed out by NextOperation, or Basic authentication of a known account. */
	private void checkWalletServerAuth(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			int start = cookie.indexOf("sessionId=");
			String session = start < 0 ? "" : cookie.substring(start + "sessionId=".length()).split(";")[0].trim();
			if (sessions.contains(session)) {
				return;
			}
			throw new Refusal(401, "Unknown session");
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] userPassword = new String(decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (userPassword.length == 2 && userPassword[1].equals(accounts.get(userPassword[0]))) {
				return;
			}
		}
		throw new Refusal(401, "Wrong user or password");
	}

	private void queue(Device device, App app, JSONObject command, String status, String statusOnSuccess) {
		Operation operation = new Operation();
		operation.device = device;
		operation.app = app;
		operation.command = command;
		operation.statusOnSuccess = statusOnSuccess;
		app.status = status;
		device.pending.add(operation);
	}

	/** The BLE plugin's WRITE of the key file; data padded to a multiple of 16 bytes, filesize the real length. */
	private static JSONObject writeCommand(App app) throws JSONException {
		Base64.Encoder base64 = Base64.getEncoder();
		return new JSONObject()
				.put("operation", "WRITE")
				.put("filename", base64.encodeToString(app.filename))
				.put("walletCustomerAppId", app.customerAppId)
				.put("qualifier", app.qualifier)
				.put("keyRO", base64.encodeToString(app.keyRO))
				.put("keyRW", base64.encodeToString(app.keyRW))
				.put("keyDeriveInfo", base64.encodeToString(app.keyDeriveInfo))
				.put("data", base64.encodeToString(Arrays.copyOf(app.data, (app.data.length + 15) / 16 * 16)))
				.put("filesize", app.data.length);
	}

	private static JSONObject deleteCommand(App app) throws JSONException {
		return new JSONObject().put("operation", "DELETE").put("filename", Base64.getEncoder().encodeToString(app.filename));
	}

	private static App findApp(Device device, String customerAppId, int qualifier) {
		for (App app : device.apps) {
			if (app.customerAppId.equals(customerAppId) && app.qualifier == qualifier) {
				return app;
			}
		}
		return null;
	}

	private Device registeredDevice(JSONObject request) throws JSONException {
		Device device = devices.get(need(needObject(request, "device"), "deviceNumber"));
		if (device == null || device.wallet == null) {
			throw new Refusal(404, "Device not registered");
		}
		return device;
	}

	private Wallet registeredWallet(JSONObject request) {
		Wallet wallet = wallets.get(need(request, "walletInstanceId"));
		if (wallet == null || !wallet.registered) {
			throw new Refusal(404, "Unknown wallet instance");
		}
		return wallet;
	}

	private static JSONObject reply(String name, JSONObject payload) throws JSONException {
		return reply(name, payload, 29000, "Success");
	}

	private static JSONObject reply(String name, JSONObject payload, int code, String description) throws JSONException {
		payload.put("status", new JSONObject().put("code", code).put("description", description));
		return new JSONObject().put(name, payload);
	}

	private static String need(JSONObject object, String key) {
		if (object.isNull(key)) {
			throw new Refusal(400, "Missing field " + key);
		}
		return String.valueOf(object.opt(key));
	}

	private static JSONObject needObject(JSONObject object, String key) {
		JSONObject value = object.optJSONObject(key);
		if (value == null) {
			throw new Refusal(400, "Missing object " + key);
		}
		return value;
	}

	private static JSONArray needArray(JSONObject object, String key) {
		JSONArray value = object.optJSONArray(key);
		if (value == null) {
			throw new Refusal(400, "Missing array " + key);
		}
		return value;
	}

	private static void needBle(JSONObject request) {
		if (!"ble".equals(need(request, "technologyName"))) {
			throw new Refusal(400, "Only technologyName ble is served");
		}
	}

	/** Base64 with or without line breaks (the SDK sends Base64.DEFAULT). */
	private static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	private byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
