/*
 * Holds one page of item ids and the token for the next page.
 */
package com.mv.cloudfeedlr.inoreader;

import java.util.ArrayList;
import java.util.List;

public class ArticleIdPage {

	public String continuation;
	public List articleIds = new ArrayList();

}
