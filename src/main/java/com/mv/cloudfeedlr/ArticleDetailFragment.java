/*
 * Shows one stored article in a fragment. `onCreate` loads the article from the database by the id
 * in the arguments. `onCreateView` fills the header views and renders the content in a WebView as
 * themed HTML, with YouTube iframes turned into links. Listeners are attached only in `onResume`
 * and removed in `onPause`, so setting the initial widget state does not fire them. The "show
 * original" button opens the article's guid either in the WebView or in an external app. A long
 * press picks the opposite target from a normal click.
 */
package com.mv.cloudfeedlr;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.preferences.PrefActivity;
import com.mv.cloudfeedlr.preferences.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class ArticleDetailFragment extends Fragment implements View.OnClickListener,
		View.OnLongClickListener, CompoundButton.OnCheckedChangeListener,
		PullToRefreshBase.OnRefreshListener {

	private Article article;
	private View rootView;
	ProgressBar progressBar;
	WebView webView;
	/**
	 * Set only through `newInstance`. It enables pull-to-close when the user setting also allows
	 * it.
	 */
	private boolean pullToClose = false;

	public ArticleDetailFragment() {
	}

	public static ArticleDetailFragment newInstance(String id) {
		return newInstance(id, false);

	}

	/**
	 * The article id travels in the arguments bundle under `article_id`. `pullToClose` is set
	 * directly on the field. With a null id, neither arguments nor the flag are set.
	 */
	public static ArticleDetailFragment newInstance(String id,
			boolean pullToClose) {
		ArticleDetailFragment fragment = new ArticleDetailFragment();
		if (id != null) {
			Bundle arguments = new Bundle();
			arguments.putString("article_id",
					id);
			fragment.setArguments(arguments);
			if (pullToClose)
				fragment.pullToClose = true;
		}

		return fragment;
	}

	/**
	 * Resolves the theme's foreground and link colours and formats them as CSS hex without alpha.
	 * For example, colour `0xFF336699` masked with `0xFFFFFF` gives `#336699`. A style block using
	 * these colours is prepended to the content. The result is also written back into
	 * `article.content`.
	 */
	private String buildHtml(Article article) {

		TypedArray attrs = getActivity().getTheme().obtainStyledAttributes(
				new int[] { R.attr.NormalForeGround });
		int color = attrs.getResourceId(0, 0);
		attrs.recycle();
		String colorStr = String.format("#%06X", (0xFFFFFF & getResources()
				.getColor(color)));

		attrs = getActivity().getTheme().obtainStyledAttributes(
				new int[] { R.attr.LinkForeGround });
		color = attrs.getResourceId(0, 0);
		attrs.recycle();
		String linkColorStr = String.format("#%06X", (0xFFFFFF & getResources()
				.getColor(color)));
		String style = "";
		style += "<style type=\"text/css\">body { color: " + colorStr
				+ "; max-width:100%}";
		style += "a { color: " + linkColorStr + " ; }";
		style += "img { "
				+ " max-width:100%; height:auto;" + "}";

		style += "</style>";
		article.content = style + article.content;
		// replace embedded youtube iframes by a link to the video
		String tubeRegex = "<iframe .*?>|</iframe>";
		// Matches both opening iframe tags and closing `</iframe>` tags. Closing tags never
		// contain "youtube", so they pass through unchanged.
		Pattern tubePattern = Pattern.compile(tubeRegex);
		Matcher tubeMatcher = tubePattern.matcher(article.content);
		// The matcher keeps scanning the string it was created on. Reassigning `article.content`
		// inside the loop does not shift its positions.
		while (tubeMatcher.find()) {
			String tubeString = tubeMatcher.group(0);
			if (tubeString.contains("youtube")) {
				Log.d("DetailFragment", "matched tube-string is: " + tubeString);

				Pattern vidIdPattern = Pattern
						.compile("(?<=embed/).*?(?=\\?)|(?<=embed/).*?(?=\")");
				Matcher vidIdMatcher = vidIdPattern.matcher(tubeString);
				if (vidIdMatcher.find()) {
					String videoId = vidIdMatcher.group(0);
					String imgLink = String.format(
							"http://img.youtube.com/vi/%1$s/0.jpg", videoId);
					String tubeLink = String.format("vnd.youtube://%1$s",
							videoId);
					Log.d("DetailFragment", "video url: " + tubeLink);
					String overlayformat = "<a href=\"%1$s\" >YoutubeVideo</a>";
					// Offline, the video becomes a plain text link. Online, it becomes a thumbnail
					// with a play overlay drawn from the app's drawable resources.
					if (AppUtils.isNetworkAvailable(getActivity())) {
						overlayformat = "<a href=\"%1$s\" ><div style=\"position:relative;\"  ><img src=\"%2$s\" alt=\"YoutubeVideo\" /> <div  style=\"position:absolute; top:0px;left:0px;right:0px;bottom:0px;\" ><img src=\"file:///android_res/drawable/play_overlay.png\" alt=\"\"  /> </div></div></a>";

					}

					tubeString = String.format(overlayformat, tubeLink, imgLink);
					Log.d("DetailFragment", tubeString);
					// `String.replace` swaps every identical occurrence of this tag at once.
					article.content = article.content.replace(tubeMatcher.group(0),
							tubeString);
				}

			}

		}

		return article.content;

	}

	private void updateStarIcon(ImageView v, boolean isStarred) {
		TypedArray attrs;
		if (isStarred) {
			attrs = getActivity().getTheme()
					.obtainStyledAttributes(
							new int[] { R.attr.starredIcon });
		} else {
			attrs = getActivity().getTheme()
					.obtainStyledAttributes(
							new int[] { R.attr.unstarredIcon });
		}
		v.setImageResource(attrs.getResourceId(0, 0));
		attrs.recycle();
	}

	/**
	 * Any host activity other than `ArticleDetailActivity` counts as embedded, for example a list
	 * screen showing the detail beside it.
	 */
	private boolean isEmbedded() {
		return !(getActivity().getClass()
				.equals(ArticleDetailActivity.class));

	}

	private void bindListeners(View view) {
		CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.cbx_keep_unread);
		checkBox.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_detail_showorig)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_detail_showorig)
				.setOnLongClickListener(this);
	}

	/**
	 * When `inapp` is true, the URL is shown in this fragment's WebView. Otherwise it is handed to
	 * an external app through `ACTION_VIEW`. Both callers pass `article.guid` as `origin`.
	 */
	private void loadContent(String origin, boolean inapp) {
		String url = origin;

		if (inapp) {
			((cloudfeedlr) getActivity().getApplication())
					.trackEvent("ArticleDetail", "LoadWebPage",
							"InsideApp", 0);
			Log.d("DetailFragment", "loading url into webview: " + url);
			// Embedded: a plain `WebViewClient` keeps link navigation inside the view. No progress
			// or scroll handling is installed.
			if (isEmbedded()) {
				webView.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.NORMAL);
				webView.getSettings().setSupportZoom(true);
				webView.loadUrl(url);
				webView.setWebViewClient(new WebViewClient());
				webView.getSettings().setJavaScriptEnabled(
						Settings.useJsForWebview);
			} else {

				webView.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.NORMAL);
				webView.getSettings().setSupportZoom(true);

				webView.loadUrl(url);

				// scroll back to the top shortly after loading started
				Handler handler = new Handler();
				// After 100 ms, scrolls both the outer scroll view and the WebView to the top, so
				// the new page is not shown at the old article's scroll offset.
				handler.postDelayed(new ScrollTopRunnable(this), 100);

				webView.setWebViewClient(new DetailWebViewClient(this));
				webView.setWebChromeClient(new DetailWebChromeClient(this));
				Log.d("DetailFragment", "loadwebview to activity:" + url);

			}
		} else {
			((cloudfeedlr) getActivity().getApplication())
					.trackEvent("ArticleDetail", "LoadWebPage",
							"ExternalApp", 0);

			if (!article.guid.isEmpty()) {
				if (!url.startsWith("http")) {
					Log.d("DetailFragment", "origin: " + url);

					Log.d("DetailFragment", "adding http:// to origin  ");

					url = "http://" + url;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					String text = "Error - The Activity could not be launched. The url to open was: "
							+ url
							+ "Please contact the developer via email to help resolve this problem.";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getActivity(), text, duration);
					toast.show();
				}

			} else {
				String text = "Error - The Activity could not be launched. The url to open was empty. Please contact the developer via email to help resolve this problem.";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(getActivity(), text, duration);
				toast.show();
			}

		}
	}

	private void unbindListeners(View view) {
		CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.cbx_keep_unread);
		checkBox.setOnCheckedChangeListener(null);
		view.findViewById(R.id.btn_detail_showorig)
				.setOnClickListener(null);
		view.findViewById(R.id.btn_detail_showorig)
				.setOnLongClickListener(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When the article was not found, only the layout is returned. The header and WebView stay
		// unfilled, and `progressBar` and `webView` stay null.
		View view = inflater.inflate(
				R.layout.fragment_article_detail, container, false);
		PullToRefreshScrollView refreshP2CView = (PullToRefreshScrollView) view
				.findViewById(R.id.article_detail);

		if (pullToClose && Settings.userPullToClose) {
				Log.d("DetailFragment", "Activating pullToClose");
				AppUtils.setupPullToClose(getActivity(),
						refreshP2CView);
				refreshP2CView.setOnRefreshListener(this);
				
		}
		Log.d("DetailFragment", "onCreateView");
		if (article != null) {

			((TextView) view.findViewById(R.id.txtFeedName))
					.setText(article.feedName);
			// Authors stored as an empty string or as the literal text "null" are not shown.
			if (!article.author.isEmpty()
					&& !article.author.equals("null")) {
				((TextView) view.findViewById(R.id.txtAuthor))
						.setText("From: " + article.author);
			}
			((CheckBox) view.findViewById(R.id.cbx_keep_unread))
					.setChecked(true);
			ImageView starredIcon = (ImageView) view
					.findViewById(R.id.image_starred);
			starredIcon.setOnClickListener(this);
			updateStarIcon(starredIcon, article.starred);
			((TextView) view.findViewById(R.id.txtTitle))
					.setText(article.title);
			((TextView) view.findViewById(R.id.txtDate)).setText(TimeUtils
					.formatTimestamp(getActivity(), article.publishedDate));
			view.findViewById(R.id.btn_detail_showorig)
					.setLongClickable(true);
			progressBar = (ProgressBar) view
					.findViewById(R.id.detailProgressbar);
			webView = (WebView) view.findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			webView.getSettings().setJavaScriptEnabled(
					Settings.useJsForWebview);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setDefaultFontSize(
					webView.getSettings().getDefaultFontSize());
			// The asset base URL lets relative references in the HTML resolve against the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/",
					buildHtml(article), "text/html", "UTF-8", null);
			webView.setBackgroundColor(Color.TRANSPARENT);

			// Embedded views mark the article read through `markRead`. Standalone views only set
			// the in-memory flag.
			if (isEmbedded()) {
				Log.d("DetailFragment", "set Article as read");
				article.markRead(getActivity());
			} else {
				article.read = true;
			}

		}
		rootView = view;
		return view;

	}

	
	/**
	 * Loads the article once, by its id. If the query returns no row, `article` stays null, and
	 * the other callbacks check for that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		String id = getArguments().getString(
				"article_id");

		Cursor cursor = ArticleDatabaseHelper.getInstance(getActivity())
				.queryArticle(id);

		if (cursor.moveToFirst())
			article = ArticleDatabaseHelper.cursorToArticle(cursor);

		cursor.close();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_article_detail, menu);

	}

	 
	/**
	 * Pull-to-close: finishing the pull closes the hosting activity.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		getActivity().finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection; a page whose article is missing handles none
		if (article == null) return super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.menu_unread_item:
			// toggle the read state of the article
			Log.d("DetailFragment", "art_read " + article.read);
			if (!article.read) {
				article.markRead(getActivity());
			} else {

				article.markUnread(getActivity());
			}
			try {
				((CheckBox) getView().findViewById(
						R.id.cbx_keep_unread))
						.setChecked(article.read);
			} catch (Exception e) {
			}
			return true;

		case R.id.menu_starr_item:
			article.toggleStarred(getActivity());

			try {
				ImageView starredIcon = (ImageView) getView()
						.findViewById(R.id.image_starred);
				if (starredIcon != null) {
					updateStarIcon(starredIcon, article.starred);
				}
			} catch (Exception e) {
			}
			return true;

		case R.id.menu_share_item:
			((cloudfeedlr) getActivity().getApplication())
					.trackEvent("ArticleDetail", "Share", "", 0);
			article.share(getActivity());
			return true;

		case R.id.menu_settings:
			Intent intent = new Intent(getActivity(), PrefActivity.class);
			startActivityForResult(intent, 0);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * A checked box means read and an unchecked box means unread. These changes come from the user
	 * or from the menu toggle.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			article.markUnread(getActivity());
		} else {
			article.markRead(getActivity());

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_starred:
			internalSetFav(v);
			break;
		// Hides the button only when the page will load in the WebView below it. An external app
		// leaves the screen unchanged.
		case R.id.btn_detail_showorig:
			if (Settings.openLinkInApp) {
				v.setVisibility(View.GONE);
			}
			loadContent(article.guid, Settings.openLinkInApp);
			break;
		default:
			break;
		}

	}

	private void internalSetFav(View v) {

		article.toggleStarred(getActivity());

		try {
			ImageView starredIcon = (ImageView) v;
			updateStarIcon(starredIcon, article.starred);
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the opposite target from a short click. The button is hidden when that inverted choice
	 * loads in the app.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (!Settings.openLinkInApp) {
			v.setVisibility(View.GONE);
		}
		loadContent(article.guid, !Settings.openLinkInApp);
		return true;
	}

	@Override
	public void onResume() {
		// Listeners are bound only when the article loaded, matching the views that `onCreateView`
		// filled.
		if (article != null) bindListeners(rootView);
		if (webView != null) webView.onResume();

		super.onResume();
	}

	@Override
	public void onPause() {
		// Pausing the WebView stops its timers and media while the fragment is off screen.
		if (webView != null) webView.onPause();
		unbindListeners(rootView);
		super.onPause();
	}

}
