/*
 * Generic persistence contract: every operation takes its arguments as one params string plus a
 * target className, and returns its result as a string; the code shows no format for either.
 */
package com.fenmelix.cloud.base.dto.service;

public interface BaseDtoServiceCustomer {

	public String save(String params,String className);
	
	public String saveBatch(String params,String className);
	
	public String updateBatch(String params,String className);
	
	public String update(String params,String className);
	
	public String deleteObjectById(String params,String className);
	
	public String deleteAllObjectByIds(String params,String className);
	
	public String getObjectById(String params,String className);
	
	public String getPage(String params,String className);
	
	public String queryList(String params,String className);
	
	/**
	 * The count also comes back as a String, so callers must parse it themselves.
	 */
	public String getCount(String params,String className);
	
	//伪删除
		public String deletePseudoObjectById(String params,String className);
		//伪批量删除
		public String deletePseudoAllObjectByIds(String params,String className);
}
