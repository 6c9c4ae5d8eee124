/*
 * Lets the user subscribe to a feed by URL under a parent tag passed in the intent, using the
 * service held in AppUtils.currentService. onCreate reads the tag, wires the buttons and finds
 * both text fields; onClick then reads the URL and either subscribes and closes the screen, or
 * starts a FeedTitleTask for the title.
 */
package com.mv.cloudfeedlr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AddSubscriptionActivity extends Activity implements View.OnClickListener {

    /**
     * Tag the new subscription is filed under; stays "tag_all" unless the intent carries a
     * "parent_tag" extra.
     */
    private String parentTag = "tag_all";
    private EditText urlField;
    EditText titleField ;

    @Override
    public void onClick(View v) {
        if (urlField != null) {
            String feedUrl = urlField.getText().toString();

            switch (v.getId()) {
                //Add Subscription
                case R.id.btnSubscribe:
                    String feedTitle = titleField.getText().toString();
                    // An empty URL or no current service leaves the screen open and does nothing;
                    // an empty title is still passed on.
                    if(!feedUrl.isEmpty()&& AppUtils.currentService!=null) {
                        AppUtils.currentService.subscribe( feedTitle,parentTag, feedUrl);
                        finish();
                    }
                    break;
                case R.id.btnSubscriptionGetTitle:
                    if(!feedUrl.isEmpty()&& AppUtils.currentService !=null){
                        new FeedTitleTask(this).execute(feedUrl);
                    }
                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_add_subscription);

        //get passed arguments
        if (this.getIntent().getExtras().containsKey("parent_tag")) {
            this.parentTag = this.getIntent().getExtras().getString("parent_tag");
        } else {
            this.parentTag = "tag_all";
        }

        findViewById(R.id.btnSubscribe).setOnClickListener(this);
        // Hidden when the service cannot look up titles, so that button then never reaches
        // onClick.
        if (!AppUtils.currentService.supportsTitleLookup()) {
            findViewById(R.id.btnSubscriptionGetTitle).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnSubscriptionGetTitle).setOnClickListener(this);
        }

        //find the control for feed title
        this.urlField = (EditText) findViewById(R.id.editSubscriptionAdress);
        this.titleField = (EditText) findViewById(R.id.editSubscriptionTitle);
    }
}
