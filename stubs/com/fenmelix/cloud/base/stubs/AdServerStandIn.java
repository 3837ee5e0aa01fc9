/*
 * Runs an in-memory directory that is reachable over plain LDAP and through a TLS relay, and it
 * differs from Active Directory in the points marked below.
 */
package com.fenmelix.cloud.base.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fenmelix.cloud.base.utils.ConfigurationUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * 替身（stand-in），不是真正的 Active Directory：UnboundID 的内存 LDAP 服务器，只供测试与本机试用。
 * 它只带本库用到的两个 AD 特性：以 userPrincipalName（如 alice@acme.example）简单绑定，
 * 以 unicodePwd（带引号的 UTF-16LE 密码）替换密码。用户来自 stubs/acme.ldif；
 * 管理员、端口、域后缀与信任库路径都取自 ConfigurationUtil。
 * 启动时为 ad.host 生成自签名证书，并把证书写成 ad.keystore 处的 JKS 信任库。
 */
public class AdServerStandIn {
	private static final String BASE_DN = "DC=acme,DC=example";
	private static final String USERS_DN = "OU=acme," + BASE_DN;
	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

	private final InetAddress address = InetAddress.getByName(ConfigurationUtil.getValue("ad.host"));
	private final int ldapPort = Integer.parseInt(ConfigurationUtil.getValue("ad.post"));
	private final SSLContext sslContext;
	private final InMemoryDirectoryServer server;
	private ServerSocket ldapsSocket;

	public AdServerStandIn() throws Exception {
		sslContext = sslContext();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// No schema is applied, so any attribute or object class is accepted, whereas Active
		// Directory rejects entries that break its schema.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", address, ldapPort, null));
		config.addInMemoryOperationInterceptor(new AdTraits());
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/acme.ldif");
		String adminUser = ConfigurationUtil.getValue("ad.adminUser");
		server.add("CN=" + adminUser + "," + USERS_DN, new Attribute("objectClass", "top", "user"),
				new Attribute("sAMAccountName", adminUser),
				new Attribute("userPassword", ConfigurationUtil.getValue("ad.adminPassword")));
		for (SearchResultEntry entry : server.search(USERS_DN, SearchScope.SUB, "(sAMAccountName=*)").getSearchEntries()) {
			server.modify(entry.getDN(), new Modification(ModificationType.REPLACE, "userPrincipalName",
					entry.getAttributeValue("sAMAccountName") + ConfigurationUtil.getValue("ad.domain")));
		}
	}

	public void start() throws Exception {
		server.startListening();
		ldapsSocket = sslContext.getServerSocketFactory().createServerSocket(
				Integer.parseInt(ConfigurationUtil.getValue("ad.sslpost")), 50, address);
		startDaemon(this::relayLdaps);
	}

	public void stop() throws IOException {
		ldapsSocket.close();
		server.shutDown(true);
	}

	// LDAPS 在此解开 TLS，再原样转给明文端口。UnboundID 自带的 LDAPS 监听会提前建立 JVM 的默认
	// SSLContext，那样被测代码之后设置的 javax.net.ssl.trustStore 就不再生效。
	private void relayLdaps() {
		try {
			while (true) {
				Socket tls = ldapsSocket.accept();
				Socket plain = new Socket(address, ldapPort);
				startDaemon(() -> pump(tls, plain));
				startDaemon(() -> pump(plain, tls));
			}
		} catch (IOException e) {
			// 监听已关闭
		}
	}

	// 一个方向读完或出错时，两端一起关闭
	private static void pump(Socket from, Socket to) {
		try (Socket in = from; Socket out = to) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.getInputStream().read(buffer)) > 0) {
				out.getOutputStream().write(buffer, 0, n);
			}
		} catch (IOException e) {
			// 连接已断开
		}
	}

	private static void startDaemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	// 自签名证书：服务端用其私钥，ad.keystore 处的信任库只含证书
	private static SSLContext sslContext() throws Exception {
		String host = ConfigurationUtil.getValue("ad.host");
		File keyFile = File.createTempFile("ad-stand-in", ".jks");
		keyFile.delete();
		keyFile.deleteOnExit();
		ResultCode rc = ManageCertificates.main(null, new ByteArrayOutputStream(), System.err,
				"generate-self-signed-certificate", "--keystore", keyFile.getPath(),
				"--keystore-password", new String(KEY_PASSWORD), "--keystore-type", "JKS", "--alias", "ad",
				"--subject-dn", "CN=" + host, "--subject-alternative-name-dns", host, "--days-valid", "30");
		if (rc != ResultCode.SUCCESS) {
			throw new IllegalStateException("certificate generation failed: " + rc);
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyFile)) {
			keyStore.load(in, KEY_PASSWORD);
		}
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ad", keyStore.getCertificate("ad"));
		File trustFile = new File(ConfigurationUtil.getValue("ad.keystore")).getAbsoluteFile();
		trustFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trustStore.store(out, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private class AdTraits extends InMemoryOperationInterceptor {
		// 以 userPrincipalName 绑定时，改为以该用户条目的 DN 绑定
		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
			SimpleBindRequest bind = request.getRequest();
			if (bind.getBindDN().contains("@")) {
				SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
						Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
				if (entry == null) {
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
				}
				request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
			}
		}

		// 替换 unicodePwd 即替换该用户的密码
		@Override
		public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
			List<Modification> mods = new ArrayList<>();
			for (Modification mod : request.getRequest().getModifications()) {
				// Active Directory accepts a unicodePwd change only over an encrypted connection
				// and checks it against the password policy. Here the change is also taken on the
				// plain port and is stored as userPassword, with no policy check.
				if ("unicodePwd".equalsIgnoreCase(mod.getAttributeName())) {
					String quoted = new String(mod.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
					mod = new Modification(mod.getModificationType(), "userPassword",
							quoted.substring(1, quoted.length() - 1));
				}
				mods.add(mod);
			}
			request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods));
		}
	}

	public static void main(String[] args) throws Exception {
		new AdServerStandIn().start();
		System.out.println("AD 替身已启动：ldap " + ConfigurationUtil.getValue("ad.post") + "，ldaps "
				+ ConfigurationUtil.getValue("ad.sslpost"));
		Thread.currentThread().join();
	}
}
