// Stand-in for the app's HTTP lock backend (Constants.apipath, MType requests): a small working
// replacement on 127.0.0.1 (any free port). It checks each request's sign (MD5 of the parameter
// string), keeps locks, lock users and grants in memory, seeded from backend-seed.json beside this
// file, records the SMS sent per phone and serves the APK file that GetAppVersion names (the file
// the seed's "apk" names: target/resources.ap_, the app's package as aapt builds it, not signed).
// Answers are {"Success": bool, "Result": <JSON text>} as the app parses them.
package com.taltetro.xzhouse.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockBackend
{
	public static final String SEED = "stubs/java/com/taltetro/xzhouse/backend/backend-seed.json";
	public static final String API = "/_IntenFace1/Lock_API2.aspx";

	private final HttpServer server;
	private final JSONObject app;
	private final List<JSONObject> users = new ArrayList<>();
	private final List<JSONObject> locks = new ArrayList<>();
	private final List<JSONObject> lockUsers = new ArrayList<>();
	private final Map<String, JSONObject> empowers = new HashMap<>(); // by IntelligentLockId
	private final Map<String, List<String>> sms = new HashMap<>();
	private int nextId = 1000;

	/** Starts on a free port with the seed file and points the app's Constants at it. */
	public static LockBackend startForApp()
	{
		LockBackend backend = new LockBackend(new File(SEED));
		Constants.basepath = backend.base();
		Constants.apipath = backend.base() + API;
		return backend;
	}

	public LockBackend(File seed)
	{
		try
		{
			JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
			app = json.getJSONObject("app");
			addAll(users, json.getJSONArray("users"));
			addAll(locks, json.getJSONArray("locks"));
			addAll(lockUsers, json.getJSONArray("lockUsers"));
			JSONArray arr = json.getJSONArray("empowers");
			for (int i = 0; i < arr.length(); i++)
			{
				empowers.put(arr.getJSONObject(i).getString("IntelligentLockId"), arr.getJSONObject(i));
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException(e);
		}
		server.createContext(API, this::api);
		server.createContext("/download/", this::download);
		server.start();
	}

	public String base()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The texts sent by SMS to this phone, oldest first. */
	public synchronized List<String> sms(String phone)
	{
		return sms.getOrDefault(phone, new ArrayList<>());
	}

	/** The grant stored for this lock, or null. */
	public synchronized JSONObject empower(String lockNo)
	{
		return empowers.get(lockNo);
	}

	private void api(HttpExchange ex) throws IOException
	{
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			q.put(eq < 0 ? pair : pair.substring(0, eq), URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
		}
		StringBuilder p = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet())
		{
			if (!e.getKey().equals("MType") && !e.getKey().equals("sign"))
			{
				p.append(p.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		Object result;
		boolean success;
		synchronized (this)
		{
			try
			{
				if (!MD5Util.getMD5(p.toString()).equals(q.get("sign")))
				{
					throw new IllegalArgumentException("sign error");
				}
				result = answer(String.valueOf(q.get("MType")), q);
				success = true;
			}
			catch (IllegalArgumentException | JSONException e)
			{
				result = e.getMessage();
				success = false;
			}
		}
		JSONObject out = new JSONObject();
		put(out, "Success", success);
		put(out, "Result", String.valueOf(result));
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object answer(String type, Map<String, String> q) throws JSONException
	{
		switch (type)
		{
			case "GetAppVersion":
				return new JSONObject().put("version_code", app.getString("version_code"))
						.put("path", base() + "/download/xzhouse-" + app.getString("version_code") + ".apk");
			case "GetLockListByPage":
				int pc = Integer.parseInt(need(q, "PC"));
				int pi = Integer.parseInt(need(q, "PI"));
				String userId = need(q, "UserId");
				if (find(users, "UserId", userId) == null
						|| !need(q, "UserName").equals(find(users, "UserId", userId).getString("UserName")))
				{
					throw new IllegalArgumentException("no such user");
				}
				JSONArray list = new JSONArray();
				int n = 0;
				for (JSONObject lock : locks)
				{
					if (userId.equals(lock.getString("OwnerUserId")) && n++ >= (pi - 1) * pc && list.length() < pc)
					{
						list.put(lock);
					}
				}
				return list;
			case "GetEmpowerInfo":
				JSONObject empower = empowers.get(lock(q, "IntelligentLockId"));
				return empower == null ? new JSONObject() : empower;
			case "SetEmpowerInfo":
				String lockNo = lock(q, "IntelligentLockId");
				String phone = need(q, "EmpowerFangPhone");
				JSONObject user = find(users, "UserName", phone);
				JSONObject grant = new JSONObject().put("Id", String.valueOf(nextId++)).put("IntelligentLockId", lockNo)
						.put("EmpowerFangPhone", phone).put("EmpowerUeseId", user == null ? "" : user.getString("UserId"))
						.put("EmpowerStartDate", date(need(q, "EmpowerStartDate")))
						.put("EmpowerEndDate", date(need(q, "EmpowerEndDate")));
				empowers.put(lockNo, grant);
				return "";
			case "SendSms":
				sms.computeIfAbsent(need(q, "phone"), k -> new ArrayList<>()).add(need(q, "content"));
				return "";
			case "GetLockUser":
				String id = lock(q, "IntelligentLockId");
				JSONArray lus = new JSONArray();
				for (JSONObject lu : lockUsers)
				{
					if (id.equals(lu.getString("LockId")))
					{
						lus.put(lu);
					}
				}
				return lus;
			case "AddLockUseer":
				String lockId = lock(q, "LockId");
				for (JSONObject lu : lockUsers)
				{
					if (lockId.equals(lu.getString("LockId")) && need(q, "LockUserNo").equals(lu.getString("UserNo")))
					{
						throw new IllegalArgumentException("user number exists");
					}
				}
				lockUsers.add(new JSONObject().put("Id", String.valueOf(nextId++)).put("LockId", lockId)
						.put("LockKeyCount", "0").put("PwdCount", "0")
						.put("UserDesc", need(q, "UserDesc")).put("UserNo", need(q, "LockUserNo")));
				return "";
			case "ModLockUseer":
				JSONObject mod = lockUser(q);
				mod.put("LockKeyCount", need(q, "LockKeyCount")).put("PwdCount", need(q, "PwdCount"))
						.put("UserDesc", need(q, "UserDesc"));
				return "";
			case "DelLockUser":
				lockUsers.remove(lockUser(q));
				return "";
			default:
				throw new IllegalArgumentException("unknown MType " + type);
		}
	}

	private void download(HttpExchange ex) throws IOException
	{
		File apk = new File(app.optString("apk"));
		if (!ex.getRequestURI().getPath().equals("/download/xzhouse-" + app.optString("version_code") + ".apk") || !apk.isFile())
		{
			send(ex, 404, new byte[0]);
			return;
		}
		byte[] body = Files.readAllBytes(apk.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
		{
			String[] se = range.substring(6).split("-");
			int start = Integer.parseInt(se[0]);
			int end = se.length > 1 ? Math.min(Integer.parseInt(se[1]), body.length - 1) : body.length - 1;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
			byte[] part = new byte[Math.max(0, end - start + 1)];
			System.arraycopy(body, start, part, 0, part.length);
			send(ex, 206, part);
			return;
		}
		send(ex, 200, body);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	private static String need(Map<String, String> q, String name)
	{
		String value = q.get(name);
		if (value == null || value.isEmpty())
		{
			throw new IllegalArgumentException("missing " + name);
		}
		return value;
	}

	/** The lock number a parameter names; it must be a known lock. */
	private String lock(Map<String, String> q, String name) throws JSONException
	{
		String lockNo = need(q, name);
		if (find(locks, "IntelligentLockNo", lockNo) == null)
		{
			throw new IllegalArgumentException("no such lock " + lockNo);
		}
		return lockNo;
	}

	private JSONObject lockUser(Map<String, String> q) throws JSONException
	{
		JSONObject lu = find(lockUsers, "Id", need(q, "LockUserId"));
		if (lu == null)
		{
			throw new IllegalArgumentException("no such lock user");
		}
		return lu;
	}

	/** A y-M-d date as the backend stores it, "yyyy-MM-dd HH:mm:ss". */
	private static String date(String text)
	{
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
		in.setLenient(false);
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in.parse(text));
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("bad date " + text);
		}
	}

	private static JSONObject find(List<JSONObject> rows, String key, String value) throws JSONException
	{
		for (JSONObject row : rows)
		{
			if (value.equals(row.getString(key)))
			{
				return row;
			}
		}
		return null;
	}

	private static void addAll(List<JSONObject> rows, JSONArray arr) throws JSONException
	{
		for (int i = 0; i < arr.length(); i++)
		{
			rows.add(arr.getJSONObject(i));
		}
	}

	private static void put(JSONObject obj, String key, Object value)
	{
		try
		{
			obj.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
