/*
 * Part of the backend stand-in (see StubServer): the witness's calls. Supervise codes are checked
 * and bound to a sample (state 1 → 2), the sample's audit status is updated once its photos were
 * received (state 3, photos wanted, → 2) and samples are witnessed in a batch (state 2/3 → 4).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

public class Witness {
	public static final String[] STATUS = { "监管码有效", "监管码已被使用", "监管码不存在", "监管码不属于该工程", "监管码已过期" };

	public static void register(StubServer s) throws Exception {
		Store st = s.store;
		s.method("ValidSuperviseCode", r -> {
			if (st.user(r) == null) {
				return Samples.refuse("登录已失效，请重新登录");
			}
			int status = status(st, r.param("FringeCode"), r.param("ProjectGuid"));
			return Reply.message(true, status, STATUS[status], "");
		});
		s.method("BindSuperviseCode", r -> {
			Store.User u = st.user(r);
			Store.Sample sample = st.samples.get(r.param("sampleGuid"));
			// FringeCode and data come GB2312-escaped inside the form's own escaping
			List<String> codes = Arrays.asList(Request.decode(r.param("FringeCode"), "GB2312").split("\\|"));
			String data = Request.decode(r.param("data"), "GB2312");
			String error = u == null ? "登录已失效，请重新登录"
					: sample == null ? "样品不存在"
					: !Samples.role(st.projects.get(sample.projectId), u, "见证员") ? "您不是此工程的见证员"
					: !"1".equals(sample.state) ? "样品当前状态不能绑定监管码！"
					: new HashSet<String>(codes).size() != codes.size() ? "监管码重复！" : null;
			if (error == null) {
				List<Element> count = Store.elements(Samples.data(data), "数量");
				if (!count.isEmpty() && Integer.parseInt(count.get(0).getTextContent().trim()) != codes.size()) {
					error = "监管码数量与样品的监管码数量不符！";
				}
				for (int i = 0; error == null && i < codes.size(); i++) {
					int status = status(st, codes.get(i), sample.projectId);
					if (status != 0) {
						error = codes.get(i) + STATUS[status] + "！";
					}
				}
			}
			if (error != null) {
				return Reply.xml("<Error_Result><Msg>" + error + "</Msg></Error_Result>");
			}
			for (String c : codes) {
				st.codes.get(c).sampleGuid = sample.guid;
				sample.codes.add(c);
			}
			sample.data = data;
			sample.state = "2";
			return Reply.message(true, 0, "监管码绑定成功", "");
		});
		s.method("UpdateSampleAuditStatus", r -> {
			Store.User u = st.user(r);
			Store.Sample sample = st.samples.get(r.param("sampleGuid"));
			if (u == null) {
				return Accounts.result(false, "", "登录已失效，请重新登录");
			}
			if (sample == null || !Samples.role(st.projects.get(sample.projectId), u, "见证员")) {
				return Accounts.result(false, "", "样品不存在或您不是此工程的见证员");
			}
			if (!"2".equals(sample.state) && !"3".equals(sample.state)) {
				return Accounts.result(false, "", "样品当前状态不能修改审核状态！");
			}
			if (Tasks.uploads(s, sample.guid) == 0) {
				return Accounts.result(false, "", "没有收到该样品的照片！");
			}
			sample.state = "2";
			return Accounts.result(true, sample.state, "");
		});
		s.method("BatchWitness", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return Samples.refuse("登录已失效，请重新登录");
			}
			String[] guids = r.param("sampleGuids").split("\\|");
			for (String g : guids) {
				Store.Sample sample = st.samples.get(g);
				// as SaveSampleInfo witnesses: codes bound (state 2 or 3), not yet witnessed
				if (sample == null || !Samples.role(st.projects.get(sample.projectId), u, "见证员")
						|| !"2".equals(sample.state) && !"3".equals(sample.state)) {
					return Samples.refuse("样品" + g + "不存在或当前不能见证");
				}
			}
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			for (String g : guids) {
				Store.Sample sample = st.samples.get(g);
				sample.state = "4";
				sample.witness = u.userName;
				sample.witnessTime = now;
			}
			return Reply.message(true, 0, "见证成功", "");
		});
	}

	/** 0 valid, 1 used, 2 unknown, 3 another project's, 4 expired. */
	static int status(Store st, String code, String projectId) {
		Store.Code c = st.codes.get(code);
		if (c == null) {
			return 2;
		}
		if (!c.sampleGuid.isEmpty()) {
			return 1;
		}
		if (!c.projectId.equals(projectId)) {
			return 3;
		}
		return !c.expires.isEmpty() && LocalDate.parse(c.expires).isBefore(LocalDate.now()) ? 4 : 0;
	}
}
