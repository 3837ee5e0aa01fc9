/*
 * Plain data holder for one attachment: a display name, a kind, a link, a full file name and a
 * FastDFS path, each a String that stays null until its setter runs, with no checks or logic of
 * its own.
 */
package com.fenmelix.cloud.base.utils;

/**
 * 附件信息：path 为 FastDFS 中的 "组名/远程文件名"，type 为 "url" 时 url 为链接地址
 */
public class AttachmentDto {
	private String name;
	private String type;
	private String url;
	private String fullName;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
