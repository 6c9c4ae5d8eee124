package com.mv.cloudfeedlr.commafeed;

/**
 * Plain data holder. categories is kept as a string and never parsed here.
 */
public class CategoryTree {

	public String id;	
	public boolean isVirtual;
	public String name;	
	public boolean isRoot;
	public String categories;	
}
