/*
 * Holds a user's profile as public fields, with no behaviour of its own.
 */
package com.mv.cloudfeedlr.commafeed;

/**
 * Plain data holder for the user's profile.
 */
public class UserProfile {

	public String email;	
	public boolean enabled;
	public String name;	
	public boolean admin;
	public String userId;	
}
