/*
 * Identifies which of three backend sync services a CloudServiceBase uses.
 */
package com.mv.cloudfeedlr.service;

public enum ServiceType {
	CommaFeed,
	Feedly, 
	InoReader
}
