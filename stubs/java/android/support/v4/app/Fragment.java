// Stand-in for the support library's Fragment; hands on to android.app.Fragment, which has the
// same lifecycle and member names.
package android.support.v4.app;

import android.content.Intent;

public class Fragment extends android.app.Fragment {
    // As with the support library, a result asked for by a fragment reaches the host activity.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The fragment's own onActivityResult never gets this result.
        getActivity().startActivityForResult(intent, requestCode);
    }
}
