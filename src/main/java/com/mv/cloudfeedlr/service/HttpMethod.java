/*
 * Request kinds that sendRequest maps to Apache HTTP request classes.
 */
package com.mv.cloudfeedlr.service;

enum HttpMethod {
	POST,
	PUT,
	DELETE
}
