/*
 * Dialog listener that marks every article in the given list fragment as read when the positive
 * button is pressed. Other buttons do nothing.
 */
package com.mv.cloudfeedlr;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ArticleListFragment fragment;
	ConfirmClickListener(ArticleListFragment fragment)
	{
	this.fragment = fragment;	
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {

		case DialogInterface.BUTTON_POSITIVE:
			fragment.markAllAsRead();
			break;
		}

	}

}
