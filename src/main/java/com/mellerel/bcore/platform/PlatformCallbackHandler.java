/*
 * Turns results reported by the channel SDK into JSON callbacks for the module listener. Each
 * public call* method logs the raw values and may report a stats event through setStatsParams. It
 * may also change shared login state in PlatformData or the float window, then builds a JSON
 * string with "code", "msg" and sometimes "data" and passes it to PlatformModule.moduleCallback
 * under a function name such as "login" or "pay". Every public method returns true whatever the
 * outcome, so the return value carries no result.
 */
package com.mellerel.bcore.platform;

import android.text.TextUtils;

import com.mellerel.bcore.platform.internal.PlatformData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreUrls;
import com.elvano.bcore.module.stat.StatsInternal;
import com.elvano.bcore.view.ButtonDialog;

import java.util.Map;

import org.json.JSONException;

/**
 * 渠道回调
 * 
 */
public class PlatformCallbackHandler {

	/**
	 * The private constructor means the only instance is the one held by InstanceImpl.
	 */
	private PlatformCallbackHandler() {
	}

	public static final PlatformCallbackHandler getInstance() {
		return InstanceImpl.mInstance;
	}

	/**
	 * Holder class: the instance is created when getInstance first touches InstanceImpl, and JVM
	 * class initialisation guarantees it is created once.
	 */
	private static class InstanceImpl {
		private static final PlatformCallbackHandler mInstance = new PlatformCallbackHandler();
	}

	/**
	 * 接口initCallBack回调,如果初始化错误，调用本函数可以直接回调模块接口initCallBack
	 * 
	 * @param msg
	 *            返回信息
	 * @param code
	 *            1：初始化成功；其他：初始化失败
	 */
	public boolean callPlatformInitResult(String msg, int code) {
		BCoreLog.d("callPlatformInitResult");
		BCoreLog.v("ret=" + code + ", result=" + msg);
		// On success this method only reports stats and sends nothing to the module. Only a
		// failure is forwarded as an "init" callback. In this class, the other sender of "init" is
		// callCheckVersionResult.
		if (code == 1) {
			BCoreLog.d("init success");
			setStatsParams("InitCallBack", "初始化回调成功", code, msg);
		} else {
			BCoreLog.d("init failed");
			setStatsParams("Error:InitCallBack", "初始化回调失败", code, msg);
			moduleCallback("init", code, msg);
		}
		return true;
	}

	/**
	 * 接口initCallBack回调
	 * 
	 * @param result
	 *            错误信息：渠道失败返回的信息
	 * @param code
	 *            返回码
	 * @param type
	 *            类型：100为新版本，不回调
	 */
	public boolean callCheckVersionResult(String result, int code, int type) {
		BCoreLog.d("callCheckVersionResult");
		BCoreLog.v("ret=" + code + ", type=" + type + ", result=" + result);
		// Type 100 suppresses the callback. Any other type forwards code and result unchanged,
		// e.g. type 101, code 1 gives {"code":1,"msg":result} under "init".
		if (100 != type) {
			BCoreLog.d("checkVersion callback");
			moduleCallback("init", code, result);
		} else {
			BCoreLog.d("checkVersion is new version, can not callback!");
		}

		return true;
	}

	/**
	 * 接口logoutCallBack不带type回调
	 * 
	 * @param result
	 *            错误信息：渠道失败返回的信息
	 * @param code
	 *            1：成功；其他：失败
	 */
	public boolean callLogoutResult(String result, int code) {
		BCoreLog.d("callLogoutResult");
		BCoreLog.v("ret=" + code + ", result=" + result);
		// Passes type 110, which is not 109, so this overload never triggers the re-login branch.
		return callLogoutResult(result, code, 110);
	}

	/**
	 * 接口logoutCallBack带type回调
	 * 
	 * @param result
	 *            错误信息：渠道失败返回的信息
	 * @param code
	 *            1：成功；其他：失败
	 * @param type
	 *            类型：109时国内渠道登出成功后重新登录
	 */
	public boolean callLogoutResult(String result, int code, int type) {
		BCoreLog.d("callLogoutResult");
		BCoreLog.v("ret=" + code + ", type" + type + ", result=" + result);
		// Only on success are the stored platform data cleared and the float window closed, before
		// the module is notified. A failed logout leaves this state untouched.
		if (1 == code) {
			PlatformData.getInstance().clear();

			if (PlatformHandler.getInstance().hasFloatWindow(null)) {
				PlatformHandler.getInstance().closeFloatWindow(null);
			}
		}

		moduleCallback("logout", code, result);

		// Re-login needs all three conditions: not foreign, type 109 and code 1. The logout
		// callback is only queued, with a delay, by moduleCallback, so login is started before the
		// listener sees the logout.
		if (!BCoreUrls.getInstance().isForeign()) {

			if (type == 109) {
				if (1 == code) {
					PlatformHandler.getInstance().login(null);
				}
			}
		}

		return true;
	}

