package com.fenmelix.cloud.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fenmelix.cloud.base.stubs.AdServerStandIn;

public class AdAuthenticationUtilTest {
	private static AdServerStandIn ad;

	@BeforeClass
	public static void startDirectory() throws Exception {
		ad = new AdServerStandIn();
		ad.start();
	}

	@AfterClass
	public static void stopDirectory() throws Exception {
		ad.stop();
	}

	@Test
	public void authenticateChecksThePassword() {
		MessageResult result = AdAuthenticationUtil.authenticate("alice", "Alice#2026");
		assertTrue(result.isSuccess());
		assertEquals("身份验证成功!", result.getMsg());
		assertTrue(AdAuthenticationUtil.authenticate("alice@acme.example", "Alice#2026").isSuccess());

		result = AdAuthenticationUtil.authenticate("alice", "wrong");
		assertFalse(result.isSuccess());
		assertEquals("身份验证失败!", result.getMsg());
		// An empty password must fail rather than pass as an anonymous LDAP bind.
		assertEquals("身份验证失败!", AdAuthenticationUtil.authenticate("alice", "").getMsg());
	}

	@Test
	public void authenticateIsExistFindsTheEntryByAccountName() {
		MessageResult result = AdAuthenticationUtil.authenticateIsExist("bob");
		assertTrue(result.getMsg(), result.isSuccess());
		assertEquals("CN=Bob Lee", result.getMsg());

		result = AdAuthenticationUtil.authenticateIsExist("nobody");
		assertFalse(result.isSuccess());
		assertEquals("人员不存在", result.getMsg());
		// A bare * must be reported as absent instead of matching every account as a search
		// wildcard.
		assertEquals("人员不存在", AdAuthenticationUtil.authenticateIsExist("*").getMsg());
	}

	@Test
	public void adminChangePasswordReplacesThePassword() {
		MessageResult result = AdAuthenticationUtil.adminChangePassword("bob", "Bob#2027");
		assertTrue(result.getMsg(), result.isSuccess());
		assertEquals("更改密码成功", result.getMsg());
		assertTrue(AdAuthenticationUtil.authenticate("bob", "Bob#2027").isSuccess());
		assertFalse(AdAuthenticationUtil.authenticate("bob", "Bob#2026").isSuccess());
	}

	@Test
	public void authenticateReportsAnUnreachableDirectory() throws Exception {
		ad.stop();
		try {
			assertEquals("AD域连接失败!", AdAuthenticationUtil.authenticate("alice", "Alice#2026").getMsg());
		} finally {
			// Restarting here keeps the shared server up for the tests that follow, whatever the
			// assertion did.
			ad.start();
		}
	}
}
