// 替身：代替 App 的后台接口服务（那台服务器拿不到）。JDK 自带的 HttpServer，
// 每个接口 POST BaseUrl + 方法名，JSON 进 JSON 出；数据在内存里，启动时从类路径的 /seed.json 读入。
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	static final String OK = "00000000";
	static final String E_TOKEN = "10000001", E_LOGIN = "10000002", E_USER = "10000003", E_CODE = "10000004",
			E_PARAM = "20000001", E_NONE = "20000002", E_STATE = "20000003", E_KEY = "20000004", E_TWICE = "20000005";
	/** 同一手机号、同一类型最多发送的验证码条数 */
	static final int SMS_LIMIT = 5;

	private final HttpServer http;
	private final String base;
	private final JSONObject db;
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, JSONObject> sms = new HashMap<>();// 手机号#类型 -> {Code, Count}
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> called = new HashSet<>();
	private final Random random = new SecureRandom();
	private int smsSent, fileNo;

	/** 业务错误：ResultNo + ResultRemark */
	static class Fail extends RuntimeException {
		final String no;

		Fail(String no, String remark) {
			super(remark);
			this.no = no;
		}
	}

	interface View {
		JSONObject of(JSONObject o) throws JSONException;
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("BackendServer listening on " + server.base);
	}

	/** 启动一个新服务，状态从种子数据重新开始 */
	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	private BackendServer(int port) throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
			db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		files.put("app.apk", apk());
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** 测试用：某手机号某类型（3 注册，16 找回密码）最近发出的验证码，没有则 null */
	public synchronized String smsCode(String phone, int type) {
		JSONObject s = sms.get(phone + "#" + type);
		return s == null ? null : s.optString("Code", null);
	}

	/** 测试用：某账号用 UploadInstallationID 最近上传的推送安装信息，没有则 null */
	public synchronized String installation(String userName) {
		return stored(userName, "Installation");
	}

	/** 测试用：某账号用 UploadLocation 最近上传的位置（JSON 文本），没有则 null */
	public synchronized String location(String userName) {
		return stored(userName, "Location");
	}

	private String stored(String userName, String key) {
		try {
			JSONObject m = member(userName);
			return m == null || !m.has(key) ? null : m.getJSONObject(key).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 测试用：用给定的 JSON 数组替换一张表（如 "messages"、"entrusts"） */
	public synchronized void setTable(String name, String rows) throws JSONException {
		db.put(name, new JSONArray(rows));
	}

	/** 测试用：App 是否调用过某个接口 */
	public synchronized boolean called(String method) {
		return called.contains(method);
	}

	/** 测试用：设置服务器上最新版本的版本号 */
	public synchronized void setVersionCode(int versionCode) {
		try {
			db.getJSONObject("version").put("VersionCode", versionCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		int slash = path.indexOf('/');
		String method = slash < 0 ? path : path.substring(0, slash), arg = slash < 0 ? "" : path.substring(slash + 1);
		byte[] out = null;
		String type = "application/json;charset=utf-8";
		try {
			if (method.equals("files")) {
				out = files.get(arg);
				type = "application/octet-stream";
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				JSONObject result;
				synchronized (this) {
					called.add(method);
					result = call(method, arg, body.isEmpty() ? new JSONObject() : new JSONObject(body));
				}
				out = result == null ? null : result.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ("{\"ResultNo\":\"99999999\",\"ResultRemark\":\"服务器内部错误\"}").getBytes(StandardCharsets.UTF_8);
		}
		if (out == null) {
			ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private JSONObject call(String method, String arg, JSONObject p) throws Exception {
		try {
			return dispatch(method, arg, p);
		} catch (Fail f) {
			return new JSONObject().put("ResultNo", f.no).put("ResultRemark", f.getMessage())
					.put("Success", false).put("ErrorMessage", f.getMessage());
		}
	}

	private JSONObject dispatch(String method, String arg, JSONObject p) throws Exception {
		switch (method) {
		case "SMSPostCode": {
			String tel = p.optString("Tel");
			need(tel.matches("^1\\d{10}$"), E_PARAM, "请输入正确的手机号码");
			JSONObject s = sms.computeIfAbsent(tel + "#" + p.optInt("Type"), k -> new JSONObject());
			if (s.optInt("Count") >= SMS_LIMIT) {
				return ok().put("Id", "0");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			s.put("Code", code).put("Count", s.optInt("Count") + 1);
			System.out.println("SMS code for " + tel + " (type " + p.optInt("Type") + "): " + code);
			return ok().put("Id", String.valueOf(++smsSent));
		}
		case "Register_Member": {
			String tel = p.optString("UserName");
			need(member(tel) == null, E_USER, "该手机号已注册");
			need(!p.optString("Password").isEmpty(), E_PARAM, "密码不能为空");
			useCode(tel, 3, p.optString("Code"));
			JSONObject m = copy(db.getJSONObject("newMember"));
			m.put("MemberID", nextId(db.getJSONArray("members"), "MemberID")).put("UserName", tel)
					.put("Password", p.getString("Password"));
			m.getJSONObject("Profile").put("Tel", tel);
			db.getJSONArray("members").put(m);
			return ok();
		}
		case "Login_Member": {
			JSONObject m = member(p.optString("UserName"));
			need(m != null && m.getString("Password").equals(p.optString("Password")), E_LOGIN, "用户名或密码错误");
			String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			tokens.put(token, m.getInt("MemberID"));
			return ok().put("Token", token).put("UserName", m.getString("UserName"))
					.put("MemberID", String.valueOf(m.getInt("MemberID"))).put("UserType", m.getInt("UserType"));
		}
		case "ForgetPassword": {
			JSONObject m = member(p.optString("Tel"));
			need(m != null, E_USER, "该手机号还没有注册");
			need(!p.optString("NewPassword").isEmpty(), E_PARAM, "密码不能为空");
			useCode(p.optString("Tel"), 16, p.optString("Code"));
			m.put("Password", p.getString("NewPassword"));
			return ok();
		}
		case "GetAreaRegion": {
			int id = Integer.parseInt(arg);
			JSONArray list = new JSONArray();
			for (JSONObject r : rows(db.getJSONArray("regions"))) {
				if (r.getInt("ParentID") == id) {
					list.put(r);
				}
			}
			return ok().put("Success", true).put("ErrorMessage", "").put("JsonData", list.toString());
		}
		case "GetNewVersion": {
			JSONObject v = db.getJSONObject("version");
			return ok().put("VersionCode", v.getInt("VersionCode")).put("VersionName", v.getString("VersionName"))
					.put("Url", base + "files/app.apk").put("Remark", v.getString("Remark"));
		}
		}
		// 其余接口都要有效的 Token
		JSONObject m = me(p);
		JSONObject profile = m.getJSONObject("Profile");
		int mid = m.getInt("MemberID");
		switch (method) {
		case "logout":
			tokens.remove(p.getString("Token"));
			return ok();
		case "UploadInstallationID":
			m.put("Installation", pick(p, "Channels", "DeviceToken", "DeviceType"));
			return ok();
		case "UploadLocation":
			need(p.has("Longitude") && p.has("Latitude"), E_PARAM, "缺少位置信息");
			m.put("Location", pick(p, "Longitude", "Latitude"));
			return ok();
		case "GetEngineerInfo":
			return engineerInfo(m);
		case "Update_Member":
			need(p.optString("AreaPath").isEmpty() || find(db.getJSONArray("regions"), "Path", p.getString("AreaPath")) != null,
					E_PARAM, "服务地区有误");
			copyTo(p, profile, "FullName", "Sex", "QQ", "Tel", "CertificateName", "AreaPath", "EngineerPath", "EngineerType", "EmploymentYears");
			if (p.has("Birthday")) {
				profile.put("Birthday", iso(p.getString("Birthday"), "T00:00:00"));
			}
			m.put("UserType", p.optInt("UserType", m.getInt("UserType")));
			profile.put("EngineerAudit", 0);// 修改后重新审核
			return ok();
		case "Update_Avatar": {
			String url = saveFile(p);
			profile.put("Avatar", url);
			return ok().put("Result", url);
		}
		case "Update_images":
			return ok().put("Result", saveFile(p));
		case "UpdateCheckIdentity":
			need(!p.optString("TrueName").isEmpty() && !p.optString("PersonalID").isEmpty(), E_PARAM, "请填写姓名和身份证号");
			copyTo(p, profile, "TrueName", "PersonalID", "IDImage", "BackIDImage", "HandIdImage");
			profile.put("IdentityAudit", 0);// 待审核
			return ok();
		case "GetWSHCertificateList":
			return ok().put("wshCertificateList", m.getJSONArray("Certificates"));
		case "UpdateWSHCertificate": {
			JSONArray certs = m.getJSONArray("Certificates");
			JSONObject c;
			if (p.has("CertificateId")) {
				c = find(certs, "CertificateId", p.getInt("CertificateId"));
				need(c != null, E_NONE, "证书不存在");
			} else {
				c = new JSONObject().put("CertificateId", nextId(certs, "CertificateId"));
				certs.put(c);
			}
			copyTo(p, c, "CertificateName", "CertificateNo", "CertificateDepartment", "CertificateImage");
			boolean longTerm = p.optBoolean("IsExpiration");
			c.put("IsExpiration", longTerm).put("Audit", 0)
					.put("ExpirationDate", longTerm ? "9999-12-31T00:00:00" : iso(p.optString("ExpirationDate"), "T00:00:00"));
			return ok();
		}
		case "DeleteWSHCertificate": {
			JSONArray certs = m.getJSONArray("Certificates");
			JSONObject c = find(certs, "CertificateId", p.optInt("CertificateId"));
			need(c != null, E_NONE, "证书不存在");
			certs.remove(rows(certs).indexOf(c));
			return ok();
		}
		case "GetEngineerCategory": {
			JSONArray cats = db.getJSONArray("categories");
			return ok().put("Data", cats).put("Success", true).put("ErrorMessage", "").put("JsonData", cats.toString());
		}
		case "GetWSHEntrustList": {
			// 推送页按 AreaPath（地区路径前缀）查；首页的筛选：Type（0 固定价格，1 竞价）、ServiceArea（地区编号）、
			// ServiceType（行业分类编号，对应委托的 ServicePath）；不传或 -1 为不限
			String area = p.optString("AreaPath"), inArea = "," + p.optInt("ServiceArea", -1) + ",";
			int type = p.optInt("Type", -1), cat = p.optInt("ServiceType", -1);
			List<JSONObject> open = new ArrayList<>();
			for (JSONObject e : desc(db.getJSONArray("entrusts"))) {
				String path = e.getString("AreaPath");
				if (e.getInt("Audit") == 1 && e.getInt("Status") == 0 && (type < 0 || e.getInt("Type") == type)
						&& (cat < 0 || e.optInt("ServicePath") == cat) && (inArea.equals(",-1,") || ("," + path + ",").contains(inArea))
						&& (area.isEmpty() || path.equals(area) || path.startsWith(area + ","))) {
					open.add(e);
				}
			}
			return page(open, p, this::entrustView);
		}
		case "GetWSHEntrust": {
			JSONObject e = find(db.getJSONArray("entrusts"), "EntrustId", p.optLong("Id"));
			need(e != null, E_NONE, "委托不存在");
			return ok().put("entrustModel", entrustView(e));
		}
		case "EntrustApply": {
			JSONObject e = find(db.getJSONArray("entrusts"), "EntrustId", p.optLong("EntrustId"));
			need(e != null && e.getInt("Audit") == 1 && e.getInt("Status") == 0, E_NONE, "委托不存在或已结束");
			for (JSONObject a : mine("applies", mid)) {
				need(a.getLong("EntrustId") != e.getLong("EntrustId"), E_TWICE, "您已经申请过这个委托了");
			}
			double price = e.getDouble("Price");
			if (e.getInt("Type") == 1) {
				price = number(p.optString("BiddingPrice"));
				need(price > 0, E_PARAM, "请输入正确的报价");
			}
			JSONArray applies = db.getJSONArray("applies");
			applies.put(new JSONObject().put("ApplyId", nextId(applies, "ApplyId")).put("EntrustId", e.getLong("EntrustId"))
					.put("MemberId", mid).put("ApplyTime", now()).put("MyPrice", price).put("Status", 0));
			return ok();
		}
		case "GetWSHEntrustApplyList":
			return page(mine("applies", mid), p, this::applyView);
		case "GetWSHEntrustApply":
			return ok().put("entrustApplyModel", applyView(own("applies", "ApplyId", p.optLong("Id"), mid)));
		case "UpdateCheckEntrust": {
			need(!p.optString("Title").isEmpty() && find(db.getJSONArray("regions"), "Path", p.optString("AreaPath")) != null,
					E_PARAM, "委托标题或工作地点有误");
			int type = p.optInt("Type");
			double price = type == 0 ? number(p.optString("Price")) : 0;
			need(type == 1 || price > 0, E_PARAM, "请输入正确的价格");
			JSONArray entrusts = db.getJSONArray("entrusts");
			JSONObject e = pick(p, "Title", "Content", "AreaPath", "Address", "ContectName", "ContectTel", "ServiceType",
					"ServicePath", "StartTime", "EndTime", "Requirement", "Remark", "IsCertificate");
			e.put("EntrustId", nextId(entrusts, "EntrustId")).put("MemberId", mid).put("Type", type).put("Price", price)
					.put("ExpirationTime", iso(p.optString("EndTime"), "T23:59:59")).put("Audit", 0).put("Status", 0);
			entrusts.put(e);
			return ok();
		}
		case "GetCheckEntrustList":
			return page(mine("entrusts", mid), p, this::entrustView);
		case "GetWSHSerOrderList":
			return page(mine("orders", mid), p, this::orderView);
		case "GetWSHSerOrderDetail":
			return ok().put("SerOrder", orderView(own("orders", "SerOrderID", p.optLong("Id"), mid)));
		case "BuyerRemind":// 提醒雇主托管赏金
			move(own("orders", "SerOrderID", p.optLong("Id"), mid), 2, 2);
			return ok();
		case "WorkingRemind":// 开始工作
			move(own("orders", "SerOrderID", p.optLong("Id"), mid), 4, 3);
			return ok();
		case "ConfirmBySecretKey": {
			JSONObject o = own("orders", "SerOrderID", p.optLong("Id"), mid);
			need(!o.getString("SecretKey").isEmpty(), E_STATE, "该订单没有秘钥");
			need(o.getString("SecretKey").equals(p.optString("SecretKey").trim()), E_KEY, "秘钥错误");
			move(o, 6, 4, 8);
			return ok();
		}
		case "UploadConfirmFiles": {
			JSONObject o = own("orders", "SerOrderID", p.optLong("Id"), mid);
			need(o.getString("SecretKey").isEmpty(), E_STATE, "该订单需凭秘钥确认");
			need(!p.optString("Paths").isEmpty(), E_PARAM, "请先上传报告单");
			move(o, o.getInt("Status"), 4, 8).put("PathList", new JSONArray(p.getString("Paths").split(",")).toString());
			return ok();
		}
		case "ApplyCheck": {// 申请验收
			JSONObject o = own("orders", "SerOrderID", p.optLong("Id"), mid);
			need(o.getString("SecretKey").isEmpty(), E_STATE, "该订单需凭秘钥确认");
			need(new JSONArray(o.getString("PathList")).length() > 0, E_STATE, "请先上传报告单");
			move(o, 5, 4, 8);
			return ok();
		}
		case "Cancel": {
			JSONObject o = own("orders", "SerOrderID", p.optLong("SerOrderId"), mid);
			int s = o.getInt("Status");
			boolean key = !o.getString("SecretKey").isEmpty();
			need(s >= 1 && (s <= 3 || key && (s == 4 || s == 8)), E_STATE, "订单当前状态不能取消");
			o.put("Status", -1).put("CancelReason", p.optString("Content"));
			return ok();
		}
		case "GetAppsysmessagesList":
			return page(mine("messages", mid), p, this::copy);
		case "GetAppsysmessages": {
			JSONObject msg = own("messages", "ID", p.optLong("Id"), mid);
			msg.put("IsRead", true);
			return ok().put("AppsysmessagesModel", copy(msg));
		}
		case "GetMywallet": {
			JSONObject records = page(mine("walletRecords", mid), p, this::copy);
			return ok().put("Result", copy(m.getJSONObject("Wallet")).put("Total", records.get("Total"))
					.put("Data", records.get("Data")));
		}
		case "AddWSHLeaveMessage":
			need(!p.optString("Message").isEmpty(), E_PARAM, "留言内容不能为空");
			db.getJSONArray("leaveMessages").put(pick(p, "Title", "Name", "Tel", "QQ", "Email", "TypeID", "Message", "IP")
					.put("MemberId", mid).put("AddTime", now()));
			return ok();
		}
		return null;
	}

	// ============ 视图：存储的记录 + 推导出的字段 ============

	private JSONObject engineerInfo(JSONObject m) throws JSONException {
		JSONObject info = copy(m.getJSONObject("Profile"));
		StringBuilder types = new StringBuilder(), paths = new StringBuilder();
		for (String code : info.getString("EngineerType").split(",")) {
			if (!code.isEmpty()) {
				types.append(types.length() > 0 ? "," : "").append(workItem(code));
			}
		}
		for (String path : info.getString("EngineerPath").split(",")) {// 大类-分类
			if (path.contains("-")) {
				String[] ids = path.split("-");
				JSONObject cat = find(db.getJSONArray("categories"), "EngineerCategoryID", Integer.parseInt(ids[1]));
				paths.append(paths.length() > 0 ? "," : "").append(cat == null ? ids[1] : cat.getString("EngineerCategoryName"))
						.append("(").append(workItem(ids[0])).append(")");
			}
		}
		return info.put("ResultNo", OK).put("ResultRemark", "操作成功").put("MemberID", String.valueOf(m.getInt("MemberID")))
				.put("UserName", m.getString("UserName")).put("UserType", m.getInt("UserType"))
				.put("AreaText", areaText(info.getString("AreaPath"))).put("EngineerTypeName", types.toString())
				.put("EngineerPathName", paths.toString()).put("RealNameAuthentication", info.getInt("IdentityAudit") == 1 ? 1 : 0);
	}

	private String workItem(String code) throws JSONException {
		JSONObject item = find(db.getJSONArray("workItems"), "Code", Integer.parseInt(code.trim()));
		return item == null ? code : item.getString("Name");
	}

	/** 地区路径（如 "44,4401"）转成名称（"广东省 广州市"） */
	private String areaText(String path) throws JSONException {
		StringBuilder text = new StringBuilder();
		for (String id : path.split(",")) {
			JSONObject r = find(db.getJSONArray("regions"), "AreaID", id);
			if (r != null) {
				text.append(text.length() > 0 ? " " : "").append(r.getString("AreaName"));
			}
		}
		return text.toString();
	}

	private JSONObject entrustView(JSONObject e) throws JSONException {
		int applies = 0;
		for (JSONObject a : rows(db.getJSONArray("applies"))) {
			applies += a.getLong("EntrustId") == e.getLong("EntrustId") ? 1 : 0;
		}
		return copy(e).put("Apply", applies).put("AreaText", areaText(e.getString("AreaPath")));
	}

	private JSONObject applyView(JSONObject a) throws JSONException {
		JSONObject e = find(db.getJSONArray("entrusts"), "EntrustId", a.getLong("EntrustId"));
		return copy(a).put("Title", e.getString("Title")).put("Content", e.getString("Content")).put("Type", e.getInt("Type"));
	}

	private JSONObject orderView(JSONObject o) throws JSONException {
		JSONObject v = copy(o);
		v.remove("SecretKey");
		return v.put("HaveSecretkey", !o.getString("SecretKey").isEmpty())
				.put("StatusToString", db.getJSONObject("orderStatusText").getString(String.valueOf(o.getInt("Status"))));
	}

	// ============ 工具 ============

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("ResultNo", OK).put("ResultRemark", "操作成功");
	}

	private static void need(boolean condition, String resultNo, String remark) {
		if (!condition) {
			throw new Fail(resultNo, remark);
		}
	}

	private JSONObject me(JSONObject p) throws JSONException {
		Integer id = tokens.get(p.optString("Token"));
		need(id != null, E_TOKEN, "登录已失效，请重新登录");
		return find(db.getJSONArray("members"), "MemberID", id);
	}

	private JSONObject member(String userName) throws JSONException {
		return find(db.getJSONArray("members"), "UserName", userName);
	}

	private void useCode(String tel, int type, String code) {
		JSONObject s = sms.get(tel + "#" + type);
		need(s != null && !code.isEmpty() && code.equals(s.optString("Code")), E_CODE, "验证码错误");
		s.remove("Code");// 用过即作废
	}

	/** 改订单状态：当前状态须在 from 之中 */
	private static JSONObject move(JSONObject order, int to, int... from) throws JSONException {
		for (int s : from) {
			if (order.getInt("Status") == s) {
				return order.put("Status", to);
			}
		}
		throw new Fail(E_STATE, "订单当前状态不能进行此操作");
	}

	private JSONObject own(String table, String key, long id, int memberId) throws JSONException {
		JSONObject o = find(db.getJSONArray(table), key, id);
		need(o != null && o.getInt("MemberId") == memberId, E_NONE, "记录不存在");
		return o;
	}

	/** 某会员的记录，新的在前 */
	private List<JSONObject> mine(String table, int memberId) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : desc(db.getJSONArray(table))) {
			if (o.getInt("MemberId") == memberId) {
				list.add(o);
			}
		}
		return list;
	}

	private JSONObject page(List<JSONObject> list, JSONObject p, View view) throws JSONException {
		int index = Math.max(1, p.optInt("PageIndex", 1)), size = Math.max(1, p.optInt("PageSize", 20));
		JSONArray data = new JSONArray();
		for (int i = (index - 1) * size; i < Math.min(list.size(), index * size); i++) {
			data.put(view.of(list.get(i)));
		}
		return ok().put("Total", list.size()).put("Data", data);
	}

	private static List<JSONObject> rows(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static List<JSONObject> desc(JSONArray array) throws JSONException {
		List<JSONObject> list = rows(array);
		Collections.reverse(list);
		return list;
	}

	private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
		for (JSONObject o : rows(array)) {
			if (String.valueOf(value).equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	private static long nextId(JSONArray array, String key) throws JSONException {
		long max = 0;
		for (JSONObject o : rows(array)) {
			max = Math.max(max, o.getLong(key));
		}
		return max + 1;
	}

	private JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		return copyTo(from, new JSONObject(), keys);
	}

	private static JSONObject copyTo(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String k : keys) {
			if (from.has(k)) {
				to.put(k, from.get(k));
			}
		}
		return to;
	}

	private static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** "yyyy-MM-dd" 转成接口用的 ISO 时间 */
	private static String iso(String date, String time) {
		need(date.matches("\\d{4}-\\d{2}-\\d{2}"), E_PARAM, "日期格式有误");
		return date + time;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private String saveFile(JSONObject p) {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(p.optString("binaryData"));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		need(data.length > 0, E_PARAM, "文件内容为空");
		String ext = p.optString("extName").replaceAll("[^A-Za-z0-9]", "");
		String name = "f" + (++fileNo) + "." + (ext.isEmpty() ? "jpg" : ext);
		files.put(name, data);
		return base + "files/" + name;
	}

	/** 供下载的安装包：一个小的 zip（apk 即 zip） */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\r\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