	/**
	 * 接口loginCallBack回调
	 * 
	 * @param result
	 *            成功时为登录数据，否则为渠道失败返回的信息
	 * @param code
	 *            1：成功；其他：失败
	 */
	public boolean callLoginResult(String result, int code) {
		BCoreLog.d("callLoginResult");
		BCoreLog.v("ret=" + code + ", result=" + result);
		JSONObject params;
		if (1 == code) {
			// Stored login data is updated before the callback is queued, so a listener reading
			// PlatformData sees the new login.
			PlatformData.getInstance().updateLoginData(result);
			setStatsParams("LoginCallBack", "登录回调成功", code, result);
			if (PlatformHandler.getInstance().hasFloatWindow(null)) {
				PlatformHandler.getInstance().openFloatWindow(null);
			}
		} else {
			setStatsParams("Error:LoginCallBack", "登录回调失败", code, result);
		}

		params = new JSONObject();

		params.put("code", code);
		if (1 == code) {
			// On success result must be JSON object text. It is nested as an object under "data",
			// not embedded as a string.
			params.put("data", JSON.parseObject(result));
			params.put("msg", "login success");
		} else {
			params.put("msg", result);
		}

		PlatformModule.getInstance().moduleCallback("login",
				params.toJSONString());

		return true;
	}

	/**
	 * 接口getOrderIdCallBack回调
	 * 
	 * @param result
	 *            错误信息：渠道失败返回的信息
	 * @param code
	 *            1：成功；其他：失败
	 * @param orderId
	 *            成功时的订单号
	 */
	public boolean callGetOrderIdSuccessResult(String result, int code,
			String orderId) {
		BCoreLog.d("callGetOrderIdSuccessResult");
		BCoreLog.v("ret=" + code + ", orderId=" + orderId + ", result="
				+ result);
		// "data" holds the order id only on success. On failure the channel's message goes into
		// "msg".
		JSONObject params = new JSONObject();
		params.put("code", code);
		if (1 == code) {
			params.put("data", orderId);
			params.put("msg", "get orderId success");
		} else {
			params.put("msg", result);
		}

		PlatformModule.getInstance().moduleCallback("payOrderId",
				params.toJSONString());
		return true;
	}

	/**
	 * 接口payCallBack回调
	 * 
	 * @param result
	 *            返回信息
	 * @param code
	 *            1：成功；其他：失败
	 */
	public boolean callPayResult(String result, int code) {
		BCoreLog.d("callPayResult");
		BCoreLog.v("ret=" + code + ", result=" + result);
		if (1 == code) {
			setStatsParams("PayCallBack", "支付回调成功", code, result);
		} else {
			setStatsParams("Error:PayCallBack", "支付回调失败", code, result);
		}

		// Stats are recorded first, then "pay" is forwarded for both outcomes with the raw code.
		moduleCallback("pay", code, result);

		return true;
	}

	/**
	 * 接口exitGameCallBack回调
	 * 
	 * @param result
	 *            错误信息：渠道失败返回的信息
	 * @param type
	 *            类型：103退出游戏；104继续游戏；105弹出退出提示框
	 */
	public boolean callExitGameResult(String result, int type) {
		BCoreLog.d("callExitGameResult");
		BCoreLog.v("ret=" + type + ", result=" + result);
		// Foreign channels map type to code: 103 becomes 1 and 104 becomes -141, and any other
		// type is passed through as the code. Domestic channels: 105 shows a confirm dialog, 103
		// exits and reports 1, and any other type reports -141 with msg "<type>, <result>".
		if (BCoreUrls.getInstance().isForeign()) {
			if (103 == type) {
				moduleCallback("exit", 1, result);
			} else if (104 == type) {
				moduleCallback("exit", -141, result);
			} else {
				moduleCallback("exit", type, result);
			}
		} else {
			if (105 == type) {
				// No callback is sent until the user chooses. Confirm exits the game and reports 1
				// "exit success"; cancel reports -142 "exit cancel".
				ButtonDialog.show(PlatformModule.getInstance().getActivity(),
						"退出", "确定要退出游戏吗？",
						new ButtonDialog.onDefineListener() {

							@Override
							public void onClick() {
								PlatformHandler.getInstance().exitGame();

								moduleCallback("exit", 1, "exit success");
							}
						}, new ButtonDialog.onCancelListener() {

							@Override
							public void onClick() {
								moduleCallback("exit", -142,
										"exit cancel");
							}
						});
			} else if (103 == type) {
				PlatformHandler.getInstance().exitGame();
				moduleCallback("exit", 1, result);
			} else {
				moduleCallback("exit", -141, type + ", "
						+ result);
			}
		}

		return true;
	}

