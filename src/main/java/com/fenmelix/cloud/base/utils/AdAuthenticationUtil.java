package com.fenmelix.cloud.base.utils;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * AD域
 */
public class AdAuthenticationUtil{
	private static Logger logger = Logger.getLogger(AdAuthenticationUtil.class);
	
	
	public static void main(String [] args){
			
   }
	/**
	 * <PRE>
	 * AD域验证：
	 * 		1. 验证域中是否存在域用户，并且判断密码是否正确。
	 * 		2. 根据配置项：ad.host (AD域的地址) ，ad.post (AD域的端口号)，ad.domain (AD域的后缀) 验证。   
	 * </PRE>
	 */
	public static MessageResult authenticate(String userName,String password){
		MessageResult messageResult = new MessageResult();
		if(null == password || password.length() == 0){
			messageResult.setSuccess(false);
			messageResult.setMsg("身份验证失败!");
			System.out.println("身份验证失败!");
			return messageResult;
		}
		/*
		 * 从配置文件获取 AD域设置
		 */
		String host = ConfigurationUtil.getValue("ad.host");//AD域的地址
		String domain = ConfigurationUtil.getValue("ad.domain");//AD域的后缀
		String port = ConfigurationUtil.getValue("ad.post");//AD域的端口号
		/*
		 * 设置AD域地址
		 */
		String url = "ldap://" + host + ":" + port;
		
		userName = userName.indexOf(domain)>0?userName:(userName+domain);
		
		Hashtable<String, String> env= new Hashtable<String, String>();
		env.put("java.naming.security.authentication", "simple");
		env.put("java.naming.security.principal", userName);
		env.put("java.naming.security.credentials", password);
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url", url);
		DirContext ctx = null;
		try{
			ctx = new InitialLdapContext(env, null);
			messageResult.setSuccess(true);
			messageResult.setMsg("身份验证成功!");
			System.out.println("身份验证成功!");
		} catch (AuthenticationException e) {
			messageResult.setSuccess(false);
			messageResult.setMsg("身份验证失败!");
			System.out.println("身份验证失败!");
			e.printStackTrace();
		} catch (CommunicationException e) {
			messageResult.setSuccess(false);
			messageResult.setMsg("AD域连接失败!");
			System.out.println("AD域连接失败!");
			e.printStackTrace();
		} catch (Exception e) {
			messageResult.setSuccess(false);
			messageResult.setMsg("身份验证未知异常!");
			System.out.println("身份验证未知异常!");
			e.printStackTrace();
		}finally{
			if(null != ctx){
				try{
					ctx.close();
					ctx = null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		return messageResult;
	}
	
	
	
	
	/**
	 * <PRE>
	 * 管理员修改AD域用户密码：
	 * 		1. 使用配置项 ad.adminUser、ad.adminPassword 通过SSL连接AD域。
	 * 		2. 查找指定的域用户并替换其密码。
	 * </PRE>
	 */
	public static MessageResult adminChangePassword(String sUserName,String sUserPassword){
		MessageResult messageResult = new MessageResult();
		
		String userName = ConfigurationUtil.getValue("ad.adminUser");//AD域 管理员用户
		String password = ConfigurationUtil.getValue("ad.adminPassword");//域 管理员用户 密码
		
		
		String host = ConfigurationUtil.getValue("ad.host");//AD域的地址
		String domain = ConfigurationUtil.getValue("ad.domain");//AD域的后缀
		String port = ConfigurationUtil.getValue("ad.sslpost");//AD域的端口号
		/*
		 * 设置AD域地址
		 */
		String url = "ldap://" + host + ":" + port;
		
		userName = userName.indexOf(domain)>0?userName:(userName+domain);
		String keystore=ConfigurationUtil.getValue("ad.keystore");
		//准备Ldaps的参数
        System.setProperty("javax.net.ssl.trustStore",keystore);
       
        Hashtable<String, String> env= new Hashtable<String, String>();
	    env.put("java.naming.security.authentication", "simple");
	    env.put("java.naming.security.principal", userName);
	    env.put("java.naming.security.credentials", password);
	    env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put("java.naming.security.protocol", "ssl");//定义使用ssl安全协议
	    env.put("java.naming.provider.url", url);
		LdapContext ctx = null;
		try{
			ctx = new InitialLdapContext(env, null);
			String updateUserName=getUser(ctx,sUserName);
			//以下是修改ladp中的用户密码
	        updateUserName = updateUserName+","+"OU=acme,DC=acme,DC=example";
	        ModificationItem[] mods = new ModificationItem[1];
	        String newQuotedPassword = "\"" + sUserPassword + "\"";
	        byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
	        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("unicodePwd", newUnicodePassword));
	        ctx.modifyAttributes(updateUserName, mods);

			messageResult.setSuccess(true);
			messageResult.setMsg("更改密码成功");
		} catch (AuthenticationException e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("身份认证失败"+e.toString());
		} catch (CommunicationException e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("AD域连接失败!"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("更改密码失败!"+e.toString());
		}finally{
			if(null != ctx){
				try{
					ctx.close();
					ctx = null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		return messageResult;
	}
	

	/**
	 * <PRE>
	 *  用户是否存在验证：
	 * 		1. 使用配置项 ad.adminUser、ad.adminPassword 通过SSL连接AD域。
	 * 		2. 查找指定的域用户，存在时返回其名称。
	 * </PRE>
	 */
	public static MessageResult authenticateIsExist(String sUserName){
		MessageResult messageResult = new MessageResult();
	
		String userName = ConfigurationUtil.getValue("ad.adminUser");//AD域 管理员用户
		String password = ConfigurationUtil.getValue("ad.adminPassword");//域 管理员用户 密码
		
		String host = ConfigurationUtil.getValue("ad.host");//AD域的地址
		String domain = ConfigurationUtil.getValue("ad.domain");//AD域的后缀
		String port = ConfigurationUtil.getValue("ad.sslpost");//AD域的端口号
		/*
		 * 设置AD域地址
		 */
		String url = "ldap://" + host + ":" + port;
		
		userName = userName.indexOf(domain)>0?userName:(userName+domain);
       
		 String keystore=ConfigurationUtil.getValue("ad.keystore");
        //准备Ldaps的参数
        System.setProperty("javax.net.ssl.trustStore",keystore);
       
        Hashtable<String, String> env= new Hashtable<String, String>();
	    env.put("java.naming.security.authentication", "simple");
	    env.put("java.naming.security.principal", userName);
	    env.put("java.naming.security.credentials", password);
	    env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put("java.naming.security.protocol", "ssl");//定义使用ssl安全协议
	    env.put("java.naming.provider.url", url);
	    LdapContext ctx = null;
		try{
			ctx = new InitialLdapContext(env, null);
			String updateUserName=getUser(ctx,sUserName);
			if("".equals(updateUserName)){
				messageResult.setSuccess(false);
				messageResult.setMsg("人员不存在");
			}else{
				messageResult.setSuccess(true);
				messageResult.setMsg(updateUserName);
			}
			
		} catch (AuthenticationException e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("身份认证失败"+e.toString());
		} catch (CommunicationException e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("AD域连接失败!"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			messageResult.setSuccess(false);
			messageResult.setMsg("更改密码失败!"+e.toString());
		}finally{
			if(null != ctx){
				try{
					ctx.close();
					ctx = null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		return messageResult;
	}
	private static String getUser(LdapContext ctx,String usr) throws NamingException {
        String userName = "";
        String filter = "sAMAccountName="+escapeLdapFilter(usr);
        SearchResult si = getSearchResult(ctx,filter);
        if(si!=null){
            userName = si.getName();
        }
        return userName;
  }
	// 转义LDAP过滤器中的特殊字符
	private static String escapeLdapFilter(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
	// 返回第一个匹配的搜索结果
	private static SearchResult getSearchResult(LdapContext ctx,String filter) throws NamingException {
        SearchResult si = null;
        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration en = ctx.search("OU=acme,DC=acme,DC=example", filter, constraints);
            Object obj = null;
            while (en != null && en.hasMoreElements()) {
                obj = en.nextElement();
                if (obj instanceof SearchResult) {
                    si = (SearchResult) obj;
                    break;
                }
            }
            if (en != null) {
                en.close();
            }
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw ex;
        }
        return si;
    }
	
}
