/*
 * Fills article list rows from a database cursor. CursorAdapter calls newView to inflate an
 * article_element row and bindView to fill it from the cursor's current row, which
 * ArticleDatabaseHelper converts to an Article. The star icon and the title's weight and color
 * come from theme attributes, so rows follow the active day or night theme.
 */
package com.mv.cloudfeedlr;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;

public class ArticleCursorAdapter extends CursorAdapter{

	private Cursor cursor;
	private Context context;
	private boolean showStarred;
	
	public ArticleCursorAdapter(Context context, Cursor cursor, boolean showStarred) {
		super(context, cursor);
		this.context = context;
		this.cursor = cursor;
		this.showStarred = showStarred;
	}


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
           // The cursor is already positioned on the row to show. The source label is made visible
           // each time because bindView also runs on reused row views.
           Article article = ArticleDatabaseHelper.cursorToArticle(cursor);
           view.findViewById(R.id.txtsource).setVisibility(View.VISIBLE);
           ((TextView)view.findViewById(R.id.txtsource)).setText(article.feedName);
           ((TextView)view.findViewById(R.id.txtDate)).setText(TimeUtils.formatTimestamp(this.context, article.publishedDate));
           ((TextView)view.findViewById(R.id.txttitle)).setText(Html.fromHtml(article.title));

           // Resolves the theme's starredIcon or unstarredIcon attribute to a drawable resource
           // id. getResourceId(0, 0) yields 0 when the theme does not define the attribute.
           if (article.starred) {
          	  
          	  ((ImageView)view.findViewById(R.id.image_starred)).setImageDrawable(this.context.getResources().getDrawable(this.context.getTheme().obtainStyledAttributes( new int[] { R.attr.starredIcon}).getResourceId(0, 0)));
           } else {
          	  ((ImageView)view.findViewById(R.id.image_starred)).setImageDrawable(this.context.getResources().getDrawable(this.context.getTheme().obtainStyledAttributes( new int[] { R.attr.unstarredIcon}).getResourceId(0, 0)));
           }
     
           // Unread articles get a bold title in BoldForeGround and read ones a normal title in
           // NormalForeGround. Both branches set typeface and color, so a reused row never keeps
           // the previous article's style.
           if (!article.read) {
        	   ((TextView)view.findViewById(R.id.txttitle)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        	   ((TextView)view.findViewById(R.id.txttitle)).setTextColor(this.context.getResources().getColor(this.context.getTheme().obtainStyledAttributes( new int[] {R.attr.BoldForeGround}).getResourceId(0, 0)));
           } else 
           {
        	   ((TextView)view.findViewById(R.id.txttitle)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        	   ((TextView)view.findViewById(R.id.txttitle)).setTextColor(this.context.getResources().getColor(this.context.getTheme().obtainStyledAttributes( new int[] {R.attr.NormalForeGround}).getResourceId(0, 0)));
           }
    }

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Inflates with the context saved by the constructor rather than the parameter.
    	LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       return mInflater.inflate(R.layout.article_element, null);
    }	
	

}