	/**
	 * 游客升级回调
	 * 
	 * @param result
	 *            返回信息
	 * @param code
	 *            返回码
	 */
	public boolean callUpGradeGuestResult(String result, int code) {
		BCoreLog.d("callUpGradeGuestResult");
		BCoreLog.v("ret=" + code + ", result=" + result);
		moduleCallback("guestUpgrade", code, result);
		return true;
	}

	/**
	 * 调用其它扩展功能回调 funcName = otherFunction
	 * 
	 * @param funcName
	 *            功能名：functionName
	 * @param parameters
	 *            参数:parameters
	 * @param result
	 *            1：成功；其他：失败
	 */
	public boolean callOtherFunctionResult(String funcName, String parameters,
			int result) {
		BCoreLog.d("callOtherFunctionResult");
		BCoreLog.v("ret=" + result + ", funcName=" + funcName + ", result="
				+ parameters);
		// Both the function name and the parameters go under "data" whatever the result. On
		// failure the parameters are also reused as "msg".
		JSONObject data = new JSONObject();
		data.put("otherFuncName", funcName);
		data.put("parameters", parameters);

		JSONObject params = new JSONObject();
		params.put("code", result);
		params.put("data", data);

		if (1 == result) {
			params.put("msg", "other function success");
		} else {
			params.put("msg", parameters);
		}

		PlatformModule.getInstance().moduleCallback("otherFunction",
				params.toJSONString());

		return true;
	}

	/**
	 * The caller's function name is used directly as the callback name, and the payload has only
	 * "code" and "msg".
	 */
	public boolean callExtraResult(String function, int code, String result) {
		BCoreLog.d("callExtraResult");
		BCoreLog.v("ret=" + code + ", funcName=" + function + ", msg="
				+ result);
		JSONObject params = new JSONObject();
		params.put("code", code);
		params.put("msg", result);

		PlatformModule.getInstance().moduleCallback(function,
				params.toJSONString());
		return true;
	}

	public boolean callExtraResult(String function, int code, String result,
			Object data) {
		BCoreLog.d("callExtraResult");
		BCoreLog.v("ret=" + code + ", funcName=" + function + ", msg="
				+ result + ", data=" + data);

		// With no data this falls back to the two-field payload.
		if (null == data) {
			return callExtraResult(function, code, result);
		}

		String params = convert(code, result, data);
		// convert returns null if org.json rejected a value. In that case the two-field payload is
		// sent instead of dropping the callback.
		if (TextUtils.isEmpty(params)) {
			callExtraResult(function, code, result);
		} else {
			PlatformModule.getInstance().moduleCallback(function, params);
		}
		return true;
	}

	/**
	 * fastjson JSONObject and JSONArray values are wrapped with fastjson so they serialise as
	 * nested JSON. Any other type goes through org.json. There a JSONException (thrown e.g. for
	 * non-finite doubles) leaves params null.
	 */
	private String convert(int code, String result, Object data) {
		String params = null;
		if (data instanceof JSONObject || data instanceof JSONArray) {
			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("msg", result);
			if (null != data) {
				json.put("data", data);
			}

			params = json.toJSONString();
		} else {
			org.json.JSONObject json = new org.json.JSONObject();
			try {
				json.put("code", code);
				json.put("msg", result);
				if (null != data) {
					json.put("data", data);
				}

				params = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	/**
	 * Shared builder for the common {"code","msg"} payload used by most callbacks in this class.
	 */
	private void moduleCallback(String funcName, int code, String msg) {
		BCoreLog.v("moduleCallback: " + funcName + ", " + code + ", " + msg);
		JSONObject params = new JSONObject();

		params.put("code", code);
		params.put("msg", msg);
		PlatformModule.getInstance().moduleCallback(funcName,
				params.toJSONString());
	}

	/**
	 * Builds the error text as "ret=<code>, msg=<msg>", e.g. code -1 and msg "timeout" give
	 * "ret=-1, msg=timeout". It is reported together with the stats map held by PlatformData.
	 */
	private void setStatsParams(String action, String desc, int code,
			String msg) {
		String error = "ret=" + code + ", msg=" + msg;

		Map<String, String> params = PlatformData.getInstance().getStatsData();
		StatsInternal.getInstance().report(action, desc, error, params);
	}

}
