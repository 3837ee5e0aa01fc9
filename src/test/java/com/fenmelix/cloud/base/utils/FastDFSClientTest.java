package com.fenmelix.cloud.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.csource.common.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenmelix.cloud.base.stubs.FastDfsServerStandIn;

public class FastDFSClientTest {
	private static FastDfsServerStandIn fastDfs;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FastDFSClient client = new FastDFSClient();

	@BeforeClass
	public static void startFastDfs() throws Exception {
		fastDfs = new FastDfsServerStandIn();
		fastDfs.start();
	}

	@AfterClass
	public static void stopFastDfs() throws Exception {
		fastDfs.stop();
	}

	private String[] upload(String text) throws Exception {
		return client.upload(text.getBytes(StandardCharsets.UTF_8), "txt",
				new NameValuePair[] {new NameValuePair("author", "alice")});
	}

	private static AttachmentDto attachment(String fullName, String path) {
		AttachmentDto dto = new AttachmentDto();
		dto.setFullName(fullName);
		dto.setPath(path);
		return dto;
	}

	@Test
	public void uploadThenDownloadToANewNestedPath() throws Exception {
		String[] stored = upload("合同正文");
		assertEquals("127.0.0.1", stored[2]);
		File target = new File(folder.getRoot(), "a/b/contract.txt");
		// A return of 0 means success; the missing a/b folders must be created by the download
		// itself.
		assertEquals(0, client.download(stored[0], stored[1], target.getPath()));
		assertEquals("合同正文", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadOntoADirectoryThrows() throws Exception {
		String[] stored = upload("x");
		try {
			client.download(stored[0], stored[1], folder.getRoot().getPath());
			fail();
		} catch (Exception e) {
			assertEquals("传入路径为目录，请传入文件路径", e.getMessage());
		}
	}

	@Test
	public void downloadFilesWritesOneZip() throws Exception {
		String[] first = upload("第一份");
		String[] second = upload("第二份");
		AttachmentDto named = attachment("a.txt", first[0] + "/" + first[1]);
		named.setName("export");
		AttachmentDto link = attachment("home", null);
		link.setType("url");
		link.setUrl("http://acme.example/");
		// localFileName is both input and output: it holds the target folder on entry and the
		// zip's canonical path on return.
		String[] localFileName = {folder.getRoot().getPath()};

		// Six attachments give five entries. Repeated names get " (1)" and " (2)" before the
		// extension, and the url kind becomes a .url shortcut even with a null link. The
		// attachment with neither a path nor the url kind is skipped, and the zip takes its name,
		// export, from the one attachment that carries a name.
		AttachmentDto sameLink = attachment("home", null);
		sameLink.setType("url");
		assertEquals(0, client.downloadFiles(Arrays.asList(named, attachment("a.txt", second[0] + "/" + second[1]),
				attachment("a.txt", first[0] + "/" + first[1]), link, sameLink, attachment("skipped.txt", null)),
				localFileName));

		File zip = new File(folder.getRoot(), "export.zip");
		assertEquals(zip.getCanonicalPath(), localFileName[0]);
		Map<String, String> entries = new HashMap<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				entries.put(entry.getName(), new String(readAll(zipFile, entry), StandardCharsets.UTF_8));
			}
		}
		assertEquals(5, entries.size());
		assertEquals("第一份", entries.get("a.txt"));
		assertEquals("第二份", entries.get("a (1).txt"));
		assertEquals("第一份", entries.get("a (2).txt"));
		assertTrue(entries.get("home.url").endsWith("URL=http://acme.example/"));
		assertTrue(entries.containsKey("home (1).url"));
	}

	@Test
	public void downloadFilesRefusesBadNamesAndReportsMissingFiles() throws Exception {
		String[] stored = upload("x");
		AttachmentDto escaping = attachment("x.txt", stored[0] + "/" + stored[1]);
		// A zip name that climbs out of the target folder must be rejected with an IOException.
		escaping.setName("../outside");
		try {
			client.downloadFiles(Arrays.asList(escaping), new String[] {folder.getRoot().getPath()});
			fail();
		} catch (IOException e) {
			assertEquals("invalid zip file name: ../outside", e.getMessage());
		}

		// Once the file is deleted, the export must return 2, the missing-file errno, leave
		// localFileName untouched and leave no missing.zip behind.
		client.delete(stored[0], stored[1]);
		AttachmentDto missing = attachment("x.txt", stored[0] + "/" + stored[1]);
		missing.setName("missing");
		String[] localFileName = {folder.getRoot().getPath()};
		assertEquals(2, client.downloadFiles(Arrays.asList(missing), localFileName));
		assertEquals(folder.getRoot().getPath(), localFileName[0]);
		assertFalse(new File(folder.getRoot(), "missing.zip").exists());
	}

	@Test
	public void getFileAddrIPMapsTheSourceToItsOuterAddress() throws Exception {
		String[] stored = upload("x");
		// The storage address of the upload must come back mapped to the configured outer address
		// of the first storage server.
		assertEquals(ConfigurationUtil.STORAGE_ONE_SERVER_IP_W, client.getFileAddrIP(stored[0], stored[1]));
	}

	@Test
	public void deleteAndDelete1RemoveTheFile() throws Exception {
		String[] first = upload("x");
		String[] second = upload("x");
		// delete takes the group and the name separately, while delete1 takes them joined by a
		// slash; both give 0, and acting on the removed files afterwards gives 2.
		assertEquals(0, client.delete(first[0], first[1]));
		assertEquals(0, client.delete1(second[0] + "/" + second[1]));
		assertEquals(2, client.download(first[0], first[1], new File(folder.getRoot(), "gone").getPath()));
		assertEquals(2, client.delete1(second[0] + "/" + second[1]));
	}

	private static byte[] readAll(ZipFile zipFile, ZipEntry entry) throws IOException {
		// ZipFile reads entry sizes from the central directory, so getSize is known here and
		// readFully fills the array exactly.
		byte[] content = new byte[(int) entry.getSize()];
		new DataInputStream(zipFile.getInputStream(entry)).readFully(content);
		return content;
	}
}
