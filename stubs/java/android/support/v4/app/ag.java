// Stand-in for the support library's fragment manager implementation (android.support.v4.app.ag),
// the type an activity's support fragment manager is handed on as; see FragmentManager.
package android.support.v4.app;

public class ag extends FragmentManager {
    public ag(android.app.FragmentManager fm) {
        super(fm);
    }
}
