// Stand-in for the support library's ActionBar activity base class (android.support.v7.a.e), as the
// project calls it; hands on to android.app.Activity.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.ag;
import android.support.v7.widget.Toolbar;

public class e extends Activity {
    /** setSupportActionBar */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar */
    public a h() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }

    /** getSupportFragmentManager */
    public ag f() {
        return new ag(getFragmentManager());
    }
}
