/*
 * Bean returned by the authentication calls: a success flag, false by default, and a message that
 * stays null until set.
 */
package com.fenmelix.cloud.base.utils;

/**
 * 返回结果：是否成功及提示信息
 */
public class MessageResult {
	private boolean success;
	private String msg;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
