/*
 * Declares no members of its own; it inherits all twelve operations of the base contract
 * unchanged.
 */
package com.fenmelix.cloud.base.dto.service;

public interface AppDtoServiceCustomer extends BaseDtoServiceCustomer {
	
}
