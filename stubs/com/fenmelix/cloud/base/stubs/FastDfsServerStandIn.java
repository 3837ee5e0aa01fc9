/*
 * Serves each connection's requests from in-memory maps, and it differs from a real FastDFS
 * tracker and storage in the points marked below.
 */
package com.fenmelix.cloud.base.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;

import com.fenmelix.cloud.base.utils.ConfigurationUtil;

/**
 * 替身（stand-in），不是真正的 FastDFS：一个进程同时充当 tracker 与 storage，监听 fdfs_client.conf 中
 * tracker_server 的地址，只供测试与本机试用。它按 fastdfs-client-java 1.27 收发的报文，只应答本库用到的命令：
 * tracker 的 101（存储，不指定组）、102（下载用）、103（更新用），storage 的 11（上传）、13（元数据）、
 * 12（删除）、14（下载），以及连接关闭前的 QUIT。文件与元数据放在内存里，删除即移除；不存在的文件回 errno 2。
 * 远程文件名取 FastDFS 的形式：M00/00/00/ + 源 IP、时间戳、大小、crc32 的 27 位 base64，补足到 44 个字符，
 * 再接扩展名，因为 StorageClient.get_file_info 从文件名本身解出源 IP。
 */
public class FastDfsServerStandIn {
	private static final String GROUP = "group1";
	private static final int GROUP_LEN = ProtoCommon.FDFS_GROUP_NAME_MAX_LEN;
	private static final int IP_LEN = ProtoCommon.FDFS_IPADDR_SIZE - 1;

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> metadata = new ConcurrentHashMap<>();
	private final AtomicInteger sequence = new AtomicInteger();
	private final InetSocketAddress address;
	private ServerSocket serverSocket;

	public FastDfsServerStandIn() throws Exception {
		ClientGlobal.init(ConfigurationUtil.FDFS_CLIENT_CONF_PATH);
		address = ClientGlobal.g_tracker_group.tracker_servers[0];
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(address.getPort(), 50, address.getAddress());
		startDaemon(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					startDaemon(() -> serve(socket));
				}
			} catch (IOException e) {
				// 监听已关闭
			}
		});
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	// 一个连接上依次处理请求：10 字节报文头（8 字节包长、命令、状态），再读包体
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE + 2];
			while (true) {
				in.readFully(header);
				byte cmd = header[ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE];
				if (cmd == ProtoCommon.FDFS_PROTO_CMD_QUIT) {
					return;
				}
				byte[] body = new byte[(int) ProtoCommon.buff2long(header, 0)];
				in.readFully(body);
				out.write(answer(cmd, body));
			}
		} catch (IOException e) {
			// 连接已断开
		}
	}

	private byte[] answer(byte cmd, byte[] body) throws IOException {
		switch (cmd) {
			case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE:
				// The tracker answers with itself every time, whereas a real tracker chooses among
				// its registered storage servers.
				return response(0, storageAddress(new byte[1]));
			case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE:
			case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE:
				return response(0, storageAddress(new byte[0]));
			case ProtoCommon.STORAGE_PROTO_CMD_UPLOAD_FILE: {
				// The store path index in body[0] is ignored, so names always begin with M00,
				// whereas real storage uses that index to pick the base path and its M0x prefix.
				String ext = text(body, 1 + ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE, ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN);
				byte[] content = Arrays.copyOfRange(body,
						1 + ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE + ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN, body.length);
				String name = remoteName(content, ext);
				files.put(GROUP + "/" + name, content);
				return response(0, concat(padded(GROUP, GROUP_LEN), name.getBytes(StandardCharsets.UTF_8)));
			}
			case ProtoCommon.STORAGE_PROTO_CMD_SET_METADATA: {
				int nameLen = (int) ProtoCommon.buff2long(body, 0);
				// The overwrite-or-merge flag byte at offset 16 is skipped, so a merge request
				// replaces all the metadata, whereas real FastDFS merges when given the merge
				// flag.
				int offset = 2 * ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE + 1;
				String key = text(body, offset, GROUP_LEN) + "/" + text(body, offset + GROUP_LEN, nameLen);
				if (!files.containsKey(key)) {
					return response(ProtoCommon.ERR_NO_ENOENT, new byte[0]);
				}
				metadata.put(key, Arrays.copyOfRange(body, offset + GROUP_LEN + nameLen, body.length));
				return response(0, new byte[0]);
			}
			case ProtoCommon.STORAGE_PROTO_CMD_DELETE_FILE: {
				String key = fileKey(body, 0);
				metadata.remove(key);
				return response(files.remove(key) == null ? ProtoCommon.ERR_NO_ENOENT : 0, new byte[0]);
			}
			case ProtoCommon.STORAGE_PROTO_CMD_DOWNLOAD_FILE: {
				byte[] content = files.get(fileKey(body, 2 * ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE));
				if (content == null) {
					return response(ProtoCommon.ERR_NO_ENOENT, new byte[0]);
				}
				int offset = (int) ProtoCommon.buff2long(body, 0);
				long count = ProtoCommon.buff2long(body, ProtoCommon.FDFS_PROTO_PKG_LEN_SIZE);
				int end = count == 0 ? content.length : (int) Math.min(content.length, offset + count);
				return response(0, Arrays.copyOfRange(content, offset, end));
			}
			default:
				return response(ProtoCommon.ERR_NO_EINVAL, new byte[0]);
		}
	}

	// 组名、IP（15 字节）、端口（8 字节），上传时再加存储路径序号
	private byte[] storageAddress(byte[] storePathIndex) {
		return concat(padded(GROUP, GROUP_LEN), padded(address.getAddress().getHostAddress(), IP_LEN),
				ProtoCommon.long2buff(address.getPort()), storePathIndex);
	}

	private String remoteName(byte[] content, String ext) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(content);
		byte[] info = ByteBuffer.allocate(20).put(address.getAddress().getAddress())
				.putInt((int) (System.currentTimeMillis() / 1000)).putLong(content.length)
				.putInt((int) crc.getValue()).array();
		String name = "M00/00/00/" + StorageClient.base64.encode(info).substring(0, ProtoCommon.FDFS_FILENAME_BASE64_LENGTH);
		String suffix = ext.isEmpty() ? "" : "." + ext;
		// 补足的几位取自序号的末尾，使同一秒上传的相同内容也不重名
		int fillerLength = (int) ProtoCommon.NORMAL_LOGIC_FILENAME_LENGTH - name.length() - suffix.length();
		String filler = String.format("%07d", sequence.incrementAndGet() % 10000000);
		return name + filler.substring(filler.length() - fillerLength) + suffix;
	}

	// 包体中的组名（16 字节）与其后的文件名
	private static String fileKey(byte[] body, int offset) {
		return text(body, offset, GROUP_LEN) + "/" + text(body, offset + GROUP_LEN, body.length - offset - GROUP_LEN);
	}

	private static String text(byte[] body, int offset, int length) {
		return new String(body, offset, length, StandardCharsets.UTF_8).trim();
	}

	private static byte[] padded(String value, int length) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
	}

	private static byte[] response(int errno, byte[] body) throws IOException {
		return concat(ProtoCommon.packHeader(ProtoCommon.STORAGE_PROTO_CMD_RESP, body.length, (byte) errno), body);
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
		for (byte[] part : parts) {
			buffer.put(part);
		}
		return buffer.array();
	}

	private static void startDaemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		FastDfsServerStandIn standIn = new FastDfsServerStandIn();
		standIn.start();
		System.out.println("FastDFS 替身已启动：" + standIn.address);
		Thread.currentThread().join();
	}
}
